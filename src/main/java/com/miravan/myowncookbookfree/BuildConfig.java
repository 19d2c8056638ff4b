package com.miravan.myowncookbookfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
