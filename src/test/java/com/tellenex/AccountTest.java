/*
 * Drives the account screens on one simulated phone per test, typing into and clicking views by
 * their id names. It checks each outcome through toasts, the current activity, shared preferences
 * and QuickBlox user lookups. Users that must already exist are signed up directly through QBUsers
 * before the app is opened. Every wait goes through until, a time-limited condition whose result
 * is asserted, so that the asynchronous network calls have time to finish.
 */
package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.server.BaseService;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The account jobs from the start: register, log in, forgot password, log out, the side menu, TransparentSplash. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	final Phone phone = new Phone(System.out);

	boolean until(double seconds, BooleanSupplier done) {
		return phone.until(seconds, done);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String text(int res) {
		return phone.app.getString(res);
	}

	/** Another phone's account, made through the QuickBlox replacement; returns its email (password secret123). */
	String otherUser(String name) {
		// nanoTime makes each email and phone number differ between tests, so signups do not
		// clash; the phone number is +27 followed by up to nine digits.
		String email = "u" + System.nanoTime() + "@example.com";
		QBUser u = new QBUser(email, "secret123");
		u.setEmail(email);
		u.setFullName(name);
		u.setPhone("+27" + System.nanoTime() % 1000000000);
		// A one-element array lets the callback, which runs later, set a flag that the wait below
		// reads.
		final boolean[] done = {false};
		QBUsers.signUp(u, new QBEntityCallbackImpl<QBUser>() {
			@Override
			public void onSuccess(QBUser user, android.os.Bundle b) {
				done[0] = true;
			}
		});
		assertTrue(until(5, () -> done[0]));
		return email;
	}

	void toLoginPage() {
		phone.launch(Launch.class);
		// Launch may first show the Eula screen; it is accepted only when it is the current one.
		if (phone.current() instanceof Eula) phone.click("eula_accept");
		assertTrue(until(5, () -> phone.current() instanceof LoginPage));
	}

	void logIn(String email, String password) {
		phone.type("editText1", email);
		phone.type("editText2", password);
		phone.click("login");
	}

	String fragment() {
		// Names the fragment now in fragment_holder by its simple class name, to compare with the
		// names listed in the side menu test.
		return ((FragmentActivity) phone.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getClass().getSimpleName();
	}

	@Test
	public void registerWithPhotoLandsOnLandingPage() throws Exception {
		toLoginPage();
		phone.click("register");
		phone.type("editText1", "reg" + System.nanoTime() + "@example.com");
		phone.type("editText3", "Ann Lee");
		assertTrue(until(3, () -> text(R.string.email_available).equals(toast())));
		phone.type("editText2", "secret123");
		phone.type("dialingcode", "27");
		phone.type("phonenumber", "82" + System.nanoTime() % 10000000);
		File f = new File(phone.app.getCacheDir(), "me.png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		Activity reg = phone.current();
		phone.click("imageView1"); // the gallery is another app: hand its pick back
		// Clicking the photo view starts an outside chooser, so its result is delivered straight
		// to the register activity captured before the click, as a file Uri of the PNG written
		// above.
		shadowOf(reg).receiveResult(new Intent(Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		phone.settle();
		assertTrue(f.exists()); // the user's own photo stays where it was
		phone.click("effect_grayscale");
		phone.click("effects_done");
		phone.click("checkbox");
		phone.click("register");
		assertTrue(until(15, () -> phone.current() instanceof LandingPage));
		assertEquals("Ann Lee", LandingPage.nameProfile.getText().toString());
		SharePrefs sp = new SharePrefs(phone.app);
		// the own backend's member id, stored after the GCM stand-in's registration
		assertTrue(until(10, () -> sp.getLocalServerId() > 0));
		final QBUser[] me = {null};
		QBUsers.getUsersByIDs(java.util.List.of(sp.getUserid()), new com.quickblox.core.request.QBPagedRequestBuilder(),
				new QBEntityCallbackImpl<java.util.ArrayList<QBUser>>() {
					@Override
					public void onSuccess(java.util.ArrayList<QBUser> u, android.os.Bundle b) {
						me[0] = u.get(0);
					}
				});
		// A non-null file id on the stored user shows the chosen photo was uploaded with the
		// account.
		assertTrue(until(5, () -> me[0] != null && me[0].getFileId() != null));
	}

	@Test
	public void registerChecksItsFields() {
		String taken = otherUser("Taken");
		toLoginPage();
		phone.click("register");
		phone.type("editText2", "secret123");
		phone.type("editText3", "Bo");
		phone.type("phonenumber", "821112233");
		phone.click("checkbox");
		phone.click("register");
		// Fields are checked in order: an empty email fails first, then a malformed one, then one
		// already in use, which needs a server answer and so is waited for.
		assertEquals(text(R.string.enter_email), toast());
		phone.type("editText1", "bo@example");
		phone.click("register");
		assertEquals(text(R.string.enter_email_address), toast());
		phone.type("editText1", taken);
		phone.click("register");
		assertTrue(until(5, () -> text(R.string.email_alreadytaken).equals(toast())));
		assertTrue(phone.current() instanceof Register);
		assertFalse(new SharePrefs(phone.app).isUserLoggedIn());
	}

	@Test
	public void logInShowsTheUserAndWrongPasswordFails() {
		String email = otherUser("Cy Dee");
		toLoginPage();
		// The wrong password is tried first on the same screen, so the correct login that follows
		// also shows the screen still works after a failed attempt.
		logIn(email, "wrongpass1");
		assertTrue(until(5, () -> text(R.string.error_in_login).equals(toast())));
		assertTrue(phone.current() instanceof LoginPage);
		logIn(email, "secret123");
		assertTrue(until(10, () -> phone.current() instanceof LandingPage));
		assertEquals("Cy Dee", LandingPage.nameProfile.getText().toString());
	}

	@Test
	public void forgotPasswordSendsTheReset() {
		String email = otherUser("Di");
		toLoginPage();
		phone.click("forgot");
		// A malformed address gets its toast at once, with no wait; the reset toast for a real
		// account is waited for because it comes after the server answers.
		phone.type("editText1", "di@example");
		phone.click("reset");
		assertEquals(text(R.string.enter_email_address), toast());
		phone.type("editText1", email);
		phone.click("reset");
		assertTrue(until(5, () -> text(R.string.new_pass_toast).equals(toast())));
	}

	@Test
	public void logOutAndLogInAgain() {
		String email = otherUser("Ed");
		toLoginPage();
		logIn(email, "secret123");
		assertTrue(until(10, () -> phone.current() instanceof LandingPage));
		phone.click("menu");
		// The menu is a sliding drawer; the short wait lets it open before its items are clicked.
		phone.waitFor(0.8);
		phone.click("logout");
		phone.click(text(R.string.yes));
		assertTrue(until(5, () -> phone.current() == null)); // the app closes and clears its data
		assertFalse(new SharePrefs(phone.app).isUserLoggedIn());
		// Logging in again after logout shows that the cleared data does not stop the same account
		// from signing in.
		toLoginPage();
		logIn(email, "secret123");
		assertTrue(until(10, () -> phone.current() instanceof LandingPage));
	}

	@Test
	public void sideMenuOpensEachScreenAndBackReturns() {
		String email = otherUser("Fay");
		toLoginPage();
		logIn(email, "secret123");
		assertTrue(until(10, () -> phone.current() instanceof LandingPage));
		String[] screens = {"HomePage", "CallLog", "FriendList", "Forums", "PeopleNearby", "VirtualGift", "Emotion", "AdminMessage",
				"ProfileEdit", "Blocked_Contacts", "Setting"};
		// Item i of sliding_val is expected to open screens[i]; each wait also requires the drawer
		// to be closed again.
		for (int i = 0; i < screens.length; i++) {
			phone.click("menu");
			phone.waitFor(0.8);
			phone.item("sliding_val", i);
			String screen = screens[i];
			assertTrue(screen, until(3, () -> screen.equals(fragment()) && !LandingPage.dr.isOpen()));
			// Home is the first item, so there is nothing to go back from; every other screen must
			// return to HomePage on back.
			if (i == 0) continue;
			phone.back();
			assertEquals("HomePage", fragment());
		}
	}

	@Test
	public void transparentSplashSetsTheSessionUpAgainAndCloses() {
		String email = otherUser("Gus");
		SharePrefs sp = new SharePrefs(phone.app);
		sp.setAgreed();
		sp.setUsername(email);
		sp.setPassword("secret123");
		sp.setLogin(true);
		// Clearing the token and its expiration makes the stored session invalid, so the splash
		// has to log in again from the saved name and password.
		BaseService.getBaseService().token = null;
		BaseService.getBaseService().expiration = null;
		assertFalse(ServerFunctions.isSessionValid());
		// launch is expected to give null here, the splash closing itself instead of staying on
		// screen.
		assertNull(phone.launch(TransparentSplash.class));
		assertTrue(until(5, ServerFunctions::isSessionValid));
		// Splash, logged in, goes on to LandingPage
		phone.launch(Launch.class);
		assertTrue(until(5, () -> phone.current() instanceof LandingPage));
	}
}
