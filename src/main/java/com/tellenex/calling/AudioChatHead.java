package com.tellenex.calling;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import com.app.ive.Rounded;
import com.tellenex.R;
import com.utils.Functions;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Floating call head shown in an overlay window while an audio call continues. A tap reopens the
 * call screen, a drag moves it, and on release it animates back to the left edge.
 */
public class AudioChatHead extends Service {
	// Constants
	private static final int TRAY_CROP_FRACTION = 12; // The fraction (n/12) of
														// the tray that remains
														// cropped off on the
														// left or right of the
														// screen when it's
														// retracted.
	private static final int TRAY_HIDDEN_FRACTION = 6; // The fraction (n/6) of
														// the tray's height
														// that can lie
														// off-screen vertically
														// (i.e. the part that
														// must be visible).
	private static final int TRAY_MOVEMENT_REGION_FRACTION = 6; // The top and
																// bottom
																// fraction (n/6)
																// of the screen
																// where the
																// tray can move
																// vertically.
	private static final int ANIMATION_FRAME_RATE = 30; // Interval between
														// animation steps in
														// milliseconds.
	private static final int TRAY_DIM_X_DP = 90; // Tray dimension without the
													// shadow in dp.
	private static final int TRAY_DIM_Y_DP = 90; // Tray dimension without the
													// shadow in dp.
	private static final int BUTTONS_DIM_Y_DP = 27;// button width //buttons
													// height are equal to the
													// buttons' container width

	// Static Members
	public static AudioChatHead audioChatHead = null;

	// Private member variables
	private Handler mAnimationHandler;
	private int mStartDragX;
	private int mPrevDragX;
	private int mPrevDragY;
	private boolean mIsTrayOpen = true;
	String friendId;
	String friendName;
	private Timer mTrayAnimationTimer;
	private TrayAnimationTimerTask mTrayTimerTask;

	private int calltype;

	// Views and layout params for the content
	private WindowManager mWindowManager;
	private RelativeLayout mRootLayout;
	private RelativeLayout mContentContainerLayout;
	private RelativeLayout mLogoLayout;
	private RelativeLayout mAlbumCoverLayout;
	private RelativeLayout mAlbumCoverHelperLayout;

	private WindowManager.LayoutParams mRootLayoutParams;

	public AudioChatHead() {
		mAnimationHandler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		// Execution continues after stopSelf(), so the overlay below is still added while a video
		// call screen exists; onDestroy removes it later.
		if (VideoCallingIncoming.activity != null)
			stopSelf();
		else if (VideoCallingOutgoing.activity != null)
			stopSelf();

		// Any open audio call screen is closed so the head alone stands for the call. A null
		// activity throws here, and that is ignored.
		try {
			AudioCallingIncoming.activity.finish();

		} catch (Exception e) {
		}

		try {
			AudioCallingOutgoing.activity.finish();

		} catch (Exception e) {
		}

		// Static handle through which other classes reach the running instance.
		audioChatHead = AudioChatHead.this;

		mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		mRootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.audio_chat_head, null);
		mContentContainerLayout = (RelativeLayout) mRootLayout.findViewById(R.id.content_container);
		mContentContainerLayout.setOnTouchListener(new TrayTouchListener());

		mLogoLayout = (RelativeLayout) mRootLayout.findViewById(R.id.logo_layout);

		mAlbumCoverLayout = (RelativeLayout) mRootLayout.findViewById(R.id.cover_layout);
		mAlbumCoverHelperLayout = (RelativeLayout) mRootLayout.findViewById(R.id.cover_helper_layout);

		// Set window layout params.
		mRootLayoutParams = new LayoutParams(Functions.dpToPixels(TRAY_DIM_X_DP, getResources()),
				Functions.dpToPixels(TRAY_DIM_Y_DP, getResources()), LayoutParams.TYPE_PHONE,
				LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		// TOP|LEFT makes x and y plain offsets from the screen's top-left corner. The negative x
		// values used to park the tray partly off the left edge depend on this.
		mRootLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		// Add the tray to the window.
		mWindowManager.addView(mRootLayout, mRootLayoutParams);

		// Deferred so the layouts have been measured, since getHeight() is 0 before the first
		// layout pass. A zero bitmap height below throws, and the catch then skips all sizing and
		// the animation.
		mRootLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {

					InputStream is = getResources().openRawResource(R.drawable.spot_bg);
					int btnMeasuredHeight = (mLogoLayout.getHeight() * 11) / 12;

					Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.spot_bg);

					src = Rounded.MakeRoundImage(src);

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLogoLayout.getLayoutParams();

					// Keeps the bitmap's aspect ratio at the view's height. For example, a 200x100
					// image in a 60 px tall view gets a width of 120 px.
					params.width = (src.getWidth() * mLogoLayout.getHeight()) / src.getHeight();
					// Drops right alignment so the new width extends from the left.
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

					mLogoLayout.setLayoutParams(params);
					mLogoLayout.requestLayout();

					mLogoLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), src));

					src = Rounded.MakeRoundImage(BitmapFactory.decodeResource(getResources(),
							R.drawable.img_call_accept));

					RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mAlbumCoverLayout
							.getLayoutParams();

					params1.width = src.getWidth() * mAlbumCoverLayout.getHeight() / src.getHeight();
					params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

					mAlbumCoverLayout.setLayoutParams(params1);
					mAlbumCoverLayout.requestLayout();
					// The helper layout reuses the same params object, so both always share size
					// and rules.
					mAlbumCoverHelperLayout.setLayoutParams(params1);
					mAlbumCoverHelperLayout.requestLayout();

					mAlbumCoverLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), src));

					// ///move the call head
					mRootLayoutParams.x = -mLogoLayout.getLayoutParams().width;
					// Vertically centred. With a 1920 px screen and a 270 px window, y = 825. The
					// x value hides the logo width off the left edge.
					mRootLayoutParams.y = (getApplicationContext().getResources().getDisplayMetrics().heightPixels - mRootLayout.getHeight()) / 2;
					mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);

					// Make the tray visible.
					mRootLayout.setVisibility(View.VISIBLE);

					// Set up and start the close animation to bring it to the
					// starting point.
					mTrayTimerTask = new TrayAnimationTimerTask();
					mTrayAnimationTimer = new Timer();
					// The first frame runs at once, then one frame every 30 ms.
					mTrayAnimationTimer.schedule(mTrayTimerTask, 0, ANIMATION_FRAME_RATE);
				} catch (Exception ex) {

				}
			}
		}, ANIMATION_FRAME_RATE);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Update the position and dimensions of the views
		if (mIsTrayOpen == true) {
			// When open, one sixth of the tray hangs off the left edge. When closed, the whole
			// logo width does.
			mRootLayoutParams.x = -mRootLayout.getWidth() / TRAY_HIDDEN_FRACTION;
		} else {
			mRootLayoutParams.x = -mLogoLayout.getWidth();
		}
		mRootLayoutParams.y = (getResources().getDisplayMetrics().heightPixels - mRootLayout.getHeight()) / 2;
		mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (VideoCallingIncoming.activity != null)
				stopSelf();
			else if (VideoCallingOutgoing.activity != null)
				stopSelf();

			try {
				AudioCallingIncoming.activity.finish();

			} catch (Exception e) {
			}

			try {
				AudioCallingOutgoing.activity.finish();

			} catch (Exception e) {
			}
			// With START_STICKY the service can be restarted with a null intent. The exception is
			// then caught, and friendId and calltype keep their current values.
			friendId = intent.getExtras().getString("callto");
			calltype = intent.getExtras().getInt("calltype");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (null != mRootLayout)
			mWindowManager.removeView(mRootLayout);

		// The task and timer may not exist yet, so failures here are ignored.
		try {
			mTrayTimerTask.cancel();
		} catch (Exception e) {
		}
		try {
			mTrayAnimationTimer.cancel();
		} catch (Exception e) {
		}
	}

	// Custom internal implementation

	/**
	 * Handler for dragging the tray. Causes the tray to move along with the
	 * finger. Also, it stops and cancels any animation timer.
	 * 
	 * @param x
	 *            X position of the finger.
	 * @param y
	 *            Y position of the finger.
	 */

	int downX = 0, downY = 0;

	/**
	 * Uses raw screen coordinates. ACTION_DOWN stops any running animation so the drag is not
	 * fought by it.
	 */
	private void dragTray(int action, int x, int y) {
		switch (action) {
		case MotionEvent.ACTION_DOWN: // start Drag

			downX = x;
			downY = y;
			if (null != mTrayTimerTask) {
				mTrayTimerTask.cancel();
				mTrayAnimationTimer.cancel();
			}
			mStartDragX = x;
			mPrevDragX = x;
			mPrevDragY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			try {
				// Movement under 5 px on both axes counts as a tap. calltype 1 reopens the
				// outgoing screen, and any other value reopens the incoming one.
				if (Math.abs((x - downX)) < 5 && Math.abs((y - downY)) < 5) {
					Intent i;
					if (calltype == 1) {

						i = new Intent(getApplicationContext(), AudioCallingOutgoing.class);
					} else{
						 i = new Intent(getApplicationContext(), AudioCallingIncoming.class);
					}

					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					i.putExtra("callto", friendId);
					i.putExtra("isresuming", true);

					startActivity(i);

					// The service stops itself 1000 ms later, so the head stays up while the call
					// screen opens.
					new CountDownTimer(1000, 500) {

						@Override
						public void onTick(long arg0) {

						}

						@Override
						public void onFinish() {

							stopSelf();

						}
					}.start();

				}
				// Every release, tap or drag, restarts the return animation. A new Timer is needed
				// because a cancelled java.util.Timer cannot be scheduled again.
				mTrayTimerTask = new TrayAnimationTimerTask();
				mTrayAnimationTimer = new Timer();
				mTrayAnimationTimer.schedule(mTrayTimerTask, 0, ANIMATION_FRAME_RATE);

			} catch (Exception ex) {

			}

			break;
		case MotionEvent.ACTION_MOVE:
			float dx = x - mPrevDragX;
			float dy = y - mPrevDragY;

			// The compound assignment narrows the float sum back to int.
			mRootLayoutParams.x += dx;
			mRootLayoutParams.y += dy;

			mPrevDragX = x;
			mPrevDragY = y;

			mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);
			break;
		default:
			break;
		}

	}

	/**
	 * The timer task for handling the slide animations.
	 */
	private class TrayAnimationTimerTask extends TimerTask {

		int mDestX;
		int mDestY;

		public void run() {
			// Post runnable that both pulls the LayoutParams and adjusts the x
			// and y position.
			mAnimationHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Adjust the x and y position
						mRootLayoutParams.x = (2 * (mRootLayoutParams.x - mDestX)) / 3 + mDestX;
						mRootLayoutParams.y = (2 * (mRootLayoutParams.y - mDestY)) / 3 + mDestY;

						// Set the adjusted layout params back in there.
						mWindowManager.updateViewLayout(mRootLayout, mRootLayoutParams);

						// If we're close to the destination, cancel the timer.
						if (Math.abs(mRootLayoutParams.x - mDestX) < 2 && Math.abs(mRootLayoutParams.y - mDestY) < 2) {
							// Both the task and its timer are cancelled so no further frames are
							// scheduled.
							cancel();
							mTrayAnimationTimer.cancel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * The destination is fixed from the current sizes when the task is constructed.
		 */
		public TrayAnimationTimerTask() {
			// The tray is either fully retracted or expanded.
			if (mIsTrayOpen == false) {
				mDestX = -mLogoLayout.getWidth();
			} else {
				mDestX = -mRootLayout.getWidth() / TRAY_HIDDEN_FRACTION;
			}

			// The tray can be anywhere between 1/N down the screen and 1/N up
			// from the bottom,
			// where N is currently 6.
			int screenHeight = getResources().getDisplayMetrics().heightPixels;
			// y is clamped between the top sixth and five sixths of the screen minus the window
			// width, which is used as its height since the tray is 90x90 dp. A 1920 px screen and
			// a 270 px window give 320 to 1330.
			mDestY = Math.max(screenHeight / TRAY_MOVEMENT_REGION_FRACTION, mRootLayoutParams.y);
			mDestY = Math.min(5 * screenHeight / TRAY_MOVEMENT_REGION_FRACTION - mRootLayout.getWidth(), mDestY);
		}
	}

	/**
	 * Class listener for onDrag, onTouch and onClick events from the tray.
	 */

	private class TrayTouchListener implements View.OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			// Masking strips pointer-index bits. Only these four actions are consumed, and errors
			// from dragTray are swallowed.
			final int action = event.getActionMasked();

			boolean retValue = false;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
				try {
					dragTray(action, (int) event.getRawX(), (int) event.getRawY());
				} catch (Exception e) {
				}
				retValue = true;
				break;
			}

			return retValue;
		}

	}
}
