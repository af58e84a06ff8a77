/*
 * Shows a chat group's profile screen from a JSON string passed in the fragment arguments under
 * "data": the group name and picture, the current members and, for the admin, matched contacts who
 * are not yet members. onCreateView binds the views into static fields and starts a two-second
 * timer that calls loadData, which fills both lists, sizes the main holder to fit them and makes
 * the action button delete or leave the group through longClick's confirmation and then
 * removeGroup. The admin can tap the picture to choose a gallery image (request 666) or take a
 * photo (444). onActivityResult then routes the image through an editor (4545) or the effects
 * screen (request 1) into photoFinal and imageLast, which uploads it with
 * ServerFunctions.uploadDialogPic. Most state is held in static fields, so loadData and longClick
 * run without an instance but rely on onCreateView having run first.
 */
package com.quarevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.AlreadyIMemberAdapter;
import com.adapter.NotInGroupMemberAdapter;
import com.android.volley.toolbox.ImageLoader;
import com.app.ive.CustomTextView;
import com.app.ive.RoundedImageView;
import com.aviary.android.feather.FeatherActivity;
import com.effects.EffectsFilterActivity;
import com.tellenex.ChatService;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.ImageFilePath;
import com.utils.MenuFunction;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ViewGroupProfile extends Fragment implements OnClickListener {
	static ConnectionClass cc;
	static Button action;
	static CustomTextView name, title, status;
	static TextView not_in;
	static NotInGroupMemberAdapter notInGroupAdapter;
	static AlreadyIMemberAdapter alreadyAdapter;
	Uri mImageCaptureUri;
	String selectedImagePath;
	static RoundedImageView img;
	/**
	 * Shared Volley image loader from the application singleton, used to fetch the group picture
	 * by URL.
	 */
	static ImageLoader imgloader=AppController.getInstance().getImageLoader();
	Bundle bundle;
	/**
	 * Group record parsed from the "data" argument; loadData and the mail listener read "adminid",
	 * "dialog_id", "userid", "name" and "imageurl" from it.
	 */
	public static JSONObject jobj;
	static ListView lv1,lv2;
	boolean isImgSelected =false;
	private static SharePrefs sp;
	public static Functions function;
	public static int adminId;
	static String dialogid;
	private static LinearLayout llMainHolder;
	private static int rowHeight,extra;
	LinearLayout forwardmail;
	
	static View view;
	static Activity activity;
	/**
	 * Rebuilt on every loadData call; this list backs the members adapter and notAMember backs the
	 * non-members adapter.
	 */
	static ArrayList<JSONObject> alreadyMember = new ArrayList<JSONObject>();
	static ArrayList<JSONObject> notAMember = new ArrayList<JSONObject>();
	static ArrayList<String> alreadyMemberStr = new ArrayList<String>();
	private ServerFunctions server;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
		try {
			server=new ServerFunctions(getActivity());
			extra = 0;
			activity = getActivity();
			sp=new SharePrefs(getActivity());
			cc=new ConnectionClass(getActivity());
			function=new Functions(getActivity());
			view = inflater.inflate(R.layout.frgament_view_group_profile,container, false);
			img=(RoundedImageView)view.findViewById(R.id.imageView1);
			action=(Button)view.findViewById(R.id.action);
			name=(CustomTextView)view.findViewById(R.id.customTextView22);
			title=(CustomTextView)view.findViewById(R.id.title);
			status=(CustomTextView)view.findViewById(R.id.customTextView221);
			not_in=(TextView)view.findViewById(R.id.not_in);
			forwardmail=(LinearLayout)view.findViewById(R.id.forwardmail);
			llMainHolder = (LinearLayout) view.findViewById(R.id.llMainHolder);
	
			lv1=(ListView)view.findViewById(R.id.listview1);
			lv2=(ListView)view.findViewById(R.id.listview2);
			
			bundle = this.getArguments();
			// A missing "data" argument or invalid JSON throws here, which skips the rest of the
			// setup, including the timer, so the screen stays unfilled.
			jobj = new JSONObject(bundle.getString("data"));

		try {
			// If "adminid" is missing or not numeric, the catch below skips the listener, so the
			// picture cannot be tapped.
			int adminId = Integer.parseInt(jobj.getString("adminid"));

			// Only the group admin may change the group picture
			if(adminId == sp.getUserid()){
				img.setOnClickListener(new OnClickListener() {
				
					@Override
					public void onClick(View v) {
	
					// Kept in the dialog field so that onClick can dismiss it once the gallery or
					// camera choice is made.
					dialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
					dialog.setContentView(R.layout.dialog_select_pic);
					dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
					MenuFunction menu=new MenuFunction(getActivity(), null, null, dialog);
					menu.showDialogAnimation();
	
					TextView img=(TextView)dialog.findViewById(R.id.img);
					TextView imgcam=(TextView)dialog.findViewById(R.id.pic);
	
					img.setOnClickListener(ViewGroupProfile.this);
					imgcam.setOnClickListener(ViewGroupProfile.this);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		forwardmail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					// Passes the group's dialog_id to sendMail; any exception is swallowed, so a
					// failed send shows nothing to the user.
					function.sendMail(jobj.getString("dialog_id"));
				}
				catch(Exception e){}
			}
		});
				// Fires once after 2000 ms; onTick does nothing, and onFinish runs loadData on the
				// main thread.
				new CountDownTimer(2000,1000){

					@Override
					public void onFinish() {
					
						loadData();	
						
					}

					@Override
					public void onTick(long millisUntilFinished) {
						
					}
					
				}.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Rebuilds the whole screen from jobj and the cached contact data, so it can be called again
	 * after jobj changes; each list is cleared first so entries are not duplicated.
	 */
	public static void loadData(){
		try{
			alreadyMemberStr.clear();
			notAMember.clear();
			alreadyMember.clear();
			adminId=jobj.getInt("adminid");
			dialogid=jobj.getString("dialog_id");
			// "userid" is a comma-separated id list; for "7,12,30", temp has three entries and the
			// status reads "3" followed by the members string.
			String[] temp=jobj.getString("userid").split(",");
			alreadyMemberStr=new ArrayList<String>(Arrays.asList(temp));
			title.setText(jobj.getString("name"));
			name.setText(jobj.getString("name"));
			status.setText(temp.length+" "+activity.getResources().getString(R.string.members));
			 String st;
				
			for(int i=0;i<alreadyMemberStr.size();i++){
				try {
					
					// A non-numeric id makes parseInt throw, and the per-entry catch skips that
					// member, as it does when no valid JSON is cached for that id; the current
					// user gets a built-in "you" record instead of a cached one.
					if(sp.getUserid() != Integer.parseInt(alreadyMemberStr.get(i))){
						st = sp.getGeneralString(alreadyMemberStr.get(i));
						JSONObject jsonObject = new JSONObject(st);
						alreadyMember.add(jsonObject);
					} else {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("name", activity.getResources().getString(R.string.you));
						jsonObject.put("number", "");
						jsonObject.put("userid", sp.getUserid());
						jsonObject.put("img", sp.getProfilePic());
						alreadyMember.add(jsonObject);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
			// notAMember is still empty here; it is filled below and its adapter then notified.
			alreadyAdapter=new AlreadyIMemberAdapter(activity, alreadyMember,adminId,dialogid,alreadyMemberStr.size(),(sp.getUserid()==adminId));
			notInGroupAdapter=new NotInGroupMemberAdapter(activity,notAMember,dialogid);
			lv1.setAdapter(alreadyAdapter);
			lv2.setAdapter(notInGroupAdapter);
		
			int minus = 0;
			int totalListViewItems = alreadyMember.size();
			if(sp.getUserid()==adminId){
				JSONObject data_val;
				String useridval;
				// Only contacts whose "userid" string does not exactly match an entry in the
				// member id list are added, so "07" and "7" count as different users.
				for(int i=0;i<LandingPage.allPhoneNumberMatchingUsers.size();i++){
					try {
						data_val=LandingPage.allPhoneNumberMatchingUsers.get(i);
						useridval=data_val.getString("userid");
						if(!alreadyMemberStr.contains(useridval)){
							notAMember.add(data_val);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				notInGroupAdapter.notifyDataSetChanged();
				
				// With no non-members, the header is hidden and no extra height is added.
				if(notAMember.size()<1){
					not_in.setVisibility(View.GONE);
				} else {
					not_in.setText(""+notAMember.size()+" "+activity.getResources().getString(R.string.not_yet_members));
					totalListViewItems = totalListViewItems + notAMember.size();
					// Makes room for the non-member header, and minus shrinks each row by 30
					// pixels while both lists are shown.
					extra = Functions.dpToPixels(40, activity.getResources())+Functions.dpToPixels(20, activity.getResources());
					minus = -30;
				}
				action.setText(activity.getResources().getString(R.string.delete_group));
				action.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						longClick(activity,dialogid,activity.getResources().getString(R.string.delete_group_lower));
					}
				});
			}else{
				
				not_in.setVisibility(View.GONE);
				lv2.setVisibility(View.GONE);
				action.setText(activity.getResources().getString(R.string.leave_group));
				action.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						longClick(activity,dialogid,activity.getResources().getString(R.string.leave_group));
					}
				});
				
				
			}
			
			
			int fixedTop = Functions.dpToPixels(105, activity.getResources());
			int fixedBottom = Functions.dpToPixels(70, activity.getResources());
			rowHeight = Functions.dpToPixels(90, activity.getResources());
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)llMainHolder.getLayoutParams();
	        // Worked through with each converted value equal to its dp figure: an admin with 3
	        // members and 2 non-members gives (90-30)*5 + 4 + 105 + 60 + 70 = 539; a non-admin
	        // with 3 members gives 90*3 + 2 + 105 + 0 + 70 = 447.
	        params.height = ((rowHeight + minus) * totalListViewItems) + ((totalListViewItems-1) * 1) + fixedTop + extra + fixedBottom;
	        llMainHolder.setLayoutParams(params);
	        llMainHolder.requestLayout();	
	        
	        // Fetches the same params object again, so the height set above is kept while the top
	        // margin is set to 150 dp.
	        LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams)llMainHolder.getLayoutParams();
	        marginParams.topMargin = Functions.dpToPixels(150, activity.getResources());
	        llMainHolder.setLayoutParams(marginParams);
	        llMainHolder.requestLayout();	
	        
	        String pic="";
			try{
				pic=jobj.getString("imageurl");
			}
			catch(Exception e){
				
			}
			// A missing "imageurl" key leaves pic empty, and the default usrimg.png on the image
			// server is shown instead.
			if(pic.equals("")) {
				pic = ConnectionClass.IMG_URL + "usrimg.png";
			}
			img.setImageUrl(pic,imgloader);
			
	       
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	 /**
	  * Shared by the delete and leave buttons; only the positive button calls removeGroup, and the
	  * negative button has no listener, so it just closes the dialog.
	  */
	 public static void longClick(final Context mContext, final String dialogid, final String titleText) {
					final ServerFunctions serverF = new ServerFunctions(mContext);
			        new AlertDialog.Builder(mContext)
			        .setTitle(titleText)
			        .setMessage(mContext.getResources().getString(R.string.areYouSure))
			        .setIcon(android.R.drawable.ic_dialog_alert)
			        .setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	 removeGroup(mContext,dialogid);
			                     
			            }})
			         .setNegativeButton(mContext.getResources().getString(R.string.no), null)
			         .show();
				
			}
	 
	 /**
	  * Used for both deleting and leaving: it calls showDialog and then hands the dialog id to
	  * ChatService.deleteDialog.
	  */
	 public static void removeGroup(Context mContext, String dialogid){
		 Functions function = new Functions(mContext);
		 function.showDialog();
		 ChatService.deleteDialog(mContext, dialogid);
	 }
	 
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    // Saved so that a failed lookup of the edited image's path in case 4545 can fall back
		    // to the path that was chosen before editing.
		    String old = selectedImagePath;
			switch (requestCode) {
			case 444:
				try {
					// The camera intent is started without an output file, so the result carries
					// only the bitmap in the "data" extra, which is written to temp.png under
					// parentDir.
					Functions.photo = (Bitmap) data.getExtras().get("data");
						function.writeBmpToFile("temp.png",Functions.parentDir);
	
						File f = new File(Functions.parentDir, "temp.png");
										
						selectedImagePath = f.getAbsolutePath();
						if (f.exists()) {
							// Below MenuFunction.LOLIPOP the image goes to the editor with request
							// 4545; on newer versions it goes straight to photoFinal.
							if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {
								mImageCaptureUri = Uri.fromFile(f);
	                            Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
								newIntent.setData(mImageCaptureUri);
								newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
								newIntent.putExtra("effect-enable-fast-preview", true);
								startActivityForResult(newIntent, 4545);
							} else {
								photoFinal();
							}
						} else {
							Toast.makeText(getActivity(),getResources().getString(R.string.error_selecting_img),2000).show();
						}
	
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			
			case 666:
				try {
					mImageCaptureUri = data.getData();
					// Turns the content Uri from the chooser into a file path; when the path is
					// null, the error toast is shown.
					selectedImagePath = ImageFilePath.getPath(getActivity(),mImageCaptureUri);
							
					if (selectedImagePath != null) {
							File f = new File(selectedImagePath);
							if (f.exists()) {
								if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {
	                                Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
									newIntent.setData(mImageCaptureUri);
									newIntent.putExtra("API_KEY","YOUR_AVIARY_API_KEY");
									newIntent.putExtra("effect-enable-fast-preview",true);
									startActivityForResult(newIntent, 4545);
	
								} else {
									photoFinal();
								}
							}
						
					} else{
						Toast.makeText(getActivity(),getResources().getString(R.string.error_selecting_img),2000).show();
					}
									
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// photoFinal runs even when the editor does not return RESULT_OK, and then it uses the
			// path that was chosen before editing.
			case 4545:
				// Use the edited image only when the editor returned RESULT_OK
				if (resultCode == Activity.RESULT_OK) {
				try {
					Uri imageUri = data.getData();
					selectedImagePath = ImageFilePath.getPath(getActivity(),imageUri);
					} catch (Exception e) {
						selectedImagePath = old;
					}
				}
				  
	              photoFinal();
				break;
			

			default:
				break;
			}
			
			// Request 1, from the effects screen, has no case above; any request whose result is
			// RESULT_FIRST_USER shows and uploads Functions.photo.
			switch (resultCode) {
			case Activity.RESULT_FIRST_USER:
				imageLast();
				break;

			default:
				break;
			}
		}
	
	/**
	 * Loads selectedImagePath into Functions.photo, then either uploads it at once or sends it to
	 * the effects screen, and finally deletes the source file if it lies inside parentDir.
	 */
	void photoFinal() {
		try {
			

			File imageFile = new File(selectedImagePath);
			if (imageFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the image size and returns no bitmap;
				// calculateInSampleSize uses that size with a 400x400 target to pick the
				// subsampling factor for the real decode.
				options.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
				options.inSampleSize = Functions.calculateInSampleSize(options, 400, 400);
				options.inJustDecodeBounds = false;
				// RGB_565 with dithering uses two bytes per pixel instead of four, which halves
				// the bitmap's memory.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = true;
				Functions.photo = BitmapFactory.decodeFile(imageFile.getAbsolutePath(),options);
				
				// Below LOLIPOP the image is uploaded here; on newer versions the upload happens
				// in onActivityResult if the effects screen returns RESULT_FIRST_USER.
				if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {

					imageLast();
				} else {
					Intent intent = new Intent(getActivity(),EffectsFilterActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 1);
				}

			} else {
				Toast.makeText(getActivity(), "Error in selecting image.",
						2000).show();
			}

			isImgSelected = true;
			File f = new File(mImageCaptureUri.getPath());

			// Only files under parentDir, such as the camera's temp.png, are deleted; a gallery
			// image outside it is left alone.
			if (f.exists() && f.getAbsolutePath().startsWith(Functions.parentDir)) {
				f.delete();
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows Functions.photo in the picture view, writes it to Functions.tempImg in parentDir and
	 * uploads that file under the group's dialogid, which loadData sets.
	 */
	void imageLast() {
		img.setImageBitmap(Functions.photo);
		
		function.writeBmpToFile(Functions.tempImg,Functions.parentDir);
		
		File tempFile = new File(Functions.parentDir, Functions.tempImg);
		
		ServerFunctions.uploadDialogPic(tempFile, dialogid);
	}

	protected Dialog dialog;

	@Override
	public void onClick(View v) {
		// dialog is created only by the picture click listener, and the empty catch covers the
		// case where it is missing or already closed.
		if (v.getId() == R.id.img) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}

			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Opens a chooser for any image type; the result comes back to onActivityResult as
			// request 666.
			startActivityForResult(Intent.createChooser(intent,
					"Complete action using"), 666);
		} else if (v.getId() == R.id.pic) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The result of the camera capture comes back to onActivityResult as request 444.
			startActivityForResult(cameraIntent, 444);

		}
	}
	
	
}
