package com.tellenex;

import static org.junit.Assert.assertTrue;

import com.quarevex.FriendList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Friends as LandingPage opens it: a recent chat's friend in the strip, dropped on the target, offers chat and calls. */
@RunWith(RobolectricTestRunner.class)
public class FriendDragTest {

	@Test
	public void friendDroppedOnTheTargetOffersChatAndCalls() throws Exception {
		String t = Long.toString(System.currentTimeMillis(), 36);
		int bob = ChatTest.signup("bob" + t + "@x.test", "Bob"), alice = ChatTest.signup("alice" + t + "@x.test", "Alice");
		ChatTest.qb("send", "message", ChatTest.message(bob, "Hello Alice", "name", "Bob").put("recipient_id", alice));
		ChatTest chat = new ChatTest(); // its login and waits
		chat.login("alice" + t + "@x.test");
		LandingPage.selectFrag(LandingPage.FRIEND_LIST, null);
		PeopleTest.shows(chat.phone, FriendList.class);
		assertTrue(chat.until(5, () -> chat.shows("customTextView \"Bob\"")));
		// the target shows once the picture is pressed
		chat.phone.drag("imageView", "drag_icon");
		assertTrue(chat.shows("opt2 \"Calling Bob\"") && chat.shows("opt3 \"Video calling Bob\""));
		chat.phone.click("opt1");
		assertTrue(chat.until(6, () -> chat.shows("Hello Alice")));
	}
}
