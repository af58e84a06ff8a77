/* Replaces the QuickBlox SDK's legacy paged user result. */
package com.quickblox.users.result;

import com.quickblox.core.result.Result;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

/**
 * Keeps only the success flag and the users; the SDK's paged result also reports the current page,
 * page size and total entries.
 */
public class QBUserPagedResult extends Result {
	ArrayList<QBUser> users;

	public QBUserPagedResult(boolean success, ArrayList<QBUser> users) {
		super(success);
		this.users = users;
	}

	public ArrayList<QBUser> getUsers() {
		return users;
	}
}
