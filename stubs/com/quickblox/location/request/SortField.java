/* Replaces the QuickBlox SDK's location sort field. */
package com.quickblox.location.request;

public enum SortField {
	DISTANCE
}
