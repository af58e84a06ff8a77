/* Replaces the QuickBlox SDK's message attachment (a stored file: id, type, name, URL). */
package com.quickblox.chat.model;

import org.json.JSONException;
import org.json.JSONObject;

public class QBAttachment {
	String type, id, name, url;

	public QBAttachment(String type) {
		this.type = type;
	}

	JSONObject toJson() {
		try {
			return new JSONObject().put("type", type).put("id", id).put("name", name).put("url", url);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static QBAttachment fromJson(JSONObject o) {
		QBAttachment a = new QBAttachment(o.optString("type", null));
		a.id = o.optString("id", null);
		a.name = o.optString("name", null);
		a.url = o.optString("url", null);
		return a;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
