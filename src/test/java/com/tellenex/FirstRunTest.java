package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import com.utils.SharePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** First run: the terms come first; declining leaves, accepting goes on to the login page and is remembered. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Test
	public void declineLeavesTheApp() throws Exception {
		Phone phone = new Phone(System.out);
		assertTrue(phone.launch(Launch.class) instanceof Eula);
		phone.click("eula_decline");
		assertNull(phone.current());
		assertTrue(!new SharePrefs(phone.app).getAgreed());
	}

	@Test
	public void acceptGoesToLoginAndIsRemembered() throws Exception {
		Phone phone = new Phone(System.out);
		phone.launch(Launch.class);
		phone.click("eula_accept");
		phone.waitFor(3);
		assertEquals(LoginPage.class, phone.current().getClass());
		// the splash screen is gone: the screen may sleep and the lock screen shows again
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(((KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("t")).isEnabled());
		phone.current().finish();
		phone.settle();
		phone.launch(Launch.class);
		assertEquals(Splash.class, phone.current().getClass());
	}
}
