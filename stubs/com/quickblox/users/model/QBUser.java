/* Replaces the QuickBlox SDK's user record. */
package com.quickblox.users.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Holds only the fields this stub's server exchanges; the SDK's user record also has others, such
 * as tags.
 */
public class QBUser {
	Integer id, fileId;
	String login, password, email, phone, fullName, customData;
	Date createdAt, updatedAt, lastRequestAt;

	public QBUser() {
	}

	public QBUser(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public static QBUser fromJson(JSONObject o) {
		QBUser u = new QBUser();
		u.id = o.optInt("id");
		u.login = o.optString("login", null);
		u.email = o.optString("email", null);
		u.phone = o.optString("phone", null);
		u.fullName = o.optString("full_name", null);
		u.customData = o.optString("custom_data", null);
		u.fileId = o.has("blob_id") ? o.optInt("blob_id") : null;
		u.createdAt = new Date(o.optLong("created_at"));
		u.updatedAt = new Date(o.optLong("updated_at"));
		u.lastRequestAt = new Date(o.optLong("last_request_at"));
		return u;
	}

	public JSONObject toJson() {
		try {
			return new JSONObject().put("id", id).put("login", login).put("password", password)
					.put("email", email).put("phone", phone).put("full_name", fullName).put("custom_data", customData).put("blob_id", fileId);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getCustomData() {
		return customData;
	}

	public void setCustomData(String customData) {
		this.customData = customData;
	}

	public Integer getFileId() {
		return fileId;
	}

	public void setFileId(Integer fileId) {
		this.fileId = fileId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public Date getLastRequestAt() {
		return lastRequestAt;
	}
}
