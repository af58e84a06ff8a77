/* Replaces the QuickBlox SDK's session creation: an app session, or a user session (signs the user in too). */
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.server.BaseService;
import com.quickblox.core.server.Http;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;

import java.util.Date;

public class QBAuth {
	public static void createSession(QBEntityCallback<QBSession> callback) {
		createSession(null, callback);
	}

	public static void createSession(final QBUser user, QBEntityCallback<QBSession> callback) {
		Http.async(callback, new Http.Task<QBSession>() {
			public QBSession run() throws Exception {
				JSONObject r = user == null ? Http.call("session")
						: Http.call("session", "login", user.getLogin(), "password", user.getPassword());
				if (user != null)
					Http.userId = r.getInt("user_id");
				BaseService s = BaseService.getBaseService();
				s.token = r.getString("token");
				s.expiration = new Date(r.getLong("expires"));
				return new QBSession(s.token, s.expiration);
			}
		});
	}
}
