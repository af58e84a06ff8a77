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

	@Test
	public void incomingVideoCallAcceptedFullScreenMinimisedAndHungUp() throws Exception {
		twoUsers();
		otherSends("call", "vid-" + me, 1, null);
		until(() -> phone.current() instanceof VideoCallingIncoming && shown("takeBtn"));
		assertEquals("Bob", text("callerName"));
		phone.click("takeBtn");
		assertNotNull(otherGets("accept"));
		until(() -> ChatService.isCallConnected);
		phone.click("cameraToggle");
		// full screen and back: the windowed screen shows the call again (no floating head takes it)
		phone.click("imageView5");
		assertTrue(phone.current() instanceof VideoCallingIncomingFullscreen);
		phone.click("imageView1");
		phone.waitFor(1.5);
		assertTrue(phone.current() instanceof VideoCallingIncoming);
		// minimised to the floating head, and a tap brings the call back without our own name as the caller's
		phone.click("imageView4");
		until(() -> phone.current() == null && VideoChatHead.videoChatHead != null);
		tapHead(VideoChatHead.videoChatHead);
		until(() -> phone.current() instanceof VideoCallingIncoming && shown("rejectBtn"));
		assertEquals("", text("callerName"));
		phone.click("rejectBtn");
		assertNotNull(otherGets("hangup"));
		until(() -> phone.current() == null);
		assertEquals("3", logType("vid-" + me));
	}

	@Test
	public void videoCallFromChatDialogResumedFromHeadPlacesNoSecondCall() throws Exception {
		twoUsers();
		phone.launch(LandingPage.class);
		Bundle b = new Bundle();
		b.putString("data", new JSONObject().put("name", "Bob").put("userid", String.valueOf(other)).put("dialog_id", "").toString());
		LandingPage.selectFrag(LandingPage.CHAT_FRAGMENT, b);
		until(() -> shown("msg_call") && phone.find("msg_call").hasOnClickListeners());
		phone.click("msg_call");
		phone.click("video_call");
		assertTrue(phone.current() instanceof VideoCallingOutgoing);
		JSONObject call = otherGets("call");
		assertEquals(1, call.getInt("type"));
		otherSends("accept", call.getString("sid"));
		until(() -> ChatService.isCallConnected && shown("imageView4"));
		phone.click("imageView4");
		until(() -> !(phone.current() instanceof VideoCallingOutgoing) && VideoChatHead.videoChatHead != null);
		tapHead(VideoChatHead.videoChatHead);
		until(() -> phone.current() instanceof VideoCallingOutgoing && shown("handUpVideoCall"));
		phone.click("handUpVideoCall");
		// the first call is hung up, and no other was placed
		StringBuilder got = new StringBuilder();
		until(() -> got.append(polled()).indexOf("\"hangup\"") >= 0);
		assertTrue(got.indexOf("\"sid\":\"" + call.getString("sid") + "\"") >= 0);
		assertTrue(got.indexOf("\"call\"") < 0);
	}

	@Test
	public void walkieTalkieOneToOneBothWays() throws Exception {
		twoUsers();
		// held for 1.5 s: a walkie call; accepted: speak now; released: hung up and closed
		phone.start(new Intent(phone.app, WalkieTalkieOutgoing.class).putExtra("opponents", String.valueOf(other)), null, -1);
		phone.settle();
		touch("main_button", MotionEvent.ACTION_DOWN);
		JSONObject call = otherGets("call");
		assertTrue(Uri.decode(call.getJSONObject("info").getString("usharedata")).contains("\"iswalkie\":\"1\""));
		otherSends("accept", call.getString("sid"));
		until(() -> text("hold_to_speak").equals("Speak now"));
		touch("main_button", MotionEvent.ACTION_UP);
		assertNotNull(otherGets("hangup"));
		assertNull(phone.current());
		// a walkie call comes in: accepted at once with the microphone off, closed by the other's hang-up
		otherSends("call", "wt-" + me, 2, "1");
		until(() -> phone.current() instanceof WalkieTalkieIncoming);
		assertNotNull(otherGets("accept"));
		until(() -> text("hold_to_speak").equals("Connected"));
		assertFalse(((ChatService) phone.services.get(ChatService.class).get()).getCurrentSession().getAudioEnability());
		otherSends("hangup", "wt-" + me);
		until(() -> phone.current() == null);
	}

	@Test
	public void groupWalkieRecordingListedInRecordedAndCleared() throws Exception {
		twoUsers();
		JSONObject d = Http.call("create_dialog", "user", me, "dialog", new JSONObject().put("type", 1).put("name", "Hikers")
				.put("occupants_ids", new JSONArray().put(other))).getJSONObject("dialog");
		String dlg = d.getString("_id");
		// as the open group chat leaves them: the group's details and its room
		new SharePrefs(phone.app).setGeneralString(dlg, new JSONObject().put("name", "Hikers").put("dialog_id", dlg).toString());
		GroupChatFragment.groupChat = QBChatService.getInstance().getGroupChatManager().createGroupChat(d.getString("xmpp_room_jid"));
		phone.start(new Intent(phone.app, WalkieTalkieOutgoingGroup.class).putExtra("opponents", String.valueOf(other))
				.putExtra("dialogid", dlg).putExtra("isgroup", true), null, -1);
		phone.settle();
		touch("main_button", MotionEvent.ACTION_DOWN);
		until(() -> text("hold_to_speak").equals("Speak now"));
		JSONObject told = otherGets("msg");
		assertTrue(Uri.decode(told.getJSONObject("message").getJSONObject("properties").getString("is_group_walkie")).contains("\"hangup\":\"0\""));
		touch("main_button", MotionEvent.ACTION_UP);
		assertNull(phone.current());
		// the Recorded screen (no menu entry leads to it) lists the talk for the user's groups
		phone.launch(LandingPage.class);
		LandingPage.groupDialogId.add(dlg);
		((FragmentActivity) phone.current()).getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, new Recorded()).commit();
		until(() -> shown("Hikers") && shown("Ann"));
		phone.click("clearlog");
		phone.click("Yes");
		until(() -> ((ListView) phone.find("listView1")).getAdapter().getCount() == 0);
	}
}
