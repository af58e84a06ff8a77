/* Replaces the QuickBlox SDK's result callback (com.quickblox.core.QBEntityCallback). */
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public interface QBEntityCallback<T> {
	void onSuccess(T result, Bundle params);

	void onSuccess();

	void onError(List<String> errors);
}
