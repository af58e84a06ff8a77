/*
 * Does one round of background upkeep each time it is started, and returns no binder. It sets up
 * the prefs and server helpers and runs ApplicationClass.oncreateHelper. When LandingPage is not
 * active and the Settinglocation preference is on, it requests a location and checks it in through
 * the server. It then rebuilds the session if either the main or the chat session is invalid.
 * Finally it downloads up to two queued entries from LandingPage.downloadPP and stops itself; when
 * that empties the queue, it first waits three seconds and refreshes the recent chat list.
 */
package com.tellenex;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.utils.MyLocation;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.util.Timer;

public class TempService extends Service {
	
	ServerFunctions server;
	private MyLocation myLocation;
	private SharePrefs sp;
	public static Timer timer1 ;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		try {
			sp = new SharePrefs(getApplicationContext());
			server = new ServerFunctions(this);
			try {
				ApplicationClass.oncreateHelper(getApplicationContext(), false);
			} catch (Exception e1) {
				e1.printStackTrace();
			} 
			
			boolean checkInLocation = true;
			
			try {
				if(LandingPage.landingPageActive){
					checkInLocation = false;
				}
			} catch (Exception e1) {
			} 
			
			// Location check-in only runs while the landing page is not active
			try {
				if(checkInLocation && sp.getBooleanGeneral("Settinglocation")){

					MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
						@Override
						public void gotLocation(Location location) {
							server.locationCheckIn(location);
						}
					};

					myLocation = new MyLocation();
					myLocation.getLocation(this,locationResult);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} 
			
					try {
						
						// Calls createSession at most once, because the chat session is checked
						// only when the main session is valid.
						if(!ServerFunctions.isSessionValid()){
							ApplicationClass.createSession(this.getApplicationContext(),false);
						}
						else if(!ServerFunctions.isChatSessionValid()){
							ApplicationClass.createSession(this.getApplicationContext(),false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			
			
		} catch (Exception e) {
            e.printStackTrace();
            try {
				// A failure anywhere in the setup above still attempts a session rebuild.
				ApplicationClass.createSession(getApplicationContext(), false);
			} catch (Exception e1) {
			}
		}
			
			try {
				
				if(LandingPage.downloadPP != null){
					if(LandingPage.downloadPP.size() > 0){
						
						// Each pass downloads the two integers stored at index k and then removes
						// that entry. A missing index throws and is skipped, so with one queued
						// entry the second pass does nothing.
						for(int k = 0 ; k < 2 ; k++){
							try {
								Integer[] fileAndUserId = LandingPage.downloadPP.get(k);
								ServerFunctions.simplyDownloadFile(fileAndUserId[0], fileAndUserId[1]);
								LandingPage.downloadPP.remove(k);
							} catch (Exception e) {
							}
						}
						
						if(LandingPage.downloadPP.size() == 0){
							// Once the queue is empty, the service waits three seconds before
							// refreshing the recent chat list and stopping itself.
							new CountDownTimer(3000, 2000){
								@Override
								public void onTick(long millisUntilFinished) {
								}
								@Override
								public void onFinish() {
									try {
										LandingPage.recentPrivateChatAdapter.notifyDataSetChanged();
									} catch (Exception e) {
									 e.printStackTrace();
									}
									stopSelf();
								}
							}.start();
						}
						else{
							// Entries are still queued after two passes, yet the service stops
							// anyway; they stay in the list for a later start.
							this.stopSelf();
						}
					}
					else{
						this.stopSelf();
					}
				}
				else{
					this.stopSelf();
				}
				
				
			} catch (Exception e) {
			} 
		
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	
}
