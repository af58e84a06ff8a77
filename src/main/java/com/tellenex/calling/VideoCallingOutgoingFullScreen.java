/*
 * Shows an outgoing video call in full screen. onCreate parses the "callto" ids, hands the
 * layout's video surfaces to ChatService and binds the service; onServiceConnected then reads the
 * callee name, attaches the remote video and wires the exit button. It places no call itself and
 * works with the session the service already holds. When destroyed, it hides the shared video
 * views and, one second later, moves a still-running call into the floating view unless
 * VideoCallingIncoming.activity is set.
 */
package com.tellenex.calling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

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

public class VideoCallingOutgoingFullScreen extends Activity implements Serializable {

	public static ChatService mBoundService = null;
	private MediaPlayer ringtone;
	private ServiceConn conn;
	public boolean mServiceBound = false;
	SharePrefs sp;
	public static Activity activity;
	private ArrayList<Integer> userList;
	private static String friendId;
	private ConnectionClass cc;
	private Functions function;
	private static View view;
	private ImageView exitFullScreen;
	private boolean isVideoEnabled = true;
	private boolean isAudioEnabled = true;
	private QBRTCTypes.QBConferenceType qbConferenceType;
	private boolean isResuming;
	Map<String, String> info = null;
	public String screenName;
	
	

	private enum CameraState {
		NONE, DISABLED_FROM_USER, ENABLED_FROM_USER
	}

	private static CameraState cameraState = CameraState.NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setFinishOnTouchOutside(false); 

		
		
		super.onCreate(savedInstanceState);
		try {
			activity = this;
			sp = new SharePrefs(this);
			cc = new ConnectionClass(this);
			function = new Functions(this);
			function.setDefault(sp.getLang());
			setContentView(R.layout.activity_video_outgoing_fullscreen);
			
			qbConferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
			isResuming = false;
			
		
			view = findViewById(R.id.containerview);
			exitFullScreen = (ImageView) findViewById(R.id.imageView1);
			

			// "callto" holds a comma-separated list of user ids
			friendId = getIntent().getExtras().getString("callto");
			// Ids are parsed the same way as on the windowed screen, so non-numeric entries are
			// dropped.
			String[] items = friendId.split(",");
			userList = new ArrayList<Integer>();
			for (int i = 0; i < items.length; i++) {
				try {
					userList.add(Integer.parseInt(items[i]));
				} catch (Exception e) {
				}
			}
			
			Intent intent = new Intent(this, ChatService.class);
			intent.setAction("start_chat");
			conn = new ServiceConn();
			// onServiceConnected arrives on the main thread after onCreate returns, so exitFullScreen
			// is already found when the listener is set.
			getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
			
			
			// These assignments replace the surfaces an earlier call screen stored in the static
			// ChatService fields.
			ChatService.localVideoView = (QBGLVideoView) findViewById(R.id.localVideoVidew);
			ChatService.remoteVideoView = (QBGLVideoView) findViewById(R.id.remoteVideoView);
			ChatService.localVideoView.setZOrderMediaOverlay(true);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	 
	protected void onResume() {
		super.onResume();
		try {
			// The floating video service is stopped because this screen now shows the call. Any
			// exception, such as from a null static reference, is ignored.
			VideoChatHead.videoChatHead.stopSelf();
		} catch (Exception in) {}
		
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		Functions.setLocalVidSize(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleared on every destroy, since this screen keeps no flag that tells the destroy paths
		// apart.
		activity = null;
		try {
			getApplicationContext().unbindService(conn);
		} catch (Exception e) {}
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
					// This is checked one second after destroy. If the service was never bound it
					// throws and is only logged.
					// Not when leaving for the windowed screen, which shows the call itself.
					if (mBoundService.getCurrentSession() != null && VideoCallingIncoming.activity == null) {
						MenuFunction.hideViewVideo(view, VideoCallingOutgoingFullScreen.this,friendId,1);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
		
			

	}

	

	class ServiceConn implements ServiceConnection {
		public ServiceConn() {
			Log.e(Splash.TAG, "ServiceConn called ....");
		}

		/**
		 * No call is started here. This only picks the name, attaches the remote view and wires
		 * exitFullScreen.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				
				ChatService.ServiceBinder serviceBinder = (ChatService.ServiceBinder) service;
				mBoundService = serviceBinder.getService();
				mServiceBound = true;

				
				try{
					// Only the name is read, from the JSON stored under the whole "callto" string.
					// If that fails, screenName stays null.
					JSONObject jobj = new JSONObject(sp.getGeneralString(friendId));
					screenName = jobj.getString("name");
				}catch(Exception e){}
				
					
				
				ChatService.setRemoteVideo();
								
				// The listener is set only after the service is bound, so the button does nothing
				// until then.
				exitFullScreen.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						try{
							
							// Reopens the call in VideoCallingIncoming with the same "callto" ids
							// and CLEAR_TOP, then finishes this screen. Any exception is ignored.
							Intent intent = new Intent(activity, VideoCallingIncoming.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("callto", friendId);
							startActivity(intent);
							
							activity.finish();
						}catch(Exception exx){}
					}
				});
				

			} catch (Exception exx) {
				exx.printStackTrace();
			}
		}

		/**
		 * Called only when the service connection is lost. mBoundService keeps its old reference,
		 * which the destroy timer still reads.
		 */
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
			Log.e(Splash.TAG, "ServiceConn onServiceDisconnected ....");
		}
	}

}
