/* Replaces the QuickBlox SDK's StringifyArrayList (an ArrayList printed as a comma list). */
package com.quickblox.core.helper;

import android.text.TextUtils;

import java.util.ArrayList;

public class StringifyArrayList<E> extends ArrayList<E> {
	@Override
	public String toString() {
		return TextUtils.join(",", this);
	}
}
