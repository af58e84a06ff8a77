/*
 * Shows one forum thread in a fragment. The header (title, description, image) is first filled
 * from the JSON passed in the arguments under "data", then refreshed by LoadForumDetails.
 * LoadForumComments fetches comments page by page into commentList, which the CommentAdapter
 * displays. Paging state lives in pageNumber, isLoadMore and noMore, and posting a comment resets
 * it and reloads from page 1. When the my_forum argument is true, edit and delete buttons appear,
 * and delete asks for confirmation before DeleteForum posts the request and leaves the screen on
 * success. A view count is posted until the server confirms it, and the confirmation is remembered
 * per forum in preferences.
 */
package com.quarevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.CommentAdapter;
import com.android.volley.toolbox.ImageLoader;
import com.app.ive.LoadMoreListView;
import com.app.ive.LoadMoreListView.OnLoadMoreListener;
import com.app.ive.RoundedImageView;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.SettingsToggle;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumDetail extends Fragment implements OnClickListener{
	
	/**
	 * Page asked for by the next LoadForumComments. It starts at 1 and goes up by one after every
	 * response, good or bad, so scrolling walks pages 1, 2, 3 and so on.
	 */
	int pageNumber=1;
	/**
	 * The adapter is built on this same list object, so the tasks change the list in place and
	 * then call notifyDataSetChanged instead of giving the adapter a new list.
	 */
	ArrayList<JSONObject> commentList=new ArrayList<>();
	LoadMoreListView lv;
	CommentAdapter adapter;
	/**
	 * isLoadMore starts false, so a load-more event that fires before the first page has arrived
	 * sends nothing.
	 */
	boolean isLoadMore=false,noMore=false;
	JSONObject forumJson;
	private View view;
	TextView forumName,desc;
	private ProgressBar progressBar1;
	private SharePrefs sp;
	ConnectionClass cc;
	private String title="";
	LinearLayout llmain;
	ImageView edit,delete;
	Button send;
	RoundedImageView img;
	ImageView cancel;
	EditText commentTxt;
	SettingsToggle anony;
	/**
	 * Read from the "my_forum" argument. If that value is missing or cannot be read, it stays
	 * false, and edit and delete stay hidden.
	 */
	boolean my_forum;
	
	
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    Functions function;
    /**
     * Filled from the arguments and used in every request, as well as in the "forum_seen-"
     * preference key.
     */
    String forumId="";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try {
			sp=new SharePrefs(getActivity());
			cc=new ConnectionClass(getActivity());
			view=inflater.inflate(R.layout.fragment_detail, container, false);
			lv=(LoadMoreListView)view.findViewById(R.id.listView1);
			forumName=(TextView)view.findViewById(R.id.forumName);
			img=(RoundedImageView)view.findViewById(R.id.imageView100);
			llmain=(LinearLayout)view.findViewById(R.id.llMain);
			desc=(TextView)view.findViewById(R.id.desc);
			cancel=(ImageView)view.findViewById(R.id.imageView1);
			send=(Button) view.findViewById(R.id.srrch);
			editText1=(EditText)view.findViewById(R.id.editText1);
			anony=(SettingsToggle)view.findViewById(R.id.anony);
			edit=(ImageView) view.findViewById(R.id.edit);
			delete=(ImageView) view.findViewById(R.id.delete);
			send.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					sendComment();
				}
			});
			progressBar1=(ProgressBar)view.findViewById(R.id.progressBar1);
			adapter=new CommentAdapter(getActivity(), commentList);
			lv.setAdapter(adapter);
	        // Returning false lets the list still receive the touch and scroll. The touch only
	        // collapses the header (llmain and image) and shows cancel, whose click brings the
	        // header back.
	        lv.setOnTouchListener(new OnTouchListener() 
	        {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) 
				{
					llmain.setVisibility(View.GONE);
					img.setVisibility(View.GONE);
					cancel.setVisibility(View.VISIBLE);
					return false;
				}
			});
	        cancel.setOnClickListener(new OnClickListener()
	        {
				@Override
				public void onClick(View arg0) 
				{
					img.setVisibility(View.VISIBLE);
					cancel.setVisibility(View.GONE);
					llmain.setVisibility(View.VISIBLE);
				}
			});
	        
	        
			Bundle b=getArguments();
			// The arguments must hold "data" as a JSON string with frm_title and frm_id. If any of
			// these is missing, the outer catch skips intialize and nothing is loaded.
			forumJson=new JSONObject(b.getString("data"));
			
			try
			{
				my_forum=b.getBoolean("my_forum");
			}
			catch (Exception e) {
			}
			// The title arrives percent-encoded, so Uri.decode turns it back into readable text
			// before it is shown.
			title=Uri.decode(forumJson.getString("frm_title"));
			forumId=forumJson.getString("frm_id");
			// A missing frm_description throws here, and the text is hidden with INVISIBLE, which
			// still keeps its space in the layout.
			try {
				desc.setText(forumJson.getString("frm_description"));
			}catch (Exception e) 
			{
				desc.setVisibility(View.INVISIBLE);
			}
			intialize();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return view;
	}

	/**
	 * Wires the header and paging, then starts three background jobs on the thread pool so they
	 * can run side by side: the first comment page, the one-time view-count post, and the detail
	 * refresh.
	 */
	void intialize()
	{
		try
		{
			if(my_forum)
			{
				edit.setVisibility(View.VISIBLE);
				delete.setVisibility(View.VISIBLE);
				// The listener is set only for the owner. This fragment's onClick tells the two
				// buttons apart by view id.
				edit.setOnClickListener(this);delete.setOnClickListener(this);
			}else
			{
				edit.setVisibility(View.GONE);
				delete.setVisibility(View.GONE);
			}
			
			
			img.setImageUrl(forumJson.getString("frm_image"), imageLoader);
			forumName.setText(title);
			lv.setOnLoadMoreListener(new OnLoadMoreListener() {
				
				@Override
				public void onLoadMore() 
				{
					loadMoreComments();
				}
			});
			new LoadForumComments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			function=new Functions(getActivity());
			//count hit
			{
				// An empty stored value means the view has not been counted yet. Only after the
				// server answers status "1" is the key set to "1", so later openings skip the
				// post, while a failed post is tried again on the next opening.
				if(sp.getGeneralString("forum_seen-"+forumId).equals(""))
				{
					
					new AsyncTask<Void, Void, Void>()
					{
						@Override
						protected Void doInBackground(Void... params) 
						{
							try
							{
								JSONObject jsonData=new JSONObject();
								jsonData.put("txt_forum_id", forumId);
								jsonData.put("txt_member_id", String.valueOf(sp.getUserid()));
								jsonData.put("txt_device_id", Functions.getDeviceId(getActivity()));
								
								
								JSONObject jobj=new JSONObject(ConnectionClass.getJSONResponseFromPOSTURL("set_forum_view_count.php", jsonData.toString()));
								if(jobj.getString("status").equals("1"))
								{
									sp.setGeneralString("forum_seen-"+forumId, "1");
								}
							}
							catch (Exception e) 
							{
								e.printStackTrace();
							}
							return null;
						}
						
						
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Kept in its own try so the detail refresh still starts when a step above has thrown.
		try
		{
			new LoadForumDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	void loadMoreComments()
	{
		// Called first so the list's own loading state is reset even when no request is sent.
		lv.onLoadMoreComplete();
	 	// isLoadMore is false from the moment a page request goes out until its response arrives,
	 	// so scrolling cannot fire a second request for the same page while one is in flight.
	 	// noMore stops paging after an empty page or an error.
	 	if(isLoadMore)
        {
        	if(!noMore)
        	{
        		isLoadMore=false;
        		progressBar1.setVisibility(View.VISIBLE);
	    		new LoadForumComments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        	}
        }
	}
	/**
	 * Fetches one page of comments for pageNumber and appends it to commentList; on a fresh load
	 * the list is emptied first.
	 */
	public class LoadForumComments extends AsyncTask<Void, Void, String>
	{
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Only a fresh load (page 1, including the reload after posting) empties the list.
			// Later pages append to it.
			if(pageNumber==1)
			{
				commentList.clear();
				adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected String doInBackground(Void... params) 
		{
			
			// pageNumber is read when the request runs in the background, not when the task was
			// created.
			String url="get_forum_comments.php?txt_language_id="+view.getResources().getString(R.string.lang_id)+"&txt_forum_id="+forumId+"&txt_page_no="+pageNumber;
			return cc.connectToServerFunc(url);
		}
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			try
			{
				progressBar1.setVisibility(View.INVISIBLE);
				// Every response, even a failed one, opens loadMoreComments again; noMore then
				// decides whether another page is requested.
				isLoadMore=true;
				JSONObject jsonObj=new JSONObject(result);
				try
				{
					JSONArray jsonArray = null;
					// A status other than 1, a missing data array, or a response that cannot be
					// parsed sets noMore, which stops paging until sendComment resets it.
					if(jsonObj.getInt("status")==1)
					{
						if(!jsonObj.isNull("data"))
				        {
							jsonArray = jsonObj.getJSONArray("data");
				        }else
				   	 	{
				   	 		noMore=true;
				   	 	}
				        for (int i = 0; i < jsonArray.length(); i++) 
				        {
				 			JSONObject object = jsonArray.getJSONObject(i);
				 			commentList.add(object);
				 		}
				        
					}else
					{
						noMore=true;
					}
				}catch (Exception e) 
				{
					noMore=true;
					e.printStackTrace();
				}
				
			}
			catch (Exception e) 
			{
				noMore=true;
				e.printStackTrace();
			}
			 
			// Example: page 1 returns 10 comments, so pageNumber becomes 2 and scrolling asks for
			// page 2. If page 2 returns status 0, noMore is set and pageNumber still moves on to
			// 3.
			pageNumber++;
			// Once noMore is set the adapter is not notified, so nothing added in this pass is
			// shown until a later notify.
			if(!noMore)
				adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.edit)
		{
			Bundle b=new Bundle();
			b.putString("id", forumId);
			// LandingPage does the navigation, receiving the forum id in the bundle under "id".
			LandingPage.selectFrag(LandingPage.FORUM_EDIT,b);
		}else if(v.getId() == R.id.delete)
		{
			 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		     builder.setTitle(getActivity().getResources().getString(R.string.confirm))
		        .setMessage(getActivity().getResources().getString(R.string.areYouSure))
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
		        {
		            // Yes starts DeleteForum. No does nothing beyond closing the dialog.
		            public void onClick(DialogInterface dialog, int which) 
		            {
		                new DeleteForum().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		            }

		         })
		        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) 
		            {
		                
		            }
		         })
		         .setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	}
	/**
	 * Posts the delete request behind a progress dialog. On status 1 it shows a toast and leaves
	 * the screen; otherwise it shows the server's message.
	 */
	public class DeleteForum extends AsyncTask<Void, Void, String>
	{

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			function.showDialog();
		}
		@Override
		protected String doInBackground(Void... params) 
		{
			// If building or sending the request throws, null is returned, so onPostExecute fails
			// to parse it and only closes the dialog.
			String response = null;
			JSONObject jsonData=new JSONObject();
			try
			{
				jsonData.put("txt_language_id", getActivity().getResources().getString(R.string.lang_id));
				jsonData.put("txt_forum_id", forumId);
				// The owner is sent as the local server id, whereas comments and view counts send
				// getUserid.
				jsonData.put("my_id", String.valueOf(sp.getLocalServerId()));
				response=ConnectionClass.getJSONResponseFromPOSTURL("delete_forum.php", jsonData.toString());
			}catch (Exception e) 
			{
				
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			try
			{
				JSONObject jsonData;
				jsonData=new JSONObject(result);
				if(jsonData.getInt("status")==1)
				{
					Toast.makeText(getActivity(), getResources().getString(R.string.deleted_successfully), 500).show();
					// Pops the back stack so the screen of the deleted forum is left.
					getActivity().getSupportFragmentManager().popBackStack();
				}else
				{
					Toast.makeText(getActivity(), jsonData.getString("message"), 500).show();
				}
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
			// Placed after the try so the progress dialog closes on success, on an error status,
			// and on a response that cannot be parsed.
			Functions.dismissDialog();
		}
	}
	/**
	 * Fetches the forum again and overwrites the title and description taken from the arguments.
	 */
	public class LoadForumDetails extends AsyncTask<Void, Void, String>
	{
		
		
		@Override
		protected String doInBackground(Void... params) 
		{
			// Unlike the comments request, this one also sends the member id.
			String url="get_forum_details.php?txt_language_id="+getActivity().getResources().getString(R.string.lang_id)+"&txt_member_id="+sp.getLocalServerId()+"&txt_forum_id="+forumId;
			return cc.connectToServerFunc(url);
		}
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			try
			{
				JSONObject jsonObj=new JSONObject(result);
				try
				{
					JSONArray jsonArray = null;
					if(jsonObj.getInt("status")==1)
					{
						if(!jsonObj.isNull("data"))
				        {
							jsonArray = jsonObj.getJSONArray("data");
				        }
				        
				        // Only the first element of the data array is used.
				        JSONObject object = jsonArray.getJSONObject(0);
				        title=Uri.decode(object.getString("frm_title"));
				        
				        forumName.setText(title);
				        try
				        {
				        	desc.setText(object.getString("frm_description"));
				        	// Made visible again because it may have been hidden when the
				        	// arguments had no description.
				        	desc.setVisibility(View.VISIBLE);
				        }catch (Exception e) 
				        {
				        	desc.setVisibility(View.INVISIBLE);
				        }

					}
				}catch (Exception e) 
				{
					
					e.printStackTrace();
				}
				
			}
			catch (Exception e) 
			{
				
				e.printStackTrace();
			}
			 
			
			
		}
	}
	private EditText editText1;
	/**
	 * Posts the typed comment, with the anonymous flag, to set_forum_comment.php. On success it
	 * reloads all comments from page 1 so the new one appears as the server orders it.
	 */
	void sendComment()
	{
		String s=editText1.getText().toString();
		// Empty text sends nothing. Text made only of spaces is still sent.
		if(!s.equals(""))
		{
			// The field stays disabled until the response arrives, so the same text cannot be sent
			// twice while a request is pending.
			editText1.setEnabled(false);
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
			int val=0;
			if(anony.isChecked())
			{
				val=1;
			}
			final JSONObject jsonData=new JSONObject();
			try
			{
				jsonData.put("txt_language_id", getActivity().getResources().getString(R.string.lang_id));
				jsonData.put("txt_forum_id", forumId);
				jsonData.put("txt_member_id", sp.getUserid());
				jsonData.put("txt_comment", s);
				// The anonymous toggle is sent as the string "1" when checked, "0" otherwise.
				jsonData.put("txt_is_anonymous", String.valueOf(val));
				
			}catch (Exception e) {
			}
			
			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressBar1.setVisibility(View.VISIBLE);
				}
				@Override
				protected String doInBackground(Void... params) 
				{
					
					return ConnectionClass.getJSONResponseFromPOSTURL("set_forum_comment.php", jsonData.toString());
				}
				@Override
				protected void onPostExecute(String result) 
				{
					try
					{
						// Re-enabled before parsing, so the input is usable again even after a
						// failed or unreadable response.
						editText1.setEnabled(true);
						JSONObject jsonData=new JSONObject(result);
						
						// Here status is compared as a string, while LoadForumComments reads it as
						// an int.
						if(jsonData.getString("status").equals("1"))
						{
							// Cleared only on success, so the text of a failed comment stays in
							// the field for another try.
							editText1.setText("");
							JSONObject jobj=new JSONObject();
							jobj.put("mem_profileImage",sp.getProfilePic());
							jobj.put("member_name",sp.getName());
							jobj.put("fc_comment",s );
							
							ArrayList<JSONObject> jobjTemp=new ArrayList<>();
							jobjTemp.add(jobj);
							for (int i = 0; i < commentList.size(); i++) 
							{
								jobjTemp.add(commentList.get(i));
							}
							
							// The reload starts again from page 1; onPreExecute notifies the adapter
							// of the emptied list.
							pageNumber=1;
							noMore=false;
							commentList.clear();
							new LoadForumComments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}else
						{
							Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.error_in_commenting), 500).show();
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
						Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.error_in_commenting), 500).show();
					}
					
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
