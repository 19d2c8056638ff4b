/*
 * Stand-in for the Dropbox SDK's Android session. Sign-in is not rebuilt: startAuthentication
 * succeeds at once, and finishAuthentication then hands out a new token pair.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
	private AccessTokenPair mToken;
	private boolean mSignedIn = false;

	public AndroidAuthSession(AppKeyPair appKeys, AccessType type) {
	}

	public AndroidAuthSession(AppKeyPair appKeys, AccessType type, AccessTokenPair token) {
		mToken = token;
	}

	public void startAuthentication(Context context) {
		mSignedIn = true;
	}

	public boolean authenticationSuccessful() {
		return mSignedIn;
	}

	public String finishAuthentication() throws IllegalStateException {
		if (!mSignedIn)
			throw new IllegalStateException("sign-in was not started");
		mToken = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		return mToken.key;
	}

	public AccessTokenPair getAccessTokenPair() {
		return mToken;
	}

	@Override
	public boolean isLinked() {
		return mToken != null;
	}
}
