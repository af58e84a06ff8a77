/*
 * Acts as the launch screen. onCreate keeps the activity and its helpers in static fields, starts
 * a background IP lookup and takes the shared wake lock; after one second entryFunction decides
 * where to go. With no network it shows a toast and finishes. Otherwise it polls
 * ServerFunctions.isSessionValid about once a second for up to ten seconds. On the first valid
 * result, redirectToPage opens LandingPage for a logged-in user or LoginPage for anyone else. The
 * IP lookup stores the dial code for the reported country as the default country code.
 */
package com.tellenex;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;

import com.utils.ConnectionClass;
import com.utils.CustomActivity;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Splash extends CustomActivity{

	/**
	 * Static so the background task in intialize and the timers reach the current Splash; every
	 * onCreate overwrites it.
	 */
	public static CustomActivity activity;
	 static Functions function;
	 static SharePrefs sp;
	 public static String TAG = "AndroidRuntime";
	 public static String ADA = "adapter";
	 public static String HIST = "hist";
     public static boolean needed = true;
	 private static ConnectionClass cc;
	 private static ServerFunctions server;
	 /**
	  * Starts empty. The lookup first stores the response's country field here, then overwrites it
	  * with the dial code returned by getCountryDialCode.
	  */
	 public static String isoCountryCode = "";
	 // One wake lock and keyguard lock for the screens that call wake (Splash and LandingPage):
	 // each call holds them once more and releaseWake lets one hold go, so they end with the last.
	 private static PowerManager.WakeLock wl;
	 private static KeyguardManager.KeyguardLock mLock;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			activity = this; //Intializer
			loadTime = System.currentTimeMillis();
			// These statics must be assigned before intialize runs, because its background task
			// reads sp, function and cc.
			sp = new SharePrefs(activity);
			function = new Functions(activity);
			cc = new ConnectionClass(this);
			server = new ServerFunctions(this);
			
			setContentView(R.layout.splash);
			
			ApplicationClass.oncreateHelper(this, true);
			
			
			// Holds the splash layout on screen for about a second before entryFunction checks the
			// network and session.
			new CountDownTimer(1000,100){
				@Override
				public void onFinish() {
					entryFunction();
				}
				@Override
				public void onTick(long millisUntilFinished) {
				}
			}.start();
			
			intialize();
			wake(this);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the hold that wake took in onCreate; the keyguard comes back only when no other
		// screen still holds the lock.
		releaseWake();
	}

	long loadTime;
	/**
	 * Guards the redirect. The first valid session sets it false, so later ticks do nothing and
	 * onFinish skips the failure toast.
	 */
	boolean tobeloaded = true;
	
	void entryFunction(){
		if(Functions.isNetworkAvailable(activity) == false){
			function.showToast(R.string.internet_connection_not_available);
			finish();
		}
		else{
			
			// One tick fires at start and then about every second, so the session is checked
			// roughly ten times before onFinish gives up and closes the screen.
			new CountDownTimer(10000,1000){
				@Override
				public void onTick(long millisUntilFinished) {
					if(tobeloaded){
						boolean sessionValid = ServerFunctions.isSessionValid();
						ServerFunctions.isChatSessionValid();
						if(sessionValid == true){
							tobeloaded = false;
							redirectToPage();
						}
					}
				}
				@Override
				public void onFinish() {
					if(tobeloaded){
						function.showToast(R.string.unable_to_connect);
						activity.finish();
					}
				}
			}.start();
		}
	}
	
	
	void redirectToPage(){
		if(sp.isUserLoggedIn()){
			Intent intent = new Intent(activity,LandingPage.class);
			
			try {
				// getExtras() is null when Splash was started without extras; the exception is
				// swallowed and nothing is forwarded. The data string is passed on only if it
				// parses as a JSON object.
				String dataKey = getIntent().getExtras().getString("data");
				if(dataKey != null){
					JSONObject jobj = new JSONObject(dataKey);
					intent.putExtra("data", jobj.toString());
				}
			} catch (Exception e) {
			}
			
			int nav = 0;
			try {
				// getInt returns 0 for a missing key, so only a positive nav value reaches
				// LandingPage.
				nav = getIntent().getExtras().getInt("nav");
			} catch (Exception e) {
			}
			if(nav > 0){
				intent.putExtra("nav", nav);
			}
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			try {
				// A missing key gives false. With no extras at all, the exception skips this extra
				// entirely.
				intent.putExtra("isadmin", getIntent().getExtras().getBoolean("isadmin"));
			} catch (Exception e) {
			}
			
			activity.startActivity(intent);
			activity.finish();
		}
		else{
			Intent intent = new Intent(activity,LoginPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.finish();
		}
	}
	
	
private static void intialize(){
		
			new AsyncTask<Void, Void , String>(){
				@Override
				protected String doInBackground(Void... params) {
					String obj = null;
					try{
						String cityName = "";
						String state = "";
						String country = "";
						String location = "";
						
						// Runs on the task's worker thread. A null response skips all parsing, and
						// the task returns null.
						obj = cc.getData("http://ipinfo.io/json");
						String response = obj;
						
						if(obj == null){}
						else{
							// Error pages are detected on a normalised copy; the JSON is parsed from the raw response
							obj = obj.toLowerCase();
							obj = obj.replace(":", "");
							obj = obj.replace(" ", "");
							// A page whose text, lowercased with colons and spaces removed,
							// contains this marker counts as an error, and no country code is
							// stored.
							if(obj.contains("documenterrorsiteorpagenotfound")){
								obj = null;
							}
							else{
								JSONObject jobj = new JSONObject(response);

								// A response without a country field throws here; the outer catch
								// then stores nothing.
								isoCountryCode = jobj.getString("country");
								country = function.getCountryName(isoCountryCode);
								isoCountryCode = function.getCountryDialCode(isoCountryCode) ;
								sp.setDefaultCountryCode(isoCountryCode);

								// If city or region is missing, the fallback reverse-geocodes loc.
								// When only region was missing, cityName still holds the city
								// unless the geocoder result replaces it.
								try {
									cityName = jobj.getString("city");
									state = jobj.getString("region");
									
								} catch (Exception e) {

									try {
										location = jobj.getString("loc");

										// loc has the form "lat,lon"; for example "12.5,-3.25"
										// splits into "12.5" and "-3.25". An empty geocoder result
										// throws at get(0), and the catch keeps whatever city and
										// state already hold.
										String[] temp = location.split(",");
										String latitude = temp [0];
							            String longitude = temp [1];

							            Geocoder geocoder;
							    		List<Address> addresses;
							    		geocoder = new Geocoder(activity, Locale.getDefault());
							    		addresses = geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
							    		addresses.get(0).getAddressLine(0);
							    		cityName = addresses.get(0).getLocality();
							    		state = addresses.get(0).getAdminArea();
							    		addresses.get(0).getCountryName();
							    		addresses.get(0).getPostalCode();
							    		addresses.get(0).getFeatureName();

									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}

								String locationData = "";
								if(cityName != null && !cityName.equals("") && !cityName.equals("null")){
									locationData += cityName;
								}
								if(state != null && !state.equals("") && !state.equals("null")){
									locationData += " " + state;
								}
								if(country != null && !country.equals("")){
									locationData += " " + country;
								}
								locationData.trim();
							}
						}

					}
					catch(Exception e){
						e.printStackTrace();
					}
					// Returns the normalised lowercase copy rather than the raw JSON, or null when
					// the fetch failed or the error marker matched.
					return obj;
				}
			}.execute();
	
	}

	 
	public static void wake(Context c){

		try{

			PowerManager pm = (PowerManager) c.getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);

			// The wake lock is created once and reused. acquire has no timeout, so each hold lasts
			// until a matching releaseWake.
			if (wl == null)
				wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");

			wl.acquire();

			KeyguardManager mKeyGuardManager = (KeyguardManager) c.getApplicationContext()
					.getSystemService(Context.KEYGUARD_SERVICE);

			if (mLock == null)
				mLock = mKeyGuardManager.newKeyguardLock("TAG");

			// The keyguard lock is also created once. The keyguard stays disabled until
			// releaseWake re-enables it after the last wake hold is released.
			mLock.disableKeyguard();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void releaseWake(){
		try{
			// If wake never ran, wl is null; the exception is only printed and the keyguard is
			// left as it was.
			wl.release();
			if (!wl.isHeld())
				mLock.reenableKeyguard();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
