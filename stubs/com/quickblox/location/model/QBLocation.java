/* Replaces the QuickBlox SDK's location record (a user's position and status). */
package com.quickblox.location.model;

import com.quickblox.users.model.QBUser;

import org.json.JSONObject;

import java.util.Date;

public class QBLocation {
	Integer id, userId;
	double latitude, longitude;
	String status;
	QBUser user;
	Date updatedAt;

	public QBLocation(double latitude, double longitude, String status) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.status = status;
	}

	public static QBLocation fromJson(JSONObject o) {
		QBLocation l = new QBLocation(o.optDouble("latitude"), o.optDouble("longitude"), o.optString("status", null));
		l.id = o.optInt("id");
		l.userId = o.optInt("user_id");
		l.updatedAt = new Date(o.optLong("updated_at"));
		if (o.has("user"))
			l.user = QBUser.fromJson(o.optJSONObject("user"));
		return l;
	}

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public QBUser getUser() {
		return user;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}
}
