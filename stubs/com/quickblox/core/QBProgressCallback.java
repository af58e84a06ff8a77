/* Replaces the QuickBlox SDK's upload progress callback. */
package com.quickblox.core;

public interface QBProgressCallback {
	void onProgressUpdate(int progress);
}
