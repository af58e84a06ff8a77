/* Replaces the QuickBlox SDK's dialog (private or group conversation) record. */
package com.quickblox.chat.model;

import com.quickblox.core.server.Http;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class QBDialog {
	String dialogId, name, photo, roomJid;
	QBDialogType type;
	ArrayList<Integer> occupants = new ArrayList<Integer>();
	Integer userId, unreadMessageCount;

	public QBDialog() {
	}

	public QBDialog(String dialogId) {
		this.dialogId = dialogId;
	}

	public JSONObject toJson() {
		try {
			return new JSONObject().put("_id", dialogId).put("name", name).put("photo", photo)
					.put("type", type == null ? null : type.ordinal()).put("occupants_ids", new org.json.JSONArray(occupants));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static QBDialog fromJson(JSONObject o) {
		QBDialog d = new QBDialog(o.optString("_id"));
		d.name = o.optString("name", null);
		d.photo = o.optString("photo", null);
		d.roomJid = o.optString("xmpp_room_jid", null);
		d.type = QBDialogType.values()[o.optInt("type", 2)];
		d.occupants = Http.ints(o.optJSONArray("occupants_ids"));
		d.userId = o.optInt("user_id");
		d.unreadMessageCount = o.optInt("unread_messages_count");
		return d;
	}

	public String getDialogId() {
		return dialogId;
	}

	public void setDialogId(String dialogId) {
		this.dialogId = dialogId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getRoomJid() {
		return roomJid;
	}

	public QBDialogType getType() {
		return type;
	}

	public void setType(QBDialogType type) {
		this.type = type;
	}

	public ArrayList<Integer> getOccupants() {
		return occupants;
	}

	public void setOccupantsIds(ArrayList<Integer> occupants) {
		this.occupants = occupants;
	}

	public Integer getUserId() {
		return userId;
	}

	public Integer getUnreadMessageCount() {
		return unreadMessageCount;
	}
}
