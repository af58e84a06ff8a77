package com.tellenex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.adapter.ForwardRecenetGroupAdapter;
import com.adapter.ForwardRecentPrivateAdapter;

import org.json.JSONObject;

/**
 * Lists the recent one-to-one and group chats, as the home page does, so the message in
 * jobjIncoming can be forwarded. A tap on a chat runs Functions.forwardLogic (in the adapters),
 * which finishes this screen once the message is sent.
 */
public class ForwardMessage extends Activity implements View.OnClickListener {

	public static Activity activity;
	public static JSONObject jobjIncoming;

	Button tvOne, tvGroup;
	ListView lv, lv2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.forward_message);

		tvOne = (Button) findViewById(R.id.tvOne);
		tvGroup = (Button) findViewById(R.id.tvGroup);
		lv = (ListView) findViewById(R.id.listView1);
		lv2 = (ListView) findViewById(R.id.listView2);

		lv.setAdapter(new ForwardRecentPrivateAdapter(this, LandingPage.recentPrivateSlotedList));
		lv2.setAdapter(new ForwardRecenetGroupAdapter(this, LandingPage.recentGroupSlotedList));

		tvOne.setOnClickListener(this);
		tvGroup.setOnClickListener(this);
		onClick(LandingPage.isOnetoOne ? tvOne : tvGroup);
	}

	@Override
	public void onClick(View v) {
		boolean one = v.getId() == R.id.tvOne;
		tvOne.setSelected(one);
		tvGroup.setSelected(!one);
		tvOne.setBackgroundResource(one ? R.drawable.button_tab_left_focused : R.drawable.button_tab_normalstate_left);
		tvGroup.setBackgroundResource(one ? R.drawable.button_tab_normalstate_right : R.drawable.button_tab_right_focused);
		lv.setVisibility(one ? View.VISIBLE : View.GONE);
		lv2.setVisibility(one ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (activity == this) {
			activity = null;
		}
	}
}
