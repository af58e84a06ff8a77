/* Replaces the QuickBlox SDK's list query parameters (limit and sort order). */
package com.quickblox.core.request;

public class QBRequestGetBuilder {
	public int limit = 100;
	public boolean desc;

	public QBRequestGetBuilder setPagesLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public QBRequestGetBuilder sortAsc(String field) {
		desc = false;
		return this;
	}

	public QBRequestGetBuilder sortDesc(String field) {
		desc = true;
		return this;
	}
}
