/* Replaces the QuickBlox SDK's legacy callback (one onComplete with a Result). */
package com.quickblox.core;

import com.quickblox.core.result.Result;

public class QBCallbackImpl {
	public void onComplete(Result result) {
	}
}
