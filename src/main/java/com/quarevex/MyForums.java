/*
 * Lists forums created by the current user, optionally limited to a category passed in the
 * fragment arguments, and pages through them as the list scrolls. One AsyncTask, LoadMyForums,
 * serves two modes chosen by mainsearch. The plain listing has its own list, adapter, page counter
 * and end flag, and a text search has a second set. Requests start from onResume, from the
 * load-more listener and from the search button. Each response appends rows to the active mode's
 * list and either advances its page counter or marks it exhausted. Closing the search bar or
 * clearing the search text returns the view to the plain listing.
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

public class MyForums extends Fragment implements View.OnClickListener, TextWatcher {

    private View view;
    EditText srchEtx;
    RelativeLayout srchLayout;
    private SharePrefs sp;
    Button srchButton;
    ImageView searchicon;
    private ImageView newforum;
    LoadMoreListView lv;
    private Animation bottomUp, bottomdown;
    ConnectionClass cc;
    ForumMyDataAdapter adapter, searchAdapter;
    ProgressBar progressBar1;
    private ProgressBar progressBar122;
    TextView forumName;
    /**
     * pageNumber holds the next page to request, starting at 1. searchPageNumber counts search
     * pages already loaded, so a search request asks for searchPageNumber + 1.
     */
    int pageNumber = 1, searchPageNumber = 0;
    ArrayList<JSONObject> forumList = new ArrayList<JSONObject>(), searchList = new ArrayList<JSONObject>();
    /**
     * isLoadMore becomes true when a response arrives and false when load-more starts a request,
     * allowing one scroll-triggered request at a time. noMore and noMoreSearch mark each mode as
     * exhausted.
     */
    boolean isLoadMore = false, noMore = false, noMoreSearch = false;
    private String title = "";
    /**
     * True for the plain listing and false while search results are shown; it picks the URL, the
     * target list and which end flag is set.
     */
    boolean mainsearch = true;
    Functions function;
    String catId = "";
    JSONObject categoryJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = new SharePrefs(getActivity());
        cc = new ConnectionClass(getActivity());
        view = inflater.inflate(R.layout.fragment_my_forum, container, false);
        lv = (LoadMoreListView) view.findViewById(R.id.listView1);
        srchEtx = (EditText) view.findViewById(R.id.editText1);
        srchLayout = (RelativeLayout) view.findViewById(R.id.srchcontainer);
        srchButton = (Button) view.findViewById(R.id.srrch);
        searchicon = (ImageView) view.findViewById(R.id.imageView1);
        forumName = (TextView) view.findViewById(R.id.forumName);
        progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
        newforum = (ImageView) view.findViewById(R.id.newforum);
        progressBar122 = (ProgressBar) view.findViewById(R.id.progressBar122);
        newforum.setOnClickListener(this);
        adapter = new ForumMyDataAdapter(getActivity(), forumList, true);
       
        lv.setAdapter(adapter);
        searchAdapter = new ForumMyDataAdapter(getActivity(), searchList, true);

        // Missing arguments or a bad JSON string leave title and catId empty; an empty catId is
        // still sent in every request.
        try {
            Bundle bundle = getArguments();
            categoryJson = new JSONObject(bundle.getString("data"));
            title = categoryJson.getString("name");
            catId = categoryJson.getString("catid");
            if (title == null) {
                title = "";
            }
        } catch (Exception e) {
        }
        // Falls back to the my_forum string when no name was found.
        if (title.equals(""))
            title = getActivity().getResources().getString(R.string.my_forum);
        forumName.setText(title);

        // Search bar animations over 500 ms: bottomUp scales height from 1 to 0, and bottomdown
        // scales it from 0 to 1.
        bottomUp = new ScaleAnimation(0, 0, 1, 0);
        bottomUp.setDuration(500);
        bottomdown = new ScaleAnimation(0, 0, 0, 1);
        bottomdown.setDuration(500);
        searchicon.setOnClickListener(this);
        srchButton.setOnClickListener(this);
        function = new Functions(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        lv.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Ends the list's loading state at once. The next page is fetched only after the
                // last request's response has arrived and while the shown mode is not exhausted.
                MyForums.this.lv.onLoadMoreComplete();
                if (isLoadMore) {
                    if (!(mainsearch ? noMore : noMoreSearch)) {
                        isLoadMore = false;
                        new LoadMyForums().execute();
                    }
                }
            }
        });

        // Runs with the current pageNumber, so returning to the fragment appends the next page
        // rather than reloading page 1.
        new LoadMyForums().execute();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageView1) {

            // Opening the bar only shows it; closing it also switches back to the plain listing's
            // adapter without refetching.
            if (srchLayout.getVisibility() == View.GONE) {
                srchLayout.clearAnimation();
                srchLayout.startAnimation(bottomdown);
                srchLayout.setVisibility(View.VISIBLE);
                srchButton.setEnabled(true);
                progressBar1.setVisibility(View.INVISIBLE);
            } else {
                mainsearch = true;
                lv.setAdapter(adapter);
                srchLayout.clearAnimation();
                srchLayout.startAnimation(bottomUp);
                srchLayout.setVisibility(View.GONE);

            }
        } else if (v.getId() == R.id.srrch) {
            // Resets search state so the request below asks for page 1, and onPreExecute sees
            // searchPageNumber 0 and clears the list.
            searchList.clear();
            searchAdapter.notifyDataSetChanged();
            lv.setAdapter(searchAdapter);
            srchButton.setEnabled(false);
            progressBar1.setVisibility(View.VISIBLE);
            searchPageNumber = 0;
            noMoreSearch = false;
            mainsearch = false;
            searchList.clear();
            new LoadMyForums().execute();
        } else if (v.getId() == R.id.newforum) {
            LandingPage.selectFrag(LandingPage.NEW_FORUM, null);
        }
    }

    public class LoadMyForums extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar122.setVisibility(View.VISIBLE);
            // Clearing at page 1 or search page 0 drops stale rows before a mode's first page
            // loads. A plain-listing request while searchPageNumber is 0 also clears the search
            // list.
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
        protected String doInBackground(Void... arg0) {

            // Example: with pageNumber 2 and catId "5", the plain request is
            // get_my_forums.php?txt_creator_id=<local id>&txt_page_no=2&txt_category_id=5. The
            // search request adds the escaped text and asks for page searchPageNumber + 1.
            String result = "";
            if (mainsearch)
                result = cc.connectToServerFunc("get_my_forums.php?txt_creator_id="
                        + sp.getLocalServerId() + "&txt_page_no="
                        + pageNumber + "&txt_category_id=" + catId);
            else
                result = cc.connectToServerFunc("get_my_forums.php?txt_creator_id="
                        + sp.getLocalServerId() + "&txt_search_text="
                        + Uri.encode(srchEtx.getText().toString(), "UTF-8")
                        + "&txt_category_id=" + catId + "&txt_page_no="
                        + (searchPageNumber + 1));

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject jo, jobj = null;
            JSONArray ja = null;

            try {
                progressBar122.setVisibility(View.INVISIBLE);

                // Set before parsing so load-more is allowed again even when the response fails to
                // parse.
                isLoadMore = true;
                jo = new JSONObject(result);
                try {
                    // A status other than 1, null data or a parse error marks the active mode as
                    // exhausted. Otherwise the rows go to forumList or searchList by mode.
                    if (jo.getInt("status") == 1) {

                        if (!jo.isNull("data")) {
                            ja = jo.getJSONArray("data");
                        } else {
                            if (mainsearch)
                                noMore = true;
                            else
                                noMoreSearch = true;
                        }

                        for (int i = 0; i < ja.length(); i++) {

                            jobj = ja.getJSONObject(i);

                            if (mainsearch)
                                forumList.add(jobj);
                            else
                                searchList.add(jobj);
                        }

                    } else {
                        if (mainsearch)
                            noMore = true;
                        else
                            noMoreSearch = true;
                    }

                } catch (Exception e) {
                    if (mainsearch)
                        noMore = true;
                    else
                        noMoreSearch = true;

                    e.printStackTrace();
                }

            } catch (Exception e) {
                if (mainsearch)
                    noMore = true;
                else
                    noMoreSearch = true;

                e.printStackTrace();
            }

            // Page counters advance only while the mode is not exhausted, so after an empty or
            // failed page, load-more stops requesting for that mode.
            if (mainsearch) {
                if (!noMore) {
                    adapter.notifyDataSetChanged();
                    pageNumber++;
                    // The text is cleared before the watcher is added, so on the first page the
                    // clear does not reach afterTextChanged.
                    srchEtx.setText("");
                    srchEtx.addTextChangedListener(MyForums.this);
                }

            } else {
                if (!noMoreSearch) {
                    // Rebinding searchAdapter makes the list show the newly added rows.
                    lv.setAdapter(searchAdapter);
                    searchPageNumber++;
                }
            }

            // Re-enables the search button and hides its spinner whatever the outcome.
            srchButton.setEnabled(true);
            progressBar1.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void afterTextChanged(Editable arg0) {

        // Whitespace-only text also counts as empty and returns to the plain listing without a new
        // request.
        if (srchEtx.getText().toString().trim().equals("")) {
            mainsearch = true;
            lv.setAdapter(adapter);
        }
    }

}
