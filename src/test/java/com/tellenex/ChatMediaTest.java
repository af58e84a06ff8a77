package com.tellenex;

import static com.tellenex.ChatTest.message;
import static com.tellenex.ChatTest.qb;
import static com.tellenex.ChatTest.signup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quickblox.core.server.Http;
import com.utils.Data_baseActivity;
import com.utils.Functions;
import com.utils.SharePrefs;
import com.utils.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Stickers, pictures, voice notes, places and the self-destruct timer in a chat; a push in the background that opens
 * the chat. The other phone is plain HTTP to the server's /qb/ endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
	Phone phone;

	/** The home page's tab is kept in a static field: leave the one a new app starts with for the next test. */
	@After
	public void oneToOneTab() {
		LandingPage.isOnetoOne = true;
	}

	boolean until(double seconds, BooleanSupplier ok) {
		for (double t = 0; t < seconds; t += 0.5) {
			if (ok.getAsBoolean()) return true;
			phone.waitFor(0.5);
		}
		return ok.getAsBoolean();
	}

	boolean shows(String text) {
		return phone.screen().contains(text);
	}

	/** The user accepts the terms and logs in; the home page shows. */
	void login(String email) {
		phone.launch(Launch.class);
		phone.click("eula_accept");
		until(5, () -> phone.current() instanceof LoginPage);
		phone.type("editText1", email);
		phone.type("editText2", "secret12");
		phone.click("login");
		assertTrue(until(10, () -> phone.current() instanceof LandingPage && shows("tvOne")));
	}

	/** Alice, with a message from Bob, logs in and opens the chat with him. Returns {bob, alice}. */
	int[] openChat() throws Exception {
		phone = new Phone(System.out);
		String t = Long.toString(System.nanoTime(), 36);
		int bob = signup("bob" + t + "@x.test", "Bob"), alice = signup("alice" + t + "@x.test", "Alice");
		qb("send", "message", message(bob, "Hello Alice", "name", "Bob").put("recipient_id", alice));
		login("alice" + t + "@x.test");
		phone.click("tvOne"); // the home page keeps the tab last chosen
		assertTrue(until(10, () -> shows("customTextView1 \"Bob\"")));
		phone.click("Bob");
		assertTrue(until(6, () -> shows("txtRecvLr \"Hello Alice") && phone.find("xbtnSend").hasOnClickListeners()));
		return new int[] { bob, alice };
	}

	@Test
	public void stickerPictureAndTimerInAPrivateChat() throws Exception {
		int[] ids = openChat();
		int bob = ids[0];
		// the timer wheel's choice becomes the chat's destruct seconds
		phone.click("clockmsg");
		phone.click("10s"); // the wheel moves one row a tap
		phone.click("20s");
		phone.click("setlanguage");
		assertTrue(shows("imgdestruct \"20s\""));
		assertEquals(20, new SharePrefs(phone.app).getDestructTime(com.quarevex.ChatFragment.dialogId));
		sendGift();
		JSONObject sticker = received(bob, "Sticker");
		assertEquals("20", sticker.getJSONObject("properties").getString("destruct"));
		assertTrue(shown(lastRow(), R.id.sticker_sent_local) || shown(lastRow(), R.id.sticker_sent));
		// Bob's sticker shows as a sticker here
		String url = sticker.getJSONArray("attachments").getJSONObject(0).getString("url");
		qb("send", "message", message(bob, "Sticker", "name", "Bob").put("recipient_id", ids[1])
				.put("attachments", new JSONArray().put(new JSONObject().put("type", "photo").put("id", url.substring(url.lastIndexOf('/') + 1)).put("url", url))));
		assertTrue(until(5, () -> lastRow() != null && shown(lastRow(), R.id.sticker_rcv)));
		// a photo from the camera goes through the effects screen and reaches Bob
		phone.type("editText1", "Look");
		phone.click("imgIptions");
		phone.click("imageView5");
		phone.click("pic");
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		shadowOf(phone.current()).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent().putExtra("data", b));
		phone.settle();
		phone.click("effects_done");
		JSONObject photo = received(bob, "Look");
		assertEquals("20", photo.getJSONObject("properties").getString("destruct"));
		byte[] png = Http.request("blob/" + photo.getJSONArray("attachments").getJSONObject(0).getString("id"), null);
		assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).getWidth() > 0);
		// Bob's picture shows here from its address; opened again, the chat's history brings it down
		JSONObject pic = new JSONObject(new String(Http.request("upload?name=view.png", png)));
		JSONObject back = message(bob, "View", "name", "Bob").put("recipient_id", ids[1]);
		back.getJSONObject("properties").put("downloadedurl", back.getString("_id") + ".png");
		qb("send", "message", back.put("attachments", new JSONArray().put(new JSONObject().put("type", "photo")
				.put("id", pic.getInt("id")).put("url", Http.base + "blob/" + pic.getInt("id")))));
		assertTrue(until(5, () -> shows("View") && shown(lastRow(), R.id.recvImg)));
		LandingPage.selectFrag(LandingPage.RECENT_CHAT, null); // the side menu's recent chats
		assertTrue(until(4, () -> shows("customTextView1 \"Bob\"")));
		phone.click("Bob");
		File copy = Functions.getFilePath(Data_baseActivity.TYPE_IMAGE, back.getString("_id"));
		assertTrue(until(8, () -> shows("View") && copy.length() == png.length));
		assertTrue(shown(lastRow(), R.id.recv100) || shown(lastRow(), R.id.recvImg));
	}

	@Test
	public void voiceNoteAndPlaceReachTheOtherSide() throws Exception {
		// the phone's microphone hears a tone; its last known place is set
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] a, int off, int n, boolean blocking) {
				for (int i = 0; i < n; i++) a[off + i] = (short) (8000 * Math.sin(i / 10.0));
				return n;
			}
		});
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.125);
		int bob = openChat()[0];
		// with no known place, sharing sends nothing
		phone.click("imgIptions");
		phone.click("imageView3");
		assertEquals(1, com.quarevex.ChatFragment.chatList.size());
		shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		phone.click("imgIptions");
		phone.click("imageView3");
		JSONObject place = received(bob, phone.app.getString(R.string.location_shared)).getJSONObject("properties");
		assertEquals("51.5,-0.125", place.getString("latitude") + "," + place.getString("longitude"));
		// a voice note: record, stop, send
		phone.click("imgIptions");
		phone.click("imageView4");
		phone.click("record");
		phone.waitFor(1.5);
		phone.click("record");
		assertTrue(until(3, () -> shows("sendbutton")));
		// played back before sending (the host has no decoder: the recording is made known as 1 s of sound)
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.app, Uri.parse(StorageUtils.getFileName(true))), new ShadowMediaPlayer.MediaInfo(1000, 0));
		phone.click("record");
		assertEquals(R.drawable.pause, shadowOf(((ImageView) phone.find("record")).getDrawable()).getCreatedFromResId());
		assertTrue(until(3, () -> shadowOf(((ImageView) phone.find("record")).getDrawable()).getCreatedFromResId() == R.drawable.play_recording));
		phone.click("sendbutton");
		JSONObject note = received(bob, "").getJSONArray("attachments").getJSONObject(0);
		assertEquals("audio", note.getString("type"));
		byte[] wav = Http.request("blob/" + note.getString("id"), null);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertTrue(wav.length > 44100); // at least half a second of sound
	}

	@Test
	public void stickerInAGroupReachesTheMember() throws Exception {
		phone = new Phone(System.out);
		String t = Long.toString(System.nanoTime(), 36), bobPhone = "+27" + (System.nanoTime() % 10000000);
		int bob = signup("bob" + t + "@x.test", "Bob", bobPhone);
		signup("alice" + t + "@x.test", "Alice");
		ChatTest.contacts("Bob", bobPhone);
		login("alice" + t + "@x.test");
		phone.click("tvGroup");
		phone.click("imageView1");
		assertTrue(until(5, () -> shows("textView1 \"Bob\"")));
		phone.item("listView1", 0);
		phone.type("editText1", "Hikers");
		phone.click("create");
		phone.click("Yes");
		assertTrue(until(6, () -> shows("customTextView1 \"Hikers\"")));
		phone.click("Hikers");
		assertTrue(until(4, () -> shows("users \"Bob\"")));
		sendGift();
		JSONObject sticker = received(bob, "Sticker");
		assertEquals("1", sticker.getJSONObject("properties").getString("is_group_chat"));
		assertEquals("photo", sticker.getJSONArray("attachments").getJSONObject(0).getString("type"));
		assertTrue(shown(lastRow(), R.id.sticker_sent_local) || shown(lastRow(), R.id.sticker_sent));
	}

	@Test
	public void pushInTheBackgroundOpensTheChat() throws Exception {
		int[] ids = openChat();
		String dialog = com.quarevex.ChatFragment.dialogId;
		LandingPage.selectFrag(LandingPage.RECENT_CHAT, null);
		assertTrue(until(4, () -> shows("customTextView1 \"Bob\"")));
		// the home key: the app goes to the background
		phone.stack.get(phone.stack.size() - 1).pause().stop();
		// a push from Bob comes in through GCM
		JSONObject push = new JSONObject().put("msg_push", "1").put("userid", String.valueOf(ids[0])).put("msgid", "p" + System.nanoTime())
				.put("msg", "Ping").put("name", "Bob").put("dialog_id", dialog).put("badgecount", "1");
		phone.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", Uri.encode(push.toString())));
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(until(5, () -> !shadowOf(nm).getAllNotifications().isEmpty()));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Ping", shadowOf(n).getContentText().toString());
		// tapped, it opens the chat with Bob through CheckAndMove and is cleared
		phone.start(shadowOf(n.contentIntent).getSavedIntent(), null, -1);
		assertTrue(until(4, () -> shows("name \"Bob\"") && shows("Hello Alice")));
		assertEquals(1, phone.stack.size());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	/**
	 * No gift bundle yet: the chat's sticker panel offers the download, which opens the gifts page; back in the
	 * chat, the downloaded gift is a sticker in the panel, tapped to send.
	 */
	void sendGift() {
		phone.click("stickers");
		phone.click("giftbutton");
		phone.click("download");
		assertTrue(until(4, () -> shows("Red rose")));
		phone.click("Download");
		phone.click("Yes");
		assertTrue(until(5, () -> shows("download \"Downloaded\"")));
		phone.back();
		phone.click("stickers");
		phone.click("giftbutton");
		ListView gifts = phone.find("lv2");
		gifts.getChildAt(0).findViewById(R.id.imageView).performClick();
		phone.settle();
	}

	/** The message with this body that the other phone receives (its poll). */
	JSONObject received(int user, String body) throws Exception {
		JSONObject[] m = new JSONObject[1];
		until(6, () -> {
			try {
				JSONArray a = qb("poll", "user", user).getJSONArray("events");
				for (int i = 0; i < a.length(); i++) {
					JSONObject e = a.getJSONObject(i).optJSONObject("message");
					if (e != null && body.equals(e.getString("body"))) m[0] = e;
				}
			} catch (Exception e) {
			}
			return m[0] != null;
		});
		if (m[0] == null) throw new AssertionError("not received: " + body);
		return m[0];
	}

	View lastRow() {
		ListView l = phone.find("listView1");
		return l.getChildAt(l.getChildCount() - 1);
	}

	static boolean shown(View row, int id) {
		View v = row == null ? null : row.findViewById(id);
		return v != null && v.getVisibility() == View.VISIBLE;
	}
}
