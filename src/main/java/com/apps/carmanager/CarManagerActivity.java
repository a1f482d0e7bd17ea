/*
 * Shows the fuel dashboard for one selected car: a spinner of car names loaded through
 * DatabaseConnector, the latest fill-up, and month and year figures computed by Calculation over
 * the car's Fuels map, which is keyed by month. GetCarsNameTask fills the spinner. The spinner's
 * selection listener then starts GetCurrentCarInfoTask, whose result becomes currentCar, and
 * RefreshLastPit then drives RefreshMonthInfo and RefreshYearInfo. currentKeyMonth and
 * currentKeyYear are shared state that choose the period shown; swipes move them and a new
 * selection resets them to today. Screens started for a result return a data string, "update" or
 * "restore", that triggers reloads.
 */
package com.apps.carmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationListener;
import android.location.LocationManager;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apps.carmanager.data.CarData;
import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.data.FuelData;
import com.apps.carmanager.data.GenerateExcel;
import com.apps.carmanager.utility.Calculation;
import com.apps.carmanager.utility.Preferences;
import com.apps.carmanager.utility.SHRUtility;
import com.apps.carmanager.utility.Scheduler;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * UI references and screen state are fields because the listeners, swipe handlers and the tasks'
 * main-thread callbacks all read and write them.
 */
public class CarManagerActivity extends SherlockFragmentActivity {	
	
	View viewAddSosta;
	
	TextView txtDataSosta;
	TextView txtPosizione;
	EditText txtPrezzo;
	EditText txtImporto;
	EditText txtQuantita;

	SideNavigationView sideNavigationView;
	
	EditText txtOdometro;
	TextView lblOdometro;
	/**
	 * Shared Intent reused as this activity's own result whenever the no-car path opens
	 * GestCarActivity; its data is set to "update" each time.
	 */
	Intent data = new Intent();
	Date dataSosta = null;
	
	/**
	 * Request codes matched in onActivityResult; CODE_FUEL is used for the add or edit fill-up
	 * form started by _CreateFuelActivity.
	 */
	int request_code_car = 1;
	int request_code_options = 2;
	int request_code_garage = 11;
	int request_code_doc = 12;
	int CODE_FUEL = 20;
	
	/**
	 * Copied from RefreshCurrentCarInfo's argument and read later by RefreshLastPit, after the
	 * load task finishes, to decide whether both period panels are redrawn.
	 */
	boolean forceUpdate = false;
	
	/**
	 * Set only when GetCurrentCarInfoTask loads a car and null until then, which the month, year
	 * and last-pit code check for.
	 */
	CarData currentCar;
	
	private Button btnNew;
	private Button btnEdit;
	private Spinner spinnerCar;
	/**
	 * Null until GetCarsNameTask gets a non-null array; a null or empty adapter means no cars,
	 * which sends spinner taps, the new button, export and statistics to GestCarActivity.
	 */
	private ArrayAdapter adapter;

	/**
	 * Chosen in onResume from the listDinstance preference.
	 */
	private String unitMeasureLength = "Km";
	
	ImageButton btnHelp;
	ImageButton btnCambiaDataSosta;
	
	/**
	 * Export choices copied from the dialog's checkboxes when its positive button is pressed, then
	 * read by RunExcelTask.onPostExecute.
	 */
	private boolean excelData;
	private boolean excelImporto;
	private boolean excelPrezzo;
	private boolean excelQuantita;
	private boolean excelOdometro;
	private boolean excelPosizione;
	private boolean excelIsGroupYear;
	private boolean excelTotale;
	private boolean excelMedia;

	/**
	 * Opened in onCreate and closed in onDestroy; the background tasks query it from their worker
	 * threads.
	 */
	DatabaseConnector objDB;
	private Toast objToast;
	
	/**
	 * Keys of the month and year shown in the lower panels; the year key is the month key's text
	 * from index 3 on, and swipes move each by one step.
	 */
	String currentKeyMonth;
	String currentKeyYear;
	
	TableLayout mainLayout;

	LayoutInflater inflaterAddSosta;
	
	TextView lblUltimoMese;
	TextView lblUltimo;
	
	TextView txtLastPitData;
	TextView txtLastPeriodo;
	TextView txtLastPitImporto;
	TextView txtLastPitPrezzo;
	TextView txtLastQuantita;
	TextView txtMainPosizione;
	
	TextView txtMeseDistanza;
	TextView txtMeseImporto;
	
	TextView txtAnnoConsumo;
	TextView txtAnnoDistanza;
	TextView txtAnnoImporto;
	TextView txtAnnoFrequenza;
	TextView txtAnnoPrezzoMedio;
	TextView txtAnnoPrezzoFuelMedio;
	
	TextView txtDescConsMedio;
	TextView txtDescMediaRif;
	TextView txtDescPrezzoMedio;
	TextView txtDescFreqSosta;
	TextView txtPrezzoNazionale;
	
	TableRow rowMonthSwipe;
	TableRow rowYearSwipe;
    static double rotation = 0.0;
    ImageView imageIconMain;

    CheckBox chkAzzera;
    CheckBox chkBenzina;

    SeekBar seekIndicator;

	LocationManager mLocationManager;
	LocationListener mLocationListener;
	/**
	 * Refreshed from the display metrics on every onResume.
	 */
	Integer screenWidth = 800;

	TableRow tableRowPosizione;
	ProgressBar pbPosizione;
	ProgressBar pb1;
	TableRow TableRowMedia;
	
	/**
	 * Each menu id opens its screen. The doc and garage entries also finish this activity after
	 * starting theirs. Car and options keep it alive so their results reach onActivityResult, and
	 * info is started without asking for a result.
	 */
	ISideNavigationCallback sideNavigationCallback = new ISideNavigationCallback() {
		public void onSideNavigationItemClick(int itemId) {
			if (itemId == R.id.scadenzaItem){
				Intent docIntent = new Intent(CarManagerActivity.this, DocActivity.class);
				startActivityForResult(docIntent, request_code_doc);
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
				finish();
			}
			if (itemId == R.id.garageItem){
				Intent garageIntent = new Intent(CarManagerActivity.this, GestGarage.class);
				startActivityForResult(garageIntent, request_code_garage);	
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
				finish();
			}
			if (itemId == R.id.AutoItem){
				Intent getCarIntent = new Intent(CarManagerActivity.this, GestCarActivity.class);
				startActivityForResult(getCarIntent, request_code_car);		
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			}
			if(itemId == R.id.opzioniItem) {

				Intent optionIntent = new Intent(CarManagerActivity.this, Preferences.class);
				CarManagerActivity.this.startActivityForResult(optionIntent, request_code_options); 
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);

			}
			if (itemId == R.id.infoItem){
				startActivity(new Intent(CarManagerActivity.this, InfoActivity.class));	
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			}
		};
	};
	
    /**
     * Binds views and listeners, opens the database, sets both period keys to today and starts
     * loading car names; per-car data arrives later through the spinner selection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
		// Done first; besides the side menu it also sets the action bar icon and title.
		_InitializeSlideMenu();
        
        objDB = new DatabaseConnector(this);
        objDB.open();
        
    	btnNew = (Button) findViewById(R.id.btnAddSosta);
		btnEdit = (Button) findViewById(R.id.btnEditSosta);
		spinnerCar = (Spinner) findViewById(R.id.spinner1);
		spinnerCar.setOnTouchListener(onTouchSpinner);
		spinnerCar.setOnItemSelectedListener(onItemSelectedSpinner);
		btnNew.setOnClickListener(NewSostaClickListener);
		btnEdit.setOnClickListener(EditSostaClickListener);
		
		mainLayout = (TableLayout) findViewById(R.id.baseLayout);
		
        lblUltimoMese = (TextView)findViewById(R.id.lblUltimoMese);
        lblUltimo = (TextView)findViewById(R.id.lblUltimo);
        txtLastPitData = (TextView)findViewById(R.id.txtDataUltimoRif);
        txtLastPeriodo = (TextView)findViewById(R.id.txtLastPeriodo);
        txtLastPitImporto = (TextView)findViewById(R.id.txtImportoUltimoRif);
        txtLastPitPrezzo = (TextView)findViewById(R.id.txtPrezzoUltimoRif);
        txtLastQuantita = (TextView)findViewById(R.id.txtLastQuantita);
 
        txtMeseDistanza = (TextView)findViewById(R.id.txtDistanzaMese);
        txtMeseImporto = (TextView)findViewById(R.id.txtImportoMese);
        
        txtAnnoConsumo = (TextView)findViewById(R.id.txtConsumoMedioAnno);
        txtAnnoDistanza = (TextView)findViewById(R.id.txtDistanzaAnno);
        txtAnnoFrequenza = (TextView)findViewById(R.id.txtFrequenzaRifAnno);
        txtAnnoImporto = (TextView)findViewById(R.id.txtImportoAnno);
        txtAnnoPrezzoMedio = (TextView)findViewById(R.id.txtMediaRifAnno);
        txtAnnoPrezzoFuelMedio = (TextView)findViewById(R.id.txtMediaPrezzoAnno);
        
        txtDescConsMedio = (TextView)findViewById(R.id.TxtDescConsMedio);
        txtDescMediaRif = (TextView)findViewById(R.id.txtDescMediaRif);
        txtDescPrezzoMedio = (TextView)findViewById(R.id.txtDescPrezzoMedio);
        txtDescFreqSosta = (TextView)findViewById(R.id.txtDescFreqSosta);
        
        rowMonthSwipe = (TableRow)findViewById(R.id.tableRowMonthSwipe);
        rowYearSwipe = (TableRow)findViewById(R.id.tableRowYearSwipe);
        
        imageIconMain = (ImageView)findViewById(R.id.imageIconMain);
        
        txtMainPosizione = (TextView)findViewById(R.id.txtLastPosizione);
        
        // Both keys start at the current date; the year key is taken from the month key's text
        // starting at index 3.
        currentKeyMonth = SHRUtility.getShortFormat(SHRUtility.getDateTime());
        currentKeyYear = currentKeyMonth.substring(3);
        
        // The labels are filled only while empty, so text already present is kept.
        if(lblUltimoMese.getText().length() == 0)
        {
        	lblUltimoMese.setText(SHRUtility.GetExtendedTitle(currentKeyMonth));
            lblUltimo.setText(currentKeyYear);
        }

        // Loads names in the background; once the adapter is set, the spinner's selection listener
        // loads the selected car.
        new GetCarsNameTask().execute((Object[]) null);

        // Loaded once and shared by both swipe handlers.
        final Animation slideRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right);
        final Animation slideLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left);
        
        rowMonthSwipe.setOnTouchListener(new MonthSwipeTouchListener()
               {
                 // A swipe toward the top right steps back one month and redraws only the month
                 // panel; the year key is left as it is.
                 public boolean onSwipeTopRight()
                 {
                	 currentKeyMonth = SHRUtility.getPreviousMonth(currentKeyMonth);

                	 RefreshMonthInfo(currentKeyMonth);

                     lblUltimoMese.startAnimation(slideLeftAnimation);
                    
                     return true;
                 }
                 // A swipe toward the top left steps forward one month, again redrawing only the
                 // month panel.
                 public boolean onSwipeTopLeft()
                 {
                	 currentKeyMonth = SHRUtility.getNextMonth(currentKeyMonth);

                	 RefreshMonthInfo(currentKeyMonth);

                     lblUltimoMese.startAnimation(slideRightAnimation);

                     return true;
                 }
               });
        
        rowYearSwipe.setOnTouchListener(new YearSwipeTouchListener()
        {
          public boolean onSwipeBottomRight()
          {
        	  // The year key is parsed as an integer, so it must be numeric text; a key of N
        	  // becomes N-1 here and N+1 on the opposite swipe.
        	  currentKeyYear = Integer.toString(Integer.parseInt(currentKeyYear)-1);
        	  
        	  RefreshYearInfo(currentKeyYear);
        	  
              lblUltimo.startAnimation(slideLeftAnimation);
       
              return true;
          }
          public boolean onSwipeBottomLeft()
          {
        	  currentKeyYear = Integer.toString(Integer.parseInt(currentKeyYear)+1);
        	  
        	  RefreshYearInfo(currentKeyYear);
        	  
              lblUltimo.startAnimation(slideRightAnimation);

              return true;
          }
        });

    }
    
    /**
     * Runs after onCreate and on every return to this screen, so preferences changed elsewhere are
     * applied here.
     */
    @Override
    protected void onResume() {

        super.onResume();
        
        btnNew.clearFocus();
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // isRestore is a one-shot flag: deadlines are rescheduled, then the flag is removed and
        // committed synchronously so the next resume skips this.
        if(pref.getBoolean("isRestore", false)){
        	
        	Scheduler s = new Scheduler(this);
        	s.SetAllDeadlineInfo();
        	
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("isRestore");
            editor.commit();
        }
        
        // Any value other than "Km" selects the localized miles label.
        if (pref.getString("listDinstance", "Km").equals("Km"))
        	unitMeasureLength = "Km";
        else
        	unitMeasureLength = getResources().getString(R.string.miglia);
        
        screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        
        // With no cars loaded, whether the adapter is null or empty, every panel falls back to
        // placeholder dashes.
        if(adapter == null)
        	ResetFields();
        else if(adapter.getCount() == 0)
        	ResetFields();
        
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	// The connection opened in onCreate is released with the screen.
    	objDB.close();
    	super.onDestroy();
    }
    
	/**
	 * The menu opens from the left; the home button toggles it in onOptionsItemSelected.
	 */
	private void _InitializeSlideMenu(){
		
		sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
		sideNavigationView.setMenuItems(R.menu.side_navigation_main);
		sideNavigationView.setMenuClickCallback(sideNavigationCallback);
		sideNavigationView.setMode(SideNavigationView.Mode.LEFT);
		
		getSupportActionBar().setIcon(R.drawable.fuel_icon);
		getSupportActionBar().setTitle(getString(R.string.menuitem_fuel));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
    /**
     * Puts placeholder text in all three panels; each section reset is also called on its own
     * where only that panel lacks data.
     */
    private void ResetFields()
    {
        _ResetLastPitSection();
        _ResetMonthSection();
        _ResetYearSection();
    }
    
    private void _ResetLastPitSection()
    {
    	txtLastPitData.setText("--/--/----");
    	txtLastPitImporto.setText("---.--");
    	txtLastPitPrezzo.setText("-.---");
        txtLastQuantita.setText("---.--");
        txtLastPeriodo.setText("");
        txtMainPosizione.setText(getString(R.string.posizione_disponibile));
    }
    
    private void _ResetMonthSection()
    {
    	txtMeseDistanza.setText("-----.--");
    	txtMeseImporto.setText("-----.--");
    }
    
    private void _ResetYearSection()
    {
    	txtAnnoConsumo.setText("--.--");
    	txtAnnoDistanza.setText("-----.--");
    	txtAnnoImporto.setText("-----.--");
    	txtAnnoFrequenza.setText("---");
        txtAnnoPrezzoMedio.setText("-----.--");
        txtAnnoPrezzoFuelMedio.setText("---.--");
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	getSupportMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
        
    }
    
	/**
	 * Every branch needs RESULT_OK and non-null data; the data string carries the instruction to
	 * act on.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	
    	if(requestCode == request_code_car && resultCode == RESULT_OK && data !=null) {
    		// "update" re-enables the spinner, clears the panels and reloads car names, which in
    		// turn reselects a car and refreshes it.
    		if(data.getDataString().equalsIgnoreCase("update")) {
    			spinnerCar.setClickable(true);
    			ResetFields();
    			new GetCarsNameTask().execute((Object[]) null);
    		}
		}

    	// A saved or edited fill-up reloads the current car with a forced redraw of the month and
    	// year panels.
    	if(requestCode == CODE_FUEL && resultCode == RESULT_OK && data !=null) {

				RefreshCurrentCarInfo(currentCar.ID, true);

		}
    	
    	if((requestCode == request_code_garage || requestCode == request_code_doc) && resultCode == RESULT_OK && data !=null) {
    		if(data.getDataString().equalsIgnoreCase("update")) {
    			spinnerCar.setClickable(true);
    			ResetFields();
    			new GetCarsNameTask().execute((Object[]) null);
    		}
    	}
    	
    	
    	if(requestCode == request_code_options && resultCode == RESULT_OK && data !=null) {
    		String returnValue = data.getDataString();

    		// "update" from the options screen reloads the car with a forced redraw, reschedules
    		// all deadlines and moves both period keys back to today.
    		if(returnValue.equalsIgnoreCase("update") && currentCar != null) {
    			
				RefreshCurrentCarInfo(currentCar.ID, true);
				
		        Scheduler s = new Scheduler(CarManagerActivity.this);
		        s.SetAllDeadlineInfo();
		        
		        // These keys are reset after the load task has started, but its onPostExecute runs
		        // on the main thread after this method returns, so RefreshLastPit already sees
		        // today's keys.
		        currentKeyMonth = SHRUtility.getShortFormat(SHRUtility.getDateTime());
		        currentKeyYear = currentKeyMonth.substring(3);
    		}
    		
    		// "restore" only reloads the car names; the selection listener then refreshes the
    		// chosen car.
    		if(returnValue.equalsIgnoreCase("restore")) {

    			new GetCarsNameTask().execute((Object[]) null);
    		}
    	}
    }
	
	/**
	 * Returns true for every item, whether or not a case matched.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    int itemId = item.getItemId();
		switch(itemId){
			case android.R.id.home:
				sideNavigationView.toggleMenu();
				break;
			case R.id.opzioniItem :
					Intent optionIntent = new Intent(this, Preferences.class);
					this.startActivityForResult(optionIntent, request_code_options);
					overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
				break;

			case R.id.infoItem:
					startActivity(new Intent(this, InfoActivity.class));
					overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);

				break;
			case R.id.item_excel:
				// With no cars, export and statistics open car management instead, and this
				// activity's own result is set to "update" through the shared data intent.
				if(adapter == null || adapter.getCount() == 0) {
    	    		spinnerCar.setClickable(false);
    	    		
    	    		Intent getCarIntent = new Intent(this, GestCarActivity.class);
    	    		startActivityForResult(getCarIntent, request_code_car);
    	    		data.setData(Uri.parse("update"));
    	    		setResult(RESULT_OK, data);
				}
				else
					GestDialogExcel();
				break;
			case R.id.item_stat:
				if(adapter == null || adapter.getCount() == 0) {
    	    		spinnerCar.setClickable(false);
    	    		
    	    		Intent getCarIntent = new Intent(this, GestCarActivity.class);
    	    		startActivityForResult(getCarIntent, request_code_car);
    	    		data.setData(Uri.parse("update"));
    	    		setResult(RESULT_OK, data);
				}
				else
				{
					// The current car's ID is passed under the extra "car".
					Intent statIntent = new Intent(this, StatActivity.class);
					statIntent.putExtra("car", currentCar.ID);
					startActivity(statIntent);
				}
			   break;

		}
	    return true;
	}
    
    /**
     * Returns false so the spinner still handles the touch itself; with no cars it also launches
     * GestCarActivity flagged firstRun and disables clicks until an "update" result turns them
     * back on.
     */
    public View.OnTouchListener onTouchSpinner = new View.OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			
			if(adapter == null || adapter.getCount() == 0) {
	    		
				spinnerCar.setClickable(false);
	    		
	    		Intent getCarIntent = new Intent(CarManagerActivity.this, GestCarActivity.class);
	    		getCarIntent.putExtra("firstRun", true);
	    		startActivityForResult(getCarIntent, request_code_car);
	    		overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			}
			
			return false;
		}
	};
	
    public android.widget.AdapterView.OnItemSelectedListener onItemSelectedSpinner = new android.widget.AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                long arg3) {

        	try {
        		
        		// Choosing a car resets both panels to the current month and year before loading.
        		currentKeyMonth = SHRUtility.getShortFormat(SHRUtility.getDateTime());
        		currentKeyYear = currentKeyMonth.substring(3);

        		if(adapter != null)
        			RefreshCurrentCarInfo(adapter.getItem(arg2).toString(), true);

    			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CarManagerActivity.this);
    			SharedPreferences.Editor editor = sharedPrefs.edit();
    			// Stored as a string index; GetCarsNameTask reads it back to restore the selection
    			// after the list reloads.
    			editor.putString("selection", Integer.toString(arg2));
    			editor.commit();
			}
        	catch (Exception e) {
        		// Any failure is printed and ignored, leaving the previous car on screen.
        		e.printStackTrace();
			}
        }

        public void onNothingSelected(AdapterView<?> arg0) {
          
        }
    };
    
    /**
     * Opens a blank fill-up form (type 0) when a car exists; otherwise goes to car management.
     */
    public View.OnClickListener NewSostaClickListener = new View.OnClickListener() {
		

		public void onClick(View arg0) {
			
    		if(adapter == null || adapter.getCount() == 0) {
	    		
				spinnerCar.setClickable(false);
	    		
	    		Intent getCarIntent = new Intent(CarManagerActivity.this, GestCarActivity.class);
	    		startActivityForResult(getCarIntent, request_code_car);
	    		data.setData(Uri.parse("update"));
	    		setResult(RESULT_OK, data);
			}
    		else
    			_CreateFuelActivity(0, currentCar);
		}
	};
	
	/**
	 * Always asks for type 1, editing the latest fill-up; _CreateFuelActivity shows a toast when
	 * there is none.
	 */
	public View.OnClickListener EditSostaClickListener = new View.OnClickListener() 
	{
		public void onClick(View arg0) 
		{
			_CreateFuelActivity(1, currentCar);
		}
	};
	
	/**
	 * Type 0 builds a new FuelData from the latest pit, carrying over its price and odometer with
	 * zero quantity and amount and no date or position; with no pit the odometer starts at
	 * currentCar.InitialKm. Any other type copies every field of the latest pit plus its pitID,
	 * and with no pit shows a toast and returns without starting the form.
	 */
	private void _CreateFuelActivity(int type, CarData car)
	{

		Intent pitIntent = new Intent(this, AddFuelActivity.class);	
		Bundle b = new Bundle();
		
		FuelData objPit;

		FuelData lastPit = GetLastPit();

		if(type == 0) {

			if(lastPit != null)
				objPit = new FuelData(null, 0.0f, lastPit.Price, 0.0f, lastPit.Km, null, false);
			else
				objPit = new FuelData(null, 0.0f, 0.0f, 0.0f, currentCar.InitialKm, null, false);
		}
		else
		{
			if(lastPit != null)
			{
				objPit = new FuelData(lastPit.Date, lastPit.Quantity, lastPit.Price, lastPit.Importo, lastPit.Km, lastPit.position, lastPit.invalid);
				objPit.pitID = lastPit.pitID;
			}
			else
			{
				objToast = Toast.makeText(this, getString(R.string.nessunaSostaPresente), 100);
				objToast.show();
				return;
			}
		}
		
		// The form receives the mode, the car and the prefilled pit as extras; its RESULT_OK comes
		// back under CODE_FUEL.
		b.putInt("type", type);
		b.putSerializable("key", car);
		b.putSerializable("pit", objPit);

		pitIntent.putExtras(b);

		startActivityForResult(pitIntent, CODE_FUEL);
	}
	
	/**
	 * The flag is stored before the task starts because RefreshLastPit, run from the task's
	 * onPostExecute, reads it.
	 */
	private void RefreshCurrentCarInfo(String carID, boolean forceUpdate)
	{
		this.forceUpdate = forceUpdate;
		new GetCurrentCarInfoTask().execute(carID);
	}
	
	/**
	 * Fills the last fill-up panel from the pit with the highest pitID, then decides which period
	 * panels to redraw; with no pit all three panels reset.
	 */
	private void RefreshLastPit()
	{
		FuelData lastPit  = GetLastPit();

		lblUltimoMese.setText(SHRUtility.GetExtendedTitle(currentKeyMonth));
		lblUltimo.setText(currentKeyYear);
		if(lastPit != null)
		{
			txtLastPitData.setText(lastPit.Date);
			// Days are Calculation.GetDiffDays minus one, made positive; for example a result of 1
			// gives 0, which the check below turns into the today text.
			txtLastPeriodo.setText("(" + Math.abs(Calculation.GetDiffDays(lastPit.Date, SHRUtility.getDateTime())-1) + " " + getString(R.string.giorniFa)+")");
			txtLastPitImporto.setText(String.format("%.2f",lastPit.Importo) + "  €");
			
			// "empty" marks a pit with no position, shown as the generic position text.
			if ( lastPit.position.equals("empty"))
			{
				txtMainPosizione.setText(getString(R.string.posizione_disponibile));
			}
			else
			{
				txtMainPosizione.setText(lastPit.position);
			}

			// Fuel type "Metano" is labelled in kg; every other type in litres.
			if(currentCar.TypeFuel.equals("Metano"))
			{
				txtLastQuantita.setText(Float.toString(lastPit.Quantity) + "  kg");
			}
			else
			{
				txtLastQuantita.setText(Float.toString(lastPit.Quantity) + "  l");
			}
			
			if(currentCar.TypeFuel.equals("Metano"))
			{
				txtLastPitPrezzo.setText(String.format("%.3f",lastPit.Price) + "  €/kg");
			}
			else
			{
				txtLastPitPrezzo.setText(String.format("%.3f",lastPit.Price) + "  €/l");
			}
			// The built label is compared with its 0-day and 1-day forms and replaced with the
			// today and yesterday strings.
			if(txtLastPeriodo.getText().toString().equalsIgnoreCase("(0 "+getString(R.string.giorniFa)+")"))
				txtLastPeriodo.setText(R.string.oggi);
			else if(txtLastPeriodo.getText().toString().equalsIgnoreCase("(1 "+getString(R.string.giorniFa)+")"))
				txtLastPeriodo.setText(R.string.ieri);

			// A forced refresh redraws both panels for the shown keys; otherwise a panel is
			// redrawn only when the latest pit falls in the month or year it shows.
			if(this.forceUpdate)
			{
				RefreshMonthInfo(currentKeyMonth);
				RefreshYearInfo(currentKeyYear);
			}
			else
			{
				if(SHRUtility.getShortFormat(lastPit.Date).equals(currentKeyMonth))
					RefreshMonthInfo(currentKeyMonth);

				if(SHRUtility.getShortFormat(lastPit.Date).substring(3).equals(currentKeyYear))
					RefreshYearInfo(currentKeyYear);
			}

		}
		else
		{
			_ResetLastPitSection();
			_ResetMonthSection();
			_ResetYearSection();
		}	
	}
	
	/**
	 * Computes yearly figures from the whole Fuels map for the year key and formats them by the
	 * listDinstance and listConsumi preferences and the fuel type.
	 */
	private void RefreshYearInfo(String key)
	{
		Integer pitCount = 0;
		Integer distance = 0;
		Integer distanceReal = 0;
		Float quantity = 0.0f;
		Float totalPrice = 0.0f;
		Float fuelPrice = 0.0f;
		Float pitPrice = 0.0f;
		
		lblUltimo.setText(key);

		// With no car loaded yet the year panel only shows its dashes.
		if (currentCar == null) {
			_ResetYearSection();
			return;
		}

		// The shown distance uses GetYearTotalDistance with false, while every consumption figure
		// uses the true variant in distanceReal.
		totalPrice = Calculation.GetYearTotalPrice(currentCar.Fuels, key);
		quantity = Calculation.GetYearTotalQuantity(currentCar.Fuels, key, false);
		distance = Calculation.GetYearTotalDistance(currentCar.Fuels, key, false);
		distanceReal = Calculation.GetYearTotalDistance(currentCar.Fuels, key, true);
		pitCount = Calculation.GetPitFrequency(currentCar.Fuels, key);
		fuelPrice = Calculation.GetStatisticFuelPrice(currentCar.Fuels, key);
		pitPrice = Calculation.GetStatisticPitPrice(currentCar.Fuels, key);
		
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("listDinstance", "Km").equals("Km"))
		{
			if(distance == 0)
				txtAnnoDistanza.setText("------" + "  " + "km");
			else
				txtAnnoDistanza.setText(distance.toString() + "  " + "km");
			
			// listConsumi picks distance per unit of fuel, the default, or fuel per 100 units of
			// distance.
			if(PreferenceManager.getDefaultSharedPreferences(this).getString("listConsumi", "Km/l o Mph/l").equals("Km/l o Mph/l"))
			{
				// Zero quantity or zero distance shows dashes, which also keeps the divisions
				// below from dividing by zero.
				if(quantity == 0.0f || distanceReal == 0)
				{
					if(currentCar.TypeFuel.equals("Metano"))
					{
						txtAnnoConsumo.setText("---.--" + "  " + "km/kg");
					}
					else
					{
						txtAnnoConsumo.setText("---.--" + "  " + "km/l");
					}
				}
				else 
				{
					if(currentCar.TypeFuel.equals("Metano"))
					{
						// For example 600 km over 40 l shows 15.00 km/l.
						txtAnnoConsumo.setText( String.format("%.2f",(float)distanceReal/quantity)+ "  km/kg");
					}
					else
					{
						txtAnnoConsumo.setText( String.format("%.2f",(float)distanceReal/quantity)+ "  km/l");
					}
				}
			}
			else
			{
				if(quantity == 0.0f || distanceReal == 0)
				{
					if(currentCar.TypeFuel.equals("Metano"))
					{
						txtAnnoConsumo.setText("---.--" + "  " + "kg/100 km");
					}
					else
					{
						txtAnnoConsumo.setText("---.--" + "  " + "l/100 km");
					}
				}
				else 
				{
					if(currentCar.TypeFuel.equals("Metano"))
					{
						// For example 40 l over 600 km gives 40 * (100 / 600) = 6.67 l/100 km.
						txtAnnoConsumo.setText(String.format("%.2f",quantity*(100/(float)distanceReal)) + "  kg/100 km");

					}
					else
					{
						txtAnnoConsumo.setText(String.format("%.2f",quantity*(100/(float)distanceReal)) + "  l/100 km");
					}
				}
			}
			
		}
		else
		{
			if(distance == 0)
				txtAnnoDistanza.setText("------" + "  " + getString(R.string.miglia));
			else
			{
				// Miles come from Calculation.GetMiles on the integer distance.
				Integer newDistance = Calculation.GetMiles(distance);
				txtAnnoDistanza.setText(newDistance.toString() + "  " + getString(R.string.miglia));
			}
				
			if(PreferenceManager.getDefaultSharedPreferences(this).getString("listConsumi", "Km/l o Mph/l").equals("Km/l o Mph/l"))
			{
				if(quantity == 0.0f || distanceReal == 0)
				{
					if(currentCar.TypeFuel.equals("Metano"))
					{
						txtAnnoConsumo.setText("---.--" + "  " + getString(R.string.miglia) + "/kg");
					}
					else
					{
						txtAnnoConsumo.setText("---.--" + "  " + getString(R.string.miglia) + "/l");
					}
				}
				else 
				{
					if(currentCar.TypeFuel.equals("Metano"))
					{
						// Only the distance is converted; the quantity stays in kg or l.
						Integer dr = Calculation.GetMiles(distanceReal);
						txtAnnoConsumo.setText(String.format("%.2f",(float)dr/quantity) + "  " +getString(R.string.miglia) + "/kg");
					}
					else
					{
						Integer dr = Calculation.GetMiles(distanceReal);
						txtAnnoConsumo.setText(String.format("%.2f",(float)dr/quantity) + "  " + getString(R.string.miglia) + "/l");
					}
				}
			}
			else
			{
				if(quantity == 0.0f || distanceReal == 0)
				{
					if(currentCar.TypeFuel.equals("Metano"))
					{
						txtAnnoConsumo.setText("---.--" + "  " + "kg/100 "+getString(R.string.miglia));
					}
					else
					{
						txtAnnoConsumo.setText("---.--" + "  " + "l/100 "+getString(R.string.miglia));
					}
				}
				else 
				{
					if(currentCar.TypeFuel.equals("Metano"))
					{
						Integer dr = Calculation.GetMiles(distanceReal);
						Float gasMiglio = quantity*(100/(float)dr);
						txtAnnoConsumo.setText(String.format("%.2f",gasMiglio) + "  kg/100 "+getString(R.string.miglia));
					}
					else
					{
						Integer dr = Calculation.GetMiles(distanceReal);
						Float gasMiglio = quantity*(100/(float)dr);
						txtAnnoConsumo.setText(String.format("%.2f",gasMiglio) + "  l/100 "+getString(R.string.miglia));
					}
				}
			}
		}
		
		// Zero checks parse the shown text back: the euro sign is stripped, a locale comma becomes
		// a point, and a zero value is replaced with dashes.
		txtAnnoImporto.setText(String.format("%.2f",totalPrice)+"  €");
		
		if(txtAnnoImporto.getText().length()>0)
		{
			if(Float.parseFloat(txtAnnoImporto.getText().toString().replace(" €", "").replace(",", ".")) == 0)
			txtAnnoImporto.setText("-----.--");
		}

		// The count is shown with the days label; text starting with 0 shows dashes.
		txtAnnoFrequenza.setText(pitCount.toString() + " " + getString(R.string.giorni));

		if(txtAnnoFrequenza.getText().length()>0)
		{
			if(txtAnnoFrequenza.getText().toString().startsWith("0"))
				txtAnnoFrequenza.setText("---");
		}

		txtAnnoPrezzoMedio.setText(String.format("%.2f",pitPrice)+"  €");
		
		if(txtAnnoPrezzoMedio.getText().length()>0)
		{
			if(Float.parseFloat(txtAnnoPrezzoMedio.getText().toString().replace(" €", "").replace(",", ".")) == 0)
			txtAnnoPrezzoMedio.setText("-----.--");
		}

		// The fuel price uses three decimals; the other amounts use two.
		txtAnnoPrezzoFuelMedio.setText(String.format("%.3f",fuelPrice)+"  €");
		
		if(txtAnnoPrezzoFuelMedio.getText().length()>0)
		{
			if(Float.parseFloat(txtAnnoPrezzoFuelMedio.getText().toString().replace(" €", "").replace(",", ".")) == 0)
			txtAnnoPrezzoFuelMedio.setText("---.--");
		}
		
	}
	
	/**
	 * Shows only distance and amount, computed from this month's list plus the nearest pits in
	 * neighbouring months.
	 */
	private void RefreshMonthInfo(String key)
	{
		Float quantity = 0.0f;
		Float distance = 0.0f;
		Float totalPrice = 0.0f;
		
		// The title comes from currentKeyMonth; every caller passes that same value as key.
		lblUltimoMese.setText(SHRUtility.GetExtendedTitle(currentKeyMonth));

		// No car loaded yet, a month with no entry, or with an empty list, resets only the month
		// panel. The year panel is left as it was.
		if(currentCar == null || !currentCar.Fuels.containsKey(key))
			_ResetMonthSection();
		else if(currentCar.Fuels.get(key).size() == 0)
			_ResetMonthSection();
		else
		{
			// The nearest earlier and later pits are handed to GetDistance with the month's list;
			// either may be null when none is found within 12 months.
			FuelData previousPit = GetLastMonthPit(key);
			FuelData nextPit = GetNextMonthPit(key);
			distance = Calculation.GetDistance(currentCar.Fuels.get(key), key, previousPit, nextPit);
			totalPrice = Calculation.GetMonthPrice(currentCar.Fuels.get(key));
			
			if (PreferenceManager.getDefaultSharedPreferences(this).getString("listDinstance", "Km").equals("Km"))
			{
				// %.0f rounds the distance to whole km; the miles branch goes through GetMiles.
				if(distance == 0.0f)
			         txtMeseDistanza.setText("------" + "  " + "km");
				else
					txtMeseDistanza.setText(String.format("%.0f",distance) + "  " + "km");
			}
			else
			{
				if(distance == 0)
			         txtMeseDistanza.setText("------" + "  " + getString(R.string.miglia));
				else
					txtMeseDistanza.setText(Calculation.GetMiles(distance) + "  " +getString(R.string.miglia));
			}
	        
	        txtMeseImporto.setText(String.format("%.2f",totalPrice)+"  €");
		}
	}
	
    /**
     * Walks back from key one month at a time, at most 12 steps, and stops at the first month that
     * has pits, returning the one with the highest pitID. Returns null if key itself has no entry
     * or no earlier month within reach has pits. Because the search starts at 0, a pitID of 0 or
     * below is never picked.
     */
    private FuelData GetLastMonthPit(String key)
    {
    	Integer lastPitID = 0;
    	FuelData lastPit = null;
    	
    	if(currentCar != null && currentCar.Fuels.containsKey(key))
    	{
    		for (int i = 0; i < 12; i++) 
    		{
    	    	// key is reassigned on each step, so every pass looks one month further back.
    	    	key = SHRUtility.getPreviousMonth(key);
    	    	
    	    	if(currentCar.Fuels.containsKey(key))
    	    	{
    				ArrayList<FuelData> monthPits = currentCar.Fuels.get(key);

    				if (monthPits.size() > 0)
    				{
    					Iterator<FuelData> iterator = monthPits.iterator();
    					while(iterator.hasNext()) {
    			            FuelData fuelData = iterator.next();
    						if(fuelData.pitID > lastPitID)
    						{
    							lastPitID = fuelData.pitID;
    							lastPit = fuelData;
    						}
    					}
    					
    					// Only the nearest non-empty month is searched; older months are ignored.
    					break;
    				}
    	    	}
    		}
    	}
    	
    	return lastPit;
    }
    
    /**
     * Mirror of GetLastMonthPit: walks forward up to 12 months from key and returns the pit with
     * the lowest pitID in the first month that has any, or null.
     */
    private FuelData GetNextMonthPit(String key)
    {
    	Integer firstPitID = Integer.MAX_VALUE;
    	FuelData firstPit = null;
    	
    	if(currentCar != null && currentCar.Fuels.containsKey(key))
    	{
    		for (int i = 0; i < 12; i++) 
    		{
    	    	key = SHRUtility.getNextMonth(key);
    	    	
    	    	if(currentCar.Fuels.containsKey(key))
    	    	{
    				ArrayList<FuelData> monthPits = currentCar.Fuels.get(key);

    				if (monthPits.size() > 0)
    				{
    					Iterator<FuelData> iterator = monthPits.iterator();
    					while(iterator.hasNext()) {
    			            FuelData fuelData = iterator.next();
    						if(fuelData.pitID < firstPitID)
    						{
    							firstPitID = fuelData.pitID;
    							firstPit = fuelData;
    						}
    					}
    					
    					break;
    				}
    	    	}
    		}
    	}
    	
    	return firstPit;
    }

    /**
     * Scans every month list and returns the pit with the greatest pitID. It returns null with no
     * car, an empty map, or no pitID above 0. On a tie, the first pit met in map iteration order
     * is kept.
     */
    private FuelData GetLastPit()
    {
    	Integer max = 0;
    	FuelData lastPit = null;

    	if (currentCar != null && !currentCar.Fuels.isEmpty()) {

			Iterator<Map.Entry<String, ArrayList<FuelData>>> it = currentCar.Fuels.entrySet().iterator();
			
			while (it.hasNext()) {
				Map.Entry<String,ArrayList<FuelData>> pairs = it.next();
				
				for (FuelData pit : pairs.getValue()) {
					if(pit.pitID > max){
						max = pit.pitID;
						lastPit = pit;
					}
				}
			}
    	}
    	
		return lastPit;
    }
    
    /**
     * The checkbox states are read only when the positive button is pressed, and then the export
     * task starts for currentCar.ID.
     */
    private void GestDialogExcel()
    {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewConfig = li.inflate(R.layout.config_excel, null);


			final CheckBox chkData = (CheckBox)viewConfig.findViewById(R.id.chkData);
			final CheckBox chkPrezzo = (CheckBox)viewConfig.findViewById(R.id.chkPrezzo);
			final CheckBox chkQuantita = (CheckBox)viewConfig.findViewById(R.id.chkQuantita);
			final CheckBox chkImporto = (CheckBox)viewConfig.findViewById(R.id.chkRifornimento);
			final CheckBox chkOdometro = (CheckBox)viewConfig.findViewById(R.id.chkOdometro);
			final CheckBox chkPosizione = (CheckBox)viewConfig.findViewById(R.id.chkLocation);
			final RadioButton radioYear = (RadioButton)viewConfig.findViewById(R.id.radioAnno);
			final CheckBox chkTotale = (CheckBox)viewConfig.findViewById(R.id.chkTotale);
			final CheckBox chkMedia = (CheckBox)viewConfig.findViewById(R.id.chkMinMax);
		
			AlertDialog.Builder excelDialog = new AlertDialog.Builder(this);
			
			excelDialog.setView(viewConfig);
	
			excelDialog.setTitle(getString(R.string.excel_desc));

			excelDialog.setPositiveButton(R.string.genera,new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					excelData = chkData.isChecked();
					excelImporto = chkImporto.isChecked();
					excelPrezzo = chkPrezzo.isChecked();
					excelOdometro = chkOdometro.isChecked();
					excelPosizione = chkPosizione.isChecked();
					excelQuantita = chkQuantita.isChecked();
					excelIsGroupYear = radioYear.isChecked();
					excelTotale = chkTotale.isChecked();
					excelMedia = chkMedia.isChecked();

					// The flags are set before the task starts, and its onPostExecute reads them
					// on the main thread.
					new RunExcelTask().execute(currentCar.ID);
				}		
				
			});
			
			// The negative button only closes the dialog.
			excelDialog.setNegativeButton(R.string.annulla_add_fuel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					});

			excelDialog.show();	
    }

    /**
     * Loads all car names off the main thread, rebuilds the spinner adapter and restores the
     * stored selection.
     */
    private class GetCarsNameTask extends AsyncTask<Object, Object, String[]> {

        // Each task shows and dismisses its own dialog, also when tasks overlap.
        ProgressDialog progDialog;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The dialog is cancelable, but the task keeps running and onPostExecute still calls
            // dismiss.
            progDialog = new ProgressDialog(CarManagerActivity.this);

            progDialog.setMessage(getString(R.string.caricamentoVeicoli));

            progDialog.setIndeterminate(false);

            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            
            progDialog.setCancelable(true);

            progDialog.show();

        }

        @Override
        protected String[] doInBackground(Object... params) {

            // Runs on a worker thread; a null array is handled in onPostExecute.
            return objDB.GetAllCar();

        }

        @Override
        protected void onPostExecute(String[] result) {

            super.onPostExecute(result);


            // A null result leaves the previous adapter in place, while an empty array installs an
            // empty adapter; both show the car_bn icon.
            if (result!=null){
                adapter = new ArrayAdapter<String>(CarManagerActivity.this,
                        R.layout.spinner_item, result);
                if(result.length > 0)
                {
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                }
                else
                {
                    imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageIconMain.setImageResource(R.drawable.car_bn);
                }
            }
            else
            {
                imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageIconMain.setImageResource(R.drawable.car_bn);
            }

            spinnerCar.setAdapter(adapter);

            progDialog.dismiss();



              if (result!=null){
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CarManagerActivity.this);
                try
                {
                    // The guard defaults to "999", so with no stored index nothing is selected
                    // unless there are over 999 names; parse errors are swallowed. For example, a
                    // stored "2" with 3 names selects index 2.
                    if(result.length>Integer.parseInt(sharedPrefs.getString("selection", "999")))
                        spinnerCar.setSelection(Integer.parseInt(sharedPrefs.getString("selection", "0")), true);
                }
                catch (Exception e)
                {

                }
            }
        }
    }
    
    /**
     * Loads one car by ID off the main thread, turning any exception into null, then updates the
     * icon and labels and calls RefreshLastPit.
     */
    private class GetCurrentCarInfoTask extends AsyncTask<Object, Object, CarData> 
    {


        // Each task shows and dismisses its own dialog, also when tasks overlap.
        ProgressDialog progDialog;

        @Override
        protected void onPreExecute() 
        {

            super.onPreExecute();

            progDialog = new ProgressDialog(CarManagerActivity.this);

            progDialog.setMessage(getString(R.string.caricamento));

            progDialog.setIndeterminate(false);

            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            
            progDialog.setCancelable(true);

            progDialog.show();
        }

        @Override
        protected CarData doInBackground(Object... params) 
        {
        	CarData car;

        	try
        	{
        		// params[0] is the car ID passed by RefreshCurrentCarInfo.
        		car = objDB.GetCarInfo(params[0].toString());
        	}
        	catch (Exception e)
        	{
        		car = null;
        		e.printStackTrace();
        	}
        	
        	return car;
        }
 
        @Override
        protected void onPostExecute(CarData result) 
        {

            super.onPostExecute(result);

            if (result!=null)
            {
            	currentCar = result;

                try {

                    // A stored photo is used when its file exists; otherwise the icon name,
                    // lower-cased, is looked up as a drawable in this package. Any exception, such
                    // as a null icon name, falls back to R.drawable.car.
                    if (currentCar.image != null) {
                        if (new File(currentCar.image).exists()){
                            imageIconMain.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            _SetScaledImage(currentCar.image);
                        }else{
                            imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageIconMain.setImageResource(getResources().getIdentifier(currentCar.icon.toLowerCase(), "drawable", getPackageName()));
                        }

                    } else {
                        imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        imageIconMain.setImageResource(getResources().getIdentifier(currentCar.icon.toLowerCase(), "drawable", getPackageName()));

                    }
                }
                catch (Exception e)
                {
                    imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageIconMain.setImageResource(R.drawable.car);
                }

                // Here the fuel type is compared with the list_metano and list_GPL string
                // resources, while RefreshLastPit and RefreshYearInfo compare it with the literal
                // "Metano".
                if(currentCar.TypeFuel.equals(getString(R.string.list_metano)))
                {
                	txtDescMediaRif.setText(getString(R.string.mediaSostaMetano));
                	txtDescConsMedio.setText(getString(R.string.consumoMetano));
                	txtDescPrezzoMedio.setText(getString(R.string.prezzoMedioMetano));
                	txtDescFreqSosta.setText(getString(R.string.frequenzaSostaMetano));
                }
                else if(currentCar.TypeFuel.equals(getString(R.string.list_GPL)))
                {
                	txtDescMediaRif.setText(getString(R.string.mediaSostaGPL));
                	txtDescConsMedio.setText(getString(R.string.consumoGPL));
                	txtDescPrezzoMedio.setText(getString(R.string.prezzoMedioGPL));
                	txtDescFreqSosta.setText(getString(R.string.frequenzaSostaGPL));
                }
                else
                {
                	txtDescMediaRif.setText(getString(R.string.mediaSostaNormale));
                	txtDescConsMedio.setText(getString(R.string.consumoNormale));
                	txtDescPrezzoMedio.setText(getString(R.string.prezzoMedioNormale));
                	txtDescFreqSosta.setText(getString(R.string.frequenzaSostaNormale));
                }
            }
            else
            {
                imageIconMain.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageIconMain.setImageResource(R.drawable.car);
            }

            // Runs whether or not loading succeeded; after a failure currentCar still holds the
            // previously loaded car, if any.
            RefreshLastPit();
            progDialog.dismiss();
        }
    }
    
    /**
     * Loads the car's pits, grouped by month, off the main thread, then writes the workbook in
     * onPostExecute using the excel flags.
     */
    private class RunExcelTask extends AsyncTask<Object, Object, Map<String,ArrayList<FuelData>>> 
    {

            // Each task shows and dismisses its own dialog, also when tasks overlap.
            ProgressDialog progDialog;

            @Override
            protected void onPreExecute() {

                super.onPreExecute();

                progDialog = new ProgressDialog(CarManagerActivity.this);

                progDialog.setMessage(getString(R.string.generazione));

                progDialog.setIndeterminate(false);

                progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                
                progDialog.setCancelable(true);

                progDialog.show();
            }

            @Override
            protected Map<String,ArrayList<FuelData>> doInBackground(Object... params) 
            {

            	Map<String,ArrayList<FuelData>> pits;

            	try
            	{
            		// params[0] is currentCar.ID from the dialog's positive button.
            		pits = objDB.GetCarPits(params[0].toString());
            	}
            	catch (Exception e)
            	{
            		pits = null;
            		e.printStackTrace();
            	}
            	
            	return pits;
            }

            @Override
            protected void onPostExecute(Map<String,ArrayList<FuelData>> result) {

            	super.onPostExecute(result);
            	
            	if (result!=null)
            	{
            		// An empty map shows the no-entries toast and returns early, so the dialog is
            		// dismissed here as well.
            		if(result.isEmpty()){
                		Toast.makeText(CarManagerActivity.this, R.string.nessunaSostaPresente, Toast.LENGTH_SHORT).show();
                        progDialog.dismiss();
                        return;
            		}

                	GenerateExcel objExcel = new GenerateExcel(CarManagerActivity.this);
                	
                	try {
						// The returned path is appended to the success toast.
						String path = objExcel.ExecuteGeneration(result, excelData, excelQuantita, excelPrezzo, excelImporto, excelOdometro, excelPosizione, excelIsGroupYear, excelTotale, excelMedia);			
						Toast.makeText(CarManagerActivity.this,getString(R.string.salvato_in) + path, Toast.LENGTH_LONG).show();
					} catch (RowsExceededException e) {
						Toast.makeText(CarManagerActivity.this, R.string.generazione_fallita, Toast.LENGTH_SHORT).show();
					} catch (WriteException e) {
						Toast.makeText(CarManagerActivity.this, R.string.SDinvalida, Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						Toast.makeText(CarManagerActivity.this, R.string.nessunaSD, Toast.LENGTH_SHORT).show();
					}

            	}
            	else
            		Toast.makeText(CarManagerActivity.this, R.string.nessunaSostaPresente, Toast.LENGTH_SHORT).show();

            	progDialog.dismiss();
            }
    }
    

	/**
	 * Decodes in two passes: bounds only, to read the width, then a subsampled decode aimed at
	 * about 80 pixels wide. For example, width 1600 gives inSampleSize 20, which the decoder
	 * rounds down to 16, giving a 100-pixel-wide bitmap. Widths under 160 give 0 or 1 and a
	 * full-size decode.
	 */
	private void _SetScaledImage(String pathImage){

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathImage, bmOptions);
		int photoW = bmOptions.outWidth;
		int scaleFactor = photoW/80;

		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(pathImage, bmOptions);

		// The EXIF rotation is applied by creating a rotated copy, because BitmapFactory does not
		// apply orientation itself.
		int rotate = GetPhotoRotation(pathImage);

		if(rotate>0){
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		imageIconMain.setImageBitmap(bitmap);
	}

	/**
	 * Maps EXIF orientation values 6, 8 and 3 to clockwise rotations of 90, 270 and 180 degrees;
	 * any other value, a null path, a missing file or a read error gives 0.
	 */
	private int GetPhotoRotation(String photoPath) {

		int rotate = 0;
		try {

			if (photoPath != null) {

				File imageFile = new File(photoPath);

				if (imageFile.exists()) {

					ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());

					// the orientation tag may be missing, in which case no rotation is applied
					String orientation = (exif.getAttribute(ExifInterface.TAG_ORIENTATION));

					if ("6".equals(orientation)) {
						rotate = 90;
					}

					if ("8".equals(orientation)) {
						rotate = 270;
					}

					if ("3".equals(orientation)) {
						rotate = 180;
					}
				}
			}
		} catch (IOException ioe) {

			ioe.printStackTrace();
		}

		return rotate;

	}
	
}
