/* Replaces the QuickBlox SDK's location search parameters. */
package com.quickblox.location.request;

public class QBLocationRequestBuilder {
	public int perPage = 10;
	public boolean lastOnly, hasStatus;
	public double lat, lng;
	public SortField sort;
	public SortOrder order;

	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}

	public void setLastOnly() {
		lastOnly = true;
	}

	public void setHasStatus() {
		hasStatus = true;
	}

	public void setCurrentPosition(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public void setSort(SortField sort, SortOrder order) {
		this.sort = sort;
		this.order = order;
	}
}
