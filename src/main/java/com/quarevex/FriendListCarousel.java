/*
 * Shows the recent private chats from LandingPage.allRecentPrivateList in a cover-flow carousel
 * and puts the centred item's name in a text view. The list is copied at creation, so later
 * changes to the shared list appear only when the view is built again. Each selection stores the
 * chosen JSON object in selectedObj. The chat button passes its userid and dialog_id to
 * server.checkDialogAndMove. The call button opens a dialog whose audio and video entries start
 * outgoing call activities with the same fields. The fragment handles clicks for its own buttons
 * and for the dialog's entries, routing them by view id.
 */
package com.quarevex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.adapter.CoverFlowAdapter;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.tellenex.calling.AudioCallingOutgoing;
import com.tellenex.calling.VideoCallingOutgoing;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.MenuFunction;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.util.ArrayList;

import org.json.JSONObject;

public class FriendListCarousel extends Fragment implements
		AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Static, so the inflated view survives between instances and is detached from its old parent
	 * before reuse.
	 */
	private static View view;
	private FancyCoverFlow fancyCoverFlow;
	private CoverFlowAdapter coverFlowAdapter;
	private int widthPixels;
	TextView name;
	private ImageView ivCallslider, ivChatSlider;
	private Dialog dialog;
	Context context;
	ServerFunctions server;

	/**
	 * Empty until an item is selected; reading "userid" from it then throws, and the catch leaves
	 * chat and call doing nothing.
	 */
	JSONObject selectedObj = new JSONObject();
	private SharePrefs sp;

	private ArrayList<JSONObject> listFriends = new ArrayList<JSONObject>();

	Functions function;
	private ConnectionClass cc;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// If detaching fails, the old view is returned without inflating a new one.
			if (view != null) {
				ViewGroup parent = (ViewGroup) view.getParent();
				if (parent != null)
					parent.removeView(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return view;
		}
		try {
			view = inflater.inflate(R.layout.fragment_carousel, container,
					false);
		} catch (Exception e) {
		}

		try {
			widthPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
			server = new ServerFunctions(getActivity());
			context = getActivity();
			sp = new SharePrefs(getActivity());

			name = (TextView) view.findViewById(R.id.name);

			ivCallslider = (ImageView) view.findViewById(R.id.ivCallSlider);
			ivChatSlider = (ImageView) view.findViewById(R.id.ivChatSlider);
			

			fancyCoverFlow = (FancyCoverFlow) view
					.findViewById(R.id.fancyCoverFlow);
			// Selection callbacks also fire while a fling is in progress, so the name text follows
			// the carousel as it scrolls.
			fancyCoverFlow.setCallbackDuringFling(true);
			
			fancyCoverFlow.setReflectionEnabled(true);
			fancyCoverFlow.setReflectionRatio(0.3f);
			fancyCoverFlow.setReflectionGap(0);
			
			
			// Copies the shared list so the adapter and onItemSelected index the same fixed
			// snapshot.
			listFriends.clear();
			listFriends.addAll(LandingPage.allRecentPrivateList);
			
			coverFlowAdapter = new CoverFlowAdapter(getActivity(), listFriends);
			fancyCoverFlow.setAdapter(coverFlowAdapter);
			fancyCoverFlow.setOnItemSelectedListener(this);
			
			ivCallslider.setOnClickListener(this);
			ivChatSlider.setOnClickListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		try {
			// position indexes listFriends, the same list the adapter shows.
			selectedObj = listFriends.get(position);
			name.setText(selectedObj.getString("name"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ivCallSlider) {
			// Kept in a field so the audio and video branches can dismiss it; its two entries
			// route back into this same onClick.
			dialog = new Dialog(getActivity(),
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialog_select_call);
			dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
			MenuFunction menu = new MenuFunction(getActivity(), null, null,
					dialog);
			menu.showDialogAnimation();
			TextView video = (TextView) dialog.findViewById(R.id.video_call);

			TextView audio = (TextView) dialog.findViewById(R.id.audio_call);

			video.setOnClickListener(this);
			audio.setOnClickListener(this);
		} else if (v.getId() == R.id.ivChatSlider) {
			try {
				server.checkDialogAndMove(
						selectedObj.getString("userid"), "0",
						selectedObj.getString("dialog_id"));

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.audio_call) {

			try {
				// Has its own try, so a missing dialog does not stop the call from starting.
				dialog.dismiss();
			} catch (Exception e) {
			}

			try {

				Intent intent = new Intent(getActivity(), AudioCallingOutgoing.class);
				// If the call activity is already in the task, the activities above it are cleared
				// instead of a second copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("callto",
						selectedObj.getString("userid"));
				intent.putExtra("callname", selectedObj.getString("name"));
				intent.putExtra("dialogid",
						selectedObj.getString("dialog_id"));
				// Marks the call as one-to-one, to the selected user in that chat dialog.
				intent.putExtra("isgroup", false);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (v.getId() == R.id.video_call) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}

			try {

				// Same extras as the audio branch; only the target activity differs.
				Intent intent = new Intent(getActivity(), VideoCallingOutgoing.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("callto",
						selectedObj.getString("userid"));
				intent.putExtra("callname", selectedObj.getString("name"));
				intent.putExtra("dialogid",
						selectedObj.getString("dialog_id"));
				intent.putExtra("isgroup", false);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
