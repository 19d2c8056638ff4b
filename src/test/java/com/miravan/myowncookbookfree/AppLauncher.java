package com.miravan.myowncookbookfree;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, and prints what its first page shows. With
 * -Dmoc.import=URI it is started by a VIEW intent for that .moczip, as a file manager or browser
 * starts it. Run it by name: mvn test -Dtest=AppLauncher (see README.md).
 */
public class AppLauncher extends AppTestBase {
	@Test
	public void launch() throws Exception {
		String uri = System.getProperty("moc.import");
		start(uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		System.out.println("== " + activity.getTitle() + ": page " + (currentPage() + 1) + " of "
				+ MainActivity.sSectionsPagerAdapter.getCount() + ", \""
				+ MainActivity.sSectionsPagerAdapter.getPageTitle(currentPage()).toString().trim() + "\"");
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		if (alertMessage() != null)
			System.out.println("   dialog: " + alertMessage());
		// The pager keeps only the pages next to the opened one, so go back to the contents.
		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		for (String row : tocRows())
			System.out.println("   " + row);
	}
}
