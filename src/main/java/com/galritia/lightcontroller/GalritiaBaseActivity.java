package com.galritia.lightcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Registers each instance in the shared activity list on create and removes one entry on destroy,
 * so the list size tracks live subclasses.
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
		// Removes index 0, not this instance, so the list keeps only a count; an empty list is
		// left alone.
		if (GalritiaApplication.getActivityList().size() == 1) {
			Log.i(TAG, "exit_app");
			GalritiaApplication.getActivityList().remove(0);
		} else if (GalritiaApplication.getActivityList().size()>1) {
			GalritiaApplication.getActivityList().remove(0);
		}
		
		super.onDestroy();
	}
	
}
