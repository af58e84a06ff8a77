/*
 * A settings switch view whose on/off value lives in SharePrefs under "Setting" plus the view's
 * tag. The constructor inflates the layout and applies the optional drawables, label and colour
 * from XML. It then prepares the slide animators and calls setState to show the stored value. A
 * click slides the knob, crossfades the two backgrounds and flips the stored boolean. For the tag
 * "online", a click also updates presence.
 */
package com.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellenex.R;

public class SettingsToggle extends RelativeLayout implements View.OnClickListener {

	View background_oval_off, background_oval_on, toggleCircle;
	TextView textView;
	int dimen;
	FrameLayout layout;
	private ObjectAnimator _oaLeft, _oaRight;
	/**
	 * True while a crossfade runs, and cleared when the fading-out view finishes. onClick ignores
	 * taps while it is set.
	 */
	private Boolean _crossfadeRunning = false;
	Functions function;
	SharePrefs prefs;

	public SettingsToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.settings_toggle, this, true);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SettingsToggle);
		String offDrawable = a.getString(R.styleable.SettingsToggle_toggleOffDrawable);
		String onDrawable = a.getString(R.styleable.SettingsToggle_toggleOnDrawable);
		String leftText = a.getString(R.styleable.SettingsToggle_toggleText);
		String textcolor = a.getString(R.styleable.SettingsToggle_toggleTextColor);
		a.recycle();

		background_oval_off = findViewById(R.id.background_oval_off);
		background_oval_on = findViewById(R.id.background_oval_on);
		toggleCircle = findViewById(R.id.toggleCircle);
		textView = (TextView) findViewById(R.id.text);
		layout = (FrameLayout) findViewById(R.id.layout);

		// The attribute holds a drawable resource name resolved by getIdentifier. An unknown name
		// yields 0, and getDrawable then throws.
		if(offDrawable != null) {
			int id = getResources().getIdentifier(offDrawable, "drawable", context.getPackageName());
			background_oval_off.setBackgroundDrawable(getResources().getDrawable(id));
		}

		if(onDrawable != null) {
			int id = getResources().getIdentifier(onDrawable, "drawable", context.getPackageName());
			background_oval_on.setBackgroundDrawable(getResources().getDrawable(id));
		}

		textView.setText(leftText);
		
		if (textcolor != null) {
			// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; any other string
			// throws IllegalArgumentException.
			textView.setTextColor(Color.parseColor(textcolor));
		}
		
		layout.setOnClickListener(this);
		dimen = getResources().getDimensionPixelSize(R.dimen.settings_toggle_width);

		// The knob moves between x 0 and half the toggle width over 250 ms. For example, a width
		// of 60 px gives a travel of 30 px.
		_oaLeft = ObjectAnimator.ofFloat(toggleCircle, "x", (dimen / 2), 0).setDuration(250);
		_oaRight = ObjectAnimator.ofFloat(toggleCircle, "x", 0, (dimen / 2)).setDuration(250);

		this.function = new Functions(context);
		prefs = new SharePrefs(context);
		
		setState();

	}

	public SettingsToggle(Context context) {
		this(context, null);

		this.function = new Functions(context);
		prefs = new SharePrefs(context);

	}
	public void setState() {
		// Edit mode is true in layout design tools, where stored prefs are not read. With no tag
		// set, the key becomes "Settingnull".
		if (!isInEditMode()) {
			boolean state = prefs.getBooleanGeneral("Setting"+getTag());
			if (state) {
				toggleCircle.setX((dimen / 2));
				// A 1 ms crossfade makes the restored state appear almost at once.
				_crossfadeViews(background_oval_off, background_oval_on, 1);
			} else {
				toggleCircle.setX(0);
				_crossfadeViews(background_oval_on, background_oval_off, 1);
			}
		}
	}

	/**
	 * The end view fades in from alpha 0 while the begin view fades out. When the fade-out ends,
	 * the begin view is set to GONE and the running flag is cleared.
	 */
	private void _crossfadeViews(View begin, View end, int duration) {
		_crossfadeRunning = true;
		end.setAlpha(0);
		end.setVisibility(View.VISIBLE);
		end.animate().alpha(1f).setDuration(duration).setListener(null);
		begin.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				begin.setVisibility(View.GONE);
				_crossfadeRunning = false;
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Prevent interruption
		if (_oaLeft.isRunning() || _oaRight.isRunning() || _crossfadeRunning)
			return;

		// This is the value before the toggle. True slides the knob left and fades to the off
		// background in 110 ms; false slides it right and fades to the on background in 400 ms.
		// The stored value is then negated.
		boolean value = prefs.getBooleanGeneral("Setting"+getTag());
		if (value) {
			_oaLeft.start();
			_crossfadeViews(background_oval_on, background_oval_off, 110);
		} else {
			_oaRight.start();
			_crossfadeViews(background_oval_off, background_oval_on, 400);
		}
		prefs.setBooleanGeneral("Setting"+getTag(), !value);

		// Only the tag "online" triggers presence. It reads the value just written, so switching
		// on sends "1".
		if(("Setting"+getTag()).equals("Settingonline")){
			if(prefs.getBooleanGeneral("Settingonline")){
				prefs.setPresence("1");
				function.setOnlineStatus("1","1");
			}else{
				prefs.setPresence("0");
				function.setOnlineStatus("0","0");
			}
		}
	}

	/**
	 * Reads the stored preference, not the view's current position.
	 */
	public boolean isChecked() {
		return prefs.getBooleanGeneral("Setting"+getTag());
	}


}
