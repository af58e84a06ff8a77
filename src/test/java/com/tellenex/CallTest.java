package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.server.Http;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.tellenex.calling.AudioCallingIncoming;
import com.tellenex.calling.AudioCallingOutgoing;
import com.utils.ConnectionClass;
import com.utils.SharePrefs;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import com.quarevex.CallLog;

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
public class CallTest {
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
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
			phone.waitFor(0.2);
		assertTrue(c.getAsBoolean());
	}

	boolean shown(String id) {
		try {
			return phone.find(id) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The next call signal the other user gets (null if none comes within a few seconds). */
	JSONObject otherGets(String s) throws Exception {
		for (int i = 0; i < 30; i++) {
			JSONArray ev = Http.call("poll", "user", other).getJSONArray("events");
			for (int k = 0; k < ev.length(); k++)
				if (s.equals(ev.getJSONObject(k).optString("s")))
					return ev.getJSONObject(k);
			phone.waitFor(0.3);
		}
		return null;
	}

	void otherSends(String s, String sid) throws Exception {
		String share = Uri.encode(new JSONObject().put("name", "Bob").put("userid", String.valueOf(other)).put("avatar", "").toString());
		Http.call("signal", "from", other, "to", new JSONArray().put(me), "event", new JSONObject().put("t", "rtc").put("s", s)
				.put("sid", sid).put("opponents", new JSONArray().put(me)).put("type", 2).put("info", new JSONObject().put("usharedata", share)));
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

	@Test
	public void outgoingCallAcceptedThenHungUp() throws Exception {
		twoUsers();
		phone.start(new Intent(phone.app, AudioCallingOutgoing.class).putExtra("callto", String.valueOf(other)), null, -1);
		phone.settle();
		JSONObject call = otherGets("call");
		assertNotNull(call);
		String sid = call.getString("sid");
		assertEquals("2", logType(sid));
		otherSends("accept", sid);
		until(() -> ChatService.isCallConnected && shown("end_call_virtual"));
		assertEquals("3", logType(sid));
		assertTrue(phone.current() instanceof AudioCallingOutgoing);
		phone.click("end_call_virtual");
		assertNotNull(otherGets("hangup"));
		assertTrue(phone.current() == null);
	}

	@Test
	public void incomingCallRejected() throws Exception {
		twoUsers();
		otherSends("call", "in-" + me);
		until(() -> phone.current() instanceof AudioCallingIncoming && shown("rejectBtn"));
		phone.click("rejectBtn");
		assertNotNull(otherGets("hangup"));
		assertTrue(phone.current() == null);
		assertEquals("1", logType("in-" + me));
	}

	int callRows() {
		for (Fragment f : ((FragmentActivity) phone.current()).getSupportFragmentManager().getFragments())
			if (f instanceof CallLog)
				return ((ListView) f.getView().findViewById(R.id.listView1)).getAdapter().getCount();
		return -1;
	}

	@Test
	public void blockedUserCallsAreRefused() throws Exception {
		twoUsers();
		ConnectionClass.getJSONResponseFromPOSTURL("block_users.php",
				new JSONObject().put("txt_from_member_id", me + "").put("txt_to_member_id", other + "").toString());
		// calling the user one has blocked: the call is not placed, an unblock prompt shows
		phone.start(new Intent(phone.app, AudioCallingOutgoing.class).putExtra("callto", String.valueOf(other)), null, -1);
		until(() -> shown("Yes"));
		assertNull(otherGets("call"));
		phone.click("No");
		assertNull(phone.current());
		// a call from the blocked user is rejected without ringing
		otherSends("call", "blk-" + me);
		assertNotNull(otherGets("reject"));
		assertNull(phone.current());
	}

	@Test
	public void missedCallIsLoggedAndLogClears() throws Exception {
		twoUsers();
		otherSends("call", "mis-" + me);
		until(() -> phone.current() instanceof AudioCallingIncoming);
		otherSends("hangup", "mis-" + me);
		until(() -> phone.current() == null);
		assertEquals("1", logType("mis-" + me));
		phone.launch(LandingPage.class);
		LandingPage.selectFrag(1, null);
		until(() -> callRows() == 1);
		phone.click("clearlog");
		phone.click("Yes");
		assertEquals(0, callRows());
	}
}
