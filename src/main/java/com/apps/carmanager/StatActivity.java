/*
 * Shows refuelling statistics for the car whose id arrives in the "car" intent extra. onCreate
 * starts two AsyncTasks on the shared DatabaseConnector: one fills the car spinner and restores
 * its last position, and the other reads every refuel of the car and fills the price, amount and
 * station TextViews. Picking a spinner item saves its position in the default SharedPreferences
 * and redraws the car picture from the stored image file or icon name. The picture is scaled to
 * about 80 pixels wide and turned upright from its EXIF orientation before it is shown.
 */
package com.apps.carmanager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.apps.carmanager.data.CarData;
import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.data.FuelData;
import com.apps.carmanager.utility.Preferences;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatActivity extends SherlockActivity {

	/* ---- Control Variables [START] ---- */

	// Database
	DatabaseConnector database;

	// Side Menu
	SideNavigationView sideNavigationView;

	// Controls
	private Spinner spinnerCar;
	ImageView imageIconMain;
	/**
	 * Raw adapter over the car names from GetAllCar; it stays null when that call returns null, so
	 * the spinner then gets a null adapter.
	 */
	private ArrayAdapter adapter;
	ProgressDialog progDialog;

	TextView txtMaxImporto;
	TextView txtMaxImportoData;
	TextView txtMinImporto;
	TextView txtMinImportoData;
	TextView txtMaxPrezzo;
	TextView txtMaxPrezzoData;
	TextView txtMinPrezzo;
	TextView txtMinPrezzoData;
	TextView txtPrefPompa;
	TextView txtMaxPompaDesc;
	TextView txtMinPompaDesc;
	TextView txtMaxPompa;
	TextView txtMinPompa;

	// Activities informations
	Intent data = new Intent();

	// parameters
	String idCar;
	boolean isRequestedUpdate = false;

	// request_code
	int request_code_options = 5;

	/* ---- Control Variables [END] ---- */

	/* ---- Initialize Controls [START] ---- */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat);

		// connect to database
		database = new DatabaseConnector(getApplicationContext());

		// passed parameter
		idCar = getIntent().getExtras().getString("car");

		/* ---- SideMenu Activity [START] ---- */

		// Sets the control of the slide menu
		_InitializeSlideMenu();

		/* ---- SideMenu Activity [END] ---- */

		/* ---- Controls Mapping [START] ---- */

		txtMaxImporto = (TextView) findViewById(R.id.txtSostaMax);
		txtMaxImportoData = (TextView) findViewById(R.id.txtSostaMaxData);

		txtMinImporto = (TextView) findViewById(R.id.txtSostaMin);
		txtMinImportoData = (TextView) findViewById(R.id.txtSostaMinData);

		txtMaxPrezzo = (TextView) findViewById(R.id.txtPrezzoMax);
		txtMaxPrezzoData = (TextView) findViewById(R.id.txtPrezzoMaxData);

		txtMinPrezzo = (TextView) findViewById(R.id.txtPrezzoMin);
		txtMinPrezzoData = (TextView) findViewById(R.id.txtPrezzoMinData);

		txtMaxPompaDesc = (TextView) findViewById(R.id.txtPompaMaxData);
		txtMinPompaDesc = (TextView) findViewById(R.id.txtPompaMinData);

		txtMaxPompa = (TextView) findViewById(R.id.txtPompaMax);
		txtMinPompa = (TextView) findViewById(R.id.txtPompaMin);
		txtPrefPompa = (TextView) findViewById(R.id.txtPrefPompa);

		spinnerCar = (Spinner) findViewById(R.id.spinner1);
		imageIconMain = (ImageView) findViewById(R.id.imageIconMain);

		// Set before the adapter exists, so it also fires for the selection restored in
		// GetCarsNameTask.
		spinnerCar.setOnItemSelectedListener(onItemSelectedSpinner);

		/* ---- Controls Mapping [END] ---- */

		// get car to show data
		new GetCarsNameTask().execute((Object[]) null);
		// Both tasks run independently and both use the same database field, which must already be
		// open above; neither depends on the other's result.
		new GetStats().execute((Object[]) null);

	}

	/* ---- Initialize Controls [END] ---- */

	/* ---- Other events [START] ---- */

	@Override
	protected void onResume() {
		// The spinner shows the car list but cannot be used on this screen; nothing in this class
		// enables it again.
		spinnerCar.setEnabled(false);

		super.onResume();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}

	/* ---- Other events [END] ---- */

	/* ---- Spinner Management [START] ---- */

	public AdapterView.OnItemSelectedListener onItemSelectedSpinner = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

			try {
				// save preferred selection
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(StatActivity.this);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				// The position is stored as a string, so GetCarsNameTask must parse it back with
				// Integer.parseInt.
				editor.putString("selection", Integer.toString(arg2));
				editor.commit();

				// get information for car
				final CarData carInfoShared;
				// The car is always looked up by the idCar from the intent, whatever position was
				// picked; the position is only saved.
				carInfoShared = database.GetCarInfo(idCar);

				// if there's the image use this otherwise use the selected icon
				try {
					// A stored image path is used only if that file still exists; otherwise the
					// icon name is lower-cased and resolved as a drawable of this package.
					if (carInfoShared.image != null) {
						if ((new File(carInfoShared.image)).exists()) {
							imageIconMain.setScaleType(ImageView.ScaleType.FIT_CENTER);
							_SetScaledImage(carInfoShared.image);
						} else {
							imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imageIconMain.setImageResource(getResources().getIdentifier(carInfoShared.icon.toLowerCase(), "drawable", getPackageName()));
						}
					} else {
						imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						imageIconMain.setImageResource(getResources().getIdentifier(carInfoShared.icon.toLowerCase(), "drawable", getPackageName()));
					}
				} catch (Exception e) {
					// Any failure, such as a null icon name or an image that fails to decode,
					// falls back to the built-in car drawable.
					imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageIconMain.setImageResource(R.drawable.car);
				}

			} catch (Exception e) {
				// Errors in saving the preference or reading the car are only logged, leaving the
				// current picture unchanged.
				e.printStackTrace();
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	};

	/* ---- Spinner Management [END] ---- */

	/* ---- SideMenu Management [START] ---- */

	/*
	 * Sets the variables of management of the slide menu and the event on exit
	 */
	private void _InitializeSlideMenu() {
		// Sets the control of the slide menu
		sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
		sideNavigationView.setMenuItems(R.menu.side_navigation_main);
		sideNavigationView.setMenuClickCallback(sideNavigationCallback);
		sideNavigationView.setMode(SideNavigationView.Mode.LEFT);

		// Sets the logo of the page
		getSupportActionBar().setIcon(android.R.drawable.ic_menu_sort_by_size);
		getSupportActionBar().setTitle(getString(R.string.menuitem_fuel));
		getSupportActionBar().setSubtitle(getString(R.string.stat));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	// Action to do - Click on Side Menu
	ISideNavigationCallback sideNavigationCallback = new ISideNavigationCallback() {
		@Override
		public void onSideNavigationItemClick(int itemId) {

		}
	};

	/* ---- SideMenu Management [END] ---- */

	/* ---- Menu Controls [START] ---- */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.opzioniItem) {
			Intent intent = new Intent(this, Preferences.class);
			startActivityForResult(intent, request_code_options);
			overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
		}
		else if (id == R.id.infoItem) {
			Intent intent = new Intent(this, InfoActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
		}

		return true;
	}

	/* ---- Menu Controls [END] ---- */

	/* ---- GET Methods [START] ---- */

	private class GetStats extends AsyncTask<Object, Object, List<FuelData>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is kept in a field so that onPostExecute can dismiss it after the views
			// are filled.
			progDialog = new ProgressDialog(StatActivity.this);
			progDialog.setMessage(getString(R.string.caricamento));
			progDialog.setIndeterminate(false);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setCancelable(true);
			progDialog.show();

		}

		@Override
		protected List<FuelData> doInBackground(Object... params) {
			// Runs off the UI thread; the list it returns is handled on the UI thread by
			// onPostExecute.
			return database.GetAllCarPits(idCar);
		}

		@Override
		protected void onPostExecute(List<FuelData> result) {
			super.onPostExecute(result);

			HashMap<String, List<FuelData>> colStations = new HashMap<String, List<FuelData>>();

			// Each maximum starts at the smallest positive float and each minimum at the largest
			// float, so the first valid record sets both; with strict comparisons, ties keep the
			// earlier record in list order.
			float minPrice = Float.MAX_VALUE;
			float maxPrice = Float.MIN_VALUE;
			FuelData objMinPrice = null;
			FuelData objMaxPrice = null;

			float minPit = Float.MAX_VALUE;
			float maxPit = Float.MIN_VALUE;
			FuelData objMinPit = null;
			FuelData objMaxPit = null;

			CarData carInfo = null;
			try {
				carInfo = database.GetCarInfo(idCar);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Methane prices are shown per kilogram and all other fuels per litre.
			boolean isMetano = carInfo.TypeFuel.equals(getString(R.string.list_metano)) ? true : false;

			for (FuelData objFuel : result) {

				// if data isn't invalid
				if (objFuel.invalid == false) {

					// do stats
					if (objFuel.Price > maxPrice) {
						maxPrice = objFuel.Price;
						objMaxPrice = objFuel;

					}

					if (objFuel.Price < minPrice) {
						minPrice = objFuel.Price;
						objMinPrice = objFuel;
					}

					if (objFuel.Importo > maxPit) {
						maxPit = objFuel.Importo;
						objMaxPit = objFuel;
					}

					if (objFuel.Importo < minPit) {
						minPit = objFuel.Importo;
						objMinPit = objFuel;
					}

					// do stat for location
					if (colStations.containsKey(objFuel.position) == false) {
						// Refuels are grouped by their position string, so the same station
						// spelled two ways counts as two stations.
						colStations.put(objFuel.position, new ArrayList<FuelData>());
					}

					colStations.get(objFuel.position).add(objFuel);

				}

			}

			// Fuel Price
			if (objMinPrice != null) {
				txtMinPrezzoData.setText(objMinPrice.Date);

				if (isMetano) {
					txtMinPrezzo.setText(String.format("%.3f", objMinPrice.Price) + " \u20AC/kg");
				} else {
					txtMinPrezzo.setText(String.format("%.3f", objMinPrice.Price) + " \u20AC/l");
				}

			}

			if (objMaxPrice != null) {
				txtMaxPrezzoData.setText(objMaxPrice.Date);

				if (isMetano) {
					txtMaxPrezzo.setText(String.format("%.3f", objMaxPrice.Price) + " \u20AC/kg");
				} else {
					txtMaxPrezzo.setText(String.format("%.3f", objMaxPrice.Price) + " \u20AC/l");
				}

			}

			// Fuel Importo
			if (objMinPit != null) {
				txtMinImportoData.setText(objMinPit.Date);
				txtMinImporto.setText(String.format("%.2f", objMinPit.Importo) + " \u20AC");
			}

			if (objMaxPit != null) {
				txtMaxImportoData.setText(objMaxPit.Date);
				txtMaxImporto.setText(String.format("%.2f", objMaxPit.Importo) + " \u20AC");
			}

			// Fuel Pits
			String stationPref = getString(R.string.posizione_undefined_2);
			// Station results default to the "undefined" label and are replaced only by a named
			// station.
			int stationValue = 0;

			String stationUp = getString(R.string.posizione_undefined_2);
			float stationUpValue = Float.MIN_VALUE;

			String stationDown = getString(R.string.posizione_undefined_2);
			float stationDownValue = Float.MAX_VALUE;

			Iterator<Map.Entry<String, List<FuelData>>> it = colStations.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = it.next();
				// For each station: count its refuels for the favourite, then average its prices.
				// The entry holding the posizione_undefined text is skipped in all three checks.
				float sumPitPrices = 0;

				@SuppressWarnings("unchecked")
				List<FuelData> colStationPits = (List<FuelData>) pairs.getValue();

				// note preferode station
				if (colStationPits.size() > stationValue && !pairs.getKey().toString().equals(getString(R.string.posizione_undefined))) {
					// The favourite station has the most valid refuels; on a tie the first one met
					// wins, and HashMap order is not defined.
					stationValue = colStationPits.size();
					stationPref = pairs.getKey().toString();
				}

				// prendo tutto il prezzo della stazione
				for (FuelData fuelData : colStationPits) {
					sumPitPrices += fuelData.Price;
				}

				// prendo la media
				if (colStationPits.size() > 0) {

					// Example: prices 1.800 and 1.900 at one station give 3.700 / 2 = 1.850 per
					// unit; this is a plain mean per refuel, not weighted by amount.
					float averagePitPrices = sumPitPrices / colStationPits.size();

					// setto la stazione più economica
					if (averagePitPrices < stationDownValue && !pairs.getKey().toString().equals(getString(R.string.posizione_undefined))) {
						stationDownValue = averagePitPrices;
						stationDown = pairs.getKey().toString();
					}

					// setto la stazione più costosa
					if (averagePitPrices > stationUpValue && !pairs.getKey().toString().equals(getString(R.string.posizione_undefined))) {
						stationUpValue = averagePitPrices;
						stationUp = pairs.getKey().toString();
					}

				}

			}

			// stazione preferita
			txtPrefPompa.setText(stationPref);

			// stazione costosa
			if (stationUpValue != Float.MIN_VALUE) {
				// The sentinel check means the dearest station is shown only if some named station
				// replaced the starting value.
				txtMaxPompaDesc.setText(stationUp);

				if (isMetano) {
					txtMaxPompa.setText(String.format("%.3f", stationUpValue) + " \u20AC/kg");
				} else {
					txtMaxPompa.setText(String.format("%.3f", stationUpValue) + " \u20AC/l");
				}

			}

			// stazione economica
			if (stationDownValue != Float.MAX_VALUE) {
				// Likewise, the cheapest station is shown only when a named station lowered
				// stationDownValue below Float.MAX_VALUE.
				txtMinPompaDesc.setText(stationDown);

				if (isMetano) {
					txtMinPompa.setText(String.format("%.3f", stationDownValue) + " \u20AC/kg");
				} else {
					txtMinPompa.setText(String.format("%.3f", stationDownValue) + " \u20AC/l");
				}

			}

			// close loading
			progDialog.dismiss();
		}
	}

	/* ---- GET Methods [END] ---- */

	/* ---- Car Name Methods [START] ---- */

	private class GetCarsNameTask extends AsyncTask<Object, Object, String[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(Object... params) {
			return database.GetAllCar();
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);

			// A null or empty car list shows the greyed car_bn picture instead of a car image.
			if (result != null) {

				// create adapter and pass values
				adapter = new ArrayAdapter(StatActivity.this, android.R.layout.simple_spinner_item, result);

				if (result.length > 0) {
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				}else{
					imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageIconMain.setImageResource(R.drawable.car_bn);
				}

			} else {
				// Set Image if there's not car or empty
				imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageIconMain.setImageResource(R.drawable.car_bn);
			}

			// set adapter for spinner
			spinnerCar.setAdapter(adapter);

			// set last state for spinner
			if (result != null) {
				try {
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(StatActivity.this);

					// The default "999" normally exceeds the list length, so with no saved
					// position nothing is selected; a parse failure is swallowed by the empty
					// catch.
					if (result.length > Integer.parseInt(sharedPrefs.getString("selection", "999"))) {
						// Example: saved "2" with five cars gives 5 > 2, so position 2 is selected
						// and onItemSelected runs again.
						spinnerCar.setSelection(Integer.parseInt(sharedPrefs.getString("selection", "0")), true);
					}
				} catch (Exception e) {
				}
			}

		}

	}

	/* ---- Car Name Methods [END] ---- */

	/* ---- Image Management [START] ---- */

	/*
	 * Insert File image and resize to fill ImageView
	 */
	private void _SetScaledImage(String pathImage) {
		// Target width of the view
		int targetW = 80;

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// The first pass reads only the image size into bmOptions and allocates no pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathImage, bmOptions);
		int photoW = bmOptions.outWidth;

		// Sample factor from the photo width to the target width
		int scaleFactor = photoW / targetW;

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		// Purgeable pixel memory may be reclaimed by the system and decoded again when needed.
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(pathImage, bmOptions);

		// Get rotation of photo
		int rotatePicture = GetPhotoRotation(pathImage);

		// Only a positive angle from GetPhotoRotation causes a rotated copy, so images with no
		// orientation tag are shown as decoded.
		if (rotatePicture > 0) {
			// Rotate bitmap to correct orientation
			Matrix matrix = new Matrix();
			matrix.postRotate(rotatePicture);

			// The rotated copy swaps width and height for 90 or 270 degrees; the filter flag
			// smooths the resampling.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		}

		imageIconMain.setImageBitmap(bitmap);

	}

	/*
	 * From the path of the photo, returns the correct rotation to be used for
	 * resampling images captured by some digital cameras.
	 */
	private int GetPhotoRotation(String photoPath) {
		int rotationDegrees = 0;

		if (photoPath != null) {
			try {
				File imageFile = new File(photoPath);

				if (imageFile.exists()) {

					ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
					// The orientation tag is read as text and compared with the three values
					// mapped below; any other value, or no tag, leaves the angle at 0.
					String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

					// A photo with no orientation tag keeps the angle at 0.
					if ("6".equals(orientation))
						rotationDegrees = 90;

					if ("8".equals(orientation))
						rotationDegrees = 270;

					if ("3".equals(orientation))
						rotationDegrees = 180;

				}

			} catch (IOException e) {
				// An unreadable EXIF block is only logged and the photo is shown without rotation.
				e.printStackTrace();
			}

		}

		// Returns 0 for a null path, a missing file or an IOException.
		return rotationDegrees;

	}

	/* ---- Image Management [END] ---- */

}
