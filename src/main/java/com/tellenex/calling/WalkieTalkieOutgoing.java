/*
 * Push-to-talk screen that starts an outgoing walkie-talkie call to one user or to a group while
 * the user holds the big button. onCreate binds ChatService, parses the comma-separated opponent
 * ids, loads the display name and picture from JSON kept in SharePrefs, then builds the screen
 * with reloadLayout. Touch handling is wired only once the service is bound: holding for 1.5
 * seconds starts the call through the bound service, and releasing hangs up and closes the screen.
 * State lives in static fields shared by the static methods, the touch callbacks and the service
 * connection; onDestroy hangs up and unbinds.
 */
package com.tellenex.calling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.users.model.QBUser;
import com.tellenex.ChatService;
import com.tellenex.GCMIntentService;
import com.tellenex.R;
import com.tellenex.Splash;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WalkieTalkieOutgoing extends Activity {

	/**
	 * Static so reloadLayout, initClicks and the touch callbacks can reach the current screen;
	 * onCreate sets it and onDestroy nulls it.
	 */
	public static Activity activity;
	public static Chronometer chrono;
	public static TextView hold_to_spk ;
	public static Intent intentCon;
	public static List<Integer> lastopponents;
	public static int lastCallerid;
	static ImageView imgmic;
	/**
	 * Set from the isgroup extra in onCreate; the touch handler reads its own copy from the intent
	 * instead.
	 */
	static boolean isGroup;
	static String callerName,dialogId,imageUrl,screenName,screenImg,userId;
	static TextView name;
	public static TextView speakNow;
	private static boolean speaker;
	private static String opponentIds;
	static int notid=(int) System.currentTimeMillis();
	public static RelativeLayout mainButton,innerButton,innerButton2;
	TimerTask task;


	static public ArrayList<Integer> opponents;

	private List<QBUser> opponentsFromCall = new ArrayList<QBUser>();
	private String nameValue = "<Unknown>";


	protected long BASE = SystemClock.elapsedRealtime();
	private ConnectionClass connectionClass;

	private String sessionID;
	private Integer opponentId;
	private boolean isMessageProcessed;
	private Cursor cursor;
	boolean calling = false;
	private String pic,isincoming;


	/**
	 * Set by ServiceConn; being static, both keep their values across instances of this screen
	 * while the process lives.
	 */
	public static ChatService mBoundService = null;
	public static boolean mServiceBound = false;
	static SharePrefs sharePrefs;
	static ServiceConn conn;
	/**
	 * True from ACTION_DOWN until release, cancel or pause; the hold timer starts the call only if
	 * it is still true when it ends.
	 */
	static boolean pressed;
	Timer timer;
	static Functions function;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setFinishOnTouchOutside(false);

		super.onCreate(savedInstanceState);

		try{

			pressed = false;
			activity=this;

			sharePrefs = new SharePrefs(this);
			connectionClass = new ConnectionClass(this);
			function = new Functions(this);

			function.setDefault(sharePrefs.getLang());


			setContentView(R.layout.activity_walkie_talkie);

			intentCon = new Intent(this, ChatService.class);
			intentCon.setAction("start_chat");

			conn = new ServiceConn();
			// Bound through the application context, so onDestroy must unbind through that same
			// context; the binding completes later, in ServiceConn.
			this.getApplicationContext().bindService(intentCon, conn, Context.BIND_AUTO_CREATE);

			isincoming = null;
			opponentIds = getIntent().getExtras().getString("opponents");
			// Ids that do not parse are skipped, so "12,ab,34" gives [12, 34], and an empty extra
			// gives an empty list.
			String[] items = opponentIds.split(",");
			opponents = new ArrayList<Integer>();
			for (int i = 0; i < items.length; i++) {
				try {
					opponents.add(Integer.parseInt(items[i]));
				} catch (Exception e) {}
			}

			isGroup = false;
			try{
				// Missing extras throw and leave isGroup false; a missing flag reads as false.
				isGroup = activity.getIntent().getExtras().getBoolean("isgroup");
			}catch (Exception e){}

			if(isGroup){
				try {
					String key = activity.getIntent().getExtras().getString("dialogid");
					// The group's JSON is stored in SharePrefs under the dialogid extra; failing
					// to read it closes the screen.
					JSONObject jobj = new JSONObject(sharePrefs.getGeneralString(key));
					callerName = jobj.getString("name");
					dialogId = jobj.getString("dialog_id");

					imageUrl = "";
					try {
						imageUrl = jobj.getString("imageurl");
					} catch (Exception e) {
					}
					// An absent or empty imageurl falls back to usrimg.png under
					// ConnectionClass.IMG_URL.
					if (imageUrl.equals("")) {
						imageUrl = ConnectionClass.IMG_URL + "usrimg.png";
					}
					screenName = callerName;
					screenImg = imageUrl;
				}catch (Exception e){
					activity.finish();
					e.printStackTrace();
				}
			}else{
				userId = "";
				try {
					// For one user the JSON is keyed by the raw opponents string itself; on
					// failure the static name and image fields keep the values they already held
					// and userId stays empty.
					JSONObject jobj = new JSONObject(sharePrefs.getGeneralString(opponentIds));
					callerName = jobj.getString("name");
					imageUrl = jobj.getString("img");
					userId = jobj.getString("userid");

					screenName = callerName;
					screenImg = imageUrl;
				} catch (Exception e) {
				}
			}

			reloadLayout();
		}catch (Resources.NotFoundException e){
			e.printStackTrace();
		}
	}

	/**
	 * Clears animations on the old button views, inflates the layout again, looks up every view
	 * into the static fields and shows the stored name and picture. mServiceBound is static and
	 * may already be true, in which case touch handling is wired now; otherwise onServiceConnected
	 * wires it.
	 */
	public static void reloadLayout(){
		try {
			mainButton.clearAnimation();
		} catch (Exception e) {
		}
		try {
			innerButton.clearAnimation();
		} catch (Exception e) {
		}
		activity.setContentView(R.layout.activity_walkie_talkie);
		ViewGroup contentViewGroup = ((ViewGroup) activity.findViewById(android.R.id.content));

		ViewGroup currentScreen = (ViewGroup)contentViewGroup.getChildAt(0);
		mainButton = (RelativeLayout) currentScreen.findViewById(R.id.main_button);
		innerButton = (RelativeLayout) currentScreen.findViewById(R.id.inner_button);
		innerButton2 = (RelativeLayout) currentScreen.findViewById(R.id.inner_button2);
		imgmic = (ImageView) currentScreen.findViewById(R.id.button);
		name = (TextView)currentScreen.findViewById(R.id.callername);
		hold_to_spk = (TextView)currentScreen.findViewById(R.id.hold_to_speak);
		chrono = (Chronometer)currentScreen.findViewById(R.id.chronometer1);

		hold_to_spk.setText(activity.getResources().getString(R.string.hold_to_speak));

		try{
			Functions.screenName(activity, screenName, screenImg, name, null);
		}catch (Exception e){

		}

		if(mServiceBound){
			initClicks();
		}
	}


    @Override
    protected void onDestroy() {
        super.onDestroy();
		GCMIntentService.removeNotification(this, GCMIntentService.CALL_NOTI);
        activity = null;

        // mBoundService is null if the service never bound, so the hang-up is caught; hanging up
        // comes before unbinding, while the service is still bound.
        try{
			ChatService.stopOutBeep();
			mBoundService.hangUpCurrentSession();
        }catch (Exception e){
        	e.printStackTrace();
        }
        try{
			getApplicationContext().unbindService(conn);
        }catch (Exception e){
        	e.printStackTrace();
        }


    }

	@Override
	public void onBackPressed() {
		// finish leads to onDestroy, which hangs up and unbinds.
		finish();
	}

	// Push-to-talk: holding the button starts the call, releasing it hangs up
	static void initClicks(){
		// setOnTouchListener replaces any earlier listener, so wiring from both reloadLayout and
		// onServiceConnected still leaves one.
		mainButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN){
					try {
						pressed = true;

						// onFinish fires 1500 ms after the press, so a release before then clears
						// pressed and closes the screen with no call made.
						new CountDownTimer(1500, 1000) {
							public void onTick(long millisUntilFinished) {
							}

							public void onFinish() {
								if(pressed) {
									try {
										hold_to_spk.setText(activity.getResources().getString(R.string.connecting));
										innerButton2.setBackgroundResource(R.drawable.circle_red);
										imgmic.setImageResource(R.drawable.microphone_white);

										QBRTCSession session;

										mBoundService.getCurrentSession();

										// This local copy shadows the static isGroup and is read
										// again from the current activity's intent.
										boolean isGroup = false;
										try{
											isGroup = activity.getIntent().getExtras().getBoolean("isgroup");
										}catch (Exception ee){}
										if(isGroup){
											try {
												// The group call passes the group's name, dialog id
												// and image from the stored JSON; the one-to-one
												// call below passes this user's name, id and picture
												// from SharePrefs, then the peer's screen name and
												// userId.
												mBoundService.addConversationFragmentStartCall(opponents, QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, "1", WalkieTalkieOutgoing.callerName, WalkieTalkieOutgoing.dialogId, WalkieTalkieOutgoing.imageUrl, WalkieTalkieOutgoing.callerName, WalkieTalkieOutgoing.dialogId, WalkieTalkieOutgoing.dialogId);
											}catch (Exception e){
												activity.finish();
												e.printStackTrace();
											}
										}else {
											try {
												mBoundService.addConversationFragmentStartCall(opponents, QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, "1", sharePrefs.getName(), String.valueOf(sharePrefs.getUserid()), sharePrefs.getProfilePic(), screenName, userId, dialogId);

											} catch (Exception e) {
											}
										}

										// Fetched only after addConversationFragmentStartCall has
										// run; a null session makes the next call throw, caught
										// below with the unknown_error toast and closing the
										// screen.
										session = mBoundService.getCurrentSession();
										if(isGroup){
											// Group calls start at once with an outgoing beep;
											// one-to-one calls go through
											// Functions.verifyThenProceedCalling instead.
											session.startCall(session.getUserInfo());
											ChatService.startOutBeep(activity, true, R.raw.connecting, true, 2, true, 3);

										}else{
											function.verifyThenProceedCalling(session, session.getUserInfo(), mBoundService, opponents, 11, screenName);
										}

									}catch (Exception e){
										Toast.makeText(activity, activity.getResources().getString(R.string.unknown_error), 2000).show();
										activity.finish();
									}
								}
							}
						}.start();

					}catch (Exception e){
						e.printStackTrace();
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					try{
						pressed = false;
						ChatService.stopOutBeep();
						mBoundService.hangUpCurrentSession();

						activity.finish();
					}catch (Exception e){
						e.printStackTrace();
					}

				}
				// Consuming every event, ACTION_DOWN included, is what makes the view receive the
				// later UP or CANCEL of the same gesture.
				return true;
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen while the button is held ends it as a release does, so a hold timer
		// still pending starts no call; onDestroy then hangs up.
		if(pressed){
			pressed = false;
			finish();
		}
	}

	/**
	 * Starts mainButton rotating at once and innerButton 350 ms later, when the timer ends.
	 */
	void animation() {
		mainButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_anticlockwise));
		new CountDownTimer(350, 150) {
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				innerButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_clockwise));
			}
		}.start();
	}



	class ServiceConn implements ServiceConnection {
		public ServiceConn() {
			Log.e(Splash.TAG, "ServiceConn called ....");
		}
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			try{

				ChatService.ServiceBinder b = (ChatService.ServiceBinder) binder;
				// Keeps the service in the static field the touch handler uses, then wires the
				// button now that calls can be placed.
				mBoundService = b.getService();
				mServiceBound = true;


				Functions.screenName(activity, screenName, screenImg, name, null);

				initClicks();
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; mBoundService keeps its reference.
			mServiceBound = false;
			Log.e(Splash.TAG, "ServiceConn onServiceDisconnected ....");
		}
	}

}
