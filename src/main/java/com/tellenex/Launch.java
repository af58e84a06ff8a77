/*
 * Sends each launch to Splash when SharePrefs records agreement, otherwise to Eula, then finishes
 * so this activity does not stay in the back stack.
 */
package com.tellenex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.utils.SharePrefs;

public class Launch extends Activity {
	static SharePrefs sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		sp = new SharePrefs(Launch.this);
		Intent intent1;


			if (sp.getAgreed()) {
				intent1 = new Intent(Launch.this, Splash.class);
			} else {
				intent1 = new Intent(Launch.this, Eula.class);
			}

		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent1);
		finish();
	}
}
