/*
 * Registration screen: it collects email, name, password, dialing code and phone, checks each
 * field when it loses focus and all of them together on submit, then hands the fields to
 * ServerFunctions for signup. It also lets the user pick a profile photo. The photo goes through
 * FeatherActivity below LOLIPOP or through EffectsFilterActivity otherwise, is downsampled for a
 * 400 by 400 target, and is kept in Functions.photo with a copy written to pp.png. A terms panel
 * slides up with a WebView that loads a content page from the server. onCreate must run before the
 * handlers, since it creates sp, function, cc and server and resets the static photo and upload
 * flags.
 */
package com.tellenex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.app.ive.CustomEditText;
import com.app.ive.RoundedImg;
import com.aviary.android.feather.FeatherActivity;
import com.effects.EffectsFilterActivity;
import com.utils.ConnectionClass;
import com.utils.Constants;
import com.utils.CustomActivity;
import com.utils.Functions;
import com.utils.ImageFilePath;
import com.utils.MenuFunction;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.io.File;
import java.util.regex.Pattern;

public class Register extends CustomActivity implements
		View.OnFocusChangeListener {

	public static CustomActivity activity;

	Functions function;
	CustomEditText email;
	CustomEditText password;
	CustomEditText name;
	CustomEditText dialing;
	CustomEditText phone;
	private String emailStr;
	private String passwordStr;
	private String nameStr;
	private String phoneNumber;
	private String acname;
	private String mobile_no;
	SharePrefs sp;
	/**
	 * Request code whose result is expected to carry the bitmap in its extras under "data".
	 */
	public static final int CROP_FROM_CAMERA = 2;
	String selectedImagePath;

	/**
	 * Uri of the photo being processed; finalPhoto deletes its file when that file lies inside
	 * Functions.parentDir.
	 */
	private Uri mImageCaptureUri;
	RoundedImg pic;
	RoundedImg pp;

	private ConnectionClass cc;
	CheckBox checkbox;
	/**
	 * Cleared in onCreate and on every verify call; nothing in this class sets it to true.
	 */
	public static boolean inRegistration = false;
	/**
	 * Static copy of the last dialing code text read by verify, onFocusChange or register.
	 */
	public static String dialingCode;
	ServerFunctions server;

	private Animation bottomUp, bottomdown;
	private WebView wv;
	private LinearLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		email = (CustomEditText) findViewById(R.id.editText1);
		name = (CustomEditText) findViewById(R.id.editText3);
		password = (CustomEditText) findViewById(R.id.editText2);
		dialing = (CustomEditText) findViewById(R.id.dialingcode);
		phone = (CustomEditText) findViewById(R.id.phonenumber);
		checkbox = (CheckBox) findViewById(R.id.checkbox);
		pic = (RoundedImg) findViewById(R.id.imageView1);

		wv = (WebView) findViewById(R.id.contentwv);
		content = (LinearLayout) findViewById(R.id.content);

		// The hint comes from Splash.isoCountryCode, but the text set from the saved default
		// country code further down is shown in its place whenever that text is non-empty.
		dialing.setHint(Splash.isoCountryCode);

		email.setOnFocusChangeListener(this);
		name.setOnFocusChangeListener(this);

		password.setOnFocusChangeListener(this);
		dialing.setOnFocusChangeListener(this);
		phone.setOnFocusChangeListener(this);

		activity = Register.this;
		LandingPage.activity = activity;
		sp = new SharePrefs(activity);
		function = new Functions(activity);
		cc = new ConnectionClass(this);
		server = new ServerFunctions(activity);
		// Static photo state is reset, so Functions.photo starts as null and uploadProfilePic
		// becomes true only after a photo is picked.
		Functions.photo = null;
		Constants.uploadProfilePic = false;

		bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
		bottomdown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);

		// for firefox

		String newUA = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
		wv.getSettings().setUserAgentString(newUA);

		wv.setWebViewClient(new MyWebViewClient());

		try {
			// Any earlier image file at Functions.img is deleted; a failure here is ignored.
			new File(Functions.img).delete();
		} catch (Exception e) {
		}
		dialing.setText(sp.getDefaultCountryCode());
		inRegistration = false;
		// A tap opens a chooser for any image. On LOLIPOP and above, crop extras asking for a 400
		// by 400 output are added. The result returns with request code 666.
		pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				if (Build.VERSION.SDK_INT >= MenuFunction.LOLIPOP) {
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 0);
					intent.putExtra("aspectY", 0);
					intent.putExtra("outputX", 400);
					intent.putExtra("outputY", 400);
				}

				startActivityForResult(
						Intent.createChooser(intent, "Complete action using"),
						666);

			}

		});

	}

	/**
	 * Slides the terms panel down and hides it; INVISIBLE keeps the panel's layout space.
	 */
	public void hideterms(View v) {
		content.clearAnimation();
		content.startAnimation(bottomdown);
		content.setVisibility(View.INVISIBLE);
	}

	/**
	 * A blank page is loaded first so that old content is replaced before the new URL arrives. The
	 * URL is BASE_URL plus get_contents.php with page id 2 and the language id from resources.
	 */
	public void showWebView(View v) {
		String emptyhtml = "<p>&nbsp;</p>";
		wv.loadData(emptyhtml, "text/html", "UTF-8");
		String url = ConnectionClass.BASE_URL + "get_contents.php?txt_page_id=2&txt_language_id="
				+ getResources().getString(R.string.lang_id);
		wv.setVisibility(View.VISIBLE);
		content.clearAnimation();
		content.startAnimation(bottomUp);
		content.setVisibility(View.VISIBLE);
		wv.setBackgroundColor(Color.WHITE);
		wv.loadUrl(url);

	}

	public void checkbox(View v) {

	}

	/**
	 * The request-code switch runs first. A separate check then calls imageLast for any result
	 * equal to RESULT_FIRST_USER, whatever the request code.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request CROP_FROM_CAMERA returns a bitmap in the extras, 666 is the gallery pick, and 4545 is the
        // FeatherActivity result. Below LOLIPOP a picture goes through FeatherActivity. Otherwise
        // it goes straight to finalPhoto.
        switch (requestCode) {

            case CROP_FROM_CAMERA:

                Bundle extras = data.getExtras();

                if (extras != null) {
                    Functions.photo = extras.getParcelable("data");

                    // The bitmap is written to parentDir/pp.png, so the later steps can work from
                    // a file path just as for a gallery pick.
                    function.writeBmpToFile("pp.png",
                            Functions.parentDir);

                    File localFile = new File(Functions.parentDir,
                            "pp.png");
                    selectedImagePath = localFile.getAbsolutePath();
                    mImageCaptureUri = Uri.fromFile(localFile);
                    if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {

                        Intent newIntent = new Intent(Register.this, FeatherActivity.class);
                        newIntent.setData(mImageCaptureUri);
                        newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
                        newIntent.putExtra("effect-enable-fast-preview", true);
                        startActivityForResult(newIntent, 4545);

                    } else {
                        finalPhoto();
                    }
                    Constants.uploadProfilePic = true;
                }

                break;
            case 666:
                try {
                    // The content Uri is turned into a file path. A null path shows an error
                    // toast, an existing file goes on to editing, and a path whose file is missing
                    // does nothing.
                    mImageCaptureUri = data.getData();
                    selectedImagePath = ImageFilePath.getPath(Register.this,
                            mImageCaptureUri);

                    if (selectedImagePath != null) {
                        File localFile = new File(selectedImagePath);
                        if (localFile.exists()) {

                            if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {

                                Intent newIntent = new Intent(Register.this, FeatherActivity.class);
                                newIntent.setData(mImageCaptureUri);
                                newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
                                newIntent.putExtra("effect-enable-fast-preview", true);
                                startActivityForResult(newIntent, 4545);

                            } else {
                                finalPhoto();
                            }

                        }
                    } else {
                        Toast.makeText(Register.this,
                                getResources().getString(R.string.error_selecting_img), 2000)
                                .show();
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                break;

            case 4545:
                try {
                    // If reading the editor's result throws, the earlier path is restored. When
                    // the result is not RESULT_OK, the old path is kept and finalPhoto still runs
                    // on the unedited file.
                    String tmpPath = selectedImagePath;
                    if (resultCode == RESULT_OK) {
                        try {
                            Uri selectedImg = data.getData();
                            selectedImagePath = ImageFilePath.getPath(Register.this, selectedImg);
                        } catch (Exception e) {
                            selectedImagePath = tmpPath;
                        }
                    }
                    finalPhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

        }

        switch (resultCode) {
            case RESULT_FIRST_USER:
                imageLast();
                break;
        }

    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes with the
     * sample size that Functions.calculateInSampleSize picks for a 400 by 400 target. RGB_565
     * stores 2 bytes per pixel instead of the 4 of ARGB_8888.
     */
    void finalPhoto() {
        try {
            File localFile = new File(selectedImagePath);
            if (localFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
                options.inSampleSize = Functions.calculateInSampleSize(options,
                        400, 400);
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                Functions.photo = BitmapFactory.decodeFile(
                        localFile.getAbsolutePath(), options);

                // Below LOLIPOP the bitmap is shown and saved at once. Otherwise
                // EffectsFilterActivity opens with request code 1, which the request switch does
                // not handle, so only a RESULT_FIRST_USER result from it reaches imageLast.
                if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {
                    imageLast();
                } else {
                    Intent i = new Intent(Register.this, EffectsFilterActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(i, 1);
                }

            } else {
                Toast.makeText(Register.this,
                        getResources().getString(R.string.error_selecting_img), 2000)
                        .show();
            }
            Constants.uploadProfilePic = true;

                    // The file behind mImageCaptureUri is removed once the bitmap is in memory when
                    // it is the app's own copy in parentDir; a picked photo of the user's is kept.
                    // imageLast writes pp.png again from Functions.photo.
                    try {
                        File file = new File(mImageCaptureUri.getPath());
                        if (file.exists() && file.getAbsolutePath().startsWith(Functions.parentDir))
                            file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

	/**
	 * Shows Functions.photo in the round image view and writes it to parentDir/pp.png.
	 * BitmapFactory.decodeFile returns null when it cannot decode, so photo can be null here.
	 */
	void imageLast() {

		pic.setImageBitmap(Functions.photo);
		function.writeBmpToFile("pp.png", Functions.parentDir);

	}

	/**
	 * After verify passes, the dialing code and raw password go into static fields and the field
	 * views go to prepareSignupFields. finalValidateFields then starts the server-side check while
	 * the progress dialog shows.
	 */
	public void register(View v) {
		if (verify()) {

			dialingCode = dialing.getText().toString();

			ServerFunctions.passwordTxt = password.getText().toString();

			server.prepareSignupFields(email, phone, dialing, name, password);
			function.showDialog();
			server.finalValidateFields(email, phone, dialing);
		}
	}

	/**
	 * Stops at the first failing rule, with one toast for each: an empty email, a bad email
	 * format, a password under 8 characters, an empty name, or a dialing code that is not all
	 * digits ("44" passes, while "+44" or an empty code fails). It then rejects a phone that
	 * starts with 0, a phone refused by isGlobalPhoneNumber, and an unchecked terms box. Returns
	 * true only when every rule passes.
	 */
	boolean verify() {
		boolean allowReg = false;
		inRegistration = false;
		emailStr = email.getText().toString();
		phoneNumber = phone.getText().toString();
		nameStr = name.getText().toString();
		passwordStr = password.getText().toString();
		dialingCode = dialing.getText().toString();

		if (emailStr.equals("")) {
			function.showToast(R.string.enter_email);
		} else if (!Functions.validateEmail(emailStr)) {
			function.showToast(R.string.enter_email_address);
		} else if (passwordStr.length() < 8) {
			function.showToast(R.string.password_length);
		} else if (nameStr.equals("")) {
			function.showToast(R.string.enter_name);
		} else if (!Pattern.compile("^[0-9]+$").matcher(dialingCode).matches()) {
			function.showToast(R.string.invalid_internationalcode);
		} else if (phoneNumber.startsWith("0")) {
			function.showToast(R.string.enter_valid_phno);
		} else if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
			function.showToast(R.string.enter_valid_number);
		} else if (!checkbox.isChecked()) {
			function.showToast(R.string.pls_accept_term_condition);
		} else {
			allowReg = true;
		}
		return allowReg;
	}

	/**
	 * Gaining focus resets a field to the normal text colour. Losing focus re-runs that field's
	 * rule from verify and turns the text red on failure, so a field stays red until it is focused
	 * again. For the email field, a valid format instead starts a server-side email check.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			// set color on focus
			if (view.getId() == R.id.editText1) {
				email.setTextColor(getResources().getColor(R.color.txtcolor));
			} else if (view.getId() == R.id.editText3) {
				name.setTextColor(getResources().getColor(R.color.txtcolor));
			} else if (view.getId() == R.id.editText2) {
				password.setTextColor(getResources().getColor(R.color.txtcolor));
			} else if (view.getId() == R.id.dialingcode) {
				dialing.setTextColor(getResources().getColor(R.color.txtcolor));
			} else if (view.getId() == R.id.phonenumber) {
				phone.setTextColor(getResources().getColor(R.color.txtcolor));
			}
		} else {
			if (view.getId() == R.id.editText1) {
				if (Functions.validateEmail(email.getText().toString())) {
					server.ajaxEmailVerification(email);
				}
			} else if (view.getId() == R.id.editText3) {
				nameStr = name.getText().toString();

				if (nameStr.equals("")) {
					function.showToast(R.string.enter_name);
					name.setTextColor(getResources()
							.getColor(R.color.red_color));
				}
			} else if (view.getId() == R.id.editText2) {
				passwordStr = password.getText().toString();
				if (passwordStr.length() < 8) {
					function.showToast(R.string.password_length);
					password.setTextColor(getResources().getColor(
							R.color.red_color));
				}
			} else if (view.getId() == R.id.dialingcode) {
				dialingCode = dialing.getText().toString();
				if (!Pattern.compile("^[0-9]+$").matcher(dialingCode)
						.matches()) {
					function.showToast(R.string.invalid_internationalcode);
					dialing.setTextColor(getResources().getColor(
							R.color.red_color));
				}
			} else if (view.getId() == R.id.phonenumber) {
				phoneNumber = phone.getText().toString();
				if (phoneNumber.startsWith("0")) {
					function.showToast(R.string.enter_valid_phno);
					phone.setTextColor(getResources()
							.getColor(R.color.red_color));
				} else if (!PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
					function.showToast(R.string.enter_valid_number);
					phone.setTextColor(getResources()
							.getColor(R.color.red_color));
				}
			}
		}
	}

	/**
	 * A URL containing "http" gets the superclass's default result. Any other URL is loaded into
	 * the same WebView and reported as handled.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("http")) {
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				view.loadUrl(url);
				return true;
			}
		}
	}
}
