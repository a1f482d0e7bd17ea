/*
 * Lists the user's vehicles and sends adding and editing to AddCarActivity. When that screen
 * reports "update", this activity passes the same result to its own caller and closes. On every
 * onResume it rebuilds the icon table and runs GetCarsTask, which reads all cars off the UI
 * thread, rewrites each odometer into the distance unit set in preferences and binds a CarAdapter;
 * on the first load with no cars it opens the add screen directly. GestAddCarView and
 * GestEditCarView build add and edit dialogs over the same shared widget fields. They fill in
 * defaults for blank numbers and pick a tank size from the chosen icon. idCambiaImmagine and
 * idFotoAuto carry the icon key and photo path between the icon picker, the reset button and the
 * save handlers.
 */
package com.apps.carmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apps.carmanager.data.CarAdapter;
import com.apps.carmanager.data.CarDisplay;
import com.apps.carmanager.data.CarDisplayAdapter;
import com.apps.carmanager.data.CarItem;
import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.utility.Calculation;
import com.apps.carmanager.utility.Preferences;
import com.apps.carmanager.utility.Scheduler;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;

import java.io.File;

public class GestCarActivity extends SherlockActivity {

	/* Variabili */
	CarAdapter adapter;
	/**
	 * Left-hand side menu, filled from side_navigation_main in _InitializeSlideMenu and wired to
	 * sideNavigationCallback.
	 */
	SideNavigationView sideNavigationView;
	/**
	 * These form widgets are reassigned each time GestAddCarView or GestEditCarView inflates
	 * edit_car, so they always point at the latest dialog; the save listeners read them through
	 * these fields, not through locals.
	 */
	EditText txtName;
	EditText txtYear;
	EditText txtCapacity;
	EditText txtCilindrata;
	EditText txtCavalli;
	EditText txtTarga;
	EditText txtOdometro;
	View addCarView;
	LayoutInflater inflaterAddCar;
	Spinner spnAlimentazione;
	TextView lblOdometro;
	Button btnEdit;
	Button btnCambiaFoto;
	Button btnResetFoto;
	ImageView imgCambiaFoto;
	/**
	 * Photo path saved with the vehicle; null means no photo, and both the reset button and a path
	 * whose file no longer exists set it back to null.
	 */
	String idFotoAuto = null;
	/**
	 * Lower-case drawable name of the chosen vehicle icon, "auto" until one is picked or loaded;
	 * on save it also picks the default tank size.
	 */
	String idCambiaImmagine = "auto";
	Button btnCambiaImmagine;
	ImageView imgCambiaImmagine;
	/**
	 * Stays true until the first GetCarsTask finishes, so an empty list opens the add screen only
	 * on the first load of this instance, not on every later resume.
	 */
	boolean isFirstRun = true;
	/**
	 * Shared result Intent: each path that reports a change sets its data to "update" and returns
	 * it with RESULT_OK.
	 */
	Intent data = new Intent();
	boolean isRequestedUpdate = false;
	/**
	 * Request code for the Preferences screen; onActivityResult reacts only to ADD_EDIT_CAR, and
	 * any preference change shows up through the reload in onResume.
	 */
	int request_code_options = 5; // Opzioni
	/**
	 * Request code shared by the add button, the list item click and the first-run automatic open
	 * of AddCarActivity.
	 */
	int ADD_EDIT_CAR = 10; // Gestione veicoli
	TextView txtIcona;
	
	
	/* Oggetto ListView lstAuto */
	ListView lstCar;
	
	// DB
	DatabaseConnector database;
	
	// Screen Menu
	ISideNavigationCallback sideNavigationCallback = new ISideNavigationCallback() {
		@Override
		public void onSideNavigationItemClick(int itemId) {
		}
	};
	
	/* Creo l'array delle icone */
	CarDisplay[] carIcons;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before _InitializeSlideMenu and the findViewById calls below, or
        // they would find no views.
        setContentView(R.layout.gest_car);

        // database
        database = new DatabaseConnector(getApplicationContext());
        
		//Inizializzazione menu
		_InitializeSlideMenu();     
		
		// Inizializza oggetti form
		btnEdit = (Button) findViewById(R.id.btnAddCar);
		lstCar = (ListView) findViewById(R.id.listView1);
		
		// Listener lstAuto
		lstCar.setOnItemClickListener(viewCarListener);	
		// A row click opens AddCarActivity for editing and the button opens it for adding; both
		// return through onActivityResult with ADD_EDIT_CAR.
		btnEdit.setOnClickListener(AddCarListener);

		lstCar.setClickable(true);
		lstCar.setFocusable(true);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		/* Load auto's icons */
		LoadCarIcons();
		
		// Inserisce l'elenco dei veicoli
		new GetCarsTask().execute((Object[]) null);	
	}	
	
	@Override
	protected void onStop() {
		// Rimuovo la ListView
		lstCar.setAdapter(null);
		
		// Rimuovo l'oggetto Adapter
		if (adapter != null)
			adapter = null;
		
		// Esegue il metodo superiore
		super.onStop();
	}
	
	/**
	 * Sets up the side menu and the action bar; with home-as-up enabled, the bar icon arrives as
	 * android.R.id.home, which onOptionsItemSelected handles by finishing.
	 */
	private void _InitializeSlideMenu() {
		sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
		sideNavigationView.setMenuItems(R.menu.side_navigation_main);
		sideNavigationView.setMenuClickCallback(sideNavigationCallback);
		sideNavigationView.setMode(SideNavigationView.Mode.LEFT);
		getSupportActionBar().setIcon(R.drawable.veicolo);
		getSupportActionBar().setTitle(getString(R.string.menuitem_auto));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
	}    
    
    /* Funzione creazione icone */
    private void LoadCarIcons(){
		// The icon picker indexes this array with the clicked row position, so the order matters:
		// 0 auto, 1 moto, 2 motorino, 3 furgone, 4 camion.
		carIcons = new CarDisplay[5];
		carIcons[0] = new CarDisplay(
							getString(R.string.auto), 
							getImg(R.drawable.auto));
		carIcons[1] = new CarDisplay(
							getString(R.string.moto), 
							getImg(R.drawable.moto));
		carIcons[2] = new CarDisplay(
							getString(R.string.motorino), 				
							getImg(R.drawable.motorino));
		carIcons[3] = new CarDisplay(
							getString(R.string.furgone), 					
							getImg(R.drawable.furgone));
		carIcons[4] = new CarDisplay(
							getString(R.string.camion), 					
							getImg(R.drawable.camion));    	
    }
    
    /* Funzione per ritornare l'immagine */
	private Drawable getImg(int res) {
		Drawable img = getResources().getDrawable(res);
		// Fixed 48 by 48 pixel bounds give every icon the same size wherever CarDisplayAdapter
		// draws it.
		img.setBounds(0, 0, 48, 48);
		return img;
	}
		
	/**
	 * Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) { 
		int itemId = item.getItemId();
		  
		// Home finishes this screen, options opens Preferences for a result, info opens
		// InfoActivity; the last two fade in and out.
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.opzioniItem) {
			startActivityForResult(
					new Intent(GestCarActivity.this, Preferences.class),
					request_code_options);
			overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
		} else if (itemId == R.id.infoItem) {
			startActivity(new Intent(GestCarActivity.this, InfoActivity.class));
			overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
		}

		// Returns true for every item, including ones matching no branch, so no item is passed on
		// to other handlers.
		return true;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gestisce l'edit delle auto
		if (requestCode == ADD_EDIT_CAR) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Only an "update" result is passed on: the same marker goes into this
					// activity's result and it finishes, so the screen that opened it learns the
					// vehicle list changed.
					if (data.getDataString().equalsIgnoreCase("update")) {
						data.setData(Uri.parse("update"));
						setResult(RESULT_OK, data);
						finish();						
					}
				}
			}
		}
	} // end onActivityResult
	
    /* Aggiunge un nuovo veicolo */
	private void GestAddCarView() {
    	// Preferences are read only for the distance unit shown beside the odometer label.
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	inflaterAddCar = (LayoutInflater) getSystemService(
									    Context.LAYOUT_INFLATER_SERVICE);
    	// Each call inflates a new edit_car view, so widgets and listeners from an earlier dialog
    	// are not reused.
    	addCarView = 
    	inflaterAddCar.inflate(R.layout.edit_car, null); 
    	
    	txtName = (EditText) addCarView.findViewById(R.id.txtNome);
    	txtCapacity = (EditText) addCarView.findViewById(R.id.txtSerbatoio);
    	txtCilindrata = (EditText) addCarView.findViewById(R.id.txtCilindrata);
    	txtCavalli = (EditText) addCarView.findViewById(R.id.txtCavalli);
    	txtTarga = (EditText) addCarView.findViewById(R.id.txtTarga);
    	txtYear = (EditText) addCarView.findViewById(R.id.txtAnno);
    	txtOdometro = (EditText) addCarView.findViewById(R.id.txtOdometro);
    	lblOdometro = (TextView) addCarView.findViewById(R.id.lblOdometro);
    	spnAlimentazione = (Spinner) addCarView.findViewById(R.id.spnTipologia);
    	btnCambiaFoto = (Button) addCarView.findViewById(R.id.btnCambiaFoto);
    	btnResetFoto = (Button) addCarView.findViewById(R.id.btnResetFoto);
    	btnCambiaImmagine = (Button) addCarView.findViewById(R.id.btnCambiaImmagine);
    	imgCambiaFoto = (ImageView) addCarView.findViewById(R.id.imgCambiaFoto);
    	imgCambiaImmagine= (ImageView) addCarView.findViewById(R.id.imgCambiaImmagine);
    	
    	// Opens the icon picker, which updates idCambiaImmagine and the preview image in this
    	// form.
    	btnCambiaImmagine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePushCarIcon(v);
			}
    	});    	
    	
    	btnResetFoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the path means the vehicle is saved with no photo; the gallery
				// placeholder shows that state.
				idFotoAuto = null;
				imgCambiaFoto.setImageResource(android.R.drawable.ic_menu_gallery);
			}
    	});    	

    	txtName.setFocusable(true);
    	
    	// Riempimento dello spinner Alimentazione
    	ArrayAdapter<CharSequence> adapter = 
    		ArrayAdapter.createFromResource(
    				this,
    				R.array.alimentazioneValues, 
    				android.R.layout.simple_spinner_item);
    	
    	adapter.setDropDownViewResource(
    								android.R.layout.simple_spinner_dropdown_item);
    	spnAlimentazione.setAdapter(adapter);
    	
    	// Appends the unit in brackets to the existing label text; with no saved preference this
    	// adds " (Km)".
    	lblOdometro.setText(
    			lblOdometro.getText().toString() + " (" + 
    			preferences.getString("listDinstance", "Km") + ")");
   	
    	AlertDialog.Builder carDialog = new AlertDialog.Builder(this);
    	carDialog.setView(addCarView);
    	// Placeholder listener so the builder creates a positive button; its behaviour is replaced
    	// once the dialog is shown.
    	carDialog.setPositiveButton(R.string.salva, 
    			new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {				
			}}); 
    	carDialog.setNegativeButton(R.string.annulla_add_fuel, 
    			new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});

    	AlertDialog alertDialog = carDialog.create();
    	alertDialog.show();
    	   			
    	// getButton returns the real button only after show(). Replacing its click listener stops
    	// the dialog from closing on its own, so a failed check keeps the form open with its
    	// errors, and only alertDialog.dismiss() below closes it.
    	Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setText(R.string.salva);
		positiveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				/* Validazioni campi numerici */
				boolean isValidRow = true;
				// Blank optional numeric fields become "0" so the Integer.parseInt and
				// Long.parseLong calls at save time always get digits to parse.
				if (txtCilindrata.getText().length() == 0) {
					// Nessuna validazione da forzare
					txtCilindrata.setText("0");
				}
				
				if (txtCavalli.getText().length() == 0) {
					// Nessuna validazione da forzare
					txtCavalli.setText("0");
				}			
				
				if (txtCapacity.getText().toString().length() == 0) {
					txtCapacity.setText("0");
				}
				
				if (txtOdometro.getText().toString().length() == 0) {
					txtOdometro.setText("0");
				}
				
				if (txtName.getText().toString().length() == 0) {
					txtName.setText("");
				}

				//  Controllo Descrizione
				if (txtName.getText().toString().length() == 0) {
					isValidRow = false;
					txtName.setError(getString(R.string.validazione_obbligatoria));
				}
				
				// Controllo anno
				if (txtYear.getText().toString().length() < 4) {
					isValidRow = false;
					txtYear.setError(getString(R.string.validazione_obbligatoria));
				}	
				
				/* Controlli di coerenza sulle capacità */
				if (isValidRow) {
					boolean autoInsertCapacity = false;
					
					if (txtCapacity.getText().length() == 0) {
						autoInsertCapacity = true;
					} else {
						// Blank tanks were already set to "0" above, so in practice a value of "0"
						// is what triggers the default.
						if (txtCapacity.getText().toString().equals("0"))
							autoInsertCapacity = true;
					}
					// Default tank size by icon. For example, a blank tank with icon "moto"
					// becomes "0", then "20"; an icon key other than the five listed keeps "0".
					if (autoInsertCapacity) {
						if (idCambiaImmagine.equals("auto"))
							txtCapacity.setText("45");
						
						if (idCambiaImmagine.equals("camion"))
							txtCapacity.setText("300");
						
						if (idCambiaImmagine.equals("furgone"))
							txtCapacity.setText("70");
						
						if (idCambiaImmagine.equals("moto"))
							txtCapacity.setText("20");
						
						if (idCambiaImmagine.equals("motorino"))
							txtCapacity.setText("5");						
					}
				}//if
				
				if (isValidRow) {
					// The plate is passed as an empty string, not null, when the field is blank.
					String strTarga = "";
					if (txtTarga.getText().length() > 0)
						strTarga = txtTarga.getText().toString();
					// Inserimento automobile
					boolean result = database.InsertCar(
							txtName.getText().toString(), 
							Integer.parseInt(txtYear.getText().toString()),
							Integer.parseInt(txtCapacity.getText().toString()),							
							Long.parseLong(txtOdometro.getText().toString()),
							adapter.getItem(spnAlimentazione.getSelectedItemPosition()).toString(),
							idCambiaImmagine,
							Integer.parseInt(
									txtCilindrata.getText().toString()),								
							Integer.parseInt(
									txtCavalli.getText().toString()),
							idFotoAuto,
							strTarga);
					
					// A false result from InsertCar shows an alert titled validazione_car_2;
					// either way the form dialog is dismissed below, so the typed values are lost
					// on failure.
					if (!result) {
						AlertDialog.Builder carFail = new AlertDialog.Builder(GestCarActivity.this);
						carFail.setTitle(R.string.validazione_car_2);
						carFail.setPositiveButton("OK", 
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,	int which) {										
									}});
						carFail.show();						
					} else {
						// On success the shared result is marked "update" and this activity
						// finishes, sending its caller the same signal as onActivityResult does.
						data.setData(Uri.parse("update"));
						setResult(RESULT_OK, data);						
						finish();
					}
					
					alertDialog.dismiss();
				};//if
			}//onclick
		});		    	
    	
    }//end gestviewaddcar
    
    /**
     * Resolves a content Uri to a file path by querying the MediaStore DATA column; the value
     * comes from the first row of the cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }  	
    
    /* Gestisce il dialog delle icone auto */
    public void handlePushCarIcon(View target) {
    	// Builds the picker from carIcons, so LoadCarIcons must have run first, which onResume
    	// does.
    	ListAdapter adapter = new CarDisplayAdapter(this, carIcons);
    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
    	// -1 starts the list with no row checked; a tap picks an icon and closes the dialog.
    	ad.setSingleChoiceItems(adapter, -1, new AlertDialog.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) {
	// The row position indexes carIcons, and English keys are mapped to the Italian drawable names
	// that idCambiaImmagine uses everywhere else.
	idCambiaImmagine = carIcons[which].getKey();
	try {
		if (idCambiaImmagine.toLowerCase().equals("car"))
			idCambiaImmagine = "auto";
			
		if (idCambiaImmagine.toLowerCase().equals("truck"))
			idCambiaImmagine = "camion";
		
		if (idCambiaImmagine.toLowerCase().equals("van"))
			idCambiaImmagine = "furgone";
		
		if (idCambiaImmagine.toLowerCase().equals("motorcycle"))
			idCambiaImmagine = "moto";
		
		if (idCambiaImmagine.toLowerCase().equals("scooter"))
			idCambiaImmagine = "motorino";
		
		// The preview drawable is looked up by the lower-cased key as a resource name in this
		// package.
		imgCambiaImmagine.setImageResource(getResources(). 
				getIdentifier(idCambiaImmagine.toLowerCase(), "drawable", 
				getPackageName() ));
	} catch (Exception e) {
		// Any failure falls back to the "auto" key and the car drawable, so idCambiaImmagine
		// always holds a usable value.
		idCambiaImmagine = "auto";
		imgCambiaImmagine.setImageResource(R.drawable.car);
	}
									
	dialog.dismiss();
	}
	});
	ad.show();        	
    	
    	
    }
        
    /**
     * Loads the row for key into a new edit_car form; save calls UpdateCar and the negative button
     * deletes the vehicle.
     */
    private void GestEditCarView(String key) {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	inflaterAddCar = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	addCarView = inflaterAddCar.inflate(R.layout.edit_car, null);

    	// Individuazione dei controlli
    	txtName = (EditText) addCarView.findViewById(R.id.txtNome);
    	txtCapacity = (EditText) addCarView.findViewById(R.id.txtSerbatoio);
    	txtCilindrata = (EditText) addCarView.findViewById(R.id.txtCilindrata);    	
    	txtCavalli = (EditText) addCarView.findViewById(R.id.txtCavalli);
    	txtTarga = (EditText) addCarView.findViewById(R.id.txtTarga);
    	txtYear = (EditText) addCarView.findViewById(R.id.txtAnno);
    	txtOdometro = (EditText) addCarView.findViewById(R.id.txtOdometro);
    	lblOdometro = (TextView) addCarView.findViewById(R.id.lblOdometro);
    	spnAlimentazione = (Spinner) addCarView.findViewById(R.id.spnTipologia);
    	btnCambiaFoto = (Button) addCarView.findViewById(R.id.btnCambiaFoto);
    	btnResetFoto = (Button) addCarView.findViewById(R.id.btnResetFoto);
    	imgCambiaFoto = (ImageView) addCarView.findViewById(R.id.imgCambiaFoto);
    	btnCambiaImmagine = (Button) addCarView.findViewById(R.id.btnCambiaImmagine);
    	imgCambiaImmagine = (ImageView) addCarView.findViewById(R.id.imgCambiaImmagine); 
    	txtIcona = (TextView) addCarView.findViewById(R.id.txtIcona);
    	
    	// The name is loaded from the row's "id" column and passed first to UpdateCar, so it
    	// cannot be edited here.
    	txtName.setEnabled(false);
    	txtYear.setFocusable(true);
    	
    	// Riempimento dello spinner Alimentazione
    	ArrayAdapter<CharSequence> adapter = 
    		ArrayAdapter.createFromResource(
    				this,
    				R.array.alimentazioneValues, 
    				android.R.layout.simple_spinner_item);
    	
    	adapter.setDropDownViewResource(
    								android.R.layout.simple_spinner_dropdown_item);
    	spnAlimentazione.setAdapter(adapter);
    	
    	try {
	    	// Inserisce i valori nei controlli
	    	ContentValues retrievedRow = database.GetCarRow(key);
	    	// Every field below, except fuel and icon, is filled only when the row has an "id"
	    	// entry; otherwise they stay blank.
	    	if (retrievedRow.containsKey("id")) {
	    		txtName.setText(retrievedRow.getAsString("id"));
	    	}

	    	if (retrievedRow.containsKey("id")) {
	    		txtCapacity.setText(retrievedRow.getAsString(
	    				"car_capacity"));
	    	}

	    	if (retrievedRow.containsKey("id")) {
	    		txtCilindrata.setText(retrievedRow.getAsString(
	    				"car_cilindrata"));
	    	}
	    	if (retrievedRow.containsKey("id")) {
	    		txtCavalli.setText(retrievedRow.getAsString(
	    				"car_cavalli"));
	    	}
	    	if (retrievedRow.containsKey("id")) {
	    		txtTarga.setText(
	    				retrievedRow.getAsString("car_targa"));
	    	}
	    	if (retrievedRow.containsKey("id")) {
	    		String path = retrievedRow.getAsString("car_image");
	    		
	    		// A stored path is kept only if the file still exists; otherwise idFotoAuto is
	    		// cleared so a later save drops the missing photo.
	    		if (path != null) {	
	    			Uri photoUri = Uri.parse(path);
	    			File file = new File(path);
	    			
	    			/* Controllo se la foto si trova nel percorso */
	    			if (file.exists()) {	
	    				idFotoAuto = path;
	    				imgCambiaFoto.setImageURI(photoUri);
	    			} else {
	    				idFotoAuto = null;
	    				imgCambiaFoto.setImageResource(
	    						android.R.drawable.ic_menu_gallery);
	    			}
	    		} //if null
	    	} //if

	    	if (retrievedRow.containsKey("id")) {
	    		txtYear.setText(
	    				retrievedRow.getAsString("car_year"));
	    	}
	    	if (retrievedRow.containsKey("id")) {
	    		txtOdometro.setText(
	    				retrievedRow.getAsString("car_km"));
	    	}
	    	if (retrievedRow.containsKey("car_fuel")) {
	    		// adapter.getPosition finds the stored fuel text among the spinner entries and
	    		// selects it.
	    		spnAlimentazione.setSelection(adapter.getPosition(
	    				retrievedRow.getAsString("car_fuel")), true);
	    	}
	    	if (retrievedRow.containsKey("car_icon")) {
	    		try {
	    			// The icon key is lower-cased before it is shown, stored and used as a
	    			// drawable name, matching the lower-case keys that the tank defaults compare
	    			// against.
	    			txtIcona.setText((retrievedRow.getAsString("car_icon")).toLowerCase());
	    			idCambiaImmagine = (retrievedRow.getAsString("car_icon")).toLowerCase();
		    			
		    		imgCambiaImmagine.setImageResource(getResources()
		    				.getIdentifier(retrievedRow.getAsString("car_icon").toLowerCase(),
		    						"drawable",
		    						getPackageName() ));
		    		} catch (Exception e) {
		    			idCambiaImmagine = "auto";
		    			imgCambiaImmagine.setImageResource(R.drawable.car);
		    		}
	    	}    
    	} catch (Exception e) {
    		// A failure while loading leaves the form partly filled, but the dialog is still built
    		// and shown.
    		e.printStackTrace();
    	}
    	
		btnCambiaImmagine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePushCarIcon(v);
			}
    	});    	    	
    	
		btnResetFoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				idFotoAuto = null;
				imgCambiaFoto.setImageResource(android.R.drawable.ic_menu_gallery);
			}
    	});
		
    	lblOdometro.setText(
    			lblOdometro.getText().toString() + " (" + 
    			preferences.getString("listDinstance", "Km") + ")");
    	
    	AlertDialog.Builder carDialog = new AlertDialog.Builder(this);
    	carDialog.setView(addCarView);
    	carDialog.setPositiveButton(R.string.salva, 
    			new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {				
			}}); 
    	// The negative button here deletes the vehicle instead of cancelling.
    	carDialog.setNegativeButton(R.string.rimuovi, 
    			new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Verifica se il veicolo che viene cancellato presenta o meno uno scadenziario
				Scheduler objScheduler = new Scheduler(GestCarActivity.this);
				
				// Scheduler is given the key before deletion; if DeleteCar fails, the
				// argument-less SetAllDeadlineInfo runs instead.
				objScheduler.SetAllDeadlineInfo(key);
	    		// On success the result is marked "update" and the list reloads through
	    		// GetCarsTask while this activity stays open.
	    		if (database.DeleteCar(key)) {
	    			isRequestedUpdate = true;
					data.setData(Uri.parse("update"));
					setResult(RESULT_OK, data);
					// Aggiorno la colection con i veicoli
					new GetCarsTask().execute((Object[]) null);
	    		} else {
	    			objScheduler.SetAllDeadlineInfo();
	    		}
	    		
    			
			}
    	}); 

    	AlertDialog alertDialog = carDialog.create();
    	alertDialog.show();
    	   			
    	Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setText(R.string.salva);   	
		// Same pattern as the add form: replacing the listener keeps the dialog open until the
		// checks pass and alertDialog.dismiss() runs.
		positiveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				/* Validazioni campi numerici */
				boolean isValidRow = true;
				// Blank optional numbers become "0" so the parse calls in UpdateCar's arguments
				// get digits.
				if (txtCilindrata.getText().length() == 0) {
					// Nessuna validazione da forzare
					txtCilindrata.setText("0");
				}
				
				if (txtCavalli.getText().length() == 0) {
					// Nessuna validazione da forzare
					txtCavalli.setText("0");
				}			
				
				if (txtCapacity.getText().toString().length() == 0) {
					txtCapacity.setText("0");
				}
				
				if (txtOdometro.getText().toString().length() == 0) {
					txtOdometro.setText("0");
				}

				//  Controllo Nome
				if (txtName.getText().toString().length() == 0) {
					isValidRow = false;
					txtName.setError(getString(R.string.validazione_obbligatoria));
				}
				
				// Controllo anno
				if (txtYear.getText().toString().length() < 4) {
					isValidRow = false;
					txtYear.setError(getString(R.string.validazione_obbligatoria));
				}	

				/* Controlli di coerenza sulle capacità */
				if (isValidRow) {
					boolean autoInsertCapacity = false;
					
					if (txtCapacity.getText().length() == 0) {
						autoInsertCapacity = true;
					} else {
						if (txtCapacity.getText().toString().equals("0"))
							autoInsertCapacity = true;
					}
					// Same icon-based tank defaults as in the add form; for example, "camion" with
					// a tank of "0" saves 300.
					if (autoInsertCapacity) {
						if (idCambiaImmagine.equals("auto"))
							txtCapacity.setText("45");
						
						if (idCambiaImmagine.equals("camion"))
							txtCapacity.setText("300");
						
						if (idCambiaImmagine.equals("furgone"))
							txtCapacity.setText("70");
						
						if (idCambiaImmagine.equals("moto"))
							txtCapacity.setText("20");
						
						if (idCambiaImmagine.equals("motorino"))
							txtCapacity.setText("5");						
					}
				}//if
				
				if (isValidRow) {
					String strTarga = "";
					if (txtTarga.getText().length() > 0)
						strTarga = txtTarga.getText().toString();
					// Aggiornamento automobile
					boolean result = database.UpdateCar(
							txtName.getText().toString(), 
							Integer.parseInt(txtYear.getText().toString()),
							Integer.parseInt(txtCapacity.getText().toString()),							
							Long.parseLong(txtOdometro.getText().toString()),
							adapter.getItem(spnAlimentazione.getSelectedItemPosition()).toString(),
							idCambiaImmagine,
							Integer.parseInt(
									txtCilindrata.getText().toString()),								
							Integer.parseInt(
									txtCavalli.getText().toString()),
							idFotoAuto,
							strTarga);
					
					// A false result from UpdateCar shows the validazione_car_2 alert; success
					// finishes with the "update" result, and the form closes either way.
					if (!result) {
						AlertDialog.Builder carFail = new AlertDialog.Builder(GestCarActivity.this);
						carFail.setTitle(R.string.validazione_car_2);
						carFail.setPositiveButton("OK", 
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,	int which) {										
									}});
						carFail.show();						
					} else {
						data.setData(Uri.parse("update"));
						setResult(RESULT_OK, data);						
						finish();
					}
					
					alertDialog.dismiss();
				};//if
				
			}});		    	
    	
    	
    }//end GestEditCarView
       
    /**
     * Aggiunge un nuovo veicolo
     */
    private OnClickListener AddCarListener = new OnClickListener() {
		@Override
		public void onClick(View v) {			
			
			// Type 0 with an empty key opens AddCarActivity for a new vehicle, unlike type 1 with
			// the vehicle title in viewCarListener.
			Intent carIntent = new Intent(GestCarActivity.this, AddCarActivity.class);	
			carIntent.putExtra("type", 0);
			carIntent.putExtra("key", "");
			startActivityForResult(carIntent, ADD_EDIT_CAR);
		}//end
    };
    
    /**
     * Close Activity  
     */  
    private OnClickListener CloseCarListener = new OnClickListener() {
        public void onClick(View v) {
     	   	finish(); 
        }
      }; 
      
      private OnClickListener RemoveCarListener = new OnClickListener() {
    	public void onClick(View v) {
    		
    	} 	  
      };
      

	/**
	 * Recupera i veicoli presenti nel database
	 */
	private class GetCarsTask 
		extends AsyncTask<Object, Object, CarItem[]> {
			// Each task shows and dismisses its own dialog, also when tasks overlap.
			ProgressDialog progDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Pregress Bar
	        	progDialog = new ProgressDialog(GestCarActivity.this);
	        	
	        	progDialog.setMessage(
	        			getString(R.string.caricamentoVeicoli));
	        	progDialog.setIndeterminate(false);
	        	progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	progDialog.setCancelable(true);	
	        	progDialog.show();	        	
			}				

			@Override
			protected CarItem[] doInBackground(Object... params) {
				// Runs on a worker thread, so the database read does not block the UI; widgets are
				// touched only in onPostExecute.
				return database.GetAllCarExtended(GestCarActivity.this);
			}
			
			@Override
			protected void onPostExecute(CarItem[] result) {
				super.onPostExecute(result);
				
				// Get Preferences
	            SharedPreferences preferences = 
	               PreferenceManager.getDefaultSharedPreferences(
	            		   GestCarActivity.this);
				
				// Ciclo per Formattare Odometro in Miglia
				for (CarItem objCar : result){
					// An empty odometer becomes "0" so both the Km suffix and the miles parse have
					// a number.
					if (objCar.odometro != null)
						if (objCar.odometro.length() == 0)
							objCar.odometro = "0";

					// Miglia - Uscita in chilometri
					if (preferences.getString("listDinstance", "Km").equals("Km"))
						objCar.odometro = objCar.odometro + " Km";
					else 
						objCar.odometro = Calculation.GetMiles(
								Integer.valueOf(
										Integer.parseInt(
												objCar.odometro))).toString() + " " +
												getString(R.string.miglia);						
				}//fine for				
				
				// Assegnazione dei dati alla ListView
				adapter = new CarAdapter(
								GestCarActivity.this, 
								R.layout.car_item, result);	 
				if (adapter != null) {
					// An empty result detaches the list, and only on the first load opens
					// AddCarActivity so a new user can add a vehicle straight away.
					if (adapter.getCount() > 0) {
						lstCar.setAdapter(adapter);
					} else {
						lstCar.setAdapter(null);

						if (isFirstRun) {
							// Aggiunge un nuovo veicolo
							Intent carIntent = new Intent(GestCarActivity.this, AddCarActivity.class);	
							carIntent.putExtra("type", 0);
							carIntent.putExtra("key", "");
							startActivityForResult(carIntent, ADD_EDIT_CAR);							
						}
						
					}
				} else {
					lstCar.setAdapter(null);

					if (isFirstRun) {
						// Aggiunge un nuovo veicolo
						Intent carIntent = new Intent(GestCarActivity.this, AddCarActivity.class);	
						carIntent.putExtra("type", 0);
						carIntent.putExtra("key", "");
						startActivityForResult(carIntent, ADD_EDIT_CAR);						
					}
				}
				
				// Cleared after the first load whatever the outcome, so later resumes with an
				// empty list just show it empty.
				isFirstRun = false;
				
				progDialog.dismiss();				
			}
		} 
    
    
    
	/**
	 * Modifica o aggiunge veicolo
	 */
    AdapterView.OnItemClickListener viewCarListener = 
    		new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			

			// Type 1 with the clicked CarItem's title as key asks AddCarActivity to edit that
			// vehicle; the result comes back under ADD_EDIT_CAR.
			Intent carIntent = new Intent(GestCarActivity.this, AddCarActivity.class);
			carIntent.putExtra("type", 1);
			carIntent.putExtra("key", 
					((CarItem)(parent.getItemAtPosition(position))).title);
			
			startActivityForResult(carIntent, ADD_EDIT_CAR);  
			
		}// end click	
	};//listener      
    
}
