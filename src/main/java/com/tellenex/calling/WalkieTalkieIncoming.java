/*
 * Incoming walkie-talkie screen. Each onResume re-inflates the layout, rebinds ChatService and
 * refreshes the static view references. Once connected, it disables the local microphone, records
 * the caller id and opponents of the current session, shows the caller's name from the session's
 * "usharedata" user info, and accepts the call, retrying every two seconds while the activity is
 * open. Views, the bound service and the activity are held in static fields shared by every
 * instance. onPause unbinds, and onDestroy re-enables audio and hangs up the current session.
 */
package com.tellenex.calling;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quickblox.users.model.QBUser;
import com.tellenex.ChatService;
import com.tellenex.R;
import com.tellenex.Splash;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class WalkieTalkieIncoming extends Activity {
    /**
     * Replaced on each resume from the "opponents" extra.
     */
    public static ArrayList<Integer> opponents;
    private SharePrefs sp;
    private ConnectionClass cc;
    private Functions function;
    Timer timer;
    /**
     * Set on each resume; the retry in acceptCall checks it before trying again.
     */
    public static Activity activity;
    static ImageView imgmic;
    static TextView name;
    public static TextView hold_to_spk;
    private Animation animationEnlarge;
    public boolean mServiceBound = false;
    private List<QBUser> opponentsFromCall = new ArrayList<QBUser>();
    private String nameValue = "<Unknown>";
    public static Intent intentCon;
    public static List<Integer> lastopponents;
    public static int lastCallerid;
    protected long BASE = SystemClock.elapsedRealtime();
    public static Chronometer chrono;
    private String pic;
    private boolean isMessageProcessed;
    private Integer opponentId;
    /**
     * Replaced with a new connection on each resume; onPause unbinds whichever one it holds at
     * that time.
     */
    static ServiceConn conn;
    /**
     * Null until the first connection. The static methods below reach the session through it and
     * swallow the exception when it is not yet set.
     */
    public static ChatService mBoundService = null;
    private String sessionID;
    public static RelativeLayout mainButton, innerButton, innerButton2;
    private Cursor cursor;
    Map<String, String> info = null;
    boolean calling = false;
    TimerTask task;
    private String isincoming;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature must run before any content is set, so it comes before super.onCreate and
        // before setContentView in onResume.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Touching outside the window does not close this screen.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);
        sp=new SharePrefs(this);
        cc=new ConnectionClass(this);
        function=new Functions(this);
        function.setDefault(sp.getLang());

    }
    /**
     * The layout is inflated and ChatService bound again on every resume, each time with a new
     * ServiceConn; onPause unbinds it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try
        {
            activity=WalkieTalkieIncoming.this;
            activity.setContentView(R.layout.activity_walkie_talkie);
            intentCon = new Intent(this, ChatService.class);
            intentCon.setAction("start_chat");
            conn = new ServiceConn();
            getApplicationContext().bindService(intentCon, conn,Context.BIND_AUTO_CREATE);
            isincoming=null;
            // A missing extras bundle throws here, and the outer catch then skips every view
            // lookup below.
            opponents=getIntent().getExtras().getIntegerArrayList("opponents");


            try
            {
                // Clears animations on views from an earlier inflation; on the first resume these
                // are null and the exception is swallowed.
                mainButton.clearAnimation();
            }
            catch (Exception ex)
            {

            }
            try
            {
                innerButton.clearAnimation();
            }
            catch (Exception ex)
            {

            }
            // The first child of the content frame is the freshly inflated layout, and all lookups
            // go through it.
            ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
            root  = (ViewGroup) root.getChildAt(0);
            mainButton = (RelativeLayout) root.findViewById(R.id.main_button);
            innerButton = (RelativeLayout) root.findViewById(R.id.inner_button);
            innerButton2 = (RelativeLayout) root.findViewById(R.id.inner_button2);
            imgmic = (ImageView) root.findViewById(R.id.button);
            name = (TextView) root.findViewById(R.id.callername);
            hold_to_spk= (TextView) root.findViewById(R.id.hold_to_speak);
            chrono = (Chronometer) root.findViewById(R.id.chronometer1);

            hold_to_spk.setText(activity.getResources().getString(R.string.connecting));
            innerButton2.setBackgroundResource(R.drawable.circle_red);
            imgmic.setImageResource(R.drawable.microphone_white);
            // Broadcast a headset-hook key release
            Intent buttonUp =  new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonUp.putExtra( Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            // As an ordered broadcast with a receiver permission, it is delivered only to
            // receivers that hold CALL_PRIVILEGED.
            getBaseContext().sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

        }catch (Exception ex)
        {
            ex.printStackTrace();

        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            getApplicationContext().unbindService(conn);
        }catch (Exception e){}
    }
    @Override
    protected void onDestroy() {

        super.onDestroy();
        try {
            // Audio is re-enabled and the session hung up in separate tries, so a failure in the
            // first does not skip the hang-up.
            mBoundService.getCurrentSession().setAudioEnabled(true);
        }catch (Exception e){}
        try {
            mBoundService.getCurrentSession().hangUp(mBoundService.getCurrentSession().getUserInfo());
        }catch (Exception e){}

    }
    /**
     * Disables audio on each tick of a three-second countdown with one-second ticks, so the mute
     * is applied several times.
     */
    public static void muteMic()
    {

        try
        {
            new CountDownTimer(3000, 1000) {

                public void onTick(long millisUntilFinished) {


                    try
                    {
                        mBoundService.getCurrentSession().setAudioEnabled(false);
                        mBoundService.getCurrentSession().getAudioEnability();
                    }
                    catch(Exception ex)
                    {

                    }
                }

                public void onFinish() {

                }
            }.start();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }
    // Retries every two seconds, while the screen is open, until the session accepts the call
    public static void acceptCall(final Map<String, String> info) {
        try {
            mBoundService.getCurrentSession().acceptCall(info);
        } catch (Exception e) {
            e.printStackTrace();
            // When acceptCall throws, for example before mBoundService is set, a two-second
            // countdown calls it again, repeating until the session accepts or the activity is
            // gone or finishing.
            new CountDownTimer(2000, 2000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (activity != null && !activity.isFinishing())
                        WalkieTalkieIncoming.acceptCall(info);
                }
            }.start();
        }
    }
    /**
     * Called once ChatService is bound. It stores the service statically, mutes the microphone,
     * reads the session's caller data, then accepts the call.
     */
    class ServiceConn implements ServiceConnection {



        public ServiceConn() {
            Log.e(Splash.TAG, "ServiceConn called ....");

        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {

            try {
                ChatService.ServiceBinder b = (ChatService.ServiceBinder) arg1;
                mBoundService = b.getService();
                mServiceBound = true;
                // Audio is disabled before accepting, so the call starts with the local microphone
                // off.
                mBoundService.getCurrentSession().setAudioEnabled(false);
                lastCallerid=mBoundService.getCurrentSession().getCallerID();
                lastopponents=mBoundService.getCurrentSession().getOpponents();
                try
                {
                    // The name is URI-decoded JSON under "usharedata". The inner try makes a
                    // missing or malformed value skip only the name display.
                    String userInfo = mBoundService.getCurrentSession().getUserInfo().get("usharedata");
                    userInfo = Uri.decode(userInfo);
                    JSONObject jsonObj = new JSONObject(userInfo);
                    String caller = jsonObj.getString("name");
                    Functions.screenName(activity, caller, null, name, null);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

                JSONObject jobj3 = new JSONObject();
                jobj3.put("name", sp.getName());
                jobj3.put("userid", sp.getUserid());
                jobj3.put("iswalkie","1");
                jobj3.put("avatar",sp.getProfilePic());
                String usharedata=Uri.encode(jobj3.toString());
                // The call is accepted with the session's own user info map.
                Map<String, String> info = mBoundService.getCurrentSession().getUserInfo();
                WalkieTalkieIncoming.acceptCall(info);

            } catch (Exception e) {
                e.printStackTrace();
            }



        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mServiceBound = false;

            Log.e(Splash.TAG, "ServiceConn onServiceDisconnected ....");
        }
    };
    /**
     * Rotates mainButton anticlockwise, then after 350 ms rotates innerButton clockwise, using the
     * static activity as the context.
     */
    void animation()
    {

        Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate_anticlockwise);
        mainButton.startAnimation(rotation);
        new CountDownTimer(350, 150){

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate_clockwise);
                innerButton.startAnimation(rotation);
            }
        }.start();


    }
}
