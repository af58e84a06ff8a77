/*
 * Replaces the QuickBlox SDK's chat connection. Login checks the user on the backend replacement server and
 * starts a thread that polls /qb/poll about once a second while logged in; what it brings (messages, receipts,
 * typing, call signals) is handed to the registered listeners on the main thread.
 */
package com.quickblox.chat;

import android.content.Context;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Http;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Set;

public class QBChatService {
	static QBChatService instance;
	static boolean initialized;
	volatile boolean loggedIn;
	volatile Thread poller;
	final QBPrivateChatManager privateChatManager = new QBPrivateChatManager();
	final QBGroupChatManager groupChatManager = new QBGroupChatManager();
	final QBMessageStatusesManager messageStatusesManager = new QBMessageStatusesManager();
	final QBVideoChatWebRTCSignalingManager signalingManager = new QBVideoChatWebRTCSignalingManager();

	/**
	 * The flag is ignored in this stub, so calling it changes nothing, unlike the SDK, where it
	 * switches chat debug logging on or off.
	 */
	public static void setDebugEnabled(boolean enabled) {
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void init(Context context) {
		Http.setContext(context);
		initialized = true;
	}

	public static synchronized QBChatService getInstance() {
		if (instance == null)
			instance = new QBChatService();
		return instance;
	}

	/** There is no XMPP connection here, so no connection events. */
	public void addConnectionListener(ConnectionListener listener) {
	}

	public QBPrivateChatManager getPrivateChatManager() {
		return privateChatManager;
	}

	public QBGroupChatManager getGroupChatManager() {
		return groupChatManager;
	}

	public QBMessageStatusesManager getMessageStatusesManager() {
		return messageStatusesManager;
	}

	public QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
		return signalingManager;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/** Presence is the poll itself (the server notes each user's last request). */
	public void startAutoSendPresence(int seconds) throws SmackException.NotLoggedInException {
		if (!loggedIn)
			throw new SmackException.NotLoggedInException();
	}

	/**
	 * The argument is ignored in this stub, unlike the SDK, where it decides whether the chat
	 * connection reconnects by itself after it drops.
	 */
	public void setReconnectionAllowed(boolean allowed) {
	}

	/** Logs in by id (or login) and password; on success the poll starts. */
	@SuppressWarnings("rawtypes")
	public void login(final QBUser user, QBEntityCallback callback) {
		Http.async(callback, new Http.Task<Object>() {
			public Object run() throws Exception {
				Http.userId = Http.call("chat_login", "id", user.getId(), "login", user.getLogin(), "password", user.getPassword())
						.getJSONObject("user").getInt("id");
				loggedIn = true;
				poller = new Thread(new Runnable() {
					public void run() {
						poll();
					}
				}, "qb-poll");
				poller.setDaemon(true);
				poller.start();
				return null;
			}
		});
	}

	@SuppressWarnings("rawtypes")
	public void logout(QBEntityCallback callback) {
		final int me = Http.userId;
		loggedIn = false;
		poller = null;
		privateChatManager.chats.clear();
		groupChatManager.rooms.clear();
		Http.async(callback, new Http.Task<Object>() {
			public Object run() throws Exception {
				Http.call("chat_logout", "user", me);
				return null;
			}
		});
	}

	void poll() {
		while (loggedIn && poller == Thread.currentThread()) {
			try {
				final JSONArray events = Http.call("poll", "user", Http.userId).getJSONArray("events");
				if (events.length() > 0)
					Http.MAIN.post(new Runnable() {
						public void run() {
							for (int i = 0; i < events.length(); i++)
								dispatch(events.optJSONObject(i));
						}
					});
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}

	void dispatch(JSONObject e) {
		try {
			String t = e.getString("t");
			int from = e.optInt("from");
			if (t.equals("msg")) {
				QBChatMessage m = QBChatMessage.fromJson(e.getJSONObject("message"));
				if (e.has("room"))
					groupChatManager.receive(m, e.getString("room"));
				else
					privateChatManager.receive(m);
			} else if (t.equals("delivered") || t.equals("read")) {
				messageStatusesManager.receipt(t.equals("read"), e.getString("id"), e.optString("dialog", null), from);
			} else if (t.equals("typing") || t.equals("stop")) {
				QBPrivateChat chat = privateChatManager.getChat(from);
				if (chat != null)
					chat.typing(t.equals("typing"), from);
			} else if (t.equals("rtc")) {
				QBRTCClient.getInstance().signal(e);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static ArrayList<JSONObject> list(JSONObject reply) throws Exception {
		JSONArray a = reply.getJSONArray("items");
		ArrayList<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	/** The user's dialogs, newest last message first, each with its unread count. */
	public static void getChatDialogs(final QBDialogType type, final QBRequestGetBuilder b, QBEntityCallback<ArrayList<QBDialog>> callback) {
		Http.async(callback, new Http.Task<ArrayList<QBDialog>>() {
			public ArrayList<QBDialog> run() throws Exception {
				ArrayList<QBDialog> l = new ArrayList<QBDialog>();
				for (JSONObject o : list(Http.call("dialogs", "user", Http.userId, "limit", b.limit, "type", type == null ? null : type.ordinal())))
					l.add(QBDialog.fromJson(o));
				return l;
			}
		});
	}

	public static void getDialogMessages(final QBDialog dialog, final QBRequestGetBuilder b, QBEntityCallback<ArrayList<QBChatMessage>> callback) {
		Http.async(callback, new Http.Task<ArrayList<QBChatMessage>>() {
			public ArrayList<QBChatMessage> run() throws Exception {
				ArrayList<QBChatMessage> l = new ArrayList<QBChatMessage>();
				for (JSONObject o : list(Http.call("history", "id", dialog.getDialogId(), "limit", b.limit, "desc", b.desc)))
					l.add(QBChatMessage.fromJson(o));
				return l;
			}
		});
	}

	public static void deleteMessages(final Set<String> messageIds, QBEntityCallback<Void> callback) {
		Http.async(callback, new Http.Task<Void>() {
			public Void run() throws Exception {
				Http.call("delete_messages", "ids", messageIds);
				return null;
			}
		});
	}
}
