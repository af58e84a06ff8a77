/*
 * Shows an incoming audio call over a transparent window. onCreate binds ChatService on the
 * application context and parses the comma-separated callto ids into opponents. When the service
 * connects, the incoming beep starts unless the call is resuming. initUI then finds the views and
 * calls buttonsState, which wires the speaker, mute, minimise, reject and accept controls to the
 * service's current session. The caller's name and avatar come from the session's "usharedata"
 * entry, a URI-encoded JSON object, and accepting a call puts this user's own data in the same
 * key. Views, the activity and the bound service are static, so buttonsState and speakIcon work
 * without an instance. onDestroy unbinds and, a second later, hides the view if a session still
 * exists.
 */
package com.tellenex.calling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ive.RoundedImg;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.tellenex.ChatService;
import com.tellenex.R;
import com.tellenex.Splash;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.MenuFunction;
import com.utils.SharePrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AudioCallingIncoming extends Activity {
	
	private ServiceConn conn;
	/**
	 * Set in onCreate and cleared in onDestroy. Static callers such as speakIcon throw while it is
	 * null, and they catch the exception.
	 */
	public static Activity activity;
	static private View view;
	private boolean isMessageProcessed;
	private boolean isResuming;
	private ConnectionClass cc;
	private Functions function;
	private String pic;
	RoundedImg profilePic;
	static ImageView phoneImg , speaker_off , microphone_active , chatHeadMaxi;
	public static Chronometer chrono;
	/**
	 * Set when the service connects and never cleared. Every button handler reads the current
	 * session through it, so buttonsState only works after binding.
	 */
	public static ChatService mBoundService = null;
	public boolean mServiceBound = false;
	private Integer opponentId; 
	static LinearLayout protection;
	private Cursor cursor;
	static SharePrefs sp;

	static String friendId;

	private String nameValue = "<Unknown>";
	protected long BASE = SystemClock.elapsedRealtime();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setFinishOnTouchOutside(false);

			activity = this;
			sp = new SharePrefs(activity);
			cc = new ConnectionClass(activity);
			function = new Functions(activity);
			function.setDefault(sp.getLang());

			Log.d("CHRONO", "BASE0 : " + BASE);
			

			setContentView(R.layout.activity_audio_incoming);
			view = findViewById(R.id.containerview);
			
			// The container view is shown through MenuFunction.showView half a second after
			// creation.
			new CountDownTimer(500,250){
				@Override
				public void onTick(long millisUntilFinished) {
				}
				@Override
				public void onFinish() {
					MenuFunction.showView(AudioCallingIncoming.this, view);
				}
			}.start();
			
			Intent intent = new Intent(AudioCallingIncoming.this, ChatService.class);
			conn = new ServiceConn();
			// Bound on the application context so that the unbindService call in onDestroy, made
			// on the same context, matches this binding.
			getApplicationContext().bindService(intent, conn, BIND_AUTO_CREATE);
			
			isResuming = false;
			
			// With no extras this throws, and onCreate returns early, skipping isresuming and the
			// opponent list, although the service is already bound.
			friendId = getIntent().getExtras().getString("callto");
			
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		try {
			// Defaults to false, so the incoming beep plays unless the starter marks the call as
			// resuming.
			isResuming = getIntent().getExtras().getBoolean("isresuming");
		} catch (Exception e) {
		}
		
		try {
			
			// For example "12,34" yields 12 and 34. An entry that is not a number is skipped on
			// its own, without dropping the others.
			String arr[] = friendId.split(",");
			for(int p = 0 ; p < arr.length ; p++){
				try {
					opponents.add(Integer.parseInt(arr[p]));
				} catch (Exception e) {
				}
			}
			
		} catch (Exception e) {
			try {
				if(friendId != null){
					opponents.add(Integer.parseInt(friendId));
				}
			} catch (Exception e2) {
			}
		}
			
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Stops the floating audio chat head while this screen is in front; the exception when
			// none exists is ignored.
			AudioChatHead.audioChatHead.stopSelf();
		} catch (Exception e2) {
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		activity = null;
		try {
			getApplicationContext().unbindService(conn);
		} catch (Exception e) {
		}
		
		// One second after destruction, if the service still holds a session, the call view is
		// hidden through MenuFunction.hideView with friendId.
		new CountDownTimer(1000,500){
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				try {
					if(mBoundService.getCurrentSession() != null){
						MenuFunction.hideView(view, AudioCallingIncoming.this, friendId,2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	
	class ServiceConn implements ServiceConnection {
		public ServiceConn() {
			Log.e(Splash.TAG, "ServiceConn called ....");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				ChatService.ServiceBinder binder = (ChatService.ServiceBinder) service;
				mBoundService = binder.getService();
				mServiceBound = true;

				if(!isResuming){
					// Starts the beep only for a fresh call; a resumed call is already past
					// ringing.
					ChatService.startOutBeep(activity , true , -101, false,2 , true, 3);
				}
				
				// Must run after mBoundService is set, because buttonsState reads the current
				// session.
				initUI();
				
				String screenName = "";
				String pic = "";
				
				try {
					// Expects a URI-encoded JSON object with name and avatar. Without it, the
					// exception leaves screenName and pic empty.
					String dataKey = mBoundService.getCurrentSession().getUserInfo().get("usharedata");
					JSONObject remoteObj = new JSONObject(Uri.decode(dataKey));
					screenName = remoteObj.getString("name");
					pic = remoteObj.getString("avatar");
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
				try {
					String dataKey = mBoundService.getCurrentSession().getUserInfo().get("usharedata");
					JSONObject remoteObj = new JSONObject(Uri.decode(dataKey));
				    // When the shared data describes this user, the caller display is left
				    // unchanged; otherwise the caller's name and picture are filled in.
				    if(remoteObj.getString("userid").equals(String.valueOf(sp.getUserid()))){
				    	// Is Self
					}
					else{
						Functions.screenName(activity , screenName , pic, callerName, profilePic);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
			Log.e(Splash.TAG, "ServiceConn onServiceDisconnected ....");
		}
	}
	
	private ArrayList<Integer> opponents = new ArrayList<Integer>();
	private List<QBUser> opponentsFromCall = new ArrayList<QBUser>();
	
	private TextView callerName;
	static private TextView rejectBtn;
	static private TextView takeBtn;

	private void initUI() {
		callerName = (TextView) findViewById(R.id.callerName);
		rejectBtn = (TextView) findViewById(R.id.rejectBtn);
		takeBtn = (TextView) findViewById(R.id.takeBtn);
		profilePic = (RoundedImg) findViewById(R.id.profilepiccall);
		chrono = (Chronometer) findViewById(R.id.chronometer1);
		phoneImg = (ImageView) findViewById(R.id.imageView1);
		protection = (LinearLayout) findViewById(R.id.protection);
		speaker_off = (ImageView) findViewById(R.id.imageView2);
		microphone_active = (ImageView) findViewById(R.id.imageView3);
		chatHeadMaxi = (ImageView) findViewById(R.id.imageView4);
		
		phoneImg.startAnimation(AnimationUtils.loadAnimation(this,R.anim.vibrate_animation));
		
		buttonsState(this);
		
	}
	
	/**
	 * Uses the static views that initUI found, so it must run after initUI. Any exception in the
	 * first block skips the remaining icon and listener setup there, but the reject and accept
	 * block still runs.
	 */
	public static void buttonsState(final Context ctx){
		
		try {
			
			
			// Each call resets the speaker flag to false, so the branch below shows the speaker_on
			// icon.
			ChatService.speaker_off = false;
			speaker_off.setImageResource(R.drawable.speaker_on);
			microphone_active.setImageResource(R.drawable.microphone_active);
			
			if(ChatService.speaker_off){
				speaker_off.setImageResource(R.drawable.headphone);
			}
			else{
				speaker_off.setImageResource(R.drawable.speaker_on);
			}
			
			speaker_off.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag flips only when switchAudioOutput reports success, so the icon
					// follows the actual output.
					boolean output  = mBoundService.getCurrentSession().switchAudioOutput();
					if(output){
						ChatService.speaker_off = !ChatService.speaker_off;
					}
					
					if(ChatService.speaker_off){
						speaker_off.setImageResource(R.drawable.headphone);
					}
					else{
						speaker_off.setImageResource(R.drawable.speaker_on);
					}
				}
			});
			
			
			boolean isAudioEnabled = mBoundService.getCurrentSession().getAudioEnability();
			if(isAudioEnabled == true){
				microphone_active.setImageResource(R.drawable.microphone_active);
			}
			else{
				microphone_active.setImageResource(R.drawable.microphone_deactive);
			}

			microphone_active.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						boolean isAudioEnabled = mBoundService.getCurrentSession().getAudioEnability();
						// Toggles the microphone, then reads the state back so the icon reflects
						// what the session actually reports.
						mBoundService.getCurrentSession().setAudioEnabled(!isAudioEnabled);
						isAudioEnabled = mBoundService.getCurrentSession().getAudioEnability();
						if(isAudioEnabled == true){
							microphone_active.setImageResource(R.drawable.microphone_active);
						}
						else{
							microphone_active.setImageResource(R.drawable.microphone_deactive);
						}
					} catch (Exception e) {
					}
				}
			});
			
			chatHeadMaxi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing the screen leaves the call running, and onDestroy then hides the
					// call view after its delay.
					activity.finish();
				}
			});
			
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		
		try {
			rejectBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled right away so repeated taps cannot request a second hang-up.
					rejectBtn.setClickable(false);
				
					ChatService.stopOutBeep();
					
					try {
						mBoundService.hangUpCurrentSession();
					} catch (Exception e) {
					}
				}
			});
			

			takeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						ChatService.stopOutBeep();
						
						// Sends this user's name, user id and avatar, URI-encoded under
						// "usharedata", with the accept call. The caller reads the same key as
						// this screen does in onServiceConnected.
						final QBRTCSession session = mBoundService.getCurrentSession();
						JSONObject remoteObj = new JSONObject();
						remoteObj.put("name", sp.getName());
						remoteObj.put("userid", sp.getUserid());
						remoteObj.put("avatar", sp.getProfilePic());
						String data = Uri.encode(remoteObj.toString());
						
						Map<String, String> userInfo = session.getUserInfo();
						userInfo.put("usharedata", data);
						session.acceptCall(userInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
			
			// While a call is connected, the protection overlay is removed and the accept button
			// is disabled, so the call cannot be taken twice.
			if(ChatService.isCallConnected){
				protection.setVisibility(View.GONE);
				takeBtn.setEnabled(false);
			}
			else{
				protection.setVisibility(View.VISIBLE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	
	/**
	 * Refreshes the speaker icon on the UI thread from ChatService.speaker_off. A null activity or
	 * view makes it throw, and the exception is only printed.
	 */
	public static void speakIcon() {
		try {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(ChatService.speaker_off){
						speaker_off.setImageResource(R.drawable.headphone);
					}
					else{
						speaker_off.setImageResource(R.drawable.speaker_on);
					}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
