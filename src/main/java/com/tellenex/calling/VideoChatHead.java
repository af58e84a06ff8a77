/*
 * Shows the active video call's remote stream in a small floating window drawn over other apps,
 * which the user can drag and which glides back to the left edge when released. onCreate adds the
 * inflated overlay to the WindowManager, then after a short delay hands its video view to
 * ChatService through a static field and binds ChatService, whose connection callback calls
 * ChatService.setRemoteVideo. Touch events go through TrayTouchListener into dragTray, which moves
 * the window directly while a finger is down and starts a new Timer-driven TrayAnimationTimerTask
 * on release. The task posts each frame to the main-thread Handler, since window layout must be
 * updated on the UI thread. A tap rather than a drag starts the matching video call screen and
 * stops the service one second later.
 */
package com.tellenex.calling;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.quickblox.videochat.webrtc.view.QBGLVideoView;
import com.tellenex.ChatService;
import com.tellenex.R;
import com.utils.Functions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A {@link Service} that shows the ongoing video call as a draggable floating tray
 * and reopens the call screen when the tray is tapped.
 */
public class VideoChatHead extends Service {
    /**
     * Used as milliseconds: the period between animation frames (about 33 per second) and the
     * delay before the first positioning in onCreate.
     */
    private static final int ANIMATION_FRAME_RATE = 30; // smooth!
    /**
     * Set in onCreate to the running instance, before the overlay window is built.
     */
    public static VideoChatHead videoChatHead;

    // DP units
    private static final int BUTTONS_DIM_Y_DP = 27;
    /**
     * Window width and height in dp, converted to pixels with Functions.dpToPixels when the window
     * params are built.
     */
    private static final int TRAY_DIM_X_DP = 130;
    private static final int TRAY_DIM_Y_DP = 130;

    // Tray hides by this fraction of dimensions
    private static final int TRAY_HIDDEN_FRACTION = 6;

    private static final int TRAY_CROP_FRACTION = 12;

    // When dragging tray, region not to go beyond is at height = DISP height / TRAY_MOVEMENT_REGION_FRACTION
    private static final int TRAY_MOVEMENT_REGION_FRACTION = 6;

    // Root layouts
    private RelativeLayout mRootLayout; // The whole overlay
    /**
     * Only this container has the touch listener, so drags and taps register only inside it.
     */
    private RelativeLayout mContentContainerLayout;

    // Layout params
    private WindowManager.LayoutParams mRootLayoutParams;
    /**
     * When true, the resting x hides one sixth of the window width past the left edge; when false,
     * it hides the logo layout's width.
     */
    private boolean mIsTrayOpen = true;
    /**
     * Created on the thread that constructs the service (the main thread), so runnables posted
     * from the Timer thread run on the UI thread.
     */
    private Handler mAnimationHandler = new Handler();



    // Window manager (the system service one) for the drag windows
    private WindowManager mWindowManager;

    // Touch down coords for freeze on touch down
    private int mStartDragX;

    // Touch coords relative to view/screen for  motion
    private int mPrevDragX, mPrevDragY;

    // Animation timers
    private Timer mTrayAnimationTimer;

    // Animation timer tasks
    private TrayAnimationTimerTask mTrayTimerTask;

    // The tray logo layout
    private RelativeLayout mLogoLayout;
    /**
     * The cover layout and its helper end up sharing one LayoutParams object (see onCreate).
     */
    private RelativeLayout mAlbumCoverLayout;
    private RelativeLayout mAlbumCoverHelperLayout;
    /**
     * Kept so onDestroy can unbind the same connection that was bound.
     */
    private ServiceConn conn;
    /**
     * friendId comes from the "callto" extra and is passed back when the call screen is reopened;
     * calltype 1 selects the outgoing screen, and any other value selects the incoming one.
     */
    String friendId,friendName;
    private int calltype;

    @Override
    public IBinder onBind(Intent arg0) {
        return null; // no binder needed, this service is only started
    }

    @Override
    public void onCreate() {

        // Stop if an audio call is active and close any video call screen

        if(AudioCallingIncoming.activity!= null)
        {
            stopSelf();

        }
        else if(AudioCallingOutgoing.activity!= null)
        {
            stopSelf();
        }
        // Each finish sits in its own try, so a null static activity on one side does not stop the
        // other from being finished.
        try
        {
            VideoCallingIncoming.activity.finish();
        }catch (Exception e){}
        try
        {
            VideoCallingOutgoing.activity.finish();
        }catch (Exception e){}

        videoChatHead = VideoChatHead.this;

        // instantiate
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // inflate header and root layouts
        mRootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.video_chat_head, null);
        mContentContainerLayout = (RelativeLayout) mRootLayout.findViewById(R.id.content_container);
        mContentContainerLayout.setOnTouchListener(new TrayTouchListener());
        mLogoLayout = (RelativeLayout) mRootLayout.findViewById(R.id.logo_layout);

        mAlbumCoverLayout = (RelativeLayout) mRootLayout.findViewById(R.id.cover_layout);

        mAlbumCoverHelperLayout = (RelativeLayout) mRootLayout.findViewById(R.id.cover_helper_layout);

        // set up params for root layout and add to WindowManager
        mRootLayoutParams = new WindowManager.LayoutParams(
                Functions.dpToPixels(TRAY_DIM_X_DP, getResources()),
                Functions.dpToPixels(TRAY_DIM_Y_DP, getResources()),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP|LEFT, x and y are offsets from the screen's top-left corner, so a negative x
        // pushes part of the window past the left edge, which FLAG_LAYOUT_NO_LIMITS permits.
        mRootLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The window is added before the delayed runnable, because that runnable reads measured
        // sizes such as mRootLayout.getHeight(), which are valid only after layout.
        mWindowManager.addView(mRootLayout, mRootLayoutParams);

        // Position and show root layout, posted so it runs after being added to WindowManager
        mRootLayout.postDelayed(new Runnable() {


            @Override
            public void run() {
                try
                {
                    // Assigned before the bind below, so the static field already holds this view
                    // when onServiceConnected calls ChatService.setRemoteVideo.
                    ChatService.remoteVideoView = (QBGLVideoView) mRootLayout.findViewById(R.id.remoteVideoView);


                    Intent bindIntent = new Intent(getApplicationContext(), ChatService.class);
                    bindIntent.setAction("start_chat");
                    conn = new ServiceConn();

                    // bind called
                    getApplicationContext().bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);

                    // target album cover view to album/helper cover
                    RelativeLayout.LayoutParams paramsAlbumCoverHelper = (RelativeLayout.LayoutParams) mAlbumCoverLayout.getLayoutParams();
                    paramsAlbumCoverHelper.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0); // remove right align rule
                    mAlbumCoverLayout.setLayoutParams(paramsAlbumCoverHelper);
                    mAlbumCoverLayout.requestLayout();

                    // Both views now hold the same LayoutParams instance, so a later change made
                    // through one also applies to the other.
                    mAlbumCoverHelperLayout.setLayoutParams(paramsAlbumCoverHelper); // use the same as helper
                    mAlbumCoverHelperLayout.requestLayout();

                    // Move window partially off-screen
                    mRootLayoutParams.x = -mLogoLayout.getLayoutParams().width;
                    // Centres the window vertically: for a 1920 px screen and a 390 px window, y =
                    // (1920 - 390) / 2 = 765.
                    mRootLayoutParams.y = (getApplicationContext().getResources().getDisplayMetrics().heightPixels
                            - mRootLayout.getHeight()) / 2;
                    mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);

                    mRootLayout.setVisibility(View.VISIBLE);

                    // Set up tray animation
                    mTrayTimerTask = new TrayAnimationTimerTask();
                    mTrayAnimationTimer = new Timer();
                    // The timer is started only after the window is positioned, because the task's
                    // constructor computes its destination from the current mRootLayoutParams.
                    mTrayAnimationTimer.schedule(mTrayTimerTask, 0, ANIMATION_FRAME_RATE);
                }catch (Exception e){}

            }
        }, ANIMATION_FRAME_RATE);

    }

    /**
     * After rotation heightPixels changes, so the window is re-centred vertically, and x is set
     * with the same rule the animation task uses.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Move window partially off-screen if tray open else close the tray
        if (mIsTrayOpen) {
            // For a window 390 px wide: -390 / 6 = -65, leaving 325 px on screen.
            mRootLayoutParams.x = -mRootLayout.getWidth() / TRAY_HIDDEN_FRACTION;
        } else {
            mRootLayoutParams.x = -mLogoLayout.getWidth();
        }
        mRootLayoutParams.y = (getResources().getDisplayMetrics().heightPixels - mRootLayout.getHeight()) / 2;
        mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);
    }

    /**
     * Extras are read again on every start. On a sticky restart the intent can be null, so
     * getExtras throws, the exception is swallowed, and friendId and calltype keep their earlier
     * values.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try
        {

            if(AudioCallingIncoming.activity!= null)
            {
                stopSelf();

            }
            else if(AudioCallingOutgoing.activity!= null)
            {
                stopSelf();
            }
            try
            {
                VideoCallingIncoming.activity.finish();
            }catch (Exception e){}
            try
            {
                VideoCallingOutgoing.activity.finish();
            }catch (Exception e){}
            friendId=intent.getExtras().getString("callto");
            calltype=intent.getExtras().getInt("calltype");


        }
        catch(Exception ex)
        {
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    /**
     * Each cleanup step has its own try, so a failure in one (for example, conn never set) does
     * not skip the others.
     */
    @Override
    public void onDestroy() {

        if (mRootLayout != null)
            mWindowManager.removeView(mRootLayout);
        try
        {
            // Kill animation timer
            mTrayTimerTask.cancel();
        }catch (Exception e){}
        try
        {
            mTrayAnimationTimer.cancel();
        }catch (Exception e){}
        try
        {
            getApplicationContext().unbindService(conn);
        }catch (Exception e){}
    }

    /**
     * Raw screen coordinates of the touch-down point, compared on release to decide whether the
     * gesture was a tap.
     */
    int downX=0,downY=0;
    /**
     * Receives raw screen coordinates from TrayTouchListener. DOWN freezes any running animation,
     * MOVE shifts the window by the finger's delta, and UP or CANCEL either reopens the call
     * screen or restarts the settle animation.
     */
    private void dragTray(int actionType, int x, int y) {
        switch (actionType) {

            case MotionEvent.ACTION_DOWN: {
                try
                {
                    downX = x;
                    downY = y;
                    // Kill the animation if was moving, let user freeze it on touch down
                    if (mTrayTimerTask != null) {
                        // A cancelled java.util.Timer cannot be reused, which is why the release
                        // branch always creates a new Timer and task.
                        this.mTrayTimerTask.cancel();
                        this.mTrayAnimationTimer.cancel();
                    }

                    // Seeding the previous coordinates makes the first MOVE delta relative to the
                    // touch-down point.
                    mStartDragX = mPrevDragX = x;
                    mPrevDragY = y;
                }catch (Exception e){}
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                try
                {
                    // Raw coordinates do not change when the window itself moves, so deltas stay
                    // consistent. Example: previous x 200, current x 212, so the window's x grows
                    // by 12.
                    float dx = x - mPrevDragX;
                    float dy = y - mPrevDragY;

                    WindowManager.LayoutParams layoutParams = mRootLayoutParams;
                    layoutParams.x += dx;
                    layoutParams.y += dy;

                    mPrevDragX = x;
                    mPrevDragY = y;

                    mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);
                }catch (Exception e){}
                break;

            }

            // CANCEL is handled like UP, so an interrupted gesture still settles the tray.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                try {
                    // A tap (barely moved) reopens the call screen
                    if (Math.abs(x - downX) < 5 && Math.abs(y - downY) < 5) {
                        // Example: down at (100,400), up at (103,398); the differences 3 and 2 are
                        // both under 5, so this counts as a tap.
                        Intent videocallIntent;
                        if (calltype == 1) {
                            videocallIntent = new Intent(getApplicationContext(), VideoCallingOutgoing.class);
                        } else {
                            videocallIntent = new Intent(getApplicationContext(), VideoCallingIncoming.class);
                        }
                        videocallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // NEW_TASK is required when starting an activity from a Service context.
                        videocallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        videocallIntent.putExtra("callto", friendId);
                        videocallIntent.putExtra("isresuming", true);

                        startActivity(videocallIntent);

                        // The service stops itself one second after reopening the call screen;
                        // onDestroy then removes the overlay and unbinds.
                        new CountDownTimer(1000, 500) {

                            public void onTick(long millisUntilFinished) {


                            }

                            public void onFinish() {
                                VideoChatHead.this.stopSelf();

                            }
                        }.start();

                    }
                    // Runs after any release, taps included. The new task computes its destination
                    // from wherever the drag left the window.
                    mTrayTimerTask = new TrayAnimationTimerTask();
                    mTrayAnimationTimer = new Timer();
                    mTrayAnimationTimer.schedule(mTrayTimerTask, 0, ANIMATION_FRAME_RATE);
                }catch (Exception e){}
                break;
            }

        }
    }


    /**
     * getActionMasked strips the pointer index. Returning true for DOWN keeps the rest of the
     * gesture coming to this listener.
     */
    private class TrayTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    try
                    {
                        dragTray(action, (int) event.getRawX(), (int) event.getRawY());

                    }catch (Exception e) {}
                    return true;
                }
            }

            // Other actions, such as a second pointer going down, are not consumed.
            return false;
        }
    }

    /**
     * The destination is fixed when the task is constructed. Each run moves the window one step
     * toward it and cancels the task and its timer once the window is within 2 px.
     */
    private class TrayAnimationTimerTask extends TimerTask {



        int mDestX;
        int mDestY;


        public TrayAnimationTimerTask() {
            super();
            try
            {
                // Decide tray X function of: go to closed position if tray is partially closed
                if (!mIsTrayOpen) {
                    mDestX = -mLogoLayout.getWidth();
                } else {
                    mDestX = -mRootLayout.getWidth() / TRAY_HIDDEN_FRACTION;

                }



                // Decide tray Y

                int screenHeight = getResources().getDisplayMetrics().heightPixels;

                // Clamps y between one sixth of the screen and five sixths of the screen minus the
                // window width. For a 1920 px screen and a 390 px window that range is 320 to
                // 1210, so a drop at y = 100 settles at 320.
                mDestY = Math.max(screenHeight / TRAY_MOVEMENT_REGION_FRACTION, mRootLayoutParams.y);
                mDestY = Math.min(screenHeight * (TRAY_MOVEMENT_REGION_FRACTION - 1) / TRAY_MOVEMENT_REGION_FRACTION - mRootLayout.getWidth(), mDestY);

            }catch (Exception e) {}
        }

        @Override
        public void run() {

            // TimerTask.run executes on the Timer's background thread, so the actual layout update
            // is posted to the UI handler.
            mAnimationHandler.post(new Runnable() {

                @Override
                public void run() {


                    try{

                        // Each frame keeps two thirds of the remaining distance. Example: x = -300
                        // and destination -65 give 2 * (-235) / 3 = -156 (truncated toward zero),
                        // so the new x is -221. Truncation lets a 1 px gap close to exactly zero.
                        mRootLayoutParams.x = (2 * (mRootLayoutParams.x - mDestX)) / 3 + mDestX;
                        mRootLayoutParams.y = (2 * (mRootLayoutParams.y - mDestY)) / 3 + mDestY;
                        mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);

                        // Close enough to destination?
                        if (Math.abs(mRootLayoutParams.x - mDestX) < 2 && Math.abs(mRootLayoutParams.y - mDestY) < 2) {
                            // Both the task and its timer are cancelled so the timer thread ends.
                            TrayAnimationTimerTask.this.cancel();
                            mTrayAnimationTimer.cancel();
                        }
                    }catch (Exception e) {e.printStackTrace();}
                }
            });
        }
    }

    /**
     * Binds to ChatService only so that onServiceConnected can call ChatService.setRemoteVideo
     * once the service is up.
     */
    class ServiceConn implements ServiceConnection {

        private ChatService mBoundService; // the ChatService reference when bound

        public ServiceConn() {


        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {


            try {



                // The cast succeeds only for ChatService's local binder; any failure is caught and
                // printed.
                ChatService.ServiceBinder b = (ChatService.ServiceBinder) arg1;
                mBoundService = b.getService();
                ChatService.setRemoteVideo();

                // now we have reference to the resumed session

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };
}
