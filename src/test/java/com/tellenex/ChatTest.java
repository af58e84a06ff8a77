package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quarevex.ChatFragment;
import com.quarevex.GroupChatFragment;
import com.quickblox.core.server.Http;
import com.utils.Data_baseActivity;
import com.utils.SharePrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Chat between two users: this phone and the other phone (plain HTTP to the server's /qb/ endpoints). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	Phone phone;

	/** The other phone reaches the server before this phone starts it. */
	@org.junit.Before
	public void server() {
		backend.BackendServer.ensureRunning();
	}

	/** The other phone: calls the QuickBlox replacement's server directly. */
	static JSONObject qb(String op, Object... kv) throws Exception {
		backend.BackendServer.ensureRunning(); // the other phone may speak first, before this phone starts
		return Http.call(op, kv);
	}

	static int signup(String email, String name, String phone) throws Exception {
		return qb("signup", "user", new JSONObject().put("login", email).put("email", email).put("password", "secret12")
				.put("full_name", name).put("phone", phone)).getJSONObject("user").getInt("id");
	}

	static int signup(String email, String name) throws Exception {
		return signup(email, name, "+27" + (System.nanoTime() % 10000000));
	}

	/** The phone's address book holds these numbers (name, number, ...): saved as its contacts app does. */
	static void contacts(String... nameNumber) throws Exception {
		for (int i = 0; i < nameNumber.length; i += 2)
			PhoneBook.add(RuntimeEnvironment.getApplication(), nameNumber[i], nameNumber[i + 1]);
	}

	static JSONObject message(int from, String body, String... props) throws Exception {
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		JSONObject p = new JSONObject().put("msgid", id).put("destruct", "0");
		for (int i = 0; i < props.length; i += 2) p.put(props[i], props[i + 1]);
		return new JSONObject().put("_id", id).put("body", body).put("sender_id", from).put("markable", true)
				.put("save_to_history", true).put("date_sent", System.currentTimeMillis() / 1000).put("properties", p);
	}

	/** Waits until ok holds; the time is thrice the seconds named, for a loaded machine. */
	boolean until(double seconds, BooleanSupplier ok) {
		for (double t = 0; t < seconds * 3; t += 0.5) {
			if (ok.getAsBoolean()) return true;
			phone.waitFor(0.5);
		}
		return ok.getAsBoolean();
	}

	boolean shows(String text) {
		return phone.screen().contains(text);
	}

	void login(String email) throws Exception {
		if (phone == null) phone = new Phone(System.out);
		phone.launch(Launch.class);
		phone.click("eula_accept");
		until(5, () -> phone.current() instanceof LoginPage);
		phone.type("editText1", email);
		phone.type("editText2", "secret12");
		phone.click("login");
		assertTrue(until(10, () -> phone.current() instanceof LandingPage));
	}

	/** Events the other phone has been sent (its poll), as text. */
	static String poll(int user) {
		try {
			return qb("poll", "user", user).getJSONArray("events").toString();
		} catch (Exception e) {
			return "";
		}
	}

	View row(String text) {
		AdapterView<?> l = phone.find("listView1");
		for (int i = 0; i < l.getChildCount(); i++) {
			StringBuilder shown = new StringBuilder();
			phone.describe(l.getChildAt(i), shown, "");
			if (shown.indexOf(text) >= 0) return l.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void privateChatBothWaysWithReceiptsEmojiForwardDeleteAndExpiry() throws Exception {
		String t = Long.toString(System.currentTimeMillis(), 36);
		int bob = signup("bob" + t + "@x.test", "Bob"), alice = signup("alice" + t + "@x.test", "Alice");
		qb("send", "message", message(bob, "Hello Alice", "name", "Bob").put("recipient_id", alice));
		login("alice" + t + "@x.test");
		phone.click("tvOne"); // Recent Chats opens on the tab last chosen in this process
		// the recent list shows Bob with one unread message
		assertTrue(until(8, () -> shows("customTextView1 \"Bob\"") && shows("counter1 \"1\"")));
		// a message arriving while no chat is open is notified
		qb("send", "message", message(bob, "Are you there", "name", "Bob").put("recipient_id", alice));
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(until(6, () -> !shadowOf(nm).getAllNotifications().isEmpty()));
		// the notice comes before the message is stored: opened in between, the chat would list it twice
		assertTrue(until(4, () -> String.valueOf(LandingPage.chatMessage).contains("Are you there")));
		phone.click("Bob");
		assertTrue(until(6, () -> shows("Hello Alice") && shows("Are you there")));
		// opening the chat tells Bob his messages were delivered and read
		assertTrue(until(4, () -> poll(bob).contains("\"read\"")));
		// a reply with an emoji from the picker reaches Bob; his read receipt marks it read here
		phone.type("editText1", "Hi Bob ");
		phone.click("imgEmoticons");
		phone.click("\uD83D\uDE00");
		assertEquals("Hi Bob \uD83D\uDE00", ((TextView) phone.find("editText1")).getText().toString());
		phone.click("xbtnSend");
		StringBuilder got = new StringBuilder();
		assertTrue(until(5, () -> got.append(poll(bob)).indexOf("Hi Bob \uD83D\uDE00") >= 0));
		String sent = new JSONObject(got.substring(got.lastIndexOf("{\"_id\"", got.indexOf("Hi Bob")))).getString("_id");
		qb("read", "user", bob, "id", "", "participant", alice);
		assertTrue(until(4, () -> Data_baseActivity.DEL_READ.equals(new SharePrefs(phone.app).getIsRead(sent))));
		// a self-destructing message disappears once its time has run out after being shown
		qb("send", "message", message(bob, "Burn this", "name", "Bob", "destruct", "1").put("recipient_id", alice));
		assertTrue(until(5, () -> shows("Burn this")));
		assertTrue(until(5, () -> !shows("Burn this")));
		// forward a received message to Bob
		row("Hello Alice").findViewById(R.id.recv).performLongClick();
		phone.click("Forward");
		assertTrue(phone.current() instanceof ForwardMessage);
		phone.click("Bob");
		assertTrue(until(6, () -> got.append(poll(bob)).lastIndexOf("Hello Alice") > 0));
		// delete a message
		row("Are you there").findViewById(R.id.recv).performLongClick();
		phone.click("Delete");
		phone.click("Yes");
		assertTrue(until(4, () -> !shows("Are you there")));
		// the options tell that translation is on, as it is at first, and turn it off
		phone.click("imgIptions");
		assertTrue(shows("translate_txt \"Translate: On\""));
		phone.click("imageView2");
		assertTrue(shows("translate_txt \"Translate: Off\""));
		// Recent Chats: Clear chat ends (no spinner stays up) and the chat opens again from its history
		recentChats();
		phone.act("long Bob");
		phone.click("opt2");
		phone.click("Yes");
		assertTrue(until(3, () -> !shows("dialog:")));
		phone.click("Bob");
		assertTrue(until(6, () -> shows("Hello Alice")));
		// Clear all chats ends too, and One to one is empty
		recentChats();
		phone.act("long Bob");
		phone.click("opt3");
		phone.click("Yes");
		assertTrue(until(5, () -> shows("listView1 (0 rows)") && !shows("dialog:")));
	}

	/** Menu > Recent Chats, from a screen of the side menu. */
	void recentChats() {
		phone.click("Menu");
		phone.waitFor(1); // the menu slides open
		phone.item("sliding_val", 0);
		assertTrue(until(2, () -> shows("[HomePage]")));
	}

	/** Whether a screen's own connection to ChatService is still bound. */
	static boolean bound(Phone p, Class<?> screen) {
		for (ServiceConnection c : shadowOf(p.app).getBoundServiceConnections())
			if (c.getClass().getEnclosingClass() == screen) return true;
		return false;
	}

	/** Groups, long-press the group, its first option (Delete group for its maker, Leave group for a member), Yes: it is gone from Groups. */
	void removeGroup(String name) throws Exception {
		phone.click("tvGroup");
		phone.act("long " + name);
		phone.click("opt1");
		phone.click("Yes");
		assertTrue(until(5, () -> !shows("\"" + name + "\"")));
	}

	/** The new-group screen left for another and come back to; its picture picked from the gallery, whose file stays. */
	@Test
	public void newGroupScreenShownAgainAfterBackAndPickedPictureKept() throws Exception {
		String t = Long.toString(System.currentTimeMillis(), 36), bobPhone = "+27" + (System.nanoTime() % 10000000);
		signup("bob" + t + "@x.test", "Bob", bobPhone);
		newGroupScreen(t, "Bob", bobPhone);
		LandingPage.selectFrag(LandingPage.VIRTUAL_GIFT, null);
		assertTrue(until(5, () -> shows("tvTitle \"Virtual Store\"")));
		phone.back();
		assertTrue(until(5, () -> shows("textView1 \"Bob\"")));
		java.io.File pic = java.io.File.createTempFile("group", ".png");
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(pic)) {
			android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
		}
		phone.click("grouppic");
		phone.click("img");
		phone.pick(pic.getPath());
		phone.click("effects_done");
		assertTrue(new java.io.File(phone.app.getCacheDir(), pic.getName()).exists());
	}

	/** A chat row as the chat lists keep it. */
	static JSONObject chatRow(String msid, String type, String mime, String msg, String property, String destruct) throws Exception {
		return new JSONObject().put("msid", msid).put("type", type).put("mimeval", mime).put("msg", msg).put("key_property", property)
				.put("destruct", destruct).put("readed", "unread").put("dated", System.currentTimeMillis() / 1000 + "").put("isdeli", "sent")
				.put("uidval", "1").put("name", "Bob").put("neutralmsg", "0");
	}

	/** A list view hands a row's view to the next row it shows: that row must not keep the earlier row's actions or sticker. */
	@Test
	public void recycledRowsKeepNothingOfTheRowTheyShowedBefore() throws Exception {
		String t = Long.toString(System.currentTimeMillis(), 36);
		signup("alice" + t + "@x.test", "Alice");
		login("alice" + t + "@x.test");
		android.app.Activity a = phone.current();
		android.widget.ListView parent = new android.widget.ListView(a);
		new SharePrefs(a).setLong("readmsg-r4", System.currentTimeMillis()); // r4's countdown runs
		java.util.ArrayList<JSONObject> rows = new java.util.ArrayList<>(java.util.List.of(
				chatRow("r1", "rcv", "photo", "Image", "http://127.0.0.1:8765/r1.png", "0"), chatRow("r2", "rcv", "text", "Hello", "", "0"),
				chatRow("r3", "rcv", "text", "Hi", "", "0"), chatRow("r4", "rcv", "text", "Burn this", "", "30"),
				chatRow("s1", "sent", "photo", "Sticker", "http://127.0.0.1:8765/s1.png", "0"), chatRow("s2", "sent", "text", "Bye", "", "0")));
		com.adapter.GroupChatAdapter chat = new com.adapter.GroupChatAdapter(a, rows, "d" + t);
		View row = chat.getView(1, chat.getView(0, null, parent), parent); // a received picture, then a received text
		assertTrue(!row.findViewById(R.id.recv).hasOnClickListeners());
		row = chat.getView(3, chat.getView(2, null, parent), parent); // a received text, then one whose countdown runs
		assertTrue(!row.findViewById(R.id.recv).hasOnLongClickListeners());
		row = chat.getView(5, chat.getView(4, null, parent), parent); // a sent sticker, then a sent text
		assertTrue(!row.findViewById(R.id.send).hasOnClickListeners());
		assertEquals(View.GONE, row.findViewById(R.id.sticker_sent).getVisibility());
		// the group's members as its admin sees them: a member's row, then the admin's own
		java.util.ArrayList<JSONObject> members = new java.util.ArrayList<>(java.util.List.of(
				new JSONObject().put("name", "Bob").put("number", "+2781").put("userid", 2).put("img", ""),
				new JSONObject().put("name", "Alice").put("number", "+2782").put("userid", 1).put("img", "")));
		com.adapter.AlreadyIMemberAdapter group = new com.adapter.AlreadyIMemberAdapter(a, members, 1, "d" + t, 2, true);
		assertTrue(!group.getView(1, group.getView(0, null, parent), parent).hasOnClickListeners());
	}

	/** Alice signs up and in, with the users named (name, number) in her phone book, and opens the new-group screen, which lists them; her id. */
	int newGroupScreen(String t, String... nameNumber) throws Exception {
		int alice = signup("alice" + t + "@x.test", "Alice");
		phone = new Phone(System.out);
		contacts(nameNumber);
		login("alice" + t + "@x.test");
		phone.click("tvGroup");
		phone.click("imageView1");
		for (int i = 0; i < nameNumber.length; i += 2) {
			String name = nameNumber[i];
			assertTrue(until(5, () -> shows("textView1 \"" + name + "\"")));
		}
		return alice;
	}

	@Test
	public void groupCreatedAndMessagesBothWays() throws Exception {
		String t = Long.toString(System.currentTimeMillis(), 36), bobPhone = "+27" + (System.nanoTime() % 10000000);
		int bob = signup("bob" + t + "@x.test", "Bob", bobPhone);
		int alice = newGroupScreen(t, "Bob", bobPhone);
		// a group needs a name
		phone.click("create");
		assertTrue(shows("toast: "));
		phone.item("listView1", 0);
		phone.type("editText1", "Hikers");
		phone.click("create");
		phone.click("Yes");
		assertTrue(until(6, () -> shows("customTextView1 \"Hikers\"")));
		// the maker of a group still gets a member's private messages as they come
		qb("send", "message", message(bob, "Are you there?", "name", "Bob").put("recipient_id", alice));
		assertTrue(until(6, () -> shows("Bob / Are you there?")));
		// the member is told of the new group
		JSONObject notice = qb("poll", "user", bob).getJSONArray("events").getJSONObject(0).getJSONObject("message").getJSONObject("properties");
		assertEquals("NewGroupCreated", notice.getString("NewGroup"));
		String room = notice.getString("room_jid");
		phone.click("Hikers");
		assertTrue(until(4, () -> shows("users \"Bob\"")));
		phone.type("editText1", "Hi all");
		phone.click("xbtnSend");
		StringBuilder got = new StringBuilder();
		assertTrue(until(5, () -> got.append(poll(bob)).indexOf("Hi all") >= 0));
		qb("send", "room", room, "message", message(bob, "Hi Alice", "name", "Bob", "is_group_chat", "1", "roomid", room,
				"groupid", notice.getString("_id"), "groupname", "Hikers", "occupants_ids", notice.getString("occupants_ids")));
		assertTrue(until(5, () -> shows("Hi Alice") && shows("Hi all")));
		// the chat's header opens the side menu, whose first entry leads back to Recent Chats
		recentChats();
		// the maker deletes the group: it is gone from Groups
		removeGroup("Hikers");
	}

	@Test
	public void groupProfileListsContactsNotInTheGroupKeepsThePickedPictureAndChatsUnbindWhenLeft() throws Exception {
		String t = Long.toString(System.currentTimeMillis(), 36), bobPhone = "+27" + (System.nanoTime() % 10000000);
		String carolPhone = "+27" + ((System.nanoTime() + 1) % 10000000);
		int bob = signup("bob" + t + "@x.test", "Bob", bobPhone);
		signup("carol" + t + "@x.test", "Carol", carolPhone);
		int alice = newGroupScreen(t, "Bob", bobPhone, "Carol", carolPhone);
		phone.item("listView1", 0); // Bob
		phone.type("editText1", "Hikers");
		phone.click("create");
		phone.click("Yes");
		assertTrue(until(6, () -> shows("customTextView1 \"Hikers\"")));
		phone.click("Hikers");
		assertTrue(until(4, () -> shows("users \"Bob\"")));
		// the maker opens the group's profile: Carol is listed as not yet a member; the group chat let go of the service
		phone.click("name");
		assertTrue(until(5, () -> shows("not_in \"1 not yet members\"") && shows("textView1 \"Carol\"")));
		assertFalse(bound(phone, GroupChatFragment.class));
		// a picture picked from the gallery for the group stays in the gallery
		File pic = File.createTempFile("group", ".png");
		try (FileOutputStream o = new FileOutputStream(pic)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		phone.click("imageView1");
		phone.click("img");
		phone.pick(pic.getPath());
		assertTrue(new File(phone.app.getCacheDir(), pic.getName()).exists());
		phone.click("effects_done");
		// back in the group chat it is bound again, and let go when left for Recent Chats
		phone.click("Back");
		assertTrue(until(4, () -> shows("users \"Bob\"") && bound(phone, GroupChatFragment.class)));
		recentChats();
		assertFalse(bound(phone, GroupChatFragment.class));
		// a private chat, left for Recent Chats, lets go of the service too
		qb("send", "message", message(bob, "Are you there?", "name", "Bob").put("recipient_id", alice));
		phone.click("tvOne");
		assertTrue(until(6, () -> shows("customTextView1 \"Bob\"")));
		phone.click("Bob");
		assertTrue(until(6, () -> shows("Are you there?") && bound(phone, ChatFragment.class)));
		recentChats();
		assertFalse(bound(phone, ChatFragment.class));
	}
}
