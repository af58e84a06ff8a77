/*
 * Push-to-talk screen for a group chat: holding the big button for about 3 s streams microphone
 * audio over RTSP to a server path named by a per-talk call identifier. At the same time, the
 * group is told through a chat message property, an iPhone push, a local call log row and a server
 * recording entry. onCreate parses the recipient ids, reads the cached group details, builds the
 * shared JSON payload and stores the stream URI in default preferences. reloadLayout then builds
 * the session and RTSP client and installs the touch handler. Releasing the button, pausing or the
 * session stopping leads to hangupSession, which announces the hangup and closes the screen once a
 * talk has begun. Views, client, session, payload and flags are static and shared between the
 * timers, session callbacks and showSpeakNow.
 */
package com.tellenex.calling;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarevex.GroupChatFragment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.helper.StringifyArrayList;
import com.tellenex.ChatService;
import com.tellenex.GCMIntentService;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.rtsp.RtspClient;
import net.majorkernelpanic.streaming.video.VideoQuality;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Serves as its own callback for the RTSP client, the streaming session and the preview surface
 * holder; reloadLayout registers all three.
 */
public class WalkieTalkieOutgoingGroup extends Activity implements
		net.majorkernelpanic.streaming.rtsp.RtspClient.Callback, Session.Callback,
		SurfaceHolder.Callback {

	static SurfaceView mSurfaceView;

	public static int					lastCallerid;
	public static List<Integer>			lastopponents;
	
	/**
	 * mainButton takes the touches; innerButton2's background goes red while connecting and green
	 * once audio flows.
	 */
	public static RelativeLayout		mainButton, innerButton, innerButton2;

	static ImageView					imgmic;

	public static TextView				hold_to_spk, speakNow;

	public static Activity							activity;
	public static Chronometer						chrono;
	private SharedPreferences.Editor	editor;
	/**
	 * Set true just before a stream is started, and false on release, in reloadLayout and in
	 * onDestroy.
	 */
	public static boolean				busyCalling;
	private ConnectionClass				cc;
	static TextView						name;
	private static	boolean					speaker;
    private static SharePrefs sp;
	
	 /**
	  * True from ACTION_DOWN until ACTION_UP, ACTION_CANCEL or onPause; it is read only when the
	  * second hold timer ends.
	  */
	 static boolean pressed;
	/** Counts the presses, so the timers of an earlier press see that a newer one has begun. */
	static int presses;
	/**
	 * Set once the hold timers fire. hangupSession acts only while it is set and clears it first,
	 * so later calls do nothing.
	 */
	static boolean spoken;
	static SharedPreferences mPrefs;

	/**
	 * Both are rebuilt in reloadLayout and released in onDestroy.
	 */
	static RtspClient	mClient;
	static Session		mSession;
	Timer				timer;
	TimerTask			task;
	private static	String	opponentIds;
	boolean calling=false;
	public static ArrayList<Integer> opponents ;
	/**
	 * Holds the same parsed ids as opponents; it is joined with commas for the iPhone push.
	 */
	static StringifyArrayList<Integer> stringOppo;
	/**
	 * Has the form "android_<millis>_<userid>" and names both the stream path and the recording;
	 * hangupSession replaces it after each talk.
	 */
	public static	String callIdentifier;
	public static Intent intentCon;

	static	ServerFunctions	server;
	static Functions	function;
	/**
	 * A single payload is reused for the start and hangup messages; only call_identifier, calltime
	 * and hangup change between sends.
	 */
	static	JSONObject	jsonObject;
	private String dialogId,roomId;
	static String pushMsg,logNameVal,logIdVal,picVal;
	static int notid=(int)System.currentTimeMillis();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestFeature must run before any content view is set, so the window settings come
		// before both setContentView calls.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Touches outside the window do not close it, so a stray touch cannot end a talk.
        setFinishOnTouchOutside(false);
	super.onCreate(savedInstanceState);
	try{
		pressed=false;
		spoken=false;
		busyCalling = false;
	    activity = this;
	    sp= new SharePrefs(WalkieTalkieOutgoingGroup.activity);
	    cc = new ConnectionClass(activity);
	    function = new Functions(activity);
	    server = new ServerFunctions(activity);
	    function.setDefault(sp.getLang());
		// reloadLayout replaces this layout at the end of onCreate; it stays on screen only if an
		// earlier step throws.
		setContentView(R.layout.activity_walkie_talkie_outgoing_group);
		pushMsg = getResources().getString(R.string.group_walkie_msg);
		// The group push text carries the sender's own name in place of the [USER] token.
		pushMsg = pushMsg.replace("[USER]", sp.getName());
		callIdentifier = "android_"+System.currentTimeMillis() +"_"+sp.getUserid();
		
		// A missing "opponents" extra gives null, split throws, and the catch skips the rest of
		// setup.
		opponentIds= getIntent().getExtras().getString("opponents");
		// Entries that fail to parse are skipped, so "12,34,x" yields [12, 34]. The raw string
		// still goes out unfiltered as "recpients" below and to the call notification.
		String items[] = opponentIds.split(",");
		
		roomId = activity.getIntent().getExtras().getString("dialogid");
		 // Group details are cached in prefs under the dialog id. A missing entry throws, the
		 // catch below runs, and reloadLayout never happens.
		 final JSONObject jobj = new JSONObject(sp.getGeneralString(roomId));
		 logNameVal = jobj.getString("name");
		logIdVal = jobj.getString("dialog_id");
		 picVal="";
		 try{
			 // The image url is optional; a missing or empty value falls back to the default user
			 // image under IMG_URL.
			 picVal = jobj.getString("imageurl");
		 }catch(Exception e){}
		 if(picVal.equals(""))
				picVal=ConnectionClass.IMG_URL + "usrimg.png";
		 
		dialogId = jobj.getString("dialog_id");
		
		jsonObject = new JSONObject();
		jsonObject.put("is_group_walkie", "1");
		jsonObject.put("name", jobj.getString("name"));
		jsonObject.put("dialog_id", jobj.getString("dialog_id"));
		jsonObject.put("imageurl", picVal);
		
		jsonObject.put("userid", sp.getUserid());
		jsonObject.put("call_identifier", callIdentifier);
		jsonObject.put("calltime", System.currentTimeMillis());
		jsonObject.put("recpients", opponentIds);
		// hangup "0" marks a start message; hangupSession sends the same payload with "1".
		jsonObject.put("hangup", "0");

		opponents = new ArrayList<Integer>();
		stringOppo = new StringifyArrayList<Integer>();
		stringOppo.clear();
		opponents.clear();
		for(int i=0;i<items.length;i++){
			
		try{
		opponents.add(Integer.parseInt(items[i]));
		stringOppo.add(Integer.parseInt(items[i]));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		}
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		editor = mPrefs.edit();
		// The stream URI and credentials live in default preferences, and the touch handler reads
		// them back.
		editor.putString("uri", "rtsp://" + Uri.parse(ConnectionClass.BASE_URL).getHost() + ":1935/live/"+callIdentifier);
		editor.putString("password", "YOUR_STREAM_PASSWORD");
		editor.putString("username", "YOUR_STREAM_USER");
		editor.commit();
		// Builds the real talk screen; everything above has to succeed first.
		reloadLayout();
	}
	catch(Exception e){
		e.printStackTrace();
	}
	}

	/**
	 * Switches to the walkie-talkie layout and rebinds the static views. It then builds a fresh
	 * session and RTSP client bound to this activity and finally installs the touch handler.
	 */
	public void reloadLayout()
    {
		busyCalling = false;
    	activity = this;
		// On the first run in a process the static buttons are still null, so clearAnimation
		// throws and the empty catch absorbs it.
		try{
    	mainButton.clearAnimation();
    	}catch(Exception e){}
    	try{
    	innerButton.clearAnimation();
    	}catch(Exception e){}
    		activity.setContentView(R.layout.activity_walkie_talkie);


    	// The first child of the content frame is the root of the layout that was just inflated.
    	View rootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        	mainButton=(RelativeLayout)rootView.findViewById(R.id.main_button);
        		innerButton=(RelativeLayout)rootView.findViewById(R.id.inner_button);
        			innerButton2=(RelativeLayout)rootView.findViewById(R.id.inner_button2);
 imgmic=(ImageView)rootView.findViewById(R.id.button);
 name=(TextView)rootView.findViewById(R.id.callername);

		hold_to_spk=(TextView)rootView.findViewById(R.id.hold_to_speak);
		chrono=(Chronometer)rootView.findViewById(R.id.chronometer1);
		mSurfaceView = (SurfaceView)rootView.findViewById(R.id.surface);
		hold_to_spk.setText(activity.getResources().getString(R.string.hold_to_speak));
		 VideoQuality quality = new VideoQuality(176,144,2,50);

		    // Video encoding is NONE, so only AAC audio is streamed. The surface is still given,
		    // and its creation starts the preview in surfaceCreated.
		    mSession = SessionBuilder.getInstance()
		                .setContext(this)
		                .setAudioEncoder(SessionBuilder.AUDIO_AAC)
		                .setAudioQuality(new AudioQuality(44100,16000))
		                .setVideoEncoder(SessionBuilder.VIDEO_NONE)
		                .setVideoQuality(quality)
		                .setSurfaceView(mSurfaceView)
		                .setPreviewOrientation(0)
		                .setCallback(this)
		                .build();

		    // Configures the RTSP client
		    mClient = new RtspClient();
		    mClient.setSession(mSession);
		    mClient.setCallback(this);
		    // The holder callback makes surfaceCreated start the session preview once the surface
		    // exists.
		    mSurfaceView.getHolder().addCallback(this);
		Functions.screenName(activity, logNameVal, picVal, name, null);
		    
		    initClicks();
    }

    @Override
    public void onBackPressed()
    {
    	// Back only finishes the activity. onPause then hangs up if the button is still held, and
    	// onDestroy releases the client and session.
    	finish();
    }


 /**
  * Session callbacks can arrive off the UI thread, so the view changes are posted with
  * runOnUiThread. The outer catch covers the case where activity is already null after onDestroy.
  */
 public static void showSpeakNow(){
	 try{
	activity.runOnUiThread(new Runnable(){

		@Override
		public void run() {
			try{
						innerButton2.setBackgroundResource(R.drawable.circle_green);
						hold_to_spk.setText(activity.getResources().getString(R.string.speak_now));
					
			}catch(Exception e){
				e.printStackTrace();
			}
		}
});
}catch(Exception e){
	}
 }
   /**
    * Installs the press-and-hold handler. Returning true from onTouch keeps the later UP and
    * CANCEL events coming to this listener.
    */
   void initClicks(){

	   mainButton.setOnTouchListener(new View.OnTouchListener() {

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
				// Example: press 1 goes down at 0 s and up at 1 s, then press 2 goes down at 2 s.
				// At 3 s press 1's timers end with pressed true, but 1 != presses (2), so they
				// return. Press 2 goes ahead at 5 s.
				final int press = ++presses;

				// Streaming only starts after the button has been held through two 1.5 s timers
				new CountDownTimer(1500, 1000) {
					
					@Override
					public void onTick(long millisUntilFinished) {
					}
					
					@Override
					public void onFinish() {
						try {
							new CountDownTimer(1500, 1000) {

								@Override
								public void onTick(long millisUntilFinished) {
								}

								@Override
								public void onFinish() {
									
										// Only the state at the end of both timers counts, 3 s
										// after the press, and only if this press is still the
										// last one. pressed is not read at the first timer.
										if (!pressed || press != presses)
											return;
										
								try{
									// The call notification gets the raw comma string of
									// recipients, not the parsed list.
									GCMIntentService.notificationCall(activity, null, GCMIntentService.NOTI_WALKIE_GROUP_OUTGOING, logNameVal, opponentIds, roomId);
									spoken = true;
								
								// The UI shows "connecting" with a red circle until
								// onSessionStarted calls showSpeakNow.
								hold_to_spk.setText(activity.getResources().getString(R.string.connecting));
								imgmic.setImageResource(R.drawable.microphone_white);
								 innerButton2.setBackgroundResource(R.drawable.circle_red);
								ChatService.startOutBeep(activity, true, R.raw.connecting, true, 2, true, 3);
								// A new stream starts only if none is running; otherwise the
								// running one is stopped.
								if(!mClient.isStreaming()){
									busyCalling=true;
	
							        Pattern uri = Pattern.compile("rtsp://(.+):(\\d*)/(.+)");
							        Matcher m = uri.matcher(mPrefs.getString("uri", ""));
							        m.find();
							        String ip = m.group(1);
							        String port = m.group(2);
							        String path = m.group(3);
	
									mClient.setCredentials(mPrefs.getString("username", ""), mPrefs.getString("password",""));
							        mClient.setServerAddress(ip, Integer.parseInt(port));
							        mClient.setStreamPath("/"+path);
							        // The libstreaming client connects on its own thread. Success
							        // arrives later as onSessionStarted, and connection or
							        // credential failures come through onRtspUpdate.
							        mClient.startStream();
							        
							        try{
										   // The local database is opened and closed around this
										   // single call log insert, which lists the parsed
										   // opponent ids.
										   ChatService.openDb(activity);
										   String isGroup = "1";
										   String dialog = "1";
											ChatService.db.inserCallLog(logNameVal ,
													TextUtils.join(",", opponents), "2", "3", System.currentTimeMillis()+"", isGroup, logIdVal, dialog);
										ChatService.closeDb();
									 }
									 catch(Exception e)
									 {
										 e.printStackTrace();	 
									 }
							        // calltime moves to the actual start, and hangup is reset
							        // because a previous hangupSession left it at "1".
							        jsonObject.put("calltime", System.currentTimeMillis());
									jsonObject.put("hangup", "0");
									
									// The whole payload travels percent-encoded as a single
									// property value.
									String de = Uri.encode(jsonObject.toString());
								
									QBChatMessage chatMessage = new QBChatMessage();
									chatMessage.setProperty("is_group_walkie", de);
								// The chat message goes out before the push and the recording
								// registration, so a throw here (for example a null groupChat)
								// skips both.
								GroupChatFragment.groupChat.sendMessage(chatMessage);
								
								server.sendPushToIphone(TextUtils.join(",", stringOppo), pushMsg, dialogId, 0, "", false);
							        
							        // Runs on the thread pool so the server call stays off the UI
							        // thread. It registers callIdentifier as the recording filename.
							        new AsyncTask<Void, Void, Void>() {
										@Override
										protected Void doInBackground( Void... params) {
											try{
											 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				 							nameValuePairs.add(new BasicNameValuePair("dialogid",dialogId));
				 							nameValuePairs.add(new BasicNameValuePair("userid",sp.getUserid()+""));
				 							nameValuePairs.add(new BasicNameValuePair("filename",callIdentifier));
				 							nameValuePairs.add(new BasicNameValuePair("groupname",logNameVal));
				 							nameValuePairs.add(new BasicNameValuePair("groupimage",picVal));
				 							nameValuePairs.add(new BasicNameValuePair("username",sp.getName()));
				 							cc.connectToServerFunc_NameValue("add_recording.php", nameValuePairs);
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}
											
											return null;
										}
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							        
								} else{
									mClient.stopStream();
								}
								
								}
								catch(Exception e){
									e.printStackTrace();
								}
								
								}
							}.start();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}.start();

				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				try{
					// Release path. If the hold has not yet reached 3 s, spoken is still false, so
					// hangupSession does nothing and the screen stays open. The pending timers
					// then return because pressed is false.
					GCMIntentService.removeNotification(WalkieTalkieOutgoingGroup.this, GCMIntentService.CALL_NOTI);
					busyCalling = false;
					pressed = false;
					mClient.stopStream();
					ChatService.stopOutBeep();
					hangupSession(1);

				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			return true;
		}
	});
   	}



	@Override
    public void onBitrateUpdate(long bitrate) {

    }

	@Override
    public void onSessionConfigured() {

    }

    /**
     * The connecting beep started by the hold stops once audio is actually flowing.
     */
    @Override
    public void onSessionStarted() {
    	// Also called when the stream starts cleanly, so the beep from the hold is silenced.
    	ChatService.stopOutBeep();
    	showSpeakNow();
    }

    @Override
    public void onSessionStopped() {
    	// After a normal release spoken is already cleared, so this call does nothing more.
    	hangupSession(2);
    }

    @Override
    public void onSessionError(int reason, int streamType, Exception e) {
        // Every case only breaks, so each session error ends up just printing its exception.
        switch (reason) {
        case Session.ERROR_CAMERA_ALREADY_IN_USE:
            break;
        case Session.ERROR_CAMERA_HAS_NO_FLASH:

            break;
        case Session.ERROR_INVALID_SURFACE:

            break;
        case Session.ERROR_STORAGE_NOT_READY:

            break;
        case Session.ERROR_CONFIGURATION_NOT_SUPPORTED:
            VideoQuality quality = mSession.getVideoTrack().getVideoQuality();
    
            break;
        case Session.ERROR_OTHER:

            break;
        }

        if (e != null) {
            e.printStackTrace();
        }
    }

 	@Override
    public void onPreviewStarted() {

    }

    @Override
    public void onRtspUpdate(int message, Exception exception) {
        switch (message) {
        // ERROR_CONNECTION_FAILED falls through to the credentials case, and both print the
        // exception.
        case RtspClient.ERROR_CONNECTION_FAILED:

        case RtspClient.ERROR_WRONG_CREDENTIALS:
            exception.printStackTrace();
            break;
        }
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		  // The preview can only start once the surface exists; with video set to NONE only the
		  // audio path matters.
		  mSession.startPreview();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the preview surface stops any running stream.
		mClient.stopStream();
	}
    @Override
    protected void onDestroy(){
        super.onDestroy();
	// With activity null, a later showSpeakNow fails inside its own catch instead of touching
	// views of a finished screen.
	activity=null;
	busyCalling = false;
	GCMIntentService.removeNotification(WalkieTalkieOutgoingGroup.this, GCMIntentService.CALL_NOTI);
	try{
		// The client is released before the session it streams.
		this.mClient.release();
        this.mSession.release();
        mSurfaceView.getHolder().removeCallback(this);
	}
	catch(Exception e){
		e.printStackTrace();
	}

    }
	/**
	 * Ends a talk that has begun: stops the stream and beep and removes the call notification. It
	 * then prepares the next identifier and URI, sends the hangup payload to the group and
	 * finishes the activity. The reason argument is not read here.
	 */
	void hangupSession(final int reason){
		try{
		// spoken is cleared first, so a re-entrant call, such as onSessionStopped fired by
		// stopStream, finds it false.
		if(spoken){// speaking state
			spoken = false;
			try{
				if(mClient.isStreaming())
			mClient.stopStream();
			} catch(Exception e){}
		try{
			ChatService.stopOutBeep();
		} catch(Exception e){}
			GCMIntentService.removeNotification(this,GCMIntentService.CALL_NOTI);
			try{
			// A new identifier is prepared for the next stream, then the group is told the call ended
			callIdentifier = "android_"+System.currentTimeMillis() +"_"+sp.getUserid();
			// Must be committed before the next hold, since the hold reads the URI back from
			// preferences rather than from callIdentifier.
			editor.putString("uri", "rtsp://" + Uri.parse(ConnectionClass.BASE_URL).getHost() + ":1935/live/"+callIdentifier);
			editor.commit();
			// The identifier is replaced before this put, so the hangup message carries the new
			// identifier rather than the one the stream used.
			jsonObject.put("call_identifier", callIdentifier);
			jsonObject.put("calltime", System.currentTimeMillis());
			jsonObject.put("hangup", "1");
			
			String de = Uri.encode(jsonObject.toString());
			QBChatMessage chatMessage = new QBChatMessage();
			chatMessage.setProperty("is_group_walkie", de);
				
				GroupChatFragment.groupChat.sendMessage(chatMessage);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
	       // Every talk that got past the 3 s hold closes the screen here.
	       finish();

		}

	}catch(Exception e)
	{e.printStackTrace();}
	}

	/**
	 * Leaving the screen while holding ends the talk as if released: a hold timer still pending
	 * starts no stream.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(pressed){
			pressed = false;
    		hangupSession(3);
		}
	}
	
	
	
	
	/**
	 * Rotates the outer button anticlockwise straight away, then starts the inner one clockwise
	 * after the 350 ms timer, which gives the two rings a staggered spin.
	 */
	void animation() {

		mainButton.startAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.rotate_anticlockwise));
		new CountDownTimer(350, 150) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {

						innerButton.startAnimation(AnimationUtils.loadAnimation(
								activity, R.anim.rotate_clockwise));

					}
				}.start();
	}

    
}
