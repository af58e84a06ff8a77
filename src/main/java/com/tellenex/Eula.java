package com.tellenex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.utils.ConnectionClass;
import com.utils.SharePrefs;

/**
 * Shows the terms (content page 2, as Register and Setting show them) until the user agrees.
 * Accept stores the agreement and goes on to Splash; Decline leaves the app.
 */
public class Eula extends Activity implements View.OnClickListener {

	SharePrefs sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);
		sp = new SharePrefs(this);
		new ConnectionClass(this);

		WebView wv = (WebView) findViewById(R.id.eula_web);
		wv.setBackgroundColor(Color.WHITE);
		wv.loadUrl(ConnectionClass.BASE_URL + "get_contents.php?txt_page_id=2&txt_language_id="
				+ getResources().getString(R.string.lang_id));

		findViewById(R.id.eula_accept).setOnClickListener(this);
		findViewById(R.id.eula_decline).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.eula_accept) {
			sp.setAgreed();
			Intent intent = new Intent(this, Splash.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
}
