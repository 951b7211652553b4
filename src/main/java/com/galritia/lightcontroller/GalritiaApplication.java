package com.galritia.lightcontroller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

/**
 * The app's Application: holds the shared activity list and the application context the database
 * opens with.
 */
public class GalritiaApplication extends Application {

	private static final ArrayList<Activity> activityList = new ArrayList<Activity>();
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// appContext is set only here, so getAppContext returns null until the application's
		// onCreate has run.
		appContext = getApplicationContext();
	}

	public static ArrayList<Activity> getActivityList() {
		return activityList;
	}

	public static Context getAppContext() {
		return appContext;
	}
}
