/*
 * Runs the windowed screen of an outgoing video call. onCreate reads the callee ids from the
 * "callto" extra, finds the call views and binds ChatService. When the bind completes,
 * ServiceConn.onServiceConnected places the call (unless the screen is resuming one), attaches the
 * remote video and calls buttonsState to wire the controls. Most view fields are static so
 * buttonsState, toggleCamera and speakIcon can reach them without an instance, which ties them to
 * the most recently created screen. goingToFullScreen is set just before the activity finishes,
 * and onDestroy uses it to decide whether a running call is handed to the floating view after one
 * second.
 */
package com.tellenex.calling;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.view.QBGLVideoView;
import com.tellenex.ChatService;
import com.tellenex.R;
import com.tellenex.Splash;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.MenuFunction;
import com.utils.SharePrefs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class VideoCallingOutgoing extends Activity implements Serializable {

	public static Chronometer chrono;
	public static ChatService mBoundService = null;
	private MediaPlayer ringtone;
	private ServiceConn conn;
	public boolean mServiceBound = false;
	SharePrefs sp;
	public static Activity activity;
	public static ImageView cameraToggle;
	public static TextView handUpVideoCall;
	private ArrayList<Integer> userList;
	public static TextView incUserName;
	private static String friendId;
	private ConnectionClass cc;
	private Functions function;
	private static ImageView chatHeadMaxi;
	/**
	 * Read in onDestroy. It is true only when the maximize button finishes this screen for the
	 * full-screen one, in which case the views stay up and no floating view is started. onCreate
	 * and onResume reset it to false.
	 */
	public static boolean goingToFullScreen = true;
	private static View view;
	public static ImageView maximize_screen;
	private static ImageView microphone_active;
	private static LinearLayout protection;
	private boolean isVideoEnabled = true;
	private boolean isAudioEnabled = true;
	private static ImageView speaker_off;
	private IntentFilter intentFilter;
	private AudioStreamReceiver audioStreamReceiver;
	private QBRTCTypes.QBConferenceType qbConferenceType;
	private boolean isResuming;
	Map<String, String> info = null;
	String screenName,screenImg;
	
	

	private enum CameraState {
		NONE, DISABLED_FROM_USER, ENABLED_FROM_USER
	}

	/**
	 * Static, so the camera choice carries over into the next instance of this screen. NONE is
	 * treated like enabled, so the first toggle click turns the camera off.
	 */
	private static CameraState cameraState = CameraState.NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why these window calls
		// come before the try block.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setFinishOnTouchOutside(false); 

		
		try {
			// Reset on every creation so that a flag left true by an earlier instance's maximize
			// click does not skip cleanup when this instance is destroyed.
			goingToFullScreen = false;
			super.onCreate(savedInstanceState);
			activity = this;
			sp = new SharePrefs(this);
			cc = new ConnectionClass(this);
			function = new Functions(this);
			function.setDefault(sp.getLang());
			setContentView(R.layout.activity_video_outgoing);
			
			qbConferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
			isResuming = false;
			
		
			// Kept static because the delayed timer in onDestroy passes it to
			// MenuFunction.hideViewVideo after the activity is gone.
			view = findViewById(R.id.containerview);
			
			// Show the call view shortly after the layout is set
			new CountDownTimer(500, 250) {
				public void onTick(long millisUntilFinished) {}
				public void onFinish() {
					MenuFunction.showView(VideoCallingOutgoing.this, view);
				}
			}.start();

			// "callto" holds a comma-separated list of user ids
			friendId = getIntent().getExtras().getString("callto");
			try {
				// Set when the floating view brings the call back: no new call is placed.
				isResuming = getIntent().getExtras().getBoolean("isresuming");
			} catch (Exception e) {
			}
			// Ids that are not integers are dropped silently, so "12,abc,34" gives userList [12,
			// 34], and an empty extra gives an empty list.
			String[] items = friendId.split(",");
			userList = new ArrayList<Integer>();
			for (int i = 0; i < items.length; i++) {
				try {
					userList.add(Integer.parseInt(items[i]));
				} catch (Exception e) {
				}
			}
			
			// With BIND_AUTO_CREATE the service is created if it is not already running, and the
			// "start_chat" action travels with the bind intent.
			Intent intent = new Intent(this, ChatService.class);
			intent.setAction("start_chat");
			conn = new ServiceConn();
			// The service is bound through the application context, and onDestroy unbinds it.
			// onServiceConnected runs on the main thread after onCreate returns, so
			// the views below are found before buttonsState uses them.
			getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
			
			
			// The receiver is registered only in onServiceConnected, once the service is bound.
			intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			audioStreamReceiver = new AudioStreamReceiver();
			
			// Stored in static ChatService fields, so each new call screen replaces whatever
			// surfaces an earlier one put there.
			ChatService.localVideoView = (QBGLVideoView) findViewById(R.id.localVideoVidew);
			ChatService.remoteVideoView = (QBGLVideoView) findViewById(R.id.remoteVideoView);
			cameraToggle = (ImageView) findViewById(R.id.cameraToggle);
			handUpVideoCall = (TextView) findViewById(R.id.handUpVideoCall);
			incUserName = (TextView) findViewById(R.id.incUserName);
			chrono = (Chronometer) findViewById(R.id.chronometer1);
			maximize_screen = (ImageView) findViewById(R.id.imageView5);
			speaker_off = (ImageView) findViewById(R.id.imageView2);
			microphone_active = (ImageView) findViewById(R.id.imageView3);
			chatHeadMaxi = (ImageView) findViewById(R.id.imageView4);
			protection = (LinearLayout) findViewById(R.id.protection);
			// The clickable overlay swallows touches meant for the views beneath it. buttonsState
			// hides it once ChatService reports the call as connected.
			protection.setClickable(true);
			

			// Puts the local preview surface above the remote surface, so the small preview stays
			// visible over the full remote video.
			ChatService.localVideoView.setZOrderMediaOverlay(true);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	 
	 
	/**
	 * Stops the floating video service because this screen shows the call again. Any exception,
	 * such as from a null static reference, is ignored.
	 */
	protected void onResume() {
		super.onResume();
		
		goingToFullScreen = false;
		try {
			VideoChatHead.videoChatHead.stopSelf();
		} catch (Exception in) {
		}
		
		
	}

	/**
	 * Resizes the local preview after a configuration change that the activity handles itself,
	 * such as a rotation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Functions.setLocalVidSize(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Unbinds through the application context, matching the bind. An exception from a
			// connection that was never bound is ignored.
			getApplicationContext().unbindService(conn);
		} catch (Exception e) {}

		// Skipped when the maximize button leaves for full screen, so the shared video views are
		// not hidden under the new screen.
		if(!goingToFullScreen){
			// Cleared so that code using the static reference stops reaching a destroyed activity.
			// After this, speakIcon throws on null and only logs the exception.
			activity = null;
			try {
				ChatService.remoteVideoView.setVisibility(View.GONE);
			} catch (Exception e) {}

			try {
				ChatService.localVideoView.setVisibility(View.GONE);
			} catch (Exception ex) {}
		
			
			
			// If a call is still running, hand it over to the floating video view
			new CountDownTimer(1000, 500) {
				
				public void onTick(long millisUntilFinished) {
				}
				
				public void onFinish() {
					try {
						// mBoundService is static and keeps its reference after unbinding, so this
						// check still works here. A call hung up within that second leaves no
						// session, and so no floating view is started.
						if (mBoundService.getCurrentSession() != null) {
							MenuFunction.hideViewVideo(view, VideoCallingOutgoing.this,friendId,1);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}.start();
			
		}
		
			

	}
	
	/**
	 * Reacts only to the Bluetooth SCO audio state action that the filter was built with.
	 */
	private class AudioStreamReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
			}
		}
	}

	
	/**
	 * Syncs the speaker and microphone icons with ChatService and the current session, hides the
	 * touch guard once the call is connected, and sets every click listener. It needs
	 * mBoundService and the static views to be set, which is why it runs from onServiceConnected.
	 * Because the two try blocks are separate, an exception in the first (for example from a null
	 * session at getAudioEnability) still leaves the camera and hang-up buttons wired.
	 */
	public static void buttonsState(Context ctx){
		 try{
			 
			 speaker_off.setImageResource(R.drawable.speaker_on);
			 microphone_active.setImageResource(R.drawable.microphone_active);
			 
			 
			 if(ChatService.speaker_off){
				 speaker_off.setImageResource(R.drawable.headphone);
			 }else{
				 speaker_off.setImageResource(R.drawable.speaker_on);
			 }
			 
			 
			 speaker_off.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					// With the session ended there is no output to switch.
					if(mBoundService.getCurrentSession() == null)
						return;
					// switchAudioOutput reports whether the switch took place, and the shared flag
					// is flipped only then, so the icon follows the real output. For example,
					// speaker_off false plus a successful switch gives true and the headphone
					// icon.
					boolean output = mBoundService.getCurrentSession().switchAudioOutput();
					if(output){
						ChatService.speaker_off = !ChatService.speaker_off;
					}
					if(ChatService.speaker_off){
						 speaker_off.setImageResource(R.drawable.headphone);
					 }else{
						 speaker_off.setImageResource(R.drawable.speaker_on);
					 }
				}
			});
			 
			 boolean isAudioEnabled = mBoundService.getCurrentSession().getAudioEnability();
			 if(isAudioEnabled){
				 microphone_active.setImageResource(R.drawable.microphone_active);
			 }else{
				 microphone_active.setImageResource(R.drawable.microphone_deactive);
			 }
			  microphone_active.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						try{
							// The state is read back from the session after it is set, so the icon
							// shows what the session actually holds rather than what was
							// requested.
							boolean isAudioEnabled = mBoundService.getCurrentSession().getAudioEnability();
							mBoundService.getCurrentSession().setAudioEnabled(!isAudioEnabled);
							
							if(mBoundService.getCurrentSession().getAudioEnability()){
								microphone_active.setImageResource(R.drawable.microphone_active);
							}else{
								microphone_active.setImageResource(R.drawable.microphone_deactive);
							}
						}catch(Exception es){}
					}
			  });
			 
			  maximize_screen.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// Setting the flag before finish lets onDestroy skip hiding the views and
						// the floating-view handoff.
						Intent intent = new Intent(activity, VideoCallingOutgoingFullScreen.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("callto", friendId);
						activity.startActivity(intent);
						
						goingToFullScreen = true;
						activity.finish();
						
						
					}
				});
			  
			  chatHeadMaxi.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Finishing with the flag false makes onDestroy hide the video views and,
						// if the session is still live one second later, move the call into the
						// floating view.
						goingToFullScreen = false;
						activity.finish();
					}
				});
			  
			  if(ChatService.isCallConnected){
				  protection.setVisibility(View.GONE);
			  }else{
				  protection.setVisibility(View.VISIBLE);
			  } 
			 
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 
		 try{
				
				cameraToggle.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// NONE and ENABLED_FROM_USER both lead to turning the camera off, so
						// clicks cycle off, on, off starting from the first one.
						if (cameraState != CameraState.DISABLED_FROM_USER) {
							toggleCamera(false);
							cameraState = CameraState.DISABLED_FROM_USER;
						} else {
							toggleCamera(true);
							cameraState = CameraState.ENABLED_FROM_USER;
						}
					}
				});
				
				handUpVideoCall.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// The outgoing beep is stopped both before and after the hang-up. The
						// button is then disabled so that it takes no further taps.
						ChatService.stopOutBeep();
						mBoundService.hangUpCurrentSession();
						ChatService.stopOutBeep();
						
						handUpVideoCall.setEnabled(false);
						handUpVideoCall.setActivated(false);
			    		
					}
				});
				
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Acts only when a session exists. With no session, a click still changes cameraState but
	 * leaves both the video and the icon untouched.
	 */
	private static void toggleCamera(boolean isNeedEnableCam) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		displaymetrics.setToDefaults();

		if (mBoundService.getCurrentSession() != null) {
			mBoundService.getCurrentSession().setVideoEnabled(isNeedEnableCam);
			if (isNeedEnableCam) {
				cameraToggle.setImageResource(R.drawable.camera);
			} else {
				cameraToggle.setImageResource(R.drawable.camera_inactive);
			}
		}
	}
	
	
	
	
	/**
	 * Can be called from any thread: it posts the icon refresh to the UI thread through the static
	 * activity, and a null activity throws and is only logged.
	 */
	public static void speakIcon(){
		try{
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					
					if(ChatService.speaker_off){
						speaker_off.setImageResource(R.drawable.headphone);
					}else{
						speaker_off.setImageResource(R.drawable.speaker_on);
					}
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	class ServiceConn implements ServiceConnection {
		public ServiceConn() {
			Log.e(Splash.TAG, "ServiceConn called ....");
		}

		/**
		 * Stores the service, signs in to chat and registers the SCO receiver. When not resuming,
		 * it places the call to userList, using names and images read from JSON saved in
		 * SharePrefs. In both cases it then attaches the remote video, wires the buttons and shows
		 * the callee's name and image.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				
				ChatService.ServiceBinder serviceBinder = (ChatService.ServiceBinder) service;
				mBoundService = serviceBinder.getService();
				mServiceBound = true;

				mBoundService.chatSignin(0);

				registerReceiver(audioStreamReceiver, intentFilter);
				
				if(!isResuming){
				boolean isGroup = false;
				try{
					isGroup = getIntent().getExtras().getBoolean("isgroup");
				}catch(Exception ex){
				}
				
				if(isGroup==true){
					try{
						String roomId = getIntent().getExtras().getString("dialogid");
						// The group record is JSON stored under the dialog id. A missing record or
						// missing name throws, which finishes the screen without placing a call.
						JSONObject jobj = new JSONObject(sp.getGeneralString(roomId));
						String n = jobj.getString("name");
						String u = jobj.getString("dialog_id");
						String p = "";
						try{
							p = jobj.getString("imageurl");
						}catch(Exception e){
						}
						// A missing or empty image URL falls back to the default user image under
						// ConnectionClass.IMG_URL.
						if(p.equals("")){
							p=ConnectionClass.IMG_URL + "usrimg.png";
						}
						screenName = n;
						screenImg = p;
						
						mBoundService.addConversationFragmentStartCall(userList, qbConferenceType, null, n, u, p, n, u,u);
					}catch(Exception e){
						activity.finish();
						e.printStackTrace();
					}
				}else{
					// For a one-to-one call, the record is keyed by the whole "callto" string. If
					// the record is missing, the call is still placed, with a null screenName and
					// empty id and dialog values.
					String idv = "";
					String u = "";
					try{
						JSONObject jobj = new JSONObject(sp.getGeneralString(friendId));
						
						String n = jobj.getString("name");
						String p = jobj.getString("img");
						idv = jobj.getString("userid");
						u = jobj.getString("dialog_id");
						
						screenName = n;
						screenImg = p;
					}catch(Exception e){}
					
					// The caller's own name, id and picture come from SharePrefs; the remaining
					// arguments describe the callee.
					mBoundService.addConversationFragmentStartCall(userList, qbConferenceType, null, sp.getName(),sp.getUserid()+"",sp.getProfilePic(), screenName, idv, u);
				}
				
						// The session comes from the call just placed, and its user info goes to
						// verifyThenProceedCalling together with the callee list and name.
						QBRTCSession session = mBoundService.getCurrentSession();
						info = session.getUserInfo();
						
						function.verifyThenProceedCalling(session,info,mBoundService,userList,33,screenName);
				}
						
						
						// These run for resumed calls too, so the returning screen redraws the
						// remote video and the control states.
						ChatService.setRemoteVideo();
						buttonsState(VideoCallingOutgoing.this);
						Functions.screenName(activity,screenName,screenImg,incUserName,null);
					

			} catch (Exception exx) {
				exx.printStackTrace();
			}
		}

		/**
		 * Called only when the service connection is lost, not on unbind. mBoundService keeps its
		 * old reference.
		 */
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
			Log.e(Splash.TAG, "ServiceConn onServiceDisconnected ....");
		}
	}

}
