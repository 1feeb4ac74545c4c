package com.sylatia.respeed;

import android.app.Application;

/**
 * The application; keeps itself as the instance that BleDevice and the database read their
 * context from.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
