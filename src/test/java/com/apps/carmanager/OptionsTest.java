/*
 * Robolectric tests of the options screen and the info screen, reached as a user does through the
 * main screen's menu. Options clicks go through the ListView, and dialogs are answered through
 * ShadowAlertDialog. The options screen's result data ("update" or "restore") is handed back to
 * the main screen by returnTo, which then pauses and resumes it. Checks read the app's
 * preferences, its database through DatabaseConnector, the AlarmManager shadow's alarm count and
 * the last toast. AsyncTasks run inline, so a clicked backup or restore has finished when the
 * click returns.
 */
package com.apps.carmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.utility.Preferences;
import com.apps.carmanager.utility.SHRUtility;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * The application context, whose default preferences and database the app also uses.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	@Before
	public void setUp() {
		// Inline on the test thread, unlike NationalPriceTest's own thread per task.
		TestSupport.runAsyncTasksInline();
		TestSupport.storeCar("Panda", "Benzina", 40, 1000);
	}

	/**
	 * A BOLLO deadline 100 days ahead, stored in the app's date format. With it stored, returning
	 * to the main screen is expected to leave exactly one alarm scheduled.
	 */
	private void storeFutureDeadline() {
		Calendar deadline = Calendar.getInstance();
		deadline.add(Calendar.DAY_OF_YEAR, 100);
		new DatabaseConnector(ctx).InsertDeadline("Panda", SHRUtility.DeadLineType.BOLLO,
				SHRUtility.getDateString(deadline.getTime()));
	}

	private int alarms() {
		// Counts the alarms currently scheduled on the shadow AlarmManager.
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	private static ActivityController<CarManagerActivity> startMain() {
		ActivityController<CarManagerActivity> main = Robolectric.buildActivity(CarManagerActivity.class).setup();
		// Runs work the main screen posted during create and resume before the test reads its
		// views.
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Opens the options from the main screen's menu, as a user does. */
	private Preferences openOptions(Activity main) {
		shadowOf(main).clickMenuItem(R.id.opzioniItem);
		Intent started = shadowOf(main).getNextStartedActivity();
		// Fails if the menu item starts anything other than Preferences. The intent it started is
		// then reused to build the options screen.
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		return TestSupport.start(Preferences.class, started);
	}

	/**
	 * Clicks every row whose Preference key matches. An unknown key clicks nothing and does not
	 * fail, so a typo only shows up in later assertions.
	 */
	private static void click(Preferences options, String key) {
		ListView list = options.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	private static void returnTo(ActivityController<CarManagerActivity> main, Preferences options) {
		assertTrue(options.isFinishing());
		// Hands the options screen's result code and data to the main screen as the answer to its
		// Preferences request. pause and resume then imitate coming back to it.
		shadowOf(main.get()).receiveResult(new Intent(main.get(), Preferences.class),
				shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		main.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void everyOptionHasItsDefaultAndAChangeUpdatesUnitsAndDeadlines() throws Exception {
		storeFutureDeadline();
		assertTrue(new DatabaseConnector(ctx).InsertPit("Km", "Panda", 50f, 25f, 2f, 1500, "", SHRUtility.getDateTime(), false));
		ActivityController<CarManagerActivity> main = startMain();
		assertTrue(((TextView) main.get().findViewById(R.id.txtDistanzaMese)).getText().toString().endsWith("km"));
		Preferences options = openOptions(main.get());

		Map<String, Object> defaults = new HashMap<>();
		defaults.put("listDinstance", "Km");
		defaults.put("listConsumi", "Km/l o Mph/l");
		defaults.put("notify_interval", "15");
		defaults.put("listAssicurazione", "12");
		defaults.put("perform_updates", true);
		defaults.put("chkPosizione", true);
		defaults.put("use_internet", false);
		defaults.put("chkFuel", false);
		for (Map.Entry<String, Object> option : defaults.entrySet())
			assertEquals(option.getKey(), option.getValue(), prefs.getAll().get(option.getKey()));

		click(options, "listDinstance");
		// Item 1 of the distance list stores "miglia" and marks the result "update". No alarm is
		// scheduled until the main screen gets that result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals("miglia", prefs.getString("listDinstance", null));
		assertEquals("update", shadowOf(options).getResultIntent().getDataString());
		assertEquals(0, alarms());

		shadowOf(options).clickMenuItem(android.R.id.home);
		returnTo(main, options);
		assertTrue(((TextView) main.get().findViewById(R.id.txtDistanzaMese)).getText().toString().endsWith("miglia"));
		// After the "update" result, the main screen shows miles and has scheduled the one
		// deadline alarm.
		assertEquals(1, alarms());
	}

	@Test
	public void restoreBringsBackTheBackedUpDatabaseAndTheMainScreenReloads() throws Exception {
		storeFutureDeadline();
		// The backup holds only Panda and its deadline. Golf and the 2024 stop are added
		// afterwards, so the restore must remove them.
		click(TestSupport.start(Preferences.class, null), "buttonBackup");
		assertEquals(ctx.getString(R.string.salvataggio), ShadowToast.getTextOfLatestToast());

		TestSupport.storeCar("Golf", "Diesel", 50, 2000);
		assertTrue(new DatabaseConnector(ctx).InsertPit("Km", "Panda", 50f, 25f, 2f, 1500, "", "01/01/2024", false));
		ActivityController<CarManagerActivity> main = startMain();
		assertEquals(2, ((Spinner) main.get().findViewById(R.id.spinner1)).getCount());
		Preferences options = openOptions(main.get());
		click(options, "buttonRestore");
		assertEquals(ctx.getString(R.string.ripristino), ShadowToast.getTextOfLatestToast());
		// The restore replaced the database with the backup: one car and no stops. The main screen
		// is told "restore", then shows one car and reschedules one alarm.
		assertEquals(Arrays.asList("Panda"), Arrays.asList(new DatabaseConnector(ctx).GetAllCar()));
		assertTrue(new DatabaseConnector(ctx).GetAllCarPits("Panda").isEmpty());
		assertEquals("restore", shadowOf(options).getResultIntent().getDataString());

		returnTo(main, options);
		assertEquals(1, ((Spinner) main.get().findViewById(R.id.spinner1)).getCount());
		assertEquals(1, alarms());
	}

	@Test
	public void restoreWithoutBackupShowsItsToastAndKeepsTheDatabase() {
		Preferences options = TestSupport.start(Preferences.class, null);
		click(options, "buttonRestore");
		// No backup was made in this test, so the restore shows backupAssente and the Panda stays.
		assertEquals(ctx.getString(R.string.backupAssente), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Panda"), Arrays.asList(new DatabaseConnector(ctx).GetAllCar()));
	}

	private InfoActivity openInfo() {
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.infoItem);
		return TestSupport.start(InfoActivity.class, shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Types the message and presses the dialog's positive button. The dialog is returned so the
	 * caller can check whether it closed.
	 */
	private static AlertDialog mailDialog(InfoActivity info, String message) {
		info.findViewById(R.id.btnEmail).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.txtMessaggio)).setText(message);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void infoShowsTheVersionSendsTheMailAndOpensTheStore() {
		InfoActivity info = openInfo();
		assertEquals("1.0", ((TextView) info.findViewById(R.id.lblVersione)).getText().toString());

		assertFalse(mailDialog(info, "Ottima app").isShowing());
		// The send intent is carried under EXTRA_INTENT of the started intent, as a chooser does.
		Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Ottima app", mail.getStringExtra(Intent.EXTRA_TEXT));

		info.findViewById(R.id.btnShop).performClick();
		assertEquals(Uri.parse("market://details?id=com.apps.carmanager"), shadowOf(info).getNextStartedActivity().getData());
		info.findViewById(R.id.btnMoreApps_1).performClick();
		assertEquals(Uri.parse("market://details?id=com.apps.bodycontroller"), shadowOf(info).getNextStartedActivity().getData());
	}

	@Test
	public void emptyMailIsRefusedAndAMissingStoreShowsItsToast() {
		InfoActivity info = openInfo();
		AlertDialog dialog = mailDialog(info, "");
		// An empty message keeps the dialog open with the validazione_obbligatoria error, and
		// nothing is started.
		assertTrue(dialog.isShowing());
		assertEquals(ctx.getString(R.string.validazione_obbligatoria),
				((TextView) dialog.findViewById(R.id.txtMessaggio)).getError().toString());
		assertEquals(null, shadowOf(info).getNextStartedActivity());

		// From here on, starting an intent that no installed activity handles throws
		// ActivityNotFoundException. Both store buttons must turn that into the impossibilePlay
		// toast, one toast per click.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		info.findViewById(R.id.btnShop).performClick();
		info.findViewById(R.id.btnMoreApps_1).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(ctx.getString(R.string.impossibilePlay), ShadowToast.getTextOfLatestToast());
	}
}
