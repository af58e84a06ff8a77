/* Replaces the QuickBlox SDK's user REST calls; the users live in the backend replacement server (/qb/...). */
package com.quickblox.users;

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.Http;
import com.quickblox.users.model.QBUser;
import com.quickblox.users.result.QBUserPagedResult;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;

public class QBUsers {
	static Http.Task<QBUser> user(final String op, final Object... kv) {
		return new Http.Task<QBUser>() {
			public QBUser run() throws Exception {
				return QBUser.fromJson(Http.call(op, kv).getJSONObject("user"));
			}
		};
	}

	static Http.Task<ArrayList<QBUser>> users(final String field, final Collection<?> values, final QBPagedRequestBuilder b) {
		return new Http.Task<ArrayList<QBUser>>() {
			public ArrayList<QBUser> run() throws Exception {
				JSONArray a = Http.call("users", "field", field, "values", values, "page", b.page, "per_page", b.perPage).getJSONArray("items");
				ArrayList<QBUser> l = new ArrayList<QBUser>();
				for (int i = 0; i < a.length(); i++)
					l.add(QBUser.fromJson(a.getJSONObject(i)));
				return l;
			}
		};
	}

	public static void signIn(final QBUser user, QBEntityCallback<QBUser> callback) {
		Http.async(callback, new Http.Task<QBUser>() {
			public QBUser run() throws Exception {
				QBUser u = user("signin", "login", user.getLogin(), "password", user.getPassword()).run();
				Http.userId = u.getId();
				return u;
			}
		});
	}

	public static void signUp(final QBUser user, QBEntityCallback<QBUser> callback) {
		Http.async(callback, new Http.Task<QBUser>() {
			public QBUser run() throws Exception {
				return user("signup", "user", user.toJson()).run();
			}
		});
	}

	public static void getUserByEmail(String email, QBEntityCallback<QBUser> callback) {
		Http.async(callback, user("user", "field", "email", "value", email));
	}

	public static void updateUser(final QBUser user, QBEntityCallback<QBUser> callback) {
		Http.async(callback, new Http.Task<QBUser>() {
			public QBUser run() throws Exception {
				return user("update_user", "user", user.toJson()).run();
			}
		});
	}

	@SuppressWarnings("rawtypes")
	public static void resetPassword(final String email, QBEntityCallback callback) {
		Http.async(callback, new Http.Task<Object>() {
			public Object run() throws Exception {
				Http.call("reset_password", "email", email);
				return null;
			}
		});
	}

	public static void getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder b, QBEntityCallback<ArrayList<QBUser>> callback) {
		Http.async(callback, users("id", ids, b));
	}

	public static void getUsersByPhoneNumbers(Collection<String> phones, QBPagedRequestBuilder b, QBEntityCallback<ArrayList<QBUser>> callback) {
		Http.async(callback, users("phone", phones, b));
	}

	/** The legacy form: the result is a QBUserPagedResult. */
	public static void getUsersByPhoneNumbers(Collection<String> phones, QBPagedRequestBuilder b, final QBCallbackImpl callback) {
		getUsersByPhoneNumbers(phones, b, new com.quickblox.core.QBEntityCallbackImpl<ArrayList<QBUser>>() {
			@Override
			public void onSuccess(ArrayList<QBUser> users, android.os.Bundle params) {
				callback.onComplete(new QBUserPagedResult(true, users));
			}

			@Override
			public void onError(java.util.List<String> errors) {
				// A failure reaches the legacy callback as an unsuccessful result with an empty
				// user list and without the error texts, which the SDK's legacy Result gives
				// through getErrors().
				callback.onComplete(new QBUserPagedResult(false, new ArrayList<QBUser>()));
			}
		});
	}
}
