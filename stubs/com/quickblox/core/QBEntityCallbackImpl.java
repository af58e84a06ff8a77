/* Replaces the QuickBlox SDK's empty QBEntityCallback implementation. */
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {
	public void onSuccess(T result, Bundle params) {
	}

	public void onSuccess() {
	}

	public void onError(List<String> errors) {
	}
}
