/*
 * Shows the signed-in user's profile from SharePrefs in a read-only layout and an edit layout, and
 * lets the user change name, phone, status, photo and a country, state and city chosen on a wheel
 * filled from server lists. Saving runs from the save handler in onClick. An unchanged phone
 * number goes straight to proceedWithReg, which builds a QBUser and passes it to ServerFunctions,
 * and a changed number first starts phone verification. updateLocation stores the returned custom
 * data, posts the location codes and refreshes the screen. Views, helpers, location codes and
 * photo state are static so these static methods can reach the current screen. A picked or
 * captured picture goes from onActivityResult to finalPhoto and then to imageLast, either directly
 * or through an editor or effects screen.
 */
package com.quarevex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.CustomTextView;
import com.app.ive.RoundedImg;
import com.aviary.android.feather.FeatherActivity;
import com.effects.EffectsFilterActivity;
import com.quickblox.users.model.QBUser;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.tellenex.receiver.PhoneCallStateListener;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.GeneralWheel;
import com.utils.ImageFilePath;
import com.utils.MenuFunction;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileEdit extends Fragment implements View.OnClickListener{
	/**
	 * Request codes for the gallery and camera results; onActivityResult also handles 4545 for the
	 * editor screen, and finalPhoto uses 1 for the effects screen.
	 */
	private static final int CAMERA_PHOTO = 444;
	private static final int SELECT_PHOTO = 666;
private View view;
private ImageView setdata, canceldiv;
/**
 * Static so that updateLocation can click it to switch the screen out of edit mode after a save.
 */
private static ImageView imgEdit;
	RoundedImg img, imgLocal;
	Uri mImageCaptureUri;
	LinearLayout editLr, normalLr, wheelDiv;
	/**
	 * Toggled only by the imageView2 handler, which swaps between editLr and normalLr.
	 */
	boolean inEditMode = false;
	/**
	 * These static views point at the most recently inflated layout, and loadData, proceedWithReg
	 * and updateLocation read and write them.
	 */
	static CustomTextView name, email, phone, country, state, city, status;
	static EditText nameEtx, phoneEtx;
	static CustomTextView emailEtx, countryEtx, stateEtx, cityEtx;
	static EditText statusEtx;
	public static ProgressBar progressBar2;
	ImageView save;
	public static ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	private Animation bottomUp, bottomdown;
	/**
	 * Reset in onCreateView; proceedWithReg uploads a photo only when isImgSelected is set and
	 * this path names an existing file, so the default path falls through to the text-only update.
	 */
	static String selectedImagePath = "this_file_does_not_exist.png";
	static boolean isImgSelected = true;
	static ServerFunctions server;
	private static SharePrefs sp;
	static ConnectionClass cc;
    GeneralWheel generalWheel;
	/**
	 * Parallel data: countryArray[i] is the cou_name of countryJSON[i], so a wheel index selects
	 * both the label shown and the JSON entry whose id becomes the code.
	 */
	JSONArray countryJSON, stateJSON, cityJSON;
	String[] countryArray, stateArray, cityArray;
	/**
	 * Kept so the country wheel reopens at the last confirmed country; the state and city wheels
	 * always start at 0.
	 */
	int countryIndex = 0;
	/**
	 * Seeded from the "value" field of the stored JSON, replaced by wheel selections, used as the
	 * parent id in the state and city queries, and sent by updateLocation.
	 */
	static private String countryCode = "";
	static private String stateCode = "";
	static private String cityCode = "";
	/**
	 * Tells the setdata handler which list the wheel shows: 1 for countries, 2 for states, 3 for
	 * cities.
	 */
	int wheelType = 1;
	public static Functions function;
	private Dialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception during setup is printed, and whatever part of the view was set up is still
		// returned.
		try{
		// The statics outlive a fragment instance, so the picture state is cleared here to keep an
		// earlier visit's picture from being uploaded.
		selectedImagePath = "this_file_does_not_exist.png";
		isImgSelected = false;
	    // Helpers are rebuilt against the current activity and stored statically for the static
	    // methods below.
	    sp = new SharePrefs(getActivity());
	    cc = new ConnectionClass(getActivity());
	    function = new Functions(getActivity());
	    server = new ServerFunctions(getActivity());
		view = inflater.inflate(R.layout.fragment_editprofile,container , false);
		img = (RoundedImg) view.findViewById(R.id.imageView1);
		name = (CustomTextView) view.findViewById(R.id.name);
		email = (CustomTextView) view.findViewById(R.id.email);
		phone = (CustomTextView) view.findViewById(R.id.phone);
		country = (CustomTextView) view.findViewById(R.id.country);
		state = (CustomTextView) view.findViewById(R.id.state);
		city = (CustomTextView) view.findViewById(R.id.city);
		status = (CustomTextView) view.findViewById(R.id.status);
		imgLocal = (RoundedImg) view.findViewById(R.id.imageView111);
		nameEtx = (EditText) view.findViewById(R.id.nameEtx);
		emailEtx = (CustomTextView) view.findViewById(R.id.emailEtx);
		phoneEtx = (EditText) view.findViewById(R.id.phoneEtx);
		countryEtx = (CustomTextView) view.findViewById(R.id.countryEtx);
		stateEtx = (CustomTextView) view.findViewById(R.id.stateEtx);
		cityEtx = (CustomTextView) view.findViewById(R.id.cityEtx);
		statusEtx = (EditText) view.findViewById(R.id.statusEtx);
		save = (ImageView) view.findViewById(R.id.imageView22);
		editLr = (LinearLayout) view.findViewById(R.id.editlr);
		normalLr = (LinearLayout) view.findViewById(R.id.normalLr);
		wheelDiv = (LinearLayout) view.findViewById(R.id.wheeldiv);
		setdata = (ImageView) view.findViewById(R.id.setdata);
		canceldiv = (ImageView) view.findViewById(R.id.canceldiv);
		imgEdit = (ImageView) view.findViewById(R.id.imageView2);
		progressBar2 = (ProgressBar) view.findViewById(R.id.progressBar2);
		bottomUp = AnimationUtils.loadAnimation(getActivity(),
	                R.anim.bottom_up);

		bottomdown = AnimationUtils.loadAnimation(getActivity(),
                R.anim.bottom_down);
		
		
		imgEdit.setOnClickListener(this);
		countryEtx.setOnClickListener(this);
		stateEtx.setOnClickListener(this);
		cityEtx.setOnClickListener(this);
		setdata.setOnClickListener(this);
		canceldiv .setOnClickListener(this);
		imgLocal.setOnClickListener(this);
		save.setOnClickListener(this);
		
		LandingPage.loadImg(imgLocal);
		LandingPage.loadImg(img);
		
		wheelType = 1;
		
		inEditMode = false;
		// Fills both layouts from the stored profile before the location codes are seeded.
		loadData(true);
		// Each stored JSON is parsed and its "value" taken; a missing key gives an empty code, but
		// JSON that does not parse throws to the outer catch and leaves the remaining codes as
		// they were.
		String str = sp.getCountryJSON();
		JSONObject object = new JSONObject(str);
		try {
			countryCode = object.getString("value");
		} catch (Exception e) {
			countryCode = "";
		}
		str = sp.getStateJSON();
		object = new JSONObject(str);
		try {
			stateCode = object.getString("value");
		} catch (Exception e) {
			stateCode = "";
		}

		
		str = sp.getCityJSON();
		object = new JSONObject(str);

		try {
			cityCode = object.getString("value");
		} catch (Exception e) {
			cityCode = "";
		}

		
		
		
		
	}catch(Exception e){e.printStackTrace();}
		return view;

	}

	/**
	 * Copies name, email, phone and status into both the read-only and edit views. The status
	 * comes from the KEY_STATUS entry of the stored custom data, so custom data that is missing or
	 * lacks that key throws before any text is set. A country, state or city name that is null,
	 * empty or the literal text "null" is replaced by the hint string in the hint color.
	 */
	static void loadData(boolean loadImg){
		try{
			String s = sp.getCustomData();
			JSONObject json = new JSONObject(s);
		String prev = json.getString("KEY_STATUS");
		

		name.setText(sp.getName());
		email.setText(sp.getEmail());
		phone.setText(sp.getPhoneNumber());
		status.setText(prev);
		
		nameEtx.setText(sp.getName());
		emailEtx.setText(sp.getEmail());
		phoneEtx.setText(sp.getPhoneNumber());
		statusEtx.setText(prev);
		
		// A null name makes c empty, and the second check then throws a NullPointerException that
		// is caught, so c stays empty. A stored "null" also ends as an empty c and shows the hint.
		String c="";
		try{
            c = sp.getCountryName();
            if(sp.getCountryName()==null) c="";
                        
        }catch(Exception e){}
		try{
			  if(sp.getCountryName().equals("")||sp.getCountryName().equals("null")) c="";
		}catch(Exception e){e.printStackTrace();}
		
		if(!c.equals("")){
            country.setText(sp.getCountryName()); 
            countryEtx.setText(sp.getCountryName());
        }
        else{
        	countryEtx.setTextColor(LandingPage.activity.getResources().getColor(R.color.hintcolor));
            countryEtx.setText(LandingPage.activity.getResources().getString(R.string.country));

            country.setTextColor(LandingPage.activity.getResources().getColor(R.color.hintcolor));
            country.setText(LandingPage.activity.getResources().getString(R.string.country));
        }
		
		String st=""; 
		try{
            st = sp.getStateName();
            if(sp.getStateName()==null) st="";
        }catch(Exception e){}
		try{
			  if(sp.getStateName().equals("")||sp.getStateName().equals("null")) st="";
		}catch(Exception e){e.printStackTrace();}
        
        if(!st.equals("")){
            stateEtx.setText(sp.getStateName()); 
            state.setText(sp.getStateName()); 
        }
        else{
        	stateEtx.setTextColor(LandingPage.activity.getResources().getColor(R.color.hintcolor));
            stateEtx.setText(LandingPage.activity.getResources().getString(R.string.state));

            state.setTextColor(LandingPage.activity.getResources().getColor(R.color.hintcolor));
            state.setText(LandingPage.activity.getResources().getString(R.string.state));
        }
        
		String ct="";
		 try{
			  ct = sp.getCityName();
			  if(sp.getCityName()==null) ct="";
			}catch(Exception e){}
		try{
			  if(sp.getCityName().equals("")||sp.getCityName().equals("null")) ct="";
		}catch(Exception e){e.printStackTrace();}
        
        if(!ct.equals("")){
        	cityEtx.setText(sp.getCityName());
	        city.setText(sp.getCityName());
        }
        else{
        	cityEtx.setTextColor(LandingPage.activity.getResources().getColor(R.color.hintcolor));
        	cityEtx.setText(LandingPage.activity.getResources().getString(R.string.city));

            city.setTextColor(LandingPage.activity.getResources().getColor(R.color.hintcolor));
            city.setText(LandingPage.activity.getResources().getString(R.string.city));
        }
        
        
        
		
		}catch(Exception e){e.printStackTrace();}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.imageView2){
		// The same button enters and leaves edit mode, and the save icon is shown only while
		// editing.
		if(inEditMode){
			imgEdit.setImageResource(R.drawable.edit_icon);
			inEditMode = false;
			editLr.clearAnimation();
			editLr.startAnimation(bottomdown);
			editLr.setVisibility(View.GONE);
			normalLr.setVisibility(View.VISIBLE);
			save.setVisibility(View.GONE);
		}else{
			imgEdit.setImageResource(R.drawable.cancel);
			inEditMode = true;
			editLr.clearAnimation();
			editLr.startAnimation(bottomUp);
			editLr.setVisibility(View.VISIBLE);
			normalLr.setVisibility(View.GONE);
			save.setVisibility(View.VISIBLE);
		}
		
		}else if(v.getId()==R.id.imageView22){ // SAVE CHANGES
			// Saving changes
			String phoneNumber= phoneEtx.getText().toString();
			
			// Checks run in order: an empty name, then a number that PhoneNumberUtils does not
			// accept as global, then an unchanged number saved directly; for example, a stored
			// "+15551234" entered again goes straight to proceedWithReg.
			if(nameEtx.getText().toString().equals("")){
				function.showToast(R.string.enter_name);
			}else if(!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)){
				function.showToast(R.string.enter_valid_number);
			}else if(sp.getPhoneNumber().equals(phoneNumber)){
				proceedWithReg();
			}else{
				// A changed number shows the progress dialog and starts verification; the
				// profileEdit flag set here is cleared in onDestroy.
				function.showDialog();
				PhoneCallStateListener.profileEdit = true;
				
				function.sendPhoneVerification(phoneNumber); 
			}
		}else if(v.getId()==R.id.canceldiv){
			// Closes the wheel panel; the city step of setdata also clicks this to close the panel
			// after the last choice.
			wheelDiv.clearAnimation();
			wheelDiv.startAnimation(bottomdown);
			wheelDiv.setVisibility(View.INVISIBLE);
		}else if(v.getId()==R.id.imageView111){
			// Kept in a field so the gallery and camera handlers can dismiss it; both of its
			// entries route back to this onClick.
			dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
	    	dialog.setContentView(R.layout.dialog_select_pic);
	    	dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
	    	MenuFunction menu = new MenuFunction(getActivity(), null, null, dialog);
	    	menu.showDialogAnimation();
	    	
	    	TextView img = (TextView) dialog.findViewById(R.id.img);
	    	TextView imgcam = (TextView) dialog.findViewById(R.id.pic);
	    	img.setOnClickListener(this);
	    	imgcam.setOnClickListener(this);

		}else if(v.getId()==R.id.img){
			// Dismissal is wrapped so that a dialog that is null or already closed does not stop
			// the picker from opening.
			try{dialog.dismiss();}catch(Exception e){}
			Intent intent = new Intent();
			intent.setType("image/*");
			// Cleared until imageLast finishes, so a picture that is still being picked is never
			// uploaded.
			isImgSelected = false;
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Complete action using"), SELECT_PHOTO);
		}
		else if(v.getId()==R.id.pic){
			try{dialog.dismiss();}catch(Exception e){}
			isImgSelected = false;
			// No output URI is given, so the camera returns its picture as a bitmap in the "data"
			// extra, which onActivityResult reads.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, CAMERA_PHOTO);
		}
		
		
		
		
		else if(v.getId()==R.id.countryEtx){


			 // The country list is fetched once and cached in countryArray; later openings rebuild
			 // the wheel from the cache at countryIndex.
			 wheelType = 1;
			 if(wheelDiv.getVisibility()==View.INVISIBLE){
				 wheelDiv.clearAnimation();
				 wheelDiv.startAnimation(bottomUp);
				 wheelDiv.setVisibility(View.VISIBLE);
			 }
			 if(countryArray==null){
			// An empty wheel stands in until the list arrives.
			generalWheel = new GeneralWheel(getActivity(), view, new String[0], 0);
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressBar2.setVisibility(View.VISIBLE);
				}

				@Override
				protected String doInBackground(Void... params) {
					// Runs off the main thread; country id 0 and the app's lang_id resource are
					// sent as query parameters.
					return cc.connectToServerFunc("get_country.php?txt_country_id=0&txt_language_id=" + getActivity().getResources().getString(R.string.lang_id));
				}

				@Override
				protected void onPostExecute(String result) {
					// The spinner is hidden before parsing, so a failed or unparsable response
					// leaves an empty wheel and no error shown.
					try {
					
						progressBar2.setVisibility(View.INVISIBLE);
						JSONObject jsonObject = new JSONObject(result);
						countryJSON = jsonObject.getJSONArray("data");

						countryArray = new String[countryJSON.length()];
						JSONObject jobj = null;
						for (int i = 0; i < countryJSON.length(); i++) {
							jobj = countryJSON.getJSONObject(i);
							countryArray[i]= jobj.getString("cou_name");
						}

						
						generalWheel = new GeneralWheel(getActivity(), view, countryArray, countryIndex);
					} catch (Exception e) {}
				}
			};
			task.execute();
		}else{
			generalWheel = new GeneralWheel(getActivity(), view, countryArray,countryIndex);
		}
		}else if(v.getId()==R.id.stateEtx){
			// States are fetched again on every opening, because the list depends on the
			// countryCode current at that moment.
			generalWheel = new GeneralWheel(getActivity(), view, new String[0], 0);
			wheelType = 2;
			 if(wheelDiv.getVisibility()==View.INVISIBLE){
				 wheelDiv.clearAnimation();
				 wheelDiv.startAnimation(bottomUp);
				 wheelDiv.setVisibility(View.VISIBLE);
			 }
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressBar2.setVisibility(View.VISIBLE);
					}

					@Override
					protected String doInBackground(Void... params) {
						// countryCode is either the seeded stored value or the id set by the
						// country step of setdata.
						return cc.connectToServerFunc("get_state.php?txt_country_id=" + countryCode + "&txt_language_id=" + getActivity().getResources().getString(R.string.lang_id));
					}

					@Override
					protected void onPostExecute(String result) {
						try {
						
							progressBar2.setVisibility(View.INVISIBLE);
							JSONObject jsonObject = new JSONObject(result);
							stateJSON = jsonObject.getJSONArray("data");

							stateArray = new String[stateJSON.length()];
							JSONObject jobj = null;
							for (int i = 0; i < stateJSON.length(); i++) {
								jobj = stateJSON.getJSONObject(i);
								stateArray[i]= jobj.getString("st_name");
							}

							generalWheel = new GeneralWheel(getActivity(), view, stateArray, 0);
						} catch (Exception e) {}
					}
				};
				task.execute();
		}else if(v.getId()==R.id.cityEtx){
			// Cities are fetched again on every opening, using the current stateCode as parent id.
			generalWheel = new GeneralWheel(getActivity(), view, new String[0], 0);
			wheelType = 3;
			 if(wheelDiv.getVisibility()==View.INVISIBLE){
				 wheelDiv.clearAnimation();
				 wheelDiv.startAnimation(bottomUp);
				 wheelDiv.setVisibility(View.VISIBLE);
			 }
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressBar2.setVisibility(View.VISIBLE);
					}

					@Override
					protected String doInBackground(Void... params) {
						return cc.connectToServerFunc("get_city.php?txt_state_id=" + stateCode + "&txt_language_id=" + getActivity().getResources().getString(R.string.lang_id));
					}

					@Override
					protected void onPostExecute(String result) {
						try {
						
							progressBar2.setVisibility(View.INVISIBLE);
							JSONObject jsonObject = new JSONObject(result);
							cityJSON = jsonObject.getJSONArray("data");

							cityArray = new String[cityJSON.length()];
							JSONObject jobj = null;
							for (int i = 0; i < cityJSON.length(); i++) {
								jobj = cityJSON.getJSONObject(i);
								cityArray[i]= jobj.getString("city_name");
							}

							generalWheel = new GeneralWheel(getActivity(), view, cityArray, 0);
						} catch (Exception e) {}
					}
				};
				task.execute();
		}else if(v.getId()==R.id.setdata){
			
				 // Confirming a choice chains the lists: the country step sets countryCode and
				 // clicks stateEtx to load states, the state step sets stateCode and clicks
				 // cityEtx, and the city step sets cityCode and closes the panel. For example,
				 // confirming index 3 on the country wheel shows countryArray[3], takes
				 // cou_parent_id from countryJSON entry 3, and requests that country's states.
				 if(wheelType == 1){
					 
					 try{
					 // Stored so that reopening the country wheel starts at this entry.
					 countryIndex = generalWheel.selectedIndex();
					 countryEtx.setText(countryArray[countryIndex]);
					 countryEtx.setTextColor(LandingPage.activity.getResources().getColor(R.color.profile_txt));
					 countryCode = countryJSON.getJSONObject(countryIndex).getString("cou_parent_id");
					 // performClick runs the stateEtx branch of onClick at once, so the state
					 // fetch starts with the new countryCode.
					 stateEtx.performClick();
					 }catch(Exception e){e.printStackTrace();}
				 }else if(wheelType == 2){
					 try{
					 int stateIndex = generalWheel.selectedIndex();
					 stateEtx.setText(stateArray[stateIndex]);
					 stateEtx.setTextColor(LandingPage.activity.getResources().getColor(R.color.profile_txt));
					 stateCode = stateJSON.getJSONObject(stateIndex).getString("st_parent_id");
					 cityEtx.performClick();
					 }catch(Exception e){e.printStackTrace();}
				 }else if(wheelType == 3){
					 try{
					 int cityIndex = generalWheel.selectedIndex();
					 cityEtx.setText(cityArray[cityIndex]);		
					 cityEtx.setTextColor(LandingPage.activity.getResources().getColor(R.color.profile_txt));
					 cityCode =  cityJSON.getJSONObject(cityIndex).getString("city_parent_id");
					 canceldiv.performClick();
					 }catch(Exception e){e.printStackTrace();}
				 }
			
		}
	
	
	}
	/**
	 * Static so it can run once phone verification ends as well as from the save button. It sets
	 * KEY_STATUS in a copy of the stored custom data, locks the phone field and shows the progress
	 * dialog, then sends the profile either with the photo file or without it. The custom data is
	 * not written back to prefs here; updateLocation stores the data it is given.
	 */
	public static void proceedWithReg() {
	    try{
		
		    String s = sp.getCustomData();
		    // Custom data that is missing or does not parse throws here, before the dialog is
		    // shown, so nothing is sent.
		    JSONObject jobj = new JSONObject(s);
            jobj.put("KEY_STATUS", statusEtx.getText().toString());
            
			phoneEtx.setBackgroundResource(R.drawable.call_rounded_grey);
			phoneEtx.setTextColor(Color.parseColor("#cccccc"));
			phoneEtx.setEnabled(false);
			function.showDialog();
			
			// With the default path or after a failed pick the file does not exist, so the update
			// is sent without a photo.
			File f = new File(selectedImagePath);
			if(isImgSelected && f.exists()){
				QBUser qbuser = new QBUser();
				
				qbuser.setId(sp.getUserid());
				qbuser.setFullName(nameEtx.getText().toString());
				qbuser.setPhone(phoneEtx.getText().toString());
				qbuser.setCustomData(jobj.toString());

				ServerFunctions.updateProfilePic(f, qbuser);
				
			}else{
				QBUser qbuser = new QBUser();
				qbuser.setId(sp.getUserid());
				qbuser.setFullName(nameEtx.getText().toString());
				qbuser.setPhone(phoneEtx.getText().toString());
				qbuser.setCustomData(jobj.toString());

				ServerFunctions.updateUser(qbuser,null,false);
				
			}
	    }catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Stores the given custom data before checking the screen, so prefs are updated even when the
	 * profile screen is not shown. It then posts the location codes, name, picture and local user
	 * id, and on the reply stores the phone, name and location names and refreshes the views.
	 */
	public static void updateLocation(String customdata) {
	    try{
	    sp.setCustomData(customdata);
	    }catch(Exception e){}
		if (nameEtx == null || !nameEtx.isAttachedToWindow())
			return; // the profile screen is not shown: a photo sent at sign-up
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {


            @Override
			protected String doInBackground(Void... params) {
				List<NameValuePair> para = new ArrayList<NameValuePair>();
				// Codes are changed from null to empty strings so every form field has a string
				// value.
				if (countryCode == null) {
					countryCode = "";
				}
				if (stateCode == null) {
					stateCode = "";
				}
				if (cityCode == null) {
					cityCode = "";
				}
				para.add(new BasicNameValuePair("countrycode", countryCode));
				para.add(new BasicNameValuePair("statecode", stateCode));
				para.add(new BasicNameValuePair("citycode", cityCode));
				para.add(new BasicNameValuePair("pp", sp.getProfilePic()));
				para.add(new BasicNameValuePair("name", nameEtx.getText().toString()));
				// The numeric local id is turned into a string by concatenation.
				para.add(new BasicNameValuePair("userid", sp.getLocalServerId()+""));
				
				return cc.connectToServerFunc_NameValue("set_user_csc.php", para);

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				try {
					// Phone and name are stored before the reply is parsed, so they persist even
					// when the location part of the reply does not parse.
					phone.setText(phoneEtx.getText().toString());
					sp.setPhonenumber(phoneEtx.getText().toString());
					sp.setName(nameEtx.getText().toString());
					LandingPage.nameProfile.setText(sp.getName());
					JSONObject jobj = new JSONObject(result);
					// Location names and JSON are stored only when the reply has country, state
					// and city objects that each carry a name.
					JSONObject country = jobj.getJSONObject("country");
					JSONObject state = jobj.getJSONObject("state");
					JSONObject city = jobj.getJSONObject("city");
				
					sp.setCountryName(country.getString("name"));
					sp.setStateName(state.getString("name"));
					sp.setCityName(city.getString("name"));
					sp.setCountry(country.toString());
					sp.setState(state.toString());
					sp.setCity(city.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Toggles edit mode through the same handler, which takes the screen from edit
				// mode back to the read-only layout, and loadData then redraws it from the updated
				// prefs.
				imgEdit.performClick();
				loadData(false);
				try{
				// Closes the progress dialog opened in proceedWithReg or at the start of phone
				// verification.
				Functions.dismissDialog();
				}catch(Exception e){}
			}

		};
		task.execute();

	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Clears the flag that the save handler sets before phone verification.
		PhoneCallStateListener.profileEdit = false;
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
		// Each request code leads to finalPhoto. The second switch then calls imageLast for any
		// result whose code is RESULT_FIRST_USER, which is how the effects screen started with
		// request 1 completes.
		switch (requestCode) {
		case CAMERA_PHOTO:
			try {
				// The camera's bitmap is kept in Functions.photo, and temp.png is written in
				// parentDir and checked before use.
				Functions.photo = (Bitmap) imageReturnedIntent.getExtras().get("data");
				function.writeBmpToFile("temp.png", Functions.parentDir);

				File f = new File(Functions.parentDir, "temp.png");
				selectedImagePath = f.getAbsolutePath();
				if (f.exists()) {
					// Below the LOLIPOP level the picture goes to the FeatherActivity editor with
					// request 4545; at or above it goes straight to finalPhoto.
					if(Build.VERSION.SDK_INT < MenuFunction.LOLIPOP){
						// Pointing mImageCaptureUri at the temp file lets finalPhoto's cleanup
						// delete it, since the file lies under parentDir.
						mImageCaptureUri = Uri.fromFile(f);
						Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
						newIntent.setData(mImageCaptureUri);
					    newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
					    newIntent.putExtra("effect-enable-fast-preview", true);
					    startActivityForResult(newIntent, 4545);
					}else{
						finalPhoto();
					}
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.error_selecting_img), 2000).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case SELECT_PHOTO:
			try {
				// ImageFilePath resolves the returned URI to a file path; a null path shows an
				// error toast, and a path whose file does not exist does nothing.
				mImageCaptureUri = imageReturnedIntent.getData();
				selectedImagePath = ImageFilePath.getPath(getActivity(), mImageCaptureUri);

				if (selectedImagePath != null) {
					File f = new File(selectedImagePath);
					if (f.exists()) {
						if(Build.VERSION.SDK_INT < MenuFunction.LOLIPOP){
							Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
							newIntent.setData(mImageCaptureUri);
						    newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
						    newIntent.putExtra("effect-enable-fast-preview", true);
						    startActivityForResult(newIntent, 4545);
						}else{
						    finalPhoto();
						}
					}
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.error_selecting_img), 2000).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 4545:
			try {
				// When the editor returns OK, the path becomes the edited image's path, or the
				// earlier path if resolving throws; on any other result the earlier path is kept,
				// and finalPhoto runs either way.
				String olderPath = selectedImagePath;

				if (resultCode == Activity.RESULT_OK) {
					try {
						Uri imageUri = imageReturnedIntent.getData();
						selectedImagePath = ImageFilePath.getPath(getActivity(), imageUri);
					} catch (Exception e) {
						selectedImagePath = olderPath;
					}
				}

				finalPhoto();

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		switch (resultCode) {
		case Activity.RESULT_FIRST_USER:
			imageLast();
			break;
		}
	}

	
	
	
	/**
	 * Decodes the chosen file in two passes: the first reads only the size so
	 * calculateInSampleSize can pick a factor for a 400 by 400 target, and the second decodes the
	 * scaled bitmap. RGB_565 takes 2 bytes per pixel, so a 1000 by 1000 decode takes 2,000,000
	 * bytes instead of 4,000,000.
	 */
	void finalPhoto() {
		try {
			File f = new File(selectedImagePath);
			if (f.exists()) {
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getAbsolutePath(), options);
				options.inSampleSize = Functions.calculateInSampleSize(options, 400, 400);
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				
				options.inDither = true;
				Functions.photo = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
				
				// Below the LOLIPOP level the picture is used at once; otherwise the effects
				// screen opens with request 1, and its RESULT_FIRST_USER result calls imageLast.
				if(android.os.Build.VERSION.SDK_INT < MenuFunction.LOLIPOP){
				imageLast();
				
				}else{
					
					Intent intent = new Intent(getActivity(), EffectsFilterActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 1);
					
					
				}
				
				
				
				
			} else {
				Toast.makeText(getActivity(), "Error in selecting image.", 2000).show();
			}
			// The picture is already in memory at this point, so the file behind mImageCaptureUri
			// is deleted when it is the app's own temporary copy in parentDir; a picked picture
			// stays the user's.
			File tempFile = new File(mImageCaptureUri.getPath());
			if (tempFile.exists() && tempFile.getAbsolutePath().startsWith(Functions.parentDir))
				tempFile.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This shows the photo in both image views and writes it to tempImg, the file proceedWithReg
	 * uploads. Setting isImgSelected marks the picture as ready for proceedWithReg.
	 */
	void imageLast() {
		
		imgLocal.setImageBitmap(Functions.photo);
		function.writeBmpToFile(Functions.tempImg, Functions.parentDir);
		img.setImageBitmap(Functions.photo);
		// From here on the upload path is the tempImg copy in parentDir, not the picked or
		// captured file.
		selectedImagePath = new File(Functions.parentDir, Functions.tempImg).getAbsolutePath();
		isImgSelected = true;
	}
}
