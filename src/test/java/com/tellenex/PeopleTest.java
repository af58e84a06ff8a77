/*
 * Drives the side menu's people screens on a Robolectric phone against the local backend.
 * registered walks a new user through the EULA and the registration form, and open selects a
 * LandingPage menu item and waits for its fragment in fragment_holder. The static until, holds and
 * shows helpers poll a condition while time passes. other makes app users straight on the server.
 * rows flattens a ListView into one line per row of "text|" pieces, so whole lists are compared as
 * strings. twice and bundle put a screen up twice in a row to check that a list is filled only
 * once.
 */
package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.core.server.Http;
import com.utils.Functions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Friends (phone contacts and app users), people nearby, virtual gifts and sticker bundles, each reached as the side menu does. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/** The other phone reaches the server before this phone starts it. */
	@org.junit.Before
	public void server() {
		// Runs before every test, so the server is up even for users made by other before any
		// Phone exists.
		backend.BackendServer.ensureRunning();
	}
	/**
	 * The last seven digits of nanoTime go into this test's emails and phone numbers, so its users
	 * and contacts differ from those of earlier tests on the same server.
	 */
	final String tag = String.valueOf(System.nanoTime() % 10000000);

	/**
	 * Polls up to the given seconds, with a throwing check counted as false, then asserts the
	 * check once more so that a timeout fails the test with "timed out" instead of returning
	 * quietly.
	 */
	static void until(Phone phone, double seconds, BooleanSupplier done) {
		phone.until(seconds, () -> holds(done));
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * A RuntimeException counts as not yet true: find throws IllegalArgumentException for a view
	 * not shown, and a cast throws while another screen is on top.
	 */
	static boolean holds(BooleanSupplier done) {
		try {
			return done.getAsBoolean();
		} catch (RuntimeException e) { // not shown yet
			return false;
		}
	}

	/** A user of the app on another phone, with a number such as "+27831234567". */
	int other(String name, String number) throws Exception {
		// The login and email are built from the number, so each number makes one account; the
		// country code 27 in custom_data goes with the +27 numbers the tests pass.
		JSONObject u = new JSONObject().put("login", number + "@w6.example").put("password", "pw123456").put("email", number + "@w6.example")
				.put("phone", number).put("full_name", name).put("custom_data", "{\"KEY_COUTRY_CODE\":\"27\"}");
		return Http.call("signup", "user", u).getJSONObject("user").getInt("id");
	}

	Phone registered(Phone phone) throws Exception {
		phone.launch(Launch.class);
		phone.click("eula_accept");
		phone.waitFor(3);
		phone.click("register");
		phone.type("editText1", "me" + tag + "@w6.example");
		phone.type("editText2", "secret123");
		phone.type("editText3", "Wanda Six");
		// The tagged email and number keep each registration apart from those of earlier tests.
		phone.type("phonenumber", "84" + tag);
		phone.click("checkbox");
		phone.click("register");
		// Registration goes through the server, hence up to 30 seconds for LandingPage to come to
		// the top.
		until(phone, 30, () -> phone.current() instanceof LandingPage);
		return phone;
	}

	void open(Phone phone, int item, Class<?> screen) {
		LandingPage.selectFrag(item, null);
		shows(phone, screen);
	}

	static void shows(Phone phone, Class<?> screen) {
		// Before LandingPage is current the cast throws, which holds reads as the screen not shown
		// yet.
		until(phone, 5, () -> screen.isInstance(((LandingPage) phone.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_holder)));
	}

	static String texts(View row) {
		// A TextView gives its text plus "|", a ViewGroup the texts of its children in order, and
		// any other view nothing; a row with name and number views gives, for example, "Carl
		// Plain|+1 555 0100|".
		return row instanceof TextView ? ((TextView) row).getText() + "|" : row instanceof android.view.ViewGroup ? texts((android.view.ViewGroup) row) : "";
	}

	static String texts(android.view.ViewGroup g) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) s.append(texts(g.getChildAt(i)));
		return s.toString();
	}

	static String rows(ListView l) {
		StringBuilder s = new StringBuilder();
		// Each row view is made anew from the adapter rather than taken from the children on
		// screen, so rows scrolled out of sight are counted too.
		for (int i = 0; i < l.getAdapter().getCount(); i++) s.append(texts(l.getAdapter().getView(i, null, l))).append('\n');
		return s.toString();
	}

	@Test
	public void friendsListPhoneContactsAndAppUsers() throws Exception {
		int anna = other("Anna Other", "+2783" + tag);
		other("Bob Other", "+2785" + tag);
		Phone phone = new Phone(System.out);
		// Anna's contact "083 " plus tag and her account's "+2783" plus tag differ only by 0 in
		// place of +27, and she is the one app user the second list should show; Bob has an
		// account but is not in the contacts.
		PhoneBook.add(phone.app, "Anna Other", "083 " + tag);
		PhoneBook.add(phone.app, "Carl Plain", "+1 555 0100");
		registered(phone);
		open(phone, LandingPage.FRIEND_LIST, com.quarevex.FriendList.class);
		Phone p = phone;
		// The first list holds both phone contacts, including Carl, who has no account.
		until(phone, 10, () -> ((ListView) p.find("listView1")).getAdapter().getCount() == 2);
		assertEquals("Anna Other|083 " + tag + "|\nCarl Plain|+1 555 0100|\n", rows(phone.find("listView1")));
		phone.click("ushareusers");
		until(phone, 10, () -> ((ListView) p.find("listView2")).getAdapter().getCount() == 1);
		assertEquals("Anna Other|+2783" + tag + "|\n", rows(phone.find("listView2")));
		long open = PhoneBook.open();
		// No app user in the second list has "bo" in their name (Anna Other does not), so the
		// filter leaves it empty.
		phone.type("editText1", "bo");
		until(phone, 5, () -> ((ListView) p.find("listView2")).getAdapter().getCount() == 0);
		assertEquals(open, PhoneBook.open()); // the search closes the contact cursors it read
	}

	@Test
	public void friendsFinishLoadingOnAPhoneWithNoContacts() throws Exception {
		Phone phone = registered(new Phone(System.out));
		open(phone, LandingPage.FRIEND_LIST, com.quarevex.FriendList.class);
		// Even with nothing to read, loading must end: the flag is set and the refresh button is
		// shown.
		until(phone, 10, () -> LandingPage.isFriendListLoaded && phone.find("refresh").getVisibility() == View.VISIBLE);
	}

	@Test
	public void peopleNearbyListsAContactNearYouWithDistance() throws Exception {
		int anna = other("Anna Other", "+2783" + tag), zed = other("Zed Stranger", "+2786" + tag);
		Http.call("location", "user", anna, "latitude", -33.93, "longitude", 18.43, "status", "Anna Other");
		Http.call("location", "user", zed, "latitude", -33.921, "longitude", 18.421, "status", "Zed Stranger");
		Phone phone = new Phone(System.out);
		PhoneBook.add(phone.app, "Anna Other", "083 " + tag);
		registered(phone);
		com.utils.SharePrefs sp = new com.utils.SharePrefs(phone.app);
		phone.location(-33.92, 18.42);
		// Waiting for the stored latitude makes sure the fix has reached SharePrefs before People
		// nearby reads it.
		until(phone, 5, () -> sp.getLastLatitude().equals("-33.92"));
		until(phone, 10, () -> LandingPage.allPhoneNumbersOfMUsers.contains("+2783" + tag)); // friends loaded
		open(phone, 4, com.quarevex.PeopleNearby.class);
		Phone p = phone;
		until(phone, 10, () -> ((ListView) p.find("listView1")).getAdapter().getCount() > 0);
		String rows = rows(phone.find("listView1"));
		assertTrue(rows, rows.startsWith("1.44 KM|Anna Other|") && !rows.contains("Zed"));
		// Follows Anna from the map to her profile; the final find throws, failing the test,
		// unless the option opt1 is shown.
		phone.click("useronmapdiv");
		phone.click("Anna Other");
		phone.click("customTextView1");
		phone.find("opt1");
	}

	@Test
	public void giftAndStickerBundleDownloadAndShowAsDownloaded() throws Exception {
		Phone phone = registered(new Phone(System.out));
		open(phone, LandingPage.VIRTUAL_GIFT, com.quarevex.VirtualGift.class);
		Phone p = phone;
		// The server's gift list is expected to hold exactly three gifts.
		until(phone, 10, () -> ((ListView) p.find("listView1")).getAdapter().getCount() == 3);
		ListView gifts = phone.find("listView1");
		// The first row's Button is kept and polled itself, so the check follows that row even if
		// the list redraws.
		Button first = gifts.getChildAt(0).findViewById(R.id.download);
		assertEquals("Download", first.getText().toString());
		first.performClick();
		phone.click("Yes");
		until(phone, 10, () -> first.getText().toString().equals("Downloaded"));
		// The downloaded gift's files land in a folder named by its id under gift_dir.
		assertTrue(new File(Functions.gift_dir, "1").listFiles().length > 0);
		assertTrue(rows(gifts).startsWith("Downloaded|Red rose|") && rows(gifts).contains("Download|Birthday box|"));

		open(phone, LandingPage.EMOTION, com.quarevex.Emotion.class);
		until(phone, 10, () -> ((ListView) p.find("listView1")).getAdapter().getCount() == 2);
		phone.item("listView1", 1); // Moods: 4 stickers, 2 credits
		shows(phone, com.quarevex.EmotionDetail.class);
		until(phone, 10, () -> ((ListView) p.find("listView1")).getAdapter().getCount() == 2);
		assertEquals("Credits 2$", ((TextView) phone.find("customTextView202")).getText().toString());
		phone.click("download");
		phone.click("Yes");
		until(phone, 10, () -> ((TextView) p.find("download")).getText().toString().equals("Downloaded"));
		// Bundle 2's four stickers each land as a file in its folder under emotion_dir.
		assertEquals(4, new File(Functions.emotion_dir, "2").listFiles().length);
	}

	/** The screen made again, as a second tap or a turn of the phone does, while the first one's list is on its way. */
	static void twice(Phone phone, android.support.v4.app.Fragment first, android.support.v4.app.Fragment second) {
		// Each replace is executed at once, so the second fragment replaces the first before the
		// first's list can arrive; both stay on the back stack.
		android.support.v4.app.FragmentManager fm = ((LandingPage) phone.current()).getSupportFragmentManager();
		for (android.support.v4.app.Fragment f : new android.support.v4.app.Fragment[] { first, second }) {
			fm.beginTransaction().replace(R.id.fragment_holder, f).addToBackStack(f.getClass().getName()).commit();
			fm.executePendingTransactions();
		}
	}

	static android.support.v4.app.Fragment bundle(int n) {
		android.os.Bundle b = new android.os.Bundle();
		// The bundle's data is taken from Emotion's static list, so that list must already be
		// loaded, as the Emotion screens earlier in the same test make sure.
		b.putString("data", com.quarevex.Emotion.emotionList.get(n).toString());
		android.support.v4.app.Fragment f = new com.quarevex.EmotionDetail();
		f.setArguments(b);
		return f;
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xhdpi")
	public void giftsAndStickersShownOnceWhenTheScreenIsMadeAgainAtOnce() throws Exception {
		// The static lists are emptied first, so the exact counts of 3 and 2 show entries added
		// once, not ones left over from another test.
		com.quarevex.VirtualGift.giftList.clear();
		com.quarevex.Emotion.emotionList.clear();
		Phone phone = registered(new Phone(System.out)), p = phone;
		twice(phone, new com.quarevex.VirtualGift(), new com.quarevex.VirtualGift());
		// Waits for at least three rows, then one more second, so a late second fill would show as
		// a count above three.
		until(phone, 10, () -> ((ListView) p.find("listView1")).getAdapter().getCount() >= 3);
		phone.waitFor(1);
		assertEquals(3, ((ListView) phone.find("listView1")).getAdapter().getCount());
		twice(phone, new com.quarevex.Emotion(), new com.quarevex.Emotion());
		until(phone, 10, () -> ((ListView) p.find("listView1")).getAdapter().getCount() >= 2);
		phone.waitFor(1);
		assertEquals(2, ((ListView) phone.find("listView1")).getAdapter().getCount());
		// a bundle left for another: only the stickers of the one shown, in rows of three that the page is as tall as
		twice(phone, bundle(0), bundle(1));
		android.view.View detail = ((LandingPage) phone.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getView();
		// The progress bar turning INVISIBLE marks the detail's stickers as loaded.
		until(phone, 10, () -> detail.findViewById(R.id.progressBar1).getVisibility() == View.INVISIBLE);
		phone.waitFor(1);
		ListView rows = phone.find("listView1");
		// "Moods" is bundle 1's name, so the detail shown is the second one made, not the first.
		assertEquals("Moods", ((TextView) phone.find("customTextView222")).getText().toString());
		assertEquals(2, rows.getAdapter().getCount());
		// Moods has 4 stickers, which fill 2 rows of three, and the page is 35 dp plus both rows
		// plus one divider between them; at xhdpi the 35 dp are 70 pixels.
		assertEquals(Functions.dpToPixels(35, phone.app.getResources()) + 2 * rows.getChildAt(0).getHeight() + rows.getDividerHeight(),
				((View) phone.find("llMain")).getLayoutParams().height);
	}
}
