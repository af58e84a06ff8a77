/*
 * Shows two tabs in one fragment. The "all" tab lists forum categories loaded once and filtered by
 * name on the device. The "my" tab lists the user's own forums, paged from the server, with a
 * server-side search. onCreateView binds the views, starts LoadForumAllCategories and selects the
 * "all" tab. The tab click handlers are only attached in that task's onPostExecute, so the tabs do
 * nothing until the categories response arrives. The "my" tab resets the shared paging fields and
 * starts LoadForumMyForums, whose results go to forumList or searchList depending on mainsearch.
 * afterTextChanged uses the visibility of the two list views to decide which tab the search text
 * applies to.
 */
package com.quarevex;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.adapter.ForumCatAdapter;
import com.adapter.ForumMyDataAdapter;
import com.app.ive.LoadMoreListView;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Forums extends Fragment implements View.OnClickListener, TextWatcher {

	private View view;
	private ImageView newforum;
	ListView lv;
	private LoadMoreListView lvMy;
	ConnectionClass cc;
	private SharePrefs sp;
	Functions function;
	EditText srchEtx;
	RelativeLayout srchLayout;
	ImageView searchicon;
	Button srchButton;
	private Animation bottomdown;
	private Animation bottomUp;
	private ProgressBar progressBar1;
	private ProgressBar progressBar122;

	/**
	 * Category rows for the "all" tab and the subset whose names start with the typed text.
	 */
	ArrayList<JSONObject> forumListAll = new ArrayList<>();
	ArrayList<JSONObject> searchListAll = new ArrayList<>();
	ForumCatAdapter adapterAll,searchAdapterAll;
	/**
	 * Adapters for the "my" tab, over forumList (paged list) and searchList (search results). Both
	 * are shown on lvMy.
	 */
	ForumMyDataAdapter adapter,searchAdapter;
	boolean mainsearch = true;

	private Animation fadeInLv;
	private Button all_forum, my_forum_button;
	boolean noMore = false, noMoreSearch = false;

	/**
	 * pageNumber is the next "my forums" page to request. searchPageNumber counts search pages
	 * loaded, so a search request sends searchPageNumber + 1.
	 */
	int pageNumber = 1, searchPageNumber = 0;
	boolean isLoadMore = false;

	ArrayList<JSONObject> forumList = new ArrayList<>();
	ArrayList<JSONObject> searchList = new ArrayList<>();
	String catId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Everything below is wrapped in one catch, so a failure while binding views or building
		// adapters is only logged and the view is still returned.
		super.onCreate(savedInstanceState);
		try {

			sp = new SharePrefs(getActivity());
			cc = new ConnectionClass(getActivity());
			view = inflater.inflate(R.layout.fragment_forum, container, false);

			lv = (ListView) view.findViewById(R.id.listView1);
			srchEtx = (EditText) view.findViewById(R.id.editText1);
			newforum = (ImageView) view.findViewById(R.id.newforum);
			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
			lvMy = (LoadMoreListView) view.findViewById(R.id.listView11);

			srchEtx = (EditText) view.findViewById(R.id.editText1);
			srchLayout = (RelativeLayout) view.findViewById(R.id.srchcontainer);
			srchButton = (Button) view.findViewById(R.id.srrch);
			searchicon = (ImageView) view.findViewById(R.id.imageView101);
			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
			newforum = (ImageView) view.findViewById(R.id.newforum);
			progressBar122 = (ProgressBar) view
					.findViewById(R.id.progressBar122);

			fadeInLv = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_in_lv);

			all_forum = (Button) view.findViewById(R.id.all_forum);
			my_forum_button = (Button) view.findViewById(R.id.my_forum);

			bottomUp = new ScaleAnimation(0, 0, 1.0f, 0.0f);
			bottomdown = new ScaleAnimation(0, 0, 0, 1.0f);

			// set speed of animation
			bottomUp.setDuration(500);
			bottomdown.setDuration(500);

			adapter = new ForumMyDataAdapter(getActivity(), forumList, true);
			lvMy.setAdapter(adapter);
			
			searchAdapter = new ForumMyDataAdapter(getActivity(), searchList, true);

			searchicon.setOnClickListener(this);
			srchButton.setOnClickListener(this);
			newforum.setOnClickListener(this);

			function = new Functions(getActivity());

			// Runs on the thread-pool executor, so this load can overlap LoadForumMyForums instead
			// of waiting behind it.
			new LoadForumAllCategories().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			onloadButtonSelection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// The search icon toggles the search bar. Hiding it also leaves search mode on the "my"
		// tab by putting the paged adapter back on lvMy.
		if (v.getId() == R.id.imageView101) {
			if (srchLayout.getVisibility() == View.GONE) {
				srchLayout.clearAnimation();
				srchLayout.startAnimation(bottomdown);
				srchLayout.setVisibility(View.VISIBLE);
				srchButton.setEnabled(true);
				progressBar1.setVisibility(ProgressBar.INVISIBLE);
			} else {
				mainsearch = true;
				lvMy.setAdapter(adapter);
				srchLayout.clearAnimation();
				srchLayout.startAnimation(bottomUp);
				srchLayout.setVisibility(View.GONE);
			}
		}

		// Starts a fresh "my forums" search from page 1. The button stays disabled until
		// LoadForumMyForums re-enables it in onPostExecute.
		if (v.getId() == R.id.srrch) {
			searchList.clear();
			searchAdapter.notifyDataSetChanged();
			lvMy.setAdapter(searchAdapter);
			srchButton.setEnabled(false);
			progressBar1.setVisibility(ProgressBar.VISIBLE);
			searchPageNumber = 0;
			noMoreSearch = false;
			mainsearch = false;
			searchList.clear();
			new LoadForumMyForums().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Opening the new-forum screen is handed to LandingPage with no extra data.
		if (v.getId() == R.id.newforum) {
			LandingPage.selectFrag(LandingPage.NEW_FORUM, null);
		}
	}

	@Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

		String srch = srchEtx.getText().toString().trim();
		// "All forums" tab: filter categories locally by name prefix
		if (lv.getVisibility() == View.VISIBLE && lvMy.getVisibility() == View.GONE) {
			if(!srch.equals("")){
				searchListAll.clear();
				for (int i = 0; i < forumListAll.size(); i++) {
					try {
						JSONObject jobj = forumListAll.get(i);
						String name = jobj.getString("cat_name");
						name = name.toLowerCase();
						if(name.startsWith(srch.toLowerCase())){
							searchListAll.add(jobj);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				searchAdapterAll = new ForumCatAdapter(getActivity(),
						searchListAll);
				lv.setAdapter(searchAdapterAll);
			}
			else{
				// Empty or whitespace-only text restores the full category adapter.
				lv.setAdapter(adapterAll);
			}
		} else {
			// On the "my" tab, filtering happens only through the search button. Here an empty
			// field only returns to the paged list.
			if(srch.equals("")){
				mainsearch = true;
				lvMy.setAdapter(adapter);
			}
		}
	}

	public class LoadForumAllCategories extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar122.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Requests all categories for the app's language, with no paging.
			return cc.connectToServerFunc("get_category.php?txt_language_id="
					+ getResources().getString(R.string.lang_id));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// The tab click handlers are attached here, so they work only after this response
				// has been handled, whether or not it parsed.
				tabButtons();
				progressBar122.setVisibility(ProgressBar.INVISIBLE);
				JSONObject jsonObject = new JSONObject(result);
				try {
					int status = jsonObject.getInt("status");
					if (status == 1) {
						JSONArray ar = null;
						if (jsonObject.isNull("data")) {
						} else {
							ar = jsonObject.getJSONArray("data");
						}

						// The old rows are dropped only on status 1. Only categories with non-null
						// cat_id, cat_name and cat_language_id are kept.
						forumListAll.clear();
						for (int i = 0; i < ar.length(); i++) {
							JSONObject category = ar.getJSONObject(i);
							if (!category.isNull("cat_id") && !category.isNull("cat_name")
									&& !category.isNull("cat_language_id")) {
								forumListAll.add(category);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The adapter is rebuilt even after a failed response, so the tab then shows whatever
			// forumListAll holds, possibly nothing.
			adapterAll = new ForumCatAdapter(getActivity(),forumListAll);
			lv.setAdapter(adapterAll);
			// The field is cleared before the watcher is registered, so on the first load the
			// clearing does not reach afterTextChanged.
			srchEtx.setText("");
			srchEtx.addTextChangedListener(Forums.this);
		}
	}

	public class LoadForumMyForums extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar122.setVisibility(ProgressBar.VISIBLE);
			// Lists are emptied only at the start of a sequence. The "my" tab handler resets
			// pageNumber to 1 and searchPageNumber to 0, so the first load after a tab switch
			// starts clean.
			if (pageNumber == 1) {
				forumList.clear();
				adapter.notifyDataSetChanged();
			}
			if (searchPageNumber == 0) {
				searchList.clear();
				searchAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String response;
			// Both queries filter by the creator id from SharePrefs. The search query also sends
			// the URI-encoded text and asks for page searchPageNumber + 1.
			if (mainsearch) {
				response = cc.connectToServerFunc("get_my_forums.php?txt_creator_id="
						+ sp.getLocalServerId() + "&txt_page_no="
						+ pageNumber+ "&txt_category_id="+catId);
			} else {
				response = cc
						.connectToServerFunc("get_my_forums.php?txt_creator_id="
								+ sp.getLocalServerId()
								+ "&txt_search_text="
								+ Uri.encode(srchEtx.getText().toString(),
										"UTF-8") + "&txt_category_id="+catId+"&txt_page_no="
								+ (searchPageNumber + 1));
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				progressBar122.setVisibility(ProgressBar.INVISIBLE);
				isLoadMore = true;
				JSONObject jsonObject = new JSONObject(result);
				try {
					int status = jsonObject.getInt("status");
					if (status == 1) {
						JSONArray ar = null;
						// A null data field, a status other than 1 or any parse error sets the end
						// flag for the active mode.
						if (jsonObject.isNull("data")) {
							if (mainsearch) {
								noMore = true;
							} else {
								noMoreSearch = true;
							}
						} else {
							ar = jsonObject.getJSONArray("data");
						}

						int i;
						for (i = 0; i < ar.length(); i++) {
							JSONObject forum = ar.getJSONObject(i);
							if (mainsearch) {
								forumList.add(forum);
							} else {
								searchList.add(forum);
							}
						}
					} else {
						if (mainsearch) {
							noMore = true;
						} else {
							noMoreSearch = true;
						}
					}
				} catch (Exception e) {
					if (mainsearch) {
						noMore = true;
					} else {
						noMoreSearch = true;
					}
					e.printStackTrace();
				}
			} catch (Exception e) {
				if (mainsearch) {
					noMore = true;
				} else {
					noMoreSearch = true;
				}
				e.printStackTrace();
			}

			// Unlike the category-detail list, the page counters advance only when rows arrived.
			// For example, after the first "my forums" page loads, pageNumber goes from 1 to 2,
			// but an empty response leaves it unchanged.
			if (mainsearch) {
				if (!noMore) {
					adapter.notifyDataSetChanged();
					pageNumber++;
					srchEtx.setText("");
					srchEtx.addTextChangedListener(Forums.this);
				}
			} else {
				if (!noMoreSearch) {
					lvMy.setAdapter(searchAdapter);
					searchPageNumber++;
				}
			}
			srchButton.setEnabled(true);
			progressBar1.setVisibility(ProgressBar.INVISIBLE);
		}
	}

	/**
	 * Both tab handlers are attached here and called from LoadForumAllCategories. The "my" handler
	 * resets all paging and search state before loading page 1, so switching tabs always reloads
	 * the user's forums from the start.
	 */
	public void tabButtons() {
		all_forum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onloadButtonSelection();
				srchButton.setVisibility(View.GONE);
			}
		});

		my_forum_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// all_forum is styled as the normal state and my_forum_button as focused. The
				// search button is shown only on this tab.
				all_forum.setSelected(true);
				my_forum_button.setSelected(false);
				all_forum.setBackgroundResource(R.drawable.button_tab_normalstate_left);
				all_forum.setTextColor(getActivity().getResources().getColor(
						R.color.actionbar_color));
				my_forum_button
						.setBackgroundResource(R.drawable.button_tab_right_focused);
				my_forum_button.setTextColor(Color.parseColor("#f7f7f7"));
				srchButton.setVisibility(View.VISIBLE);
				lv.setVisibility(View.GONE);
				lvMy.startAnimation(fadeInLv);
				lvMy.setVisibility(View.VISIBLE);
				pageNumber = 1;
				searchPageNumber = 0;
				mainsearch = true;
				noMore = false;
				noMoreSearch = false;
				new LoadForumMyForums().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	/**
	 * Styles all_forum as focused and my_forum_button as normal, hides the search button and lvMy,
	 * and fades in the category list. afterTextChanged treats that visibility state as the "all"
	 * tab.
	 */
	void onloadButtonSelection() {

		srchButton.setVisibility(View.GONE);
		all_forum.setSelected(false);
		my_forum_button.setSelected(true);
		my_forum_button
				.setBackgroundResource(R.drawable.button_tab_normalstate_right);
		my_forum_button.setTextColor(getActivity().getResources().getColor(
				R.color.actionbar_color));

		all_forum.setBackgroundResource(R.drawable.button_tab_left_focused);
		all_forum.setTextColor(Color.parseColor("#f7f7f7"));

		lvMy.setVisibility(View.GONE);
		lv.startAnimation(fadeInLv);
		lv.setVisibility(View.VISIBLE);

	}

}
