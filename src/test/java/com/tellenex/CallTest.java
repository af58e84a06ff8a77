/*
 * Places, takes, refuses and misses audio calls between this phone's logged-in user and a second
 * user whose side is played by direct server calls. After each step it checks the screen shown and
 * the call signals the other user receives. It also checks the call log row's type for the call's
 * sid and that no call screen keeps its ChatService binding. Each test calls twoUsers first, which
 * resets the call state an earlier test left in this JVM.
 */
package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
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
import org.robolectric.shadows.ShadowPowerManager;

import java.util.function.BooleanSupplier;

/** Audio calls, the blocked check and the call log, with the other user played by the server (see CallScene). */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends CallScene {
	@Test
	public void outgoingCallAcceptedThenHungUp() throws Exception {
		twoUsers();
		phone.start(new Intent(phone.app, AudioCallingOutgoing.class).putExtra("callto", String.valueOf(other)), null, -1);
		phone.settle();
		// The sid of the call signal the other user receives keys the log row; its type is "2"
		// while the call is being placed and becomes "3" once the accept arrives.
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
		// Hanging up closes the call screen with nothing beneath it, since it was started on its
		// own.
		assertTrue(phone.current() == null);
		assertEquals(0, callBindings());
	}

	@Test
	public void incomingCallRejected() throws Exception {
		twoUsers();
		// The sid embeds this user's id, so each test's call gets its own log row.
		otherSends("call", "in-" + me);
		until(() -> phone.current() instanceof AudioCallingIncoming && shown("rejectBtn"));
		phone.click("rejectBtn");
		assertNotNull(otherGets("hangup"));
		assertTrue(phone.current() == null);
		assertEquals("1", logType("in-" + me));
		// the ringing woke the phone over its lock screen: the call over, both are let go
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(((KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("t")).isEnabled());
		assertEquals(0, callBindings());
	}

	/**
	 * Counts the rows in the CallLog fragment's list, or gives -1 when the current activity holds
	 * no CallLog fragment, so a wait on the count keeps polling until the log page shows.
	 */
	int callRows() {
		for (Fragment f : ((FragmentActivity) phone.current()).getSupportFragmentManager().getFragments())
			if (f instanceof CallLog)
				return ((ListView) f.getView().findViewById(R.id.listView1)).getAdapter().getCount();
		return -1;
	}

	@Test
	public void blockedUserCallsAreRefused() throws Exception {
		twoUsers();
		// Blocks the other user on the app's own backend by member ids before any call, so both
		// the outgoing and the incoming checks below meet the block.
		ConnectionClass.getJSONResponseFromPOSTURL("block_users.php",
				new JSONObject().put("txt_from_member_id", me + "").put("txt_to_member_id", other + "").toString());
		// calling the user one has blocked: the call is not placed, an unblock prompt shows
		phone.start(new Intent(phone.app, AudioCallingOutgoing.class).putExtra("callto", String.valueOf(other)), null, -1);
		until(() -> shown("Yes"));
		// otherGets polls for a few seconds, so null here means no call signal was sent at all.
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
		// The hangup comes before any answer, and the log is expected to record it with type "1",
		// the same as the rejected call.
		otherSends("hangup", "mis-" + me);
		until(() -> phone.current() == null);
		assertEquals("1", logType("mis-" + me));
		phone.launch(LandingPage.class);
		// Fragment index 1 is expected to show the call log, since callRows looks for a CallLog
		// fragment.
		LandingPage.selectFrag(1, null);
		until(() -> callRows() == 1);
		phone.click("clearlog");
		phone.click("Yes");
		assertEquals(0, callRows());
	}
}
