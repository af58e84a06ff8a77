/* Replaces the QuickBlox SDK's push subscription record. */
package com.quickblox.messages.model;

public class QBSubscription {
	Integer id;

	public QBSubscription(Integer id) {
		this.id = id;
	}
}
