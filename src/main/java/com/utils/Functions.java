/*
 * Gathers the static state and helpers that chat screens, services and receivers share. init
 * derives every storage path from the external files dir, falling back to internal storage, and
 * resets the prefs and the lazily built chat database. It runs from the static block when
 * AppController exists, and again whenever a constructor sees a new application context. Chat rows
 * live in LandingPage.chatMessage, a map from dialog id to JSONArray locked by synchronizing on
 * the map. Each change is followed by persist, which saves the whole array, and refreshChatlist,
 * which copies visible rows into the open fragment on the main thread.
 */
package com.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.quarevex.ChatFragment;
import com.quarevex.GroupChatFragment;
import com.quarevex.PeopleNearby;
import com.quarevex.ViewPrivateProfile;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.raltevo.lib.android.Translator;
import com.tellenex.ChatService;
import com.tellenex.ForwardMessage;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.tellenex.RecentFetchingService;
import com.tellenex.Splash;
import com.tellenex.calling.AudioCallingOutgoing;
import com.tellenex.calling.VideoCallingOutgoing;
import com.tellenex.receiver.PhoneCallStateListener;
import com.volley.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide helpers: storage folders, toasts and the shared progress dialog, the local chat store
 * (LandingPage.chatMessage), self-destructing messages, presence, device and date utilities.
 */
public class Functions {
	/**
	 * parentDir and PROFILEPIC_FOLDER end with a separator and the other folders do not, so
	 * callers join those others with new File(dir, name). img is a file path, not a folder.
	 */
	public static String parentDir, PROFILEPIC_FOLDER, tellenex, images, audio, videos, emotion_dir, gift_dir, img;
	public static String tempImg = "temp_img.png";
	public static Uri videourl;
	public static Bitmap photo;
	public static final String MIME_IMG = "image/png", TYPE_PROFILEPIC = "profile_pic";

	/**
	 * Anything posted here runs on the main thread. The same handler carries the verification
	 * timeout, the debounced recents fetch and the self-destruct dismissals, so removeCallbacks on
	 * it cancels them.
	 */
	private static final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * The single visible spinner. It is only read and written inside Runnables posted through
	 * onUi.
	 */
	private static Dialog progress;
	private static Context appCtx;
	private static SharePrefs prefs;
	private static Data_baseActivity chatDb;
	private static Translator translator;
	/**
	 * Keys of translations in flight: translate_msg skips a request when add returns false.
	 */
	private static final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Non-null exactly while a phone verification waits. It is volatile because it is set on the
	 * calling thread and cleared from the main thread or from the background request through
	 * verificationFailed.
	 */
	private static volatile Runnable verifyTimeout;

	Context context;
	SharePrefs sp;

	static {
		// Sets the paths at class load when the application object already exists; otherwise the
		// first constructor given a usable context does it.
		if (AppController.getInstance() != null)
			init(AppController.getInstance());
	}

	public Functions(Context ctx) {
		// A null ctx falls back to LandingPage.activity; if that is also null, init is skipped and
		// the statics keep their previous values.
		context = ctx != null ? ctx : LandingPage.activity;
		sp = new SharePrefs(context);
		// init reruns only when the application context differs from the stored one, so repeated
		// construction does not redo the folder creation.
		if (context != null && appCtx != context.getApplicationContext())
			init(context.getApplicationContext());
	}

	/** The app folders (external files dir, as the app's own storage), created once. */
	static void init(Context app) {
		appCtx = app;
		// Dropping chatDb makes db() rebuild it on the new context at next use.
		chatDb = null;
		prefs = new SharePrefs(app);
		File root = app.getExternalFilesDir(null);
		// getExternalFilesDir gives null when shared storage is unavailable; the internal files
		// dir keeps all the paths usable then.
		if (root == null)
			root = app.getFilesDir();
		parentDir = root.getAbsolutePath() + File.separator;
		PROFILEPIC_FOLDER = parentDir + "profile_pic" + File.separator;
		tellenex = parentDir + "tellenex";
		images = parentDir + "images";
		audio = parentDir + "audio";
		videos = parentDir + "videos";
		emotion_dir = parentDir + "emoticons";
		gift_dir = parentDir + "gifts";
		img = parentDir + "pp.png";
		for (String d : new String[] { PROFILEPIC_FOLDER, tellenex, images, audio, videos, emotion_dir, gift_dir })
			new File(d).mkdirs();
		// The fixed capture target for video: videos/video.mp4.
		videourl = Uri.fromFile(new File(videos, "video.mp4"));
	}

	static SharePrefs prefs() {
		// Falls back to LandingPage.activity when init has not run yet.
		if (prefs == null)
			prefs = new SharePrefs(LandingPage.activity);
		return prefs;
	}

	static void onUi(Runnable r) {
		// Lets background code touch views and dialogs; the Runnable runs later, not before this
		// returns.
		ui.post(r);
	}

	static void inBackground(Runnable r) {
		// Shares the AsyncTask pool, so these jobs may run in parallel with each other and with
		// other pool tasks.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
	}

	// ---------------------------------------------------------------- UI feedback and dialogs

	public void showToast(final int resId) {
		// Posted to the main thread so background jobs can call it directly.
		onUi(new Runnable() {
			public void run() {
				try {
					Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void showDialog() {
		showDialogActivity(context instanceof Activity ? (Activity) context : LandingPage.activity);
	}

	/** One modal spinner at a time, kept in a static so the static dismissers close it from any thread. */
	public void showDialogActivity(final Activity activity) {
		onUi(new Runnable() {
			public void run() {
				try {
					// Closing first keeps at most one spinner: a second showDialog replaces the
					// first rather than stacking on it.
					closeProgress();
					ProgressDialog d = new ProgressDialog(activity);
					// Back cannot dismiss it, so every path that shows it must reach dismissDialog
					// or dismissSmsDialog.
					d.setCancelable(false);
					d.show();
					progress = d;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	static void closeProgress() {
		try {
			if (progress != null)
				progress.dismiss();
		} catch (Exception e) {
		}
		// Cleared even when dismiss threw, for instance for a window already gone, so the old
		// dialog is not tried again.
		progress = null;
	}

	public static void dismissDialog() {
		// Posted so it runs after any showDialogActivity already queued, closing that one rather
		// than missing it.
		onUi(new Runnable() {
			public void run() {
				closeProgress();
			}
		});
	}

	/** True while a phone verification waits for its call. */
	public static boolean isVerifying() {
		// Cleared by dismissSmsDialog on success or by verificationFailed; PhoneCallStateListener
		// ignores rings while this is false.
		return verifyTimeout != null;
	}

	/** Closes the spinner that waits for the phone verification (it is the showDialog one) and ends that wait. */
	public static void dismissSmsDialog() {
		// Cancelling the queued timeout before clearing the field stops verificationFailed from
		// firing after a ring has already succeeded.
		if (verifyTimeout != null)
			ui.removeCallbacks(verifyTimeout);
		verifyTimeout = null;
		dismissDialog();
	}

	public void showUnableToConnect() {
		// A toast only; it does not close the spinner.
		showToast(R.string.unable_to_connect);
	}

	/** Loads a local file or an http(s) url (placeholder *.example hosts go to the local image server) into a view. */
	static void loadImage(final ImageView view, String pathOrUrl, final int fallback) {
		try {
			// Only strings starting with "http" take the network path. Anything else is treated as
			// a file path and decoded twice: first for bounds only, then with a power-of-two
			// sample size against the screen size.
			if (pathOrUrl.startsWith("http")) {
				Uri u = Uri.parse(pathOrUrl);
				if (u.getHost() != null && u.getHost().endsWith(".example"))
					pathOrUrl = ConnectionClass.IMG_URL + u.getPath().replaceFirst("^/", "");
				// Volley's listener shows fallback both while loading and on error.
				AppController.getInstance().getImageLoader().get(pathOrUrl, ImageLoader.getImageListener(view, fallback, fallback));
			} else {
				int[] s = getScreenSize(view.getContext());
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathOrUrl, o);
				o.inSampleSize = calculateInSampleSize(o, s[0], s[1]);
				o.inJustDecodeBounds = false;
				Bitmap b = BitmapFactory.decodeFile(pathOrUrl, o);
				if (b != null)
					view.setImageBitmap(b);
				else
					view.setImageResource(fallback);
			}
		} catch (Exception e) {
			// Any failure, including a null path (startsWith throws), shows the fallback instead.
			view.setImageResource(fallback);
		}
	}

	public static void screenName(Activity activity, final String name, final String imageUrl, final TextView nameView, final ImageView picView) {
		onUi(new Runnable() {
			public void run() {
				if (nameView != null && name != null)
					nameView.setText(name);
				// A null or empty url leaves the current picture in place rather than showing the
				// default one.
				if (picView != null && imageUrl != null && !imageUrl.equals(""))
					loadImage(picView, imageUrl, R.drawable.usrimg);
			}
		});
	}

	/** A menu dialog in the app's style (dialog_recent_actions: opt1..opt3) with the given labels. */
	static Dialog menuDialog(Activity activity, CharSequence[] labels, final View.OnClickListener[] actions) {
		// labels and actions must each hold at least three entries; only the first three are used,
		// against opt1..opt3 of the layout.
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialog_recent_actions);
		dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
		int[] ids = { R.id.opt1, R.id.opt2, R.id.opt3 };
		for (int i = 0; i < ids.length; i++) {
			TextView t = (TextView) dialog.findViewById(ids[i]);
			t.setText(labels[i]);
			final View.OnClickListener a = actions[i];
			// The menu is dismissed before the action runs, so an action that opens a dialog or
			// activity does so over a closed menu. A failed dismiss does not stop the action.
			t.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
					a.onClick(v);
				}
			});
		}
		// The dialog is shown through MenuFunction.showDialogAnimation rather than dialog.show()
		// here.
		new MenuFunction(activity, null, null, dialog).showDialogAnimation();
		return dialog;
	}

	/** Contact actions: chat (ServerFunctions.checkDialogAndMove), audio call, video call. */
	public static void showOptions(final Activity activity, final String userid, final String name, final String isGroup, final String dialogId) {
		// A null name becomes empty, because String.replace throws when given a null replacement.
		String n = name == null ? "" : name;
		Resources r = activity.getResources();
		menuDialog(activity, new CharSequence[] { r.getString(R.string.fn_chat), r.getString(R.string.on_outgoing_audio_call).replace("[USER]", n),
				r.getString(R.string.on_outgoing_video_call).replace("[USER]", n) }, new View.OnClickListener[] { new View.OnClickListener() {
			public void onClick(View v) {
				new ServerFunctions(activity).checkDialogAndMove(userid, isGroup, dialogId);
			}
		}, call(activity, AudioCallingOutgoing.class, userid, name, isGroup, dialogId), call(activity, VideoCallingOutgoing.class, userid, name, isGroup, dialogId) });
	}

	/**
	 * Both call options share this builder; only the target screen differs.
	 */
	static View.OnClickListener call(final Activity activity, final Class<?> screen, final String userid, final String name, final String isGroup, final String dialogId) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, screen);
				// With CLEAR_TOP, an instance of the call screen already in the task comes back
				// and the activities above it are closed.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("callto", userid);
				intent.putExtra("callname", name);
				intent.putExtra("dialogid", dialogId);
				// Sent as a boolean: only the string "1" means a group.
				intent.putExtra("isgroup", "1".equals(isGroup));
				activity.startActivity(intent);
			}
		};
	}

	/** Full-screen viewer; a self-destructing picture closes itself when its time is up. */
	public void showImage(String pathOrUrl, boolean isLocal, String msgid, int destructSecs, String dialogId) {
		final Dialog d = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.setContentView(iv);
		loadImage(iv, pathOrUrl, R.drawable.missingimg);
		d.show();
		// The delay is the remaining time, not the full time. With a 10 s destruct whose countdown
		// began 7 s ago, the viewer closes after 3 s. If the countdown has not started, it stays
		// open for the full 10 s.
		if (destructSecs > 0) {
			ui.postDelayed(new Runnable() {
				public void run() {
					try {
						d.dismiss();
					} catch (Exception e) {
					}
				}
			}, timeLeft(String.valueOf(destructSecs), msgid, "") * 1000);
		}
	}

	/** Long-press menu of a chat bubble: copy, forward (ForwardMessage), delete (ServerFunctions.deleteMessageFromQB). */
	public void copyShareDelete(final Activity activity, final JSONObject msgRow, boolean isMine, boolean isPrivate) {
		menuDialog(activity, new CharSequence[] { activity.getString(android.R.string.copy), activity.getString(R.string.fn_forward), activity.getString(R.string.delete) },
				new View.OnClickListener[] { new View.OnClickListener() {
					public void onClick(View v) {
						ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						// Copies only the row's "msg" text, so for an attachment the url in
						// key_property is not copied.
						cm.setPrimaryClip(ClipData.newPlainText("msg", msgRow.optString("msg")));
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						ForwardMessage.jobjIncoming = msgRow;
						activity.startActivity(new Intent(activity, ForwardMessage.class));
					}
				}, new View.OnClickListener() {
					public void onClick(View v) {
						// Deletion goes by the row's "msid".
						new ServerFunctions(activity).deleteMessageFromQB(msgRow.optString("msid"));
					}
				} });
	}

	public static void beginChrono(Context context, Chronometer chrono) {
		// The base is the current elapsed time, so the display starts from zero.
		chrono.setBase(SystemClock.elapsedRealtime());
		chrono.start();
	}

	/** Sizes the local camera preview for the current orientation. */
	public static void setLocalVidSize(Activity activity) {
		try {
			View v = ChatService.localVideoView;
			int[] s = getScreenSize(activity);
			// The preview is a fifth of the width in landscape and a third in portrait, at 4:3 or
			// 3:4. A 1080x1920 portrait screen gives 1080/3 = 360 wide and 360*4/3 = 480 high.
			boolean land = s[0] > s[1];
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width = s[0] / (land ? 5 : 3);
			lp.height = land ? lp.width * 3 / 4 : lp.width * 4 / 3;
			v.setLayoutParams(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- device and system

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		// No connectivity service or no active network counts as offline.
		return ni != null && ni.isConnected();
	}

	public static String getDeviceId(Context context) {
		String id = null;
		try {
			// getDeviceId can throw without the phone permission or return null. ANDROID_ID is
			// used then, and "" when both are missing.
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		if (id == null)
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static int[] getScreenSize(Context context) {
		// Raw display pixels of the current configuration, so width and height swap with the
		// orientation.
		android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static int dpToPx(int dp) {
		// Uses the system display metrics, not those of any app context.
		return dpToPixels(dp, Resources.getSystem());
	}

	public static int dpToPixels(int dp, Resources r) {
		// Rounded to the nearest pixel: at density 1.5, 3 dp is 4.5 and becomes 5 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
	}

	/** Applies the app language (SharePrefs codes; "vn" is Vietnamese, "vi"). */
	public void setDefault(String lang) {
		// Codes other than "vn" are passed to Locale unchanged.
		Locale locale = new Locale("vn".equals(lang) ? "vi" : lang);
		Locale.setDefault(locale);
		// Both the given context's resources and the application's resources are updated, so
		// strings read through either use the new locale.
		for (Resources r : new Resources[] { context.getResources(), context.getApplicationContext().getResources() }) {
			Configuration c = new Configuration(r.getConfiguration());
			c.setLocale(locale);
			r.updateConfiguration(c, r.getDisplayMetrics());
		}
	}

	/** Binds the seek bar to the media volume (tones and playback) and remembers the choice. */
	public void setVolume(SeekBar bar) {
		final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		bar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		bar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
				if (fromUser) {
					// Flag 0 changes the level without showing the system volume panel or playing
					// a sound.
					am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
					// Only user drags are stored; programmatic progress changes are ignored.
					sp.setVolume(progress);
				}
			}

			public void onStartTrackingTouch(SeekBar s) {
			}

			public void onStopTrackingTouch(SeekBar s) {
			}
		});
	}

	public void setMaxVolume() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Raises both music and voice-call streams to their maximum, without the system panel.
		for (int stream : new int[] { AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL })
			am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0);
	}

	public void updateBadgeCount(int count) {
		try {
			// Launcher badge support varies by device, so failures are only logged.
			ShortcutBadger.with(context.getApplicationContext()).count(count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Adds a device contact unless the number is already known. The extra fields are unused. */
	public static void addnewContact(Context context, String name, String phone, String email, String company, String title, String note, String website) {
		Cursor c = null;
		try {
			// PhoneLookup matches the number in any stored format. Any hit ends the method without
			// adding anything.
			c = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)), null, null, null, null);
			if (c != null && c.getCount() > 0)
				return;
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Null account type and name put the contact in the device's local account. The two
			// Data inserts refer back to this raw contact by operation index 0.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
			// The three inserts go in a single applyBatch call, in list order.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
	}

	/** Dial code (digits only) of the SIM or network country, "" when unknown. */
	public String getCountryCode() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The SIM country comes first; the network country is used only when the SIM gives
			// none.
			String iso = tm.getSimCountryIso();
			if (TextUtils.isEmpty(iso))
				iso = tm.getNetworkCountryIso();
			return getCountryDialCode(iso);
		} catch (Exception e) {
			return "";
		}
	}

	private static final String DIAL = "AD376AE971AF93AG1AI1AL355AM374AO244AR54AS1AT43AU61AW297AX358AZ994BA387BB1BD880BE32BF226BG359BH973BI257BJ229"
			+ "BL590BM1BN673BO591BQ599BR55BS1BT975BW267BY375BZ501CA1CC61CD243CF236CG242CH41CI225CK682CL56CM237CN86CO57CR506CU53CV238CW599CX61"
			+ "CY357CZ420DE49DJ253DK45DM1DO1DZ213EC593EE372EG20EH212ER291ES34ET251FI358FJ679FK500FM691FO298FR33GA241GB44GD1GE995GF594GG44GH233"
			+ "GI350GL299GM220GN224GP590GQ240GR30GT502GU1GW245GY592HK852HN504HR385HT509HU36ID62IE353IL972IM44IN91IO246IQ964IR98IS354IT39JE44JM1"
			+ "JO962JP81KE254KG996KH855KI686KM269KN1KP850KR82KW965KY1KZ7LA856LB961LC1LI423LK94LR231LS266LT370LU352LV371LY218MA212MC377MD373ME382"
			+ "MF590MG261MH692MK389ML223MM95MN976MO853MP1MQ596MR222MS1MT356MU230MV960MW265MX52MY60MZ258NA264NC687NE227NF672NG234NI505NL31NO47"
			+ "NP977NR674NU683NZ64OM968PA507PE51PF689PG675PH63PK92PL48PM508PR1PS970PT351PW680PY595QA974RE262RO40RS381RU7RW250SA966SB677SC248"
			+ "SD249SE46SG65SH290SI386SJ47SK421SL232SM378SN221SO252SR597SS211ST239SV503SX1SY963SZ268TC1TD235TG228TH66TJ992TK690TL670TM993TN216"
			+ "TO676TR90TT1TV688TW886TZ255UA380UG256US1UY598UZ998VA39VC1VE58VG1VI1VN84VU678WF681WS685XK383YE967YT262ZA27ZM260ZW263";

	/** ISO country code ("ZA") to its dial code ("27"); a dial code passes through; "" when unknown. */
	public String getCountryDialCode(String iso2) {
		if (iso2 == null)
			return "";
		iso2 = iso2.trim().toUpperCase(Locale.US);
		// Input that is already a dial code, with or without a plus, comes back without the plus:
		// "+44" gives "44".
		if (iso2.matches("\\+?\\d+"))
			return iso2.replace("+", "");
		// DIAL is two capital letters followed by digits, repeated. The regex walks it in order
		// and returns the digits of the first pair equal to the input. The pattern is compiled on
		// every call.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Z]{2})(\\d+)").matcher(DIAL);
		while (m.find())
			if (m.group(1).equals(iso2))
				return m.group(2);
		return "";
	}

	public String getCountryName(String iso2) {
		// The display name is in the default locale's language.
		return new Locale("", iso2).getDisplayCountry();
	}

	public static void sendError(Context context, String error) {
		// Only writes to the log, under Splash.TAG; nothing is sent anywhere.
		Log.e(Splash.TAG, error);
	}

	// ---------------------------------------------------------------- validation, time and text

	public static boolean validateEmail(String email) {
		// Surrounding spaces are ignored; null is invalid.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/** Unix seconds, the unit of QuickBlox date_sent. */
	public static long getTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	static long millis(String dated) {
		long t = Long.parseLong(dated.trim());
		// Values under 10^11 are taken as seconds and multiplied by 1000, so 86400 becomes
		// 86400000 ms. Larger values are taken as milliseconds already. This lets both seconds
		// from getTimeStamp and milliseconds from the call log go through the date formatters.
		return t < 100000000000L ? t * 1000 : t;
	}

	/** Bubble time: the hour for today, else day and hour. */
	public static String getDate(String dated) {
		try {
			long t = millis(dated);
			// A non-numeric or null input gives "" rather than throwing.
			return new SimpleDateFormat(DateUtils.isToday(t) ? "HH:mm" : "dd MMM, HH:mm", Locale.getDefault()).format(new Date(t));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDateMiscall(String dated) {
		try {
			return new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(millis(dated)));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getTimeDifference(Date date) {
		// Minute resolution with abbreviated units, for example "5 min. ago", in the default
		// locale.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	public static String getTimeDifferenceFullWord(Context context, Date date) {
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/** Missed-call lines name both people; the own name becomes "You". */
	public String replaceYou(String msg) {
		String me = sp.getName();
		// Every occurrence of the own name is replaced, including inside longer words. An empty
		// stored name leaves the text unchanged.
		return TextUtils.isEmpty(me) ? msg : msg.replace(me, context.getString(R.string.you));
	}

	/** Distance in km. */
	public static float calculateDistance(double lat1, double lng1, double lat2, double lng2) {
		float[] r = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, r);
		// distanceBetween gives metres, so 2500 m becomes 2.5.
		return r[0] / 1000f;
	}

	// ---------------------------------------------------------------- files and images

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// For a 4000x3000 image and a 1000x1000 request, the halves are 2000 and 1500. A size of 1
		// passes, so it doubles to 2. At 2, 1500/2 = 750 < 1000, so the loop stops and returns 2,
		// decoding to 2000x1500, which still covers the request.
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2, halfWidth = options.outWidth / 2;
			while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** Writes the current picture (photo) as PNG to dirPath/fileName. */
	public void writeBmpToFile(String fileName, String dirPath) {
		try {
			File dir = new File(dirPath);
			dir.mkdirs();
			OutputStream out = new FileOutputStream(new File(dir, fileName));
			// photo must be set first. A null photo throws and is only logged, leaving an empty
			// file behind because the stream was already opened.
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void save(InputStream in, File f) {
		try {
			// Failures, including a parent that cannot be created, are only logged, so callers get
			// no result to check.
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			ConnectionClass.copy(in, out);
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A downloaded profile picture: PROFILEPIC_FOLDER/fileName. */
	public void saveInputStream(InputStream in, String type, String mime, String fileName) {
		save(in, new File(PROFILEPIC_FOLDER, fileName));
		// Only the own picture, named after the own user id with ".png", redraws the landing-page
		// avatar.
		if (fileName.equals(prefs().getUserid() + ".png") && LandingPage.profilePic != null)
			onUi(new Runnable() {
				public void run() {
					LandingPage.loadImg(LandingPage.profilePic);
				}
			});
	}

	/** A downloaded attachment, named as ServerFunctions.getSavingPath gives (msgid plus extension). */
	public void saveStream(InputStream in, String url, String msgid, String mime) {
		File f = new File(ServerFunctions.getSavingPath(url, msgid));
		// When getSavingPath points outside the tellenex folder, the file is saved as
		// tellenex/msgid with no extension, which getFilePath still finds through its exact-name
		// check.
		if (!f.getParentFile().equals(new File(tellenex)))
			f = new File(tellenex, msgid);
		save(in, f);
	}

	/** The local copy of an attachment: the sender's tellenex/msgid, or a downloaded tellenex/msgid.ext. */
	public static File getFilePath(String mimeType, String msgid) {
		File f = new File(tellenex, msgid);
		// The exact name wins. Otherwise the folder is scanned for msgid followed by a dot, and
		// the first match in listing order is returned. With no match, the exact-name path is
		// returned even though no file exists, so callers must check exists().
		File[] all = f.exists() ? null : new File(tellenex).listFiles();
		if (all != null)
			for (File x : all)
				if (x.getName().startsWith(msgid + "."))
					return x;
		return f;
	}

	// ---------------------------------------------------------------- chat store and recent lists

	static Data_baseActivity db() {
		// Built on first use from appCtx; init resets it when the application context changes.
		if (chatDb == null)
			chatDb = new Data_baseActivity(appCtx);
		return chatDb;
	}

	static String openDialog(boolean isPrivate) {
		// Which chat is open is read from the fragments' statics; any other dialog id counts as
		// not on screen.
		return isPrivate ? ChatFragment.dialogId : GroupChatFragment.groupid;
	}

	/** Stores a message (sent, or received from ChatService) in memory and in the DB, then refreshes the open chat. */
	public static void newChatMessage(Context context, String msgId, String body, String dated, String type, String callto, String delStatus, String mimeType,
			String property, String disp, String destructSecs, String dialogId, String senderId, String senderName, boolean isPrivate, String recipients,
			QBChatMessage msg, boolean flag, String neutral) {
		try {
			// The sender id is stored twice (user and uidval). neutralmsg and destruct default to
			// "0" and key_property to "".
			JSONObject row = new JSONObject();
			row.put("msid", msgId).put("msg", body).put("dated", dated).put("type", type).put("user", senderId).put("neutralmsg", neutral == null ? "0" : neutral)
					.put("isdeli", delStatus).put("mimeval", mimeType).put("key_property", property == null ? "" : property).put("readed", disp)
					.put("destruct", destructSecs == null ? "0" : destructSecs).put("uidval", senderId).put("name", senderName);
			if (msg != null) {
				if (msg.getProperty("downloadedurl") != null)
					row.put("downloadedurl", msg.getProperty("downloadedurl"));
				// The original message object is kept by msgId for later use through
				// qbChatMessages.
				LandingPage.qbChatMessages.put(msgId, msg);
			}
			synchronized (LandingPage.chatMessage) {
				JSONArray rows = LandingPage.chatMessage.get(dialogId);
				if (rows == null)
					LandingPage.chatMessage.put(dialogId, rows = new JSONArray());
				// A msgId already stored leaves the list as it is and returns before persist,
				// refresh or the recents fetch.
				for (int i = 0; i < rows.length(); i++)
					if (msgId.equals(rows.getJSONObject(i).optString("msid")))
						return;
				rows.put(row);
				// While history for the open dialog is still loading, the row is also added to
				// beforeHistoryLoaded.
				if (!LandingPage.historyLoaded && dialogId.equals(openDialog(isPrivate)))
					LandingPage.beforeHistoryLoaded.add(row);
			}
			// persist and refreshChatlist run outside the lock; each takes it again for itself.
			persist(dialogId);
			refreshChatlist(context, isPrivate, dialogId);
			// a chat the recent lists don't hold yet, or news for a chat that is not open (ChatService's test for a notification)
			if (!LandingPage.dialogOccupantsMap.containsKey(dialogId)
					|| (Data_baseActivity.TYPE_RCV.equals(type) && !callto.equals(isPrivate ? String.valueOf(ChatFragment.friendId) : GroupChatFragment.roomid)))
				fetchRecents(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Rebuilds the recent lists, unread counts and saved rooms from the backend, as LandingPage does at start, after the delay: news that comes together is fetched once. */
	public static void fetchRecents(long delayMillis) {
		// Removing then reposting collapses bursts: three messages 200 ms apart with a 1000 ms
		// delay start RecentFetchingService once, 1000 ms after the last one.
		ui.removeCallbacks(recentFetch);
		ui.postDelayed(recentFetch, delayMillis);
	}

	private static final Runnable recentFetch = new Runnable() {
		public void run() {
			// Skipped when no landing page exists; the request is not kept for later.
			if (LandingPage.activity != null)
				LandingPage.activity.startService(new Intent(LandingPage.activity, RecentFetchingService.class));
		}
	};

	static void persist(String dialogId) {
		try {
			synchronized (LandingPage.chatMessage) {
				// Writes the whole array on each call, so a save costs more as the chat grows. A
				// dialog with no array throws here and is only logged.
				db().saveChat(dialogId, LandingPage.chatMessage.get(dialogId).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** ServerFunctions.getTypeNProperty plus, as last element, the notification text. */
	public static String[] getTypeAndProp(Context context, QBChatMessage msg) {
		ServerFunctions server = ChatService.server != null ? ChatService.server : new ServerFunctions(context);
		String[] t = server.getTypeNProperty(msg, true);
		// The copy is one element longer. The last slot holds the body, or the first type element
		// when the body is empty.
		String[] r = Arrays.copyOf(t, t.length + 1);
		r[t.length] = TextUtils.isEmpty(msg.getBody()) ? t[0] : msg.getBody();
		return r;
	}

	/** The push payload GCMIntentService reads (Uri-encoded JSON). */
	public static String getMessageString(Context context, QBChatMessage msg, boolean isPrivate) {
		try {
			SharePrefs sp = new SharePrefs(context);
			String[] t = getTypeAndProp(context, msg);
			JSONObject j = new JSONObject();
			// badgecount is "1" on every push. For a group, name becomes "groupname:own name", and
			// the room fields are added.
			j.put("msg_push", "1").put("userid", String.valueOf(sp.getUserid())).put("msgid", msg.getId()).put("msg", t[t.length - 1])
					.put("dialog_id", msg.getDialogId()).put("badgecount", "1");
			if (isPrivate)
				j.put("name", sp.getName());
			else
				j.put("name", msg.getProperty("groupname") + ":" + sp.getName()).put("is_group", "1").put("roomid", msg.getProperty("roomid"))
						.put("groupname", msg.getProperty("groupname")).put("occupants_ids", msg.getProperty("occupants_ids"));
			// The JSON is percent-encoded so it travels as a single string; the reader must decode
			// it.
			return Uri.encode(j.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** After upload the stored row points to the public url (the file itself stays in tellenex/msgid). */
	public static void updateAttachmentProperty(Context context, String dialogId, String publicUrl, String msgId, boolean isPrivate, QBChatMessage msg) {
		try {
			synchronized (LandingPage.chatMessage) {
				JSONArray rows = LandingPage.chatMessage.get(dialogId);
				// Every row with that msgId gets the url; the loop does not stop at the first
				// match.
				for (int i = 0; rows != null && i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					if (msgId.equals(row.optString("msid"))) {
						row.put("key_property", publicUrl);
						// msg must not be null. A null one throws after the first match's
						// key_property has changed in memory, and then persist and refresh are
						// skipped.
						if (msg.getProperty("downloadedurl") != null)
							row.put("downloadedurl", msg.getProperty("downloadedurl"));
					}
				}
			}
			LandingPage.qbChatMessages.put(msgId, msg);
			persist(dialogId);
			refreshChatlist(context, isPrivate, dialogId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static boolean hidden(JSONObject row) {
		String id = row.optString("msid");
		// Rows deleted on the server are hidden on both sides. Local deletions, pending deletions
		// and expiry hide only received rows, so the own sent copies stay visible.
		if (LandingPage.deletedQBMsg.contains(id))
			return true;
		return Data_baseActivity.TYPE_RCV.equals(row.optString("type"))
				&& (LandingPage.deletedMessages.contains(id) || LandingPage.toBeDeleted.contains(id) || isMsgExpired(row.optString("destruct"), id, ""));
	}

	/** Rebuilds the open chat's list from LandingPage.chatMessage (without deleted or expired rows) and redraws it. */
	public static void refreshChatlist(Context context, final boolean isPrivate, String dialogId) {
		// Nothing happens unless this dialog is the one open in the matching fragment.
		if (dialogId == null || !dialogId.equals(openDialog(isPrivate)))
			return;
		final ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
		try {
			synchronized (LandingPage.chatMessage) {
				JSONArray all = LandingPage.chatMessage.get(dialogId);
				for (int i = 0; all != null && i < all.length(); i++) {
					JSONObject row = all.getJSONObject(i);
					if (hidden(row))
						continue;
					if (Data_baseActivity.TYPE_SENT.equals(row.optString("type")))
						row.put("isdeli", prefs().getIsRead(row.optString("msid")));
					rows.add(row);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		onUi(new Runnable() {
			public void run() {
				try {
					ArrayList<JSONObject> list = isPrivate ? ChatFragment.chatList : GroupChatFragment.chatList;
					// The list scrolls to the bottom only when the rebuild added rows; a rebuild
					// after deletions keeps the scroll position.
					boolean grew = rows.size() > list.size();
					list.clear();
					list.addAll(rows);
					((BaseAdapter) (isPrivate ? ChatFragment.adapter : GroupChatFragment.adapter)).notifyDataSetChanged();
					if (grew)
						(isPrivate ? ChatFragment.lv : GroupChatFragment.lv).setSelection(rows.size() - 1);
				} catch (Exception e) {
				}
			}
		});
	}

	/** Home-screen rows: 3 items, then 4, then 5 per row; also maps each dialog to its [row, col]. */
	public static void recentListCreation(ArrayList<JSONObject> list, final boolean isPrivate) {
		final ArrayList<JSONArray> slots = new ArrayList<JSONArray>();
		JSONArray current = null;
		// Iterates a copy, so the caller's list may change meanwhile. Null or empty objects are
		// skipped and take no slot.
		for (JSONObject o : new ArrayList<JSONObject>(list)) {
			if (o == null || o.length() == 0)
				continue;
			int row = slots.size() - 1;
			// Capacity by row index is 3 for row 0, 4 for row 1 and 5 for each later row. Twelve
			// entries give rows of 3, 4 and 5, and the twelfth is mapped to [2, 4].
			if (current == null || current.length() == (row == 0 ? 3 : row == 1 ? 4 : 5)) {
				slots.add(current = new JSONArray());
				row++;
			}
			current.put(o);
			// This map is filled right away on the calling thread, while the slot lists are
			// swapped later on the main thread, so for a short time the two can disagree.
			LandingPage.dialogidRowCol.put(o.optString("dialog_id"), Arrays.asList(row, current.length() - 1));
		}
		onUi(new Runnable() {
			public void run() {
				try {
					ArrayList<JSONArray> target = isPrivate ? LandingPage.recentPrivateSlotedList : LandingPage.recentGroupSlotedList;
					target.clear();
					target.addAll(slots);
					if (isPrivate) {
						prefs().setSlotedList_Private();
						LandingPage.recentPrivateChatAdapter.notifyDataSetChanged();
					} else {
						prefs().setSlotedList_Group();
						LandingPage.recentGroupChatAdapter.notifyDataSetChanged();
						// Checking for new groups waits until the group slots are in place and the
						// landing page is active.
						if (LandingPage.landingPageActive && !LandingPage.allRecentGroupList.isEmpty())
							LandingPage.checkNewGroup(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static String getDialogId(int userId) {
		// Map lookup by the friend's numeric id; no dialog gives "" rather than null.
		String d = LandingPage.privateDialogid.get(userId);
		return d == null ? "" : d;
	}

	/** Member names of a group: known ones from prefs, the others fetched by ServerFunctions.getNotPresentUser. */
	public static String getOnlyNameUserDetails(Context context, String[] userIds, TextView view) {
		SharePrefs sp = new SharePrefs(context);
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Integer> unknown = new ArrayList<Integer>();
		for (String id : userIds) {
			id = id.trim();
			// Blank ids and the own id are left out of the names.
			if (id.equals("") || id.equals(String.valueOf(sp.getUserid())))
				continue;
			try {
				// A locally known user has a JSON entry in prefs under their id. A missing or
				// unparsable entry moves a numeric id to the fetch list and drops a non-numeric
				// one.
				names.add(new JSONObject(sp.getGeneralString(id)).getString("name"));
			} catch (Exception e) {
				try {
					unknown.add(Integer.parseInt(id));
				} catch (Exception e2) {
				}
			}
		}
		if (!unknown.isEmpty())
			new ServerFunctions(context).getNotPresentUser(names, unknown, view);
		// The returned text holds only the locally known names; getNotPresentUser gets the same
		// list and the view to complete.
		return TextUtils.join(",", names);
	}

	/** Forwards a message row to the chosen dialog through ServerInterface.shareMessage. */
	public void forwardLogic(Activity activity, String dialogId, JSONObject msgRow, boolean isGroup, JSONObject target) {
		try {
			showDialogActivity(activity);
			// Group targets pass 0 as the user id. A private target needs a numeric "userid";
			// otherwise the spinner is closed and nothing is sent.
			new ServerInterface(activity, isGroup, isGroup ? 0 : Integer.parseInt(target.getString("userid"))).shareMessage(target, msgRow);
		} catch (Exception e) {
			e.printStackTrace();
			dismissDialog();
		}
	}

	/** Translates a received text to the app language in the background (cached in LandingPage.translatedmsg). */
	public void translate_msg(final String text, String msgid, final TextView target) {
		final String lang = sp.getLang();
		final String key = "translate-" + msgid + "_" + lang;
		// The key includes the language, so a language switch translates again. While a key is
		// pending, another call for it returns at once.
		if (!pending.add(key))
			return;
		final Activity act = context instanceof Activity ? (Activity) context : null;
		inBackground(new Runnable() {
			public void run() {
				try {
					if (translator == null)
						translator = new Translator("YOUR_BING_CLIENT_ID", "YOUR_BING_CLIENT_SECRET", "");
					// The app codes "zh" and "vn" are mapped to the service's "zh-CHS" and "vi";
					// other codes pass unchanged.
					final String tr = translator.translate(act, "", "zh".equals(lang) ? "zh-CHS" : "vn".equals(lang) ? "vi" : lang, text, Translator.BING);
					// Empty or error results are neither cached nor shown; the finally block still
					// releases the key.
					if (TextUtils.isEmpty(tr) || tr.equals(Translator.ERROR_TRANSLATION))
						return;
					LandingPage.translatedmsg.put(key, tr);
					onUi(new Runnable() {
						public void run() {
							// The view is changed only while it still shows the original text, so
							// a view now showing something else is left alone. Nothing is appended
							// when the translation equals the original.
							if (target.getText().toString().trim().equals(text.trim()) && !tr.trim().equals(text.trim()))
								target.setText(text + "\n\n(" + tr + " )");
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					pending.remove(key);
				}
			}
		});
	}

	// ---------------------------------------------------------------- self-destructing messages

	public static void setDeleteTime(Context context, String msgid, int seconds, String dialogId) {
		long now = System.currentTimeMillis();
		// The start time goes to prefs, which timeLeft and isMsgExpired read, and to
		// msgDeleteTime. seconds and dialogId are not stored.
		prefs().setLong("readmsg-" + msgid, now);
		LandingPage.msgDeleteTime.put(msgid, now);
	}

	/** Seconds left before the message disappears (its full time while the countdown has not started). */
	public static long timeLeft(String destructSecs, String msgid, String readed) {
		long d;
		try {
			d = Long.parseLong(destructSecs.trim());
		} catch (Exception e) {
			return 0;
		}
		long start = prefs().getLong("readmsg-" + msgid);
		// With destruct 30 and a start 12.5 s ago, integer division counts 12 s, leaving 18. Past
		// 30 s the result stays at 0, and an unparsable destruct gives 0.
		return start <= 0 ? d : Math.max(0, d - (System.currentTimeMillis() - start) / 1000);
	}

	public static boolean isMsgExpired(String destructSecs, String msgid, String readed) {
		try {
			// Expiry needs all three: a positive destruct, a countdown that has started, and no
			// time left. A message whose countdown never started does not expire.
			return Long.parseLong(destructSecs.trim()) > 0 && prefs().getLong("readmsg-" + msgid) > 0 && timeLeft(destructSecs, msgid, readed) <= 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Every second for the open chat: drops expired received rows (queued in toBeDeleted for delMsgfunction.php) and rows
	 * deleted from the server, and redraws while a countdown runs.
	 */
	public static void deleteExpiredMessages(Activity activity, boolean isPrivate) {
		// Only the open dialog is scanned; with no chat open this returns at the null check.
		String dialogId = openDialog(isPrivate);
		ArrayList<String> expired = new ArrayList<String>();
		boolean dropped = false, redraw = false;
		try {
			synchronized (LandingPage.chatMessage) {
				JSONArray rows = LandingPage.chatMessage.get(dialogId);
				if (rows == null)
					return;
				JSONArray keep = new JSONArray();
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					String id = row.optString("msid"), d = row.optString("destruct");
					boolean gone = LandingPage.deletedQBMsg.contains(id);
					// Server-deleted rows are dropped whatever their type; expired rows are
					// dropped only when received.
					if (!gone && Data_baseActivity.TYPE_RCV.equals(row.optString("type")) && isMsgExpired(d, id, ""))
						expired.add(id);
					else if (!gone) {
						// redraw records that some countdown is still running, so the remaining
						// times are repainted on this tick.
						redraw |= prefs().getLong("readmsg-" + id) > 0 && timeLeft(d, id, "") > 0;
						keep.put(row);
						continue;
					}
					// Reached for both server-deleted and expired rows; kept rows skip it through
					// continue.
					dropped = true;
				}
				// The filtered array replaces the stored one only when something was dropped.
				if (dropped)
					LandingPage.chatMessage.put(dialogId, keep);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The contains check keeps each id in toBeDeleted once across repeated ticks.
		for (String id : expired)
			if (!LandingPage.toBeDeleted.contains(id))
				LandingPage.toBeDeleted.add(id);
		// The ids are sent to the server in one call, with the activity as context, or the
		// application context when there is none.
		if (!expired.isEmpty())
			new ServerFunctions(activity != null ? activity : appCtx).deleteMessages(expired, isPrivate, true);
		if (dropped)
			persist(dialogId);
		if (redraw || dropped)
			refreshChatlist(activity, isPrivate, dialogId);
	}

	// ---------------------------------------------------------------- presence and location

	/** Publishes own presence (status "1"/"0"; visible "0" hides it) to set_online_status.php. */
	public void setOnlineStatus(final String status, final String visible) {
		inBackground(new Runnable() {
			public void run() {
				List<NameValuePair> p = new ArrayList<NameValuePair>();
				// The own QuickBlox user id is sent as uid; the response is ignored.
				p.add(new BasicNameValuePair("uid", String.valueOf(sp.getUserid())));
				p.add(new BasicNameValuePair("status", status));
				p.add(new BasicNameValuePair("visible", visible));
				new ConnectionClass(context).connectToServerFunc_NameValue("set_online_status.php", p);
			}
		});
	}

	/** Shows "Online" or "Last seen ..." for a friend, from get_online_status.php. Called off the UI thread. */
	public void getOnlineStatus(int friendId, final TextView statusTxt) {
		String text = "";
		try {
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("uid", String.valueOf(friendId)));
			// A null response makes the JSONObject constructor throw, and the status then shows
			// empty text.
			JSONObject j = new JSONObject(new ConnectionClass(context).connectToServerFunc_NameValue("get_online_status.php", p));
			// last_seen is passed to Date as milliseconds, without the seconds check that millis
			// applies.
			if ("1".equals(j.optString("online")))
				text = context.getString(R.string.fn_online);
			else if (j.optLong("last_seen") > 0)
				text = context.getString(R.string.fn_last_seen, getTimeDifferenceFullWord(context, new Date(j.optLong("last_seen"))));
		} catch (Exception e) {
		}
		final String t = text;
		onUi(new Runnable() {
			public void run() {
				statusTxt.setText(t);
			}
		});
	}

	/** Address line for a position, as Splash reads it from the Geocoder; null when none. */
	String addressOf(double lat, double lng) {
		try {
			List<Address> a = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
			// An empty result list throws at get(0), which leads to null.
			Address ad = a.get(0);
			String line = ad.getAddressLine(0);
			// Without a first address line, locality, region and country are joined with spaces
			// and any "null" text removed. A missing locality gives "null Region Country", then "
			// Region Country", trimmed to "Region Country".
			return line != null ? line : TextUtils.join(" ", new String[] { ad.getLocality(), ad.getAdminArea(), ad.getCountryName() }).replace("null", "").trim();
		} catch (Exception e) {
			return null;
		}
	}

	/** Fills PeopleNearby.locationMap[position] in the background (no_address_available when unknown). */
	public void getAddress(final double lat, final double lng, int userId, final int position) {
		inBackground(new Runnable() {
			public void run() {
				String a = addressOf(lat, lng);
				try {
					// The array slot must exist; a missing array or an index out of range ends
					// quietly without a redraw.
					PeopleNearby.locationMap[position] = TextUtils.isEmpty(a) ? context.getString(R.string.no_address_available) : a;
				} catch (Exception e) {
					return;
				}
				onUi(new Runnable() {
					public void run() {
						// Both the list adapter and the search adapter are refreshed, since either
						// may show this row.
						for (BaseAdapter ad : new BaseAdapter[] { PeopleNearby.adapter, PeopleNearby.searchAdapter })
							if (ad != null)
								ad.notifyDataSetChanged();
					}
				});
			}
		});
	}

	public void getMyLocation(final double lat, final double lng, final TextView target) {
		inBackground(new Runnable() {
			public void run() {
				final String a = addressOf(lat, lng);
				// An empty lookup leaves the view's current text unchanged.
				if (!TextUtils.isEmpty(a))
					onUi(new Runnable() {
						public void run() {
							target.setText(a);
						}
					});
			}
		});
	}

	// ---------------------------------------------------------------- server actions

	/** Confirms, then reports a forum (commentId "") or a forum comment to report_spam.php. */
	public void reportSpam(final String forumId, final String commentId) {
		new AlertDialog.Builder(context).setTitle(R.string.fn_report_spam).setMessage(R.string.areYouSure).setIcon(android.R.drawable.ic_dialog_alert)
				.setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						inBackground(new Runnable() {
							public void run() {
								String msg = null;
								try {
									JSONObject j = new JSONObject();
									// An empty commentId reports the forum itself. Both the local
									// server id and the QuickBlox id of the reporter are sent.
									j.put("txt_forum_id", forumId).put("txt_comment_id", commentId).put("txt_member_id", String.valueOf(sp.getLocalServerId()))
											.put("txt_qb_id", String.valueOf(sp.getUserid()));
									JSONObject r = new JSONObject(ConnectionClass.getJSONResponseFromPOSTURL("report_spam.php", j.toString()));
									// Any status other than "1", or any failure, shows the generic
									// error toast instead of the server message.
									if (r.getString("status").equals("1"))
										msg = r.getString("message");
								} catch (Exception e) {
								}
								final String m = msg;
								onUi(new Runnable() {
									public void run() {
										if (m != null)
											Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
										else
											showToast(R.string.unknown_error);
									}
								});
							}
						});
					}
				}).show();
	}

	/** Emails the chat transcript through ServerFunctions.sendMail. */
	public void sendMail(String dialogId) {
		StringBuilder text = new StringBuilder();
		synchronized (LandingPage.chatMessage) {
			JSONArray rows = LandingPage.chatMessage.get(dialogId);
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject row = rows.optJSONObject(i);
				if (row == null || hidden(row))
					continue;
				// Sent rows carry the own name; received rows use the name stored in the row.
				String name = Data_baseActivity.TYPE_SENT.equals(row.optString("type")) ? sp.getName() : row.optString("name");
				// Rows that are not plain text add their attachment url after the caption.
				String body = Data_baseActivity.TYPE_ONLYMSG.equals(row.optString("mimeval")) ? row.optString("msg") : row.optString("msg") + " " + row.optString("key_property");
				// Each line reads "[dd MMM yyyy, HH:mm] Name: text"; hidden rows, expired ones
				// included, are left out.
				text.append('[').append(getDateMiscall(row.optString("dated"))).append("] ").append(name).append(": ").append(body.trim()).append('\n');
			}
		}
		new ServerFunctions(context).sendMail(text.toString(), dialogId);
	}

	/**
	 * Asks phone_verification.php to ring the number. The ring itself is caught by PhoneCallStateListener, which
	 * continues the sign-up or profile edit; without it the wait ends after a minute with an error.
	 */
	public void sendPhoneVerification(final String phone) {
		// the wait starts before the request: the call may ring before the request's answer is back
		verifyTimeout = new Runnable() {
			public void run() {
				// The timeout reports failure only if a check is still pending; a successful ring
				// has already cleared the flag and removed this Runnable.
				if (PhoneCallStateListener.profileEdit || ServerFunctions.qbUserRegistration != null)
					verificationFailed();
			}
		};
		// One minute: a ring after that finds isVerifying false and is ignored.
		ui.postDelayed(verifyTimeout, 60000);
		inBackground(new Runnable() {
			public void run() {
				boolean ok = false;
				try {
					List<NameValuePair> p = new ArrayList<NameValuePair>();
					p.add(new BasicNameValuePair("txt_phone", phone));
					// A missing response or any status other than "1" ends the wait at once
					// through verificationFailed, called from this background thread.
					ok = new JSONObject(new ConnectionClass(context).connectToServerFunc_NameValue("phone_verification.php", p)).getString("status").equals("1");
				} catch (Exception e) {
				}
				if (!ok)
					verificationFailed();
			}
		});
	}

	/**
	 * Clearing both pending flags and the timeout means a late ring continues nothing, since
	 * isVerifying is then false.
	 */
	void verificationFailed() {
		PhoneCallStateListener.profileEdit = false;
		ServerFunctions.qbUserRegistration = null;
		dismissSmsDialog();
		showToast(R.string.unknown_error);
	}

	/**
	 * Any failure gives 0, which verifyThenProceedCalling treats as not blocked.
	 */
	static int blockedStatus(String friendId) {
		try {
			JSONObject j = new JSONObject();
			j.put("txt_from_member_id", prefs().getUserid() + "").put("txt_to_member_id", friendId);
			return Integer.parseInt(new JSONObject(ConnectionClass.getJSONResponseFromPOSTURL("get_blocked_status.php", j.toString())).getString("status"));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * One-to-one calls: the blocked check of get_blocked_status.php first. Not blocked: start the call with the connecting
	 * beep (walkie, kind 11, on the speaker). Blocked: hang up and offer to unblock, as opening a chat does.
	 */
	public void verifyThenProceedCalling(final QBRTCSession session, final Map<String, String> userInfo, final ChatService service, final ArrayList<Integer> opponents,
			final int kind, String screenName) {
		inBackground(new Runnable() {
			public void run() {
				final String friendId = String.valueOf(opponents.get(0));
				// A status below 1, including 0 from a failed check, lets the call go ahead.
				final int status = blockedStatus(friendId);
				onUi(new Runnable() {
					public void run() {
						try {
							if (status < 1) {
								session.startCall(userInfo);
								boolean walkie = kind == 11;
								// Kind 11 plays the beep on the music stream in MODE_IN_CALL;
								// other kinds use the voice-call stream in MODE_IN_COMMUNICATION.
								ChatService.startOutBeep(context, true, R.raw.connecting, true, walkie ? AudioManager.MODE_IN_CALL : AudioManager.MODE_IN_COMMUNICATION, walkie, walkie ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
								return;
							}
							// The session is hung up before the user answers, so declining the
							// unblock does not leave a call running.
							service.hangUpCurrentSession(session);
							// The unblock request gets the application context so it does not
							// depend on the calling screen, which is about to finish.
							final Context c = context instanceof Activity ? ((Activity) context).getApplicationContext() : context;
							DialogInterface.OnClickListener finish = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d, int which) {
									// Both buttons finish the calling screen; only yes asks to
									// unblock.
									if (which == DialogInterface.BUTTON_POSITIVE)
										ViewPrivateProfile.blockFunction(c, friendId, c.getString(R.string.unblock_user), null);
									if (context instanceof Activity)
										((Activity) context).finish();
								}
							};
							new AlertDialog.Builder(context).setTitle(R.string.user_blocked_unblock_continue).setMessage(R.string.areYouSure)
									.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setPositiveButton(R.string.yes, finish)
									.setNegativeButton(R.string.no, finish).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
}
