/*
 * Plays a group walkie-talkie broadcast as an RTSP audio stream in a VideoView. Each resume
 * rebuilds the screen from a JSON payload in the "is_group_walkie" extra, logs the call, and
 * starts playback. onCreate saves the current audio mode, speakerphone state and music volume,
 * onResume overrides them, and onDestroy puts them back. Playback errors trigger delayed retries
 * until a retry limit closes the screen. The static activity field is non-null only from onResume
 * until onDestroy.
 */
package com.tellenex.calling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.quickblox.users.model.QBUser;
import com.tellenex.ChatService;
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

public class CopyOfWalkieTalkieIncomingGroup extends Activity implements OnErrorListener {

	public static Activity activity = null;
	public static ArrayList<Integer> opponents;
	public static List<Integer> lastopponents;
	public static int lastCallerid;
	private boolean isMessageProcessed;
	private String sessionID;
	private String pic;
	ImageView button;
	Timer timer;
	TimerTask task;
	protected long BASE = SystemClock.elapsedRealtime();
	private List<QBUser> opponentsFromCall = new ArrayList<QBUser>();
	private String nameValue = "<Unknown>";
	TextView callerName;
	private Integer opponentId;
	private Cursor cursor;
	Map<String, String> info = null;
	public static Chronometer chrono;

	RelativeLayout main_button, inner_button;

	private Animation animationEnlarge;

	private Functions function;

	public static Intent intentCon;

	boolean calling = false;

	private VideoView videoView;
	private SharePrefs sp;
	private Uri uri;
	private AudioManager audioManager;
	/** The audio state before this screen changed it, put back in onDestroy. */
	private int oldMode, oldVolume;
	private boolean oldSpeaker;
	private String isincoming;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set; content is set only
		// later in onResume, so calling this here keeps that order.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setFinishOnTouchOutside(false);

		super.onCreate(savedInstanceState);

		sp = new SharePrefs(this);
		cc = new ConnectionClass(this);
		function = new Functions(CopyOfWalkieTalkieIncomingGroup.this);
		function.setDefault(sp.getLang());
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		oldMode = am.getMode();
		oldSpeaker = am.isSpeakerphoneOn();
		oldVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

	}

	private ConnectionClass cc;

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {

		super.onResume();
		// The layout is inflated again on every resume, so every view lookup, the animation and
		// the size change below act on fresh views each time.
		setContentView(R.layout.activity_walkie_talkie_incoming_group);
		animationEnlarge = AnimationUtils.loadAnimation(CopyOfWalkieTalkieIncomingGroup.this, R.anim.anim_heart_beat);
		try {

			// Resetting here gives a returning screen the full number of error retries again.
			retryCount = 0;

			activity = CopyOfWalkieTalkieIncomingGroup.this;

			isincoming = null;
			main_button = (RelativeLayout) findViewById(R.id.main_button);
			inner_button = (RelativeLayout) findViewById(R.id.inner_button);

			button = (ImageView) findViewById(R.id.button);
			callerName = (TextView) findViewById(R.id.callername);
			chrono = (android.widget.Chronometer) findViewById(R.id.chronometer1);

			videoView = (VideoView) findViewById(R.id.videoview);

			button.setImageResource(R.drawable.microphone_busy);
			main_button.startAnimation(animationEnlarge);

			// Shrinks the inner button to 85% of its layout size with truncation, for example 200
			// px to 170 px. Because the layout was just re-inflated, the shrink does not compound
			// across resumes.
			inner_button.getLayoutParams().height = (int) (inner_button.getLayoutParams().height * 0.85);
			inner_button.getLayoutParams().width = (int) (inner_button.getLayoutParams().width * 0.85);
			inner_button.requestLayout();

			// Send a headset-hook release to any media button receivers.
			Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			getBaseContext().sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

			// If the extra or any of the JSON keys below is missing, the exception jumps to the
			// outer catch, which skips the log, the caller name and playback.
			String message = getIntent().getExtras().getString("is_group_walkie");

			// Undoes percent-encoding so the payload can be parsed as JSON.
			message = Uri.decode(message);

			final JSONObject msg = new JSONObject(message);

			String callIdentifier = msg.getString("call_identifier");
			String userId = msg.getString("userid");
			String name = msg.getString("name");
			String dialogId = msg.getString("dialog_id");
			String recipients = msg.getString("recpients");
			String imageUrl = msg.getString("imageurl");

			try {

				ChatService.openDb(getApplicationContext());
				// A failed log insert is caught so playback still starts. It is written on the
				// first resume only, not again each time the screen comes back.
				if (!isMessageProcessed)
					ChatService.db.inserCallLog(name, recipients, "1", "3", "" + System.currentTimeMillis(), "1", dialogId, "1");
				isMessageProcessed = true;

				ChatService.closeDb();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Functions.screenName(activity, name, imageUrl, callerName, null);

			uri = Uri.parse("rtsp://" + Uri.parse(ConnectionClass.BASE_URL).getHost() + ":1935/live/" + callIdentifier);
			videoView.setVideoURI(uri);
			videoView.requestFocus();
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			// A flags value of 0 sets the volume without showing the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			videoView.setOnErrorListener(this);
			videoView.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int arg1, int arg2) {
		// Waits 500 ms before retrying, so a stream that keeps failing is not restarted at once in
		// a tight loop.
		new CountDownTimer(500, 250) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				try {
					retryCount++;
					// The count is incremented before the check, so the first 20 errors each
					// restart playback and the 21st closes the screen.
					if (retryCount > 20) {
						finish();
					} else {

						videoView.setVideoURI(uri);
						videoView.requestFocus();
						videoView.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		// Returning true marks the error as handled, so the media player does not also report
		// completion.
		return true;
	}

	int retryCount = 0;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared before the audio restore, so the static reference is null even if the restore
		// throws.
		activity = null;
		try {
			// Only once onResume has changed them; audioManager is null until then.
			audioManager.setMode(oldMode);
			audioManager.setSpeakerphoneOn(oldSpeaker);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
