/*
 * Robolectric tests of the main screen with an empty database: the placeholder dashes its fields
 * show, the month and year rows stepped by swipes, and the side menu opened from the home button,
 * whose menuitem_scadenza entry leads to DocActivity.
 */
package com.apps.carmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.sidenavigation.SideNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarManagerActivityTest {

	/**
	 * Async tasks run inline first, so the loading started when the activity comes up has finished
	 * before the asserts read the fields.
	 */
	private CarManagerActivity start() {
		TestSupport.runAsyncTasksInline();
		return TestSupport.start(CarManagerActivity.class, null);
	}

	private String text(CarManagerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startsWithTitleAndDashesWhenNoCarIsStored() {
		CarManagerActivity activity = start();

		assertEquals(activity.getString(R.string.menuitem_fuel), activity.getSupportActionBar().getTitle());
		assertEquals("--/--/----", text(activity, R.id.txtDataUltimoRif));
		assertEquals("---.--", text(activity, R.id.txtImportoUltimoRif));
		assertEquals("-.---", text(activity, R.id.txtPrezzoUltimoRif));
		assertEquals("-----.--", text(activity, R.id.txtDistanzaMese));
		assertEquals("--.--", text(activity, R.id.txtConsumoMedioAnno));
		assertEquals("---", text(activity, R.id.txtFrequenzaRifAnno));

		// Swipes step the shown month and year and keep the dashes.
		String month = text(activity, R.id.lblUltimoMese);
		String year = text(activity, R.id.lblUltimo);
		FuelLogTest.swipe(activity, R.id.tableRowMonthSwipe, 200);
		FuelLogTest.swipe(activity, R.id.tableRowYearSwipe, 200);
		assertNotEquals(month, text(activity, R.id.lblUltimoMese));
		// The year label is expected to drop by exactly one, for example 2025 to 2024, while the
		// month label only has to differ from before.
		assertEquals(Integer.toString(Integer.parseInt(year) - 1), text(activity, R.id.lblUltimo));
		// With no car stored, the figures stay as dashes after stepping.
		assertEquals("-----.--", text(activity, R.id.txtDistanzaMese));
		assertEquals("--.--", text(activity, R.id.txtConsumoMedioAnno));
	}

	@Test
	public void homeOpensSideMenuAndItsDeadlinesItemStartsDocActivity() {
		CarManagerActivity activity = start();
		SideNavigationView menu = (SideNavigationView) activity.findViewById(R.id.side_navigation_view);
		// The menu starts hidden; the home item of the action bar makes it visible.
		assertEquals(View.GONE, menu.getVisibility());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menu.getVisibility());

		ListView items = (ListView) menu.getChildAt(0);
		// Stays -1 if no item carries the menuitem_scadenza label, which the assert below catches;
		// items are matched by label, not by a fixed position.
		int position = -1;
		for (int i = 0; i < items.getCount(); i++)
			if (activity.getString(R.string.menuitem_scadenza).equals(items.getItemAtPosition(i)))
				position = i;
		assertTrue(position >= 0);
		items.performItemClick(null, position, 0);

		// Choosing the item is expected to hide the menu again, start DocActivity and finish this
		// activity.
		assertEquals(View.GONE, menu.getVisibility());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DocActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
