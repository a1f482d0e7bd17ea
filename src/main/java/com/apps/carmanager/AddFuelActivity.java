/*
 * Records a fuel stop for one car, or edits or deletes an existing one: amount, price per unit,
 * quantity, odometer, date, position and a flag for a second fuel. onCreate reads the car, the
 * record and the mode from the intent and binds the views. onResume fills the fields on the first
 * resume, wires three text watchers and a seek bar listener that keep amount, price and quantity
 * consistent, and starts the national price lookup and location updates. Location fixes are
 * reverse-geocoded in a background task, and the options menu sends save, delete and reset to
 * DatabaseConnector.
 */
package com.apps.carmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.apps.carmanager.data.CarData;
import com.apps.carmanager.data.CarDisplay;
import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.data.FuelData;
import com.apps.carmanager.utility.Calculation;
import com.apps.carmanager.utility.SHRUtility;
import com.apps.carmanager.utility.WebDataReceiver;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Callbacks share state through the fields below. dataSosta being null marks that the fields have
 * not yet been filled from the record, and mLocationManager being non-null marks that location
 * updates may be running.
 */
public class AddFuelActivity extends SherlockActivity {

// ------------------------------------------------------------------------
	// ATTRIBUTES
	// ------------------------------------------------------------------------	
	DatabaseConnector database;
	/**
	 * Car passed as the "key" extra. Its FuelCapacity bounds the seek bar, and its ID keys the
	 * database calls and the stored national price.
	 */
	CarData currentCar;
	/**
	 * Record passed as the "pit" extra. Its values prefill the fields, and its pitID selects the
	 * row to update or delete.
	 */
	FuelData lastPit;
	/**
	 * 0 for a new stop, 1 for an edit. It picks the subtitle, the options menu, whether location
	 * is requested and what save and cancel do.
	 */
	int type;
	CarDisplay[] carIcons;
	SideNavigationView sideNavigationView;
	ImageButton btnHelp;
	TextView txtIcona;
	EditText txtImporto;
	TextView lblOdometro;
	TextView txtPrezzoNazionale;
	EditText txtPrezzo;
	EditText txtOdometro;
	EditText txtQuantita;
	SeekBar seekIndicator;
	CheckBox chkBenzina;
	TableRow TableRowMedia;
	ProgressBar pb1;
	ProgressBar pbPosizione;
	TextView txtDataSosta;
	ImageButton btnCambiaDataSosta;
	TableRow tableRowPosizione;
	TextView txtPosizione;
	TextView txtMainPosizione;
	Button btnCambiaImmagine;
	Button btnResetFoto;
	TextView txtDescFreqSosta;
	TextView txtDescPrezzoMedio;
	TextView txtDescConsMedio;
	TextView txtDescMediaRif;
	Button btnCambiaFoto;
	ImageView imgCambiaFoto;
	/**
	 * Set only when _UpdateLocation requests updates, so every removeUpdates call checks it for
	 * null first.
	 */
	LocationManager mLocationManager;
	/**
	 * Replaced on each onResume. onPause removes the listener that is current at that moment.
	 */
	LocationListener mLocationListener;
	View viewAddSosta;
	LayoutInflater inflaterAddSosta; // defined as class member
	ImageView imgCambiaImmagine;
	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------
	// METHODS
	// ------------------------------------------------------------------------	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.aggiungi_sosta);

		database = new DatabaseConnector(AddFuelActivity.this);
		// The intent must carry the extras "type", "key" (the car) and "pit" (a fuel record). Type
		// 0 means a new stop and type 1 means editing that record. lastPit is read in onResume
		// without a null check.
		type = getIntent().getExtras().getInt("type");
		currentCar = (CarData)getIntent().getExtras().getSerializable("key");
		lastPit = (FuelData)getIntent().getExtras().getSerializable("pit");
		
		// Must run after type is read, because the action bar subtitle depends on it.
		_InitializeSlideMenu();
			
		txtImporto = (EditText)findViewById(R.id.txtImporto);
		txtQuantita  = (EditText)findViewById(R.id.txtQuantitaFuel);
		txtPrezzo = (EditText)findViewById(R.id.txtPrezzoLitroFuel);
		lblOdometro = (TextView)findViewById(R.id.lblOdometro);
		txtOdometro = (EditText)findViewById(R.id.txtOdometro);
		seekIndicator = (SeekBar) findViewById(R.id.seekBarFuel);
		// The seek bar counts whole quantity units from 0 to the tank size, e.g. 0..50 for a
		// capacity of 50.
		seekIndicator.setMax(currentCar.FuelCapacity);
		chkBenzina = (CheckBox) findViewById(R.id.chkBenzina);
		txtPrezzoNazionale = (TextView) findViewById(R.id.txtPrezzoNazionale);
		TableRowMedia = (TableRow) findViewById(R.id.TableRowMedia);
		pb1 = (ProgressBar)findViewById(R.id.progressBar1);
		// Impostazione data Sosta
		txtDataSosta =(TextView) findViewById(R.id.txtDataSosta);
		btnCambiaDataSosta = (ImageButton) findViewById(R.id.btnCambiaDataSosta);
		// Impostazione della posizione
		tableRowPosizione = (TableRow) findViewById(R.id.tableRowPosizione);
		txtPosizione = (TextView) findViewById(R.id.txtPosizione);
		pbPosizione = (ProgressBar) findViewById(R.id.pbPosizione);
		
	}

	// ------------------------------------------------------------------------	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Impostazione Location Callback Listener
		mLocationListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				new GetLocationTask().execute(location);
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		
		// End Location Call Backs
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// setting UNIT MEASURE LENGTH
		if (prefs.getString("listDinstance", "Km").equals("Km"))
			unitMeasureLength = "Km";
		else
			unitMeasureLength = getResources().getString(R.string.miglia);		
		// END SETTING
		
		// Impostazione Data Sosta: the stored values fill the date and the fields on the first
		// resume only, so what the user typed and the chosen date are kept after a pause.
		boolean firstResume = dataSosta == null;
		if (type == 0 && firstResume) { // NEW PIT
			dataSosta = new Date();
		}
		else if (firstResume) {
			dataSosta = SHRUtility.getDateFromString(lastPit.Date);
		}
		
		txtQuantita.setFocusable(true);
		seekIndicator.setIndeterminateDrawable(
				getResources().getDrawable(R.drawable.progress_bar));
		
		// A record with zero price keeps the seek bar disabled. Only the price watcher enables it,
		// once a nonzero price is typed.
		if(firstResume && lastPit.Price==0)
			seekIndicator.setEnabled(false);
		
		// BENZINA CHECK BOX
		if (currentCar.TypeFuel.equals("GPL") || currentCar.TypeFuel.equals(
				"Metano")){
			chkBenzina.setVisibility(View.VISIBLE);
		}
		else{
			chkBenzina.setVisibility(View.GONE);
		}
		
		// IMPOSTO LA DESCRIZIONE ODOMETRO IN BASE ALLE PREFERENCES GENERALI
		if (prefs.getString("listDinstance", "Km").equals("Km")) {
			lblOdometro.setText(getString(R.string.odometro) + " (Km" + ")");
		}
		else {
			lblOdometro.setText(getString(R.string.odometro) + " (" + getString(
					R.string.miglia) + ")");
		}
		if (firstResume) {
			// Zero amount and quantity leave those fields empty. The price is always written with
			// three decimals via String.format, which uses the default locale and may give a
			// comma, hence the comma replacement wherever these fields are parsed.
			if(lastPit.Importo!=0){
				// impostazione importo
				txtImporto.setText(String.format("%.2f",
						lastPit.Importo));
			}
			// impostazione prezzo
			txtPrezzo.setText(
					String.format("%.3f", lastPit.Price));
			// impostazione quantità
			if(lastPit.Quantity!=0 ){
				txtQuantita.setText(Float.toString(lastPit.Quantity));
			}
			//impostazione km
			if (unitMeasureLength.equals("Km"))
				txtOdometro.setText(Integer.toString(lastPit.Km));
			else
			txtOdometro.setText(Integer.toString(Calculation.GetMiles(lastPit.Km).intValue()));
				// data
			txtDataSosta.setText(SHRUtility.getDateString(dataSosta));
			
			// BENZINA CHECK BOX
			chkBenzina.setChecked(lastPit.invalid);
			
			// Impostazione Seek bar quantità
			if (type==1 && txtQuantita.getText().length()>0){
				Float valore = Float.parseFloat(
							txtQuantita.getText().toString().replace(",", "."));
				MoveFuelIndicator(valore, currentCar.FuelCapacity);
			}
		}
		// SEEK BAR CALLBACK
		seekIndicator.setOnSeekBarChangeListener(fuelBarListener);
		
		// CALLBACK
		btnCambiaDataSosta.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the marker that saving sets for a future date.
				txtDataSosta.setError(null);
				final View view = ((LayoutInflater)
						getSystemService(Context.LAYOUT_INFLATER_SERVICE)
						).inflate(R.layout.edit_scadenza, null);
				final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker1);
				
				
				AlertDialog.Builder insetDialog = new AlertDialog.Builder(AddFuelActivity.this);
				insetDialog.setView(view);
				insetDialog.setTitle(getString(R.string.data));
					
				insetDialog.setPositiveButton(R.string.conferma_add_fuel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// DatePicker gives a zero-based month like this constructor,
									// so it passes straight through; the year needs the 1900
									// offset. Example: year Y, month index 2, day 5 becomes (Y -
									// 1900, 2, 5), which is the fifth of March at midnight.
									dataSosta = new java.sql.Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth());

									txtDataSosta.setText(SHRUtility.getDateString(dataSosta));
								} catch (Exception e) {
									e.printStackTrace();

								}
							}
						}
					);
					insetDialog.setNegativeButton(R.string.annulla_add_fuel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}
					);
					insetDialog.show();
				
			}
		});
		// REFRESH VALUE PRICE
		txtPrezzo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching a price field that holds zero clears it so typing starts fresh.
				// Returning false lets the normal touch handling (focus, cursor) still run. A lone
				// decimal separator is not a number yet and is left as it is.
				try {
					if (txtPrezzo.getText().length()>0 &&
						Float.parseFloat(txtPrezzo.getText().toString().replace(",", "."))==0){
						txtPrezzo.setText("");
					}
				} catch (NumberFormatException e) {
				}
				return false;
			}
		});

		// CALL BACKS
		txtPrezzo.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}	
			@Override
			public void afterTextChanged(Editable s) {
				// The seek bar stays disabled unless the new price parses as nonzero, so it cannot
				// compute an amount from a zero or half-typed price.
				seekIndicator.setEnabled(false);;
				seekIndicator.setOnSeekBarChangeListener(null);
				if (txtPrezzo.getText().length()> 0){
				// The euro suffix and comma are stripped before parsing. A lone decimal separator,
				// typed first, is not a number yet: nothing is derived from it.
				try {
				if (Float.parseFloat(
						txtPrezzo.getText().toString().replace(" €", ""
								).replace(",", "."))!=0){
					seekIndicator.setEnabled(true);
					// Impostazione importo
					if (txtImporto.getText().length()>0){
						Float importo = Float.parseFloat((txtImporto.getText(
								).toString().replace(" €", ""
										).replace(",","."))); 
						// Quantity is amount divided by price. Example: amount "50,00" and price
						// "1,250" give 50.0 / 1.25 = 40.0, which then moves the indicator to 40
						// through the quantity watcher.
						if (importo>0)
							txtQuantita.setText(Float.toString(
									importo/Float.parseFloat(
										txtPrezzo.getText(). toString().replace(
											" €", "").replace(",", "."))));
					}
				}
				} catch (NumberFormatException e) {
				}
				}
					// Reattached on every path, including a failed parse, so the seek bar always
					// ends with its listener.
					seekIndicator.setOnSeekBarChangeListener(fuelBarListener);
			}
		});
		txtImporto.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Same detach/reattach as the price watcher, so that the quantity set here does
				// not feed back through the seek bar into the amount. A lone decimal separator
				// derives nothing.
				seekIndicator.setOnSeekBarChangeListener(null);
				if (txtImporto.getText().length()>0 && 
						txtPrezzo.getText().length()>0){
					try {
					// Unlike the price watcher, this leaves the seek bar's enabled state as it is.
					if (Float.parseFloat(
							txtPrezzo.getText().toString().replace(",", "."))!=0){
						Float importo = Float.parseFloat((txtImporto.getText(
								).toString().replace(" €", ""
								).replace(",",".")));
						if (importo>0)
							txtQuantita.setText(Float.toString(
									importo/Float.parseFloat(
											txtPrezzo.getText(
													).toString().replace(",", "."))));
					}
					} catch (NumberFormatException e) {
					}
				}
				seekIndicator.setOnSeekBarChangeListener(fuelBarListener);
			}
		});
		txtQuantita.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}	
			@Override
			public void afterTextChanged(Editable s) {
				// Moving the indicator from a typed quantity must not fire fuelBarListener. That
				// listener would replace the typed value with the truncated integer progress. A lone
				// decimal separator leaves the indicator where it is.
				seekIndicator.setOnSeekBarChangeListener(null);
				if (txtQuantita.getText().length()>0){
					try {
						Float quantita = Float.parseFloat(
								txtQuantita.getText().toString().replace(",", "."));
						// Values over the tank size are clamped inside MoveFuelIndicator.
						MoveFuelIndicator(quantita, currentCar.FuelCapacity);
					} catch (NumberFormatException e) {
					}
				}
				seekIndicator.setOnSeekBarChangeListener(fuelBarListener);
			}
		});
		// Impostazione prezzo medio nazionale
		_UpdateNationalPrice(TableRowMedia, txtPrezzoNazionale);
		// Impostazione della posizione
		_UpdateLocation(type == 1 ? true : false);		
	}
	
	// ------------------------------------------------------------------------
	@Override
	protected void onPause(){
		super.onPause();
		// Location updates stop with the screen; onResume asks for them again with a new listener.
		if(mLocationManager!=null)
			mLocationManager.removeUpdates(mLocationListener);
	}
	
	// ------------------------------------------------------------------------
	private void _UpdateLocation(boolean isUpdated){
		// Location is requested only for new stops and only while the "chkPosizione" preference,
		// default true, is on.
		if (PreferenceManager
	        		.getDefaultSharedPreferences(this).getBoolean(
	        		"chkPosizione", true) && isUpdated==false){
			tableRowPosizione.setVisibility(View.VISIBLE);
			pbPosizione.setVisibility(View.VISIBLE);
	        // Gestione della posizione corrente
			try{
	        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	        if (mLocationManager.isProviderEnabled(
	    			LocationManager.GPS_PROVIDER)) {
	        	// GPS is preferred over the network provider. Updates arrive at most every 500 ms
	        	// with no minimum distance. They keep coming until a usable address is found or
	        	// the stop is saved, deleted or cancelled, or the screen is paused.
	        	mLocationManager.requestLocationUpdates(
	        			LocationManager.GPS_PROVIDER, 500, 0, mLocationListener);
			}
	        else if (mLocationManager.isProviderEnabled(
						LocationManager.NETWORK_PROVIDER)) {
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 500, 0,
						mLocationListener);
			}			
			else
			{
				// With no provider enabled, the row stays visible with the undefined text and the
				// spinner hidden.
				txtPosizione.setText(getString(
						R.string.posizione_undefined));
				pbPosizione.setVisibility(View.GONE);
			}
			}catch(Exception e){
				e.printStackTrace();
				txtPosizione.setText(getString(
						R.string.posizione_undefined));
				pbPosizione.setVisibility(View.GONE);
			}
			
	        
	       
		}
		else{
			txtPosizione.setText(
					getString(R.string.posizione_undefined));
			tableRowPosizione.setVisibility(View.GONE);
		}
	}
	
	// ------------------------------------------------------------------------
	private void _UpdateNationalPrice(TableRow tr, TextView txtMedia){
		// Stays empty unless a stored value exists for this car, in which case that value is
		// checked for today's date below.
		String currentValue = "";
		// GESTIONE MEDIA NAZIONALE		
		SharedPreferences sharedPrefs = 
				PreferenceManager.getDefaultSharedPreferences(AddFuelActivity.this);
		// Controllo uso di internet
		if (sharedPrefs.getBoolean("use_internet", false)){
			// Controllo la presenza del prezzo medio
			if (sharedPrefs.getBoolean("chkFuel", false)){
				tr.setVisibility(View.VISIBLE);
				// A placeholder built with a placeholder date and the value -1 is shown first,
				// then replaced by the stored value if one exists.
				txtMedia.setText(SHRUtility.GetMediaNazionale(AddFuelActivity.this,
						"--/--/----", (float) -1.0));
				if (SHRUtility.ContainsMediaNazionale(
						sharedPrefs, currentCar.ID)){
					currentValue = SHRUtility.ReadMediaNazionale(
							AddFuelActivity.this, sharedPrefs, currentCar.ID);
							txtMedia.setText(currentValue);
				}
				// The stored text is reused only when it contains the string
				// SHRUtility.getDateTime returns. Otherwise WebDataReceiver is started with the
				// car, fuel names, txtMedia, pb1 and this activity.
				if (!currentValue.contains(SHRUtility.getDateTime())){		
					new WebDataReceiver().execute(currentCar.ID,
							getString(R.string.webPageFuel),
							txtMedia,currentCar.TypeFuel,
							getString(R.string.benzina), 
							getString(R.string.diesel), 
							getString(R.string.GPL), 
							getString(R.string.metano),
							pb1, AddFuelActivity.this);
				}
				else{
					pb1.setVisibility(View.INVISIBLE);
				}
			}
			else{
				tr.setVisibility(View.GONE);
			}
		}
		else{
			tr.setVisibility(View.GONE);
		}		
	}
	
	// ------------------------------------------------------------------------
	private void MoveFuelIndicator(Float quantita, double max) {
	  if (quantita > max)
		  quantita = (float) max;
	  seekIndicator.setProgress(quantita.intValue());
	
	}
	
	// ------------------------------------------------------------------------
	private void _GestResetButton() {

		// Asks for confirmation. On yes, InvalidCarPits runs for the car, and on success the
		// result is set to RESULT_OK with an "update" URI. The activity is not finished here, so
		// that result goes back whenever it closes.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				AddFuelActivity.this);
		builder.setTitle(getString(R.string.reset));

		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (database.InvalidCarPits(currentCar.ID)) {
							// azzera
							Toast
									.makeText(AddFuelActivity.this,
											getString(R.string.azzeramento),
											Toast.LENGTH_SHORT).show();
							data.setData(Uri.parse("update"));
							setResult(RESULT_OK, data);

						}
					}
				});
		builder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.create().show();
	}
	
	// ------------------------------------------------------------------------
	private void _GestCancelButton() {
		// For a new stop, cancel stores the national price text and stops location updates with no
		// dialog.
		if (type == 0) {
			SharedPreferences sharedPrefs = 
					PreferenceManager.getDefaultSharedPreferences(AddFuelActivity.this);
			SHRUtility.WriteMediaNazionale(
					sharedPrefs, currentCar.ID,
					txtPrezzoNazionale.getText().toString());
			if(mLocationManager!=null)
				mLocationManager.removeUpdates(mLocationListener);
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(
					AddFuelActivity.this);
			builder.setTitle(getString(R.string.cancella_conferma));

			builder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							SharedPreferences sharedPrefs = 
									PreferenceManager.getDefaultSharedPreferences(AddFuelActivity.this);
							// The national price is stored before the delete is tried, so it is
							// kept even when DeletePit returns false.
							SHRUtility.WriteMediaNazionale(
									sharedPrefs, currentCar.ID,
									txtPrezzoNazionale.getText().toString());
									
									// cancello la sosta						
									if (database.DeletePit(
											Integer.toString(lastPit.pitID))) {
										
										objToast = Toast
												.makeText(
														AddFuelActivity.this,
														R.string.sostaEliminata,
														70);
										objToast.show();
										// After deletion the car's stops are read again and its
										// odometer is reset from the remaining record with the
										// highest pitID, already in kilometres. If no record is
										// found, the car is left unchanged.
										currentCar.Fuels = database.GetCarPits(currentCar.ID);
										FuelData lastPitTemp = GetLastPit();
										if (lastPitTemp!=null){
											int currentOdometro = lastPitTemp.Km;
											database.UpdateCar(
													currentCar.ID,
													currentCar.Year,
													currentCar.FuelCapacity,
													(long) currentOdometro,
													currentCar.TypeFuel,
													currentCar.icon,
													currentCar.cilindrata,
													currentCar.cavalli,
													currentCar.image,
													currentCar.targa);							
										}
																				
										if(mLocationManager!=null)
											mLocationManager.removeUpdates(mLocationListener);
										// Same result marker as save, set before finish so the
										// caller receives it.
										data.setData(Uri.parse("update"));
										setResult(RESULT_OK, data);
										
										finish();								
										}
										
							}
						});
			builder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		}
	}
	
	// ------------------------------------------------------------------------
	private FuelData GetLastPit(){
		// Returns the record with the highest pitID across every list in currentCar.Fuels. Only
		// ids above 0 can win, so the method gives null when the map is empty or holds no positive
		// id. Example: ids 3, 7 and 5 give the record with id 7. The local lastPit shadows the
		// field, which is left unchanged.
		FuelData lastPit = null;
			Integer lastPitID = 0;
			if (this.currentCar!=null &&
					!this.currentCar.Fuels.isEmpty() ){
			
			Iterator<Map.Entry<String, ArrayList<FuelData>>> it = 
					this.currentCar.Fuels.entrySet().iterator();
				    while (it.hasNext()) {
				       Map.Entry<String, ArrayList<FuelData>> pairs = 
				    		   it.next();
				       for(FuelData item: pairs.getValue()){ 
				    	 if (item.pitID > lastPitID){
				    		 lastPit = item; 
				    		 lastPitID = lastPit.pitID;
				    	 }
				       }
				    } 
			}
			return lastPit;

	}
	// ------------------------------------------------------------------------
	private void _GestOkButton() {
		
		// SETTING DEFAULT VALUE (a lone decimal separator counts as empty)
		if (txtImporto.getText().toString().replace(",", "").replace(".", "").length() == 0)
			txtImporto.setText("0");
		if (txtQuantita.getText().toString().replace(",", "").replace(".", "").length() == 0)
			txtQuantita.setText("0");
		if (txtPrezzo.getText().toString().replace(",", "").replace(".", "").length() == 0)
			txtPrezzo.setText("0");
		if (txtOdometro.getText().length() == 0)
			txtOdometro.setText("0");
		// Salvataggio Media Nazionale
		SharedPreferences sharedPrefs = 
				PreferenceManager.getDefaultSharedPreferences(AddFuelActivity.this);
		// The national price text is stored before validation, so it is saved even when the checks
		// below fail.
		SHRUtility.WriteMediaNazionale(sharedPrefs, 
				currentCar.ID, txtPrezzoNazionale.getText().toString());
		String strPosition;
		// An empty position stays empty, and the "available" text is stored as "empty". A geocoded
		// address or the undefined text is stored as shown.
		if (txtPosizione.getText().length() == 0){
			strPosition = txtPosizione.getText().toString();
		}
		else{ 
		  if(txtPosizione.getText().toString().equals(
				  getString(R.string.posizione_disponibile))){
			strPosition="empty";
		  }else
			  strPosition = txtPosizione.getText().toString(); 
		}
		boolean isValid = true;
		// The defaults above already filled blank fields, so the length branches find text. It is
		// the zero checks that reject a field the defaults set to "0".
		if (txtImporto.getText().length() == 0) {
			txtImporto.setError(getString(R.string.validazione_obbligatoria));
			isValid = false;
		} else if (txtImporto.getText().toString().equals("0")) {
			txtImporto.setError(getString(R.string.validazione_obbligatoria));
			isValid = false;
		}
		// A future date only marks the date field with an empty error. isValid is untouched, so
		// the save still goes ahead.
		if (dataSosta.after(new Date())) {
			txtDataSosta.setError("");
		}
		if (txtQuantita.getText().length() == 0) {
			txtQuantita.setError(getString(R.string.validazione_obbligatoria));
			isValid = false;
		} else if (txtQuantita.getText().toString().equals("0")) {
			txtQuantita.setError(getString(R.string.validazione_obbligatoria));
			isValid = false;
		}
		if (txtPrezzo.getText().length() == 0) {
			txtPrezzo.setError(getString(R.string.validazione_obbligatoria));
			isValid = false;
		} else if (Float.parseFloat(txtPrezzo.getText().toString().replace(",", ".")) == 0) {
			txtPrezzo.setError(getString(R.string.validazione_obbligatoria));
			isValid = false;
		}
		if (txtOdometro.getText().length() == 0) {
			txtOdometro.setError(getString(R.string.validazione_obbligatoria));
			isValid = false;
		} else if (txtOdometro.getText().toString().equals("0")) {
			txtOdometro.setError(getString(R.string.validazione_obbligatoria));
			isValid = false;
		}
		if (isValid) {
			// Aggiornamento CAR
			try{
			// A miles reading is converted to kilometres for the car. A parse failure here is only
			// logged, the car is not updated, and the stop is still saved below.
			int currentOdometro = Integer.parseInt(txtOdometro.getText().toString());
			if (!unitMeasureLength.equals("Km"))
				currentOdometro = Calculation.GetKm(currentOdometro);
			database.UpdateCar(
					currentCar.ID,
					currentCar.Year,
					currentCar.FuelCapacity,
					(long) currentOdometro,
					currentCar.TypeFuel,
					currentCar.icon,
					currentCar.cilindrata,
					currentCar.cavalli,
					currentCar.image,
					currentCar.targa);	
			}catch(Exception e){
				e.printStackTrace();
			}		
			// Both branches pass the raw typed odometer together with unitMeasureLength, and the
			// date as the string from SHRUtility.getDateString.
			if (type == 1) {
				// An edit updates the record passed in as "pit".
				if (database.UpdatePit(
						unitMeasureLength,
						Integer.toString(lastPit.pitID),
						Float.parseFloat(
								txtImporto.getText().toString(
										).replace(",", ".")), Float
								.parseFloat(txtQuantita.getText().toString(
										).replace(",", ".")), 
						Float.parseFloat(txtPrezzo.getText().toString().replace(
							",", ".")), Integer
								.parseInt(txtOdometro.getText().toString(
									).replace(",", ".")), strPosition,
						SHRUtility.getDateString(dataSosta),
						this.chkBenzina.isChecked())) {
					objToast = Toast.makeText(this, R.string.sostaAggiornata,
							70);
					objToast.show();
					if(mLocationManager!=null)
						mLocationManager.removeUpdates(mLocationListener);
					data.setData(Uri.parse("update"));
					setResult(RESULT_OK, data);
					finish();
				}
			} else {
				// New stop for this car. If InsertPit returns false, nothing is shown and the
				// activity stays open.
				if (database.InsertPit(unitMeasureLength,
						currentCar.ID,
						Float.parseFloat(txtImporto.getText().toString(
								).replace(",", ".")), Float
								.parseFloat(txtQuantita.getText().toString(
										).replace(",", ".")), Float
								.parseFloat(txtPrezzo.getText()
										.toString().replace(
												",", ".")), Integer
										.parseInt(txtOdometro
												.getText().toString(
														).replace(",", ".")),
						strPosition, SHRUtility
								.getDateString(dataSosta), this.chkBenzina
								.isChecked())) {
					objToast = Toast.makeText(this, R.string.sostaInserita,
							70);
					objToast.show();
					if(mLocationManager!=null)
						mLocationManager.removeUpdates(mLocationListener);
					data.setData(Uri.parse("update"));
					setResult(RESULT_OK, data);
					finish();
				}
			}

		}
	}
	
	// ------------------------------------------------------------------------
	private void _InitializeSlideMenu() {
		// Slide Menu code		
		sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
		sideNavigationView.setMenuItems(R.menu.side_navigation_main);
		// The callback is empty, so choosing a side menu item has no effect here.
		sideNavigationView.setMenuClickCallback(sideNavigationCallback);
		sideNavigationView.setMode(SideNavigationView.Mode.LEFT);
		getSupportActionBar().setTitle(getString(R.string.rifornimento));
		getSupportActionBar().setIcon(R.drawable.fuel_bn);
		if (type == 0){
			getSupportActionBar().setSubtitle(getString(R.string.nuova_sosta));
		}
		else{		
			getSupportActionBar().setSubtitle(getString(R.string.modifica_sosta));
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	// ------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// New stops get a separate, restricted menu resource.
		if (type==0)
			// restrict menu
			inflater.inflate(R.menu.menu_fuel_restrict, menu);
		else
			inflater.inflate(R.menu.menu_fuel, menu);
		return true;
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids not handled below.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.item_salva) {
			_GestOkButton();
		} else if (id == R.id.item_cancella) {
			_GestCancelButton();
		} else if (id == R.id.item_reset) {
			_GestResetButton();
		}
		return true;
	}
	
	// ------------------------------------------------------------------------
	// CALLBACK 
	// ------------------------------------------------------------------------
	ISideNavigationCallback sideNavigationCallback = new ISideNavigationCallback() {
		@Override
		public void onSideNavigationItemClick(int itemId) {
		}
	};
		
	// ------------------------------------------------------------------------
	private String unitMeasureLength = "Km";
	/**
	 * Null until the first onResume, where it doubles as the first-resume flag.
	 */
	Date dataSosta = null;
	/**
	 * One result intent is reused for every setResult call.
	 */
	Intent data = new Intent();
	String idFotoAuto = null;
	String idCambiaImmagine = "auto";
	int SELECT_PICTURE = 7;
	private Toast objToast;

	// ------------------------------------------------------------------------
	SeekBar.OnSeekBarChangeListener fuelBarListener = new SeekBar.OnSeekBarChangeListener() {
     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	 
    	 txtQuantita.setText(Integer.toString(seekIndicator.getProgress()));
    	 if (txtPrezzo.getText().toString().length()>0){
    		txtImporto.setText(String.format(
    				"%.2f",seekIndicator.getProgress()*Float.parseFloat(
        				txtPrezzo.getText().toString().replace(",", "."))));
    	 }
     }
     public void onStartTrackingTouch(SeekBar seekBar) {
     }
     public void onStopTrackingTouch(SeekBar seekBar) {
     }
 };

	/**
	 * Turns a Location into addresses off the UI thread, then writes the first one into the
	 * position field.
	 */
	private class GetLocationTask extends AsyncTask<Object, Object, List<Address>> {

	    @Override
	    protected List<Address> doInBackground(Object... params) {
	        
	    	List<Address> addresses = null;
	    	if (params[0] != null) {
	    		Location location = (Location)params[0];
	    		Geocoder geo = new Geocoder(AddFuelActivity.this, Locale.getDefault());
	    		try {
	    			// Asks for at most one address. An IOException leaves the result null, which
	    			// shows the undefined text.
	    			addresses = geo.getFromLocation(location.getLatitude(), 
	    					location.getLongitude(), 1);
				} catch (IOException e) {
					
					e.printStackTrace();
				}
	    		
			}
	    	
	    	return addresses;  
	    }

	    @Override
	    protected void onPostExecute(List<Address> result) {
	    	String tempAddress = ""; 
	    	
	    	// The street is followed by ", " and then the locality. Example: both present give
	    	// "Street, City", and a street alone gives "Street, ". With neither, the text is empty
	    	// and updates continue.
	    	if (result!=null){
	    		if (result.isEmpty())
	    			txtPosizione.setText(getString(R.string.posizione_undefined));
	    		else if (result.size()>0){
	    			if (result.get(0).getThoroughfare()!=null)			
	    				tempAddress = tempAddress + result.get(0).getThoroughfare() + ", ";
	    			if (result.get(0).getLocality()!=null)
	    				tempAddress = tempAddress + result.get(0).getLocality();
	    			txtPosizione.setText(tempAddress);
	    		}
	    		// Any address text longer than one character stops location updates and hides the
	    		// spinner, so later fixes no longer start tasks.
	    		if (tempAddress.length()>1){
	    			// ho ottenuto il risultato
	    			if(mLocationManager!=null)
						mLocationManager.removeUpdates(mLocationListener);
	    			pbPosizione.setVisibility(View.GONE);
	    		}
	    	}
	    	else
	    		txtPosizione.setText(getString(R.string.posizione_undefined));
	    }
	}
// END CLASS
}
