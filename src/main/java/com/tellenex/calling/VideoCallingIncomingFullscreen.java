/*
 * Shows the same incoming video call full screen. It binds to ChatService, points the service's
 * static video views at this layout, and offers one button that returns to VideoCallingIncoming.
 * It wires no call controls, and its exit button works only after the binding completes. On
 * destroy it always unbinds, stops the outgoing beep and hides the service's views. One second
 * later it calls MenuFunction.hideViewVideo only if a session remains and no windowed screen is
 * registered.
 */
package com.tellenex.calling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoCallingIncomingFullscreen extends Activity {

    ImageView exitFullScreen;
    private static View view;
    private String nameValue;

    private MediaPlayer ringtone;
    private Cursor cursor;
    private boolean isResuming;
    private String pic;
    private QBRTCTypes.QBConferenceType qbConferenceType;
    Map<String, String> userInfo;
    private ServiceConn conn;
    public boolean mServiceBound = false;
    protected boolean isMessageProcessed;
    private boolean isVideoEnabled = true;
    private boolean isAudioEnabled = true;
    private static CameraState cameraState = CameraState.NONE;
    private static SharePrefs sp;
    private ConnectionClass cc;
    /**
     * Set in onCreate and cleared unconditionally in onDestroy; the exit button uses it to start
     * the next screen and finish this one.
     */
    public static Activity activity;
    private Functions function;

    /**
     * A separate static from VideoCallingIncoming.mBoundService, filled only by this class's own
     * binding.
     */
    public static ChatService mBoundService = null;

    private static String friendId;

    private ArrayList<Integer> userList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        setFinishOnTouchOutside(false);

        super.onCreate(savedInstanceState);

        try {
            activity = this;

            sp = new SharePrefs(VideoCallingIncomingFullscreen.this);
            cc = new ConnectionClass(VideoCallingIncomingFullscreen.this);
            function = new Functions(VideoCallingIncomingFullscreen.this);

            function.setDefault(sp.getLang());

            setContentView(R.layout.activity_video_incoming_full_screen);

            qbConferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

            userInfo = new HashMap<String, String>();
            userInfo.put("any_custom_data", "some data");
            userInfo.put("my_avatar_url", "avatar_reference");

            // Parsed the same way as the windowed screen, and passed back unchanged when leaving
            // full screen.
            friendId = getIntent().getExtras().getString("callto");
            try {
                isResuming = getIntent().getExtras().getBoolean("isresuming");
            } catch (Exception e) {
            }
            String[] items = friendId.split(",");
            userList = new ArrayList<Integer>();
            for (int i = 0; i < items.length; i++) {
                try {
                    userList.add(Integer.parseInt(items[i]));
                } catch (Exception e) {
                }
            }

            /*
             *
			 * Creating an intent for the service class ChatService
			 */
            Intent intent = new Intent(this, ChatService.class);
            intent.setAction("start_chat");
            conn = new ServiceConn();
            // The application context binds here, matching the unbind in onDestroy.
            getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE); // Bind to the service

            // Overwrites ChatService's static view references, so the service now draws into this
            // layout's views.
            ChatService.localVideoView = (QBGLVideoView) findViewById(R.id.localVideoVidew);
            ChatService.remoteVideoView = (QBGLVideoView) findViewById(R.id.remoteVideoView);

            exitFullScreen = (ImageView) findViewById(R.id.imageView1);

            // Keeps the local preview surface above the full-screen remote video.
            ChatService.localVideoView.setZOrderMediaOverlay(true);

            view = findViewById(R.id.containerview);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Functions.setLocalVidSize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Stops the floating chat head if one is running; otherwise the exception is ignored.
            VideoChatHead.videoChatHead.stopSelf();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared without any hand-off flag, unlike the windowed screen.
        activity = null;
        try {
            getApplicationContext().unbindService(conn);
        } catch (Exception e) {
        }

        try {
            ChatService.stopOutBeep();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ChatService.remoteVideoView.setVisibility(View.GONE);
        } catch (Exception e) {
        }

        try {
            ChatService.localVideoView.setVisibility(View.GONE);
        } catch (Exception e) {
        }

        // Fires one second after destroy; a null mBoundService throws inside and is caught.
        new CountDownTimer(1000, 500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                try {
                    // Not when leaving for the windowed screen, which shows the call itself.
                    if (mBoundService.getCurrentSession() != null && VideoCallingIncoming.activity == null) {
                        // Trace: exit button → VideoCallingIncoming.onCreate sets its static
                        // activity → this check sees non-null and skips hiding.
                        MenuFunction.hideViewVideo(view, VideoCallingIncomingFullscreen.this, friendId, 2);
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
                // Stored statically for the delayed session check in onDestroy.
                mBoundService = binder.getService();

                mServiceBound = true;

                // Runs once binding exists; the views it needs were already assigned in onCreate.
                ChatService.setRemoteVideo();

                // Set only after connection, so taps before the service binds do nothing.
                exitFullScreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(activity, VideoCallingIncoming.class);
                            // CLEAR_TOP plus the "callto" extra lets the windowed screen rebuild
                            // the same id list and rebind to the service.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("callto", friendId);
                            startActivity(intent);
                            activity.finish();
                        } catch (Exception e) {
                        }
                    }
                });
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

    private enum CameraState {
        NONE,
        DISABLED_FROM_USER,
        ENABLED_FROM_USER
    }
}
