/*
 * Shows, for the vehicle picked in a spinner, the next due date and the last recorded payment for
 * three document kinds, and lets the user set a due date or record a payment through date-picker
 * dialogs. Startup loads the vehicle names on a background task. Filling the spinner selects a
 * car, and onItemSelected then clears the labels, shows the car image and starts two more tasks:
 * one loads deadlines into colDeadline and one loads payments into colLastObjInfo, and each
 * refreshes its own labels when it finishes. Saving a payment also moves the deadline forward by a
 * set number of months, stores it and asks Scheduler to rebuild all alarms. currentCarId, set on
 * selection, is the key that every database call and dialog uses.
 */
package com.apps.carmanager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apps.carmanager.data.CarData;
import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.data.DeadlineData;
import com.apps.carmanager.data.ScadenzaInfo;
import com.apps.carmanager.utility.Preferences;
import com.apps.carmanager.utility.SHRUtility;
import com.apps.carmanager.utility.SHRUtility.DeadLineType;
import com.apps.carmanager.utility.Scheduler;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Screen with an action bar and a left side drawer; all state lives in fields that the listeners
 * and inner tasks below read and overwrite on the UI thread.
 */
public class DocActivity extends SherlockActivity {

	/**
	 * Due-date labels; "--/--/----" means no deadline is known for the selected car.
	 */
	TextView txtScadenzaAssicurazione, txtScadenzaBollo, txtScadenzaRevisione;	// Scadenze gia' input
	TextView txtLastDataAssicurazione, txtLastDataBollo, txtLastDataRevisione;
	TextView txtLastImportoAssicurazione, txtLastImportoBollo;

	Button btnAddAssicurazione, btnAddBollo, btnAddRevisione;					// Conferme dialog di inserimento scadenze
	Button btnEditAssicurazione, btnEditBollo, btnEditRevisione;

	/**
	 * Used on the UI thread by dialogs and GetCarInfo, and from doInBackground by all three tasks.
	 */
	DatabaseConnector objDB;
	Toast objToast;

	/**
	 * Raw adapter of car names; it stays null until GetCarsNameTask gets a non-null list, and
	 * every handler treats null or a zero count as "no cars".
	 */
	private ArrayAdapter adapter;

	/**
	 * Each task creates its own dialog in onPreExecute and dismisses it in onPostExecute, so a
	 * second run of the same task replaces the field.
	 */
	ProgressDialog progDialogScadenza, progDialogCar, progDialogInfo;

	/**
	 * Rebound each time a dialog is inflated; confirm listeners read these fields when clicked, so
	 * they use the most recently built dialog.
	 */
	DatePicker datePicker;
	LayoutInflater inflaterScadenza;
	View viewEditScadenza;                                      // Vista inserimento scadenza (dialog)
	TableRow tableRowImporto;
	EditText txtImportoInfo;
	Animation zoomAnimation;

	private Spinner spinnerCar;									// Lista veicoli
	ImageView imageIconDoc;


	Scheduler objScheduler;

	/**
	 * Keyed by DeadLineType.toString(); replaced only by a non-null result from GetDeadlineTask.
	 */
	private Map<String, DeadlineData> colDeadline = null;		// Collezione scadenze veicolo
	/**
	 * Reused as this activity's own result by onTouchSpinner.
	 */
	Intent data = new Intent();

	/**
	 * Per-type list of payments; GetLastInfo picks the entry with the highest id.
	 */
	private Map<String, ArrayList<ScadenzaInfo>> colLastObjInfo = null;

	/**
	 * Matched in onActivityResult; main and garage share one branch.
	 */
	int request_code_car = 1;
	int request_code_options = 2;
	int request_code_main = 6;
	int request_code_garage = 7;

	SideNavigationView sideNavigationView;

	/**
	 * Holds the spinner's item text, which the database calls take as the car key.
	 */
	String currentCarId = null;
	String currentCarNum = null;

	private AlarmManager mgr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.burocrazia);

		// Created before the first task starts, because all three tasks call objDB from
		// doInBackground.
		objDB = new DatabaseConnector(this);
		objScheduler = new Scheduler(this);

		this._InitializeSlideMenu();

		txtLastDataAssicurazione = (TextView) findViewById(R.id.txtUltimaDataAssicurazione);
		txtLastImportoAssicurazione = (TextView) findViewById(R.id.txtUltimoImportoAssicurazione);
		txtLastDataBollo = (TextView) findViewById(R.id.txtUltimaDataBollo);
		txtLastImportoBollo = (TextView) findViewById(R.id.txtUltimoImportoBollo);
		txtLastDataRevisione = (TextView) findViewById(R.id.txtUltimaDataRevisione);

		txtScadenzaAssicurazione = (TextView) findViewById(R.id.txtScadenzaAssicurazione);        // Label scadenze già settata
		txtScadenzaBollo = (TextView) findViewById(R.id.txtScadenzaBollo);
		txtScadenzaRevisione = (TextView) findViewById(R.id.txtScadenzaRevisione);

		btnAddAssicurazione = (Button) findViewById(R.id.btnAddAssicurazione);                    // Button
		btnAddBollo = (Button) findViewById(R.id.btnAddBollo);
		btnAddRevisione = (Button) findViewById(R.id.btnAddRevisione);

		btnEditAssicurazione = (Button) findViewById(R.id.btnChangeAssicurazione);                // Button
		btnEditBollo = (Button) findViewById(R.id.btnChangeBollo);
		btnEditRevisione = (Button) findViewById(R.id.btnChangeRevisione);

		btnAddAssicurazione.setOnClickListener(AddAssicurazioneClick);                /// Eventi
		btnAddBollo.setOnClickListener(AddBolloClick);
		btnAddRevisione.setOnClickListener(AddRevisioneClick);

		btnEditAssicurazione.setOnClickListener(EditAssicurazioneClick);
		btnEditBollo.setOnClickListener(EditBolloClick);
		btnEditRevisione.setOnClickListener(EditRevisioneClick);

		spinnerCar = (Spinner) findViewById(R.id.spinner1);
		spinnerCar.setOnTouchListener(onTouchSpinner);
		spinnerCar.setOnItemSelectedListener(onItemSelectedSpinner);

		imageIconDoc = (ImageView) findViewById(R.id.imageIconDoc);
		zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom);

		// Starts the load chain: the filled spinner fires onItemSelected, which loads that car's
		// deadlines and payments.
		new GetCarsNameTask().execute((Object[]) null);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Sets up the left drawer and the action bar; the up arrow is enabled so the home item can
	 * toggle the drawer.
	 */
	private void _InitializeSlideMenu() {
		sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
		sideNavigationView.setMenuItems(R.menu.side_navigation_main);
		sideNavigationView.setMenuClickCallback(sideNavigationCallback);
		sideNavigationView.setMode(SideNavigationView.Mode.LEFT);

		getSupportActionBar().setIcon(R.drawable.date);
		getSupportActionBar().setTitle(getString(R.string.menuitem_scadenza));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/* menu header opzioni in alto a destra */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		// The home button opens or closes the side drawer instead of navigating up.
		if (itemId == android.R.id.home) {
			sideNavigationView.toggleMenu();
		} else if (itemId == R.id.opzioniItem) {
			Intent openOpzioni = new Intent(this, Preferences.class);
			startActivityForResult(openOpzioni, request_code_options);
			overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
		} else if (itemId == R.id.infoItem) {
			startActivity(new Intent(this, InfoActivity.class));
			overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
		}
		return true;
	}

	/* Gestione menu laterale */
	ISideNavigationCallback sideNavigationCallback = new ISideNavigationCallback() {
		@Override
		public void onSideNavigationItemClick(int itemId) {
			// The fuel and garage entries finish this screen after starting the next one; the car,
			// options and info entries keep it on the back stack.
			if (itemId == R.id.fuelItem) {
				Intent docIntent = new Intent(DocActivity.this, CarManagerActivity.class);
				startActivityForResult(docIntent, request_code_main);
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
				finish();
			}

			if (itemId == R.id.garageItem) {
				Intent garageIntent = new Intent(DocActivity.this, GestGarage.class);
				startActivityForResult(garageIntent, request_code_garage);
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
				finish();
			}
			if (itemId == R.id.AutoItem) {
				Intent getCarIntent = new Intent(DocActivity.this, GestCarActivity.class);
				startActivityForResult(getCarIntent, request_code_car);
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			}
			if (itemId == R.id.opzioniItem) {
				Intent openOpzioni = new Intent(DocActivity.this, Preferences.class);
				startActivityForResult(openOpzioni, request_code_options);
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			}
			if (itemId == R.id.infoItem) {
				startActivity(new Intent(DocActivity.this, InfoActivity.class));
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			}
		}
	};

	/* Gestione ritono delle activity */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the data string "update" triggers a reload; labels are cleared first so values from
		// the old list do not stay on screen while the tasks run.
		if (requestCode == request_code_car && resultCode == RESULT_OK && data != null) {
			if (data.getDataString().equalsIgnoreCase("update")) {
				spinnerCar.setClickable(true);
				this.ResetDeadLine();
				this.ResetInfo();
				new GetCarsNameTask().execute(new Object[1]);
			}
		}

		// Same reload for returns from the main and garage screens; GetCarsNameTask ignores its
		// parameters, so null and an empty array behave alike.
		if ((requestCode == request_code_main || requestCode == request_code_garage) && resultCode == RESULT_OK && data != null) {
			if (data.getDataString().equalsIgnoreCase("update")) {
				spinnerCar.setClickable(true);
				this.ResetDeadLine();
				this.ResetInfo();
				new GetCarsNameTask().execute((Object[]) null);
			}
		}

		// A changed option does not alter the car list, so only the alarms are rebuilt.
		if (requestCode == request_code_options && resultCode == RESULT_OK && data != null) {
			if (data.getDataString().equalsIgnoreCase("update")) {
				new Scheduler(this).SetAllDeadlineInfo();
			}
		}

	}

	/**********************************************
	 * OnTouch Spinner per gestire Array = 0
	 **********************************************/
	public View.OnTouchListener onTouchSpinner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Touching the spinner while no car exists opens the car screen in first-run mode and
			// disables clicks until a reload re-enables them.
			if (adapter == null || adapter.getCount() == 0) {
				spinnerCar.setClickable(false);
				Intent getCarIntent = new Intent(DocActivity.this, GestCarActivity.class);
				getCarIntent.putExtra("firstRun", true);
				startActivityForResult(getCarIntent, request_code_car);
				// Marks this activity's result as "update" so a caller that started it for a
				// result reloads too.
				data.setData(Uri.parse("update"));
				setResult(RESULT_OK, data);
			}
			// Returning false lets the spinner still handle the touch as usual.
			return false;
		}
	};

	/************************************************
	 * OnSelItem Spinner - OnClick Add Button
	 ************************************************/
	public AdapterView.OnItemSelectedListener onItemSelectedSpinner = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			try {
				// Labels are cleared first; the refresh methods only overwrite types present in
				// the loaded data, so without this the previous car's dates would remain.
				ResetDeadLine();                                            // Resetta gli index delle scadenze
				ResetInfo();

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DocActivity.this);        // Riferimento pref
				SharedPreferences.Editor editor = sp.edit();                    // Editor pref
				// The position is saved as a string and read back by GetCarsNameTask to restore
				// the selection after a reload.
				editor.putString("selection", Integer.toString(position));        // Salvo nelle pref la posizione dell'auto selezionata
				editor.commit();

				currentCarId = adapter.getItem(position).toString();

				// Gestisco la visualizzazione dell'immagine
				CarData carInfo = objDB.GetCarInfo(currentCarId);
				try {
					// An existing photo file is shown scaled; otherwise the icon name, lowercased,
					// is looked up as a drawable; any exception, such as a null icon or car info,
					// falls back to the default car image.
					if (carInfo.image != null) {
						if (new File(carInfo.image).exists()) {
							imageIconDoc.setScaleType(ImageView.ScaleType.FIT_CENTER);
							_SetScaledImage(carInfo.image);
						} else {
							imageIconDoc.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imageIconDoc.setImageResource(getResources().getIdentifier(carInfo.icon.toLowerCase(), "drawable", getPackageName()));
						}
					} else {
						imageIconDoc.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						imageIconDoc.setImageResource(getResources().getIdentifier(carInfo.icon.toLowerCase(), "drawable", getPackageName()));
					}

				} catch (Exception ee) {
					imageIconDoc.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageIconDoc.setImageResource(R.drawable.car);
				}

				// The two loads run independently, and each refreshes only its own labels when it
				// finishes.
				new GetDeadlineTask().execute(currentCarId);
				new GetInfoTask().execute(currentCarId);


			} catch (Exception ee) {
				ee.printStackTrace();
			}

		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Onclick button Aggiungi Assicurazione
	 */
	private View.OnClickListener AddAssicurazioneClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			GestNewScadenzaButton(DeadLineType.ASSICURAZIONE);
		}
	};
	/**
	 * Onclick button Aggiungi Bollo
	 */
	private View.OnClickListener AddBolloClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			GestNewScadenzaButton(DeadLineType.BOLLO);
		}
	};
	/**
	 * Onclick button Aggiungi Revisione
	 */
	private View.OnClickListener AddRevisioneClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			GestNewScadenzaButton(DeadLineType.REVISIONE);
		}
	};
	/**
	 * Onclick button Modifica Assicurazione
	 */
	private View.OnClickListener EditAssicurazioneClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			GestEditScadenzaButton(DeadLineType.ASSICURAZIONE);
		}
	};

	/**
	 * Onclick button Modifica Bollo
	 */
	private View.OnClickListener EditBolloClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			GestEditScadenzaButton(DeadLineType.BOLLO);
		}
	};

	/**
	 * Onclick button Modifica Revisione
	 */
	private View.OnClickListener EditRevisioneClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			GestEditScadenzaButton(DeadLineType.REVISIONE);
		}
	};


	/**
	 * Gestisce l'insserimento di una nuova scadenza
	 *
	 * @param type
	 */
	private void GestEditScadenzaButton(final DeadLineType type) {
		// Sets a due date directly from the picker, with no amount; without any car it only shows
		// an alert.
		if (adapter == null || adapter.getCount() == 0) {
			AlertDialog.Builder deadlineFail = new AlertDialog.Builder(DocActivity.this);
			deadlineFail.setTitle(R.string.mancanza_car);
			deadlineFail.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			deadlineFail.show();
		} else {
			inflaterScadenza = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			viewEditScadenza = inflaterScadenza.inflate(R.layout.edit_scadenza, null);
			datePicker = (DatePicker) viewEditScadenza.findViewById(R.id.datePicker1);

			AlertDialog.Builder deadlineDialog = new AlertDialog.Builder(DocActivity.this);
			deadlineDialog.setView(viewEditScadenza);
			deadlineDialog.setTitle(getString(R.string.titleScadenza) + " " + type.toString());
			deadlineDialog.setPositiveButton(R.string.conferma_add_fuel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						// On a successful insert the label is animated, deadlines are reloaded,
						// and all alarms are rebuilt.
						if (objDB.InsertDeadline(currentCarId, type, SHRUtility.getDateTimeFromPicker(datePicker))) {
							if (type == DeadLineType.ASSICURAZIONE) {
								txtScadenzaAssicurazione.startAnimation(zoomAnimation);
							} else if (type == DeadLineType.BOLLO) {
								txtScadenzaBollo.startAnimation(zoomAnimation);
							} else if (type == DeadLineType.REVISIONE) {
								txtScadenzaRevisione.startAnimation(zoomAnimation);
							}
							objToast = Toast.makeText(DocActivity.this, R.string.scadenzaAggiornata, Toast.LENGTH_SHORT);
							objToast.show();

							try {
								new GetDeadlineTask().execute(currentCarId);
								// Alarms are rebuilt right after the reload task starts, not after
								// it finishes.
								objScheduler.SetAllDeadlineInfo();                  // Imposto tutti gli allarmi !!!
							} catch (Exception E) {
								E.printStackTrace();
							}
						}

					} catch (Exception E) {
						E.printStackTrace();
					}
				}
			});
			deadlineDialog.setNegativeButton(R.string.annulla_add_fuel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			});
			deadlineDialog.show();

		}
	}

	/**
	 * Gestisce l'insserimento di una nuova ricevuta pagata
	 *
	 * @param type
	 */
	private void GestNewScadenzaButton(final DeadLineType type) {
		// Records a paid receipt with its date and amount, then derives and stores the next
		// deadline from that payment date.
		if (adapter == null || adapter.getCount() == 0) {
			AlertDialog.Builder deadlineFail = new AlertDialog.Builder(DocActivity.this);
			deadlineFail.setTitle(R.string.mancanza_car);
			deadlineFail.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			deadlineFail.show();
		} else {
			inflaterScadenza = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			viewEditScadenza = inflaterScadenza.inflate(R.layout.edit_info, null);
			datePicker = (DatePicker) viewEditScadenza.findViewById(R.id.datePickerInfo);
			txtImportoInfo = (EditText) viewEditScadenza.findViewById(R.id.txtImportoInfo);
			tableRowImporto = (TableRow) viewEditScadenza.findViewById(R.id.TableRowImporto);

			// Revision records no amount, so its amount row is hidden; the empty field then
			// becomes "0" on confirm.
			if (type == DeadLineType.REVISIONE) {
				tableRowImporto.setVisibility(View.GONE);
			}

			AlertDialog.Builder infoDialog = new AlertDialog.Builder(DocActivity.this);
			infoDialog.setView(viewEditScadenza);
			infoDialog.setTitle(getString(R.string.pagamento) + " " + type.toString());
			if (type == DeadLineType.REVISIONE)
				infoDialog.setTitle("Controllo - " + type.toString());
			infoDialog.setPositiveButton(R.string.conferma_add_fuel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

					if (txtImportoInfo.getText().length() == 0)                   // Se importo non c'è allora lo metto messo a zero !!!
						txtImportoInfo.setText("0");

					// Any other non-numeric text is refused with a message and nothing is stored.
					float importo;
					try {
						// A comma decimal separator is accepted by turning it into a dot, so
						// "12,50" is stored as 12.5.
						importo = Float.parseFloat(txtImportoInfo.getText().toString().replace(",", "."));
					} catch (NumberFormatException e) {
						Toast.makeText(DocActivity.this, R.string.importoNonValido, Toast.LENGTH_SHORT).show();
						return;
					}
					// Nothing else happens unless the payment insert succeeds; the deadline update
					// that follows has its exceptions caught, so the payments still reload.
					if (objDB.InsertDocInfo(currentCarId, type, SHRUtility.getDateTimeFromPicker(datePicker), importo)) {
						objToast = Toast.makeText(DocActivity.this, R.string.pagamentoSalvato, Toast.LENGTH_SHORT);
						objToast.show();
						try {
							// Aggiorno la scadenza !!!
							String deadlineDate = "";
							if (type == DeadLineType.ASSICURAZIONE)
								deadlineDate = txtScadenzaAssicurazione.getText().toString();
							else if (type == DeadLineType.BOLLO)
								deadlineDate = txtScadenzaBollo.getText().toString();
							else if (type == DeadLineType.REVISIONE)
								deadlineDate = txtScadenzaRevisione.getText().toString();

							// The next deadline is computed from the payment date picked in the
							// dialog, and the label text read above is passed along with it.
							GestDeadLineInfoUpdate(currentCarId, type, deadlineDate, SHRUtility.getDateTimeFromPicker(datePicker));
							if (type == DeadLineType.ASSICURAZIONE) {
								txtScadenzaAssicurazione.startAnimation(zoomAnimation);
							} else if (type == DeadLineType.BOLLO) {
								txtScadenzaBollo.startAnimation(zoomAnimation);
							} else if (type == DeadLineType.REVISIONE) {
								txtScadenzaRevisione.startAnimation(zoomAnimation);
							}
						} catch (Exception E) {

						}

						try {
							new GetInfoTask().execute(currentCarId);
						} catch (Exception E) {
							E.printStackTrace();
						}
					}
				}

				/**
				 * Aggiorna le scadenze in base all'input della nuova fattura pagata
				 * @param currentCarId
				 * @param type
				 */
				private void GestDeadLineInfoUpdate(String currentCarId, DeadLineType type, String originalDate, String dateTime) {
					// Stays 0 if type matches none of the three branches, so the computed date
					// would be the payment date itself.
					int monthsDiff = 0;
					// The picker string is converted to the long format, from which the year,
					// month and day are extracted below.
					String longFormat = SHRUtility.getLongFormat(dateTime);
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DocActivity.this);        // Riferimento pref

					if (type == DeadLineType.ASSICURAZIONE)
						monthsDiff = Integer.parseInt(sp.getString("listAssicurazione", "12"));
					if (type == DeadLineType.BOLLO)
						monthsDiff = 12;
					if (type == DeadLineType.REVISIONE)
						monthsDiff = 24;
					Calendar objCal = Calendar.getInstance();
					objCal.set(SHRUtility.getDateYear(longFormat), SHRUtility.getDateMonth(longFormat) - 1, SHRUtility.getDateDays(longFormat));        // Setto la data della scadenza (i mesi vanno da 0 a 11)
					// The deadline is monthsDiff months after the payment date; a day the target
					// month lacks becomes its last day (31/01 plus one month gives 28/02).
					objCal.add(Calendar.MONTH, monthsDiff);
					// strDate is both shown in the label and stored as the new deadline.
					String strDate = SHRUtility.convertDateTimeToString(objCal.getTime());        // Data calcolata
					// The label is set before the insert, so it shows the computed date even if
					// the insert returns false.
					if (type == DeadLineType.ASSICURAZIONE)
						txtScadenzaAssicurazione.setText(strDate);
					if (type == DeadLineType.BOLLO)
						txtScadenzaBollo.setText(strDate);
					if (type == DeadLineType.REVISIONE)
						txtScadenzaRevisione.setText(strDate);

					// A successful insert reloads the deadlines and rebuilds all alarms, as a
					// manual deadline edit does.
					if (objDB.InsertDeadline(currentCarId, type, strDate)) {
						if (type == DeadLineType.ASSICURAZIONE) {
							txtScadenzaAssicurazione.startAnimation(zoomAnimation);
						} else if (type == DeadLineType.BOLLO) {
							txtScadenzaBollo.startAnimation(zoomAnimation);
						} else if (type == DeadLineType.REVISIONE) {
							txtScadenzaRevisione.startAnimation(zoomAnimation);
						}
						objToast = Toast.makeText(DocActivity.this, R.string.scadenzaAggiornata, Toast.LENGTH_SHORT);
						objToast.show();

						try {
							new GetDeadlineTask().execute(currentCarId);
							objScheduler.SetAllDeadlineInfo();                  // Imposto tutti gli allarmi !!!
						} catch (Exception E) {

						}
					}
				}
			});
			infoDialog.setNegativeButton(R.string.annulla_add_fuel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			});
			infoDialog.show();

		}
	}

	/**
	 * Reset della label con le scadenze
	 */
	private void ResetDeadLine() {
		// Placeholder text used whenever no deadline is known.
		txtScadenzaAssicurazione.setText("--/--/----");
		txtScadenzaBollo.setText("--/--/----");
		txtScadenzaRevisione.setText("--/--/----");
	}

	/**
	 * Reset delle label con gli ultimi pagamenti
	 */
	private void ResetInfo() {
		// Revision has no amount label, so only two amount labels are cleared.
		txtLastDataAssicurazione.setText("--/--/----");
		txtLastDataBollo.setText("--/--/----");
		txtLastDataRevisione.setText("--/--/----");

		txtLastImportoAssicurazione.setText("----.--");
		txtLastImportoBollo.setText("----.--");
	}

	/**
	 * Copies the loaded deadlines into the labels in long date format; types missing from the map
	 * keep their current text, and a null map clears all three.
	 */
	private void RefreshDeadlineUI() {
		if (colDeadline != null) {
			// Assicurazione
			if (colDeadline.containsKey(DeadLineType.ASSICURAZIONE.toString())) {
				txtScadenzaAssicurazione.setText(SHRUtility.getLongFormat(colDeadline.get(DeadLineType.ASSICURAZIONE.toString()).date));
			}
			// Bollo
			if (colDeadline.containsKey(DeadLineType.BOLLO.toString())) {
				txtScadenzaBollo.setText(SHRUtility.getLongFormat(colDeadline.get(DeadLineType.BOLLO.toString()).date));
			}
			// Revisione
			if (colDeadline.containsKey(DeadLineType.REVISIONE.toString())) {
				txtScadenzaRevisione.setText(SHRUtility.getLongFormat(colDeadline.get(DeadLineType.REVISIONE.toString()).date));
			}
		} else {
			this.ResetDeadLine();
		}
	}

	/**
	 * Shows the date and amount of the latest payment per type; the latest entry is picked by
	 * GetLastInfo, not by the date.
	 */
	private void RefreshInfoUI() {
		if (colLastObjInfo != null) {
			ScadenzaInfo objScadenza;
			// Assicurazione
			if (colLastObjInfo.containsKey(DeadLineType.ASSICURAZIONE.toString())) {
				objScadenza = this.GetLastInfo(DeadLineType.ASSICURAZIONE);
				txtLastDataAssicurazione.setText(SHRUtility.getLongFormat(objScadenza.date));
				// The amount is formatted with two decimals in the default locale, followed by the
				// euro sign, so 12.5 becomes "12.50 €" or "12,50 €".
				txtLastImportoAssicurazione.setText(String.format("%.2f", objScadenza.importo) + " \u20ac");
			}
			// Bollo
			if (colLastObjInfo.containsKey(DeadLineType.BOLLO.toString())) {
				objScadenza = this.GetLastInfo(DeadLineType.BOLLO);
				txtLastDataBollo.setText(SHRUtility.getLongFormat(objScadenza.date));
				txtLastImportoBollo.setText(String.format("%.2f", objScadenza.importo) + " \u20ac");
			}
			// Revisione
			if (colLastObjInfo.containsKey(DeadLineType.REVISIONE.toString())) {
				objScadenza = this.GetLastInfo(DeadLineType.REVISIONE);
				txtLastDataRevisione.setText(SHRUtility.getLongFormat(objScadenza.date));
			}
		} else {
			// When there is no payment data, the payment labels are cleared.
			this.ResetInfo();
		}
	}


	/**
	 * Ritorna il last objInfo
	 *
	 * @param type
	 * @return
	 */
	private ScadenzaInfo GetLastInfo(DeadLineType type) {
		// Scans the list for the given type and keeps the entry with the largest id; for ids 3, 7
		// and 5 it returns the entry with id 7. The search starts at 0, so ids of 0 or less are
		// never picked, and an empty or missing list gives null.
		ScadenzaInfo objReturn = null;
		Integer lastInfoID = 0;
		if (colLastObjInfo != null && colLastObjInfo.containsKey(type.toString())) {
			for (ScadenzaInfo item : colLastObjInfo.get(type.toString())) {
				if (item.id > lastInfoID) {
					objReturn = item;
					lastInfoID = item.id;
				}
			}
		}
		return objReturn;
	}

	/**
	 * Classe asincrona per la ricerca di tutte le scadenze
	 * relative all'autoveicolo
	 **/
	public class GetDeadlineTask extends AsyncTask<Object, Object, Map<String, DeadlineData>> {
		/**
		 * Loads every deadline of one car off the UI thread; params[0] is the car key, and the
		 * result map is keyed by the type name.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialogScadenza = new ProgressDialog(DocActivity.this);
			progDialogScadenza.setMessage(getString(R.string.caricamentoScadenza));
			progDialogScadenza.setIndeterminate(false);
			progDialogScadenza.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialogScadenza.setCancelable(true);
			progDialogScadenza.show();
		}

		@Override
		protected Map<String, DeadlineData> doInBackground(Object... params) {
			return objDB.GetAllDeadlines(params[0].toString());
		}

		@Override
		protected void onPostExecute(Map<String, DeadlineData> result) {
			super.onPostExecute(result);
			// A null result keeps the previous colDeadline, and RefreshDeadlineUI still runs.
			if (result != null) {
				colDeadline = result;
			}
			RefreshDeadlineUI();                                    // Refresh della lista
			progDialogScadenza.dismiss();                            // spengo progress dialog
		}
	}

	/**
	 * Classe asincrona che ridare il nome delle auto
	 **/
	private class GetCarsNameTask extends AsyncTask<Object, Object, String[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialogCar = new ProgressDialog(DocActivity.this);
			progDialogCar.setMessage(getString(R.string.caricamentoVeicoli));
			progDialogCar.setIndeterminate(false);
			progDialogCar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialogCar.setCancelable(true);
			progDialogCar.show();
		}

		@Override
		protected String[] doInBackground(Object... params)     // Oggetto in ingresso
		{
			// Returns the car names shown in the spinner; the task's parameters are not read.
			return objDB.GetAllCar();                            // Esegue il task in background
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// A null result still reaches setAdapter with the previous adapter, which is null on
			// first load. The touch and button handlers treat a missing adapter as an empty list.
			if (result != null) {
				// An empty array still creates an adapter, so the handlers see count 0 and show
				// the "no car" flow, while the image switches to the greyed car.
				adapter = new ArrayAdapter(DocActivity.this, android.R.layout.simple_spinner_item, result);  // Definisco i tipi di popup..
				if (result.length > 0)
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				else {
					imageIconDoc.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageIconDoc.setImageResource(R.drawable.car_bn);
				}
			} else {
				imageIconDoc.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageIconDoc.setImageResource(R.drawable.car_bn);
			}
			// A null result sets whatever adapter is left from an earlier run, which is null on
			// the first load.
			spinnerCar.setAdapter(adapter);
			progDialogCar.dismiss();

			if (result != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DocActivity.this);    // Riferimento pref
				try {
					// The saved position is restored only if it is inside the new list; with no
					// saved value the default "999" skips it. For example, with 3 cars, a saved
					// "2" selects index 2 and a saved "5" is ignored.
					if (!(result.length <= Integer.parseInt(sp.getString("selection", "999")))) {
						spinnerCar.setSelection(Integer.parseInt(sp.getString("selection", "0")), true);
					}
				} catch (Exception e) {
				}
			}
		}


	}

	/**
	 * Loads every payment of one car, grouped by type name, into colLastObjInfo; a null result
	 * keeps the previous map.
	 */
	private class GetInfoTask extends AsyncTask<Object, Object, Map<String, ArrayList<ScadenzaInfo>>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialogInfo = new ProgressDialog(DocActivity.this);
			progDialogInfo.setMessage(getString(R.string.caricamentoInfo));
			progDialogInfo.setIndeterminate(false);
			progDialogInfo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialogInfo.setCancelable(true);
			progDialogInfo.show();
		}

		@Override
		protected Map<String, ArrayList<ScadenzaInfo>> doInBackground(Object... params)     // Oggetto in ingresso
		{
			return objDB.GetAllDocInfo(params[0].toString());            // Esegue il task in background
		}

		@Override
		protected void onPostExecute(Map<String, ArrayList<ScadenzaInfo>> result) {
			super.onPostExecute(result);
			if (result != null) {
				colLastObjInfo = result;
			}
			RefreshInfoUI();                                    // Refresh della lista
			progDialogInfo.dismiss();                            // spengo progress dialog
		}
	}

	/**
	 * Decodes in two passes: the first reads only the width, and the second decodes a downsampled
	 * bitmap sized from that width.
	 */
	private void _SetScaledImage(String pathImage) {

		// Sottodimensiono la bitmap per evitare crash da outofmemory
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		Bitmap myBitmap = BitmapFactory.decodeFile(pathImage, bmOptions);
		int photoW = bmOptions.outWidth;

		// Determine how much to scale down the image
		int scaleFactor = photoW / 80;
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		myBitmap = BitmapFactory.decodeFile(pathImage, bmOptions);
		//- end sottodimensionamento

		int rotate = GetPhotoRotation(pathImage);
		// The downsampled bitmap is rotated by its EXIF angle, with filtering, so that it appears
		// upright.
		if (rotate > 0) {
			Matrix m = new Matrix();
			m.postRotate(rotate);
			myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), m, true);
		}

		imageIconDoc.setImageBitmap(myBitmap);
	}

	/**
	 * Gestisce la rotazione dell'immagine
	 *
	 * @param photoPath
	 * @return
	 */
	private int GetPhotoRotation(String photoPath) {
		// Reads the EXIF orientation tag and maps it to a clockwise angle; a null path, missing
		// file, absent tag or any other value, including the mirrored ones, gives 0.
		if (photoPath == null)
			return 0;
		try {
			File imageFile = new File(photoPath);
			if (imageFile.exists()) {
				ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
				String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

				if ("6".equals(orientation))                               // 90gradi
					return 90;
				if ("8".equals(orientation))                               // 270gradi
					return 270;
				if ("3".equals(orientation))                               // 180gradi
					return 180;
				return 0;
			} else
				return 0;

		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
