/* Replaces the QuickBlox SDK's legacy call result. */
package com.quickblox.core.result;

public class Result {
	boolean success;

	public Result(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
