/*
 * Checks three static helpers of Functions under Robolectric: how a list of recent chats is split
 * into home-screen rows, how a self-destruct timer counts down from a stored read time, and what
 * type and property a QBChatMessage is given. Each test first builds a Functions on the
 * application and then calls its static methods.
 */
package com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.tellenex.LandingPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules chat rests on: home-screen rows, self-destruct countdown, message type and property. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

	@Test
	public void recentRowsHoldThreeThenFourThenFive() throws Exception {
		new Functions(RuntimeEnvironment.getApplication());
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		// Thirteen filled entries d0 to d12 give rows of 3, 4 and 5, which is 12, so d12 starts a
		// fourth row of 1; the empty entry added after d5 does not shift d6.
		for (int i = 0; i < 13; i++) {
			list.add(new JSONObject().put("dialog_id", "d" + i));
			if (i == 5) list.add(new JSONObject()); // an entry not filled in yet takes no place
		}
		Functions.recentListCreation(list, true);
		// Runs anything still queued on the main looper before the static row lists are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> sizes = new ArrayList<Integer>();
		for (org.json.JSONArray row : LandingPage.recentPrivateSlotedList) sizes.add(row.length());
		assertEquals(Arrays.asList(3, 4, 5, 1), sizes);
		// Positions are row and column from zero: row 0 holds d0 to d2 and row 1 holds d3 to d6,
		// so d6 is at (1, 3) and d7 opens row 2.
		assertEquals(Arrays.asList(1, 3), LandingPage.dialogidRowCol.get("d6"));
		assertEquals(Arrays.asList(2, 0), LandingPage.dialogidRowCol.get("d7"));
		assertEquals(Arrays.asList(3, 0), LandingPage.dialogidRowCol.get("d12"));
	}

	@Test
	public void selfDestructCountsFromFirstShown() {
		new Functions(RuntimeEnvironment.getApplication());
		// A fresh id per run, so no "readmsg-" time stored earlier for this id can shorten the
		// countdown.
		String id = "m" + System.nanoTime();
		assertEquals(10, Functions.timeLeft("10", id, ""));
		assertFalse(Functions.isMsgExpired("10", id, ""));
		Functions.setDeleteTime(RuntimeEnvironment.getApplication(), id, 10, "d");
		// At least 9 rather than exactly 10, so a second passing during the test does not fail it.
		assertTrue(Functions.timeLeft("10", id, "") >= 9);
		// Backdating the read time by 11 s puts it past the 10 s timer, so nothing is left.
		Functions.prefs().setLong("readmsg-" + id, System.currentTimeMillis() - 11000);
		assertEquals(0, Functions.timeLeft("10", id, ""));
		assertTrue(Functions.isMsgExpired("10", id, ""));
		assertFalse(Functions.isMsgExpired("0", id, "")); // self-destruct off
		assertFalse(Functions.isMsgExpired("x", id, ""));
	}

	@Test
	public void typeAndPropertyOfAMessage() {
		new Functions(RuntimeEnvironment.getApplication());
		QBChatMessage text = message("hello");
		String[] t = Functions.getTypeAndProp(RuntimeEnvironment.getApplication(), text);
		// Only the first two entries and the last are compared, whatever the array's length.
		assertArrayEquals(new String[] { Data_baseActivity.TYPE_ONLYMSG, "", "hello" }, new String[] { t[0], t[1], t[t.length - 1] });
		QBChatMessage place = message("");
		place.setProperty("latitude", "1.5");
		place.setProperty("longitude", "2.5");
		t = Functions.getTypeAndProp(RuntimeEnvironment.getApplication(), place);
		// The coordinates are joined as "lat,lng", and the last entry is the location type rather
		// than the empty body.
		assertArrayEquals(new String[] { Data_baseActivity.TYPE_LOCATION, "1.5,2.5", Data_baseActivity.TYPE_LOCATION }, new String[] { t[0], t[1], t[t.length - 1] });
		QBChatMessage photo = message("look");
		QBAttachment a = new QBAttachment(Data_baseActivity.TYPE_IMAGE);
		a.setUrl("http://127.0.0.1/qb/blob/7");
		photo.setAttachments(Arrays.asList(a));
		t = Functions.getTypeAndProp(RuntimeEnvironment.getApplication(), photo);
		assertArrayEquals(new String[] { Data_baseActivity.TYPE_IMAGE, "http://127.0.0.1/qb/blob/7", "look" }, new String[] { t[0], t[1], t[t.length - 1] });
	}

	/**
	 * The sender id is fixed at 42.
	 */
	static QBChatMessage message(String body) {
		QBChatMessage m = new QBChatMessage();
		m.setBody(body);
		m.setSenderId(42);
		return m;
	}
}
