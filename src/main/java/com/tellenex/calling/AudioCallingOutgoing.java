/*
 * Shows the screen for an outgoing audio call, one-to-one or group, and runs the call through a
 * bound ChatService. onCreate reads the callee ids from the intent and binds the service. When the
 * binding arrives, ServiceConn signs in, builds the session with names and pictures read from
 * stored JSON, starts the call, and only then finds the views and wires their click handlers.
 * Static fields (activity, mBoundService, the button views, protection) let the public static
 * methods buttonsState and speakIcon update the controls without an instance.
 * ChatService.speaker_off and ChatService.isCallConnected are the shared flags those controls
 * read.
 */
package com.tellenex.calling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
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
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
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

public class AudioCallingOutgoing extends Activity implements Serializable {

    /**
     * Kept so onDestroy can unbind the same connection object that onCreate bound.
     */
    private ServiceConn conn;

    /**
     * Set in onServiceConnected; the static click handlers and onDestroy's delayed check all call
     * through it.
     */
    public static ChatService mBoundService = null;
    /**
     * True once onServiceConnected runs, false again after onServiceDisconnected.
     */
    public boolean mServiceBound = false;
    private String nameValue = "<Unknown>";
    private Functions function;
    private Cursor cursor;
    /**
     * When true, onServiceConnected skips sign-in and call setup and only rebuilds the UI for a
     * call already in progress.
     */
    private boolean isResuming;
    private QBRTCTypes.QBConferenceType qbConferenceType;
    private ArrayList<Integer> userList;
    private String pic;
    private ConnectionClass cc;
    private MediaPlayer ringtone;
    /**
     * Raw "callto" extra; for one-to-one calls it is also the key for the stored contact JSON and
     * is passed to hideView.
     */
    private static String friendId;
    private static View view;
    public static Chronometer chrono;
    /**
     * Cleared in onDestroy; speakIcon and the chatHeadMaxi handler reach the live screen through
     * it.
     */
    public static Activity activity;
    private TextView callerName;
    Map<String, String> info = null;
    static ImageView phoneImg;
    TextView end_call_virtual;
    static ImageView microphone_active, speaker_off, chatHeadMaxi;
    RoundedImg profilePic;
    /**
     * Overlay that takes clicks while visible; buttonsState shows or hides it from
     * ChatService.isCallConnected.
     */
    private static LinearLayout protection;
    /**
     * screenName and screenImg stay null if the stored JSON lookup in onServiceConnected fails.
     */
    String screenName;
    String screenImg;
    SharePrefs sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Touches outside the transparent window do not finish the activity.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);
        try {
            activity = this;
            sp = new SharePrefs(this);
            cc = new ConnectionClass(this);
            function = new Functions(this);
            function.setDefault(sp.getLang());

            setContentView(R.layout.activity_audio_outgoing);

            view = findViewById(R.id.containerview);
            // Only onFinish matters: the container is revealed once, about half a second after
            // creation.
            new CountDownTimer(500, 250) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    MenuFunction.showView(AudioCallingOutgoing.this, view);
                }
            }.start();

            qbConferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
            isResuming = false;
            // If the extras are missing this throws, the outer catch logs it, and the service is
            // never bound.
            friendId = getIntent().getExtras().getString("callto");
            try {
                // The extra is optional; a missing key reads as false.
                isResuming = getIntent().getExtras().getBoolean("isresuming");
            } catch (Exception e) {
            }
            // "callto" holds a comma separated list of user ids; invalid entries are skipped
            String[] items = friendId.split(",");
            // For example "12,abc,34" yields [12, 34].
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
            // Binding uses the application context, and onDestroy unbinds through the same
            // context; the rest of the setup continues in ServiceConn.onServiceConnected.
            getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any exception from stopping the chat head is ignored.
            AudioChatHead.audioChatHead.stopSelf();
        } catch (Exception e) {
        }
    }

    /**
     * Must run after initUI, which assigns end_call_virtual; hanging up is left to the service.
     */
    void initClicks() {
        end_call_virtual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBoundService.hangUpCurrentSession();
            }
        });
    }

    /**
     * Assigns the static views before buttonsState dereferences them, so the order of these two
     * steps matters.
     */
    private void initUI() {
        callerName = (TextView) findViewById(R.id.callerName);
        end_call_virtual = (TextView) findViewById(R.id.end_call_virtual);
        profilePic = (RoundedImg) findViewById(R.id.profilepiccall);
        chrono = (Chronometer) findViewById(R.id.chronometer1);
        phoneImg = (ImageView) findViewById(R.id.imageView1);
        speaker_off = (ImageView) findViewById(R.id.imageView2);
        microphone_active = (ImageView) findViewById(R.id.imageView3);
        chatHeadMaxi = (ImageView) findViewById(R.id.imageView4);
        protection = (LinearLayout) findViewById(R.id.protection);
        protection.setClickable(true);

        view = findViewById(R.id.containerview);
        phoneImg.startAnimation(AnimationUtils.loadAnimation(this, R.anim.vibrate_animation));

        buttonsState(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, speakIcon dereferences null and its catch only logs.
        activity = null;
        try {
            // Unbinding throws if the bind never happened; that is ignored.
            getApplicationContext().unbindService(conn);
        } catch (Exception e) {
        }
        // After one second, if the service still holds a session, MenuFunction.hideView is called
        // with the container view and friendId. A null service makes this throw, which is only
        // logged.
        new CountDownTimer(1000, 500) {
            public void onTick(long millis) {
            }

            public void onFinish() {
                try {
                    if (mBoundService.getCurrentSession() == null)
                        return;
                    else
                        MenuFunction.hideView(view, AudioCallingOutgoing.this, friendId, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Resets the speaker flag and both icons to their defaults, then attaches the listeners. Any
     * exception, such as no current session, is logged and skips every later step, including the
     * protection update.
     */
    public static void buttonsState(final Context context) {
        try {
            ChatService.speaker_off = false;
            speaker_off.setImageResource(R.drawable.speaker_on);
            microphone_active.setImageResource(R.drawable.microphone_active);

            if (ChatService.speaker_off) {
                speaker_off.setImageResource(R.drawable.headphone);
            } else {
                speaker_off.setImageResource(R.drawable.speaker_on);
            }
            speaker_off.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The flag flips only when switchAudioOutput reports success, so the icon
                    // follows the real output.
                    boolean output = mBoundService.getCurrentSession().switchAudioOutput();
                    if (output)
                        ChatService.speaker_off = !ChatService.speaker_off;
                    if (ChatService.speaker_off) {
                        speaker_off.setImageResource(R.drawable.headphone);
                    } else {
                        speaker_off.setImageResource(R.drawable.speaker_on);
                    }

                }
            });

            // The microphone icon starts from the session's current audio state rather than a
            // stored flag.
            boolean isAudioEnabled = mBoundService.getCurrentSession().getAudioEnability();
            if (isAudioEnabled) {
                microphone_active.setImageResource(R.drawable.microphone_active);
            } else {
                microphone_active.setImageResource(R.drawable.microphone_deactive);
            }

            microphone_active.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        boolean isAudioEnabled = mBoundService.getCurrentSession().getAudioEnability();
                        // After toggling, the state is read back so the icon shows what the
                        // session actually applied.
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

            chatHeadMaxi.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Finishing leaves the call running; onDestroy's timer then hands the view to
                    // hideView while a session exists.
                    activity.finish();
                }
            });

            // the protection overlay blocks the controls until the call is connected
            if (ChatService.isCallConnected) {
                protection.setVisibility(View.GONE);
            } else {
                protection.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callable from any thread; the icon change is posted to the UI thread of the current
     * activity.
     */
    public static void speakIcon() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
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

    /**
     * Receives the ChatService binder and drives call setup once the service is available.
     */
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

                // A resumed call already has a session, so setup is skipped and only the UI below
                // is built.
                if (!isResuming) {
                    mBoundService.chatSignin(0);
                    boolean isGroup = false;
                    try {
                        // Optional extra; a missing key reads as false.
                        isGroup = getIntent().getExtras().getBoolean("isgroup");
                    } catch (Exception e) {
                    }
                    if (isGroup) {
                        try {
                            String roomId = getIntent().getExtras().getString("dialogid");
                            // Group data is stored as JSON under the dialog id. A missing or empty
                            // imageurl falls back to IMG_URL + "usrimg.png", and any other failure
                            // finishes the activity.
                            JSONObject jobj = new JSONObject(sp.getGeneralString(roomId));
                            String n = jobj.getString("name");
                            String u = jobj.getString("dialog_id");
                            String p = "";
                            try {
                                p = jobj.getString("imageurl");
                            } catch (Exception e) {
                            }
                            if (p.equals("")) {
                                p = ConnectionClass.IMG_URL + "usrimg.png";
                            }
                            screenName = n;
                            screenImg = p;
                            mBoundService.addConversationFragmentStartCall(userList, qbConferenceType, null, n, u, p, n, u, u);
                        } catch (Exception e) {
                            activity.finish();
                            e.printStackTrace();
                        }
                    } else {
                        String idv = "";
                        String u = "";
                        try {
                            // The one-to-one contact is looked up under friendId. On failure idv
                            // and u stay empty and screenName stays null, but the call is still
                            // set up with the caller's own name, id and picture from prefs.
                            JSONObject jobj = new JSONObject(sp.getGeneralString(friendId));
                            String n = jobj.getString("name");
                            String p = jobj.getString("img");
                            idv = jobj.getString("userid");
                            u = jobj.getString("dialog_id");
                            screenName = n;
                            screenImg = p;
                        } catch (Exception e) {
                        }
                        mBoundService.addConversationFragmentStartCall(userList, qbConferenceType, null, sp.getName(), String.valueOf(sp.getUserid()), sp.getProfilePic(), screenName, idv, u);
                    }

                    // Reads the session just created by addConversationFragmentStartCall; its user
                    // info is what gets sent with the call.
                    final QBRTCSession session = mBoundService.getCurrentSession();
                    info = session.getUserInfo();
                    if (isGroup) {
                        // Group calls start immediately and play the connecting sound.
                        session.startCall(info);
                        ChatService.startOutBeep(activity, true, R.raw.connecting, true, 3, false, 0);
                    } else {
                        // One-to-one calls go through verifyThenProceedCalling instead of starting
                        // here.
                        function.verifyThenProceedCalling(session, info, mBoundService, userList, 22, screenName);
                    }
                }
                // Runs for both new and resumed calls; it comes last because buttonsState reads
                // the current session.
                initUI();
                Functions.screenName(activity, screenName, screenImg, callerName, profilePic);
                initClicks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The mBoundService reference is left as it was.
            mServiceBound = false;
            Log.e(Splash.TAG, "ServiceConn onServiceDisconnected ....");
        }
    }
}
