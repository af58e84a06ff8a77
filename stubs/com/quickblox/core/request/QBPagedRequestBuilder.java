/* Replaces the QuickBlox SDK's paging parameters (page from 1, items per page). */
package com.quickblox.core.request;

public class QBPagedRequestBuilder {
	public int page = 1, perPage = 10;

	public void setPage(int page) {
		this.page = page;
	}

	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}
}
