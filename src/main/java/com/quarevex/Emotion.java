/*
 * Lists emoticon bundles fetched from the server, inside a parallax scroll view whose inner layout
 * is sized by hand to fit the list. emotionList is a static cache that outlives the fragment. If
 * it is empty, onCreateView starts LoadEmotions. Otherwise it binds the cached items at once
 * without a network call. Both paths end the same way: they bind an EmotionAdapter, then post a
 * Runnable that sets llMain's height from the row count and moves llMainHolder down by the image
 * height less the title height.
 */
package com.quarevex;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adapter.EmotionAdapter;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import couk.jenxsol.parallaxscrollview.views.AnotherView;
import couk.jenxsol.parallaxscrollview.views.ParallaxScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Emotion extends Fragment {

	private SharePrefs sp;
	ConnectionClass cc;
	private View view;
	Functions function;
	/**
	 * Static: each onCreateView overwrites these, and setListViewHeight and the posted Runnables
	 * read whichever views were stored last.
	 */
	private static ParallaxScrollView mScrollView;
	private static ImageView iv;
	private static TextView tvTitle;
	private static LinearLayout llMain, llMainHolder;
	private static AnotherView anotherView;
	ListView lv;
	ProgressBar progressBar1;
	/**
	 * Shared by every instance. This class only appends to it and never clears it, and its size
	 * decides in onCreateView whether a fetch is needed.
	 */
	public static ArrayList<JSONObject> emotionList = new ArrayList<JSONObject>();
	EmotionAdapter adapter;
	LoadEmotions http;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = new SharePrefs(getActivity());
		cc = new ConnectionClass(getActivity());
		view = inflater.inflate(R.layout.fragment_emotion, container, false);

		mScrollView = (ParallaxScrollView) view.findViewById(R.id.scroll_view);
		llMain = (LinearLayout) view.findViewById(R.id.llMain);
		llMainHolder = (LinearLayout) view.findViewById(R.id.llMainHolder);
		iv = (ImageView) view.findViewById(R.id.iv);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		anotherView = (AnotherView) view.findViewById(R.id.anotherView);

		lv = (ListView) view.findViewById(R.id.listView1);
		progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);

		function = new Functions(getActivity());

		// Empty means no fetch has filled the cache yet, or a fetch added nothing, so a new fetch
		// starts. Otherwise the cached items are shown at once.
		if (emotionList.size() == 0) {
			http = new LoadEmotions();
			http.execute();
		} else {
			progressBar1.setVisibility(View.INVISIBLE);
			adapter = new EmotionAdapter(getActivity(), emotionList);
			lv.setAdapter(adapter);
			// Posted so that it runs later on the UI thread, once the views have sizes. Before
			// that, getHeight on iv and tvTitle can return 0.
			lv.post(new Runnable() {
				@Override
				public void run() {
					setListViewHeight(lv, llMain);
					LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) llMainHolder
							.getLayoutParams();
					// Places the list just under the title where it overlaps the image. For
					// example, a 600 px image and an 80 px title give a top margin of 520 px.
					p.topMargin = iv.getHeight() - tvTitle.getHeight();
					llMainHolder.setLayoutParams(p);
				}
			});
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A fetch still running is this view's own: cancelled, it does not append to emotionList
		// beside the next view's fetch.
		if (http != null)
			http.cancel(false);
	}

	/**
	 * Heights come from a fixed 90 dp per row, not from measuring rows. For example, 4 rows at 180
	 * px each, with a 2 px divider, give 720 + 2 × 3 = 726 px.
	 */
	public void setListViewHeight(ListView listView, LinearLayout llMain) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		} else {
			int totalHeight = 0;
			int eachHeight = 0;
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(
					listView.getWidth(), View.MeasureSpec.AT_MOST);
			for (int i = 0; i < listAdapter.getCount(); i++) {
				// The row height is computed once, on the first pass, and the same value is then
				// added for every row.
				if (i == 0) {
					eachHeight = Functions.dpToPixels(90, getActivity()
							.getResources());
				}
				totalHeight += eachHeight;
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llMain
					.getLayoutParams();
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));

			llMain.setLayoutParams(params);
			// Asks the parallax view to lay out again so that it picks up llMain's new height.
			anotherView.requestLayout();
		}
	}

	/**
	 * Fetches the bundle list for the app's language off the UI thread. onPostExecute then appends
	 * the results and binds them on the UI thread.
	 */
	public class LoadEmotions extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return cc.connectToServerFunc("get_emoticon_bundles.php?txt_language_id="
					+ getResources().getString(R.string.lang_id));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Hidden before parsing, so the spinner also disappears when the response cannot
				// be parsed.
				progressBar1.setVisibility(View.INVISIBLE);
				JSONObject jsonObject = new JSONObject(result);

				try {
					JSONArray categories = null;
					int status = jsonObject.getInt("status");
					// Only status 1 appends the items in "data". Any other status leaves
					// emotionList unchanged.
					if (status == 1) {
						if (!jsonObject.isNull("data"))
							categories = jsonObject.getJSONArray("data");
						for (int i = 0; i < categories.length(); i++) {
							JSONObject object = categories.getJSONObject(i);
							emotionList.add(object);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Bound even after a failed fetch or parse, so the list shows whatever emotionList
			// already holds.
			adapter = new EmotionAdapter(getActivity(), emotionList);
			lv.setAdapter(adapter);
			lv.post(new Runnable() {
				@Override
				public void run() {
					setListViewHeight(lv, llMain);
					LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) llMainHolder
							.getLayoutParams();
					p.topMargin = iv.getHeight() - tvTitle.getHeight();
					llMainHolder.setLayoutParams(p);
				}
			});
		}
	}
}
