/*
 * Exercises group invitations on a member's phone while the app runs. Each test signs up two fresh
 * users and logs the member in through ChatTest. It then uses qb to create a group dialog on the
 * server as Carol and to send Dave the private "NewGroupCreated" message that carries the room's
 * id, jid, name and occupants. The first test follows Join through the group's first room message,
 * the unread badge, opening the chat and leaving. The second answers Leave to two invitations in
 * turn. The third checks that the stored room list keeps an earlier group's room after a Join.
 */
package com.tellenex;

import static com.tellenex.ChatTest.message;
import static com.tellenex.ChatTest.qb;
import static com.tellenex.ChatTest.signup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member who did not make the group, with the app running (a phone of its own: ChatTest's steps on a new app). */
@RunWith(RobolectricTestRunner.class)
public class GroupInviteTest {
	@Test
	public void memberSeesNewGroupAndItsFirstMessageWhileTheAppRuns() throws Exception {
		ChatTest dave = new ChatTest();
		// The base-36 millisecond time goes into both logins, so each run signs up users that
		// cannot clash with those an earlier run left on the server.
		String t = Long.toString(System.currentTimeMillis(), 36);
		int carol = signup("carol" + t + "@x.test", "Carol"), daveId = signup("dave" + t + "@x.test", "Dave");
		dave.login("dave" + t + "@x.test");
		dave.phone.click("tvGroup");
		// Carol's phone makes the group and tells each member in private, as ServerFunctions.sendHiGroupMessage does
		JSONObject g = qb("create_dialog", "user", carol, "dialog", new JSONObject().put("type", 1).put("name", "Hikers")
				.put("occupants_ids", new JSONArray().put(daveId))).getJSONObject("dialog");
		// The occupants are joined with commas because the message carries them as one string
		// field, both in the invitation and in the later room message.
		String id = g.getString("_id"), room = g.getString("xmpp_room_jid"), occupants = g.getJSONArray("occupants_ids").join(",");
		// After the sender and text, message takes key and value pairs; recipient_id makes this a
		// private message to Dave, not a message to the room.
		qb("send", "message", message(carol, "Create new group...", "NewGroup", "NewGroupCreated", "_id", id, "roomid", id,
				"room_jid", room, "groupname", "Hikers", "occupants_ids", occupants).put("recipient_id", daveId));
		assertTrue(dave.until(6, () -> dave.shows("Group invitation")));
		dave.phone.click("Join");
		assertTrue(dave.until(4, () -> dave.shows("customTextView1 \"Hikers\"")));
		// the new room is joined: the first group message reaches the running app and marks the group unread
		qb("send", "room", room, "message", message(carol, "Hi Dave", "name", "Carol", "is_group_chat", "1", "roomid", room,
				"groupid", id, "groupname", "Hikers", "occupants_ids", occupants));
		// The badge showing exactly 1 proves the room message reached the joined room and was
		// counted once.
		assertTrue(dave.until(6, () -> dave.shows("counter1 \"1\"")));
		// fetched again, the badge counts the unread messages once
		int unread = RecentFetchingService.instance.unreadCount;
		// Starting RecentFetchingService again fetches the recent chats a second time. The count
		// read before must equal the one after, so a second fetch does not add the same unread
		// messages again. The check that unread is above zero keeps two zero counts from passing.
		dave.phone.app.startService(new Intent(dave.phone.app, RecentFetchingService.class));
		dave.phone.waitFor(3);
		assertTrue(unread > 0);
		assertEquals(unread, RecentFetchingService.instance.unreadCount);
		dave.phone.click("Hikers");
		assertTrue(dave.until(4, () -> dave.shows("txtRecvLr \"Hi Dave"))); // the chat, not the notification
		// the member leaves the group: it is gone from Groups
		dave.recentChats();
		dave.removeGroup("Hikers");
	}

	@Test
	public void memberWhoLeavesAGroupIsAskedAboutTheNext() throws Exception {
		ChatTest dave = new ChatTest();
		String t = Long.toString(System.currentTimeMillis(), 36);
		int carol = signup("carol" + t + "@x.test", "Carol"), daveId = signup("dave" + t + "@x.test", "Dave");
		dave.login("dave" + t + "@x.test");
		dave.phone.click("tvGroup");
		// Both groups are sent in turn, so the second invitation is looked for only after the
		// first Leave has closed the first; the assert's message names the group that timed out.
		for (String name : new String[] {"Hikers", "Climbers"}) {
			JSONObject g = qb("create_dialog", "user", carol, "dialog", new JSONObject().put("type", 1).put("name", name)
					.put("occupants_ids", new JSONArray().put(daveId))).getJSONObject("dialog");
			String id = g.getString("_id");
			qb("send", "message", message(carol, "Create new group...", "NewGroup", "NewGroupCreated", "_id", id, "roomid", id,
					"room_jid", g.getString("xmpp_room_jid"), "groupname", name, "occupants_ids", g.getJSONArray("occupants_ids").join(","))
					.put("recipient_id", daveId));
			assertTrue(name, dave.until(6, () -> dave.shows("You were added to the group " + name)));
			dave.phone.click("Leave");
			assertTrue(dave.until(4, () -> !dave.shows("Group invitation")));
		}
	}

	@Test
	public void roomsOfEarlierGroupsStayStoredWhenAGroupIsJoined() throws Exception {
		ChatTest dave = new ChatTest();
		String t = Long.toString(System.currentTimeMillis(), 36);
		int carol = signup("carol" + t + "@x.test", "Carol"), daveId = signup("dave" + t + "@x.test", "Dave");
		// Walkers is created before Dave logs in, so its room can only reach SharePrefs through
		// what login fetches and stores.
		String walkers = qb("create_dialog", "user", carol, "dialog", new JSONObject().put("type", 1).put("name", "Walkers")
				.put("occupants_ids", new JSONArray().put(daveId))).getJSONObject("dialog").getString("xmpp_room_jid");
		dave.login("dave" + t + "@x.test");
		com.utils.SharePrefs sp = new com.utils.SharePrefs(dave.phone.app);
		// getRoomId returns an array; the wait allows for the rooms being stored some time after
		// login returns.
		assertTrue(dave.until(6, () -> java.util.Arrays.asList(sp.getRoomId()).contains(walkers)));
		JSONObject g = qb("create_dialog", "user", carol, "dialog", new JSONObject().put("type", 1).put("name", "Hikers")
				.put("occupants_ids", new JSONArray().put(daveId))).getJSONObject("dialog");
		String id = g.getString("_id"), room = g.getString("xmpp_room_jid");
		qb("send", "message", message(carol, "Create new group...", "NewGroup", "NewGroupCreated", "_id", id, "roomid", id,
				"room_jid", room, "groupname", "Hikers", "occupants_ids", g.getJSONArray("occupants_ids").join(",")).put("recipient_id", daveId));
		assertTrue(dave.until(6, () -> dave.shows("Group invitation")));
		dave.phone.click("Join");
		assertTrue(dave.until(6, () -> java.util.Arrays.asList(sp.getRoomId()).contains(room)));
		// Checked after Hikers is stored, this shows that adding the new room did not replace the
		// earlier list.
		assertTrue(java.util.Arrays.asList(sp.getRoomId()).contains(walkers));
	}
}
