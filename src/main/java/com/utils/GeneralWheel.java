/*
 * Shows a string array on a three-row spinner wheel looked up by id wheel inside the given view,
 * then reads back the chosen position. The constructor wires the inner adapter to the outer
 * categories field, adds listeners and finally scrolls to the starting index. Callers ask
 * selectedIndex() for the result, which reads the wheel itself.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.tellenex.R;

public class GeneralWheel {

	final AbstractWheel  wheel;
	View view;
	private boolean scrolling = false;
	int selectedIndex=0;
	Activity activity;

	private int mActiveCountry;

	private int[] mActiveCities = new int[] {1, 1,1, 1};
	String [] categories;
/**
 * Constructor
 */
	public GeneralWheel(Activity act,View v,String[] objects,int current) {
		activity = act;
		selectedIndex=current;
		view=v;
		
		categories=objects;
		// Needs a wheel widget with id wheel inside v; anything else there makes the cast throw.
		wheel = (AbstractWheel) view.findViewById(R.id.wheel);

		wheel.setVisibleItems(3);
		wheel.setViewAdapter(new ItemAdapter(activity));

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
		// Set last, once the adapter knows how many entries exist.
		wheel.setCurrentItem(selectedIndex);

	}

	public int selectedIndex()
	{
		// Reads the wheel's current position, not the stored starting value, so it reflects
		// scrolling done since construction.
		return wheel.getCurrentItem();
	}
	
	

	/**
	 * Item adapter
	 */
	private class ItemAdapter extends AbstractWheelTextAdapter {



		/**
		 * Constructor
		 * @param context
		 */

		protected ItemAdapter(Context context) {
			// Rows use the row_category layout, with text placed in its country_name view.
			super(context, R.layout.row_category, NO_RESOURCE);
			setItemTextResource(R.id.country_name);
		}

		 
		
		

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			// The entry count follows the outer array's length, so an empty array gives an empty
			// wheel.
			return categories.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return categories[index];
		}


	}

}
