/* Replaces the QuickBlox SDK's chat message; a new message gets a fresh unique id that it keeps everywhere. */
package com.quickblox.chat.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class QBChatMessage {
	String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24), body, dialogId;
	Integer senderId, recipientId;
	long dateSent;
	boolean markable, saveToHistory;
	final Map<String, String> properties = new HashMap<String, String>();
	Collection<QBAttachment> attachments = new ArrayList<QBAttachment>();

	public JSONObject toJson() {
		try {
			JSONArray a = new JSONArray();
			for (QBAttachment at : attachments)
				a.put(at.toJson());
			return new JSONObject().put("_id", id).put("body", body).put("chat_dialog_id", dialogId).put("sender_id", senderId)
					.put("recipient_id", recipientId).put("date_sent", dateSent).put("markable", markable)
					.put("save_to_history", saveToHistory).put("properties", new JSONObject(properties)).put("attachments", a);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static QBChatMessage fromJson(JSONObject o) {
		QBChatMessage m = new QBChatMessage();
		m.id = o.optString("_id");
		m.body = o.optString("body", null);
		m.dialogId = o.optString("chat_dialog_id", null);
		m.senderId = o.has("sender_id") ? o.optInt("sender_id") : null;
		m.recipientId = o.has("recipient_id") ? o.optInt("recipient_id") : null;
		m.dateSent = o.optLong("date_sent");
		m.markable = o.optBoolean("markable");
		m.saveToHistory = o.optBoolean("save_to_history");
		JSONObject p = o.optJSONObject("properties");
		for (Iterator<String> k = p == null ? null : p.keys(); k != null && k.hasNext();) {
			String key = k.next();
			m.properties.put(key, p.optString(key));
		}
		JSONArray a = o.optJSONArray("attachments");
		for (int i = 0; a != null && i < a.length(); i++)
			m.attachments.add(QBAttachment.fromJson(a.optJSONObject(i)));
		return m;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public long getDateSent() {
		return dateSent;
	}

	public void setDateSent(long dateSent) {
		this.dateSent = dateSent;
	}

	public Integer getSenderId() {
		return senderId;
	}

	public void setSenderId(Integer senderId) {
		this.senderId = senderId;
	}

	public Integer getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(Integer recipientId) {
		this.recipientId = recipientId;
	}

	public String getDialogId() {
		return dialogId;
	}

	public void setDialogId(String dialogId) {
		this.dialogId = dialogId;
	}

	public void setMarkable(boolean markable) {
		this.markable = markable;
	}

	public void setSaveToHistory(boolean saveToHistory) {
		this.saveToHistory = saveToHistory;
	}

	public Collection<QBAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(Collection<QBAttachment> attachments) {
		this.attachments = attachments;
	}
}
