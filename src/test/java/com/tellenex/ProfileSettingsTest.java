/*
 * Signs up a fresh user for each test, opens screens through the side menu, and checks what they
 * leave behind in toasts, SharePrefs and the backend. Every user action goes through Phone, and
 * until polls a condition so that asynchronous work can finish before each assertion. The shared
 * seq counter gives every account a distinct email and phone number. The language test changes the
 * JVM-wide default locale and puts it back in a finally block.
 */
package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quarevex.AdminMessage;
import com.quarevex.Blocked_Contacts;
import com.quarevex.ProfileEdit;
import com.quarevex.Setting;
import com.quarevex.ViewPrivateProfile;
import com.quickblox.core.server.Http;
import com.quickblox.users.model.QBUser;
import com.utils.ConnectionClass;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Own profile, another member's profile and blocking, settings and admin messages, from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
	static long seq = System.nanoTime() % 100000000L;

	/**
	 * Returns false on timeout rather than throwing, so callers wrap it in assertTrue.
	 */
	static boolean until(Phone p, double seconds, BooleanSupplier c) {
		return p.until(seconds, c);
	}

	/**
	 * Turns find's IllegalArgumentException into false, so it can sit inside until conditions
	 * without breaking the poll.
	 */
	static boolean shown(Phone p, String idOrText) {
		try {
			p.find(idOrText);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Throws ClassCastException if the view found is not a TextView.
	 */
	static String text(Phone p, String id) {
		return ((TextView) p.find(id)).getText().toString();
	}

	/**
	 * Only the most recent toast is returned, so an assertion must follow the action that raised
	 * it.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A new user as the app makes one: terms, register, phone verified by the ring, landing page. */
	static Phone signUp(String name) {
		Phone p = new Phone(System.out);
		p.launch(Launch.class);
		p.click("eula_accept");
		assertTrue(until(p, 10, () -> p.current() instanceof LoginPage));
		p.click("register");
		// One n serves both the email and the phone number, so both are new together.
		long n = ++seq;
		p.type("editText1", "u" + n + "@ex.com");
		p.type("editText2", "password1");
		p.type("editText3", name);
		p.type("dialingcode", "44");
		p.type("phonenumber", "77" + n);
		p.click("checkbox");
		p.click("register");
		// Waiting for the LandingPage activity alone is not enough; tvOne must also be on screen
		// before a menu item is selected.
		assertTrue(until(p, 30, () -> p.current() instanceof LandingPage && shown(p, "tvOne")));
		return p;
	}

	/** Opens a screen as the side menu does. */
	static void open(Phone p, int item, Bundle args, Class<?> screen) {
		// The item numbers match the screens the tests wait for: 7 is AdminMessage, 8 ProfileEdit,
		// 9 Blocked_Contacts and 10 Setting.
		LandingPage.selectFrag(item, args);
		assertTrue(until(p, 10, () -> screen.isInstance(LandingPage.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder))));
	}

	@Test
	public void profileEditSavesNamePhoneStatusAndPlace() throws Exception {
		Phone p = signUp("Ann One");
		SharePrefs sp = new SharePrefs(p.app);
		// the landing page registers the member with the backend 5 s after it shows
		assertTrue(until(p, 10, () -> sp.getLocalServerId() > 0));
		open(p, 8, null, ProfileEdit.class);
		p.click("imageView2");
		// An empty name checks the first validation step, before any phone check runs.
		p.type("nameEtx", "");
		p.click("imageView22");
		assertEquals("Please enter your name", toast());
		p.type("nameEtx", "Ann Edited");
		p.type("statusEtx", "Out walking");
		// The letter x makes the number invalid, which produces the second toast.
		p.type("phoneEtx", "77 00x");
		p.click("imageView22");
		assertEquals("Please enter a valid phone number", toast());
		p.type("phoneEtx", "+447700123456");
		p.click("countryEtx");
		// Each level is picked, then confirmed with setdata, only after its list has loaded:
		// country, then state, then city.
		assertTrue(until(p, 10, () -> shown(p, "Spain")));
		p.click("Spain");
		p.click("setdata");
		assertTrue(until(p, 10, () -> shown(p, "Catalonia")));
		p.click("Madrid");
		p.click("setdata");
		assertTrue(until(p, 10, () -> shown(p, "Alcala de Henares")));
		p.click("Alcala de Henares");
		p.click("setdata");
		// a picture from the gallery goes through the effects screen
		File pic = new File(p.app.getCacheDir(), "pick.png");
		try (FileOutputStream o = new FileOutputStream(pic)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// Hands the fragment the gallery's answer directly, with the request code the test passes
		// to onActivityResult.
		LandingPage.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder)
				.onActivityResult(666, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		p.settle();
		p.click("effect_sepia");
		p.click("effects_done");
		assertTrue(pic.exists()); // the gallery's own file stays
		p.click("imageView22");
		// Waits for the profile view, which shows the name and the saved city.
		assertTrue(until(p, 15, () -> shown(p, "name") && text(p, "city").equals("Alcala de Henares")));
		assertEquals("Ann Edited", sp.getName());
		assertEquals("+447700123456", sp.getPhoneNumber());
		assertEquals("Madrid", text(p, "state"));
		assertEquals("Spain", sp.getCountryName());
		assertTrue(sp.getCustomData().contains("Out walking"));
		// A blob_id on the backend user shows the edited picture was uploaded.
		assertTrue(Http.call("user", "field", "id", "value", "" + sp.getUserid()).getJSONObject("user").has("blob_id"));
		// the server keeps the places for the next sign-in
		String member = new String(new URL(ConnectionClass.BASE_URL + "get_user_using_qbid.php?qb=" + sp.getUserid()).openStream().readAllBytes());
		assertEquals("Alcala de Henares", new JSONObject(member).getString("city"));
	}

	@Test
	public void blockFromProfileThenBlockedListShowsAndUnblocks() throws Exception {
		Phone p = signUp("Ann Two");
		// A separate n gives Bob his own login, email and phone.
		long n = ++seq;
		JSONObject u = Http.call("signup", "user", new JSONObject().put("login", "b" + n + "@ex.com").put("password", "password1")
				.put("email", "b" + n + "@ex.com").put("full_name", "Bob Other").put("phone", "+4478" + n)
				.put("custom_data", new JSONObject().put("KEY_ADDRESS", "").put("KEY_STATUS", "Busy")
						.put("KEY_VISIBILITY", true).put("KEY_SHARE_LOC", true).put("KEY_COUTRY_CODE", "44").toString())).getJSONObject("user");
		// Bob writes first: Ann's recent chats then know their dialog, which the profile's mail row sends
		Http.call("create_dialog", "user", u.getInt("id"), "dialog", new JSONObject().put("type", 2)
				.put("occupants_ids", new JSONArray().put(new SharePrefs(p.app).getUserid())));
		// Fetching recent chats is what fills LandingPage.privateDialogid with Bob's dialog.
		p.app.startService(new Intent(p.app, RecentFetchingService.class));
		int bob = u.getInt("id");
		assertTrue(until(p, 10, () -> LandingPage.privateDialogid.containsKey(bob)));
		// the app caches a member's profile when it loads them; the chat title opens that copy as the profile
		Method details = ServerFunctions.class.getDeclaredMethod("getJSONUserDetails", QBUser.class);
		details.setAccessible(true);
		Bundle b = new Bundle();
		b.putString("data", details.invoke(new ServerFunctions(p.current()), QBUser.fromJson(u)).toString());
		open(p, LandingPage.PRIVATE_PROFILE, b, ViewPrivateProfile.class);
		assertTrue(until(p, 10, () -> shown(p, "Block user")));
		assertEquals("Bob Other", text(p, "customTextView22"));
		assertEquals("Busy", text(p, "customTextView221"));
		assertTrue(text(p, "member_since").length() > 0);
		p.click("forwardmail");
		assertTrue(until(p, 10, () -> "Sent successfully".equals(toast())));
		p.click("action");
		p.click("Yes");
		// Confirming the block returns to the landing page, so tvOne must show again.
		assertTrue(until(p, 10, () -> "User blocked".equals(toast()) && shown(p, "tvOne")));
		open(p, 9, null, Blocked_Contacts.class);
		assertTrue(until(p, 10, () -> shown(p, "Bob Other")));
		// Tapping the only row unblocks Bob, which leaves the list with zero entries.
		p.item("listView1", 0);
		assertTrue(until(p, 10, () -> "User unblocked".equals(toast())));
		assertEquals(0, ((AdapterView<?>) p.find("listView1")).getCount());
	}

	@Test
	public void settingsToggleAboutContactAndLanguage() {
		Phone p = signUp("Ann Three");
		open(p, 10, null, Setting.class);
		SharePrefs sp = new SharePrefs(p.app);
		// The half-second wait lets the settings screen finish setting up before the switch is
		// tapped.
		p.waitFor(0.5);
		p.click("online");
		assertFalse(sp.getBooleanGeneral("Settingonline"));
		// Switching online off stores false and sets the presence to "0".
		assertEquals("0", sp.getPresence());

		p.click("lr7");
		assertEquals("About Us", text(p, "content_title"));
		// The About page loads page id 1 in language id 1.
		assertTrue(((WebView) p.find("contentwv")).getUrl().endsWith("get_contents.php?txt_page_id=1&txt_language_id=1"));
		p.click("closecontent");

		p.click("lr10");
		p.type("nameEtx", "Bob");
		p.type("emailEtx", "bob@bad");
		p.click("sendContact");
		assertEquals("Please enter a valid email address", toast());
		p.type("emailEtx", "bob@ex.com");
		p.type("subjectEtx", "Hello");
		p.type("messageEtx", "Nice app");
		p.click("sendContact");
		// Success means both the toast and the closed contact form, since sendContact is gone.
		assertTrue(until(p, 10, () -> "Sent successfully".equals(toast()) && !shown(p, "sendContact")));

		// Settings lets go of its chat service binding when another screen takes its place
		open(p, 9, null, Blocked_Contacts.class);
		// Opening another screen first checks that Setting has released its chat service binding.
		assertFalse(ChatTest.bound(p, Setting.class));
		open(p, 10, null, Setting.class);

		// The finally block restores Locale.US, because the language change alters the JVM default
		// that later tests would inherit.
		try {
			p.click("lr6");
			p.click("Spanish");
			p.click("setlanguagebutton");
			assertEquals("es", Locale.getDefault().getLanguage());
			// Spanish is stored as index 1.
			assertEquals(1, sp.getLangIndex());
			assertTrue(until(p, 10, () -> p.current() instanceof LandingPage && shown(p, "tvOne")));
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void adminMessagesListed() {
		Phone p = signUp("Ann Four");
		open(p, 7, null, AdminMessage.class);
		// Messages load asynchronously, so the test waits for at least one row before tapping the
		// first.
		assertTrue(until(p, 10, () -> ((AdapterView<?>) p.find("listView1")).getCount() > 0));
		p.item("listView1", 0);
		assertTrue(text(p, "txt").startsWith("Welcome! Thank you for joining."));
	}
}
