/*
 * Loads an existing forum post for editing, lets the user change its category, title, description
 * and picture, and uploads the result. The post id comes from the fragment arguments. intialize
 * fetches the post details and only afterwards fetchCatgories, so the post's category id is known
 * when the category list arrives and can be preselected. A new picture passes through
 * onActivityResult, optional editor and filter activities, finalPhoto and imageLast. All of these
 * share the static Functions.photo bitmap and end with `file` pointing at the temp image. Saving
 * runs validate and then EditForum, which uploads `file` together with the form fields.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every clickable view, including the two options of the photo dialog, and
 * picks its branch by view id.
 */
public class ForumEdit extends Fragment implements View.OnClickListener {
    /**
     * Raw category objects in server order; an index here matches the same index in the names
     * array given to ForumCategoryWidget, so a selected position maps back to its object.
     */
    ArrayList<JSONObject> listCategory = new ArrayList<JSONObject>();
    private EditText etTitle, etDesc;
    /**
     * Image sent on save; it stays null until the remote image is downloaded or a new photo is
     * written, and validate refuses to save while it is null.
     */
    private File file;
    private ImageView canceldiv, setcat, my_forum;
    private LinearLayout categorydiv, lr5;
    private Dialog dialog;
    private CustomTextView catName;
    private View view;
    private RoundedImg pic;
    /**
     * -1 means no category chosen yet, which validate rejects; it is set from the server match in
     * fetchCatgories or from the widget in onClick.
     */
    private int catid = -1;
    private Animation bottomUp, bottomdown;
    String selectedImagePath;
    private ForumCategoryWidget categoryWidget;
    Button save_forum;
    Uri mImageCaptureUri;
    /**
     * Becomes true in finalPhoto and makes EditForum send is_image_updated as 1 instead of 0.
     */
    boolean isImgSelected = false;
    ConnectionClass connection;
    private Bundle bundle;
    private String forumId;
    private String title;
    private String frm_description;
    private String frm_image;
    TextView forumTitle;
    /**
     * Category id of the stored post, read in intialize and matched against listCategory in
     * fetchCatgories to preselect the label.
     */
    private int frm_catid;
    private SharePrefs prefs;
    Functions function;
    JSONObject jobj2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Any exception here skips the remaining setup and listeners, and whatever view was
        // inflated so far is returned.
        try {
            prefs = new SharePrefs(getActivity());
            connection = new ConnectionClass(getActivity());
            view = inflater.inflate(R.layout.fragment_forumadd, container, false);
            pic = (RoundedImg) view.findViewById(R.id.imageView2);
            lr5 = (LinearLayout) view.findViewById(R.id.lr5);
            setcat = (ImageView) view.findViewById(R.id.setcat);
            canceldiv = (ImageView) view.findViewById(R.id.canceldiv);
            categorydiv = (LinearLayout) view.findViewById(R.id.categorydiv);
            catName = (CustomTextView) view.findViewById(R.id.cat);
            save_forum = (Button) view.findViewById(R.id.save_forum);
            etTitle = (EditText) view.findViewById(R.id.editText1);
            etDesc = (EditText) view.findViewById(R.id.editText2);
            my_forum = (ImageView) view.findViewById(R.id.imageView1);
            forumTitle = (TextView) view.findViewById(R.id.title);
            bundle = getArguments();
            // The fragment must be created with arguments holding "id"; without arguments
            // getArguments returns null and the rest of the setup is skipped.
            forumId = bundle.getString("id");
            my_forum.setOnClickListener(this);
            forumTitle.setText(getActivity().getResources().getString(R.string.edit_forum));
            bottomUp = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.bottom_up);
            bottomdown = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.bottom_down);
            function = new Functions(getActivity());
            catName.setOnClickListener(this);
            canceldiv.setOnClickListener(this);
            setcat.setOnClickListener(this);
            // Starts empty so saving is blocked until the existing image has downloaded or a new
            // one is chosen.
            file = null;
            // Tapping the picture opens a translucent dialog whose gallery (R.id.img) and camera
            // (R.id.pic) entries route back to this fragment's onClick.
            pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(R.layout.dialog_select_pic);
                    dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
                    MenuFunction menu = new MenuFunction(getActivity(), null, null, dialog);
                    menu.showDialogAnimation();
                    TextView img = (TextView) dialog.findViewById(R.id.img);
                    TextView imgcam = (TextView) dialog.findViewById(R.id.pic);
                    img.setOnClickListener(ForumEdit.this);
                    imgcam.setOnClickListener(ForumEdit.this);
                }
            });
            intialize();
            save_forum.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;

    }


    /**
     * Posts language id, forum id and member id to get_forum_details.php in the background. On
     * status 1 it reads the first element of "data", fills the fields and starts the image
     * download. fetchCatgories is called after the try block whatever the outcome, so categories
     * load even when the details fail. On success, frm_catid is already set when fetchCatgories
     * compares against it.
     */
    void intialize() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> para = new ArrayList<NameValuePair>();
                para.add(new BasicNameValuePair("txt_language_id", getResources().getString(R.string.lang_id)));
                para.add(new BasicNameValuePair("txt_forum_id", forumId));
                para.add(new BasicNameValuePair("txt_member_id", String.valueOf(prefs.getLocalServerId())));
                return connection.connectToServerFunc_NameValue("get_forum_details.php", para);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // A null or non-JSON reply throws here and is caught; the category fetch below
                    // still runs.
                    JSONObject jobj = new JSONObject(result);
                    if (jobj.getInt("status") == 1) {
                        jobj = jobj.getJSONArray("data").getJSONObject(0);
                        // Title and description arrive percent-encoded and are decoded with
                        // Uri.decode, so for example "Hello%20world" becomes "Hello world".
                        title = Uri.decode(jobj.getString("frm_title"));
                        frm_description = Uri.decode(jobj.getString("frm_description"));
                        frm_image = jobj.getString("frm_image");
                        frm_catid = jobj.getInt("frm_cat_id");
                        // The download runs in its own task, so the picture may appear before or
                        // after the text fields are filled.
                        getRemoteImage(frm_image);
                        etTitle.setText(title);
                        etDesc.setText(frm_description);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fetchCatgories();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the post image into the shared static Functions.photo on a background thread. When
     * decoding produced a bitmap, `file` is pointed at Functions.tempImg in Functions.parentDir,
     * so an unchanged post can be saved with its current image (is_image_updated 0).
     */
    public void getRemoteImage(final String url) {
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        URL aURL = new URL(url);
                        URLConnection conn = aURL.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // decodeStream returns null for data it cannot decode, and the null check
                        // in onPostExecute then leaves `file` and the picture unchanged.
                        Functions.photo = BitmapFactory.decodeStream(bis);
                        bis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (Functions.photo != null) {
                        function.writeBmpToFile(Functions.tempImg, Functions.parentDir);
                        file = new File(Functions.parentDir, Functions.tempImg);
                        pic.setImageBitmap(Functions.photo);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
        }

    }

    /**
     * Fetches categories for the app's language id and, on status 1, rebuilds listCategory. It
     * then searches linearly for the first entry whose cat_id equals frm_catid. Example: with
     * frm_catid 7 and ids [3, 7, 9], currentindex becomes 1, catid 7 and the label shows that
     * entry's name. With no match, catid keeps its value, -1 on first load.
     */
    private void fetchCatgories() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return connection.connectToServerFunc("get_category.php?txt_language_id=" + view.getResources().getString(R.string.lang_id));
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("status") == 1) {
                        JSONObject category = null;
                        // Clearing first keeps a repeated fetch from duplicating entries.
                        listCategory.clear();
                        JSONArray categories = null;
                        if (!jsonObject.isNull("data")) {
                            categories = jsonObject.getJSONArray("data");
                        }
                        // When "data" is null, categories stays null and the call to length()
                        // throws; the outer catch absorbs it and the list stays empty.
                        for (int i = 0; i < categories.length(); i++) {
                            try {
                                // An element that is not a JSON object is dropped by the inner
                                // catch, so later entries shift down one index.
                                category = categories.getJSONObject(i);
                                int id = -1;
                                String str = "";
                                String language_id = "";
                                if (!category.isNull("cat_id")) {
                                    id = category.getInt("cat_id");
                                }
                                if (!category.isNull("cat_name")) {
                                    str = category.getString("cat_name");
                                }
                                if (!category.isNull("cat_language_id")) {
                                    language_id = category.getString("cat_language_id");
                                }
                                listCategory.add(category);
                            } catch (Exception e) {
                            }
                        }
                        for (int i = 0; i < listCategory.size(); i++) {
                            JSONObject jobj = listCategory.get(i);
                            // An entry without cat_id throws here, which ends the search through
                            // the outer catch.
                            if (jobj.getInt("cat_id") == frm_catid) {
                                currentindex = i;
                                catName.setText(jobj.getString("cat_name"));
                                catid = jobj.getInt("cat_id");
                                break;
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Category object last confirmed through the widget.
     */
    private JSONObject selectedJSON;

    @Override
    public void onClick(View v) {
        // Confirm button: closes the panel through the canceldiv branch, then reads the widget's
        // position. If the panel was never opened, categoryWidget is null; the exception is caught
        // and catid, the label and currentindex keep their values.
        if (v.getId() == R.id.setcat) {
            canceldiv.performClick();
            try {
                selectedJSON = listCategory.get(categoryWidget.selectedIndex());
                catid = selectedJSON.getInt("cat_id");
                catName.setText(selectedJSON.getString("cat_name"));
                currentindex = categoryWidget.selectedIndex();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.canceldiv) {
            // Clearing the previous animation first lets the slide-down start even if a slide-up
            // is still running.
            categorydiv.clearAnimation();
            categorydiv.startAnimation(bottomdown);
            categorydiv.setVisibility(LinearLayout.INVISIBLE);
        } else if (v.getId() == R.id.cat) {
            // Names array parallel to listCategory. An entry whose name cannot be read stays null
            // at its position, so indices stay aligned.
            String[] temp = new String[listCategory.size()];
            for (int i = 0; i < temp.length; i++) {
                try {
                    temp[i] = listCategory.get(i).getString("cat_name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A new widget is built on each open, starting at currentindex so it shows the last
            // confirmed or preselected category.
            categoryWidget = new ForumCategoryWidget(getActivity(), view,
                    temp, currentindex);
            // Acts as a toggle: a hidden panel slides up, a visible one is closed through the
            // canceldiv branch.
            if (categorydiv.getVisibility() == LinearLayout.INVISIBLE) {
                categorydiv.clearAnimation();
                categorydiv.startAnimation(bottomUp);
                categorydiv.setVisibility(LinearLayout.VISIBLE);
            } else {
                canceldiv.performClick();
            }
        } else if (v.getId() == R.id.img) {
            try {
                dialog.dismiss();
            } catch (Exception e) {

            }
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // On SDK levels at or above MenuFunction.LOLIPOP, crop extras asking for a 400 by 400
            // result are added. They are only a request to whichever app handles the intent.
            if (Build.VERSION.SDK_INT >= MenuFunction.LOLIPOP) {
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 0);
                intent.putExtra("aspectY", 0);
                intent.putExtra("outputX", 400);
                intent.putExtra("outputY", 400);
            }
            // Request code 666 is handled by the gallery case in onActivityResult.
            startActivityForResult(
                    Intent.createChooser(intent, "Complete action using"), 666);
        } else if (v.getId() == R.id.pic) {
            try {
                dialog.dismiss();
            } catch (Exception e) {

            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= MenuFunction.LOLIPOP) {
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 0);
                intent.putExtra("aspectY", 0);
                intent.putExtra("outputX", 400);
                intent.putExtra("outputY", 400);
            }
            // No output extra is set, so the camera returns a small bitmap in the "data" extra,
            // which case 444 reads.
            startActivityForResult(intent, 444);
        } else if (v.getId() == R.id.save_forum) {
            // EditForum only starts when validate returns true, which also guarantees that `file`
            // exists.
            if (validate()) {
                new EditForum().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (v.getId() == R.id.imageView1) {
            LandingPage.goback(null);
        }
    }

    /**
     * Shows the shared progress dialog, uploads `file` with the form fields to edit_forum.php, and
     * on status 1 shows the server message and navigates back. On any other status it shows the
     * message and stays on the form.
     */
    public class EditForum extends AsyncTask<Void, Void, String> {
        private Dialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            function.showDialog();
        }

        @Override
        protected String doInBackground(Void... params) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("txt_forum_id", forumId));
            // catid is sent as its decimal text, for example "7".
            nvps.add(new BasicNameValuePair("txt_category_id", catid + ""));
            nvps.add(new BasicNameValuePair("txt_createdby_id", String.valueOf(prefs.getLocalServerId())));
            nvps.add(new BasicNameValuePair("txt_description", etDesc.getText().toString()));
            nvps.add(new BasicNameValuePair("txt_title", etTitle.getText().toString()));
            // The image file is uploaded in both cases; this flag tells the server whether it is a
            // newly chosen photo (1) or the downloaded original (0).
            if (isImgSelected) {
                nvps.add(new BasicNameValuePair("is_image_updated", "1"));
            } else {
                nvps.add(new BasicNameValuePair("is_image_updated", "0"));
            }
            return HelperHttp.uploadFile(file,
                    ConnectionClass.BASE_URL + "edit_forum.php", nvps);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getInt("status") == 1) {
                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    LandingPage.goback(null);
                } else {
                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after success, failure status or a JSONException, so the progress dialog is
            // dismissed in each of those cases.
            Functions.dismissDialog();
        }
    }

    /**
     * Position in listCategory of the current category, shared by fetchCatgories, the widget and
     * the confirm branch; 0 until one of them sets it.
     */
    private int currentindex = 0;

    /**
     * Checks, in order: the image file, the category, the title and the description. The first
     * failure shows a centered toast and returns false. Example: an existing file, catid 7 and an
     * empty title give the title toast, focus on the title field and the keyboard, and false. A
     * null file gets the same message as a missing one.
     */
    public boolean validate() {
        boolean result = false;
        if (file != null) {
            if (!file.exists()) {
                Toast t = Toast.makeText(getActivity(), getResources().getString(R.string.upload_forum_img_validation), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            } else if (catid == -1) {
                Toast t = Toast.makeText(getActivity(), getResources().getString(R.string.sel_categry_txt), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            } else if (etTitle.getText().toString().equalsIgnoreCase("")) {
                Toast t = Toast.makeText(getActivity(), getResources().getString(R.string.enter_forum_title), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                // Posting the focus and keyboard request runs it after the current click has
                // finished on the UI thread.
                etTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        etTitle.requestFocusFromTouch();
                        InputMethodManager lManager = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(etTitle, 0);
                    }
                });
            } else if (etDesc.getText().toString().equalsIgnoreCase("")) {
                Toast t = Toast.makeText(getActivity(), getResources().getString(R.string.enter_forum_desc), Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                etDesc.post(new Runnable() {
                    @Override
                    public void run() {
                        etDesc.requestFocusFromTouch();
                        InputMethodManager lManager = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(etDesc, 0);
                    }
                });
            } else {
                result = true;
            }
        } else {
            Toast t = Toast.makeText(getActivity(), getResources().getString(R.string.upload_forum_img_validation), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result except cancel clears `file` first, so if the steps below fail, saving stays
        // blocked until an image is set again. A cancel keeps the previous image.
        if (resultCode != Activity.RESULT_CANCELED)
            file = null;
        switch (requestCode) {
            case 666:
                try {
                    // Gallery result: the content URI is resolved to a file path. Below
                    // MenuFunction.LOLIPOP the image goes to FeatherActivity (code 4545);
                    // otherwise finalPhoto runs directly. On cancel, data is null and the
                    // exception is caught here.
                    mImageCaptureUri = data.getData();
                    selectedImagePath = ImageFilePath.getPath(getActivity(), mImageCaptureUri);
                    if (selectedImagePath != null) {
                        File f = new File(selectedImagePath);
                        if (f.exists()) {
                            if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {
                                Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
                                newIntent.setData(mImageCaptureUri);
                                newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
                                newIntent.putExtra("effect-enable-fast-preview", true);
                                startActivityForResult(newIntent, 4545);
                            } else {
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
            case 444:
                try {
                    // The camera thumbnail becomes Functions.photo and is written as temp.png in
                    // Functions.parentDir; that path then becomes selectedImagePath.
                    Functions.photo = (Bitmap) data.getExtras().get("data");
                    String path = Functions.parentDir;
                    function.writeBmpToFile("temp.png",path);
                    File f = new File(path, "temp.png");
                    selectedImagePath = f.getAbsolutePath();
                    if (f.exists()) {
                        if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {
                            // mImageCaptureUri is set from the file only on this older-SDK path.
                            // finalPhoto's cleanup reads it, so the file it checks is the last URI
                            // stored here or in case 666.
                            mImageCaptureUri = Uri.fromFile(f);
                            Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
                            newIntent.setData(mImageCaptureUri);
                            newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
                            newIntent.putExtra("effect-enable-fast-preview", true);
                            startActivityForResult(newIntent, 4545);
                        } else {
                            finalPhoto();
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
                    // Editor result: on RESULT_OK the edited image's path replaces the old one,
                    // falling back to the old path if resolving throws. Any other result keeps the
                    // original path. finalPhoto runs either way.
                    String old = selectedImagePath;
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            Uri imageUri = data.getData();
                            selectedImagePath = ImageFilePath.getPath(getActivity(), imageUri);
                        } catch (Exception e) {
                            selectedImagePath = old;
                        }
                    }
                    finalPhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }
        // Checked independently of the request code, so a RESULT_FIRST_USER from any started
        // activity runs imageLast. Request code 1 from EffectsFilterActivity has no case above and
        // is handled only through this check.
        switch (resultCode) {
            case Activity.RESULT_FIRST_USER:
                imageLast();
                break;

            default:
                break;
        }
    }


    /**
     * Decodes selectedImagePath into the shared Functions.photo. Below MenuFunction.LOLIPOP it
     * finishes at once with imageLast; otherwise it opens EffectsFilterActivity with request code
     * 1 and leaves the bitmap in Functions.photo for that step.
     */
    void finalPhoto() {
        try {
            File localFile = new File(selectedImagePath);
            if (localFile.exists()) {
                Functions.photo = BitmapFactory.decodeFile(localFile.getAbsolutePath(), null);
                if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {
                    imageLast();
                } else {
                    Intent intent = new Intent(getActivity(), EffectsFilterActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 1);
                }

            } else {
                Toast.makeText(getActivity(), "Error in selecting image.", 2000).show();
            }
            // Set even when the chosen file was missing, so the next save sends is_image_updated
            // as 1.
            isImgSelected = true;
            // Only the app's own temporary copy inside Functions.parentDir is deleted, never the
            // user's picked photo.
            File f = new File(mImageCaptureUri.getPath());
            if (f.exists() && f.getAbsolutePath().startsWith(Functions.parentDir)) {
                f.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows Functions.photo in the picture view and points `file` at Functions.tempImg in
     * Functions.parentDir, the same path getRemoteImage uses, so a new image takes the place of
     * the downloaded one on save.
     */
    void imageLast() {
        pic.setImageBitmap(Functions.photo);
        function.writeBmpToFile(Functions.tempImg, Functions.parentDir);
        file = new File(Functions.parentDir, Functions.tempImg);
    }

}
