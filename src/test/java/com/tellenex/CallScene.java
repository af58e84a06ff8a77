package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.server.Http;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.tellenex.calling.AudioCallingIncoming;
import com.tellenex.calling.AudioCallingOutgoing;
import com.tellenex.calling.VideoCallingIncoming;
import com.tellenex.calling.VideoCallingIncomingFullscreen;
import com.tellenex.calling.VideoCallingOutgoing;
import com.tellenex.calling.VideoChatHead;
import com.tellenex.calling.WalkieTalkieIncoming;
import com.tellenex.calling.WalkieTalkieOutgoing;
import com.tellenex.calling.WalkieTalkieOutgoingGroup;
import com.utils.ConnectionClass;
import com.utils.SharePrefs;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import com.quarevex.CallLog;
import com.quarevex.GroupChatFragment;
import com.quarevex.Recorded;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Calls between this phone's user and another user, who is played by plain calls to the QuickBlox replacement's
 * server (signup, poll for call signals, send call signals).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CallScene {
	Phone phone;
	int me, other;

	static int signup(String login) throws Exception {
		return Http.call("signup", "user", new JSONObject().put("login", login).put("password", "secret12")
				.put("email", login + "@x.test").put("full_name", login)).getJSONObject("user").getInt("id");
	}

	/** This phone's user is logged in, as the app leaves it after a login, with the other user known to it. */
	void twoUsers() throws Exception {
		phone = new Phone(System.out);
		// one phone a test: the chat client and call client of an earlier test in this JVM are let go
		if (QBChatService.getInstance().isLoggedIn())
			QBChatService.getInstance().logout(null);
		java.lang.reflect.Field f = QBRTCClient.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		ChatService.isCallConnected = false;
		com.tellenex.calling.VideoChatHead.videoChatHead = null;
		com.tellenex.calling.AudioChatHead.audioChatHead = null;
		long t = System.nanoTime();
		me = signup("ann" + t);
		other = signup("bob" + t);
		SharePrefs sp = new SharePrefs(phone.app);
		sp.setAgreed();
		sp.setUsername("ann" + t);
		sp.setPassword("secret12");
		sp.setName("Ann");
		sp.setUid(me);
		sp.setLogin(true);
		sp.setGeneralString(String.valueOf(other), new JSONObject().put("name", "Bob").put("img", "").put("userid", other)
				.put("dialog_id", "").toString());
		((ChatService) phone.services.get(ChatService.class).get()).chatSignin(0);
		until(() -> Http.userId == me);
	}

	void until(BooleanSupplier c) {
		assertTrue(phone.until(20, c));
	}

	boolean shown(String id) {
		try {
			return phone.find(id) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The next call signal (or event type, e.g. "msg") the other user gets (null if none comes within a few seconds). */
	JSONObject otherGets(String s) throws Exception {
		for (int i = 0; i < 30; i++) {
			JSONArray ev = Http.call("poll", "user", other).getJSONArray("events");
			for (int k = 0; k < ev.length(); k++)
				if (s.equals(ev.getJSONObject(k).optString("s")) || s.equals(ev.getJSONObject(k).optString("t")))
					return ev.getJSONObject(k);
			phone.waitFor(0.3);
		}
		return null;
	}

	/** What the other user has been sent since its last poll, as text. */
	String polled() {
		try {
			return Http.call("poll", "user", other).getJSONArray("events").toString();
		} catch (Exception e) {
			return "";
		}
	}

	void otherSends(String s, String sid) throws Exception {
		otherSends(s, sid, 2, null);
	}

	/** A call signal from the other user: type 1 video, 2 audio; iswalkie "1" for push-to-talk. */
	void otherSends(String s, String sid, int type, String iswalkie) throws Exception {
		String share = Uri.encode(new JSONObject().put("name", "Bob").put("userid", String.valueOf(other)).put("avatar", "")
				.putOpt("iswalkie", iswalkie).toString());
		Http.call("signal", "from", other, "to", new JSONArray().put(me), "event", new JSONObject().put("t", "rtc").put("s", s)
				.put("sid", sid).put("opponents", new JSONArray().put(me)).put("type", type).put("info", new JSONObject().put("usharedata", share)));
	}

	String logType(String sid) {
		ChatService.openDb(phone.app);
		Cursor c = ChatService.db.getAllCallLog();
		String type = null;
		while (c.moveToNext())
			if (sid.equals(c.getString(c.getColumnIndex("callid"))))
				type = c.getString(c.getColumnIndex("type"));
		c.close();
		return type;
	}

	/** A tap on the floating call head (a window of its own, outside any activity). */
	void tapHead(Object head) throws Exception {
		java.lang.reflect.Field f = head.getClass().getDeclaredField("mContentContainerLayout");
		f.setAccessible(true);
		View v = (View) f.get(head);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		phone.settle();
	}

	void touch(String id, int action) {
		long t = SystemClock.uptimeMillis();
		phone.find(id).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
		phone.settle();
	}

	String text(String id) {
		return ((TextView) phone.find(id)).getText().toString();
	}

	/** The call screens' and call heads' connections to ChatService still bound (a closed one lets its own go). */
	long callBindings() {
		return org.robolectric.Shadows.shadowOf(phone.app).getBoundServiceConnections().stream()
				.filter(c -> c.getClass().getName().startsWith("com.tellenex.calling.")).count();
	}

}
