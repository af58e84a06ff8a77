/* Replaces the QuickBlox SDK's REST service holder: the session token and its expiry (set by QBAuth.createSession). */
package com.quickblox.core.server;

import java.util.Date;

public class BaseService {
	static final BaseService instance = new BaseService();
	public String token;
	public Date expiration;

	public static BaseService getBaseService() {
		return instance;
	}

	/** No session yet: a token that has already expired. */
	public Date getTokenExpirationDate() {
		return expiration != null ? expiration : new Date(0);
	}
}
