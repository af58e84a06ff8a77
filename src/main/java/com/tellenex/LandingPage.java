/*
 * This activity is the app's main screen. It resets the shared static caches, builds the side menu
 * and opens a first screen through selectFrag, which maps an integer code to a fragment and swaps
 * it into R.id.fragment_holder after a 500 ms delay. Background work fetches friends, restores the
 * recent-chat rows, loads deleted message ids from the server and then starts
 * RecentFetchingService. onResume starts a 10-second online-status timer, the location check-in
 * and GCM registration, and onPause cancels the timer and reports offline. The public static
 * fields expose this state, the adapters and the live activity to other classes, and onDestroy
 * saves the recent rows and deleted ids.
 */
package com.tellenex;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.FriendListAdapter;
import com.adapter.MenuAdapter;
import com.adapter.RecenchatAdapter;
import com.adapter.RecentGroupChatAdapter;
import com.android.volley.toolbox.ImageLoader;
import com.app.ive.ImageLoaderFile;
import com.app.ive.RoundedImg;
import com.quarevex.Addnewgroup;
import com.quarevex.AdminMessage;
import com.quarevex.Blocked_Contacts;
import com.quarevex.CallLog;
import com.quarevex.ChatFragment;
import com.quarevex.Emotion;
import com.quarevex.EmotionDetail;
import com.quarevex.ForumAdd;
import com.quarevex.ForumDetail;
import com.quarevex.ForumEdit;
import com.quarevex.ForumListDetail;
import com.quarevex.Forums;
import com.quarevex.FriendList;
import com.quarevex.FriendListCarousel;
import com.quarevex.GroupChatFragment;
import com.quarevex.HomePage;
import com.quarevex.MyForums;
import com.quarevex.PeopleNearby;
import com.quarevex.ProfileEdit;
import com.quarevex.Setting;
import com.quarevex.ViewGroupProfile;
import com.quarevex.ViewPrivateProfile;
import com.quarevex.VirtualGift;
import com.google.android.gcm.GCMRegistrar;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.messages.QBMessages;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.utils.ConnectionClass;
import com.utils.Constants;
import com.utils.CustomActivity;
import com.utils.CustomFoldingLayout;
import com.utils.Functions;
import com.utils.MenuFunction;
import com.utils.MyLocation;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Menu row clicks arrive through onItemClick and go to selectFrag. Emoji grid clicks and backspace
 * go to the text fields of both chat fragments.
 */
@SuppressLint("NewApi") public class LandingPage extends CustomActivity implements AdapterView.OnItemClickListener,EmojiconGridFragment.OnEmojiconClickedListener,EmojiconsFragment.OnEmojiconBackspaceClickedListener {
	public static SharePrefs sp;
	private static Functions function;
	/**
	 * Set once when the class loads, from the AppController singleton, not per activity instance.
	 */
	public static ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	private MyLocation myLocation;
	public static CustomFoldingLayout dr;
	/**
	 * intialize fills indices 0 to 10. The row position of this array becomes the selectFrag code,
	 * so row 3 opens Forums and row 10 opens Setting.
	 */
	private String[] menuItems = new String[11];
	
	private static ListView sliding_val;
	public static RoundedImg profilePic;
	public static TextView nameProfile;
	/**
	 * Set in intialize: eachWidth is a third of the display width, so 1080 px gives 360.
	 */
	public static int screenWidth, eachWidth;
	public static Animation animation, leftoright, righttoleft,xmlAnimation,horizontalanim;
	/**
	 * current keeps the last code passed to selectFrag. lrheight is screenWidth plus 50 dp in
	 * pixels.
	 */
	public static int current, dptopixel50, dptopixel10, lrheight;
	public static CustomActivity notiActivity;
	/**
	 * End x of the leftoright translation: screenWidth minus 128 px, so 1080 gives 952.
	 */
	private int movement;
	static ConnectionClass cc;
	private Timer timer3;
	private TimerTask task3;
	/**
	 * Codes for selectFrag. Values 0 to 10 line up with the 11 menu rows because onItemClick
	 * passes the row position straight through. The larger values are picked by direct callers of
	 * selectFrag. Every value here is distinct, so each maps to one branch.
	 */
	public static int RECENT_CHAT = 0, CALL_LOG = 1, ADMIN_MESSAGE = 7, EMOTION_DETAIL = 135,CHAT_FRAGMENT=1333,NEW_FORUM=484,FORUM_EDIT=485, FRIEND_LIST = 2, ADD_NEW_GROUP = 17, GROUP_CHAT_FRAGMENT = 53, MY_FORUM = 111,VIRTUAL_GIFT=5,EMOTION=6,FORUM_DETAILS=535,FORUM_DETAIL_DATA=543,GROUP_PROFILE=440,CAROUSEL=433,PRIVATE_PROFILE=439;
	public static ChatService mBoundService = null;
	/**
	 * Set while checkNewGroup has a group check running, so a second call does not open a second
	 * dialog. onCreate clears it.
	 */
	public static boolean busyChek = false;
	private static MenuAdapter menuAdapter;
	/**
	 * isPaused follows onResume and onPause. landingPageActive is true from onCreate or onResume
	 * until onDestroy.
	 */
	public static boolean isPaused, busyBg, isBusyRecent ,landingPageActive;
	public static ArrayList<Integer[]> downloadPP = new ArrayList<Integer[]>();
	public static ArrayList<String> groupDialogId = new ArrayList<String>();
	public static CustomActivity activity;
	public static ArrayList<Integer> alreadyThisIdInFriendlist = new ArrayList<Integer>();
	/**
	 * Starts as the comma-separated list saved in sp. loadDeleted then replaces its contents with
	 * the server's list.
	 */
	public static ArrayList<String> deletedMessages = new ArrayList<String>();
	public static ArrayList<String> deletedQBMsg = new ArrayList<String>();
	public static HashMap<String,QBChatMessage> qbChatMessages = new HashMap<String, QBChatMessage>();
	public static ArrayList<String> toBeDeleted = new ArrayList<String>();

	public static ArrayList<Integer> privateUserids = new ArrayList<Integer>();
	public static HashMap<Integer, String> privateDialogid = new HashMap<Integer, String>();
	public static HashMap<Integer, Integer> unreadCount = new HashMap<Integer, Integer>();
	public static ArrayList<JSONObject> allRecentPrivateList = new ArrayList<JSONObject>();
	public static ArrayList<JSONObject> allRecentGroupList = new ArrayList<JSONObject>();
	public static ArrayList<JSONObject> allPhoneNumberMatchingUsers = new ArrayList<JSONObject>();
	public static ArrayList<String> allPhoneNumbersOfMUsers = new ArrayList<String>();
	public static ArrayList<JSONObject> beforeHistoryLoaded = new ArrayList<JSONObject>();
	/**
	 * Each element is a JSONArray row. The recent adapters are built on these same list objects,
	 * which are never reassigned, so refilling them and calling notifyHomePage updates the screen.
	 */
	public static ArrayList<JSONArray> recentPrivateSlotedList = new ArrayList<JSONArray>();
	public static ArrayList<JSONArray> recentGroupSlotedList = new ArrayList<JSONArray>();
	public static FriendListAdapter friendAdapter;
	public static boolean isFriendListLoaded = false;
	public static HashMap<String, JSONArray> chatMessage = new HashMap<String, JSONArray>();
	public static HashMap<String, List<Integer>> dialogidRowCol = new HashMap<String, List<Integer>>();
	public static HashMap<String, Integer> dialogPosition = new HashMap<String, Integer>();
	public static HashMap<String, String> dialogOccupantsMap = new HashMap<String, String>();
	public static HashMap<String, String> translatedmsg = new HashMap<String, String>();
	public static HashMap<String, Long> msgDeleteTime = new HashMap<String, Long>();
	public static ListView lv, lv2;
	public static boolean isOnetoOne = true;
	public static RecenchatAdapter recentPrivateChatAdapter;
	public static RecentGroupChatAdapter recentGroupChatAdapter;
	public static String recipients;
	static ImageLoaderFile imgFile,imgLoaderFile;
	public static boolean isHomepageLoaded=false, historyLoaded=false, recentClicked=false;
	private static ServerFunctions server;
	/**
	 * Built only when the intent's "data" extra parses as JSON. Otherwise it stays null and the
	 * first fragment gets no arguments.
	 */
	Bundle bundle;
	TextView myAddress;
	/**
	 * Read from the "nav" extra. A value above 0 opens that screen after a delay instead of the
	 * recent-chat home.
	 */
	int nav;
	String data = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window is secure from its first frame: its content is
		// kept out of screenshots and non-secure displays.
		getWindow().setFlags(LayoutParams.FLAG_SECURE,LayoutParams.FLAG_SECURE);
		super.onCreate(savedInstanceState);
		try {
			// Static fields outlive this activity object within the process, so values from an
			// earlier instance are cleared here.
			busyChek = false;
			nav = 0;
			data = null;
			isFriendListLoaded = false;
			deletedMessages.clear();
			toBeDeleted.clear();
			recentClicked = false;
			server = new ServerFunctions(LandingPage.this);
			sp = new SharePrefs(LandingPage.this);
			cc = new ConnectionClass(LandingPage.this);
			function = new Functions(LandingPage.this);
			imgFile = new ImageLoaderFile(LandingPage.this);
			function.setDefault(sp.getLang());

			landingPageActive = true;
			// activity must be set before selectFrag or checkNewGroup run, because both use it for
			// the fragment manager or the UI thread.
			ApplicationClass.activity = this;
			activity = this;
			imgLoaderFile = new ImageLoaderFile(LandingPage.this);
			// The adapters wrap the static row lists directly instead of copies.
			recentPrivateChatAdapter = new RecenchatAdapter(LandingPage.this, recentPrivateSlotedList);
			recentGroupChatAdapter = new RecentGroupChatAdapter(LandingPage.this, recentGroupSlotedList);
			setContentView(R.layout.landing);

			sliding_val = (ListView) findViewById(R.id.sliding_val);
			profilePic = (RoundedImg) findViewById(R.id.profilepic);
			nameProfile = (TextView) findViewById(R.id.textView1);
			dr = (CustomFoldingLayout) findViewById(R.id.parent);
			myAddress = (TextView) findViewById(R.id.textView1222);

			nameProfile.setText(sp.getName());
			loadImg(profilePic);
			// TextUtils.split returns an empty array for an empty string, so no saved ids gives an
			// empty list, and "a,b" gives two ids. The field gets a new ArrayList object here.
			String[] allIdsArray = TextUtils.split(sp.getDeletedMsg(), ",");
			deletedMessages = new ArrayList(Arrays.asList(allIdsArray));
			// Runs before the extras are read: it clears the shared lists and builds the menu that
			// selectFrag and onItemClick depend on.
			intialize();
			try {
				// A missing extras Bundle throws here and is caught, leaving data null.
				// Re-serializing through JSONObject means malformed JSON throws before bundle is
				// created.
				data = getIntent().getExtras().getString("data");
				if (data != null) {
					JSONObject j = new JSONObject(data);
					bundle = new Bundle();
					bundle.putString("data", j.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// getInt gives 0 for a missing key, and missing extras throw and leave nav at 0.
				// Either way the default screen opens.
				nav = getIntent().getExtras().getInt("nav");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A deep link waits 3 seconds before opening. Code 0 cannot be deep-linked this way,
			// but it is also the default.
			if (nav > 0) {
				new CountDownTimer(3000, 1000) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {

						selectFrag(nav, bundle);
					}
				}.start();
			} else {
				selectFrag(RECENT_CHAT, null);
			}
			// Only onFinish does work, so this simply runs getFriends about 5 seconds after
			// creation.
			new CountDownTimer(5000, 3000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					try {
						server.getFriends();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			// Any setup failure shows an error toast and closes the screen.
			e.printStackTrace();
			Toast.makeText(LandingPage.this, getResources().getString(R.string.unknown_error), 2000).show();
			finish();
		}
		loadDeleted();
		onlineStatus("1");
		Splash.wake(LandingPage.this);
	}

	/**
	 * Looks for "<userid>.png" in PROFILEPIC_FOLDER, so user 42 gives "42.png". It clears
	 * imgLoaderFile's cache first. A missing file or any exception shows the default usrimg
	 * drawable.
	 */
	public static void loadImg(RoundedImg profilePic) {
		try {
			File f = new File(Functions.PROFILEPIC_FOLDER, "" + sp.getUserid() + ".png");
			imgLoaderFile.clearCache();
			if (f.exists()) {
				imgLoaderFile.DisplayImage(f.getAbsolutePath(), profilePic);
			} else {
				profilePic.setImageResource(R.drawable.usrimg);
			}
		} catch (Exception e) {
			profilePic.setImageResource(R.drawable.usrimg);
		}
	}

	/**
	 * Clears Functions.photo on every navigation and closes dr before the 500 ms wait, then builds
	 * the fragment in onFinish on the main thread.
	 */
	public static void selectFrag(final int val, final Bundle bundle) {
		Functions.photo = null;
		dr.closePane();

		new CountDownTimer(500, 100) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				try {
					Fragment fr = null;

					// Set before the branches, so a code with no matching branch still updates
					// current.
					current = val;

					if (val == RECENT_CHAT) {
						fr = new HomePage();
					} else if (val == CALL_LOG) {
						fr = new CallLog();
					} else if (val == FRIEND_LIST) {
						fr = new FriendList();
					} else if (val == 3) {
						fr = new Forums();
					} else if (val == 4) {
						fr = new PeopleNearby();
					}
					else if (val==VIRTUAL_GIFT){
						fr = new VirtualGift();
					}
					else if (val==EMOTION){
						fr = new Emotion();
					}
					else if (val==ADMIN_MESSAGE){
						fr = new AdminMessage();
					}
					else if (val==8){
						fr = new ProfileEdit();
					}

					else if (val==9){
						fr = new Blocked_Contacts();
					}
					else if (val==10){
						fr = new Setting();
					}
					else if (val==CAROUSEL){
						fr = new FriendListCarousel();
					}
					else if (val==CHAT_FRAGMENT){
						fr = new ChatFragment();
					}
					else if (val==NEW_FORUM){
						fr = new ForumAdd();
					}
					else if (val==FORUM_EDIT){
						fr = new ForumEdit();
					}
					else if (val==GROUP_CHAT_FRAGMENT){
						fr = new GroupChatFragment();
					}
					else if (val==EMOTION_DETAIL){
						fr = new EmotionDetail();
					}
					else if (val==ADD_NEW_GROUP){
						fr = new Addnewgroup();
					}
					else if (val == PRIVATE_PROFILE){
						fr = new ViewPrivateProfile();
					}
					else if (val==GROUP_PROFILE){
						fr = new ViewGroupProfile();
					}
					else if (val==MY_FORUM){
						fr = new MyForums();
					}
					else if (val==FORUM_DETAILS){
						fr = new ForumListDetail();
					}
					else if (val==FORUM_DETAIL_DATA){
						fr = new ForumDetail();
					}
					// bundle may be null. A fragment then starts with no arguments.
					if (fr != null) {
						fr.setArguments(bundle);
					}

					FragmentManager fm = activity.getSupportFragmentManager();
					// A back-stack entry named after the fragment class is popped back to, with
					// flag 0 leaving that entry on top. The existing instance is shown again with
					// its old arguments, and the new fr is dropped. Example: Forums then Setting,
					// then Forums chosen again, pops Setting and returns to the first Forums.
					boolean fragmentPopped = fm.popBackStackImmediate(fr.getClass().getName(), 0);
					if (!fragmentPopped) {
						FragmentTransaction fragmentTransaction = fm.beginTransaction();
						// Chat fragments are never put on the back stack. The name lookup above
						// never finds them, so each call makes a fresh one, and back does not
						// return to them.
						if (val == GROUP_CHAT_FRAGMENT ||val==CHAT_FRAGMENT) {
						} else {
							fragmentTransaction.addToBackStack(fr.getClass().getName());
						}
						fragmentTransaction.replace(R.id.fragment_holder, fr);
						fragmentTransaction.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Opens dr when closed and closes it when open. The View parameter is not used.
	 */
	public void togglePane(View v) {
		if (dr.isOpen()) {
			dr.closePane();
		} else {
			dr.openPane();
		}
	}

	/**
	 * Pops the top back-stack entry at once. With an empty stack popBackStackImmediate just
	 * returns false.
	 */
	public static void goback(View v) {
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.popBackStackImmediate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static references tells other code that no landing screen is live.
		landingPageActive = false;
		activity = null;
		notiActivity = null;
		Splash.releaseWake();
		try {
			// If the service instance is null, the exception is caught and saving still happens
			// below.
			RecentFetchingService.instance.stopSelf(RecentFetchingService.startedId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Persists the recent rows and the deleted ids so the next onCreate and loadDeleted can
		// restore them.
		sp.setSlotedList_Private();
		sp.setSlotedList_Group();
		sp.setDeletedMsg();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open emoji panel in either chat fragment. A null static panel
		// throws and is ignored, which counts as not visible.
		boolean backHandled = false;
		try {
			if (ChatFragment.frameEmo.getVisibility() == View.VISIBLE) {
				backHandled = true;
				ChatFragment.frameEmo.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

		try {
			if (GroupChatFragment.frameEmo.getVisibility() == View.VISIBLE) {
				backHandled = true;
				GroupChatFragment.frameEmo.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		// Only when no panel was closed does back pop the fragment stack. If that leaves the stack
		// empty, the activity finishes: with only HomePage on the stack, one back press pops it
		// and then closes the screen.
		if (!backHandled) {
			try {
				super.onBackPressed();
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows act only while dr is open, so taps during its closing animation are ignored.
		if (dr.isOpen())
			selectFrag(position, null);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		try {
			EmojiconsFragment.input(ChatFragment.mSendText, emojicon);
		} catch (Exception e) {
		}
		try {
			EmojiconsFragment.input(GroupChatFragment.mSendText, emojicon);
		} catch (Exception e) {
		}
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		try {
			EmojiconsFragment.backspace(ChatFragment.mSendText);
		} catch (Exception e) {
		}
		try {
			EmojiconsFragment.backspace(GroupChatFragment.mSendText);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		notiActivity = this;
		landingPageActive = true;

		isPaused = false;
		// Starts a new timer each resume. onPause cancels the latest one through timer3.
		bgTask();

		// Location work happens only when the "Settinglocation" preference is on. If the GPS
		// provider is off, the user is asked to enable it. Otherwise each fix is checked in with
		// the server and resolved into myAddress.
		if (sp.getBooleanGeneral("Settinglocation")) {
			final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showGPSDisabledAlertToUser();
			} else {
				MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {

					@Override
					public void gotLocation(Location location) {
						server.locationCheckIn(location);
						function.getMyLocation(location.getLatitude(), location.getLongitude(), myAddress);
					}
				};

				myLocation = new MyLocation();
				myLocation.getLocation(LandingPage.this, locationResult);
			}

		}
		onlineStatus("1");    
		// GCM registration waits about 5 seconds after resume.
		new CountDownTimer(5000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				registerGCM();
			}
		}.start();
	}
	/**
	 * The dialog cannot be dismissed by touching outside it or pressing back. Enable opens the
	 * system location settings, and Cancel only closes the dialog.
	 */
	private void showGPSDisabledAlertToUser() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?").setCancelable(false)
				.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(callGPSSettingIntent);
					}
				});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alertDialogBuilder.create().show();
	} 

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// myLocation is null when no location was requested, and the exception is ignored.
			// timer3 below is handled the same way.
			myLocation.cancelTimer();
		} catch (Exception e) {
		}
		notiActivity = null;
		isPaused = true;
		// Reports offline, the counterpart of the "1" sent in onResume and by bgTask.
		onlineStatus("0");
		try {
			timer3.cancel();
		} catch (Exception e) {
		}

	}

	/**
	 * Reattaching the same adapter makes the list rebuild its rows from it.
	 */
	public static void resetMenu() {
		sliding_val.setAdapter(menuAdapter);
	}

	void intialize() {
		// Empties the shared recent and phone-match caches before any background task refills
		// them.
		privateUserids.clear();
		unreadCount.clear();
		allRecentPrivateList.clear();
		allRecentGroupList.clear();
		recentPrivateSlotedList.clear();
		recentGroupSlotedList.clear();
		allPhoneNumberMatchingUsers.clear();
		allPhoneNumbersOfMUsers.clear();
		groupDialogId.clear();
		
		menuItems[0] = getResources().getString(R.string.menu_recent);
		menuItems[1] = getResources().getString(R.string.call_log);
		menuItems[2] = getResources().getString(R.string.group_walkie_recorded);
		// Index 2 is written twice and the second value is kept, so row 2 shows the friend list,
		// matching FRIEND_LIST = 2.
		menuItems[2] = getResources().getString(R.string.menu_frd);
		menuItems[3] = getResources().getString(R.string.title_activity_forum_detail);
		menuItems[4] = getResources().getString(R.string.menu_ppl_nearby);
		menuItems[5] = getResources().getString(R.string.menu_vrtl_store);
		menuItems[6] = getResources().getString(R.string.menu_sticker);
		menuItems[7] = getResources().getString(R.string.admin_msg);
		menuItems[8] = getResources().getString(R.string.menu_my_prfl);
		menuItems[9] = getResources().getString(R.string.blocked_contacts);
		menuItems[10] = getResources().getString(R.string.menu_settings);
		
		// Row positions here are the codes onItemClick passes to selectFrag.
		menuAdapter = new MenuAdapter(LandingPage.this, menuItems);
		sliding_val.setAdapter(menuAdapter);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		dptopixel50 = Functions.dpToPx(50);
		dptopixel10 = Functions.dpToPx(10);

		// Example: width 1080 and a dpToPx(50) result of 150 give lrheight 1230, eachWidth 360 and
		// movement 952.
		lrheight = screenWidth + dptopixel50;
		eachWidth = screenWidth / 3;
		movement = screenWidth - 128;
		// Must come after movement is computed, because the translate animations keep the value
		// they are built with.
		animationObj();
		uploadProfilePic(); 
		sliding_val.setOnItemClickListener(this);
		if (sp.getFirstTime()) {
			ApplicationClass.createSession(LandingPage.this, false);
		}

		// TempService is scheduled only when it is not already running. A start time of 0 is in
		// the past, so the first alarm fires at once, then about every 50 seconds, inexactly and
		// waking the device. Request code 0 with flags 0 reuses a matching PendingIntent, and the
		// alarm replaces an earlier one for it.
		if (!MenuFunction.isMyServiceRunning(TempService.class, LandingPage.this)) {
			Intent intent = new Intent(LandingPage.this, TempService.class);
			PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
			AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0, 50000, pintent);
		}
		// The profile picture download runs about 15 seconds after setup.
		new CountDownTimer(15000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				ServerFunctions.downloadMyPP();
			}
		}.start();
		register();
	}

	// ------------------------------Animation started
	public void animationObj() {
		// These scale animations pivot at the top-left corner. xmlAnimation and animation grow
		// from half to full height, and horizontalanim grows from 70% to full width, over 300 ms
		// each.
		xmlAnimation = new ScaleAnimation(1.0f, 1.0f, 0.5f, 1.0f);
		horizontalanim = new ScaleAnimation(0.7f, 1.0f, 1.0f, 1.0f);
		animation = new ScaleAnimation(1.0f, 1.0f, 0.5f, 1.0f);
		// leftoright slides from x 4 to movement in 500 ms, and righttoleft slides back in 1000
		// ms. fillAfter keeps each one at its end position.
		leftoright = new TranslateAnimation(4f, movement, 0f, 0f);
		righttoleft = new TranslateAnimation(movement, 4f, 0f, 0f);
		animation.setDuration(300);
		xmlAnimation.setDuration(300);
		horizontalanim.setDuration(300);
		leftoright.setDuration(500);
		leftoright.setFillAfter(true);
		righttoleft.setDuration(1000);
		righttoleft.setFillAfter(true);

	}

	// -----------------------------Animation Ended

	public static void register() {
		try {
			// Runs only when a GCM id is stored. The first word of the name becomes the first
			// name, and the rest is joined with a leading and trailing space. "Alpha Beta Gamma"
			// gives "Alpha" and " Beta Gamma ", and a single word gives a last name of " ".
			if(!sp.getGCMId().equals("")){
				final JSONObject jsonData = new JSONObject();
				try {
					String[] temp = sp.getName().split(" ");
					String lName = " ";
					for (int i = 1; i < temp.length; i++) {
							lName = lName + temp[i] + " ";
					}
					jsonData.put("txt_quickblox_id", sp.getUserid());
					jsonData.put("txt_firstname", temp[0]);
					jsonData.put("txt_lastname", lName);
					jsonData.put("txt_username", sp.getEmail());
					jsonData.put("txt_phone", sp.getPhoneNumber());

					jsonData.put("txt_device_id", sp.getGCMId());
					jsonData.put("txt_device_type", "A");
					jsonData.put("txt_email", sp.getEmail());
					jsonData.put("txt_password", sp.getPassword());
					jsonData.put("txt_country_code", "+"+sp.getDefaultCountryCode());
					jsonData.put("txt_profile_pic",sp.getProfilePic());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Posts the registration, then looks up the member by the user id sent as qb. The
				// thread pool lets this run alongside other AsyncTasks instead of queuing behind
				// them.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							ConnectionClass.getJSONResponseFromPOSTURL("registration.php", jsonData.toString());
							String result = cc.connectToServerFunc("get_user_using_qbid.php?qb=" + sp.getUserid());
							int mId = -1;
							try {
								JSONObject jobj = new JSONObject(result);
								// mem_id is parsed first, so if it is missing, the location fields
								// are not saved either. A mem_id of 0 or less still saves the
								// location fields but not the local id.
								mId = Integer.parseInt(jobj.getString("mem_id"));

								sp.setCountryName(jobj.getString("country"));
								sp.setStateName(jobj.getString("state"));
								sp.setCityName(jobj.getString("city"));
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (mId > 0) {
								try {
									sp.setLocalServerId(mId);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		} catch (Exception e) {
		}
		
	}

	
	// Profile pic upload
	public void uploadProfilePic() {
		try {
			// Uploads only when the Constants flag is set and a file exists at Functions.img. The
			// QBUser carries the stored login and password for the upload call.
			if (Constants.uploadProfilePic) {
				File f = new File(Functions.img);
				if (f.exists()) {
					QBUser qbuser = new QBUser();
					qbuser.setLogin(sp.getUserName());
					qbuser.setPassword(sp.getPassword());
					ServerFunctions.uploadFile(new File(Functions.img), qbuser, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void logout(View v) {
		try {
			// Acts only after the user confirms and the chat logout succeeds. Only the no-argument
			// onSuccess does work. It clears preferences, recreates the call-log table, finishes
			// the splash screen and this activity, then wipes the app's data.
			new AlertDialog.Builder(this)
					.setMessage(activity.getResources().getString(R.string.areYouSure))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(activity.getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {

									ChatService.chatService.logout(new QBEntityCallback<QBUser>() {

										@Override
										public void onSuccess() {
											try {
												sp.logout();
												ChatService.openDb(activity);
												ChatService.db.recreateCallLog();
												ChatService.closeDb();

												try {
													Splash.activity.finish();
												} catch (Exception e) {
													e.printStackTrace();
												}
												try {
													LandingPage.this.finish();
												} catch (Exception e) {
													e.printStackTrace();
												}

												try {
													Runtime.getRuntime().exec("pm clear com.tellenex");
												} catch (Exception e) {
													e.printStackTrace();
												}
												((ActivityManager) activity.getSystemService(ACTIVITY_SERVICE))
														.clearApplicationUserData();

											} catch (Exception e) {
												e.printStackTrace();
												// A cleanup failure returns early, skipping the
												// final finish.
												return;
											}
											try {
												activity.finish();
											} catch (Exception e) {
											}
										}

										@Override
										public void onSuccess(QBUser arg0, Bundle arg1) {

										}

										@Override
										public void onError(List<String> arg0) {
										}
									});
								}
							}).setNegativeButton(activity.getResources().getString(R.string.no), null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the saved recent chat lists and loads the deleted message ids from the server
	 */

	void loadDeleted() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					// The stored value is an array of arrays, and each inner array becomes one
					// row. Parsing happens before clear, so unreadable stored data leaves the
					// current rows untouched.
					JSONArray ja1 = new JSONArray(sp.getPrivateSloted());
					recentPrivateSlotedList.clear();
					for (int i = 0; i < ja1.length(); i++) {
						recentPrivateSlotedList.add(ja1.getJSONArray(i));
					}
				} catch (Exception e) {
				}
				try {
					JSONArray ja2 = new JSONArray(sp.getGroupSloted());
					recentGroupSlotedList.clear();
					for (int i = 0; i < ja2.length(); i++) {
						recentGroupSlotedList.add(ja2.getJSONArray(i));
					}
				} catch (Exception e) {
				}

				try {
					// Refreshes the adapters with the restored rows before the slower server call.
					notifyHomePage();
					List<NameValuePair> param = new ArrayList();
					param.add(new BasicNameValuePair("list", ""));
					param.add(new BasicNameValuePair("uid", "" + sp.getUserid()));
					// The server returns a JSON array of ids. The lists are cleared only after it
					// parses, so a failed request keeps the ids loaded from sp in onCreate.
					String result = cc.connectToServerFunc_NameValue("delMsgfunction.php", param);
					JSONArray jarray = new JSONArray(result.trim());
					deletedMessages.clear();
					toBeDeleted.clear();
					for (int i = 0; i < jarray.length(); i++) {
						deletedMessages.add(jarray.getString(i));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			// Runs on the UI thread after the background work, whether or not it succeeded, so
			// RecentFetchingService starts with whatever rows were restored.
			protected void onPostExecute(Void result) {
				try {
					Intent intent = new Intent(LandingPage.this, RecentFetchingService.class);
					LandingPage.this.startService(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Adapter changes are posted to the UI thread. After onDestroy, activity is null and the
	 * exception is swallowed.
	 */
	void notifyHomePage() {
		try {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						recentGroupChatAdapter.notifyDataSetChanged();
						recentPrivateChatAdapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * The first argument is the status. The second is "1" or "0" from the "Settingonline"
	 * preference.
	 */
	void onlineStatus(String status) {
		if (sp.getBooleanGeneral("Settingonline")) {
			function.setOnlineStatus(status, "1");
		} else {
			function.setOnlineStatus(status, "0");
		}
	}

	void registerGCM() {
		Handler handler = new Handler(Looper.getMainLooper());
		// Posted to the main looper. With no stored registration id a new registration is started.
		// Otherwise the existing id is subscribed for push at once.
		handler.post(new Runnable() {

			public void run() {
				Log.e("GCMIntentService", "registerGCM");
				GCMRegistrar.checkDevice(getApplicationContext());
				GCMRegistrar.checkManifest(getApplicationContext());

				final String regId = GCMRegistrar.getRegistrationId(LandingPage.this);

				if (regId.equals("")) {
					GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
				} else {
					subscribeToPushNotifications(regId);
				}
			}
		});
	}

	public void subscribeToPushNotifications(final String registrationID) {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the device id through TelephonyManager, which needs the phone-state permission.
		// The subscription result is only logged.
		final String deviceId = telephonyManager.getDeviceId();

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				QBMessages.subscribeToPushNotificationsTask(registrationID, deviceId, QBEnvironment.PRODUCTION,
						new QBEntityCallbackImpl<ArrayList<QBSubscription>>() {
							@Override
							public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle args) {
								Log.e(Splash.TAG, "subscribed");

							}

							@Override
							public void onError(List<String> errors) {
								Log.e(Splash.TAG, "subscribed onError " + errors);
							}
						});
			}
		});
	}

	/**
	 * Timer runs the task on its own background thread, first after 1 second and then every 10
	 * seconds. It always sends status "1" with the "Settingonline" flag.
	 */
	void bgTask() {
		try {
			timer3 = new Timer();
			task3 = new TimerTask() {
				public void run() {
					try {
						if (sp.getBooleanGeneral("Settingonline")) {
							function.setOnlineStatus("1", "1");
						} else {
							function.setOnlineStatus("1", "0");
						}

					} catch (Exception e) {
					}
				}
			};
			timer3.schedule(task3, 1000, 10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Asks the user, one group at a time, to join or leave groups created by someone else
	public static void checkNewGroup(final int index){
		// Calls made while a check is running are ignored. On the UI thread, runOnUiThread runs
		// the Runnable immediately, so skipped groups recurse synchronously.
		if(!busyChek){
			busyChek = true;
			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					try{
						ChatService.openDb(activity);
						final JSONObject jobj = allRecentGroupList.get(index);
						int adminId = Integer.parseInt(jobj.getString("adminid"));
						final String dialogId = jobj.getString("dialog_id");
						int curCount = ChatService.db.isGroupConfirmed(dialogId);
						// Prompts only for groups whose admin is someone else and that
						// isGroupConfirmed reports as 0. Own or already answered groups move
						// straight on to index + 1.
						if (adminId != sp.getUserid() && curCount == 0) {
							String groupNoti = activity.getResources().getString(R.string.group_confirm);
							String confirmGroupStr = activity.getResources().getString(R.string.accept_group)+jobj.getString("name");
							new AlertDialog.Builder(activity).setTitle(groupNoti).setMessage(confirmGroupStr)
							.setPositiveButton(activity.getResources().getString(R.string.join), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Join records "1" and continues with the next group. Leave
									// records "0", closes the database, removes the group and ends
									// the walk. Example: with three groups where group 0 is the
									// user's own and group 1 is unconfirmed, the walk skips 0,
									// asks about 1, and goes on to 2 only after Join.
									ChatService.db.insertConfirmGroup(dialogId, "1");
									busyChek = false;
									checkNewGroup(index+1);
								}
							}).setNegativeButton(activity.getResources().getString(R.string.leave), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ChatService.db.insertConfirmGroup(dialogId, "0");
									ChatService.closeDb();
									busyChek = false;
									ViewGroupProfile.removeGroup(activity,dialogId);
								}
							}).show();
						} else{
							busyChek = false;
							checkNewGroup(index+1);
							ChatService.closeDb();
						}
					}catch (Exception e){
						// past the last group: the database is closed and the check is free for the next list
						ChatService.closeDb();
						busyChek = false;
						e.printStackTrace();
					}
				}});
		}
	}
}
