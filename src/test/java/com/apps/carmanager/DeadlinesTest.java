/*
 * Robolectric tests of DocActivity's deadline and payment entries and of the alarms and
 * notification built from stored deadlines. enter clicks a button, fills the dialog's date picker
 * and amount, confirms and idles the main looper; the alarm tests read the scheduled alarms
 * through ShadowAlarmManager and the intent saved in each PendingIntent, whose "auto" and "text"
 * extras name the car and the deadline. Scheduler.SetAllDeadlineInfo, the boot broadcast and car
 * deletion are each checked against that alarm list.
 */
package com.apps.carmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.utility.SHRUtility.DeadLineType;
import com.apps.carmanager.utility.Scheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 10 and 11: deadlines and payments in DocActivity, their alarms and notification. */
@RunWith(RobolectricTestRunner.class)
public class DeadlinesTest {

	/**
	 * Three years ahead of the current year, so dates built from it stay in the future and get
	 * alarms whenever the test runs.
	 */
	private final int future = Calendar.getInstance().get(Calendar.YEAR) + 3;
	private Context app;

	@Before
	public void setUp() {
		// Cars and deadlines load in async tasks; running them inline lets each test read results
		// right after start.
		TestSupport.runAsyncTasksInline();
		app = RuntimeEnvironment.getApplication();
	}

	private static String text(DocActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks a DocActivity button, picks the date (month 1-12) and amount, confirms. */
	private static AlertDialog enter(DocActivity activity, int button, int picker, int y, int m, int d, String amount) {
		activity.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(picker)).updateDate(y, m - 1, d);
		// null leaves the amount field as it is, for dialogs like the inspection one whose amount
		// row is hidden.
		if (amount != null)
			((TextView) dialog.findViewById(R.id.txtImportoInfo)).setText(amount);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm click posted, so stored dates and shown text are up to date
		// when the helper returns.
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Intent alarmIntent(ScheduledAlarm alarm) {
		// The intent wrapped by the alarm's PendingIntent, which carries the car and the text.
		return shadowOf(alarm.operation).getSavedIntent();
	}

	private void storeDeadline(String car, DeadLineType type, String date) {
		assertTrue(new DatabaseConnector(app).InsertDeadline(car, type, date));
	}

	@Test
	public void editButtonsSetTheDeadlineDatesAndShowThem() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		DocActivity activity = TestSupport.start(DocActivity.class, null);

		enter(activity, R.id.btnChangeAssicurazione, R.id.datePicker1, future, 5, 20, null);
		enter(activity, R.id.btnChangeRevisione, R.id.datePicker1, future, 11, 3, null);

		// Dates show as zero-padded dd/MM/yyyy; the tax deadline, never set, keeps its dashes.
		assertEquals("20/05/" + future, text(activity, R.id.txtScadenzaAssicurazione));
		assertEquals("03/11/" + future, text(activity, R.id.txtScadenzaRevisione));
		assertEquals("--/--/----", text(activity, R.id.txtScadenzaBollo));
		// A new instance has to read the dates back from the database.
		DocActivity reopened = TestSupport.start(DocActivity.class, null);
		assertEquals("20/05/" + future, text(reopened, R.id.txtScadenzaAssicurazione));
		assertEquals("03/11/" + future, text(reopened, R.id.txtScadenzaRevisione));
	}

	@Test
	public void paymentsShowAsLastPaymentAndStoreTheNextDeadline() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		// Insurance runs for 6 months here, read from the string preference listAssicurazione.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listAssicurazione", "6").commit();
		DocActivity activity = TestSupport.start(DocActivity.class, null);

		// An amount that is only a separator is refused with a message and stores nothing.
		enter(activity, R.id.btnAddBollo, R.id.datePickerInfo, 2029, 1, 31, ",");
		// A refused amount shows the importoNonValido toast, and neither tax date is stored.
		assertEquals(activity.getString(R.string.importoNonValido), ShadowToast.getTextOfLatestToast());
		assertEquals("--/--/----", text(activity, R.id.txtUltimaDataBollo));
		assertEquals("--/--/----", text(activity, R.id.txtScadenzaBollo));

		// The comma is taken as decimal separator, so "120,5" stores 120.5; the empty tax amount
		// below stores 0.
		enter(activity, R.id.btnAddAssicurazione, R.id.datePickerInfo, 2030, 3, 15, "120,5");
		enter(activity, R.id.btnAddBollo, R.id.datePickerInfo, 2030, 1, 31, "");
		AlertDialog inspection = enter(activity, R.id.btnAddRevisione, R.id.datePickerInfo, 2030, 6, 7, null);

		// listAssicurazione months for insurance, 12 for tax (the 31st keeps its day), 24 for
		// inspection (no amount)
		assertFalse(inspection.findViewById(R.id.TableRowImporto).isShown());
		DocActivity reopened = TestSupport.start(DocActivity.class, null);
		// 15/03/2030 plus 6 months is 15/09/2030, 31/01/2030 plus 12 is 31/01/2031, and 07/06/2030
		// plus 24 is 07/06/2032.
		assertEquals("15/09/2030", text(reopened, R.id.txtScadenzaAssicurazione));
		assertEquals("31/01/2031", text(reopened, R.id.txtScadenzaBollo));
		assertEquals("07/06/2032", text(reopened, R.id.txtScadenzaRevisione));
		assertEquals("15/03/2030", text(reopened, R.id.txtUltimaDataAssicurazione));
		// Amounts print with two decimals in the default locale and a euro sign, so the expected
		// text is built with the same String.format.
		assertEquals(String.format("%.2f", 120.5f) + " \u20ac", text(reopened, R.id.txtUltimoImportoAssicurazione));
		assertEquals("31/01/2030", text(reopened, R.id.txtUltimaDataBollo));
		assertEquals(String.format("%.2f", 0f) + " \u20ac", text(reopened, R.id.txtUltimoImportoBollo));
		assertEquals("07/06/2030", text(reopened, R.id.txtUltimaDataRevisione));
	}

	@Test
	public void withNoCarTheButtonsShowTheNoCarDialog() {
		// Tapped while the car list is still loading, a button says the same.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		DocActivity early = TestSupport.start(DocActivity.class, null);
		early.findViewById(R.id.btnAddBollo).performClick();
		assertEquals(early.getString(R.string.mancanza_car), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Back to inline tasks, so the second screen finishes loading and finds no car.
		TestSupport.runAsyncTasksInline();

		DocActivity activity = TestSupport.start(DocActivity.class, null);

		for (int button : new int[] { R.id.btnChangeBollo, R.id.btnAddBollo }) {
			activity.findViewById(button).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(activity.getString(R.string.mancanza_car), shadowOf(dialog).getTitle().toString());
			// Neither date picker is built, so no date can be entered.
			assertNull(dialog.findViewById(R.id.datePicker1));
			assertNull(dialog.findViewById(R.id.datePickerInfo));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// With no car, nothing reached the deadline table.
		assertTrue(new DatabaseConnector(app).GetAllDeadlinesOfAll().isEmpty());
	}

	@Test
	public void carPhotoIsTurnedByItsOrientationTag() throws Exception {
		File turned = new File(app.getCacheDir(), "turned.jpg");
		try (FileOutputStream out = new FileOutputStream(turned)) {
			Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(turned.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
		exif.saveAttributes();
		assertTrue(new DatabaseConnector(app).InsertCar("Panda", 2010, 40, 1000L, "Benzina", "auto", 0, 0, turned.getPath(), ""));

		// Tag 8 asks for a quarter turn, so the wide photo is shown tall.
		Bitmap shown = ((BitmapDrawable) ((ImageView) TestSupport.start(DocActivity.class, null)
				.findViewById(R.id.imageIconDoc)).getDrawable()).getBitmap();
		assertTrue(shown.getHeight() > shown.getWidth());
	}

	@Test
	public void deadlineChangeSetsAnAlarmNotifyIntervalDaysBefore() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		// Alarms go off this many days before the deadline, stored as the string "30".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notify_interval", "30").commit();
		DocActivity activity = TestSupport.start(DocActivity.class, null);

		enter(activity, R.id.btnChangeBollo, R.id.datePicker1, future, 3, 10, null);

		List<ScheduledAlarm> set = alarms().getScheduledAlarms();
		assertEquals(1, set.size());
		// Expected trigger: the deadline day at the current time of day, 30 days back, plus one
		// hour; in a common year 10 March minus 30 days is 8 February. The 60-second tolerance
		// absorbs the time passing between the two Calendar reads.
		Calendar expected = Calendar.getInstance();
		expected.set(future, Calendar.MARCH, 10);
		expected.add(Calendar.DAY_OF_YEAR, -30);
		expected.add(Calendar.HOUR_OF_DAY, 1);
		assertEquals(expected.getTimeInMillis(), set.get(0).getTriggerAtMs(), 60000);
		assertEquals("Panda", alarmIntent(set.get(0)).getStringExtra("auto"));
		// The text is the type label followed by the date, "Bollo 10/03/" plus the year.
		assertEquals("Bollo 10/03/" + future, alarmIntent(set.get(0)).getStringExtra("text"));
	}

	@Test
	public void onlyFutureAlertsGetAlarmsAndPerformUpdatesOffLeavesNone() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		TestSupport.storeCar("Golf", "Diesel", 50, 1000);
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.DAY_OF_YEAR, 5);
		storeDeadline("Panda", DeadLineType.BOLLO, "01/02/" + future);
		storeDeadline("Panda", DeadLineType.REVISIONE, "01/02/2001");
		// Formatted as dd/MM/yyyy, five days from now.
		storeDeadline("Panda", DeadLineType.ASSICURAZIONE, String.format("%1$td/%1$tm/%1$tY", soon));
		storeDeadline("Golf", DeadLineType.ASSICURAZIONE, "05/06/" + future);

		// Schedules alarms for the stored deadlines of every car.
		new Scheduler(app).SetAllDeadlineInfo();
		ShadowLooper.idleMainLooper();

		Set<String> set = new HashSet<>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
			set.add(alarmIntent(alarm).getStringExtra("auto") + ": " + alarmIntent(alarm).getStringExtra("text"));
		// Only two alarms: the 2001 deadline is past, and the one five days away gets none either;
		// the "auto" extra keeps the two cars' entries apart.
		assertEquals(new HashSet<>(Arrays.asList("Panda: Bollo 01/02/" + future, "Golf: Assicurazione 05/06/" + future)), set);

		// With perform_updates false, scheduling again is expected to leave no alarm at all, the
		// two set before included.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("perform_updates", false).commit();
		new Scheduler(app).SetAllDeadlineInfo();
		ShadowLooper.idleMainLooper();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void deletingACarCancelsOnlyItsAlarms() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		TestSupport.storeCar("Golf", "Diesel", 50, 1000);
		storeDeadline("Panda", DeadLineType.BOLLO, "01/02/" + future);
		storeDeadline("Golf", DeadLineType.BOLLO, "05/06/" + future);
		new Scheduler(app).SetAllDeadlineInfo();
		ShadowLooper.idleMainLooper();
		// One alarm per car before the delete.
		assertEquals(2, alarms().getScheduledAlarms().size());

		AddCarActivity edit = TestSupport.start(AddCarActivity.class,
				new Intent(app, AddCarActivity.class).putExtra("type", 1).putExtra("key", "Panda"));
		shadowOf(edit).clickMenuItem(R.id.item_cancella);
		ShadowLooper.idleMainLooper();

		List<ScheduledAlarm> set = alarms().getScheduledAlarms();
		assertEquals(1, set.size());
		// Golf's alarm is left in place.
		assertEquals("Golf", alarmIntent(set.get(0)).getStringExtra("auto"));
	}

	@Test
	public void firedAlarmPostsNotificationOpeningDocActivity() throws Exception {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		storeDeadline("Panda", DeadLineType.REVISIONE, "01/02/" + future);
		new Scheduler(app).SetAllDeadlineInfo();
		ShadowLooper.idleMainLooper();

		// Fires the alarm by sending its PendingIntent, then idles so the broadcast is handled.
		alarms().getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		// The title is the scadenza string, a space and the car; the text is the type and date;
		// tapping the notification opens DocActivity.
		assertEquals(app.getString(R.string.scadenza) + " Panda", shadowOf(posted.get(0)).getContentTitle().toString());
		assertEquals("Revisione 01/02/" + future, shadowOf(posted.get(0)).getContentText().toString());
		assertEquals(DocActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void bootBroadcastSetsTheAlarmsAgain() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		storeDeadline("Panda", DeadLineType.ASSICURAZIONE, "01/02/" + future);
		// Storing a deadline alone sets no alarm.
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// The boot broadcast is expected to schedule from the database, giving the one alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();

		List<ScheduledAlarm> set = alarms().getScheduledAlarms();
		assertEquals(1, set.size());
		assertEquals("Assicurazione 01/02/" + future, alarmIntent(set.get(0)).getStringExtra("text"));
	}
}
