/*
 * Builds a contact screen with two tabbed lists and a horizontal strip of recent private chats.
 * The first list holds phone contacts read from the device's contacts provider; the second holds
 * users from LandingPage.allPhoneNumberMatchingUsers. Each change to the search field calls
 * createAlreadyUserList, which queries contacts on a background thread, filters by name or number
 * prefix when text is present, and refills the lists on the main thread. The inflated view, drag
 * widgets, icon position, progress bar and refresh button sit in static fields, so other classes
 * can reach them. The refresh button hides itself, shows the progress bar and calls
 * server.getFriends again, as creation does once.
 */
package com.quarevex;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adapter.ContactListAdapter;
import com.adapter.ContactListTellenexAdapter;
import com.adapter.FriendListAdapter;
import com.app.ive.AdapterLinearLayout;
import com.app.ive.CustomEditText;
import com.doffman.dragarea.DragArea;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.DraggableDot;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.util.ArrayList;

import org.json.JSONObject;

public class FriendList extends Fragment {
	/**
	 * Replaced with a new adapter at the end of every load, so other code reading this static
	 * field gets whichever adapter was built last.
	 */
	public static ContactListTellenexAdapter tellenexAdapter;
	private Button allusersbutton;
	private Button ushareusers;
	public ArrayList<String> position = new ArrayList<String>();
	/**
	 * The backing list of contactAdapter; loads clear and refill it in place rather than replacing
	 * it.
	 */
	public ArrayList<JSONObject> contactlist = new ArrayList<JSONObject>();
	/**
	 * Static, so it outlives a fragment instance; onCreateView removes the previous view from its
	 * parent before inflating a new one.
	 */
	private static View view;

	ImageView carousel;
	Functions function;
	private HorizontalScrollView hlistview;
	AdapterLinearLayout hlv;
	ServerFunctions server;
	TextView username;

	public static DragArea dragArea;
	public static DraggableDot drag_icon;

	/**
	 * Holds zeros until the posted runnable below runs after the drag icon is laid out.
	 */
	public static int[] resultAxis = new int[2];

	TranslateAnimation fromRight;
	ScaleAnimation shrink;
	Context context;

	private ConnectionClass cc;

	private CustomEditText etxData;
	private ListView allusersDiv, tellenexDiv;
	Animation fadeInLv;

	JSONObject jTemp;
	private JSONObject jobj;

	public static ProgressBar pb;
	public static ImageView refresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A view kept from an earlier creation may still be attached to a parent, so it is
		// detached before the field is replaced.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		try {
			view = inflater.inflate(R.layout.fragment_friendlist, container,
					false);
		} catch (Exception e) {
		}
		// Stays hidden until etxIntialize has started the first load and makes it visible.
		view.setVisibility(View.INVISIBLE);
		try {

			server = new ServerFunctions(getActivity());

			carousel = (ImageView) view.findViewById(R.id.carousel);
			hlv = (AdapterLinearLayout) view.findViewById(R.id.hlr);
			tellenex_help = (TextView) view.findViewById(R.id.tellenex_help);

			username = (TextView) view.findViewById(R.id.name);
			etxData = (CustomEditText) view.findViewById(R.id.editText1);

			pb = (ProgressBar) view.findViewById(R.id.progressBar1);
			refresh = (ImageView) view.findViewById(R.id.refresh);

			dragArea = (DragArea) view.findViewById(R.id.drag_area);

			drag_icon = (DraggableDot) view.findViewById(R.id.drag_icon);
			hlistview = (HorizontalScrollView) view
					.findViewById(R.id.hlistview);

			// Slides from an x offset of 100 px to 20 px with no vertical move, over 1.5 seconds,
			// and fillAfter keeps it at the end position.
			fromRight = new TranslateAnimation(100, 20, 0, 0);
			fromRight.setDuration(1500);
			fromRight.setFillAfter(true);

			context = getActivity();

			drag_icon.setDragArea(dragArea);

			sp = new SharePrefs(getActivity());
			String pNum = sp.getPhoneNumber();

			// The help text is the string resource followed directly by the stored phone number.
			// It starts hidden and is hidden again by its own click and by either tab button.
			tellenex_help.setText(getActivity().getResources().getString(
					R.string.save_the_number_as)+""+pNum);

			
			tellenex_help.setVisibility(View.GONE);
			
			tellenex_help.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					tellenex_help.setVisibility(View.GONE);
					
				}
			});

			carousel.setClickable(true);

			carousel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					LandingPage.selectFrag(LandingPage.CAROUSEL, null);

				}

			});

			// Requests the friend list once on creation; the refresh button repeats this call.
			server.getFriends();

			// Fills resultAxis with the x position at [0] and the y position at [1], once laid out.
			drag_icon.post(new Runnable() {
				public void run() {
					drag_icon.getLocationOnScreen(resultAxis);
				}
			});

			refresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Swaps the refresh icon for the progress bar while the request runs; both are
					// public static fields, reachable from other classes.
					refresh.setVisibility(View.GONE);
					pb.setVisibility(View.VISIBLE);

					server.getFriends();
				}
			});

			// Built on contactlist, the list createAlreadyUserList refills in place.
			contactAdapter = new ContactListAdapter(getActivity(), contactlist);

			tellenexAdapter = new ContactListTellenexAdapter(getActivity(),
					LandingPage.allPhoneNumberMatchingUsers);

			// Wraps the shared recent-chat list; tabButtons attaches it to the horizontal strip
			// hlv.
			LandingPage.friendAdapter = new FriendListAdapter(getActivity(),
					LandingPage.allRecentPrivateList);

			// etxIntialize starts the first load, whose onPostExecute uses tellenexDiv, and
			// tabButtons assigns tellenexDiv. The order works because onPostExecute runs on the main
			// thread only after this method has returned.
			etxIntialize();
			tabButtons();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * Attaches a watcher that reruns the load on every text change, starts the unfiltered first
	 * load and then shows the view.
	 */
	void etxIntialize() {

		etxData.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {

				try {
					String value = String.valueOf(charSequence);
					// Non-empty text hides the recent-chat strip and filters; empty text shows it
					// again and loads everything. Typing "jo" and then deleting both letters runs
					// loads for "j", "jo", "j" and finally null.
					if (!value.equals("")) {
						hlistview.setVisibility(View.GONE);
						createAlreadyUserList(value + "");

					} else {
						hlistview.setVisibility(View.VISIBLE);

						createAlreadyUserList(null);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		createAlreadyUserList(null);
		view.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Columns requested for each phone-number row of the contacts provider.
	 */
	String[] projection = new String[] { Phone._ID, Phone.DISPLAY_NAME,
			Phone.NUMBER, Phone.CONTACT_ID, Phone.LOOKUP_KEY,
			Phone.SEND_TO_VOICEMAIL };

	/**
	 * Each call starts its own task, so several can run while the user types, and whichever
	 * finishes last sets the lists shown.
	 */
	void createAlreadyUserList(final String search) {

		new AsyncTask<Void, Void, Void>() {

			// Result lists belong to this task instance, so concurrent tasks do not share them.
			ArrayList<JSONObject> matchingUsers = new ArrayList<JSONObject>();
			ArrayList<JSONObject> phoneContacts = new ArrayList<JSONObject>();
			ArrayList<JSONObject> recentChats = new ArrayList<JSONObject>();

			ArrayList<String> friendListnum = new ArrayList<String>();

			protected void onPreExecute() {
				matchingUsers.clear();
				phoneContacts.clear();
				recentChats.clear();
				friendListnum.clear();

			};

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// The unfiltered query is sorted by name. With a search term it is closed and
					// replaced by a query on name or number, each matched with LIKE and the term
					// plus "%" as a prefix. Stored numbers keep their formatting, so "555" matches
					// "555-1234" but "5551" does not.
					Cursor cur = getActivity().getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							projection,
							null,
							null,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
									+ " ASC");

					if (search != null) {
						cur.close();
						cur = getActivity()
								.getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										projection,
										ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
												+ " LIKE ? OR "
												+ ContactsContract.CommonDataKinds.Phone.NUMBER
												+ " LIKE ?",
										new String[] { search + "%",
												search + "%" },
										ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
												+ " ASC");
					}

					while (cur.moveToNext()) {
						try {

							JSONObject jobj = new JSONObject();

							String f = cur
									.getString(cur
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

							String n = cur
									.getString(cur
											.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

							/*
							 * for comparing the name and number
							 */
							String t = normalize(f) + normalize(n);

							// Rows with the same number and name after normalizing are kept once.
							// "555-1234" and "555 1234" under "Ann Lee" both give "5551234AnnLee",
							// so only the first row is added.
							if (!friendListnum.contains(t)) {

								// Each contact object carries the number as stored, plus name,
								// lookup key and contact id.
								jobj.put("number", f);

								jobj.put("name", cur
										.getString(cur
												.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
								jobj.put(
										"lookup",
										cur.getString(cur
												.getColumnIndex(CommonDataKinds.Phone.LOOKUP_KEY)));
								jobj.put(
										"id",
										cur.getString(cur
												.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID)));
								phoneContacts.add(jobj);

								friendListnum.add(t);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					cur.close();
				} catch (Exception e) {
				}

				// With a search term, the two shared LandingPage lists are also filtered by name
				// prefix. An entry without a "name" key throws, is printed and is skipped.
				if (search != null) {

					for (int i = 0; i < LandingPage.allPhoneNumberMatchingUsers
							.size(); i++) {

						try {
							JSONObject jobj = LandingPage.allPhoneNumberMatchingUsers
									.get(i);

							String n = jobj.getString("name");

							// The comparison ignores case, so "an" matches both "Ann" and "ANDY".
							if (n.toLowerCase().startsWith(search.toLowerCase())) {

								matchingUsers.add(jobj);

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					for (int i = 0; i < LandingPage.allRecentPrivateList.size(); i++) {

						try {
							JSONObject jobj = LandingPage.allRecentPrivateList
									.get(i);

							String n = jobj.getString("name");

							if (n.toLowerCase().startsWith(search.toLowerCase())) {

								recentChats.add(jobj);

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

				return null;
			}

			// contactlist is the list contactAdapter was built on, so it is refilled in place and the
			// adapter notified. tellenexAdapter is instead rebuilt and reattached: with no search it
			// shows every matching user, otherwise only the prefix matches.
			protected void onPostExecute(Void result) {

				try {

					contactlist.clear();

					contactlist.addAll(phoneContacts);

					if (search == null) {

						tellenexAdapter = new ContactListTellenexAdapter(
								getActivity(),
								LandingPage.allPhoneNumberMatchingUsers);
						tellenexAdapter.notifyDataSetChanged();
						tellenexDiv.setAdapter(tellenexAdapter);

					} else {
						tellenexAdapter = new ContactListTellenexAdapter(
								getActivity(), matchingUsers);
						tellenexAdapter.notifyDataSetChanged();
						tellenexDiv.setAdapter(tellenexAdapter);

					}
					// Redraws the contact list once contactlist holds the new rows.
					contactAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}.execute();

	}

	/**
	 * Removes only hyphens and spaces, so "+1 555-12" becomes "+155512". A null number or name
	 * throws here, and the per-row catch skips that row.
	 */
	String normalize(String v) {
		String a = v.replace("-", "");
		a = a.replace(" ", "");
		return a;

	}

	/**
	 * Finds both list views and tab buttons, attaches the three adapters and wires the tabs. It
	 * ends by clicking the contacts tab to set the starting state.
	 */
	public void tabButtons() {
		fadeInLv = AnimationUtils.loadAnimation(context, R.anim.fade_in_lv);
		allusersDiv = (ListView) view.findViewById(R.id.listView1);
		tellenexDiv = (ListView) view.findViewById(R.id.listView2);
		allusersbutton = (Button) view.findViewById(R.id.allusers);
		ushareusers = (Button) view.findViewById(R.id.ushareusers);

		allusersDiv.setAdapter(contactAdapter);
		tellenexDiv.setAdapter(tellenexAdapter);
		hlv.setAdapter(LandingPage.friendAdapter);
		allusersbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				tellenex_help.setVisibility(View.GONE);

				// The selected flags run opposite to the styling: the tab being shown gets
				// setSelected(false) and the focused background, while the other tab gets
				// setSelected(true) and the normal background.
				allusersbutton.setSelected(false);
				ushareusers.setSelected(true);
				ushareusers
						.setBackgroundResource(R.drawable.button_tab_normalstate_right);
				ushareusers.setTextColor(context.getResources().getColor(
						R.color.actionbar_color));

				allusersbutton
						.setBackgroundResource(R.drawable.button_tab_left_focused);
				allusersbutton.setTextColor(Color.parseColor("#f7f7f7"));

				// Only one list is visible at a time; the one being shown fades in with the shared
				// animation.
				tellenexDiv.setVisibility(View.GONE);

				allusersDiv.startAnimation(fadeInLv);
				allusersDiv.setVisibility(View.VISIBLE);

			}

		});

		ushareusers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				tellenex_help.setVisibility(View.GONE);

				allusersbutton.setSelected(true);
				ushareusers.setSelected(false);
				allusersbutton
						.setBackgroundResource(R.drawable.button_tab_normalstate_left);
				allusersbutton.setTextColor(context.getResources().getColor(
						R.color.actionbar_color));

				ushareusers
						.setBackgroundResource(R.drawable.button_tab_right_focused);
				ushareusers.setTextColor(Color.parseColor("#f7f7f7"));

				allusersDiv.setVisibility(View.GONE);

				tellenexDiv.startAnimation(fadeInLv);
				tellenexDiv.setVisibility(View.VISIBLE);

			}

		});

		// Runs the contacts-tab handler so the screen opens with that list shown and the tabs
		// styled.
		allusersbutton.performClick();
	}

	/**
	 * Assigned in onCreateView before tabButtons attaches it to allusersDiv.
	 */
	private ContactListAdapter contactAdapter;
	TextView tellenex_help;

	private SharePrefs sp;

}
