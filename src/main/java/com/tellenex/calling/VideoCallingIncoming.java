/*
 * Shows the windowed screen for an incoming video call. It binds to ChatService, gives the service
 * this layout's two video views, and, once binding completes, wires the answer, hang-up, speaker,
 * microphone, camera, chat-head and full-screen buttons to the service's current session. Static
 * fields hold the views, the bound service and the live activity, so the static buttonsState,
 * toggleCamera and speakIcon methods, and other classes, can reach them without an instance. The
 * goingToFullScreen flag decides whether onDestroy tears the call's video down or leaves it for
 * VideoCallingIncomingFullscreen. Every button handler assumes onServiceConnected has already
 * stored mBoundService.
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
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VideoCallingIncoming extends Activity {

    public static TextView incUserName, handUpVideoCall;
    private static View view;
    private static LinearLayout protection;
    private static TextView takeBtn;
    private static ImageView maximize_screen, speaker_off, microphone_active, chatHeadMaxi;
    private String nameValue;

    private AudioStreamReceiver audioStreamReceiver;
    private MediaPlayer ringtone;
    private Cursor cursor;
    private IntentFilter intentFilter;
    private boolean isResuming;
    private String pic;
    private QBRTCTypes.QBConferenceType qbConferenceType;
    Map<String, String> userInfo;
    public static ImageView cameraToggle;
    private ServiceConn conn;
    public boolean mServiceBound = false;
    protected boolean isMessageProcessed;
    private boolean isVideoEnabled = true;
    private boolean isAudioEnabled = true;
    /**
     * Static, so the last camera choice outlives this activity instance for as long as the process
     * lives; NONE until the camera button is first tapped.
     */
    private static CameraState cameraState = CameraState.NONE;
    private static SharePrefs sp;
    private ConnectionClass cc;
    public static Activity activity;
    private Functions function;

    public static ChatService mBoundService = null;
    public static Chronometer chrono;

    private static String friendId;
    /**
     * Cleared in onCreate and onResume and set to true only by the maximize handler just before it
     * finishes the activity, so onDestroy can tell a hand-off to full screen from a real close.
     */
    public static boolean goingToFullScreen = true;

    private ArrayList<Integer> userList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes ahead of layout
        // inflation.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Touches outside the window do not close the call screen.
        setFinishOnTouchOutside(false);

        super.onCreate(savedInstanceState);

        try {
            activity = this;
            // A fresh screen starts out doing the full teardown on destroy unless the maximize
            // button sets the flag again.
            goingToFullScreen = false;

            sp = new SharePrefs(VideoCallingIncoming.this);
            cc = new ConnectionClass(VideoCallingIncoming.this);
            function = new Functions(VideoCallingIncoming.this);

            // Applies the stored language setting before the layout is inflated below.
            function.setDefault(sp.getLang());

            setContentView(R.layout.activity_video_incoming);

            qbConferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;

            userInfo = new HashMap<>();
            userInfo.put("any_custom_data", "some data");
            userInfo.put("my_avatar_url", "avatar_reference");

            // "callto" is a comma-separated id list; "12,abc,34" gives userList [12, 34] because
            // unparsable entries are dropped by the inner catch. A missing extra throws and the
            // outer catch ends setup early.
            friendId = getIntent().getExtras().getString("callto");
            try {
                // getBoolean returns false when the extra is absent.
                isResuming = getIntent().getExtras().getBoolean("isresuming");
            } catch (Exception e) {
            }
            String[] items = friendId.split(",");
            userList = new ArrayList<>();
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
            // Binds through the application context, and onDestroy unbinds through that same
            // context, which Android requires. The callback arrives later on the main thread,
            // after onCreate returns.
            getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE); // Bind to the service

            intentFilter = new IntentFilter();
            intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            // The receiver is created here but is registered only in onServiceConnected.
            audioStreamReceiver = new AudioStreamReceiver();

            // ChatService draws into whatever views these static fields point at. Setting them
            // here means they are in place before onServiceConnected calls
            // ChatService.setRemoteVideo.
            ChatService.localVideoView = (QBGLVideoView) findViewById(R.id.localVideoVidew);
            ChatService.remoteVideoView = (QBGLVideoView) findViewById(R.id.remoteVideoView);
            cameraToggle = (ImageView) findViewById(R.id.cameraToggle);


            // Puts the local preview surface above the remote video surface so both stay visible.
            ChatService.localVideoView.setZOrderMediaOverlay(true);

            handUpVideoCall = (TextView) findViewById(R.id.rejectBtn);
            incUserName = (TextView) findViewById(R.id.callerName);
            takeBtn = (TextView) findViewById(R.id.takeBtn);
            chrono = (Chronometer) findViewById(R.id.chronometer1);

            maximize_screen = (ImageView) findViewById(R.id.imageView5);
            speaker_off = (ImageView) findViewById(R.id.imageView2);
            microphone_active = (ImageView) findViewById(R.id.imageView3);
            chatHeadMaxi = (ImageView) findViewById(R.id.imageView4);

            protection = (LinearLayout) findViewById(R.id.protection);

            view = findViewById(R.id.containerview);

            // Shows the container through MenuFunction after 500 ms; the two 250 ms ticks do
            // nothing.
            new CountDownTimer(500, 250) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    MenuFunction.showView(VideoCallingIncoming.this, view);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies Functions.setLocalVidSize after a configuration change that this activity
        // handles itself.
        Functions.setLocalVidSize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen resets the hand-off flag so a later close still does the
        // teardown.
        goingToFullScreen = false;

        try {
            // Stops the floating VideoChatHead service while this screen is visible. When none
            // exists, the null static throws and is ignored.
            VideoChatHead.videoChatHead.stopSelf();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Throws if binding never happened, for example when onCreate failed before
            // bindService; the exception is ignored.
            getApplicationContext().unbindService(conn);
        } catch (Exception e) {
        }

        // On a hand-off to full screen, everything below is skipped and the static activity is
        // kept, because the full-screen screen checks that field later.
        if (!goingToFullScreen) {
            // Clearing this tells the full-screen screen's delayed check that the windowed screen
            // is gone, and makes speakIcon fail harmlessly into its catch.
            activity = null;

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

            try {
                // The receiver is registered only after the service connects; if it never
                // connected, this throws IllegalArgumentException and the stack trace is printed.
                unregisterReceiver(audioStreamReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // One second after destroy, if the service still has a session, hands the container to
            // MenuFunction.hideViewVideo; a null mBoundService throws and is caught.
            new CountDownTimer(1000, 500) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    try {
                        if (mBoundService.getCurrentSession() != null) {
                            MenuFunction.hideViewVideo(view, VideoCallingIncoming.this, friendId, 2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    class ServiceConn implements ServiceConnection {

        public ServiceConn() {
            Log.e(Splash.TAG, "ServiceConn called ....");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                ChatService.ServiceBinder binder = (ChatService.ServiceBinder) service;
                // Stored statically so the static button handlers and toggleCamera can reach the
                // service.
                mBoundService = binder.getService();

                mServiceBound = true;

                // Runs before the session's user info is read below.
                mBoundService.chatSignin(0);

                ChatService.setRemoteVideo();

                // This registration is the one onDestroy undoes.
                registerReceiver(audioStreamReceiver, intentFilter);

                String screenName = "", screenImg = "";

                try {
                    // "usharedata" holds URI-encoded JSON with name, avatar and userid, the same
                    // shape the answer button writes. A missing key or bad JSON leaves both
                    // strings empty.
                    String tellenexData = mBoundService.getCurrentSession().getUserInfo().get("usharedata");

                    JSONObject jobj = new JSONObject(Uri.decode(tellenexData));

                    screenName = jobj.getString("name");
                    screenImg = jobj.getString("avatar");
                } catch (Exception e) {
                }

                try {
                    String tellenexData = mBoundService.getCurrentSession().getUserInfo().get("usharedata");

                    JSONObject jobj = new JSONObject(Uri.decode(tellenexData));

                    // If the data's userid is this user's own id, it is the data this device wrote
                    // on accepting. The caller label is then left unchanged; for example, own id
                    // 57 and userid "57" skip the update.
                    if (!jobj.getString("userid").equals(String.valueOf(sp.getUserid()))) {
                        Functions.screenName(activity, screenName, screenImg, incUserName, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ChatService.setRemoteVideo();
                // Wires the buttons only now, since every handler depends on mBoundService.
                buttonsState(VideoCallingIncoming.this);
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

    /**
     * Uses the static views from the latest onCreate. A failure in the first block, such as no
     * current session, skips every listener after it in that block, while the second block still
     * wires hang-up and answer.
     */
    public static void buttonsState(Context context) {
        try {
            // Sets default icons first, so a later exception leaves a known state.
            speaker_off.setImageResource(R.drawable.speaker_on);
            microphone_active.setImageResource(R.drawable.microphone_active);

            if (ChatService.speaker_off) {
                speaker_off.setImageResource(R.drawable.headphone);
            } else {
                speaker_off.setImageResource(R.drawable.speaker_on);
            }

            speaker_off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the session ended or absent there is no output to switch.
                    if (mBoundService.getCurrentSession() == null)
                        return;
                    // The flag flips only when switchAudioOutput returns true, so the icon follows
                    // the route the session reports.
                    boolean output = mBoundService.getCurrentSession().switchAudioOutput();
                    if (output) {
                        ChatService.speaker_off = !ChatService.speaker_off;
                    }

                    if (ChatService.speaker_off) {
                        speaker_off.setImageResource(R.drawable.headphone);
                    } else {
                        speaker_off.setImageResource(R.drawable.speaker_on);
                    }
                }
            });

            // With no current session this throws, and the catch below skips the remaining
            // listeners and the overlay update.
            boolean isAudioEnabled = mBoundService.getCurrentSession().getAudioEnability();
            if (isAudioEnabled) {
                microphone_active.setImageResource(R.drawable.microphone_active);
            } else {
                microphone_active.setImageResource(R.drawable.microphone_deactive);
            }
            microphone_active.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Reads, inverts, then reads again, so the icon shows the session's state
                        // after the change rather than the requested one.
                        boolean isAudioEnabled = mBoundService.getCurrentSession().getAudioEnability();
                        mBoundService.getCurrentSession().setAudioEnabled(!isAudioEnabled);
                        if (mBoundService.getCurrentSession().getAudioEnability()) {
                            microphone_active.setImageResource(R.drawable.microphone_active);
                        } else {
                            microphone_active.setImageResource(R.drawable.microphone_deactive);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            maximize_screen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the same "callto" list so the full-screen screen parses the same ids.
                    // The flag is set before finish, so onDestroy skips the teardown.
                    Intent intent = new Intent(activity, VideoCallingIncomingFullscreen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("callto", friendId);
                    activity.startActivity(intent);
                    goingToFullScreen = true;
                    activity.finish();
                }
            });

            cameraToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NONE counts as enabled, so the first tap turns the camera off; later taps
                    // alternate between DISABLED_FROM_USER and ENABLED_FROM_USER.
                    if (cameraState != CameraState.DISABLED_FROM_USER) {
                        toggleCamera(false);
                        cameraState = CameraState.DISABLED_FROM_USER;
                    } else {
                        toggleCamera(true);
                        cameraState = CameraState.ENABLED_FROM_USER;
                    }
                }
            });


            chatHeadMaxi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing with the flag false runs the full teardown, including the delayed
                    // hideViewVideo while a session exists.
                    goingToFullScreen = false;
                    activity.finish();
                }
            });

            // The protection overlay stays visible until ChatService reports the call connected.
            if (ChatService.isCallConnected) {
                protection.setVisibility(View.GONE);
            } else {
                protection.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A separate try, so hang-up and answer are wired even when the block above failed.
        try {
            handUpVideoCall.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Made unclickable on the first tap, so repeated taps do not hang up twice.
                    handUpVideoCall.setClickable(false);
                    ChatService.stopOutBeep();
                    try {
                        mBoundService.hangUpCurrentSession();
                    } catch (Exception e) {
                    }
                }
            });

            takeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ChatService.stopOutBeep();
                        QBRTCSession session = mBoundService.getCurrentSession();

                        // Builds this user's name, id and avatar as URI-encoded JSON and stores it
                        // under "usharedata" in the session's user info before accepting. This is
                        // the key onServiceConnected reads.
                        JSONObject jobj = new JSONObject();
                        jobj.put("name", sp.getName());
                        jobj.put("userid", sp.getUserid());
                        jobj.put("avatar", sp.getProfilePic());
                        String s = Uri.encode(jobj.toString());

                        Map<String, String> info = session.getUserInfo();
                        info.put("usharedata", s);

                        session.acceptCall(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (ChatService.isCallConnected) {
                protection.setVisibility(View.GONE);
                // Once connected, the answer button is disabled so the call cannot be accepted
                // again.
                takeBtn.setEnabled(false);
            } else {
                protection.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void toggleCamera(boolean isNeedEnableCam) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        displaymetrics.setToDefaults();

        // With no current session, neither the video nor the icon changes, although the click
        // handler still updates cameraState.
        if (mBoundService.getCurrentSession() != null) {
            mBoundService.getCurrentSession().setVideoEnabled(isNeedEnableCam);
            if (isNeedEnableCam) {
                cameraToggle.setImageResource(R.drawable.camera);
            } else {
                cameraToggle.setImageResource(R.drawable.camera_inactive);
            }
        }
    }

    private enum CameraState {
        NONE,
        DISABLED_FROM_USER,
        ENABLED_FROM_USER
    }

    /**
     * Registered for SCO audio state updates; it reads the "state" extra, using -1 when it is
     * absent.
     */
    private class AudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            int state = intent.getIntExtra("state", -1);

            if (state != AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                intent.getIntExtra("state", -1);
            }
        }
    }

    /**
     * Posts the icon update to the UI thread, so it may be called from any thread. A null activity
     * throws, and the exception is caught and printed.
     */
    public static void speakIcon() {
        try {
            // Uses the same speaker_off mapping as buttonsState: headphone when true, speaker
            // otherwise.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (ChatService.speaker_off) {
                        speaker_off.setImageResource(R.drawable.headphone);
                    } else {
                        speaker_off.setImageResource(R.drawable.speaker_on);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
