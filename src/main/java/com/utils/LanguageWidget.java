/*
 * Presents a three-row spinner wheel of seven language names, each with a flag image, and reports
 * which one is selected. The constructor stores the activity before it creates the adapter,
 * because the adapter's field initializers load the names through that activity's resources. Names
 * and flags are parallel arrays matched by position, so the same index picks both.
 * selectedLanguage() returns the wheel's current position, which callers map back onto that order.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.tellenex.R;

public class LanguageWidget {

	final AbstractWheel  wheel;
	View view;
	private boolean scrolling = false;
	int selectedIndex=0;
	Activity activity;

	private int mActiveCountry;

	private int[] mActiveCities = new int[] {1, 1,1, 1};

/**
 * Constructor
 */
	public LanguageWidget(Activity act,View v,int index) {
		activity = act;
		selectedIndex=index;
		view=v;

		// v must contain a wheel with id country; the cast throws otherwise.
		wheel = (AbstractWheel) view.findViewById(R.id.country);

		wheel.setVisibleItems(3);
		wheel.setViewAdapter(new LanguageAdapter(activity));

		// Set listeners
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			}
		});
		wheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(AbstractWheel wheel) {
				scrolling = true;
			}
			public void onScrollingFinished(AbstractWheel wheel) {
				scrolling = false;
			}
		});
		// Comes after the adapter is set, so the index refers to the seven-entry list.
		wheel.setCurrentItem(selectedIndex);

	}

	public int selectedLanguage()
	{
		return wheel.getCurrentItem();
	}
	
	

	/**
	 * Language adapter showing a name and a flag per entry
	 */
	private class LanguageAdapter extends AbstractWheelTextAdapter {

		/**
		 * Built when the adapter is constructed, reading the outer activity's resources, which is
		 * why activity must be assigned before the adapter is created.
		 */
		private String languages[] = new String[] { 
									LanguageWidget.this.activity.getResources().getString(R.string.englis) , 
									LanguageWidget.this.activity.getResources().getString(R.string.spanish) ,
									LanguageWidget.this.activity.getResources().getString(R.string.portuguese) , 
									LanguageWidget.this.activity.getResources().getString(R.string.french)  ,
									LanguageWidget.this.activity.getResources().getString(R.string.arabic)  , 
									LanguageWidget.this.activity.getResources().getString(R.string.chinese) ,
									LanguageWidget.this.activity.getResources().getString(R.string.vietnamese) 
									};


		/**
		 * Same order as languages: entry 0 pairs the first name with usa_flag, and entry 6 pairs
		 * the last name with vietnam_flag.
		 */
		private int flags[] = new int[] { 
								 R.drawable.usa_flag,								
								 R.drawable.spain_flag,	
								 R.drawable.portugal_flag,
								 R.drawable.france_flag,	
								 R.drawable.saudi_flag,	
								 R.drawable.china_flag,
								 R.drawable.vietnam_flag
								};


		/**
		 * Constructor
		 * @param context
		 */

		protected LanguageAdapter(Context context) {
			// Rows use the country_item layout, with the name in country_name.
			super(context, R.layout.country_item, NO_RESOURCE);
			setItemTextResource(R.id.country_name);
		}

		 
		
		

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// The superclass supplies the row with its text already set; the flag image is then
			// added from the same index, e.g. index 2 shows the third name with portugal_flag.
			View view = super.getItem(index, cachedView, parent);
			ImageView img = (ImageView) view.findViewById(R.id.flag);
			img.setImageResource(flags[index]);


			return view;
		}

		@Override
		public int getItemsCount() {
			// The count comes from languages, so flags must be at least as long for getItem to
			// stay in range.
			return languages.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return languages[index];
		}


	}

}
