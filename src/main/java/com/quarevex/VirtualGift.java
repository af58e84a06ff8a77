/*
 * Lists virtual gifts in a ListView inside a parallax scroll view. The static giftList caches
 * gifts across views. If it is empty, LoadGifts fetches get_gifts.php with the language and member
 * ids, appends each gift and sets the adapter; otherwise the adapter is built straight from the
 * cache. In both paths a posted runnable then sizes llMain to the rows' total height and sets
 * llMainHolder's top margin from the header heights.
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

import com.adapter.GiftAdapter;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SharePrefs;

import couk.jenxsol.parallaxscrollview.views.AnotherView;
import couk.jenxsol.parallaxscrollview.views.ParallaxScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualGift extends Fragment{

	private View view;
	private SharePrefs sp;
	ListView lv;
	
	ConnectionClass cc;
	ProgressBar progressBar1;
	private static ParallaxScrollView mScrollView;

	private static LinearLayout llMain;
	private static ImageView iv;
	private static TextView tvTitle;
	private static AnotherView anotherView;
	private static LinearLayout llMainHolder;
	/**
	 * Static, so it outlives the fragment's views; the shown code only appends to it and never
	 * clears it.
	 */
	public static ArrayList<JSONObject> giftList = new ArrayList<JSONObject>();
	GiftAdapter adapter;
	Functions function;
	LoadGifts http;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sp = new SharePrefs(getActivity());
		cc = new ConnectionClass(getActivity());
		
		view = inflater.inflate(R.layout.fragment_virtualgift, container, false);
		mScrollView = (ParallaxScrollView)view.findViewById(R.id.scroll_view);
		llMain = (LinearLayout)view.findViewById(R.id.llMain);
		llMainHolder = (LinearLayout)view.findViewById(R.id.llMainHolder);
		
		iv = (ImageView)view.findViewById(R.id.iv);
		tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		anotherView = (AnotherView)view.findViewById(R.id.anotherView);
		
		
		lv = (ListView)view.findViewById(R.id.listView1);
		progressBar1 = (ProgressBar)view.findViewById(R.id.progressBar1);
		
		
		function = new Functions(getActivity());
		
		// An empty cache triggers a fetch, including when an earlier fetch returned no gifts.
		if(giftList.size() == 0){
			http = new LoadGifts();
			http.execute();
		}else{
			progressBar1.setVisibility(View.INVISIBLE);
			adapter = new GiftAdapter(getActivity(),giftList);
			lv.setAdapter(adapter);
			// Posted so it runs after layout, when iv and tvTitle have measured heights; read
			// earlier, getHeight returns 0.
			lv.post(new Runnable() {
			    @Override
			    public void run() {
			        setListViewHeight(lv,llMain);
			        
			        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) llMainHolder.getLayoutParams();
			        // With a 300px image and a 60px title, the holder gets a 240px top margin.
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
		// A fetch still running is this view's own: cancelled, it neither appends to giftList
		// beside the next view's fetch nor reaches a fragment that has left its activity.
		if(http != null)
			http.cancel(false);
	}

	/**
	 * Sets llMain to the rows' height plus the dividers between them: 4 rows of 180px with 1px
	 * dividers give 720 + 3 = 723px.
	 */
	public void setListViewHeight(ListView listView,LinearLayout llMain) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter != null) {
	        int numberOfItems = listAdapter.getCount();
	        int totalItemsHeight = 0;
	        int px = 0;
	        View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
	        // every row is counted at a fixed height of 90dp
	        for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
	            if(itemPos == 0){
	            	 px = Functions.dpToPixels(90,getActivity().getResources());
	            }
	           
	            totalItemsHeight += px;
	        }
	        int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);
	        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llMain.getLayoutParams();
	        params.height = totalItemsHeight + totalDividersHeight;    
	        llMain.setLayoutParams(params);
	        // Makes the parallax view lay out again at the new height.
	        anotherView.requestLayout();
	    }
	}
	
	public class LoadGifts extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			// Runs off the main thread and returns the raw response, which onPostExecute parses on
			// the main thread.
			return cc.connectToServerFunc("get_gifts.php?txt_language_id="+getResources().getString(R.string.lang_id)+"&txt_member_id="+sp.getUserid());
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				
				// Hidden before parsing, so the spinner goes away even when the response is bad.
				progressBar1.setVisibility(View.INVISIBLE);
				
				JSONObject jobject 			= new JSONObject(result);
				try{
					// Gifts are added only when status is 1 and data.gifts is present; otherwise
					// nothing is added.
					if(jobject.getInt("status") == 1 ){
						JSONObject jobjectData 	= jobject.getJSONObject("data");
						
						JSONArray jarray 		= jobjectData.getJSONArray("gifts");
						for(int i=0; i<jarray.length(); i++){
							JSONObject obj 		= jarray.getJSONObject(i);
							
							giftList.add(obj);
						}
					}	
				}catch(Exception e){
					e.printStackTrace();
				}
			}catch(Exception e){
				e.printStackTrace();				
			}
		
			// The adapter is set even after a failure and shows whatever giftList already holds.
			adapter = new GiftAdapter(getActivity(),giftList);
			lv.setAdapter(adapter);
			
			lv.post(new Runnable() {
			    @Override
			    public void run() {
			        setListViewHeight(lv,llMain);
			        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) llMainHolder.getLayoutParams();
			        p.topMargin = iv.getHeight() - tvTitle.getHeight();
			        llMainHolder.setLayoutParams(p);
			    }
			});
			
			
    	}
	}
	
	
}
