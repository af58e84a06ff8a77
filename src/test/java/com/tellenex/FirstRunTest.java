package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.utils.SharePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		phone.current().finish();
		phone.settle();
		phone.launch(Launch.class);
		assertEquals(Splash.class, phone.current().getClass());
	}
}
