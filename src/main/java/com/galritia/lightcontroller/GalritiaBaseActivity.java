package com.galritia.lightcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Registers each instance in the shared activity list on create and removes it on destroy, so the
 * list holds the live subclasses.
 */
public class GalritiaBaseActivity extends Activity {
	
	private String TAG = "GalritiaBaseActivity";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GalritiaApplication.getActivityList().add(this);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG,"onDestroy:"+GalritiaApplication.getActivityList().size());
		// Removes this instance, so the list holds the live activities; an empty list is left
		// alone.
		if (GalritiaApplication.getActivityList().size() == 1) {
			Log.i(TAG, "exit_app");
			GalritiaApplication.getActivityList().remove(this);
		} else if (GalritiaApplication.getActivityList().size()>1) {
			GalritiaApplication.getActivityList().remove(this);
		}
		
		super.onDestroy();
	}
	
}
