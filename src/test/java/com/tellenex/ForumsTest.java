/*
 * Robolectric tests that drive the forum screens through a Phone helper, adding and searching
 * forums, posting comments, editing, deleting, paging and reporting, and checking the screen text,
 * list counts and toasts. Each test first calls registerAndOpenForums, which signs up a new user
 * and opens the forums fragment. Only after that may top() be used, because it casts the current
 * activity to LandingPage. The until helper polls through the phone and fails with a dump of the
 * screen. Some tests seed comments and forums straight through ConnectionClass and HelperHttp as
 * member 9999, so the app finds them already on the server.
 */
package com.tellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;

import com.quarevex.ForumAdd;
import com.quarevex.ForumDetail;
import com.quarevex.ForumEdit;
import com.quarevex.ForumListDetail;
import com.quarevex.Forums;
import com.quarevex.MyForums;
import com.utils.ConnectionClass;
import com.utils.HelperHttp;
import com.utils.SharePrefs;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Forums: categories, a category's forums, add, my forums, search, comments, edit, delete, paging, spam reports. */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest {
	/**
	 * JUnit makes a new instance for each test method, so each test starts with its own Phone.
	 */
	Phone phone = new Phone(System.out);

	/** A new user registers as the app does it and opens the forums from the side menu's entry 3. */
	void registerAndOpenForums() {
		phone.launch(Launch.class);
		phone.click("eula_accept");
		until(() -> phone.current() instanceof LoginPage);
		phone.click("register");
		long n = System.nanoTime() % 100000000;
		phone.type("editText1", "forum" + n + "@test.example");
		phone.type("editText2", "secret12");
		phone.type("editText3", "Forum Anna");
		phone.type("phonenumber", "8" + n);
		phone.click("checkbox");
		phone.click("register");
		// Also waits for the server id to be stored, because later steps read it to build requests
		// as this user.
		until(() -> phone.current() instanceof LandingPage && new SharePrefs(phone.app).getLocalServerId() > 0);
		LandingPage.selectFrag(3, null);
		// The Travel category on screen shows that the category list has loaded.
		until(() -> top() instanceof Forums && phone.screen().contains("Travel"));
	}

	void until(BooleanSupplier ok) {
		boolean held = phone.until(20, ok);
		// The screen dump is the failure message, so a timeout shows what was on screen.
		assertTrue(phone.screen(), held);
	}

	Fragment top() {
		// Throws ClassCastException if the current activity is not a LandingPage, for example
		// before registration has finished.
		return ((LandingPage) phone.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
	}

	/** The user scrolls the list to its end. */
	void toEnd(ListView lv) {
		// Scrolls by one list height at a time, at most 50 times, and stops once the last row is
		// visible. The settle after each scroll lets the list react, for example by asking for a
		// next page.
		for (int i = 0; i < 50 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) {
			lv.scrollListBy(lv.getHeight());
			phone.settle();
		}
	}

	boolean shows(String id, String text) {
		// Matches the screen dump's form for a view with text: the id, a space, then the text in
		// quotes.
		return phone.screen().contains(id + " \"" + text + "\"");
	}

	String toast() {
		// Only the most recent toast is read, so each check must come before the next toast.
		return ShadowToast.getTextOfLatestToast();
	}

	/** The camera hands back a thumbnail; the app writes it, shows the filter screen, and takes the result. */
	void takePhoto() {
		phone.click("imageView2");
		phone.click("pic");
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		// Stands in for the camera app: the result carries the bitmap under "data", as a thumbnail
		// capture does. The settle lets the app handle it and open the filter screen.
		shadowOf(phone.current()).receiveResult(new Intent("android.media.action.IMAGE_CAPTURE"), Activity.RESULT_OK,
				new Intent().putExtra("data", b));
		phone.settle();
		phone.click("effects_done");
	}

	@Test
	public void addForumThenListedSearchedCommentedEditedDeleted() {
		registerAndOpenForums();
		phone.click("newforum");
		until(() -> top() instanceof ForumAdd);
		phone.waitFor(0.5);
		takePhoto();
		phone.click("cat");
		phone.click("setcat");
		phone.type("editText2", "Where to ride near town");
		// The description is already typed but the title is not, so saving must be refused with
		// the missing-title toast.
		phone.click("save_forum");
		assertEquals(phone.app.getString(R.string.enter_forum_title), toast());
		phone.type("editText1", "Bikes and trails");
		phone.click("save_forum");
		until(() -> top() instanceof Forums);
		assertEquals("Forum added successfully", toast());
		// the categories are listed once their answer is in
		until(() -> ((ListView) phone.find("listView1")).getCount() == 5);

		phone.click("my_forum");
		until(() -> phone.screen().contains("Bikes and trails"));
		phone.click("all_forum");
		phone.click("General");
		until(() -> top() instanceof ForumListDetail && phone.screen().contains("Bikes and trails"));
		// the user searches once the list has stopped loading (the end in view asked for a next page)
		until(() -> !top().getView().findViewById(R.id.progressBar122).isShown());

		phone.click("imageView1");
		phone.type("editText1", "nothing like it");
		// A count of 1 means no forum matched, since these tests count items as getCount() - 1.
		phone.click("srrch");
		// the search button stays off until the answer is in
		until(() -> phone.find("srrch").isEnabled() && ((ListView) phone.find("listView1")).getCount() == 1);
		// The title does not contain RIDE, so this match comes from the description "Where to ride
		// near town", with case ignored.
		phone.type("editText1", "RIDE");
		phone.click("srrch");
		until(() -> phone.screen().contains("Bikes and trails"));

		phone.click("Bikes and trails");
		until(() -> top() instanceof ForumDetail);
		phone.type("editText1", "Great trails up north");
		phone.click("srrch");
		until(() -> shows("customTextView221", "Great trails up north"));
		// The first comment is posted as Anonymous. Clicking layout makes the next one carry the
		// user's name.
		assertTrue(shows("customTextView22", "Anonymous"));
		phone.click("layout");
		phone.type("editText1", "Watch the 100% steep bit");
		phone.click("srrch");
		until(() -> shows("customTextView22", "Forum Anna"));
		phone.back();
		// Two comments give Reviews 2, and one opening of the detail gives Views 1.
		until(() -> phone.screen().contains("Reviews 2") && phone.screen().contains("Views 1"));

		phone.click("Bikes and trails");
		until(() -> top() instanceof ForumDetail);
		phone.click("edit");
		// The edit screen must be filled from the forum, description and category both, before the
		// title is changed.
		until(() -> phone.screen().contains("editText2 = \"Where to ride near town\"") && phone.screen().contains("cat \"General\""));
		assertTrue(top() instanceof ForumEdit);
		phone.type("editText1", "Bikes, trails and hills");
		phone.click("save_forum");
		until(() -> top() instanceof ForumDetail && phone.screen().contains("Bikes, trails and hills"));

		phone.click("delete");
		phone.click(phone.app.getString(android.R.string.yes));
		until(() -> top() instanceof ForumListDetail && !phone.screen().contains("Bikes"));
		assertEquals(phone.app.getString(R.string.deleted_successfully), toast());
	}

	/** The gallery or camera last asked is left with back: it answers cancelled. */
	void cancelPick() {
		// Phone.otherApp holds the asking activity and its intent. The pick is answered as
		// cancelled, and the field is cleared so the next pick starts fresh.
		shadowOf((Activity) phone.otherApp[0]).receiveResult((Intent) phone.otherApp[1], Activity.RESULT_CANCELED, null);
		phone.otherApp = null;
		phone.settle();
	}

	@Test
	public void pickedPhotosStayCancelledPicksKeepThePhotoAndCommentsListOnce() throws Exception {
		// Written to the cache directory so that the checks below can show that picking does not
		// delete the user's own file.
		File mine = new File(phone.app.getCacheDir(), "mine.png"); // the user's own photo in the gallery
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(mine)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		registerAndOpenForums();
		phone.click("newforum");
		until(() -> top() instanceof ForumAdd);
		phone.waitFor(0.5);
		phone.click("imageView2");
		phone.click("img");
		phone.pick(mine.getPath());
		phone.click("effects_done");
		assertTrue(mine.exists());
		phone.click("imageView2"); // the user looks again and cancels: the photo chosen stays
		phone.click("img");
		cancelPick();
		phone.click("cat");
		phone.click("setcat");
		phone.type("editText1", "Kites");
		phone.type("editText2", "Where the wind is");
		phone.click("save_forum");
		until(() -> top() instanceof Forums);
		assertEquals("Forum added successfully", toast());
		until(() -> ((ListView) phone.find("listView1")).getCount() == 5);
		phone.click("my_forum");
		until(() -> phone.screen().contains("Kites"));
		// The user has made only one forum so far, so the first row of get_my_forums is Kites.
		String id = new JSONObject(new ConnectionClass(phone.app).connectToServerFunc("get_my_forums.php?txt_creator_id="
				+ new SharePrefs(phone.app).getLocalServerId())).getJSONArray("data").getJSONObject(0).getString("frm_id");
		// Twenty comments from member 9999 plus the one typed below make the 21 counted after
		// paging.
		for (int i = 1; i <= 20; i++) // another member leaves a page of comments
			ConnectionClass.getJSONResponseFromPOSTURL("set_forum_comment.php", new JSONObject().put("txt_forum_id", id)
					.put("txt_member_id", "9999").put("txt_comment", "Note " + i).toString());
		phone.click("Kites");
		until(() -> top() instanceof ForumDetail && shows("customTextView221", "Note 20"));
		phone.type("editText1", "Windy today");
		phone.click("srrch");
		until(() -> shows("customTextView221", "Windy today"));
		ListView comments = phone.find("listView1");
		// Scrolls to the end twice, with pauses, so that any next page has loaded. A repeated
		// comment would push the count above 21.
		toEnd(comments);
		phone.waitFor(1);
		toEnd(comments);
		phone.waitFor(1);
		assertEquals(21, comments.getCount() - 1); // each comment once

		phone.click("edit");
		until(() -> phone.screen().contains("editText2 = \"Where the wind is\""));
		phone.waitFor(1);
		phone.click("imageView2"); // the camera is cancelled: the forum's photo stays
		phone.click("pic");
		// Saving after a cancelled camera must still succeed, with the photo already chosen.
		cancelPick();
		phone.click("save_forum");
		until(() -> top() instanceof ForumDetail);
		assertEquals("Forum updated successfully", toast());
		phone.click("edit");
		until(() -> top() instanceof ForumEdit);
		phone.waitFor(1);
		phone.click("imageView2");
		phone.click("img");
		phone.pick(mine.getPath());
		phone.click("effects_done");
		assertTrue(mine.exists());
		phone.click("imageView2"); // a camera shot is the picture the filter screen shows
		phone.click("pic");
		Bitmap shot = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		shot.eraseColor(0xffcc3333);
		shadowOf(phone.current()).receiveResult(new Intent("android.media.action.IMAGE_CAPTURE"), Activity.RESULT_OK,
				new Intent().putExtra("data", shot));
		phone.settle();
		// The pixel colour matches the shot, which shows the filter screen took the camera result
		// and not the earlier gallery photo.
		assertEquals(0xffcc3333, ((BitmapDrawable) ((ImageView) phone.find("effects_image")).getDrawable()).getBitmap().getPixel(0, 0));
		phone.click("effects_done");
	}

	@Test
	public void categoryAndSearchPageToTheirEndAndOthersForumsAreReported() throws Exception {
		File png = new File(phone.app.getCacheDir(), "other.png");
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// Twenty-one forums are one more than the 20 rows the first page is expected to hold.
		for (int i = 1; i <= 21; i++) // the other phone's member adds 21 forums to Travel (cat_id 5)
			HelperHttp.uploadFile(png, ConnectionClass.BASE_URL + "add_forums.php", Arrays.<NameValuePair>asList(new BasicNameValuePair("txt_language_id", "1"),
					new BasicNameValuePair("txt_parent_id", "0"), new BasicNameValuePair("txt_createdby_id", "9999"),
					new BasicNameValuePair("txt_category_id", "5"), new BasicNameValuePair("txt_title", "Trip " + i),
					new BasicNameValuePair("txt_description", "Notes")));
		registerAndOpenForums();
		phone.click("Travel");
		until(() -> top() instanceof ForumListDetail && phone.screen().contains("Trip 21"));
		ListView lv = phone.find("listView1");
		assertEquals(20, lv.getCount() - 1);
		phone.click("imageView1"); // a search pages on its own: each match once
		phone.type("editText1", "trip 1");
		phone.click("srrch");
		// "trip 1" matches Trip 1 and Trip 10 to Trip 19, so 11 rows.
		until(() -> lv.getCount() - 1 == 11);
		toEnd(lv);
		phone.waitFor(1);
		// Still 11 after scrolling: the search's paging adds no repeats.
		assertEquals(11, lv.getCount() - 1);

		phone.click("imageView1"); // back to the category's own list
		// With the search closed, scrolling loads the category's second page: 20 + 1 = 21.
		toEnd(lv);
		until(() -> lv.getCount() - 1 == 21);
		toEnd(lv);
		phone.waitFor(1);
		assertEquals(21, lv.getCount() - 1);
		phone.click("imageView1"); // a search after the list's end pages to its own end
		phone.type("editText1", "trip");
		phone.click("srrch");
		// "trip" matches all 21 forums, so the first page holds 20 and scrolling brings the 21st.
		until(() -> lv.getCount() - 1 == 20);
		toEnd(lv);
		until(() -> lv.getCount() - 1 == 21);

		// The forums listed here belong to member 9999, not to this user.
		phone.click("imageView2"); // another member's forum shows the report icon
		phone.click(phone.app.getString(R.string.yes));
		until(() -> "Thank you, the report was sent".equals(toast()));

		String me = String.valueOf(new SharePrefs(phone.app).getLocalServerId());
		// These 21 forums belong to this user, so My forums starts with 20 and pages to 21, and so
		// does its search for "walk".
		for (int i = 1; i <= 21; i++) // the user's own forums: My forums pages to its end, and so does its search
			HelperHttp.uploadFile(png, ConnectionClass.BASE_URL + "add_forums.php", Arrays.<NameValuePair>asList(new BasicNameValuePair("txt_language_id", "1"),
					new BasicNameValuePair("txt_parent_id", "0"), new BasicNameValuePair("txt_createdby_id", me),
					new BasicNameValuePair("txt_category_id", "5"), new BasicNameValuePair("txt_title", "Walk " + i),
					new BasicNameValuePair("txt_description", "Notes")));
		LandingPage.selectFrag(LandingPage.MY_FORUM, null);
		until(() -> top() instanceof MyForums && phone.screen().contains("Walk 21"));
		ListView mine = phone.find("listView1");
		toEnd(mine);
		until(() -> mine.getCount() - 1 == 21);
		toEnd(mine);
		phone.waitFor(1);
		phone.click("imageView1");
		phone.type("editText1", "walk");
		phone.click("srrch");
		until(() -> mine.getCount() - 1 == 20);
		toEnd(mine);
		until(() -> mine.getCount() - 1 == 21);
	}
}
