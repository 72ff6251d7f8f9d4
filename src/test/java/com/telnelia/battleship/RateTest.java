/*
 * Runs the whole game through Phone and checks what the main menu's Rate button opens. First it
 * opens the store's market page. Then, once the package manager knows only a browser for http, it
 * opens the web page instead. Phone.OPENED records each started intent in order, so its last
 * element is the newest.
 */
package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateTest {

	@Test
	public void opensTheStorePageAndTheWebPageWhenThereIsNoStore() {
		Phone.toMenu();
		assertTrue(Phone.press("Rate"));
		// Phone.press idles afterwards, and that idling records the intent the button started.
		Intent store = Phone.OPENED.get(Phone.OPENED.size() - 1);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.telnelia.battleship"), store.getData());

		// A phone with a browser but no store.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		web.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		// With this on, starting an activity that nothing resolves fails, so the market intent has
		// no taker and the game must fall back to the http page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(Phone.press("Rate"));
		Intent page = Phone.OPENED.get(Phone.OPENED.size() - 1);
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.telnelia.battleship"), page.getData());
	}
}
