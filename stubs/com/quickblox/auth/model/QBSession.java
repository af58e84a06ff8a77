/* Replaces the QuickBlox SDK's REST session. */
package com.quickblox.auth.model;

import java.util.Date;

/**
 * Holds only a token and its expiry, unlike the SDK's session, which also carries ids such as the
 * user's and the application's.
 */
public class QBSession {
	String token;
	Date expiration;

	public QBSession(String token, Date expiration) {
		this.token = token;
		this.expiration = expiration;
	}

	public String getToken() {
		return token;
	}

	public Date getTokenExpirationDate() {
		return expiration;
	}
}
