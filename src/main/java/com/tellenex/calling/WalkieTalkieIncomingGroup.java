/*
 * Plays an incoming group walkie-talkie message as a live RTSP audio stream and closes itself once
 * the stream has played and then stopped. onCreate saves the device audio state and starts a
 * one-second Timer. onResume builds the screen, reads the caller details from the JSON in the
 * is_group_walkie extra, logs the call once, switches audio to loud speaker output and starts the
 * VideoView. Stream errors schedule retries through onError, while onPrepared and the timer both
 * call played, which sets the shared hasPlayed flag and shows the connected state. onDestroy stops
 * the timer and puts the saved audio settings back.
 */
package com.tellenex.calling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quickblox.users.model.QBUser;
import com.tellenex.ChatService;
import com.tellenex.GCMIntentService;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WalkieTalkieIncomingGroup extends Activity implements OnErrorListener,OnPreparedListener{

	/**
	 * Set in onResume and cleared in onDestroy; played posts its UI work through it, so a call
	 * after destroy throws and is caught there.
	 */
	public static Activity activity;
	public static Chronometer chrono;
	public static TextView hold_to_spk ;
	public static Intent intentCon;
	public static List<Integer> lastopponents;
	public static int lastCallerid;
	static ImageView imgmic;
	static TextView name;
	private AudioManager audioManager;
	/** The audio state before this screen changed it, put back in onDestroy. */
	private int oldMode, oldVolume;
	private boolean oldSpeaker;
	private List<QBUser> opponentsFromCall = new ArrayList<QBUser>();
	private String nameValue = "<Unknown>";

	protected long BASE = SystemClock.elapsedRealtime();
	Map<String, String> info = null;
	private ConnectionClass connectionClass;

	private String sessionID;
	private Integer opponentId;
	private boolean isMessageProcessed;
	private Cursor cursor;
	boolean calling = false;
	private String pic,isincoming;
	private SharePrefs sharePrefs;
	/**
	 * Counts stream retries since the last resume; onError closes the screen once it passes 20.
	 */
	int retryCount=0;
	private Functions function;
	/**
	 * Runs task on its own background thread rather than the UI thread, which is why played hands
	 * its view changes to runOnUiThread.
	 */
	Timer timer = new Timer();
	private VideoView videoView;
	private Uri uri;
	boolean hasPlayed=false;

	/**
	 * Static, so onResume can clear animations on the previous layout's views before replacing
	 * them.
	 */
	public static RelativeLayout mainButton,innerButton,innerButton2;
	TimerTask task;
	

	static public ArrayList<Integer> opponents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setFinishOnTouchOutside(false);
		// Cleared per instance, and again on each resume that starts the stream anew, so the timer
		// below only closes the screen after the current stream has actually played.
		hasPlayed=false;

		super.onCreate(savedInstanceState);
		sharePrefs = new SharePrefs(this);
		connectionClass = new ConnectionClass(this);
		function = new Functions(this);

		function.setDefault(sharePrefs.getLang());
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		oldMode = am.getMode();
		oldSpeaker = am.isSpeakerphoneOn();
		oldVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Every second: mark as connected while playing, close once playback has ended
		task = new TimerTask() {
			public void run() {
				try {
					// Before the first resume videoView is null, so early checks throw and are
					// swallowed by the catch; while hasPlayed is false the screen stays open
					// through connecting and retries.
					if (videoView.isPlaying()) {
						played();
					} else {
						if (hasPlayed) {
							finish();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// First run after 1000 ms, then every 1000 ms until onDestroy cancels the timer.
		timer.schedule(task, 1000, 1000);
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The layout is inflated again on every resume, so all view fields are looked up afresh
		// below.
		setContentView(R.layout.activity_walkie_talkie);

		try{
			retryCount=0;
			hasPlayed=false;
			activity = this;
			isincoming = null;
			// These still point at the previous layout's views, or are null on the first resume,
			// hence the empty catches.
			try {
				mainButton.clearAnimation();
			} catch (Exception e) {
			}
			try {
				innerButton.clearAnimation();
			} catch (Exception e) {
			}
			ViewGroup contentViewGroup = ((ViewGroup) activity.findViewById(android.R.id.content));
			
			ViewGroup currentScreen = (ViewGroup)contentViewGroup.getChildAt(0);
			mainButton = (RelativeLayout) currentScreen.findViewById(R.id.main_button);
			innerButton = (RelativeLayout) currentScreen.findViewById(R.id.inner_button);
			innerButton2 = (RelativeLayout) currentScreen.findViewById(R.id.inner_button2);
			imgmic = (ImageView) currentScreen.findViewById(R.id.button);
			name = (TextView)currentScreen.findViewById(R.id.callername);
			hold_to_spk = (TextView)currentScreen.findViewById(R.id.hold_to_speak);
			chrono = (Chronometer)currentScreen.findViewById(R.id.chronometer1);
			videoView=(VideoView)currentScreen.findViewById(R.id.videoview);


			hold_to_spk.setText(activity.getResources().getString(R.string.connecting));
			innerButton2.setBackgroundResource(R.drawable.circle_red);
			imgmic.setImageResource(R.drawable.microphone_white);

			// Send a headset hook release to other receivers
			Intent buttonUp = new Intent( Intent.ACTION_MEDIA_BUTTON );
			buttonUp.putExtra( Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK ));
			// With a receiver permission on an ordered broadcast, only receivers holding
			// CALL_PRIVILEGED get it, one after another.
			getBaseContext().sendOrderedBroadcast( buttonUp, "android.permission.CALL_PRIVILEGED" );


			// The extra is URL-encoded JSON; any missing key makes the getString calls throw,
			// which skips the rest of the method to the outer catch, so no stream is started.
			String message = getIntent().getExtras().getString("is_group_walkie");
			message = Uri.decode(message);
			
			JSONObject jobj=new JSONObject(message);
			String callIdentifier = jobj.getString("call_identifier");
			String userid = jobj.getString("userid");
			String callerName = jobj.getString("name");
			String gid = jobj.getString("dialog_id");
			String recip = jobj.getString("recpients");
			String imgurl = jobj.getString("imageurl");

			// The call-log write is best-effort; a failure does not stop playback. It is written on
			// the first resume only, not again each time the screen comes back.
			try {
				ChatService.openDb(getApplicationContext());
				String conferenceType;

				conferenceType = "3"; 
				if (!isMessageProcessed)
					ChatService.db.inserCallLog(callerName, recip, "1", conferenceType, System.currentTimeMillis() + "", "1", gid, "1");
				isMessageProcessed = true;
				ChatService.closeDb();
			} catch (Exception e) {
				e.printStackTrace();
			}
		 

			Functions.screenName(activity, callerName, imgurl, name, null);

			// The stream address is the host part of ConnectionClass.BASE_URL, port 1935, then
			// /live/ and the call_identifier; uri is kept so onError can restart the same stream.
			uri=Uri.parse("rtsp://" + Uri.parse(ConnectionClass.BASE_URL).getHost() + ":1935/live/"+callIdentifier);

			videoView.setVideoURI(uri);
			videoView.requestFocus();

			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Speaker on, communication mode and full STREAM_MUSIC volume, with flags 0 so no
			// volume UI appears; onDestroy reverts all three from the values saved in onCreate.
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

			// Listeners are set before start so that a failure or preparation of this stream
			// reaches onError or onPrepared.
			videoView.setOnErrorListener(this);
			videoView.setOnPreparedListener(this);

			videoView.start();
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Retry the stream after a short delay, giving up after 20 attempts
		new CountDownTimer(500, 250) {

			public void onTick(long millisUntilFinished) {
			}

			// With retryCount reset to 0 on resume, errors 1 to 20 each restart the stream 500 ms
			// later, and the 21st takes the count to 21 and closes the screen.
			public void onFinish() {
				try {
					retryCount++;
					if(retryCount>20){
						finish();
					}else{
						videoView.setVideoURI(uri);
						videoView.requestFocus();
						videoView.start();
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();

		// Returning true marks the error as handled, so VideoView shows no error dialog of its own
		// and no completion callback follows.
		return true;
	}


    @Override
    protected void onDestroy() {
        super.onDestroy();
		GCMIntentService.removeNotification(this, GCMIntentService.CALL_NOTI);
        activity = null;

        try{
			// Without this the Timer thread would keep running the task after the screen is gone.
			timer.cancel();
        }catch (Exception e){
        	e.printStackTrace();
        }
        try{
			// Only once onResume has changed them; audioManager is null until then.
			audioManager.setMode(oldMode);
			audioManager.setSpeakerphoneOn(oldSpeaker);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
        }catch (Exception e){
        	e.printStackTrace();
        }


    }


	@Override
	public void onPrepared(MediaPlayer player) {
		// Called when the stream is prepared, so the connected state shows before the timer's next
		// check.
		played();

	}

	void played(){
		// Set before the UI update so the timer closes the screen the first time it then sees
		// playback stopped.
		hasPlayed=true;
		try {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						innerButton2.setBackgroundResource(R.drawable.circle_green);
						hold_to_spk.setText(getApplicationContext().getResources().getString(R.string.connected));
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * mainButton starts rotating at once; innerButton starts after the 350 ms timer ends.
	 */
	void animation(){
		mainButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_anticlockwise));
		new CountDownTimer(350, 150) {
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				innerButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_clockwise));
			}
		}.start();
	}

}
