/*
 * Shows the maintenance records of one car at a time and lets the user open, filter, add or edit
 * them. At startup a chain of background tasks runs: GetCarsNameTask fills the car spinner, and a
 * spinner selection calls RefreshCurrentCarInfo. GetCurrentCarInfoTask then loads that car into
 * currentCar and shows its picture, and it starts GetCurrentCarDateTask to fill lstDate. A click
 * on a list entry looks the record up again through DatabaseConnector and shows a summary dialog,
 * while a long click opens the Garage screen to edit it. The static filter flags and the toggle
 * decide which entries the list keeps, and answers from started screens lead back into a refresh
 * or a reload of the car names.
 */
package com.apps.carmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apps.carmanager.data.CarData;
import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.data.GarageData;
import com.apps.carmanager.utility.Preferences;
import com.apps.carmanager.utility.Scheduler;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GestGarage extends SherlockActivity {
	
	//ACTIVITY
	int request_code_garage = 7;
	/**
	 * Request codes route answers in onActivityResult. An "update" answer under the options code
	 * recalculates deadlines. Under the main, car and doc codes it reloads the car names. The
	 * garage code declared just above always refreshes the current car.
	 */
	int request_code_options = 8;
	int request_code_main = 11;
	int request_code_car = 12;
	int request_code_doc = 13;
	
	/**
	 * Reused as this activity's own result. onTouchSpinner puts "update" in it and sets RESULT_OK,
	 * so a caller that started this screen learns that the cars may have changed.
	 */
	Intent data = new Intent();
	boolean isRequestedUpdate = false;
	
	//SLIDE MENU
	SideNavigationView sideNavigationView;
	/**
	 * Each matching id opens its screen with a fade transition. The deadline and fuel screens also
	 * finish this activity, which removes it from the back stack. The car and options screens keep
	 * it open and report back through onActivityResult, and the info screen is started without
	 * asking for a result.
	 */
	ISideNavigationCallback sideNavigationCallback = new ISideNavigationCallback() {
		@Override
		public void onSideNavigationItemClick(int itemId) {
			if (itemId == R.id.scadenzaItem){
				Intent i = new Intent(GestGarage.this, DocActivity.class);
				startActivityForResult(i, request_code_doc);
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
				GestGarage.this.finish();
			} 
			if (itemId == R.id.fuelItem) {
				Intent i = new Intent(GestGarage.this, CarManagerActivity.class);
				startActivityForResult(i,request_code_main);
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
				GestGarage.this.finish();
			} 
			if (itemId == R.id.AutoItem) {
				Intent intentGestCar = new Intent(GestGarage.this, GestCarActivity.class);
				startActivityForResult(intentGestCar,request_code_car);
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			} 
			if (itemId == R.id.opzioniItem){
				Intent i = new Intent(GestGarage.this, Preferences.class);
				startActivityForResult(i,request_code_options);
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			} 
			if (itemId == R.id.infoItem){
				Intent intentInfo = new Intent(GestGarage.this, InfoActivity.class);
				startActivity(intentInfo);
				overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			}
		}
	};
		
	//GLOBAL VAR
	static Boolean filtroGomme = true;
	/**
	 * These category filters are static, so every instance shares them and they survive a
	 * recreated activity within the same process. They start true. GetCurrentCarDateTask applies
	 * them only while toggleFiltro is checked, and only the filter dialog's confirm button
	 * rewrites them.
	 */
	static Boolean filtroOlio = true;
	static Boolean filtroBatteria = true;
	static Boolean filtroFreni = true;
	static Boolean filtroLuci = true;
	static Boolean filtroAltro = true;
	
	//CONTROLS
	CarData currentCar;
	/**
	 * Used on the UI thread by the click handlers and the filter loop, and in doInBackground of
	 * the tasks.
	 */
	DatabaseConnector objds;
	/**
	 * Car names for the spinner. It stays null until GetCarsNameTask gets a non-null result, and
	 * several handlers treat null or empty as having no cars.
	 */
	ArrayAdapter<String> adapter;
	/**
	 * Entries shown in lstDate. The click handlers index it by list position and split each entry
	 * string to rebuild the lookup keys for GetCarGarage, so it must match what the list shows.
	 */
	ArrayAdapter<String> adapterDate;
	Button addData;
	Spinner spinnerCar;
	LayoutInflater inflaterAddData;
	View addDataView;
	ImageView imageIconGarage;
	ListView lstDate;
	ToggleButton toggleFiltro;
	Button btnFiltro;
		
	//EVENT HANDLER
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_garage);
		
		//INSTANCE DATABASE
		objds = new DatabaseConnector(this);
		
		//Slide Menu
		_InitializeSlideMenu();
		    	 		
		//LINK CONTROLS
		addData = (Button)findViewById(R.id.btnAddData);
		lstDate = (ListView)findViewById(R.id.mainlistDate);
		spinnerCar = (Spinner)findViewById(R.id.spinnerCar);
		imageIconGarage = (ImageView)findViewById(R.id.imageIconGarage);
		toggleFiltro = (ToggleButton)findViewById(R.id.toggleFiltro);
		btnFiltro = (Button)findViewById(R.id.btnFiltri);
		
		
		// A short click shows a read-only summary of the entry, and a long click opens the edit
		// screen.
		lstDate.setOnItemClickListener(viewDataListener);
		lstDate.setLongClickable(true);
		lstDate.setOnItemLongClickListener(viewDataLongListener);
		btnFiltro.setOnClickListener(FiltroClickListener);
		toggleFiltro.setOnCheckedChangeListener(AttivaFiltroListener);
		spinnerCar.setOnItemSelectedListener(onItemSelectedSpinner);
		// When the spinner has no cars, the touch listener sends the user to car creation.
		spinnerCar.setOnTouchListener(onTouchSpinner);
		
		//SET BUTTON EVENTS	    
		addData.setOnClickListener(AddDataListener);
		lstDate.setClickable(true);
		lstDate.setFocusable(true);
		
		// Starts the load chain. The spinner selection that follows leads to
		// RefreshCurrentCarInfo, which sets currentCar and then fills the list.
		new GetCarsNameTask().execute((Object[]) null);
			
		spinnerCar.setOnItemSelectedListener(onItemSelectedSpinner);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}	
	
	@Override
	protected void onStop(){
		//Free memory clear adapters
		lstDate.setAdapter(null);
		super.onStop();
	}	
	
	@Override
	protected void onRestart(){
		super.onRestart();
		// The list cleared in onStop is loaded again for the selected car.
		if (spinnerCar.getSelectedItem() != null)
			RefreshCurrentCarInfo(spinnerCar.getSelectedItem().toString(), true);
	}
	
	/**
	 * Connects the side menu to sideNavigationCallback and turns on the action bar home arrow.
	 * onOptionsItemSelected turns a press on that arrow into a toggle of the menu.
	 */
	private void _InitializeSlideMenu(){
		sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
        sideNavigationView.setMenuItems(R.menu.side_navigation_main);
        sideNavigationView.setMenuClickCallback(sideNavigationCallback);
        sideNavigationView.setMode(SideNavigationView.Mode.LEFT);
        
        getSupportActionBar().setIcon(R.drawable.liquido);
        getSupportActionBar().setTitle(getString(R.string.manutenzione));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Every item, handled or not, returns true, so no selection is passed on to default menu
		// handling.
		switch (item.getItemId())
		{
		
		case android.R.id.home:
			//toggle Menu
		    sideNavigationView.toggleMenu();
			return true;
		case R.id.opzioniItem:
			Intent i = new Intent(GestGarage.this, Preferences.class);
			startActivityForResult(i,request_code_options);
			overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			return true;
		case R.id.infoItem:
			Intent intentInfo = new Intent(GestGarage.this, InfoActivity.class);
			startActivity(intentInfo);
			overridePendingTransition(R.anim.activityfadein, R.anim.activityfadeout);
			return true;
	    default:
		return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK answer whose data string equals "update", ignoring case, acts. For the
		// options screen it makes Scheduler recalculate all deadline information.
		if (requestCode == request_code_options && resultCode == RESULT_OK && data != null){
			if (data.getDataString().equalsIgnoreCase("update")){
				new Scheduler(this).SetAllDeadlineInfo();
			}
		}
		
		if ((requestCode ==request_code_main || requestCode ==request_code_car || requestCode ==request_code_doc) 
				&& resultCode == RESULT_OK && data != null){
			if (data.getDataString().equalsIgnoreCase("update")){
				// Clicking is enabled again here because onTouchSpinner disables it when no cars
				// were loaded.
				spinnerCar.setClickable(true);
				new GetCarsNameTask().execute((Object[]) null);
			}
		}
		
		// Any return from the Garage screen refreshes the selected car, whether the user saved or
		// cancelled, so new or edited records appear.
		if (requestCode == request_code_garage)
		{
			RefreshCurrentCarInfo((String) spinnerCar.getItemAtPosition(spinnerCar.getSelectedItemPosition()), true);
		}
	}

	//IMPOSTA L'HEIGHT DELLE LIST VIEW MANUTENZIONE  PER VISUALIZZARE SEMPRE TUTTI I DATI
	public static int getItemHeightofListView( ListView listView  ) {

		// Builds the first row from the adapter, measures it without size limits and returns its
		// natural height, so the adapter must hold at least one item. Callers multiply this height
		// by their row count: three rows of 40 pixels give a list 120 pixels tall.
		ListAdapter mAdapter = listView.getAdapter(); 

		View childView = mAdapter.getView( 0, null, listView ); 
		childView.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		return childView.getMeasuredHeight();   
	}
	
	//EVENT HANDLER
	public View.OnTouchListener onTouchSpinner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			// With no cars loaded, a touch disables the spinner and opens the car screen in
			// first-run mode. It also marks this screen's own result as OK with "update".
			// Returning false leaves the touch to the spinner's normal handling.
			if (adapter == null || adapter.getCount() == 0){
				spinnerCar.setClickable(false);
				Intent intentGestCar = new Intent(GestGarage.this, GestCarActivity.class);
        		intentGestCar.putExtra("firstRun", true);
				startActivityForResult(intentGestCar, request_code_car);
				data.setData(Uri.parse("update"));
				setResult(RESULT_OK, data);
			}
			return false;
		}
	};

	//EVENT HANDLER
	public AdapterView.OnItemSelectedListener onItemSelectedSpinner = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
		{		
			try{			
				// The position indexes the car-name adapter. The same position is saved as a
				// string under "selection" so that GetCarsNameTask can restore it on the next
				// load. An exception is only printed, and if it comes from the refresh the save is
				// skipped.
				if (adapter != null)
				{
					RefreshCurrentCarInfo(adapter.getItem(position).toString(), true);
				}
				
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GestGarage.this).edit();
				editor.putString("selection", Integer.toString(position));
				editor.commit();
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) { }
	};

	private void GestAddDataView()
	{
		// With no cars it only shows an alert. Otherwise it opens Garage in create mode with an
		// empty date and the current car's ID, which relies on GetCurrentCarInfoTask having set
		// currentCar. The answer comes back under request_code_garage.
		if (adapter == null || adapter.getCount() == 0)
		{
			AlertDialog.Builder builderPitFail = new AlertDialog.Builder(this);
			builderPitFail.setTitle(R.string.mancanza_car);
	        builderPitFail.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	 return;
	            }
	        });
	        builderPitFail.show();
		}
		else
		{
			Intent _Garage = new Intent(this, Garage.class);
			_Garage.putExtra("isEditMode", false);
			_Garage.putExtra("car", currentCar.ID);
			_Garage.putExtra("date", "");
			startActivityForResult(_Garage, request_code_garage);		
		}
	}
	
	private void GestEditDataView(GarageData objData)
	{
		if (objData == null) return;
		else
		{			
			// Edit mode passes the record twice: its date as an extra, and the whole GarageData
			// serialized under "garageData". It also passes the current car ID.
			Intent _Garage = new Intent(this, Garage.class);
			_Garage.putExtra("isEditMode", true);
			_Garage.putExtra("car", currentCar.ID);
			_Garage.putExtra("date", objData.date);
			
			Bundle b = new Bundle();
			b.putSerializable("garageData", objData);
			_Garage.putExtras(b);
			
			startActivityForResult(_Garage, request_code_garage);
		}
	}
	
	private void RefreshCurrentCarInfo(String currentItem, boolean requestUpdate)
	{
		// requestUpdate is not read. Each call starts a GetCurrentCarInfoTask for the given car
		// name, and that task later reloads the entries.
		new GetCurrentCarInfoTask().execute(currentItem);		
	}
	
	//EVENT HANDLER
	private View.OnClickListener AddDataListener  = new View.OnClickListener() {
		public void onClick(View v) {
				GestAddDataView();
		}
	};

    private View.OnClickListener FiltroClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Builds a dialog of six checkboxes preset from the static filter flags. Closing the
			// dialog without confirming leaves the flags unchanged.
			LayoutInflater layoutinflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View viewFiltro = layoutinflater.inflate(R.layout.filtro_categorie, null);
			
			final CheckBox chkGomme = (CheckBox)viewFiltro.findViewById(R.id.chkGomme);
			final CheckBox chkOlio = (CheckBox)viewFiltro.findViewById(R.id.chkOlio);
			final CheckBox chkBatteria = (CheckBox)viewFiltro.findViewById(R.id.chkBatteria);
			final CheckBox chkAltro = (CheckBox)viewFiltro.findViewById(R.id.chkAltro);
			final CheckBox chkLuci = (CheckBox)viewFiltro.findViewById(R.id.chkLuci);
			final CheckBox chkFreni = (CheckBox)viewFiltro.findViewById(R.id.chkFreni);
			
			chkGomme.setChecked(filtroGomme);
			chkBatteria.setChecked(filtroBatteria);
			chkOlio.setChecked(filtroOlio);
			chkAltro.setChecked(filtroAltro);
			chkLuci.setChecked(filtroLuci);
			chkFreni.setChecked(filtroFreni);
			
			AlertDialog.Builder filtroDialog = new AlertDialog.Builder(GestGarage.this);
			filtroDialog.setView(viewFiltro);
			filtroDialog.setTitle(R.string.filtroCategoria);
			
			filtroDialog.setPositiveButton(R.string.buttonConferma,new DialogInterface.OnClickListener() 
			{
			    // variato belongs to this listener, which is created once per dialog. It turns
			    // true if any checkbox differs from its flag. Example: the user unchecks only the
			    // battery box, so filtroBatteria becomes false, variato turns true and the list
			    // reloads. Confirming with no change skips the reload.
			    Boolean variato = false;
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if (filtroBatteria != chkBatteria.isChecked())
						variato = true;
					
					filtroBatteria = chkBatteria.isChecked();
					
					if (filtroOlio != chkOlio.isChecked())
						variato = true;
					filtroOlio = chkOlio.isChecked();
					
					if (filtroGomme != chkGomme.isChecked())
						variato = true;
					filtroGomme = chkGomme.isChecked();
					
					if (filtroAltro != chkAltro.isChecked())
						variato = true;
					filtroAltro = chkAltro.isChecked();
					
					if (filtroLuci != chkLuci.isChecked())
						variato = true;
					filtroLuci = chkLuci.isChecked();
					
					if (filtroFreni != chkFreni.isChecked())
						variato = true;
					filtroFreni = chkFreni.isChecked();
					// Besides a change, the reload also requires the selected position to be below
					// the spinner's item count.
					if (variato && spinnerCar.getCount() > spinnerCar.getSelectedItemPosition())
					{
						RefreshCurrentCarInfo((String) spinnerCar.getItemAtPosition(spinnerCar.getSelectedItemPosition()), true);
					}					
				}
			});
			
			filtroDialog.show();
		}
	};

    private CompoundButton.OnCheckedChangeListener AttivaFiltroListener = new CompoundButton.OnCheckedChangeListener()
    {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			// Both states reload the selected car, because GetCurrentCarDateTask checks
			// toggleFiltro at load time to decide whether the flags apply. The filter button can
			// be used only while the toggle is on.
			if (toggleFiltro.isChecked())
			{
				btnFiltro.setEnabled(true);
				if (spinnerCar.getCount() > spinnerCar.getSelectedItemPosition())
				{
					RefreshCurrentCarInfo((String) spinnerCar.getItemAtPosition(spinnerCar.getSelectedItemPosition()),true);
				}
			}
			else
			{
				btnFiltro.setEnabled(false);
                if (spinnerCar.getCount() > spinnerCar.getSelectedItemPosition())
                {
                    RefreshCurrentCarInfo((String) spinnerCar.getItemAtPosition(spinnerCar.getSelectedItemPosition()),true);
                }
			}
		}
    };

    AdapterView.OnItemClickListener viewDataListener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// trovatoItem turns true once any category group or the note is shown, and the summary
			// dialog opens only then. A record with no flags set and an empty note therefore opens
			// nothing.
			Boolean trovatoItem = false;
			
			LayoutInflater layoutinflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View viewRiepilogo = layoutinflater.inflate(R.layout.riepilogo_manutenzione, null);

			ListView lstOlio = (ListView)viewRiepilogo.findViewById(R.id.lstOlio);
			TableRow rowOlio = (TableRow)viewRiepilogo.findViewById(R.id.separatorOlio);
			
			ListView lstBatteria = (ListView)viewRiepilogo.findViewById(R.id.lstBatteria);
			TableRow rowBatteria = (TableRow)viewRiepilogo.findViewById(R.id.separatorBatteria);
			
			ListView lstGomme = (ListView)viewRiepilogo.findViewById(R.id.lstGomme);
			TableRow rowGomme = (TableRow)viewRiepilogo.findViewById(R.id.separatorGomme);
			
			ListView lstFreni = (ListView)viewRiepilogo.findViewById(R.id.lstFreni);
			TableRow rowFreni = (TableRow)viewRiepilogo.findViewById(R.id.separatorFreni);

			ListView lstLuci = (ListView)viewRiepilogo.findViewById(R.id.lstLuci);
			TableRow rowLuci = (TableRow)viewRiepilogo.findViewById(R.id.separatorLuci);

			ListView lstAltro = (ListView)viewRiepilogo.findViewById(R.id.lstAltro);
			TableRow rowAltro = (TableRow)viewRiepilogo.findViewById(R.id.separatorAltro);
			
			TextView txtNote = (TextView)viewRiepilogo.findViewById(R.id.listaNote);
			
			// The entry text is split into lookup keys: its first ten characters, and the float
			// parsed from character 19 onward. A comma there is turned into a dot first so that a
			// decimal comma parses. The record is read on the UI thread, and a null record shows
			// nothing.
			GarageData objData = objds.GetCarGarage(currentCar.ID, 
												   adapterDate.getItem(position).toString().substring(0,10), 
												   Float.parseFloat(adapterDate.getItem(position).toString().substring(19).replace(",",".")));
					
			if (objData != null){
				
				ArrayAdapter<String> tmpAdapter;
				
				//OLIO
				ArrayList<String> listaManutenzione = new ArrayList<String>();  		
  		
				// Every category follows the same pattern. If none of its flags is set, its list
				// and separator row are hidden. Otherwise one dash-prefixed line is added per set
				// flag, the lines are bound, and the list height is set to line count times
				// measured row height: two lines of 48 pixels give 96.
				if (!(objData.cambioOlio || objData.rabboccoOlio || objData.liquidoRefrigerante || objData.cinghie)){
					lstOlio.setVisibility(View.GONE);
					rowOlio.setVisibility(View.GONE);
				}
				else{	  			  			
					lstOlio.setVisibility(View.VISIBLE);
					rowOlio.setVisibility(View.VISIBLE);
		              
					trovatoItem = true;
					if (objData.cambioOlio)
						listaManutenzione.add("- "+GestGarage.this.getString(R.string.cambioOlio));
					if (objData.rabboccoOlio)
						listaManutenzione.add("- "+GestGarage.this.getString(R.string.rabboccoOlio));
					if (objData.liquidoRefrigerante)
						listaManutenzione.add("- "+GestGarage.this.getString(R.string.liquidoRefrigerante));
					if (objData.cinghie)
						listaManutenzione.add("- "+GestGarage.this.getString(R.string.cinghia));
					tmpAdapter = new ArrayAdapter<String>(GestGarage.this, R.layout.custom_simple_list, listaManutenzione.toArray(new String[listaManutenzione.size()]));
					lstOlio.setAdapter(tmpAdapter);
		            	  
					ViewGroup.LayoutParams params = lstOlio.getLayoutParams();
					params.height = listaManutenzione.size() * getItemHeightofListView(lstOlio);
					lstOlio.setLayoutParams(params);	              	  
				}
				
				//BATTERIA
				ArrayList<String> listaBatteria = new ArrayList<String>();  		   		
  		
				if (!(objData.cambioBatteria || objData.ricaricaBatteria)){
					lstBatteria.setVisibility(View.GONE);
					rowBatteria.setVisibility(View.GONE);
				}
				else{	  			  			
					lstBatteria.setVisibility(View.VISIBLE);
					rowBatteria.setVisibility(View.VISIBLE);
		              
					trovatoItem = true;
					if (objData.cambioBatteria)
						listaBatteria.add("- "+GestGarage.this.getString(R.string.cambioBatteria));
					if (objData.ricaricaBatteria)
						listaBatteria.add("- "+GestGarage.this.getString(R.string.ricaricaBatteria));	              	  
					tmpAdapter = new ArrayAdapter<String>(GestGarage.this, R.layout.custom_simple_list, listaBatteria.toArray(new String[listaBatteria.size()]));
					lstBatteria.setAdapter(tmpAdapter);
		            	  
					ViewGroup.LayoutParams params = lstBatteria.getLayoutParams();
					params.height = listaBatteria.size() * getItemHeightofListView(lstBatteria);
					lstBatteria.setLayoutParams(params);	              	  
				}
				
				//GOMME
				ArrayList<String> listaGomme = new ArrayList<String>();

				if (!(objData.gommaAntDes || objData.gommaAntSin || objData.gommaPosSin || objData.gommaPosDes || objData.gonfiaGomme)){
					lstGomme.setVisibility(View.GONE);
					rowGomme.setVisibility(View.GONE);					
				}
				else{	  			  			
					lstGomme.setVisibility(View.VISIBLE);
					rowGomme.setVisibility(View.VISIBLE);					
					trovatoItem = true;
	              	  
					String stag; // stringa per indicare una gomma nuova o usata.
					String str;
					
					int gomme;			
					// One type string, termico or standard, is shared by all four tyre lines. A
					// gonfiaggio line, if present, comes before them.
					if (objData.gommeTermiche)
						gomme = R.string.termico;
					else
						gomme = R.string.standard;
	              	  
					if (objData.gonfiaGomme)
					{
						listaGomme.add("- "+GestGarage.this.getString(R.string.gonfiaggio));
					}
	              	
					// Each tyre line joins the pneumatico, type and position strings with spaces
					// and ends with the nuovo or usato string in brackets. That choice depends on
					// the tyre's own Nuova flag.
					if (objData.gommaAntDes)
					{
						if (objData.gommaAntDesNuova)
							stag = "("+GestGarage.this.getString(R.string.nuovo)+")";
						else
							stag = "("+GestGarage.this.getString(R.string.usato)+")";
	              			  
						str = GestGarage.this.getString(R.string.pneumatico)+" "
								+GestGarage.this.getString(gomme)+" "+GestGarage.this.getString(R.string.antDes)+
								" "+stag;
						listaGomme.add("- "+str);
					}             	  
					if (objData.gommaAntSin)
					{
						if (objData.gommaAntSinNuova)
							stag = "("+GestGarage.this.getString(R.string.nuovo)+")";
						else
							stag = "("+GestGarage.this.getString(R.string.usato)+")";
	              			  
						str = GestGarage.this.getString(R.string.pneumatico)+" "
								+GestGarage.this.getString(gomme)+" "+GestGarage.this.getString(R.string.antSin)+
								" "+stag;
						listaGomme.add("- "+str);
					}             	  
               	  
					if (objData.gommaPosDes)
					{
						if (objData.gommaPosDesNuova)
							stag = "("+GestGarage.this.getString(R.string.nuovo)+")";
						else
							stag = "("+GestGarage.this.getString(R.string.usato)+")";
	              			  
						str = GestGarage.this.getString(R.string.pneumatico)+" "
								+GestGarage.this.getString(gomme)+" "+GestGarage.this.getString(R.string.posDes)+
								" "+stag;
						listaGomme.add("- "+str);
					}             	             	  
             	  
					if (objData.gommaPosSin)
					{
						if (objData.gommaPosSinNuova)
							stag = "("+GestGarage.this.getString(R.string.nuovo)+")";
						else
							stag = "("+GestGarage.this.getString(R.string.usato)+")";
	              			  
						str = GestGarage.this.getString(R.string.pneumatico)+" "
								+GestGarage.this.getString(gomme)+" "+GestGarage.this.getString(R.string.posSin)+
								" "+stag;
						listaGomme.add("- "+str);
					}             	              	               	  

					tmpAdapter = new ArrayAdapter<String>(GestGarage.this, R.layout.custom_simple_list, listaGomme.toArray(new String[listaGomme.size()]));
					lstGomme.setAdapter(tmpAdapter);
		            	  
					ViewGroup.LayoutParams params = lstGomme.getLayoutParams();
					params.height = listaGomme.size() * getItemHeightofListView(lstGomme);
					lstGomme.setLayoutParams(params);	              	  
				}
	               
				//FRENI
				ArrayList<String> listaFreni = new ArrayList<String>();

				if (!(objData.pastiglieFreni || objData.liquidoFreni)){
					lstFreni.setVisibility(View.GONE);
					rowFreni.setVisibility(View.GONE);					
				}
				else{	  			  			
					lstFreni.setVisibility(View.VISIBLE);
					rowFreni.setVisibility(View.VISIBLE);					
					trovatoItem = true;
					if (objData.pastiglieFreni)
						listaFreni.add("- "+GestGarage.this.getString(R.string.pastiglieFreni));
					if (objData.liquidoFreni)
						listaFreni.add("- "+GestGarage.this.getString(R.string.liquidoFreni));	              	            	          	               				
					tmpAdapter = new ArrayAdapter<String>(GestGarage.this, R.layout.custom_simple_list, listaFreni.toArray(new String[listaFreni.size()]));
					lstFreni.setAdapter(tmpAdapter);
		              	  
					ViewGroup.LayoutParams params = lstFreni.getLayoutParams();
					params.height = listaFreni.size() * getItemHeightofListView(lstFreni);
					lstFreni.setLayoutParams(params);	              	  
				}
	               
				//LUCI
				ArrayList<String> listaLuci = new ArrayList<String>();

				// Eleven light flags open this group. Lines are added in a fixed order: the four
				// fanale flags, then the four _Pos flags, then abbaglianti, freni and nebbia.
				if (!(objData.luceAbbaglianti || objData.luceAntDes || objData.luceAntDes_Pos || objData.luceAntSin || objData.luceAntSin_Pos || objData.luceFreni || objData.luceNebbia || objData.lucePosDes || objData.lucePosDes_Pos || objData.lucePosSin || objData.lucePosSin_Pos)){
					lstLuci.setVisibility(View.GONE);
					rowLuci.setVisibility(View.GONE);					
				}
				else{	  			  			
					lstLuci.setVisibility(View.VISIBLE);
					rowLuci.setVisibility(View.VISIBLE);					
					trovatoItem = true;
					if (objData.luceAntDes)
						listaLuci.add("- "+GestGarage.this.getString(R.string.fanaleAntDes));
					if (objData.luceAntSin)
						listaLuci.add("- "+GestGarage.this.getString(R.string.fanaleAntSin));
					if (objData.lucePosDes)
						listaLuci.add("- "+GestGarage.this.getString(R.string.fanalePosDes));
					if (objData.lucePosSin)
						listaLuci.add("- "+GestGarage.this.getString(R.string.fanalePosSin));
					
					if (objData.luceAntDes_Pos)
						listaLuci.add("- "+GestGarage.this.getString(R.string.fanaleAntDesPos));
					if (objData.luceAntSin_Pos)
						listaLuci.add("- "+GestGarage.this.getString(R.string.fanaleAntSinPos));
					if (objData.lucePosDes_Pos)
						listaLuci.add("- "+GestGarage.this.getString(R.string.fanalePosDesPos));
					if (objData.lucePosSin_Pos)
						listaLuci.add("- "+GestGarage.this.getString(R.string.fanalePosSinPos));
					
					if (objData.luceAbbaglianti)
						listaLuci.add("- "+GestGarage.this.getString(R.string.luciAbbaglianti));
					if (objData.luceFreni)
						listaLuci.add("- "+GestGarage.this.getString(R.string.luciFreni));
					if (objData.luceNebbia)
						listaLuci.add("- "+GestGarage.this.getString(R.string.luciNebbia));	              	            	          	               				
					tmpAdapter = new ArrayAdapter<String>(GestGarage.this, R.layout.custom_simple_list, listaLuci.toArray(new String[listaLuci.size()]));
					lstLuci.setAdapter(tmpAdapter);
		              	  
					ViewGroup.LayoutParams params = lstLuci.getLayoutParams();
					params.height = listaLuci.size() * getItemHeightofListView(lstLuci);
					lstLuci.setLayoutParams(params);	              	  
				}	              
   			  
				//ALTRO
				ArrayList<String> listaAltro = new ArrayList<String>();  		
  		
				if (!(objData.filtro || objData.liquidoClima)){
					lstAltro.setVisibility(View.GONE);
					rowAltro.setVisibility(View.GONE);					
				}
				else{
					lstAltro.setVisibility(View.VISIBLE);
					rowAltro.setVisibility(View.VISIBLE);					

					trovatoItem = true;
					if (objData.filtro)
						listaAltro.add("- "+GestGarage.this.getString(R.string.filtroPolline));
					if (objData.liquidoClima)
						listaAltro.add("- "+GestGarage.this.getString(R.string.liquidoClima));
				   		  			  			              
					tmpAdapter = new ArrayAdapter<String>(GestGarage.this, R.layout.custom_simple_list, listaAltro.toArray(new String[listaAltro.size()]));
					lstAltro.setAdapter(tmpAdapter);

					ViewGroup.LayoutParams params = lstAltro.getLayoutParams();
					params.height = listaAltro.size() * getItemHeightofListView(lstAltro);
					lstAltro.setLayoutParams(params);	              	  
				}			  			    	  			  			

				//NOTE
				if (objData.note.length() > 0){
					// A note counts as content on its own, so a record whose only content is a
					// note still opens the dialog. note must be non-null for the length check
					// above.
					txtNote.setVisibility(View.VISIBLE);
					trovatoItem = true;
					txtNote.setText(objData.note);
				}
				else
					txtNote.setVisibility(View.GONE);
				
				if (trovatoItem){
					AlertDialog.Builder riepilogoDialog = new AlertDialog.Builder(GestGarage.this);
					riepilogoDialog.setView(viewRiepilogo);
					riepilogoDialog.setTitle(R.string.interventi);
					riepilogoDialog.setPositiveButton(R.string.buttonChiudi, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which){ return;}
					});			
					riepilogoDialog.show();
				}
			}
		}
	};

    AdapterView.OnItemLongClickListener viewDataLongListener = new AdapterView.OnItemLongClickListener()
    {
		// Uses the same key split and lookup as the short click. Returning true consumes the long
		// press, so the summary does not open as well.
		public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) 
		{
			GarageData objData = objds.GetCarGarage(currentCar.ID, 
													adapterDate.getItem(position).toString().substring(0,10), 
													Float.parseFloat(adapterDate.getItem(position).toString().substring(19).replace(",",".")));
			
			if (objData != null)
			{
				GestEditDataView(objData);				
			}
			
			return true;	
		}
	};

	//ASYNCRONOUS CLASSES	
    private class GetCarsNameTask extends AsyncTask<Object, Object, String[]>
	{
		/**
		 * Shown before the database read and dismissed in onPostExecute once the spinner has its
		 * adapter. The dialog can be cancelled, which only hides it and does not stop the task.
		 */
		ProgressDialog progDialog;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			progDialog = new ProgressDialog(GestGarage.this);
		    progDialog.setMessage(getString(R.string.caricamentoVeicoli));
		    progDialog.setIndeterminate(false);
		    progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    progDialog.setCancelable(true);
		    progDialog.show();
		}
	
		@Override
		protected String[] doInBackground(Object... params) 
		{
			// GetAllCar runs off the UI thread. The names it returns become the spinner items, and
			// a null return is handled in onPostExecute.
			return objds.GetAllCar();
		}
	
		@Override
		protected void onPostExecute(String[] result) 
		{
			super.onPostExecute(result);
            if (result != null) {
                // A null result leaves the adapter field as it was, so the spinner gets any
                // earlier adapter again. Both a null and an empty result show the car_bn
                // placeholder picture.
                adapter = new ArrayAdapter<String>(GestGarage.this, android.R.layout.simple_spinner_item, result);
                if (result.length > 0) {
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                }
                else {
                    imageIconGarage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageIconGarage.setImageResource(R.drawable.car_bn);
                }
            }
            else {
                imageIconGarage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageIconGarage.setImageResource(R.drawable.car_bn);
            }
            spinnerCar.setAdapter(adapter);
		    progDialog.dismiss();
			
		    if (result != null)
			{
				// The saved position is restored only when it lies inside the new list. With no
				// saved value the default "999" skips restoring unless there are more than 999
				// cars. Example: with three cars a saved "1" selects the second car, while a saved
				// "5" is ignored. Parse errors are swallowed.
				SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(GestGarage.this);
				try{
					if (result.length > Integer.parseInt(myPrefs.getString("selection", "999")))
						spinnerCar.setSelection(Integer.parseInt(myPrefs.getString("selection", "0")), true);
				}catch(Exception ex) { }
			} 
		}
	}
	
    /**
     * Loads the entries for a car ID into lstDate under a progress dialog, and applies the
     * category filter first when the toggle is on.
     */
    private class GetCurrentCarDateTask extends AsyncTask<Object, Object, String[]>
	{
		ProgressDialog progDialog;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			progDialog = new ProgressDialog(GestGarage.this);
		    progDialog.setMessage(getString(R.string.caricamento));
		    progDialog.setIndeterminate(false);
		    progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    progDialog.setCancelable(true);
		    progDialog.show();
		}
	
		@Override
		protected String[] doInBackground(Object... params) 
		{
			// Any database exception is logged and turned into a null result. onPostExecute then
			// skips the list update and only dismisses the progress dialog.
			String[] result = null;
			try 
			{
				result = objds.GetCarDateGarage(params[0].toString());
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();	
			}
			
			return result;
		}
	
		@Override
		protected void onPostExecute(String[] result) 
		{
			super.onPostExecute(result);
			List<String> lista = new ArrayList<String>();
			GarageData objData;
			String data;
			if (result != null) 
			{
				super.onPostExecute(result);

				// With the toggle on, each entry's record is read again on the UI thread. The
				// entry is kept if at least one enabled category has a flag set. Example: only
				// filtroOlio is on and a record has only cambioBatteria set; every check fails, so
				// the entry is dropped.
				if (toggleFiltro.isChecked()){
					for (int i=0; i < result.length; i++){
						data = result[i];
		  			
						Boolean isAdd = false;
						objData = objds.GetCarGarage(currentCar.ID, data.substring(0,10), Float.parseFloat(data.substring(19).replace(",",".")));
		  			
						if (filtroBatteria)
							if (objData.ricaricaBatteria || objData.cambioBatteria)
								isAdd = true;
		  			
						if (filtroOlio)
							if (objData.cambioOlio || objData.rabboccoOlio || objData.liquidoRefrigerante || objData.cinghie)
								isAdd = true;
		  			
						if (filtroGomme)
							if (objData.gommaAntDes || objData.gommaAntSin || objData.gommaPosDes || objData.gommaPosSin || objData.gonfiaGomme)
								isAdd = true;
		  			
						if (filtroFreni)
							if (objData.pastiglieFreni || objData.liquidoFreni)
								isAdd = true;
		  			
						if (filtroLuci)
							if (objData.luceAbbaglianti || objData.luceAntDes || objData.luceAntDes_Pos || objData.luceAntSin || objData.luceAntSin_Pos || objData.luceFreni || objData.luceNebbia || objData.lucePosDes || objData.lucePosDes_Pos || objData.lucePosSin || objData.lucePosSin_Pos)
								isAdd= true;
		  			
						if (filtroAltro)
							if (objData.filtro || objData.liquidoClima)
								isAdd = true;
		  			
						if (isAdd)
							lista.add(data);
					}
					// toArray gets an array one element shorter than the list, so it allocates a
					// new array of full size and every kept entry is returned.
					if (lista.size() == 0)
						result = new String[]{};
					else
						result = lista.toArray(new String[lista.size()-1]);
				}
				
				// adapterDate is replaced on every load so that later clicks index the entries the
				// list now shows.
				adapterDate = new ArrayAdapter<String>(GestGarage.this, R.layout.custom_simple_list, result);
				if (adapterDate != null)
					lstDate.setAdapter(adapterDate);
				else
					lstDate.setAdapter(null);
				
				// The list height is fixed at 50 pixels per entry, so four entries make it 200
				// pixels tall and zero entries collapse it.
				ViewGroup.LayoutParams params = lstDate.getLayoutParams();
				params.height = result.length * 50;
				lstDate.setLayoutParams(params);           		
			}			
			progDialog.dismiss();
		}
	}

    private class GetCurrentCarInfoTask extends AsyncTask<Object, Object, CarData>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		/**
		 * Looks the car up by its spinner name. Any exception becomes null, and a null result
		 * leaves currentCar, the picture and the list unchanged.
		 */
		@Override
		protected CarData doInBackground(Object... params) 
		{
			CarData data = null;
			
			try 
			{
				data = objds.GetCarInfo(params[0].toString());
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();	
			}
			return data;
		}

		@Override
		protected void onPostExecute(CarData result) 
		{
			super.onPostExecute(result);
			if (result != null)
			{
				// currentCar is replaced before GetCurrentCarDateTask starts, because that task's
				// filter loop and the click handlers read its ID.
				currentCar = result;
				try
				{
					// A stored photo path whose file exists is decoded and scaled. A missing path
					// or file falls back to the drawable named by the lowercased icon. Any
					// exception, such as from a null icon, shows the default car drawable.
					if (currentCar.image != null)
					{
						if (new File(currentCar.image).exists())
						{
							imageIconGarage.setScaleType(ImageView.ScaleType.FIT_CENTER);
							_SetScaledImage(currentCar.image);
						}
						else
						{
							imageIconGarage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							imageIconGarage.setImageResource(getResources().getIdentifier(currentCar.icon.toLowerCase(), "drawable", getPackageName()));
						}
					}
					else
					{
						imageIconGarage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						imageIconGarage.setImageResource(getResources().getIdentifier(currentCar.icon.toLowerCase(), "drawable", getPackageName()));
					}
				}
				catch (Exception ex)
				{
					imageIconGarage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    		imageIconGarage.setImageResource(R.drawable.car);
				}
				new GetCurrentCarDateTask().execute(currentCar.ID);
			}
		}
	}

	private void _SetScaledImage(String pathImage)
	{
	    // Get the dimensions of the bitmap
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    // The first decode only reads the size, so no pixels are loaded. inSampleSize is the width
	    // divided by 80, which the decoder rounds down to a power of two; values below 1 count as
	    // 1. Example: a photo 2400 pixels wide gives 30 and is decoded at a factor of 16, so 150
	    // pixels wide. A photo 60 pixels wide gives 0 and is decoded at full size.
	    bmOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathImage, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int scaleFactor = 0;
	    // Determine how much to scale down the image
	    scaleFactor = (photoW / 80);
	    
	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;
	    
        Bitmap bitmap = BitmapFactory.decodeFile(pathImage, bmOptions);
        
        // The decoded bitmap is rotated by the EXIF angle, with filtering, so that a photo taken
        // sideways shows upright. An angle of 0 keeps the bitmap as decoded.
        int rotate = GetPhotoRotation(pathImage);
        if (rotate > 0) 
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(), matrix,true);
        }
        
        imageIconGarage.setImageBitmap(bitmap);
	}
	
	/**
	 * Compares the orientation tag as text with the string form of each rotate constant and
	 * returns 90, 180 or 270 on a match. Any other value, a missing tag, a null path, a missing
	 * file or an IOException returns 0. Mirrored orientations never match.
	 */
	private int GetPhotoRotation(String photoPath)
    {
        int rotation = 0;

        if (photoPath != null)
        {
            try
            {
                File f = new File(photoPath);
                if (f.exists()) {

                    ExifInterface ei = new ExifInterface(f.getAbsolutePath());
                    String orientString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);

                    if ((""+ExifInterface.ORIENTATION_ROTATE_90).equals(orientString))
                        rotation = 90;
                    
                    if ((""+ExifInterface.ORIENTATION_ROTATE_180).equals(orientString))
                        rotation = 180;
                    
                    if ((""+ExifInterface.ORIENTATION_ROTATE_270).equals(orientString))
                        rotation = 270;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return rotation;
    }
}
