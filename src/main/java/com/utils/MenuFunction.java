/*
 * Animates the menu, a dialog, the self-destruct clock panel and call views. An instance binds a
 * button that slides a panel up or down on alternate clicks, and it animates a dialog's inner
 * layout in on show and hides it on cancel. The static clock pair slides a panel in or out and
 * highlights the timer option matching the stored destruct time. The view helpers use a circular
 * reveal below Lollipop and a view animation otherwise, and hiding a call view also starts the
 * audio or video chat-head service when it is not running.
 */
package com.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellenex.R;
import com.tellenex.calling.AudioCallingIncoming;
import com.tellenex.calling.AudioCallingOutgoing;
import com.tellenex.calling.AudioChatHead;
import com.tellenex.calling.VideoCallingIncoming;
import com.tellenex.calling.VideoCallingIncomingFullscreen;
import com.tellenex.calling.VideoCallingOutgoing;
import com.tellenex.calling.VideoCallingOutgoingFullScreen;
import com.tellenex.calling.VideoChatHead;

import io.codetail.animation.SupportAnimator;

public class MenuFunction implements View.OnClickListener {
	
	ImageView menuImg[] = new ImageView[6];
	/**
	 * Tracks whether the panel is open; onClick flips it and picks the matching animation.
	 */
	boolean expanded = false;
	private View myView, button, view;
	private LinearLayout dialoginner;
	private Activity activity;
	Dialog dialog;
    /**
     * SDK level that separates the codetail circular reveal (below it) from the XML animations (at
     * or above it).
     */
    public static int LOLIPOP = android.os.Build.VERSION_CODES.LOLLIPOP;
    public static int LOLIPOP_2 = 1;
    public static int LOLIPOP_3 = 25;


    public MenuFunction(Activity act, View button1, RelativeLayout menu_rl_view,
                        Dialog dialog1) {
		this.activity = act;
		this.dialog = dialog1;
		// Lookups sit in their own try: if any fails, the rest of this block, including the button
		// listener, is skipped, but the dialog setup below still runs.
		try
		{
		view = menu_rl_view;
		button = button1;
			myView = (LinearLayout) view.findViewById(R.id.inner);
			
			menuImg[0] = (ImageView) view.findViewById(R.id.imageView1);
			menuImg[1] = (ImageView) view.findViewById(R.id.imageView2);
			menuImg[2] = (ImageView) view.findViewById(R.id.imageView3);
			menuImg[3] = (ImageView) view.findViewById(R.id.imageView4);
			menuImg[4] = (ImageView) view.findViewById(R.id.imageView5);
			menuImg[5] = (ImageView) view.findViewById(R.id.imageView6);
			
			button.setOnClickListener(this);
		}
		catch (Exception e) {
		}
		try
		{
			
			// The listener reads dialoginner only when the dialog is cancelled, so assigning the
			// field after registering it is fine.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface arg0) {
			    	try
					{
			    		dialoginner.setVisibility(View.INVISIBLE);
					}
					catch (Exception e) {
					}
			    }
			});

			
			dialoginner = (LinearLayout) dialog.findViewById(R.id.inner);
		}
		catch (Exception e) {
		}

	}
	/**
	 * Opening plays bottom_up on the inner panel and leaves it visible; animRev is its mirror,
	 * with bottom_down and invisible.
	 */
	public void anim() {
		Animation an1 = AnimationUtils.loadAnimation(activity,  R.anim.bottom_up);
		myView.startAnimation(an1);
		myView.setVisibility(View.VISIBLE);
	}
	public void animRev() {
		Animation an1 = AnimationUtils.loadAnimation(activity,  R.anim.bottom_down);
		myView.startAnimation(an1);
		myView.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onClick(View arg0) {
		if(!expanded) {
			// Open Menu
			expanded = true;
			anim();
		} else {
			// Close Menu
			expanded = false;
			animRev();
		}
	}
	
	
	public void showDialogAnimation()
	{
		dialog.show();
		Animation an1 = AnimationUtils.loadAnimation(activity,  R.anim.in_animation);
		dialoginner.startAnimation(an1);
		dialoginner.setVisibility(View.VISIBLE);
	}

	/**
	 * Delegates to animClockShow_21; animClockHide likewise delegates to animClockHide_21.
	 */
	public static void animClockShow(Activity activity2, final LinearLayout inner3, final TextView imgDestruct, final LinearLayout clockmsg, final String friendid_roomid)
	{
		animClockShow_21(activity2, inner3, imgDestruct, clockmsg, friendid_roomid);
	}
	public static void animClockShow_21(Activity activity2, final LinearLayout inner3, final TextView imgDestruct, final LinearLayout clockmsg, final String friendid_roomid)
	{
		try
		{
			// Slides inner3 from one full height above its place down to its place over 300 ms;
			// fill-after keeps it at the end position.
			TranslateAnimation an1 = new TranslateAnimation(0, 0,  -(inner3.getHeight()), 0);
			an1.setFillAfter(true);
			an1.setDuration(300);
			inner3.startAnimation(an1);
			inner3.setVisibility(View.VISIBLE);
			
			final SharePrefs sp = new SharePrefs(activity2);
			final View options[] = new View[4];
			
			// The first option shows power on when the stored destruct time for this friend or
			// room is above 0, and off otherwise.
			if(sp.getDestructTime(friendid_roomid)>0)
				((ImageView)options[0]).setImageResource(R.drawable.power_on);
			else
				((ImageView)options[0]).setImageResource(R.drawable.power_off);
			
			
			for (int i = 0; i < options.length ; i++) {
				options[i].setVisibility(View.VISIBLE);
				// Each option's tag holds its time as an integer string; a tag that is not a
				// number throws here, outside the inner try, and ends the whole method through the
				// outer catch.
				final int subTime =Integer.parseInt(options[i].getTag().toString());
				
				try
				{
					// Only the option whose time equals the stored one turns green, e.g. stored 10
					// with tags 0, 5, 10, 30 greens the third and whites the rest.
					if(sp.getDestructTime(friendid_roomid)==subTime)
					{
						((TextView)options[i]).setTextColor(Color.GREEN);
					}
					else
					{
						((TextView)options[i]).setTextColor(Color.WHITE);
					}
				}
				catch (Exception e) {
				}
				
				
			options[i].setClickable(true);
			options[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						// Stores the chosen time, then rereads it to refresh the power icon and
						// recolour every option, so the highlight follows the new choice.
						sp.setDestructTime(friendid_roomid, subTime);
						
						if(sp.getDestructTime(friendid_roomid)>0)
							((ImageView)options[0]).setImageResource(R.drawable.power_on);
						else
							((ImageView)options[0]).setImageResource(R.drawable.power_off);
						
						for (int i = 0; i < options.length ; i++) 
						{
							try
							{
								final int vinside = Integer.parseInt(options[i].getTag().toString());
								if(sp.getDestructTime(friendid_roomid)==vinside)
								{
									((TextView)options[i]).setTextColor(Color.GREEN);
								}
								else
								{
									((TextView)options[i]).setTextColor(Color.WHITE);
								}
							}
							catch (Exception e) {
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			}
			// The clock message is made clickable and enabled once the panel is shown.
			clockmsg.setClickable(true);
			clockmsg.setEnabled(true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void animClockHide(Activity activity2, final LinearLayout inner3, final TextView imgDestruct, final LinearLayout clockmsg, RelativeLayout cont)
	{
		animClockHide_21(activity2, inner3, imgDestruct, clockmsg, cont);
	}
	
	public static void animClockHide_21(Activity activity2, final LinearLayout inner3, final TextView imgDestruct, final LinearLayout clockmsg, RelativeLayout cont)
	{
		try
		{
			// Mirror of the show slide: from its place up by one full height over 300 ms, staying
			// there through fill-after.
			TranslateAnimation an1 = new TranslateAnimation(0, 0,  0,  -(inner3.getHeight()));
			an1.setFillAfter(true);
			an1.setDuration(300);
			inner3.startAnimation(an1);
			inner3.setVisibility(View.INVISIBLE);
			final View options[] = new View[4];
			
			for (int i = 0; i < options.length ; i++) {
				options[i].setClickable(false);
			}
			
			// The later calls win, so clockmsg ends up clickable and enabled after hiding too.
			clockmsg.setClickable(false);
			clockmsg.setEnabled(false);
			clockmsg.setClickable(true);
			clockmsg.setEnabled(true);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static void showView(Context context, final View view)
	{
		if (android.os.Build.VERSION.SDK_INT < LOLIPOP) 
		{
			// The reveal grows from the centre, radius 0, to twice the larger side, e.g. 300 by
			// 500 gives 1000, which covers the whole view; it runs 2000 ms.
			int cx = (view.getWidth() / 2);
	        int cy = (view.getHeight() / 2);
	        int finalRadius = Math.max(view.getWidth(), view.getHeight());
	        
	        view.setVisibility(View.VISIBLE);
	        
	        SupportAnimator animator0 = io.codetail.animation.ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius*2);
	        animator0.setInterpolator(new AccelerateDecelerateInterpolator());
	        animator0.setDuration(2000);
	        animator0.start();
	        // The end listener keeps the view visible; it was already made visible before the
	        // reveal began.
	        animator0.addListener(new SupportAnimator.AnimatorListener() {

				@Override
				public void onAnimationStart() {}
				@Override
				public void onAnimationRepeat() {}
				@Override
				public void onAnimationEnd() {
					view.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationCancel() {}
			});
		} 
		else 
		{
			Animation an1 = AnimationUtils.loadAnimation(context,  R.anim.fade_in_circle);
			view.startAnimation(an1);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	public static void hideView(final View view, final Context act, final String friendid, final int type)
	{
		if (android.os.Build.VERSION.SDK_INT < LOLIPOP) 
		{
			// && binds tighter than ||, so nothing happens when type 2 meets an open incoming
			// audio screen or type 1 meets an open outgoing one; the view is left as is and no
			// service starts.
			if (AudioCallingIncoming.activity != null && type == 2 || AudioCallingOutgoing.activity != null && type == 1) 
			{
				//Dont do anything
			}
			else
			{
				// Shrinks from half the width to radius 0 over 500 ms around the measured centre.
				int cx = (view.getMeasuredWidth()) / 2;
				int cy = (view.getMeasuredHeight()) / 2;
				int initialRadius = view.getWidth() / 2;
				SupportAnimator animator0 = io.codetail.animation.ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, 0);
				animator0.setInterpolator(new AccelerateDecelerateInterpolator());
				animator0.setDuration(500);
				animator0.start();
				animator0.addListener(new SupportAnimator.AnimatorListener() {

					@Override
					public void onAnimationStart() {}
					@Override
					public void onAnimationRepeat() {}
					@Override
					public void onAnimationEnd() {
						// Hiding and the service start wait for the animation to end, so the view
						// stays drawn until the shrink finishes.
						try {
							view.setVisibility(View.INVISIBLE);
							
							// Starts AudioChatHead only if it is not already running, passing the
							// friend id and call type as extras.
							if(!isMyServiceRunning(AudioChatHead.class, act))
							{
								final Intent intent = new Intent(act, AudioChatHead.class);
								intent.putExtra("callto", friendid);
								intent.putExtra("calltype", type);
								act.startService(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onAnimationCancel() {}
				});

			}
		} 
		else 
		{
			// At Lollipop and above there is no call-screen check: the view fades out and the
			// service starts at once, not after the animation.
			Animation an1 = AnimationUtils.loadAnimation(act,  R.anim.fade_out_circle);
			view.startAnimation(an1);
			view.setVisibility(View.INVISIBLE);
			if(!isMyServiceRunning(AudioChatHead.class, act))
			{
				final Intent intent = new Intent(act, AudioChatHead.class);
				intent.putExtra("callto", friendid);
				intent.putExtra("calltype", type);
				act.startService(intent);
			}
		}
		
		
	}
	
	/**
	 * Compares the class name of every running service, with Integer.MAX_VALUE as the limit so
	 * none is left out; returns true on the first match and false if none matches.
	 */
	public static boolean isMyServiceRunning(Class<?> serviceClass, Context act) {
	    ActivityManager manager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	
	public static void hideViewVideo(final View view, final Context act, final String friendid, final int type)
	{
		if (android.os.Build.VERSION.SDK_INT < LOLIPOP) 
		{
			// Same rule as hideView over four video screens: type 2 with an open incoming screen,
			// fullscreen or not, or type 1 with an open outgoing one, skips everything.
			if (VideoCallingIncoming.activity != null && type == 2 || 
				VideoCallingIncomingFullscreen.activity != null && type == 2 ||
				VideoCallingOutgoing.activity != null && type == 1 || 
				VideoCallingOutgoingFullScreen.activity != null && type == 1) 
			{
				//Dont do anything
			}
			else
			{
				int cx = (view.getMeasuredWidth()) / 2;
				int cy = (view.getMeasuredHeight()) / 2;
				int initialRadius = view.getWidth() / 2;
				SupportAnimator animator0 = io.codetail.animation.ViewAnimationUtils.createCircularReveal(view, cx, cy, initialRadius, 0);
				animator0.setInterpolator(new AccelerateDecelerateInterpolator());
				animator0.setDuration(500);
				animator0.start();
				animator0.addListener(new SupportAnimator.AnimatorListener() {

					@Override
					public void onAnimationStart() {}
					@Override
					public void onAnimationRepeat() {}
					@Override
					public void onAnimationEnd() {
						try {
							view.setVisibility(View.INVISIBLE);
							
							// Same single-start check as in hideView, for VideoChatHead.
							if(!isMyServiceRunning(VideoChatHead.class, act))
							{
								final Intent intent = new Intent(act, VideoChatHead.class);
								intent.putExtra("callto", friendid);
								intent.putExtra("calltype", type);
								act.startService(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onAnimationCancel() {}
				});

			}
		} 
		else 
		{
			Animation an1 = AnimationUtils.loadAnimation(act,  R.anim.fade_out_circle);
			view.startAnimation(an1);
			// The second call wins, so the view ends invisible.
			view.setVisibility(View.VISIBLE);
			view.setVisibility(View.INVISIBLE);
			if(!isMyServiceRunning(VideoChatHead.class, act))
			{
				final Intent intent = new Intent(act, VideoChatHead.class);
				intent.putExtra("callto", friendid);
				intent.putExtra("calltype", type);
				act.startService(intent);
			}
		}
	}
}
