/*
 * A fragment that creates a chat group from a name, the user ids in the static selectedIds list
 * and an optional picture. Tapping the picture opens a dialog whose two options start the gallery
 * or the camera; their results come back through onActivityResult, may pass through an editor or
 * the effects filter, and end in imageLast, which writes Functions.photo to the Functions.tempImg
 * file. The create button runs validateNCreate, which checks the name, asks for confirmation, adds
 * the user's own id and either uploads that file or creates the group without a picture.
 * isImgSelected, set only by photoFinal, links the picture steps to the create step.
 */
package com.quarevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.ShowallusersAdapter;
import com.app.ive.RoundedImg;
import com.aviary.android.feather.FeatherActivity;
import com.effects.EffectsFilterActivity;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.ImageFilePath;
import com.utils.MenuFunction;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class Addnewgroup extends Fragment implements OnClickListener{

	View view;
	private RoundedImg group_pic;
	private EditText group_name;
	/**
	 * Static, so it is shared with anything else in the app that reads Addnewgroup.selectedIds; it
	 * is cleared only when the view is first inflated.
	 */
	public static ArrayList<Integer> selectedIds = new ArrayList<Integer>();
	private Dialog dialog;
	/**
	 * Uri of the last picked or captured image; photoFinal deletes its file afterwards if it lies
	 * under Functions.parentDir.
	 */
	Uri mImageCaptureUri;
	String selectedImagePath;
	Functions function;
	private ConnectionClass cc;
	private ServerFunctions server;
	private SharePrefs sp;
	JSONObject jTemp;
	public static ShowallusersAdapter adapter;
	public ArrayList<JSONObject> friendList = new ArrayList<JSONObject>();
	/**
	 * Never cleared, so ids stay in it across createFriendList calls.
	 */
	public ArrayList<Integer> alreadyAdded = new ArrayList<Integer>();

	private ListView lv;
	private Animation fadeInLv;
	private Animation fadeOutLv;
	Button add_new_group;
	
	/**
	 * Names of the recent groups, rebuilt on each validateNCreate call to reject a duplicate name.
	 */
	ArrayList<String>prevGroups=new ArrayList<String>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The inflated view is kept between calls. On reuse it is first detached from its old
		// parent if it still has one, because Android refuses to add a view that already has a
		// parent.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_add_new_group, container,
					false);

			lv = (ListView) view.findViewById(R.id.listView1);
			group_pic  = (RoundedImg) view.findViewById(R.id.grouppic);
			group_name = (EditText) view.findViewById(R.id.editText1);
			add_new_group=(Button)view.findViewById(R.id.create);



			// This runs only on first inflation, so a reused view keeps the earlier selection.
			selectedIds.clear();

			group_pic.setClickable(true);

			// The member list shows LandingPage.allPhoneNumberMatchingUsers, the same list
			// createFriendList takes first.
			adapter = new ShowallusersAdapter(getActivity(), LandingPage.allPhoneNumberMatchingUsers);
			lv.setAdapter(adapter); 
			fadeInLv = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_in_lv);

			fadeOutLv = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_out_lv);

		}else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		function = new Functions(getActivity());
		server = new ServerFunctions(getActivity());
		sp = new SharePrefs(getActivity());
		// Reset on every onCreateView, including when the cached view is reused, so a picture has
		// to be chosen again before it is uploaded.
		isImgSelected=false;
		// Both dialog options are routed to this fragment's onClick, which tells them apart by
		// view id.
		group_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				dialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
				dialog.setContentView(R.layout.dialog_select_pic);

				dialog.getWindow().setWindowAnimations(
						R.style.DialogAnimation);
				MenuFunction menu=new MenuFunction(getActivity(), null, null, dialog);
				menu.showDialogAnimation();
				TextView img = (TextView) dialog.findViewById(R.id.img);
				TextView imgcam = (TextView) dialog
						.findViewById(R.id.pic);

				img.setOnClickListener(Addnewgroup.this);
				imgcam.setOnClickListener(Addnewgroup.this);
			}
		});

		add_new_group.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				validateNCreate();
			}
		});

		// Requested on every onCreateView, even when the cached view is reused.
		server.getFriends();


		return view;

	}
	
	/**
	 * Reports an empty or already used name with a toast; otherwise the group is only created
	 * after the user confirms.
	 */
	void validateNCreate(){
		try {
			prevGroups.clear();
			try {
				// The try encloses the whole loop, so a recent group without a "name" ends the
				// loop and only the names read before it are checked.
				for (int i = 0; i < LandingPage.allRecentGroupList.size(); i++) {
					JSONObject j=LandingPage.allRecentGroupList.get(i);
					prevGroups.add(j.getString("name"));
				}
			} catch (Exception e) {
			}
			// The check uses the trimmed text and an exact, case-sensitive match, so "Team "
			// clashes with "Team" while "team" does not.
			if(group_name.getText().toString().trim().equals("")){
				Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.group_name_not_empty),2000).show();
			}else if(prevGroups.contains(group_name.getText().toString().trim())){
				Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.group_already_present),2000).show();
			}else{

				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

				alert.setTitle(getActivity().getResources().getString(R.string.create_group));

				alert.setMessage(getActivity().getResources().getString(R.string.areYouSure));

				alert.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// A progress dialog is shown before the server call; this method does not
						// dismiss it.
						function.showDialogActivity(getActivity());
						// The creator is always a member; the contains check stops a second
						// confirm from adding the id twice to the shared list.
						if(!selectedIds.contains(sp.getUserid())){
							selectedIds.add(sp.getUserid());
						}
						// The uploaded file is the one imageLast wrote, at Functions.parentDir
						// under the name Functions.tempImg.
						if(isImgSelected){
							File localFile = new  File(Functions.parentDir, Functions.tempImg);
							ServerFunctions.uploadGroupPic(localFile, Addnewgroup.selectedIds, group_name.getText().toString().trim());
						}
						else{
							ServerFunctions.createNewGroup(selectedIds, group_name.getText().toString().trim(),null,-1);
						}
					}
				});

				alert.setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				alert.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The request code picks the source (444 camera, 666 gallery, 4545 editor); a second switch
	 * then checks the result code alone.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// camera
		case 444:
			try {

				// The camera hands back a bitmap in the "data" extra, which is written to temp.png
				// so later steps can work from a file path.
				Functions.photo = (Bitmap) data.getExtras().get("data");

				File f;
				function.writeBmpToFile("temp.png", Functions.parentDir);
				f = new File(Functions.parentDir, "temp.png");
				selectedImagePath = f.getAbsolutePath();

				if (f.exists()) {

					
					// Below MenuFunction.LOLIPOP the image goes to FeatherActivity first, whose
					// result returns under 4545; otherwise it goes straight to photoFinal.
					if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {
						mImageCaptureUri = Uri.fromFile(f);

						Intent newIntent = new Intent(getActivity(),
								FeatherActivity.class);
						newIntent.setData(mImageCaptureUri);
						newIntent.putExtra("API_KEY",
								"YOUR_AVIARY_API_KEY");
						newIntent.putExtra("effect-enable-fast-preview", true);
						startActivityForResult(newIntent,
								4545);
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
		// gallery
		case 666:
			try {
				// The content Uri is turned into a file path; a null path gets the error toast.
				mImageCaptureUri = data.getData();
				selectedImagePath = ImageFilePath.getPath(getActivity(), mImageCaptureUri);

				if (selectedImagePath != null) {

					File f = new File(selectedImagePath);
					if (f.exists()) {

						if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {
							Intent newIntent = new Intent(getActivity(),FeatherActivity.class);
							newIntent.setData(mImageCaptureUri);
							newIntent.putExtra("API_KEY","YOUR_AVIARY_API_KEY");
							newIntent.putExtra("effect-enable-fast-preview", true);
							startActivityForResult(newIntent, 4545);
						} 
						else {
							photoFinal();
						}

					} 
				} else {
					Toast.makeText(getActivity(),getResources().getString(R.string.error_selecting_img),2000).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// photo editor
		case 4545:
			// The path from before the editor is kept; on RESULT_OK the editor's returned Uri is
			// used, falling back to the kept path if resolving it throws. photoFinal runs in both
			// cases.
			String tempselectedImagePath = selectedImagePath;
			boolean ok = resultCode == Activity.RESULT_OK;
			if (ok) {
				try {
					Uri imageUri = data.getData();
					selectedImagePath = ImageFilePath.getPath(getActivity(), imageUri);
				} catch (Exception e) {
					selectedImagePath = tempselectedImagePath;
				}
			}
			photoFinal();
			break;

		}
		// Matched on the result code only, so any activity finishing with RESULT_FIRST_USER, such
		// as the effects filter started with request code 1, makes imageLast show and save the
		// photo.
		switch (resultCode) {
		// effects filter finished
		case Activity.RESULT_FIRST_USER:
			imageLast();
			break;
		}
	}
	/**
	 * Only photoFinal sets this to true; validateNCreate reads it to choose between the upload and
	 * the plain create.
	 */
	boolean isImgSelected;

	/**
	 * Decodes the chosen file into Functions.photo, then either shows it directly or hands it to
	 * the effects filter.
	 */
	void photoFinal() {
		try {
			File localFile = new File(selectedImagePath);
			if (localFile.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the size, so inSampleSize can be computed for a
					// 400 by 400 target before the pixels are loaded.
					options.inJustDecodeBounds = true;
					Bitmap yourSelectedImage = BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
					options.inSampleSize = Functions.calculateInSampleSize(options, 400, 400);
					options.inJustDecodeBounds = false;
					// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, halving the
					// bitmap's memory.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inDither = true;
					yourSelectedImage = BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
					Functions.photo = yourSelectedImage;
					
					// On newer SDKs the photo goes to EffectsFilterActivity and is shown later
					// through the RESULT_FIRST_USER branch.
					if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {
						imageLast();
					}
					else{
						Intent intent = new Intent(getActivity(),EffectsFilterActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 1);
					}
			
			} else {
				Toast.makeText(getActivity(), "Error in selecting image.", 2000).show();
			}
			isImgSelected = true;
			File f = new File(mImageCaptureUri.getPath());

			// Only the app's own temporary copy is deleted, never the user's picked picture.
			if (f.exists() && f.getAbsolutePath().startsWith(Functions.parentDir)) {
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shows Functions.photo as the group picture and saves it as the file validateNCreate uploads.
	 */
	void imageLast(){
		group_pic.setImageBitmap(Functions.photo);
		function.writeBmpToFile(Functions.tempImg, Functions.parentDir);
	}

	/**
	 * Handles the two dialog options; the request codes 666 and 444 match the cases in
	 * onActivityResult.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.img) {
			try {
				dialog.dismiss();
			} catch (Exception e) {

			}

			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// On newer SDKs crop extras ask for a 400 by 400 result.
			if (Build.VERSION.SDK_INT >= MenuFunction.LOLIPOP) {
				intent.putExtra("crop","true");
				intent.putExtra("aspectX",0);
				intent.putExtra("aspectY",0);
				intent.putExtra("outputX",400);
				intent.putExtra("outputY",400);
			}
			startActivityForResult(Intent.createChooser(intent,"Complete action using"), 666);
		} 
		else if (v.getId() == R.id.pic) {
			try {
				dialog.dismiss();
			} catch (Exception e) {

			}
			
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (Build.VERSION.SDK_INT >= MenuFunction.LOLIPOP) {
				cameraIntent.putExtra("crop","true");
				cameraIntent.putExtra("aspectX",0);
				cameraIntent.putExtra("aspectY",0);
				cameraIntent.putExtra("outputX",400);
				cameraIntent.putExtra("outputY",400);
			}
			startActivityForResult(cameraIntent, 444);
		}
	}
	/**
	 * Phone-matched users come first. A recent private contact is added only if its userid is not
	 * already in alreadyAdded, which keeps its ids across calls because only friendList is
	 * cleared. Entries without an integer "userid" are skipped.
	 */
	void createFriendList(){
		friendList.clear();

		for (int i = 0; i < LandingPage.allPhoneNumberMatchingUsers.size(); i++) {
			try {
				JSONObject jobj=LandingPage.allPhoneNumberMatchingUsers.get(i);
				int id=jobj.getInt("userid");
				friendList.add(jobj);
				// Phone-matched users are added without a duplicate check, so an id listed twice
				// there is added twice.
				alreadyAdded.add(id);
			} catch (Exception e) {
			}

		}

		for (int i = 0; i < LandingPage.allRecentPrivateList.size(); i++) {
			try {
				JSONObject jobj=LandingPage.allRecentPrivateList.get(i);
				int id=jobj.getInt("userid");
				if(!alreadyAdded.contains(id)){
					friendList.add(jobj);
					alreadyAdded.add(id);
				}
			} catch (Exception e) {
			}

		}
	}
}
