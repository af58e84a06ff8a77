/*
 * Lets the user compose a forum post: it loads the category list from the server, offers a
 * slide-up category picker, takes a gallery image or camera photo, collects a title and
 * description, and uploads them all in one request. The image moves through a chain of activity
 * results. The picked or captured picture is decoded into the static Functions.photo, may pass
 * through an editor or filter screen, and is finally written by imageLast to a file in
 * Functions.parentDir that becomes the upload. validate lets AddForum run only once that file
 * exists, a category is set and both text fields are non-empty. On a successful upload the
 * fragment pops itself off the back stack.
 */
package com.quarevex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.ive.CustomTextView;
import com.app.ive.RoundedImg;
import com.aviary.android.feather.FeatherActivity;
import com.effects.EffectsFilterActivity;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.ForumCategoryWidget;
import com.utils.Functions;
import com.utils.HelperHttp;
import com.utils.ImageFilePath;
import com.utils.MenuFunction;
import com.utils.SharePrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumAdd extends Fragment implements View.OnClickListener{
	private View view;
	/**
	 * Holds the category objects from the last successful fetch, in server order; the picker's
	 * names and the index returned by categoryWidget both refer to positions in this list.
	 */
	ArrayList<JSONObject> listCategory =new ArrayList<JSONObject>();
	private ImageView setcat,canceldiv,my_forum;
	private LinearLayout categorydiv,lr5;
	private CustomTextView catName;
	/**
	 * Stays -1 until a category is confirmed with setcat, and validate treats -1 as no category
	 * chosen.
	 */
	private int catid=-1;
	boolean isImgSelected=false;
	private ForumCategoryWidget categoryWidget;
	/**
	 * Passed into each newly built picker so it reopens at the last confirmed category; it starts
	 * at 0, the first entry.
	 */
	private int currentindex=0;
	Button save_forum;
	private EditText etTitle,etDesc;
    private Animation bottomdown;
	private Animation bottomUp;
	private Dialog dialog;
	private SharePrefs sp;
	private RoundedImg pic;
	private JSONObject selectedJSON;
	ConnectionClass cc;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
        sp=new SharePrefs(getActivity());
        cc = new ConnectionClass(getActivity());
        view = inflater.inflate(R.layout.fragment_forumadd, container, false);
        pic=(RoundedImg) view.findViewById(R.id.imageView2);
        lr5=(LinearLayout) view.findViewById(R.id.lr5);
        setcat=(ImageView) view.findViewById(R.id.setcat);
        canceldiv=(ImageView) view.findViewById(R.id.canceldiv);
        categorydiv=(LinearLayout) view.findViewById(R.id.categorydiv);
        catName=(CustomTextView) view.findViewById(R.id.cat);
        save_forum=(Button) view.findViewById(R.id.save_forum);
        etTitle=(EditText) view.findViewById(R.id.editText1);
        etDesc=(EditText) view.findViewById(R.id.editText2);
        my_forum=(ImageView) view.findViewById(R.id.imageView1);
        my_forum.setOnClickListener(this);
        bottomUp = AnimationUtils.loadAnimation(getActivity(),R.anim.bottom_up);
		 bottomdown = AnimationUtils.loadAnimation(
					getActivity(),R.anim.bottom_down);
        function=new Functions(getActivity());
        catName.setOnClickListener(this);
        canceldiv.setOnClickListener(this);
        setcat.setOnClickListener(this);
        
      // Each new view starts with no upload file, so an image must be chosen again before validate
      // passes.
      file=null;   
      // The chooser dialog's two options route to this fragment's onClick, which tells them apart
      // by the ids img and pic from the dialog layout.
      pic.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dialog = new Dialog(getActivity(),
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialog_select_pic);
						dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
						MenuFunction menu = new MenuFunction(getActivity(), null,
								null, dialog);
						menu.showDialogAnimation();

						final TextView img = (TextView) dialog
								.findViewById(R.id.img);
						TextView imgcam = (TextView) dialog
								.findViewById(R.id.pic);

					img.setOnClickListener(ForumAdd.this);
					imgcam.setOnClickListener(ForumAdd.this);
			}
		});
      save_forum.setOnClickListener(this);
        // Runs asynchronously, so a tap on the category name before the response arrives builds
        // the picker from an empty list.
        fetchCatgories();
        }
        catch(Exception e)
        {e.printStackTrace();}
    return view;
    }
    private void fetchCatgories() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				// The language id from the string resources is sent as a query parameter with the
				// category request.
				return cc.connectToServerFunc("get_category.php?txt_language_id="+getResources().getString(R.string.lang_id));
			}

			protected void onPostExecute(String result) {
				 try {
					JSONObject jsonObject;
						jsonObject = new JSONObject(result);
					// The list is cleared and refilled only on status 1; any other status leaves
					// the previous categories in place.
					if (jsonObject.getInt("status")== 1) {
						listCategory.clear();
						JSONArray new_array=null;
						if(!jsonObject.isNull("data")){
						new_array = jsonObject.getJSONArray("data");}
						for (int k = 0; k < new_array.length(); k++) {
							try{
								JSONObject object = new_array.getJSONObject(k);
								// These getters discard their results but still throw when a
								// present field cannot be read as the requested type, for example
								// a cat_id of "abc"; the inner catch then skips that object, so
								// only readable entries reach listCategory.
								if(!object.isNull("cat_id"))
									object.getInt("cat_id");
								if(!object.isNull("cat_name"))
									object.getString("cat_name");
								if(!object.isNull("cat_language_id"))
									object.getString("cat_language_id");
								listCategory.add(object);
								}catch(Exception e){}
							}
					}
				} catch (Exception e) {
					e.printStackTrace();
			}}
		}.execute();
	}
    @Override
	public void onClick(View v) {
		if (v.getId() == R.id.setcat) {
			// Hides the picker first, so it slides away even if reading the selection below fails.
			canceldiv.performClick();
			try {
				// selectedIndex comes from the widget built on the last tap on the category name
				// and indexes listCategory; for example, index 2 takes the third category's cat_id
				// and cat_name.
				selectedJSON = listCategory.get(categoryWidget.selectedIndex());
				catid=selectedJSON.getInt("cat_id");
				catName.setText(selectedJSON.getString("cat_name"));
				currentindex=categoryWidget.selectedIndex();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v.getId()==R.id.canceldiv) {
			// clearAnimation stops a slide-up still in progress before the slide-down starts.
			categorydiv.clearAnimation();
			categorydiv.startAnimation(bottomdown);
			categorydiv.setVisibility(View.INVISIBLE);
		} else if(v.getId()==R.id.cat) {
					// Rebuilt on every tap so the picker reflects the current listCategory; a name
					// that cannot be read stays null in the array.
					String temp[] = new String[listCategory.size()];
					for (int i = 0; i < temp.length; i++) {
						try {
							temp[i] = listCategory.get(i).getString("cat_name");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					categoryWidget = new ForumCategoryWidget(getActivity(),view,temp,currentindex);
					// A tap toggles the picker: if it is hidden it slides up, and if it is visible
					// it is hidden through the cancel handler.
					if (categorydiv.getVisibility() == View.INVISIBLE) {
						categorydiv.clearAnimation();
						categorydiv.startAnimation(bottomUp);
						categorydiv.setVisibility(View.VISIBLE);
					}else{
						canceldiv.performClick();
					}	
				} else if(v.getId()==R.id.img) {
				try {
					// The empty catch ignores a failure to dismiss the chooser dialog, so the
					// gallery still opens.
					dialog.dismiss();
				} catch (Exception e) {
				}
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The crop and 400 by 400 output extras are added only at or above
				// MenuFunction.LOLIPOP; below it, the image goes through FeatherActivity in
				// onActivityResult instead.
				if (Build.VERSION.SDK_INT >= MenuFunction.LOLIPOP) {
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 0);
					intent.putExtra("aspectY", 0);
					intent.putExtra("outputX", 400);
					intent.putExtra("outputY", 400);
				}
				// Request code 666 selects the gallery branch in onActivityResult.
				startActivityForResult(
						Intent.createChooser(intent, "Complete action using"),
						666);
				} else if(v.getId()==R.id.pic) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
					// With no output file given, the camera app returns only a small bitmap under
					// the "data" extra, which the 444 branch reads.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    		if (Build.VERSION.SDK_INT >= MenuFunction.LOLIPOP) {
						intent.putExtra("crop", "true");
						intent.putExtra("aspectX", 0);
						intent.putExtra("aspectY", 0);
						intent.putExtra("outputX", 400);
						intent.putExtra("outputY", 400);
					}
		    		startActivityForResult(intent,444);
				}else	if(v.getId()==R.id.save_forum){
					// AddForum starts only when validate passes; validate itself shows the message
					// for the first failed check.
					if(validate()){
					new AddForum().execute();}
				}else if(v.getId()==R.id.imageView1){
					LandingPage.selectFrag(LandingPage.MY_FORUM, null);
				}
	}
    /**
     * Checks in a fixed order and reports only the first problem: the upload file (a null or a
     * missing file gives the same image message), then catid, then the title, then the
     * description. The text checks compare with "" exactly, so a title made only of spaces counts
     * as filled.
     */
    public boolean validate(){
    	boolean isValid=false;
    	if(file!=null){
    		if(file.exists()){
    			if(catid==-1){
    		    			Toast t = Toast.makeText(getActivity(),getResources().getString(R.string.sel_categry_txt),Toast.LENGTH_SHORT);
    		    			t.setGravity(Gravity.CENTER, 0, 0);
    		    			t.show();
    		    		}else if(etTitle.getText().toString().equalsIgnoreCase("")){
    		    			Toast t = Toast.makeText(getActivity(),getResources().getString(R.string.enter_forum_title),Toast.LENGTH_SHORT);
    		    			t.setGravity(Gravity.CENTER, 0, 0);
    		    			t.show();
    		    			 // Posting to the field's queue moves focus and opens the keyboard
    		    			 // once the current UI work finishes, leaving the cursor in the empty
    		    			 // title.
    		    			 etTitle.post(new Runnable() {
    		    				    public void run() {
    		    				    	etTitle.requestFocusFromTouch();
    		    				        InputMethodManager lManager = (InputMethodManager) getActivity().
    		    				        		getSystemService(Context.INPUT_METHOD_SERVICE);
    		    				        lManager.showSoftInput(etTitle, 0);
    		    				    }
    		    				}); 
    		    		}else if(etDesc.getText().toString().equalsIgnoreCase("")){
    		    			Toast t = Toast.makeText(getActivity(),getResources().getString(R.string.enter_forum_desc),Toast.LENGTH_SHORT);
    		    			t.setGravity(Gravity.CENTER, 0, 0);
    		    			t.show();
    		    			etDesc.post(new Runnable() {
		    				    public void run() {
		    				    	etDesc.requestFocusFromTouch();
		    				        InputMethodManager lManager = (InputMethodManager) getActivity().
		    				        		getSystemService(Context.INPUT_METHOD_SERVICE);
		    				        lManager.showSoftInput(etDesc, 0);
		    				    }
		    				});  
    		    		}else{
    		    			isValid=true;
    		    		}}
    			else{
					Toast t = Toast.makeText(getActivity(),getResources().getString(R.string.upload_forum_img_validation),Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
    	}else{
			Toast t = Toast.makeText(getActivity(),getResources().getString(R.string.upload_forum_img_validation),Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
    	return isValid;
    }
    /**
     * onPreExecute shows the shared progress dialog, doInBackground sends the form fields with the
     * image file, and onPostExecute reads status and message from the JSON reply.
     */
    public class AddForum extends AsyncTask<Void, Void, String> {
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		function.showDialog();
		}
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("txt_language_id",getResources().getString(R.string.lang_id)));
			nvps.add(new BasicNameValuePair("txt_parent_id","0"));
			// The creator id is the server id stored in SharePrefs.
			nvps.add(new BasicNameValuePair("txt_createdby_id",""+sp.getLocalServerId()));
			nvps.add(new BasicNameValuePair("txt_category_id",catid+""));
			nvps.add(new BasicNameValuePair("txt_title",etTitle.getText().toString()));
			nvps.add(new BasicNameValuePair("txt_description",etDesc.getText().toString()));
			// Sends file, which imageLast set, together with these pairs to add_forums.php under
			// ConnectionClass.BASE_URL, returning the response text.
			return HelperHttp.uploadFile(file,ConnectionClass.BASE_URL + "add_forums.php", nvps);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject jsonObject;
				jsonObject = new JSONObject(result);
				// Status 1 also leaves this screen by popping the back stack; in both branches the
				// server's message is shown.
				if (jsonObject.getInt("status")== 1) {
					Toast.makeText(getActivity(), jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
					getActivity().getSupportFragmentManager().popBackStack();
				} else {
					Toast.makeText(getActivity(), jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException ex) {
                      ex.printStackTrace();
			}
			// Reached after both outcomes and after a JSONException, so the progress dialog opened
			// in onPreExecute is closed.
			Functions.dismissDialog();
		}}
	 /**
	  * Local path of the current image; onActivityResult sets it from the gallery, the camera copy
	  * or the editor, and finalPhoto decodes it.
	  */
	 String selectedImagePath;
		/**
		 * Upload file; set only by imageLast and required by validate and AddForum.
		 */
		File file;
		Functions function;
		/**
		 * URI of the picked or captured image; finalPhoto later deletes its path when that path
		 * lies under Functions.parentDir.
		 */
		Uri mImageCaptureUri;
		JSONObject jobj2;
		@Override
		public void onActivityResult(final int requestCode, final int resultCode, 
		                                 final Intent imageReturnedIntent) {
            // Every returning activity but a cancelled one clears the pending upload file, so validate
            // rejects saving until imageLast writes a new one; a cancel keeps the photo already chosen.
            if (resultCode != Activity.RESULT_CANCELED)
                file=null;
		    
		    // Each request code is one step of the image chain (666 gallery, 444 camera, 4545
		    // editor), and each step ends either by starting the next screen or by calling
		    // finalPhoto.
		    switch (requestCode) { 
		    case 666:  
		    	try {
		    						
			    					mImageCaptureUri = imageReturnedIntent.getData();
			    					// ImageFilePath resolves the returned URI to a file path; a
			    					// null path shows the error toast, while a path whose file is
			    					// missing does nothing.
			    					selectedImagePath = ImageFilePath.getPath(getActivity(), mImageCaptureUri);
			    					
			    					if (selectedImagePath != null) {
			    						File f = new File(selectedImagePath);

			    						if (f.exists()) {
			    							// Below MenuFunction.LOLIPOP the image goes first to
			    							// FeatherActivity with request 4545; on newer versions
			    							// finalPhoto is called directly.
			    							if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP){
			    								Intent newIntent=new Intent(getActivity(),FeatherActivity.class);
					    						newIntent.setData(mImageCaptureUri);
					    						newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
					    						newIntent.putExtra("effect-enable-fast-preview", true);
					    						startActivityForResult(newIntent, 4545);
					    						}
			    							else
			    							finalPhoto();
			    							
			    								}

			    					} else {
			    						Toast.makeText(getActivity(),
			    								getResources().getString(R.string.error_selecting_img),
			    								2000).show();
			    					}
			    			 
		    			
		    	} 
		   catch (Exception e) {

				e.printStackTrace();
			}
		    	break;
		    case 444:
		    	
		    	try {
		    		// The bitmap is stored in the static Functions.photo before writeBmpToFile is
		    		// called with temp.png in Functions.parentDir, and the code then expects that
		    		// file to exist.
		    		Functions.photo=(Bitmap) imageReturnedIntent.getExtras().get("data");
				            function.writeBmpToFile("temp.png",Functions.parentDir);
				            File f = new File(Functions.parentDir,"temp.png");
				            selectedImagePath=f.getAbsolutePath();

							if (f.exists()) {
								if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP){
									
    								// A file URI to the copy in Functions.parentDir is kept, so
    								// finalPhoto's deletion check can match this temp.png later.
    								mImageCaptureUri=Uri.fromFile(f);
    								Intent newIntent=new Intent(getActivity(),FeatherActivity.class);
		    						newIntent.setData(mImageCaptureUri);
		    						newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
		    						newIntent.putExtra("effect-enable-fast-preview", true);
		    						startActivityForResult(newIntent, 4545);
		    						}
    							else
    							finalPhoto();
    								
							} else {
								Toast.makeText(getActivity(), getResources().getString(R.string.error_selecting_img),
										2000).show();
							}
				} catch (Exception e) {

					e.printStackTrace();
				}
		   break;
		    case 4545:
		    	try {
					// The pre-edit path is kept so that a cancelled edit or a failed lookup of the
					// returned URI still lets finalPhoto use the original image.
					String old=selectedImagePath;
					if(resultCode == Activity.RESULT_OK) {
						try{    		Uri imageUri = imageReturnedIntent.getData();
						selectedImagePath = ImageFilePath.getPath(getActivity(), imageUri);
						}catch(Exception e){
							selectedImagePath=old;}
		    		}
					finalPhoto();
				} catch (Exception e) {
					e.printStackTrace();
				}
		        break;
		    }
		  	    // RESULT_FIRST_USER triggers imageLast whatever the request code; request 1 from
		  	    // finalPhoto has no case above, so this is the route by which the filter screen's
		  	    // result reaches imageLast.
		  	    switch(resultCode){
		        case Activity.RESULT_FIRST_USER:
		        	imageLast();
		        	break;
		     }
		    }//onActivityResult

		 /**
		  * Decodes selectedImagePath into Functions.photo. Below MenuFunction.LOLIPOP it then
		  * finishes at once with imageLast; otherwise it opens EffectsFilterActivity with request
		  * 1 and waits for its RESULT_FIRST_USER.
		  */
		 void finalPhoto() {
			try {

				File localFile = new File(selectedImagePath);
				if (localFile.exists()) {
					Functions.photo = BitmapFactory.decodeFile(localFile.getAbsolutePath(),null);

					if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP)
						imageLast();
					else {
						Intent intent = new Intent(getActivity(),
								EffectsFilterActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 1);
					}
				} else {
					Toast.makeText(getActivity(), "Error in selecting image.",
							2000).show();
				}
				isImgSelected = true;
				
				// This runs only after the bitmap has been decoded into Functions.photo. Only the
				// app's own temporary copy inside Functions.parentDir is deleted, never the user's
				// picked photo.
				File f = new File(mImageCaptureUri.getPath());
				
		        if (f.exists() && f.getAbsolutePath().startsWith(Functions.parentDir)) 
		        	f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}//finalPhoto()

		 /**
		  * Shows Functions.photo in the round image view and calls writeBmpToFile for
		  * Functions.tempImg; file then points at that copy, which validate requires to exist and
		  * AddForum uploads.
		  */
		 void imageLast() {
			 pic.setImageBitmap(Functions.photo);
		            function.writeBmpToFile(Functions.tempImg,Functions.parentDir);
		            file = new File(Functions.parentDir,Functions.tempImg);
		         
		}//imageLast()    
}
