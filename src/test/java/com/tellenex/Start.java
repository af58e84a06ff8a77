package com.tellenex;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The start: Robolectric is this app's host here. Launches com.tellenex.Launch (or the activity named first),
 * then reads the user's actions, one a line, from the file named (or standard input), printing the screen after each.
 * Actions: type ID TEXT, click ID|TEXT|TAG (a switch), long ID|TEXT, item LISTID N, back, wait SECONDS, shot FILE.png, contact NAME / NUMBER (saved in the phone book),
 * location LAT LNG (a GPS fix), pick FILE (another app's answer), drag FROM TO, hold ID SECONDS, slide ID N, notification N (a tap on it).
 */
public class Start {
	/** The session runs in Robolectric's own class loader, so the arguments travel as system properties. */
	public static void main(String[] args) {
		for (String a : args) {
			if (new File(a).isFile()) System.setProperty("start.actions", a);
			else System.setProperty("start.activity", a.contains(".") ? a : "com.tellenex." + a);
		}
		int failed = 0;
		for (Failure f : new JUnitCore().run(Session.class).getFailures()) {
			System.out.println("failed: " + f.getTrace());
			failed++;
		}
		System.exit(failed);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {
		@Test
		@SuppressWarnings("unchecked")
		public void run() throws Exception {
			Phone phone = new Phone(System.out);
			String actions = System.getProperty("start.actions");
			phone.launch((Class<? extends Activity>) Class.forName(System.getProperty("start.activity", "com.tellenex.Launch")));
			System.out.print(phone.screen());
			try (BufferedReader in = new BufferedReader(actions == null ? new InputStreamReader(System.in) : new FileReader(actions))) {
				for (String line; (line = in.readLine()) != null;) {
					if (line.isBlank() || line.startsWith("#")) continue;
					System.out.println("> " + line);
					try {
						if (!phone.act(line)) System.out.println("(unknown action)");
					} catch (Exception e) {
						System.out.println("(" + e + ")");
					}
					System.out.print(phone.screen());
				}
			}
		}
	}
}
