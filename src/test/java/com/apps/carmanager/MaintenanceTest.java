/*
 * Tests the maintenance screens under Robolectric: GestGarage lists a car's service dates, and
 * Garage adds, edits or removes one service. Services are saved either through a Garage started
 * directly with newService() extras or one launched from the list, whose result returnTo() passes
 * back so the list reloads. The list's category filters are static fields shared across tests, so
 * setUp turns them all on again. The last test reads the garage table with raw SQL to check the
 * column each form control is stored in.
 */
package com.apps.carmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.carmanager.data.DatabaseConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

	@Before
	public void setUp() {
		// Called first in each test, before any screen starts; one test swaps the executor and
		// restores it with the same call.
		TestSupport.runAsyncTasksInline();
		// The category filters are static, so one test's choice would outlive it.
		GestGarage.filtroGomme = GestGarage.filtroOlio = GestGarage.filtroBatteria = true;
		GestGarage.filtroFreni = GestGarage.filtroLuci = GestGarage.filtroAltro = true;
	}

	/**
	 * Extras for a new service of "Panda": not in edit mode and with an empty date, so the date
	 * comes from the picker.
	 */
	private static Intent newService() {
		return new Intent().putExtra("isEditMode", false).putExtra("car", "Panda").putExtra("date", "");
	}

	/** Fills Garage for day/03/2021 with the given checks, price and note, then confirms. */
	private static Garage save(Garage g, int day, String price, String note, int... checks) {
		((DatePicker) g.findViewById(R.id.dateChooser)).updateDate(2021, 2, day);
		// Month 2 is March, as DatePicker counts months from 0; checks may be any CompoundButton,
		// so toggles and radio buttons are set the same way.
		for (int id : checks)
			((CompoundButton) g.findViewById(id)).setChecked(true);
		((EditText) g.findViewById(R.id.txtPrezzoManut)).setText(price);
		((EditText) g.findViewById(R.id.txtNote)).setText(note);
		// The add button validates and saves; callers check afterwards whether the form finished.
		g.findViewById(R.id.btnAddData).performClick();
		return g;
	}

	private static void returnTo(GestGarage list, Intent started, Garage g) {
		// Passing the intent the list started lets the shadow match the result to the list's
		// request; idling lets the reload finish.
		shadowOf(list).receiveResult(started, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static String row(int day, float price) {
		// Expected row text, e.g. row(5, 12.5f) gives "05/03/2021   -   € 12.50", using the
		// default locale's decimal separator.
		return String.format("%02d/03/2021   -   \u20ac %.2f", day, price);
	}

	private static List<String> items(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			out.add(lv.getItemAtPosition(i).toString());
		return out;
	}

	private static ListView dates(GestGarage list) {
		return (ListView) list.findViewById(R.id.mainlistDate);
	}

	private static int color(Activity a, int id) {
		// Section titles are red when their section holds a filled entry and white otherwise.
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	private static Garage longClickToEdit(GestGarage list, int position) {
		ListView lv = dates(list);
		// The long-click listener is called directly with no row view, so only the position
		// reaches it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0);
		// The edit form is started from the intent the list launched for the chosen service.
		return TestSupport.start(Garage.class, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void addButtonOpensGarageForTheStoredCarOrSaysThereIsNoCar() {
		// No car is stored yet, so add shows the missing-car alert and starts nothing.
		GestGarage empty = TestSupport.start(GestGarage.class, null);
		empty.findViewById(R.id.btnAddData).performClick();
		assertEquals(empty.getString(R.string.mancanza_car), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(null, shadowOf(empty).getNextStartedActivity());

		// Tapped while the car list is still loading, add says the same.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		GestGarage early = TestSupport.start(GestGarage.class, null);
		early.findViewById(R.id.btnAddData).performClick();
		assertEquals(early.getString(R.string.mancanza_car), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Restores inline running for the rest of the test.
		TestSupport.runAsyncTasksInline();

		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		GestGarage list = TestSupport.start(GestGarage.class, null);
		list.findViewById(R.id.btnAddData).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Garage.class.getName(), started.getComponent().getClassName());
		assertEquals("Panda", started.getStringExtra("car"));
		// Defaulting to true makes a missing extra fail the check.
		assertFalse(started.getBooleanExtra("isEditMode", true));
	}

	@Test
	public void garageFoldsSectionsMarksFilledOnesSavesToTheListAndRefusesASecondOnTheSameDate() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		GestGarage list = TestSupport.start(GestGarage.class, null);
		list.findViewById(R.id.btnAddData).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		Garage g = TestSupport.start(Garage.class, started);

		// Tapping a group header opens its table; opening the price group closes the oil one, so
		// one section is open at a time.
		g.findViewById(R.id.groupOlio).performClick();
		assertEquals(View.VISIBLE, g.findViewById(R.id.tableOlio).getVisibility());
		((CheckBox) g.findViewById(R.id.chkCambioOlio)).setChecked(true);
		g.findViewById(R.id.groupPrezzo).performClick();
		assertEquals(View.GONE, g.findViewById(R.id.tableOlio).getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.tablePrezzo).getVisibility());
		// Oil has a checked box, so its title turns red; battery has none and stays white.
		assertEquals(Color.RED, color(g, R.id.titleOlio));
		assertEquals(Color.WHITE, color(g, R.id.titleBatteria));
		// A price that is only a separator is no amount: folding leaves the title white.
		((EditText) g.findViewById(R.id.txtPrezzoManut)).setText(",");
		g.findViewById(R.id.groupPrezzo).performClick();
		assertEquals(View.GONE, g.findViewById(R.id.tablePrezzo).getVisibility());
		assertEquals(Color.WHITE, color(g, R.id.titlePrezzo));

		// "12,5" with a comma is accepted as 12.5 and listed as 12.50.
		save(g, 5, "12,5", "");
		assertTrue(g.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
		returnTo(list, started, g);
		// The new date appears only once the result is delivered.
		assertEquals(Arrays.asList(row(5, 12.5f)), items(dates(list)));

		// A second service on the same date is refused: the form stays open with the
		// already-present alert.
		Garage again = save(TestSupport.start(Garage.class, newService()), 5, "1", "");
		assertFalse(again.isFinishing());
		assertEquals(again.getString(R.string.manutenzionePresente), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void listIsShownAgainAfterLeavingAndComingBackToTheScreen() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		save(TestSupport.start(Garage.class, newService()), 4, "20", "");
		// setup() creates, starts and resumes the list; idling lets its first load finish.
		ActivityController<GestGarage> controller = Robolectric.buildActivity(GestGarage.class).setup();
		ShadowLooper.idleMainLooper();

		// Leaving and coming back runs the lifecycle again, and the list must still show the
		// stored service.
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(row(4, 20f)), items(dates(controller.get())));
	}

	@Test
	public void clickOnADateShowsTheRecordedInterventionsBySectionAndTheNote() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		// Belts, the right front winter tyre marked new, fog lights and the cabin filter land in
		// four sections; battery and brakes stay empty.
		save(TestSupport.start(Garage.class, newService()), 1, "30", "tagliando", R.id.chkCinghie,
				R.id.chkAntDes, R.id.toggleAntDes, R.id.radioTermiche, R.id.chkLuciNebbia, R.id.chkPolline);
		save(TestSupport.start(Garage.class, newService()), 2, "5", "");
		GestGarage list = TestSupport.start(GestGarage.class, null);
		ListView lv = dates(list);
		assertEquals(Arrays.asList(row(1, 30f), row(2, 5f)), items(lv));

		// Clicking a date opens the summary dialog with one list per section.
		shadowOf(lv).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.interventi), shadowOf(dialog).getTitle());
		View v = shadowOf(dialog).getView();
		assertEquals(Arrays.asList("- Cinghie"), items((ListView) v.findViewById(R.id.lstOlio)));
		assertEquals(Arrays.asList("- Pneumatico termico ant. dx (nuovo)"), items((ListView) v.findViewById(R.id.lstGomme)));
		assertEquals(Arrays.asList("- Fendinebbia"), items((ListView) v.findViewById(R.id.lstLuci)));
		assertEquals(Arrays.asList("- Filtro antipolline"), items((ListView) v.findViewById(R.id.lstAltro)));
		// Sections with no entry hide their list and separator; tyres, which has one, keeps its
		// separator.
		for (int id : new int[] {R.id.lstBatteria, R.id.separatorBatteria, R.id.lstFreni, R.id.separatorFreni})
			assertEquals(View.GONE, v.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.separatorGomme).getVisibility());
		assertEquals("tagliando", ((TextView) v.findViewById(R.id.listaNote)).getText().toString());

		// A service with nothing recorded and no note opens no summary.
		shadowOf(lv).performItemClick(1);
		// Day 2 has only a price, so clicking it opens no dialog and the latest one is still the
		// first.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void longClickEditsThePrefilledServiceWithTheDateLockedAndRimuoviDeletesIt() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		save(TestSupport.start(Garage.class, newService()), 7, "12,5", "nota", R.id.chkCambioBatteria);
		GestGarage list = TestSupport.start(GestGarage.class, null);

		Garage g = longClickToEdit(list, 0);
		Intent started = g.getIntent();
		// The form comes back filled with the stored battery change, price and note.
		assertTrue(((CheckBox) g.findViewById(R.id.chkCambioBatteria)).isChecked());
		assertFalse(((CheckBox) g.findViewById(R.id.chkRicaricaBatteria)).isChecked());
		assertEquals(String.format("%.2f", 12.5f), ((EditText) g.findViewById(R.id.txtPrezzoManut)).getText().toString());
		assertEquals("nota", ((EditText) g.findViewById(R.id.txtNote)).getText().toString());
		DatePicker picker = (DatePicker) g.findViewById(R.id.dateChooser);
		// In edit mode the picker is disabled and set to the stored 7 March, month index 2.
		assertFalse(picker.isEnabled());
		assertEquals(7, picker.getDayOfMonth());
		assertEquals(2, picker.getMonth());
		// Sections start folded, yet the battery title is red because it holds the stored check.
		assertEquals(View.GONE, g.findViewById(R.id.tableBatteria).getVisibility());
		assertEquals(Color.RED, color(g, R.id.titleBatteria));
		assertEquals(Color.WHITE, color(g, R.id.titleOlio));

		((EditText) g.findViewById(R.id.txtPrezzoManut)).setText("20");
		// Saving the edit changes the price in place: the list still has one row, now at 20.
		g.findViewById(R.id.btnAddData).performClick();
		returnTo(list, started, g);
		assertEquals(Arrays.asList(row(7, 20f)), items(dates(list)));

		Garage remove = longClickToEdit(list, 0);
		// In edit mode the cancel button reads "Rimuovi" and deletes the service.
		assertEquals("Rimuovi", ((TextView) remove.findViewById(R.id.btnCancelData)).getText().toString());
		remove.findViewById(R.id.btnCancelData).performClick();
		returnTo(list, remove.getIntent(), remove);
		assertEquals(0, dates(list).getCount());
	}

	@Test
	public void filterKeepsOnlyDatesWithAnInterventionInTheChosenCategories() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		// Three services: a battery recharge, a brake light and one with only a note.
		save(TestSupport.start(Garage.class, newService()), 1, "10", "", R.id.chkRicaricaBatteria);
		save(TestSupport.start(Garage.class, newService()), 2, "20", "", R.id.chkLuciFreni);
		save(TestSupport.start(Garage.class, newService()), 3, "30", "solo nota");
		GestGarage list = TestSupport.start(GestGarage.class, null);
		assertEquals(3, dates(list).getCount());
		// The categories button stays disabled until filtering is switched on.
		assertFalse(list.findViewById(R.id.btnFiltri).isEnabled());

		// With every category on, a date with no intervention at all drops out.
		list.findViewById(R.id.toggleFiltro).performClick();
		// Idling lets the filtered reload complete.
		ShadowLooper.idleMainLooper();
		assertTrue(list.findViewById(R.id.btnFiltri).isEnabled());
		assertEquals(Arrays.asList(row(1, 10f), row(2, 20f)), items(dates(list)));

		list.findViewById(R.id.btnFiltri).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View v = shadowOf(dialog).getView();
		// The battery box is not in this array, so battery stays the only category on and only day
		// 1 remains.
		for (int id : new int[] {R.id.chkOlio, R.id.chkGomme, R.id.chkFreni, R.id.chkLuci, R.id.chkAltro}) {
			assertTrue(((CheckBox) v.findViewById(id)).isChecked());
			((CheckBox) v.findViewById(id)).setChecked(false);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(row(1, 10f)), items(dates(list)));

		// Switching filtering off lists all three dates again, whatever categories are chosen.
		list.findViewById(R.id.toggleFiltro).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, dates(list).getCount());

		// Two quick taps overlap their loads; each load closes its own progress dialog.
		list.findViewById(R.id.toggleFiltro).performClick();
		list.findViewById(R.id.toggleFiltro).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(3, dates(list).getCount());
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());
	}

	@Test
	public void eachCheckOfGarageIsStoredInItsOwnColumnAndComesBackIntoIt() {
		TestSupport.storeCar("Panda", "Benzina", 35, 1000);
		// 31 controls, matching the 31 nonzero five-bit values 1 to 31 used below.
		int[] checks = {R.id.chkLiquidoRefrigerante, R.id.chkRabboccoOlio, R.id.chkCambioOlio, R.id.chkRicaricaBatteria,
				R.id.chkCambioBatteria, R.id.chkGonfiaGomme, R.id.chkAntDes, R.id.toggleAntDes, R.id.chkAntSin,
				R.id.toggleAntSin, R.id.chkPosDes, R.id.togglePosDes, R.id.chkPosSin, R.id.togglePosSin,
				R.id.radioTermiche, R.id.chkPastiglieFreni, R.id.chkLiquidoFreni, R.id.chkLiquidoClima, R.id.chkPolline,
				R.id.chkCinghie, R.id.chkLuceAntDes, R.id.chkLuceAntSin, R.id.chkLucePosDes, R.id.chkLucePosSin,
				R.id.chkLuceAntDesPos, R.id.chkLuceAntSinPos, R.id.chkLucePosDesPos, R.id.chkLucePosSinPos,
				R.id.chkLuciFreni, R.id.chkAbbaglianti, R.id.chkLuciNebbia};
		// columns[n] is the garage column expected to hold checks[n]; the two arrays run in
		// parallel.
		String[] columns = {"liquidoRefrigerante", "rabboccoOlio", "cambioOlio", "ricaricaBatteria", "cambioBatteria",
				"gonfiaGomma", "cambioGommaAntDes", "nuovaGommaAntDes", "cambioGommaAntSin", "nuovaGommaAntSin",
				"cambioGommaPosDes", "nuovaGommaPosDes", "cambioGommaPosSin", "nuovaGommaPosSin", "tipoGommaTermica",
				"pastiglieFreni", "liquidoFreni", "liquidoClima", "filtro", "cinghie", "luceAntDes", "luceAntSin",
				"lucePosDes", "lucePosSin", "luceAntDesPos", "luceAntSinPos", "lucePosDesPos", "lucePosSinPos",
				"luceFreni", "luceAbbaglianti", "luceNebbia"};
		// Control n goes into the services whose bit is set in n + 1, so every control (and
		// column) has its own pattern over five services and any swap shows.
		DatabaseConnector db = new DatabaseConnector(RuntimeEnvironment.getApplication());
		// Five services, one per bit, saved on 1 to 5 March with no price.
		for (int bit = 0; bit < 5; bit++) {
			Garage form = TestSupport.start(Garage.class, newService());
			List<Integer> on = new ArrayList<Integer>();
			List<String> expected = new ArrayList<String>();
			// Control n = 0 gives n + 1 = 1, bit 0 only, so it is checked just in the first
			// service; n = 30 gives 31 and is checked in all five.
			for (int n = 0; n < checks.length; n++)
				if (((n + 1) >> bit & 1) == 1) {
					((CompoundButton) form.findViewById(checks[n])).setChecked(true);
					on.add(n);
					expected.add(columns[n]);
				}
			// An empty price still saves, as the query below finds the row.
			save(form, bit + 1, "", "");
			String date = String.format("%02d/03/2021", bit + 1);

			SQLiteDatabase sql = db.getReadableDatabase();
			// Reads the stored row directly, keyed by car and the dd/MM/yyyy date.
			Cursor c = sql.rawQuery("SELECT * FROM garage WHERE car=? AND dateGarage=?", new String[] {"Panda", date});
			assertTrue(c.moveToFirst());
			List<String> set = new ArrayList<String>();
			// Columns are collected in array order, the order expected was built in, so the lists
			// compare element by element.
			for (int n = 0; n < columns.length; n++)
				if (c.getInt(c.getColumnIndexOrThrow(columns[n])) == 1)
					set.add(columns[n]);
			c.close();
			sql.close();
			assertEquals(expected, set);

			// Reopens the service in edit mode with the record GetCarGarage returns for that car
			// and date.
			Intent edit = new Intent().putExtra("isEditMode", true).putExtra("car", "Panda").putExtra("date", date)
					.putExtra("garageData", db.GetCarGarage("Panda", date, 0));
			Garage g = TestSupport.start(Garage.class, edit);
			// The resource entry name labels any mismatch with the control that failed.
			for (int n = 0; n < checks.length; n++)
				assertEquals(g.getResources().getResourceEntryName(checks[n]), on.contains(n), ((CompoundButton) g.findViewById(checks[n])).isChecked());
		}
	}
}
