/* Replaces the QuickBlox SDK's sort order. */
package com.quickblox.location.request;

public enum SortOrder {
	ASCENDING, DESCENDING
}
