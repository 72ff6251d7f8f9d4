/*
 * Checks that nation 5 is locked until bought. A tap on its avatar leaves no nation chosen and
 * opens nothing. A purchase result passed to onActivityResult clears its lock, after which the
 * same tap chooses it.
 */
package com.telnelia.battleship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockedNationTest {

	@Test
	public void lockedNationStaysLockedUntilBought() {
		Phone.toMenu();
		// The billing service must be bound before the nation list is built.
		assertTrue(Phone.waitFor(() -> MainActivity.activity.mService != null, 5000));
		Phone.toNations();

		// The fifth avatar is nation 5, locked: it shows the lock, and a tap only asks the store.
		LinearLayout list = (LinearLayout) MainActivity.Scroll_Nations.getChildAt(0);
		// Only the locked avatar carries a drawable on top; the open one before it has none.
		assertNotNull(((ImageView) list.getChildAt(4)).getDrawable());
		assertNull(((ImageView) list.getChildAt(3)).getDrawable());
		// The count is compared after the tap to show that the tap opened nothing new.
		int opened = Phone.OPENED.size();
		Phone.tap(430, 370);
		assertEquals(-1, Variables.Game_PlayerNation);
		assertNotNull(MainActivity.gameView.man[5].isNotOpened);
		assertEquals(opened, Phone.OPENED.size());

		// The store's answer to a purchase unlocks it.
		Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"nation_china\"}");
		// The request code 1001 and RESULT_OK, with a productId in the purchase data, stand for
		// the store's reply.
		MainActivity.activity.onActivityResult(1001, Activity.RESULT_OK, bought);
		assertTrue(Phone.waitFor(() -> MainActivity.gameView.man[5].isNotOpened == null, 5000));
		Phone.tap(430, 370);
		assertEquals(5, Variables.Game_PlayerNation);
	}
}
