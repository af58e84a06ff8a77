/*
 * Application class that adds nothing to AppController; onCreate only calls super.
 */
package com.tellenex;

import com.volley.AppController;

public class Platform extends AppController {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
