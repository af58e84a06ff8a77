/*
 * Shows the forums of one category as a paged list, with an optional server-side search that puts
 * a second adapter on the same list view. onCreateView binds the views and calls intialize, which
 * reads the category from the fragment arguments and starts the first LoadForumCategory. Later
 * loads start when the list end is reached or when the search button is pressed. Each load reads
 * the shared fields mainsearch, pageNumber, searchPageNumber, noMore and noMoreSearch to pick the
 * query and the list that gets the rows.
 */
package com.quarevex;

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
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.ForumAllListAdapter;
import com.app.ive.LoadMoreListView;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumListDetail extends Fragment implements View.OnClickListener,
		TextWatcher {
	private View view;
	LoadMoreListView lv;
	ConnectionClass cc;
	Functions function;
	EditText srchEtx;
	RelativeLayout srchLayout;
	ImageView searchicon;
	Button srchButton;
	JSONObject categoryJson;
	/**
	 * pageNumber is the next main-list page to request. searchPageNumber counts the search pages
	 * already loaded, so a search request sends searchPageNumber + 1.
	 */
	int pageNumber = 1, searchPageNumber = 0;
	ArrayList<JSONObject> forumList = new ArrayList<JSONObject>();
	ArrayList<JSONObject> searchList = new ArrayList<JSONObject>();
	ForumAllListAdapter adapter, searchAdapter;
	boolean isLoadMore = false;
	boolean noMore = false, noMoreSearch = false;
	private SharePrefs sp;
	private String title = "";
	ProgressBar progressBar1;
	ProgressBar progressBar122;
	private Animation bottomUp, bottomdown;
	TextView forumName;
	/**
	 * True while the main forum list is shown and paged, false while search results are. Every
	 * load and every adapter switch branches on it.
	 */
	boolean mainsearch = true;
	String catId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = new SharePrefs(getActivity());
		cc = new ConnectionClass(getActivity());

		view = inflater.inflate(R.layout.fragment_list_forum, container, false);

		lv = (LoadMoreListView) view.findViewById(R.id.listView1);
		srchEtx = (EditText) view.findViewById(R.id.editText1);
		srchLayout = (RelativeLayout) view.findViewById(R.id.srchcontainer);
		srchButton = (Button) view.findViewById(R.id.srrch);
		searchicon = (ImageView) view.findViewById(R.id.imageView1);
		forumName = (TextView) view.findViewById(R.id.forumName);
		progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
		progressBar122 = (ProgressBar) view.findViewById(R.id.progressBar122);
		// Must run after the findViewById calls above, because intialize sets adapters, listeners
		// and text on those views.
		intialize();
		function = new Functions(getActivity());
		return view;

	}

	/**
	 * Resets all paging state, builds both adapters over the shared lists, reads the category,
	 * sets up the search bar and starts the first page load.
	 */
	void intialize() {
		pageNumber = 1;
		searchPageNumber = 0;
		isLoadMore = false;
		noMore = false;
		noMoreSearch = false;
		mainsearch = true;
		adapter = new ForumAllListAdapter(getActivity(), forumList, false);
		lv.setAdapter(adapter);

		searchAdapter = new ForumAllListAdapter(getActivity(), searchList,
				false);

		try {
			// cat_name is read before cat_id, so if cat_name is missing the exception skips cat_id
			// as well and catId stays "". Missing arguments also land in the empty catch.
			Bundle bundle = getArguments();
			categoryJson = new JSONObject(bundle.getString("data"));
			title = categoryJson.getString("cat_name");
			catId = categoryJson.getString("cat_id");
			if (title == null) {
				title = "";
			}
		} catch (Exception e) {
		}

		// A title that was never read stays "", so the header falls back to the generic forums
		// string.
		if (title.equals("")) {
			title = getActivity().getResources().getString(R.string.forums);
		}
		forumName.setText(title);

		// bottomUp scales the search bar's height from 1 to 0 (hide) and bottomdown from 0 to 1
		// (show), each over 500 ms.
		bottomUp = new ScaleAnimation(0, 0, 1.0f, 0.0f);
		bottomUp.setDuration(500);
		// Animation for bottom animation
		bottomdown = new ScaleAnimation(0, 0, 0, 1.0f);
		bottomdown.setDuration(500);

		searchicon.setOnClickListener(this);
		srchButton.setOnClickListener(this);

		lv.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Do the work to load more items at the end of list
				lv.onLoadMoreComplete();
				// isLoadMore is false while a request is out and becomes true only after its response
				// has been handled, so reaching the list end meanwhile starts no extra request. noMore
				// stops main-list paging and noMoreSearch search paging.
				if (isLoadMore && !(mainsearch ? noMore : noMoreSearch)) {
					isLoadMore = false;
					new LoadForumCategory().execute();
				}
			}
		});

		// First page: pageNumber is 1, so onPreExecute empties forumList before the request.
		new LoadForumCategory().execute();
	}

	public class LoadForumCategory extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar122.setVisibility(ProgressBar.VISIBLE);
			// Lists are emptied only at the start of a sequence. For example, pageNumber is 1 only
			// before the first main response, so later pages append. searchList is also cleared by
			// main loads while no search page has been loaded yet.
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
			// The main query pages by pageNumber within the category. The search query also sends
			// the URI-encoded search text.
			if (mainsearch) {
				response = cc.connectToServerFunc("get_forums.php?txt_language_id="
						+ view.getResources().getString(R.string.lang_id)
						+ "&txt_page_no=" + pageNumber
						+ "&txt_category_id=" + catId);
			} else {
				response = cc.connectToServerFunc("get_forums.php?txt_language_id="
						+ view.getResources().getString(R.string.lang_id)
						+ "&txt_search_text="
						+ Uri.encode(srchEtx.getText().toString(), "UTF-8")
						+ "&txt_category_id=" + catId + "&txt_page_no="
						+ (searchPageNumber + 1));
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				progressBar122.setVisibility(ProgressBar.INVISIBLE);
				// Set before parsing, so even a failed response lets onLoadMore fire again. Paging
				// still stops there if a noMore flag was set below.
				isLoadMore = true;
				JSONObject jsonObject = new JSONObject(result);
				try {
					int status = jsonObject.getInt("status");
					if (status == 1) {
						JSONArray ar = null;
						// A null data field marks the end of the current list and sets the end
						// flag for whichever mode is active.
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

			// The counter advances after every response, even an empty one. For example, a first
			// search sends txt_page_no=1 and leaves searchPageNumber at 1, so the next search page
			// sends 2.
			if (mainsearch) {
				pageNumber++;
			} else {
				searchPageNumber++;
			}

			if (mainsearch) {
				if (!noMore) {
					adapter.notifyDataSetChanged();
					// The field is cleared before the watcher is added, so on the first load the
					// clearing does not reach afterTextChanged.
					srchEtx.setText("");
					srchEtx.addTextChangedListener(ForumListDetail.this);
				}
			} else {
				if (!noMoreSearch) {
					// Setting the adapter again makes the list show the rows just added to
					// searchList.
					lv.setAdapter(searchAdapter);
				}
			}
			// Re-enables the search button that onClick disabled while the search request was
			// running.
			srchButton.setEnabled(true);
			progressBar1.setVisibility(ProgressBar.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The search icon toggles the search bar. Hiding it also leaves search mode and puts the
		// main adapter back on the list.
		if (v.getId() == R.id.imageView1) {
			if (srchLayout.getVisibility() == View.GONE) {
				srchLayout.clearAnimation();
				srchLayout.startAnimation(bottomdown);
				srchLayout.setVisibility(View.VISIBLE);
				srchButton.setEnabled(true);
				progressBar1.setVisibility(ProgressBar.INVISIBLE);
			} else {
				mainsearch = true;
				lv.setAdapter(adapter);
				srchLayout.clearAnimation();
				srchLayout.startAnimation(bottomUp);
				srchLayout.setVisibility(View.GONE);
			}
		}
		// Starts a fresh search from page 1. The button stays disabled and the spinner shows until
		// onPostExecute finishes.
		if (v.getId() == R.id.srrch) {
			searchList.clear();
			searchAdapter.notifyDataSetChanged();
			lv.setAdapter(searchAdapter);
			srchButton.setEnabled(false);
			progressBar1.setVisibility(ProgressBar.VISIBLE);
			searchPageNumber = 0;
			noMoreSearch = false;
			mainsearch = false;
			searchList.clear();
			new LoadForumCategory().execute();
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
		// Whitespace-only text counts as empty and returns the list to the main forums without a
		// new request.
		if (srchEtx.getText().toString().trim().equals("")) {
			mainsearch = true;
			lv.setAdapter(adapter);
		}
	}
}
