package com.tellenex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.utils.ConnectionClass;
import com.utils.SettingsToggle;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a phone under Robolectric: starts the activities and services the app asks for, binds
 * ChatService, hands activity results back, stands in for other apps, the status bar and the finger, and carries out a
 * user's actions (type, click (a switch by its tag), long, item, back, wait, shot, pick, drag, hold, slide, notification), printing the
 * screen after each. Used by the start command ({@link Start}) and by the tests.
 */
public class Phone {
	final Application app = RuntimeEnvironment.getApplication();
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final Map<ActivityController<? extends Activity>, Object[]> forResult = new HashMap<>();
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	final PrintStream out;
	int toasts;
	/** The last request to another app: the screen that asked, its intent. */
	Object[] otherApp;
	/** The window a finger is on, and since when. */
	View touched;
	long downTime;

	public Phone(PrintStream out) {
		this.out = out;
		backend.BackendServer.ensureRunning();
		// a new phone is a new process: the chat library's session, poll and listeners left by an earlier phone in this JVM are gone
		if (com.quickblox.chat.QBChatService.isInitialized()) com.quickblox.chat.QBChatService.getInstance().logout(null);
		for (String field : new String[] {"instance", "initialized"})
			try {
				java.lang.reflect.Field f = com.quickblox.chat.QBChatService.class.getDeclaredField(field);
				f.setAccessible(true);
				f.set(null, field.equals("instance") ? null : false);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		// the system creates a bound service on the first bind; its binder answers every bind of the app
		ServiceController<ChatService> chat = Robolectric.buildService(ChatService.class).create();
		services.put(ChatService.class, chat);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
				chat.get().onBind(new Intent(app, ChatService.class)));
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// the device's player knows the app's sounds and its own ringtone, a second of sound each
		for (java.lang.reflect.Field f : R.raw.class.getFields())
			try {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + f.getInt(null)), new ShadowMediaPlayer.MediaInfo(1000, 0));
			} catch (IllegalAccessException e) {
			}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The device reports a GPS fix, as its location service would. */
	public void location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		settle();
	}

	public Activity launch(Class<? extends Activity> cls) {
		start(new Intent(app, cls), null, -1);
		settle();
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	void start(Intent intent, Activity caller, int requestCode) {
		Class<?> cls = null;
		try {
			if (intent.getComponent() != null) cls = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
		}
		if (cls == null || !Activity.class.isAssignableFrom(cls)) {
			out.println("(intent for another app: " + intent + ")");
			if (caller != null && requestCode >= 0) otherApp = new Object[] {caller, intent};
			return;
		}
		if (!stack.isEmpty() && !current().isFinishing()) stack.get(stack.size() - 1).pause().stop();
		// a running screen asked to come to the front is brought there, not made anew
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)
			for (ActivityController<? extends Activity> old : stack)
				if (old.get().getClass() == cls && !old.get().isFinishing()) {
					stack.remove(old);
					stack.add(old);
					old.newIntent(intent).restart().start().resume();
					return;
				}
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
		stack.add(c);
		if (caller != null && requestCode >= 0) forResult.put(c, new Object[] {caller, intent, requestCode});
		c.setup();
	}

	void startService(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> s = services.get(cls);
			if (s == null) services.put(cls, s = Robolectric.buildService(cls, intent).create());
			s.withIntent(intent).startCommand(0, 1);
		} catch (Exception e) {
			out.println("(service not started: " + intent + " " + e + ")");
		}
	}

	/** Runs what is due on the main looper and follows the activities and services the app starts or finishes. */
	public void settle() {
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			Activity top = current();
			if (top != null) {
				ShadowActivity sa = shadowOf(top);
				ShadowActivity.IntentForResult r;
				while ((r = sa.getNextStartedActivityForResult()) != null) {
					start(r.intent, top, r.requestCode);
					changed = true;
				}
				sa.clearNextStartedActivities();
			} else {
				// with no activity shown, a service (ChatService ringing) starts the screen
				Intent a;
				while ((a = shadowOf(app).getNextStartedActivity()) != null) {
					start(a, null, -1);
					changed = true;
				}
				shadowOf(app).clearNextStartedActivities();
			}
			Intent s;
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				startService(s);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (!c.get().isFinishing()) continue;
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				Object[] res = forResult.remove(c);
				if (res != null) shadowOf((Activity) res[0]).receiveResult((Intent) res[1],
						shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
				try {
					c.pause().stop().destroy();
				} catch (RuntimeException e) {
					out.println("(" + c.get().getClass().getSimpleName() + " on closing: " + e + ")");
				}
				if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().start().resume();
				changed = true;
			}
			if (!changed) return;
		}
	}

	/** Lets real time pass: background work finishes and the main looper's clock moves along. */
	public void waitFor(double seconds) {
		for (long t = 0; t < seconds * 1000; t += 100) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			frame();
			if (t % 1000 == 0) ring();
			settle();
		}
	}

	/** A frame: the window is drawn as a phone draws it while something moves (a sliding pane settles as it draws). */
	void frame() {
		View w = current() == null ? null : current().getWindow().getDecorView();
		if (w == null || w.getWidth() == 0 || w.getHeight() == 0) return;
		try {
			w.draw(new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888)));
		} catch (RuntimeException e) {
			out.println("(drawing " + current().getClass().getSimpleName() + ": " + e + ")");
		}
	}

	/** The phone rings when the verification service has called while its app waits: the incoming call that proves the number. */
	void ring() {
		if (!com.utils.Functions.isVerifying()) return; // another phone's call is not taken here
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(ConnectionClass.BASE_URL + "pending_call.php").openConnection();
			if (new JSONObject(new String(c.getInputStream().readAllBytes())).optInt("status") != 1) return;
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		} catch (Exception e) {
		}
	}

	/** Lets time pass until ok holds or the seconds are up; says whether it holds. */
	public boolean until(double seconds, java.util.function.BooleanSupplier ok) {
		for (double t = 0; t < seconds && !ok.getAsBoolean(); t += 0.2) waitFor(0.2);
		return ok.getAsBoolean();
	}

	/** The window the user sees: the top showing dialog, else the activity. */
	View window() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
		return current() == null ? null : current().getWindow().getDecorView();
	}

	public <T extends View> T find(String idOrText) {
		View w = window();
		int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
		View v = w == null ? null : find(w, id, idOrText);
		if (v == null) throw new IllegalArgumentException("no shown view " + idOrText);
		@SuppressWarnings("unchecked")
		T t = (T) v;
		return t;
	}

	/** Whether the eye and the finger miss v: a later sibling with a background covers it whole (a fragment left under another). */
	static boolean hidden(View v) {
		if (!v.isShown()) return true;
		if (!(v.getParent() instanceof ViewGroup) || v.getWidth() == 0 || v.getHeight() == 0) return false;
		ViewGroup p = (ViewGroup) v.getParent();
		for (int i = p.indexOfChild(v) + 1; i < p.getChildCount(); i++) {
			View c = p.getChildAt(i);
			if (c.isShown() && c.getBackground() != null && c.getLeft() <= v.getLeft() && c.getTop() <= v.getTop() && c.getRight() >= v.getRight()
					&& c.getBottom() >= v.getBottom()) return true;
		}
		return false;
	}

	static View find(View v, int id, String text) {
		if (hidden(v)) return null;
		if (id != 0 && v.getId() == id) return v;
		if (id == 0 && v instanceof SettingsToggle && text.equals(v.getTag())) return v.findViewById(R.id.layout); // a switch's frame
		if (id == 0 && v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), id, text);
			if (f != null) return f;
		}
		return null;
	}

	public void type(String id, String text) {
		EditText e = find(id);
		e.requestFocus();
		e.setText(text);
		e.setSelection(e.getText().length()); // the cursor ends after what was typed
		settle();
	}

	public void click(String idOrText) {
		press(idOrText, false);
	}

	/** Taps or long-presses a view: it, or the nearest parent that listens, or the row of a list it is in. */
	void press(String idOrText, boolean longPress) {
		View v = find(idOrText);
		while (!(longPress ? v.isLongClickable() : v.hasOnClickListeners() || v instanceof CompoundButton) && v.getParent() instanceof View) {
			View p = (View) v.getParent();
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int pos = list.getPositionForView(v);
				if (!longPress) list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
				settle();
				return;
			}
			v = p;
		}
		if (longPress) v.performLongClick();
		else v.performClick();
		settle();
	}

	/** A finger's touch at (x, y) of the window it went down on. */
	void touch(int action, float[] at) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			touched = window();
			downTime = now;
		}
		MotionEvent e = MotionEvent.obtain(downTime, now, action, at[0], at[1], 0);
		touched.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * A finger presses at a, moves to b (found once pressed: a target may show only then) a few pixels a move, as a
	 * finger's moves come (a long first move would reach a parent's drag slop before the view's own), and lifts there.
	 */
	void stroke(float[] a, java.util.function.Supplier<float[]> to) {
		touch(MotionEvent.ACTION_DOWN, a);
		settle();
		float[] b = to.get();
		int k = (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) / 4) + 1;
		for (int i = 1; i <= k; i++) touch(MotionEvent.ACTION_MOVE, new float[] {a[0] + (b[0] - a[0]) * i / k, a[1] + (b[1] - a[1]) * i / k});
		touch(MotionEvent.ACTION_UP, b);
		settle();
	}

	/** The point of a view at fraction f of its width (between its paddings), halfway down, in its window. */
	static float[] at(View v, float f) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new float[] {loc[0] + v.getPaddingLeft() + f * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()), loc[1] + v.getHeight() / 2f};
	}

	/** Presses on one view, moves onto another and lifts there. */
	public void drag(String from, String to) {
		stroke(at(find(from), 0.5f), () -> at(find(to), 0.5f));
	}

	/** Presses a view, lets the app run that long, then lifts. */
	public void hold(String id, double seconds) {
		float[] a = at(find(id), 0.5f);
		touch(MotionEvent.ACTION_DOWN, a);
		waitFor(seconds);
		touch(MotionEvent.ACTION_UP, a);
		settle();
	}

	/** A finger takes the seek bar's thumb to n. */
	public void slide(String id, int n) {
		SeekBar bar = find(id);
		float range = bar.getMax() - bar.getMin();
		stroke(at(bar, (bar.getProgress() - bar.getMin()) / range), () -> at(bar, (n - bar.getMin()) / range));
	}

	/** The other app last asked answers with the file: a camera with its picture as "data", a gallery or video with the file's Uri. */
	public void pick(String file) throws Exception {
		if (otherApp == null) throw new IllegalStateException("no request to another app");
		File copy = new File(app.getCacheDir(), new File(file).getName()); // the other app's copy: the app may delete what it is handed
		Files.copy(new File(file).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Intent asked = (Intent) otherApp[1], inner = Intent.ACTION_CHOOSER.equals(asked.getAction()) ? asked.getParcelableExtra(Intent.EXTRA_INTENT) : asked;
		Intent answer = MediaStore.ACTION_IMAGE_CAPTURE.equals(inner.getAction()) ? new Intent().putExtra("data", BitmapFactory.decodeFile(copy.getPath()))
				: new Intent().setData(Uri.fromFile(copy));
		shadowOf((Activity) otherApp[0]).receiveResult(asked, Activity.RESULT_OK, answer);
		otherApp = null;
		settle();
	}

	/** The notifications shown in the status bar. */
	StatusBarNotification[] notifications() {
		return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
	}

	/** Taps notification n as the status bar does: its intent is sent, and it goes if it cancels itself. */
	public void notification(int n) throws Exception {
		StatusBarNotification sn = notifications()[n];
		sn.getNotification().contentIntent.send();
		if ((sn.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0)
			((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(sn.getTag(), sn.getId());
		settle();
	}

	public void item(String listId, int n) {
		AdapterView<?> list = find(listId);
		int first = list.getFirstVisiblePosition();
		View row = n - first >= 0 && n - first < list.getChildCount() ? list.getChildAt(n - first)
				: list.getAdapter().getView(n, null, list);
		if (list.getOnItemClickListener() != null) list.performItemClick(row, n, list.getAdapter().getItemId(n));
		else row.performClick();
		settle();
	}

	public void back() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		Dialog top = null;
		for (Dialog d : dialogs) if (d.isShowing()) top = d;
		if (top != null) top.onBackPressed();
		else if (current() != null) current().onBackPressed();
		settle();
	}

	public void shot(String file) throws Exception {
		View w = window();
		Bitmap b = Bitmap.createBitmap(Math.max(1, w.getWidth()), Math.max(1, w.getHeight()), Bitmap.Config.ARGB_8888);
		w.draw(new Canvas(b));
		try (FileOutputStream f = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
	}

	/** Carries out one action line; returns false for an unknown action. */
	public boolean act(String line) throws Exception {
		String[] p = line.trim().split("\\s+", 3);
		switch (p[0]) {
		case "type": type(p[1], p.length > 2 ? p[2] : ""); break;
		case "click": click(line.trim().substring(6).trim()); break;
		case "long": press(line.trim().substring(5).trim(), true); break;
		case "item": item(p[1], Integer.parseInt(p[2].trim())); break;
		case "back": back(); break;
		case "wait": waitFor(Double.parseDouble(p[1])); break;
		case "shot": shot(p[1]); break;
		case "contact": PhoneBook.add(app, line.substring(8, line.lastIndexOf('/')).trim(), line.substring(line.lastIndexOf('/') + 1).trim()); break;
		case "location": location(Double.parseDouble(p[1]), Double.parseDouble(p[2])); break;
		case "pick": pick(p[1]); break;
		case "drag": drag(p[1], p[2].trim()); break;
		case "hold": hold(p[1], Double.parseDouble(p[2])); break;
		case "slide": slide(p[1], Integer.parseInt(p[2].trim())); break;
		case "notification": notification(Integer.parseInt(p[1])); break;
		default: return false;
		}
		return true;
	}

	/** What the user sees: the activity, the fragment on top, every shown text, field and button, toasts, dialogs. */
	public String screen() {
		StringBuilder s = new StringBuilder();
		Activity a = current();
		s.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName());
		if (a instanceof FragmentActivity) {
			Fragment top = null;
			for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
				if (f != null && f.isVisible() && !hidden(f.getView())) top = f;
			if (top != null) s.append("  [").append(top.getClass().getSimpleName()).append("]");
		}
		s.append('\n');
		if (a != null) describe(a.getWindow().getDecorView(), s, "  ");
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) {
				s.append("  dialog:\n");
				describe(d.getWindow().getDecorView(), s, "    ");
			}
		StatusBarNotification[] shown = notifications();
		for (int i = 0; i < shown.length; i++)
			s.append("  notification ").append(i).append(": ").append(shown[i].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" / ").append(shown[i].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			s.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return s.toString();
	}

	void describe(View v, StringBuilder s, String in) {
		if (hidden(v)) return;
		String id = "-";
		if (v.getId() != View.NO_ID) try {
			id = v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
		}
		if (v instanceof SettingsToggle) s.append(in).append("switch ").append(v.getTag()).append(((SettingsToggle) v).isChecked() ? " on\n" : " off\n");
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			s.append(in).append("field ").append(id).append(" = \"").append(e.getText()).append('"');
			if (e.getText().length() == 0 && e.getHint() != null) s.append(" (").append(e.getHint()).append(')');
			s.append('\n');
		} else if (v instanceof CompoundButton) {
			s.append(in).append("check ").append(id).append(((CompoundButton) v).isChecked() ? " [x] " : " [ ] ")
					.append(((CompoundButton) v).getText()).append('\n');
		} else if (v instanceof Button || (v instanceof TextView && v.hasOnClickListeners())) {
			s.append(in).append("button ").append(id).append(" \"").append(((TextView) v).getText()).append("\"\n");
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() > 0) s.append(in).append("text ").append(id).append(" \"").append(t).append("\"\n");
		} else if (v instanceof ImageView && v.hasOnClickListeners()) {
			s.append(in).append("button ").append(id).append(" (image)\n");
		} else if (v instanceof SeekBar) {
			s.append(in).append("seek ").append(id).append(' ').append(((SeekBar) v).getProgress()).append('/').append(((SeekBar) v).getMax()).append('\n');
		} else if (v instanceof WebView) {
			s.append(in).append("web ").append(id).append(' ').append(((WebView) v).getUrl()).append('\n');
		}
		if (v instanceof AdapterView) {
			AdapterView<?> l = (AdapterView<?>) v;
			int n = l.getAdapter() == null ? 0 : l.getAdapter().getCount();
			s.append(in).append("list ").append(id).append(" (").append(n).append(" rows)\n");
			for (int i = 0; i < l.getChildCount(); i++) {
				s.append(in).append("  row ").append(l.getFirstVisiblePosition() + i).append(":\n");
				describe(l.getChildAt(i), s, in + "    ");
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), s, in);
		}
	}
}
