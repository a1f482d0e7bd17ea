/*
 * Settings screen built from the options layout, with two actions. Backup copies the app's
 * database file to dbCarManagement at the external storage root, and restore copies that file back
 * over the live database. The calling activity learns what happened through the shared result
 * intent: "update" when any preference changes while the screen is resumed, and "restore" after a
 * restore attempt, which also sets isRestore and closes the screen.
 */
package com.apps.carmanager.utility;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apps.carmanager.R;
import com.apps.carmanager.data.DatabaseConstants;
import com.devspark.sidenavigation.ISideNavigationCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class Preferences extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener {
	
	/**
	 * A single result intent shared by both paths; whichever sets its data last decides what the
	 * caller receives.
	 */
	Intent data = new Intent();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.options);
		
		_InitializeSlideMenu();
		
		Preference buttonSalva = findPreference("buttonBackup");
		// The summary shows the full path the backup is written to.
		buttonSalva.setSummary(getBaseContext().getString(R.string.descSalvataggio) + Environment.getExternalStorageDirectory().getAbsolutePath() +"/dbCarManagement");
		buttonSalva.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference) {
				try {
					File sd = Environment.getExternalStorageDirectory();

					// When storage is not writable, the nessunaSD toast is shown and nothing is
					// copied.
					if (sd.canWrite()) {
						// The live database is the file DatabaseConnector opens, under the
						// context's database path.
						String backupDBPath = "dbCarManagement";
						File currentDB = getDatabasePath(DatabaseConstants.DATABASE_NAME);
						File backupDB = new File(sd, backupDBPath);
						@SuppressWarnings("resource")
						FileChannel src = new FileInputStream(currentDB).getChannel();
						FileChannel dst = null;
						try {
							// Opening the output replaces any earlier backup; transferFrom copies
							// src.size() bytes starting at position 0.
							dst = new FileOutputStream(backupDB).getChannel();
							dst.transferFrom(src, 0, src.size());
						} finally {
							// The finally block closes both channels even if the copy throws.
							src.close();
							if (dst != null)
								dst.close();
						}
						Toast.makeText(getBaseContext(),R.string.salvataggio,Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(getBaseContext(),R.string.nessunaSD,Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) { Toast.makeText(getBaseContext(),R.string.SDinvalida,Toast.LENGTH_LONG).show(); }
				
				return true;
			}
		});
		
		
		Preference buttonRestore = findPreference("buttonRestore");
		buttonRestore.setSummary(getBaseContext().getString(R.string.descRipristino) + Environment.getExternalStorageDirectory().getAbsolutePath() +"/dbCarManagement");
		buttonRestore.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference) {
				String sdpath = Environment.getExternalStorageDirectory().getPath();

				try
				{
					File directory = new File(sdpath);
					InputStream myInputs = new FileInputStream(directory.getPath() +"/dbCarManagement");
					OutputStream myOutput = null;
					try
					{
						// The output (the file DatabaseConnector opens) is opened only once the
						// backup is open, so a missing backup leaves the live database as it is.
						myOutput = new FileOutputStream(getDatabasePath(DatabaseConstants.DATABASE_NAME));
						byte[] buffer = new byte[1024];
						int length;
						// read returns -1 at end of file, which ends the loop.
						while ((length = myInputs.read(buffer))>0)
						{
							myOutput.write(buffer, 0, length);
						}
						myOutput.flush();
					}
					finally
					{
						if (myOutput != null)
							myOutput.close();
						myInputs.close();
					}
					
					Toast.makeText(getBaseContext(),R.string.ripristino,Toast.LENGTH_LONG).show();
				}
				catch (FileNotFoundException e)
				{
					Toast.makeText(getBaseContext(),R.string.backupAssente,Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				catch (IOException e)
				{
					Toast.makeText(getBaseContext(),R.string.erroreRipristino,Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				
				// These steps run after success and after either caught failure, so the caller
				// always gets "restore" and isRestore is set.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Preferences.this).edit();
				editor.putBoolean("isRestore", true);
				editor.commit();
				
				data.setData(Uri.parse("restore"));
				setResult(RESULT_OK,data);
				// finish hands the result to the calling activity.
				Preferences.this.finish();
				
				return true;
			}
		});
	}
	
	private void _InitializeSlideMenu()
	{
		getSupportActionBar().setIcon(android.R.drawable.ic_menu_preferences);
		getSupportActionBar().setSubtitle(getString(R.string.menuitem_opzioni));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_restrict, menu); 
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button closes the screen; every item is reported as handled.
		if(item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	ISideNavigationCallback sideNavigationCallback = new ISideNavigationCallback() {
		@Override
		public void onSideNavigationItemClick(int itemId) {
		}   
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only while the screen is in the foreground, which is paired
		// with the removal in onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key)
	{
		// Any key change marks the result as "update".
		data.setData(Uri.parse("update"));
		setResult(RESULT_OK, data);
	}
	 
	

}
