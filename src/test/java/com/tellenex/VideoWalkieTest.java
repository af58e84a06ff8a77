package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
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
import com.tellenex.calling.CopyOfWalkieTalkieIncomingGroup;
import com.tellenex.calling.VideoCallingIncoming;
import com.tellenex.calling.VideoCallingIncomingFullscreen;
import com.tellenex.calling.VideoCallingOutgoing;
import com.tellenex.calling.VideoCallingOutgoingFullScreen;
import com.tellenex.calling.VideoChatHead;
import com.tellenex.calling.WalkieTalkieIncoming;
import com.tellenex.calling.WalkieTalkieIncomingGroup;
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
import org.robolectric.shadows.ShadowPowerManager;

import java.util.function.BooleanSupplier;

/** Video and walkie-talkie calls, with the other user played by the server (see CallScene). */
@RunWith(RobolectricTestRunner.class)
public class VideoWalkieTest extends CallScene {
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
		// the head stopped itself when the call came back, and the system ends it: no screen keeps its binding
		phone.services.get(VideoChatHead.class).destroy();
		assertEquals(0, callBindings());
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
		phone.services.get(VideoChatHead.class).destroy();
		until(() -> callBindings() == 0);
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
		// with "Accept walkie-talkie calls" switched off in Settings, the next one is hung up unseen
		phone.launch(LandingPage.class);
		ProfileSettingsTest.open(phone, 10, null, com.quarevex.Setting.class);
		phone.click("walkie");
		otherSends("call", "wt2-" + me, 2, "1");
		assertNotNull(otherGets("hangup"));
		assertTrue(phone.current() instanceof LandingPage);
		assertEquals(0, callBindings());
	}

	@Test
	public void videoCallsEndedInFullScreenOrRightAfterASpeakerTapLeaveNothingBehind() throws Exception {
		twoUsers();
		// an outgoing call in full screen, hung up by the other
		phone.start(new Intent(phone.app, VideoCallingOutgoing.class).putExtra("callto", String.valueOf(other)), null, -1);
		phone.settle();
		String sid = otherGets("call").getString("sid");
		otherSends("accept", sid);
		until(() -> ChatService.isCallConnected && shown("imageView5"));
		phone.click("imageView5");
		until(() -> phone.current() instanceof VideoCallingOutgoingFullScreen);
		otherSends("hangup", sid);
		until(() -> phone.current() == null);
		phone.waitFor(1.5);
		// an outgoing call hung up, and the speaker tapped before the screen closes
		phone.start(new Intent(phone.app, VideoCallingOutgoing.class).putExtra("callto", String.valueOf(other)), null, -1);
		phone.settle();
		otherSends("accept", otherGets("call").getString("sid"));
		until(() -> ChatService.isCallConnected && shown("imageView2"));
		phone.find("handUpVideoCall").performClick();
		phone.find("imageView2").performClick();
		assertNotNull(otherGets("hangup"));
		until(() -> phone.current() == null);
		phone.waitFor(1.5);
		// the same with an incoming call
		otherSends("call", "spk-" + me, 1, null);
		until(() -> phone.current() instanceof VideoCallingIncoming && shown("takeBtn"));
		phone.click("takeBtn");
		until(() -> ChatService.isCallConnected && shown("imageView2"));
		phone.find("rejectBtn").performClick();
		phone.find("imageView2").performClick();
		assertNotNull(otherGets("hangup"));
		until(() -> phone.current() == null);
		assertEquals(0, callBindings());
	}

	@Test
	public void groupWalkieHeardThroughScreenOffIsLoggedOnceAndAudioPutBack() throws Exception {
		twoUsers();
		AudioManager am = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// the screen ChatService opens for a group walkie-talkie, and its older copy
		for (Class<?> screen : new Class<?>[] {WalkieTalkieIncomingGroup.class, CopyOfWalkieTalkieIncomingGroup.class}) {
			String dlg = "dlg-" + screen.getSimpleName() + me;
			String walkie = Uri.encode(new JSONObject().put("is_group_walkie", "1").put("name", "Hikers").put("userid", other)
					.put("dialog_id", dlg).put("recpients", String.valueOf(me)).put("imageurl", "")
					.put("call_identifier", "android_1_" + other).put("hangup", "0").toString());
			phone.start(new Intent(phone.app, screen).putExtra("is_group_walkie", walkie), null, -1);
			phone.settle();
			assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
			// the screen is turned off and on during the talk, then the talk ends
			phone.stack.get(phone.stack.size() - 1).pause().stop().restart().start().resume();
			phone.current().finish();
			phone.settle();
			assertNull(phone.current());
			ChatService.openDb(phone.app);
			Cursor c = ChatService.db.getAllCallLog();
			int rows = 0;
			while (c.moveToNext())
				if (dlg.equals(c.getString(c.getColumnIndex("dialog_id"))))
					rows++;
			c.close();
			assertEquals(1, rows);
			assertEquals(AudioManager.MODE_NORMAL, am.getMode());
			assertFalse(am.isSpeakerphoneOn());
			assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
	}

	@Test
	public void walkieHoldsLeftCancelledOrRepeatedStartOnlyWhatIsHeld() throws Exception {
		twoUsers();
		// one-to-one: the screen is left while the button is held, before the call would start
		phone.start(new Intent(phone.app, WalkieTalkieOutgoing.class).putExtra("opponents", String.valueOf(other)), null, -1);
		phone.settle();
		touch("main_button", MotionEvent.ACTION_DOWN);
		phone.stack.get(phone.stack.size() - 1).pause();
		phone.settle();
		assertNull(phone.current());
		phone.waitFor(2);
		assertTrue(polled().indexOf("\"call\"") < 0);
		// a group: a touch the system cancels ends the hold as a release does
		JSONObject d = Http.call("create_dialog", "user", me, "dialog", new JSONObject().put("type", 1).put("name", "Hikers")
				.put("occupants_ids", new JSONArray().put(other))).getJSONObject("dialog");
		new SharePrefs(phone.app).setGeneralString(d.getString("_id"), new JSONObject().put("name", "Hikers").put("dialog_id", d.getString("_id")).toString());
		GroupChatFragment.groupChat = QBChatService.getInstance().getGroupChatManager().createGroupChat(d.getString("xmpp_room_jid"));
		Intent group = new Intent(phone.app, WalkieTalkieOutgoingGroup.class).putExtra("opponents", String.valueOf(other))
				.putExtra("dialogid", d.getString("_id")).putExtra("isgroup", true);
		phone.start(group, null, -1);
		phone.settle();
		touch("main_button", MotionEvent.ACTION_DOWN);
		touch("main_button", MotionEvent.ACTION_CANCEL);
		phone.waitFor(3.5);
		assertEquals("Hold to speak", text("hold_to_speak"));
		// pressed, released and pressed again: the first press starts nothing, the second is not cut off
		touch("main_button", MotionEvent.ACTION_DOWN);
		touch("main_button", MotionEvent.ACTION_UP);
		phone.waitFor(1);
		touch("main_button", MotionEvent.ACTION_DOWN);
		phone.waitFor(2.5);
		assertEquals("Hold to speak", text("hold_to_speak"));
		until(() -> text("hold_to_speak").equals("Speak now"));
		phone.waitFor(1.5);
		assertEquals("Speak now", text("hold_to_speak"));
		touch("main_button", MotionEvent.ACTION_UP);
		assertNull(phone.current());
		// the screen left while the button is held: no talk starts behind it
		phone.start(group, null, -1);
		phone.settle();
		polled();
		touch("main_button", MotionEvent.ACTION_DOWN);
		phone.stack.get(phone.stack.size() - 1).pause();
		phone.waitFor(3.5);
		assertTrue(polled().indexOf("is_group_walkie") < 0);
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

	@Test
	public void groupWalkieWakesThePhoneUntilItsHangUp() throws Exception {
		twoUsers();
		JSONObject talk = new JSONObject().put("is_group_walkie", "1").put("call_identifier", "android_1_" + other).put("userid", String.valueOf(other))
				.put("name", "Bob").put("dialog_id", "g" + me).put("recpients", me + "," + other).put("imageurl", "");
		KeyguardManager km = (KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE);
		// Bob's talk comes through the chat, then through a push: each shows over the lock screen until its hang-up
		for (boolean push : new boolean[] {false, true}) {
			for (String hangup : new String[] {"0", "1"}) {
				String walkie = Uri.encode(talk.put("hangup", hangup).toString());
				if (push)
					phone.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", walkie));
				else
					Http.call("send", "message", ChatTest.message(other, "walkie", "is_group_walkie", walkie).put("recipient_id", me));
				until(() -> (phone.current() instanceof WalkieTalkieIncomingGroup) == hangup.equals("0"));
			}
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
			assertTrue(shadowOf(km.newKeyguardLock("t")).isEnabled());
		}
	}
}
