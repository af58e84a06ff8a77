/*
 * Wraps the app's calls to the QuickBlox user, content, chat and location services, plus two HTTP
 * endpoints reached through ConnectionClass, and writes each result into shared static state on
 * LandingPage, the fragments and the preferences wrapper. The constructor fills the static
 * activity, function and sp fields, and the static methods read them, so an instance must be
 * constructed before any static method runs. Sign-up runs finalValidateFields, then validatePhone,
 * then prepareSignupFields to fill the static qbUserRegistration, which signup sends. Friend
 * discovery runs getFriends, which batches contact numbers, then getQuickBloxUsersByPhno and
 * getUserDetails once per batch, chained through listIndex. Chat history shows the cached array
 * through loadPrevHistory, then replaces it from the server in getChatHistory.
 */
package com.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.RecenchatAdapter;
import com.app.ive.CustomEditText;
import com.quarevex.Addnewgroup;
import com.quarevex.ChatFragment;
import com.quarevex.FriendList;
import com.quarevex.GroupChatFragment;
import com.quarevex.HomePage;
import com.quarevex.ProfileEdit;
import com.quarevex.ViewGroupProfile;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.core.result.Result;
import com.quickblox.core.server.BaseService;
import com.quickblox.location.QBLocations;
import com.quickblox.location.model.QBLocation;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.users.result.QBUserPagedResult;
import com.tellenex.ChatService;
import com.tellenex.GCMIntentService;
import com.tellenex.LandingPage;
import com.tellenex.LoginPage;
import com.tellenex.R;
import com.tellenex.Register;
import com.tellenex.Splash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerFunctions {
    /**
     * Static and overwritten by every constructor call, so each static method and each pending
     * callback uses the context passed most recently, not the one current when the request
     * started.
     */
    public static Context activity;
    /**
     * Replaced on every construction together with activity; static callbacks show toasts through
     * whichever instance was built last.
     */
    static Functions function;
    /**
     * Shared preference wrapper. Every success callback in this class persists user, message and
     * picture state through it, and the constructor replaces it on each construction.
     */
    static SharePrefs sp;
    /**
     * Id of the most recently uploaded file. The upload callbacks set it and updateUser's success
     * reads it later, so two uploads running at once share one value.
     */
    public static Integer blobid;
    /**
     * login and signup save this field's current value as the password. They do not save the text
     * typed into the pwd field.
     */
    public static String passwordTxt;
    /**
     * Filled by prepareSignupFields and read by the static signup. prepareSignupFields must run
     * before signup.
     */
    public static QBUser qbUserRegistration;
    private static int lastimg = -1;

    /**
     * Per-instance connection helper built in the constructor. Only deleteMessages and
     * sendPushToIphone use it to reach the app's own HTTP scripts.
     */
    ConnectionClass cc;

    /**
     * Besides saving the context, rebuilds the shared helpers. Constructing a new instance
     * anywhere therefore changes the context that earlier static callbacks will use.
     */
    public ServerFunctions(Context mContext) {
        activity = mContext;
        function = new Functions(activity);
        sp = new SharePrefs(mContext);
        cc = new ConnectionClass(mContext);

        try {
            // The network check only shows a toast. Construction continues, and later requests run
            // and fail through their own error callbacks.
            if (!Functions.isNetworkAvailable(activity))
                function.showToast(R.string.internet_connection_not_available);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs in with the typed login and password. On success it stores the returned profile, marks
     * the session logged in, starts the chat service, closes the entry screens and opens
     * LandingPage. The progress dialog, opened by the caller, is closed in the finally block on
     * success and in onError on failure.
     */
    public void login(final CustomEditText username, final CustomEditText pwd) {
        try {
            String emailStr = username.getText().toString();
            String passwordStr = pwd.getText().toString();
            QBUser user = new QBUser(emailStr, passwordStr);

            QBUsers.signIn(user, new QBEntityCallbackImpl<QBUser>() {

                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                    try {
                        // Each profile field is copied from the server's user object, not from the
                        // form, so the stored values match what the backend holds.
                        sp.setUsername(qbUser.getLogin());
                        sp.setName(qbUser.getFullName());
                        sp.setPassword(passwordTxt);
                        sp.setPhonenumber(qbUser.getPhone());
                        sp.setEmail(qbUser.getEmail());
                        sp.setUid(qbUser.getId());
                        sp.setCustomData(qbUser.getCustomData());
                        sp.setLogin(true);

                        // The chat service is started before the screen switch so the chat
                        // connection is already coming up when LandingPage opens.
                        startChatService(activity);

                        // Each entry screen still referenced is finished, which removes it from
                        // the back stack so Back from LandingPage does not return to login or
                        // splash.
                        if (Splash.activity != null)
                            Splash.activity.finish();
                        if (Register.activity != null)
                            Register.activity.finish();
                        if (LoginPage.activity != null)
                            LoginPage.activity.finish();

                        Intent intent = new Intent(activity, LandingPage.class);
                        // With CLEAR_TOP, if LandingPage is already in the task, the activities
                        // above it are closed and that instance is reused instead of stacking a
                        // second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        function.showToast(R.string.error_in_login);
                        e.printStackTrace();
                    } finally {
                        Functions.dismissDialog();
                    }
                }

                @Override
                public void onError(final List<String> strings) {
                    function.showToast(R.string.error_in_login);
                    Functions.dismissDialog();
                    // The server messages are joined with commas into one report, for example
                    // "Login ERROR : a,b" for two messages.
                    Functions.sendError(activity, "Login ERROR : " + TextUtils.join(",", strings));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Live availability check for an email. Finding a user means the address is taken, shown in
     * red. Any error, including a not-found reply, is treated as available and shown in teal.
     */
    public void ajaxEmailVerification(final CustomEditText email) {
        String emailStr = email.getText().toString();

        QBUsers.getUserByEmail(emailStr, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser object, Bundle arg1) {
                try {
                    // The catch repeats the taken styling, so the field turns red even if the
                    // toast call throws.
                    email.setTextColor(Color.parseColor("#ff5555"));
                    function.showToast(R.string.email_alreadytaken);
                } catch (Exception e) {
                    email.setTextColor(Color.parseColor("#ff5555"));
                    function.showToast(R.string.email_alreadytaken);
                }
            }

            @Override
            public void onError(final List<String> errors) {
                email.setTextColor(Color.parseColor("#00AFA6"));
                function.showToast(R.string.email_available);
            }
        });
    }

    /**
     * Final check before sign-up. A taken email stops the flow and closes the dialog. Any lookup
     * error moves on to the phone check, which keeps the dialog open.
     */
    public void finalValidateFields(final CustomEditText email, final CustomEditText phone, final CustomEditText dialing) {
        String emailStr = email.getText().toString();

        QBUsers.getUserByEmail(emailStr, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser object, Bundle arg1) {
                email.setTextColor(Color.parseColor("#ff5555"));
                function.showToast(R.string.email_alreadytaken);
                Functions.dismissDialog();
            }

            @Override
            public void onError(final List<String> errors) {
                validatePhone(phone, dialing);
            }
        });
    }

    /**
     * Prefix placed before the dialing code to build the international form of a number.
     */
    String PLUS = "+";

    /**
     * Builds the full number as "+" plus dialing code plus local number. For example, dialing "44"
     * and phone "7700900" give "+447700900". It then asks the server for users with that number.
     */
    public void validatePhone(final CustomEditText phone, final CustomEditText dialing) {
        String phoneNumber = phone.getText().toString();
        String dialingStr = dialing.getText().toString();
        final String phNum = PLUS + dialingStr + phoneNumber;

        QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
        // Only the first page of five users is requested, because one match is enough to reject
        // the number.
        pagedRequestBuilder.setPage(1);
        pagedRequestBuilder.setPerPage(5);

        ArrayList<String> usersphone = new ArrayList<String>();
        usersphone.add(phNum);

        QBUsers.getUsersByPhoneNumbers(usersphone, pagedRequestBuilder, new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                if (result.isSuccess()) {
                    QBUserPagedResult usersResult = (QBUserPagedResult) result;
                    usersResult.getUsers();
                    // A non-empty list means the number already belongs to an account. The dialog
                    // is closed only in this branch and the failure branch.
                    if (usersResult.getUsers().size() > 0) {
                        Functions.dismissDialog();
                        function.showToast(R.string.number_already_registered);
                    } else {
                        // On a free number the dialog stays open and
                        // Functions.sendPhoneVerification continues the flow.
                        function.sendPhoneVerification(phNum);
                    }
                } else {
                    Functions.dismissDialog();
                    function.showToast(R.string.unknown_error);
                }
            }
        });
    }

    /**
     * Builds the pending registration user from the form. The email is both login and email, and
     * the phone uses the same "+" plus dialing code plus number format as validatePhone.
     */
    public void prepareSignupFields(CustomEditText email, CustomEditText phone, CustomEditText dialing, CustomEditText name, CustomEditText password) {
        String emailStr = email.getText().toString();
        String phoneNumber = phone.getText().toString();
        String dialingStr = dialing.getText().toString();
        String nameStr = name.getText().toString();
        String passwordStr = password.getText().toString();
        phoneNumber = PLUS + dialingStr + phoneNumber;

        qbUserRegistration = new QBUser(emailStr, passwordStr);
        qbUserRegistration.setPhone(phoneNumber);
        qbUserRegistration.setEmail(emailStr);
        qbUserRegistration.setFullName(nameStr);
        JSONObject jsonObject = new JSONObject();
        try {
            // The five custom-data keys written here are the ones getJSONUserDetails and
            // getFriends read back. The status is seeded with the default status string.
            jsonObject.put("KEY_ADDRESS", "");
            jsonObject.put("KEY_STATUS", activity.getResources().getString(R.string.default_status));
            jsonObject.put("KEY_VISIBILITY", true);
            jsonObject.put("KEY_SHARE_LOC", true);
            // The dialing code is stored as typed, without a leading "+". getFriends adds the "+"
            // back when it reads this key.
            jsonObject.put("KEY_COUTRY_CODE", dialingStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a put failed, the JSON built so far is still stored, so the user is created with a
        // partial custom-data object.
        qbUserRegistration.setCustomData(jsonObject.toString());
    }

    /**
     * Static sign-up of qbUserRegistration. The network check and the navigation use the static
     * activity, and the passed context is used only to start the chat service.
     */
    public static void signup(final Context context) {
        try {
            if (!Functions.isNetworkAvailable(activity))
                function.showToast(R.string.internet_connection_not_available);
            else {
                QBUsers.signUp(qbUserRegistration, new QBEntityCallbackImpl<QBUser>() {
                    @Override
                    public void onSuccess(QBUser qbUser, Bundle bundle) {
                        try {
                            // Same profile persistence as login, so both entry paths leave
                            // identical preference state.
                            sp.setUsername(qbUser.getLogin());
                            sp.setName(qbUser.getFullName());
                            sp.setPassword(passwordTxt);
                            sp.setPhonenumber(qbUser.getPhone());
                            sp.setEmail(qbUser.getEmail());
                            sp.setUid(qbUser.getId());
                            sp.setCustomData(qbUser.getCustomData());
                            sp.setLogin(true);

                            // Kept in its own try so a missing Register.dialingCode does not abort
                            // the rest of the success path.
                            try {
                                sp.setDefaultCountryCode(Register.dialingCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Unlike login, the dialog is closed before navigation, and the chat
                            // service starts after LandingPage is launched.
                            Functions.dismissDialog();
                            Intent intent = new Intent(activity, LandingPage.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            startChatService(context);
                            if (Splash.activity != null)
                                Splash.activity.finish();
                            if (Register.activity != null)
                                Register.activity.finish();
                            if (LoginPage.activity != null)
                                LoginPage.activity.finish();
                        } catch (Exception e) {
                            function.showToast(R.string.error_in_registration);
                            e.printStackTrace();
                            Functions.dismissDialog();
                        }
                    }

                    @Override
                    public void onError(final List<String> strings) {
                        function.showToast(R.string.error_in_registration);
                        Functions.dismissDialog();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Functions.dismissDialog();
        }
    }

    /**
     * Asks the server to send a password-reset mail. The toast tells the user the result and the
     * dialog is closed in both outcomes.
     */
    public void resetPassword(String validEmail) {
        QBUsers.resetPassword(validEmail, new QBEntityCallbackImpl() {
            @Override
            public void onSuccess() {
                Functions.dismissDialog();
                function.showToast(R.string.new_pass_toast);
            }

            @Override
            public void onError(List strings) {
                Functions.dismissDialog();
                function.showToast(R.string.password_not_reset);
            }
        });
    }

    /**
     * Signs in as the given user first, then uploads the picture in that session. A failed sign-in
     * reports nothing and leaves any progress dialog open.
     */
    public static void uploadFile(final File file, final QBUser user, final boolean pp) {
        // Cleared before the request starts, so other code that checks this flag sees the upload
        // as no longer pending.
        Constants.uploadProfilePic = false;
        QBUsers.signIn(user, new QBEntityCallback<QBUser>() {

            @Override
            public void onSuccess(QBUser arg0, Bundle arg1) {
                ServerFunctions.uploadProfilePic(file, arg0, pp);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(List<String> arg0) {

            }
        });
    }

    /**
     * Uploads the file as public, records its id in blobid and on the user, then updateUser saves
     * the user with the new file id and the public URL.
     */
    public static void uploadProfilePic(File file, final QBUser user, final boolean pp) {
        QBContent.uploadFileTask(file, true, null, new QBEntityCallbackImpl<QBFile>() {
            @Override
            public void onSuccess(QBFile qbFile, Bundle params) {
                try {
                    String publicUrl = qbFile.getPublicUrl();
                    // blobid is written here and read again in updateUser's callback, which relies
                    // on no other upload finishing in between.
                    blobid = qbFile.getId();
                    user.setFileId(blobid);
                    updateUser(user, publicUrl, pp);
                } catch (Exception e) {
                    Functions.dismissDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final List<String> errors) {
                Functions.dismissDialog();
                function.showToast(R.string.error_uploading_pp);
            }
        }, new QBProgressCallback() {
            @Override
            public void onProgressUpdate(int progress) {
            }
        });
    }

    /**
     * Same upload as uploadProfilePic, but on success it also writes the current bitmap to "<own
     * id>.png" in the profile-picture folder and shows it on LandingPage before the user update.
     */
    public static void updateProfilePic(final File file, final QBUser user) {
        QBContent.uploadFileTask(file, true, null, new QBEntityCallbackImpl<QBFile>() {
            @Override
            public void onSuccess(QBFile qbFile, Bundle params) {
                try {
                    String publicUrl = qbFile.getPublicUrl();
                    blobid = qbFile.getId();
                    user.setFileId(blobid);
                    // The local file is named after the own user id, which matches the path
                    // getJSONUserDetails builds for users.
                    function.writeBmpToFile(LandingPage.sp.getUserid() + ".png", Functions.PROFILEPIC_FOLDER);
                    LandingPage.profilePic.setImageBitmap(Functions.photo);
                    updateUser(user, publicUrl, true);
                } catch (Exception e) {
                    Functions.dismissDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final List<String> errors) {
                Functions.dismissDialog();
                function.showToast(R.string.error_uploading_pp);
            }

        }, new QBProgressCallback() {
            @Override
            public void onProgressUpdate(int progress) {
            }
        });
    }

    /**
     * Saves the user. When pp is true, the picture URL and the file id held in blobid are stored
     * locally. Then ProfileEdit gets the saved custom data.
     */
    public static void updateUser(QBUser user, final String publicUrl, final boolean pp) {
        QBUsers.updateUser(user, new QBEntityCallbackImpl<QBUser>() {

            @Override
            public void onSuccess(QBUser user, Bundle args) {
                // pp separates a profile-picture update, which must refresh the stored picture,
                // from other updates, which leave it alone.
                if (pp) {
                    sp.setProfilePic(publicUrl);
                    sp.setProfilePicId(blobid);
                }
                ProfileEdit.updateLocation(user.getCustomData());
            }

            @Override
            public void onError(final List<String> errors) {
                Functions.dismissDialog();
                function.showToast(R.string.error_uploading_pp);
            }
        });
    }

    int fileId, userId;
    String imageName, name, address;
    ArrayList<QBUser> userLst = new ArrayList<QBUser>();
    ArrayList<Integer> fileIdlist = new ArrayList<Integer>();
    ArrayList<String> imageNamelist = new ArrayList<String>();

    /**
     * Background pass over the phone contacts that turns every number into candidate international
     * numbers. The main-thread part then batches them for server lookup. Results collect in
     * LandingPage's friend lists through getUserDetails.
     */
    public void getFriends() {
        new AsyncTask<Void, Void, Integer>() {
            // Per-run lists. phonenumberList holds the unique candidate numbers, and
            // nameAndNumberList holds the matching "name  number" labels.
            ArrayList<String> phonenumberList = new ArrayList<String>();
            ArrayList<String> nameAndNumberList = new ArrayList<String>();
            ArrayList<String> appended = new ArrayList<String>();

            @Override
            protected Integer doInBackground(Void... params) {
                String countryCodeMyOwn = null;
                try {
                    // Own country code comes from the KEY_COUTRY_CODE entry in the stored custom
                    // data, with "+" added if missing. It stays null if the data cannot be read.
                    countryCodeMyOwn = new JSONObject(sp.getCustomData()).getString("KEY_COUTRY_CODE");
                    if (!countryCodeMyOwn.startsWith("+"))
                        countryCodeMyOwn = "+" + countryCodeMyOwn;
                } catch (Exception e) {
                }
                try {
                    // The second code comes from the stored default country code. Each contact
                    // number without "+" is tried with both codes.
                    String roamingCountryCode = sp.getDefaultCountryCode();
                    try {
                        // The nested try covers a null stored code, so the contact scan still
                        // runs.
                        if (!roamingCountryCode.startsWith("+"))
                            roamingCountryCode = "+" + roamingCountryCode;
                    } catch (Exception e) {
                    }
                    Log.e(Splash.TAG, "Country Code : " + countryCodeMyOwn + " -- " + roamingCountryCode);
                    String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.SEND_TO_VOICEMAIL};
                    String selection = null;
                    String[] selectionArgs = null;
                    String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
                    // Reads every phone row of the contacts provider, sorted by display name, so
                    // duplicate numbers keep the first name alphabetically.
                    Cursor c = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                    while (c.moveToNext()) {
                        // Strips spaces, dashes and brackets, then leading zeros. The regex keeps
                        // a lone "0". For example, "(0)77-00 900" becomes "77700900", and "0"
                        // stays "0".
                        String phNum = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replaceFirst("^0+(?!$)", "");
                        // Copies the cleaned number before the own code is added, so both
                        // candidates start from the same base.
                        String phNum2 = phNum;
                        // Example: with own code "+44", second code "+33" and contact "07700", the
                        // candidates are "+447700" and "+337700". A number already starting with
                        // "+" is used as is for both.
                        if (!phNum.startsWith("+")) {
                            phNum = countryCodeMyOwn + phNum;
                            appended.add(phNum);
                        }
                        if (!phNum2.startsWith("+")) {
                            phNum2 = roamingCountryCode + phNum2;
                            appended.add(phNum2);
                        }
                        // A candidate is added only once and never when it equals the own stored
                        // number, so the user does not match themselves.
                        if (!phonenumberList.contains(phNum) && !phNum.equals(sp.getPhoneNumber())) {
                            phonenumberList.add(phNum);
                            nameAndNumberList.add(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) + "  " + phNum);
                        }
                        if (!phonenumberList.contains(phNum2) && !phNum2.equals(sp.getPhoneNumber())) {
                            phonenumberList.add(phNum2);
                            nameAndNumberList.add(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) + "  " + phNum2);
                        }
                    }
                    // Second cleaning pass over the collected numbers. An exception on one entry
                    // leaves that entry unchanged.
                    for (int i = 0; i < phonenumberList.size(); i++) {
                        try {
                            String st = phonenumberList.get(i).replace(" ", "").replace("-", "").replace("(","").replace(")", "");
                            phonenumberList.set(i, st);
                        }catch (Exception e){

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Runs on the main thread after the contact scan. It resets the batch state before
                // sending any request.
                listIndex = 0;
                phoneList.clear();
                // Split the numbers into batches that are looked up one request at a time
                int slot = 450;
                // Batch count is the ceiling of size / slot. For example, 1000 numbers give 1000 /
                // 450 = 2 with remainder 100, so three batches: 0–449, 450–899 and 900–999.
                int len = phonenumberList.size() / slot;
                if (phonenumberList.size() % slot > 0)
                    len++;
                // Clears the previous run's matches, because getUserDetails only appends and
                // checks for duplicates against these lists.
                LandingPage.alreadyThisIdInFriendlist.clear();
                LandingPage.allPhoneNumberMatchingUsers.clear();
                for (int i = 0; i < len; i++) {
                    ArrayList<String> batch = new ArrayList<String>();
                    batch.clear();
                    int min = slot * i;
                    int max = min + slot;
                    // The j < size guard lets the last batch be shorter than slot without reading
                    // past the end.
                    for (int j = min; j < max; j++) {
                        try {
                            if (j < phonenumberList.size()) {
                                batch.add(phonenumberList.get(j));
                            }
                        } catch (Exception es) {
                        }
                    }
                    phoneList.add(batch);
                }
                listIndex = 0;
                try {
                    // With no numbers, an empty user list still goes through getUserDetails. That
                    // runs its completion branch, so the friend screens stop loading.
                    if (phoneList.isEmpty())
                        getUserDetails(new ArrayList<QBUser>(), null, false, null);
                    else
                        getQuickBloxUsersByPhno(phoneList.get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    protected int type;
    protected String numberVal;
    /**
     * Index of the batch whose result is being processed. getFriends resets it, and each
     * friend-mode getUserDetails completion increments it.
     */
    private int listIndex;
    /**
     * Batches of at most 450 candidate numbers, built in getFriends and consumed in order.
     */
    ArrayList<ArrayList<String>> phoneList = new ArrayList<ArrayList<String>>();

    /**
     * Looks up one batch of numbers on the server. The request is posted to the main looper
     * because getFriends and getUserDetails may call this from any thread.
     */
    public void getQuickBloxUsersByPhno(final ArrayList<String> arrPhnostemp) {

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
                    pagedRequestBuilder.setPage(1);
                    // The page size equals the batch size, so a single page can hold a match for
                    // every number in the batch.
                    pagedRequestBuilder.setPerPage(arrPhnostemp.size());
                    QBUsers.getUsersByPhoneNumbers(arrPhnostemp, pagedRequestBuilder, new QBEntityCallback<ArrayList<QBUser>>() {
                        @Override
                        public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                            // Both success and error continue through getUserDetails in friend
                            // mode, so a failed batch counts as empty and the chain still moves
                            // on.
                            getUserDetails(users, null, false, null);
                        }

                        @Override
                        public void onError(final List<String> errors) {
                            Log.e(Splash.TAG, "getUsersByPhoneNumbers errors " + errors);
                            getUserDetails(new ArrayList<QBUser>(), null, false, null);
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            function.showToast(R.string.failed_to_load_friends);
        }
    }

    /**
     * Shows the names of a list of user ids in textview. Names the server returns come first,
     * followed by any names in allreadyFriend that the server did not return.
     */
    public void getNotPresentUser(final ArrayList<String> allreadyFriend, ArrayList<Integer> usersIds, final TextView textview) {
        QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
        pagedRequestBuilder.setPage(1);
        // At most 500 users come back on the single page, so ids beyond that are not named.
        pagedRequestBuilder.setPerPage(500);
        QBUsers.getUsersByIDs(usersIds, pagedRequestBuilder, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                ArrayList<String> nameArray = new ArrayList<String>();
                int i = 0;
                for (i = 0; i < users.size(); i++) {
                    nameArray.add(users.get(i).getFullName());
                }
                // Example: server names ["A","B"] and allreadyFriend ["B","C"] leave otherNames as
                // ["C"], so the text reads "A,B,C".
                ArrayList<String> otherNames = new ArrayList<String>(allreadyFriend);
                otherNames.removeAll(nameArray);
                nameArray.addAll(otherNames);
                textview.setText(TextUtils.join(",", nameArray));
                // Refreshes each returned user's cached JSON and picture bookkeeping. The result
                // objects are not used here.
                for (i = 0; i < users.size(); i++) {
                    try {
                        getJSONUserDetails(users.get(i));
                    } catch (Exception e) {
                    }
                }
            }


            @Override
            public void onError(final List<String> errors) {
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * Recent-chats path. It fetches the users of the private dialogs and hands them to
     * getUserDetails in list mode with their unread counts and dialog ids.
     */
    public void getUsersByIdQB(ArrayList<Integer> usersIds, final HashMap<Integer, Integer> unreadCount, final HashMap<Integer, String> dialogid) {
        QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
        pagedRequestBuilder.setPage(1);
        // The page size is set to the number of ids so all of them come back on one page.
        pagedRequestBuilder.setPerPage(usersIds.size());
        QBUsers.getUsersByIDs(usersIds, pagedRequestBuilder, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                getUserDetails(users, unreadCount, true, dialogid);
            }

            @Override
            public void onError(final List<String> errors) {
                // On failure only the home loader is hidden. The recent list is left as it was.
                HomePage.hideloader();
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * Builds the summary JSON for one user, caches it in preferences and queues a picture download
     * when needed. It returns the JSON, or null if building failed before the object existed.
     */
    JSONObject getJSONUserDetails(QBUser qbUser) {
        JSONObject jobj = null;
        try {
            String status = "";
            // Reads KEY_ADDRESS before KEY_STATUS, so a missing address key leaves status "" even
            // when a status is stored. The later reads only check that the keys exist.
            try {
                JSONObject jsonObject = new JSONObject(qbUser.getCustomData());
                jsonObject.getString("KEY_ADDRESS");
                status = jsonObject.getString("KEY_STATUS");
                jsonObject.getString("KEY_VISIBILITY");
                jsonObject.getString("KEY_SHARE_LOC");
                jsonObject.getString("KEY_COUTRY_CODE");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Local picture path is the profile-picture folder plus "<user id>.png", the same name
            // simplyDownloadFile saves to.
            String imgPath = Functions.PROFILEPIC_FOLDER + (qbUser.getId()) + ".png";
            jobj = new JSONObject();
            jobj.put("name", qbUser.getFullName());
            jobj.put("number", qbUser.getPhone());
            jobj.put("userid", qbUser.getId());
            jobj.put("img", imgPath);
            // Defaults to the string "0". getUserDetails may replace it with a number from its
            // unread map.
            jobj.put("unread_count", "0");
            jobj.put("email", qbUser.getEmail());
            jobj.put("status_msg", status);
            jobj.put("created_at", qbUser.getCreatedAt().getTime());
            jobj.put("last_seen", qbUser.getLastRequestAt().getTime());
            jobj.put("dialog_id", Functions.getDialogId(qbUser.getId()));

            // The own user is not cached under its id. Other users are stored as JSON keyed by
            // their id string, which addUserToFriend and checkDialogAndMove read back.
            if (sp.getUserid() != qbUser.getId())
                sp.setGeneralString(String.valueOf(qbUser.getId()), jobj.toString());

            // The update time is preferred over the creation time when deciding whether the stored
            // picture is stale.
            Date date = qbUser.getCreatedAt();
            try {
                date = qbUser.getUpdatedAt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the chosen date is null, getTime throws and the outer catch returns jobj without
            // the picture bookkeeping.
            long l = date.getTime();
            // When the user has a picture, a download is queued when the local file is missing or
            // when the stored "updated-<id>" time differs from the server time. The new time is
            // recorded first.
            if (qbUser.getFileId() != null) {
                try {
                    File pp = new File(imgPath);
                    if (pp.exists()) {
                        if (l != sp.getLong("updated-" + qbUser.getId())) {
                            sp.setLong("updated-" + qbUser.getId(), date.getTime());

                            // Queued entries are pairs of file id and user id.
                            if (!LandingPage.downloadPP.contains(qbUser.getFileId())) {
                                LandingPage.downloadPP.add(new Integer[]{qbUser.getFileId(), qbUser.getId()});
                            }
                        }
                    } else {
                        sp.setLong("updated-" + qbUser.getId(), date.getTime());
                        if (!LandingPage.downloadPP.contains(qbUser.getFileId())) {
                            LandingPage.downloadPP.add(new Integer[]{qbUser.getFileId(), qbUser.getId()});
                        }
                    }
                } catch (Exception e) {
                    // If the file check throws, the download is queued anyway, so a picture is not
                    // missed.
                    sp.setLong("updated-" + qbUser.getId(), date.getTime());
                    if (!LandingPage.downloadPP.contains(qbUser.getFileId())) {
                        LandingPage.downloadPP.add(new Integer[]{qbUser.getFileId(), qbUser.getId()});
                    }
                    e.printStackTrace();
                }
            } else {
                // A user without a picture loses any local copy, so an old photo is not shown
                // after it was removed.
                File pp = new File(imgPath);
                pp.delete();
            }
        } catch (Exception e) {

        }
        return jobj;
    }

    /**
     * Turns users into summary JSON off the main thread. With addToList it rebuilds the recent
     * private-chat list in the order of LandingPage.privateUserids. Otherwise it appends unique
     * users to the friend match lists and then continues the batch chain from getFriends.
     */
    void getUserDetails(final ArrayList<QBUser> users, final HashMap<Integer, Integer> unreadCount, final boolean addToList, final HashMap<Integer, String> dialogid) {
        try {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... arg0) {
                    try {
                        ArrayList<JSONObject> tempJson = new ArrayList<JSONObject>();
                        ArrayList<String> tempDialog = new ArrayList<String>();
                        ArrayList<String> tempPhone = new ArrayList<String>();
                        ArrayList<Integer> tempUserid = new ArrayList<Integer>();
                        int i = 0;
                        for (i = 0; i < users.size(); i++) {
                            JSONObject jobj = null;
                            String thisDialog = null;
                            String phone = null;
                            try {
                                jobj = getJSONUserDetails(users.get(i));
                                if (jobj != null) {
                                    try {
                                        // In list mode the dialog id from the map wins, and a user
                                        // with no entry falls back to Functions.getDialogId.
                                        if (dialogid != null) {
                                            if (dialogid.get(users.get(i).getId()) != null)
                                                jobj.put("dialog_id", dialogid.get(users.get(i).getId()));
                                            else
                                                jobj.put("dialog_id", Functions.getDialogId(users.get(i).getId()));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Unread count from the map, or 0 for users without an
                                        // entry. It is applied only when a map is given.
                                        if (unreadCount != null) {
                                            if (unreadCount.get(users.get(i).getId()) != null) {
                                                jobj.put("unread_count", unreadCount.get(users.get(i).getId()));
                                            } else {
                                                jobj.put("unread_count", 0);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        phone = jobj.getString("number");
                                    } catch (Exception es) {
                                    }
                                    try {
                                        thisDialog = jobj.getString("dialog_id");
                                    } catch (Exception es) {
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Users without a readable dialog id are dropped. With org.json,
                            // putting a null value removes the key, so a null dialog id makes
                            // getString fail and leaves thisDialog null.
                            if (thisDialog != null) {
                                tempJson.add(jobj);
                                tempDialog.add(thisDialog);
                                tempPhone.add(phone);
                                tempUserid.add(users.get(i).getId());
                            }
                        }
                        List<Integer> removeList = new ArrayList<Integer>();
                        // Only the recent list's own lookup trims its users; a friend batch holds other users.
                        if (addToList)
                            for (i = 0; i < LandingPage.privateUserids.size(); i++) {
                                // Ids are collected first and removed in a second loop, so the
                                // list is not changed while it is being scanned by index.
                                if (!tempUserid.contains(LandingPage.privateUserids.get(i))) {
                                    removeList.add(LandingPage.privateUserids.get(i));
                                }
                            }
                        // removeList holds Integer objects, so this calls List.remove(Object) and
                        // removes the id value, not the element at that index.
                        for (i = 0; i < removeList.size(); i++)
                            LandingPage.privateUserids.remove(removeList.get(i));
                        if (addToList) {
                            // Placeholders are added first so the next loop can set each entry at
                            // its index in privateUserids.
                            LandingPage.allRecentPrivateList.clear();
                            for (i = 0; i < tempJson.size(); i++) {
                                JSONObject j = new JSONObject();
                                LandingPage.allRecentPrivateList.add(j);
                            }
                        }
                        for (i = 0; i < tempJson.size(); i++) {
                            // Example: privateUserids [7, 3] with results for users 3 then 7
                            // places user 3's JSON at index 1 and user 7's at index 0.
                            if (addToList)
                                LandingPage.allRecentPrivateList.set(LandingPage.privateUserids.indexOf(tempUserid.get(i)), tempJson.get(i));
                            else {
                                try {
                                    int useridval = tempJson.get(i).getInt("userid");
                                    // Deduplicates across all batches and across the two
                                    // country-code candidates of one contact, so each user appears
                                    // once in the friend list.
                                    if (!LandingPage.alreadyThisIdInFriendlist.contains(useridval)) {
                                        LandingPage.alreadyThisIdInFriendlist.add(useridval);
                                        LandingPage.allPhoneNumberMatchingUsers.add(tempJson.get(i));
                                    }
                                } catch (Exception e) {
                                }

                                // The matched user's server phone number is recorded once,
                                // whichever candidate found it.
                                if (!LandingPage.allPhoneNumbersOfMUsers.contains(tempPhone.get(i)))
                                    LandingPage.allPhoneNumbersOfMUsers.add(tempPhone.get(i));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    try {
                        if (addToList)
                            Functions.recentListCreation(LandingPage.allRecentPrivateList, true);
                        else {
                            listIndex++;
                            // Example: three batches leave listIndex at 1 and then 2, which
                            // request batches 1 and 2. After the third result it reaches 3 and the
                            // completion branch runs.
                            if (listIndex < phoneList.size())
                                getQuickBloxUsersByPhno(phoneList.get(listIndex));
                            else {
                                // Each screen update has its own try, so a screen that is not open
                                // does not stop the later updates or the loaded flag.
                                try {
                                    FriendList.tellenexAdapter.notifyDataSetChanged();
                                } catch (Exception es) {
                                }
                                try {
                                    Addnewgroup.adapter.notifyDataSetChanged();
                                } catch (Exception es) {
                                }
                                try {
                                    ViewGroupProfile.loadData();
                                } catch (Exception es) {
                                }
                                try {
                                    LandingPage.isFriendListLoaded = true;
                                } catch (Exception es) {
                                }

                                try {
                                    FriendList.pb.setVisibility(View.GONE);
                                } catch (Exception es) {
                                }

                                try {
                                    FriendList.refresh.setVisibility(View.VISIBLE);
                                } catch (Exception es) {
                                }

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads a user's picture file and saves it as "<userId>.png" in the profile-picture area.
     * Errors are ignored.
     */
    public static void simplyDownloadFile(final int fileid, final int userId) {
        try {
            QBContent.downloadFileTask(fileid, new QBEntityCallbackImpl<InputStream>() {
                @Override
                public void onSuccess(InputStream result, Bundle params) {
                    super.onSuccess(result, params);
                    function.saveInputStream(result, Functions.TYPE_PROFILEPIC, Functions.MIME_IMG, userId + ".png");
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                }

                @Override
                public void onError(List<String> errors) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads a message attachment and passes the stream to Functions.saveStream with the
     * attachment URL, message id and MIME value.
     */
    public static void downloadFile(final String url, final int fileid, final String msgid, final String nm) {
        try {
            QBContent.downloadFileTask(fileid, new QBEntityCallbackImpl<InputStream>() {
                @Override
                public void onSuccess(InputStream result, Bundle params) {
                    super.onSuccess(result, params);
                    function.saveStream(result, url, msgid, nm);
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                }

                @Override
                public void onError(List<String> errors) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the cached history at once through loadPrevHistory, then fetches the dialog's messages
     * from the server in ascending send order. It rebuilds the cached array with the same
     * self-destruct and deletion filtering and redraws the chat.
     */
    public void getChatHistory(final String dialogId, final boolean isPrivate) {

        loadPrevHistory(dialogId, isPrivate);
        QBDialog qbDialog = new QBDialog(dialogId);
        qbDialog.getRoomJid();
        try {
            if (isPrivate)
                ChatFragment.pb.setVisibility(View.VISIBLE);
            else
                GroupChatFragment.pb.setVisibility(View.VISIBLE);
        } catch (Exception es) {
        }
        QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
        // A limit of 20000 messages is requested in one call, so the whole history comes back in
        // one response.
        customObjectRequestBuilder.setPagesLimit(20000);
        customObjectRequestBuilder.sortAsc("date_sent");
        QBChatService.getDialogMessages(qbDialog, customObjectRequestBuilder, new QBEntityCallbackImpl<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess() {
                super.onSuccess();
            }

            @Override
            public void onSuccess(ArrayList<QBChatMessage> messages, Bundle args) {
                try {
                    ArrayList<String> m = new ArrayList<String>();
                    // The id-to-message map is rebuilt from this response, so it holds only the
                    // current dialog's server messages.
                    LandingPage.qbChatMessages.clear();
                    ArrayList<Long> x = new ArrayList<Long>();
                    ArrayList<String> y = new ArrayList<String>();
                    JSONArray jarray = new JSONArray();
                    ArrayList<String> tmpDel = new ArrayList<String>();
                    for (int i = 0; i < messages.size(); i++) {
                        LandingPage.qbChatMessages.put(messages.get(i).getId(), messages.get(i));
                        x.add(messages.get(i).getDateSent());
                        y.add(messages.get(i).getId());
                        // The returned array holds the MIME type, the location or attachment URL,
                        // the read flag, the sender, sent or received, and the delivery status.
                        // The read flag and the sender are always "" here.
                        String[] data = getTypeNProperty(messages.get(i), isPrivate);
                        try {
                            // The read time saved under "readmsg-<id>" is copied into
                            // msgDeleteTime for the self-destruct timers.
                            LandingPage.msgDeleteTime.put(messages.get(i).getId(), sp.getLong("readmsg-" + messages.get(i).getId()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isPrivate) {
                            try {
                                // Only the first attachment is checked. A message without
                                // attachments throws at next() and skips this block. The download
                                // runs only when the local file named by downloadedurl is missing.
                                QBAttachment attach = messages.get(i).getAttachments().iterator().next();
                                if (attach != null) {
                                    if (!new File(Functions.tellenex + File.separator + messages.get(i).getProperty("downloadedurl")).exists()) {
                                        downloadFile(attach.getUrl(), Integer.parseInt(attach.getId()), messages.get(i).getId(), data[0]);
                                    }
                                }
                            } catch (Exception exe) {
                            }
                            int tx = 0;
                            try {
                                // The self-destruct value is 0 when the property is missing or not
                                // an integer, and 0 means the message never expires.
                                tx = Integer.parseInt(messages.get(i).getProperty(Data_baseActivity.DESTRUCT_NAME).toString());
                            } catch (Exception exp) {
                            }
                            int t = tx;
                            try {
                                boolean isExpired = Functions.isMsgExpired(String.valueOf(tx), messages.get(i).getId(), data[2]);
                                boolean isDeleted = LandingPage.deletedMessages.contains(messages.get(i).getId());
                                boolean isToBeDeleted = LandingPage.toBeDeleted.contains(messages.get(i).getId());
                                JSONObject jobj = new JSONObject();
                                jobj.put("msid", messages.get(i).getId());
                                jobj.put("msg", messages.get(i).getBody());
                                jobj.put("dated", messages.get(i).getDateSent());
                                jobj.put("type", data[4]);
                                jobj.put("user", data[3]);
                                jobj.put("neutralmsg", "0");
                                jobj.put("isdeli", data[5]);
                                jobj.put("mimeval", data[0]);
                                jobj.put("key_property", data[1]);
                                jobj.put("readed", data[2]);
                                try {
                                    jobj.put("downloadedurl", messages.get(i).getProperty("downloadedurl"));
                                } catch (Exception es) {
                                }
                                jobj.put("destruct", String.valueOf(tx));
                                jobj.put("uidval", "" + messages.get(i).getSenderId());


                                try {
                                    jobj.put("name", messages.get(i).getProperty("name").toString());
                                } catch (Exception esx) {
                                }
                                String isNeutral = "0";
                                try {
                                    isNeutral = (String) messages.get(i).getProperty("neutralmsg");
                                } catch (Exception esx) {
                                }
                                jobj.put("neutralmsg", isNeutral);
                                // The delivery status is stored under the message id, which
                                // getTypeNProperty reads back through sp.getIsRead.
                                sp.setGeneralString(messages.get(i).getId(), data[5]);
                                m.add("Private : " + messages.get(i).getId() + " -- " + messages.get(i).getBody() + " -- " + sp.getLong("readmsg-" + messages.get(i).getId()) + " -- " + t + " -- " + isExpired + " -- " + isDeleted + " -- " + isToBeDeleted + " -- " + jobj);
                                Log.e(Splash.HIST, "" + sp.getLong("readmsg-" + messages.get(i).getId()) + " -- " + t + " -- " + isExpired + " -- " + isDeleted + " -- " + isToBeDeleted + " -- " + messages.get(i).getId());

                                // A received message with a timer is kept only while not expired
                                // and not marked deleted or pending deletion. Expired ones are
                                // queued for deletion. Received messages without a timer are
                                // always kept.
                                if (data[4].equals(Data_baseActivity.TYPE_RCV)) {

                                    if (t > 0) {
                                        if (!isExpired) {
                                            if (!isDeleted && !isToBeDeleted)
                                                jarray.put(jobj);
                                        } else {
                                            tmpDel.add(messages.get(i).getId());
                                        }
                                    } else {
                                        jarray.put(jobj);
                                    }
                                } else {
                                    // Sent messages are hidden only when the user deleted them
                                    // through deleteMessageFromQB.
                                    if (!LandingPage.deletedQBMsg.contains(messages.get(i).getId())) {
                                        jarray.put(jobj);
                                    }
                                }

                            } catch (Exception exe) {
                                exe.printStackTrace();
                            }
                        } else {
                            // Group messages follow the same rules as private ones, but "user" is
                            // empty and the timer and sender name are read straight from the
                            // message properties.
                            try {
                                QBAttachment attach = messages.get(i).getAttachments().iterator().next();
                                if (attach != null) {
                                    if (!new File(Functions.tellenex + File.separator + messages.get(i).getProperty("downloadedurl")).exists()) {
                                        downloadFile(attach.getUrl(), Integer.parseInt(attach.getId()), messages.get(i).getId(), data[0]);
                                    }
                                }
                            } catch (Exception exe) {
                            }
                            int tx = 0;
                            try {
                                tx = Integer.parseInt(messages.get(i).getProperty(Data_baseActivity.DESTRUCT_NAME).toString());
                            } catch (Exception exp) {
                            }
                            int t = tx;
                            try {
                                boolean isExpired = Functions.isMsgExpired(messages.get(i).getProperty(Data_baseActivity.DESTRUCT_NAME).toString(), messages.get(i).getId(), data[2]);
                                boolean isDeleted = LandingPage.deletedMessages.contains(messages.get(i).getId());
                                boolean isToBeDeleted = LandingPage.toBeDeleted.contains(messages.get(i).getId());
                                JSONObject jobj = new JSONObject();
                                jobj.put("msid", messages.get(i).getId());
                                jobj.put("msg", messages.get(i).getBody());
                                jobj.put("dated", messages.get(i).getDateSent());
                                jobj.put("type", data[4]);
                                jobj.put("user", "");
                                jobj.put("isdeli", data[5]);
                                jobj.put("mimeval", data[0]);
                                jobj.put("key_property", data[1]);
                                jobj.put("readed", data[2]);
                                jobj.put("destruct", messages.get(i).getProperty(Data_baseActivity.DESTRUCT_NAME).toString());
                                jobj.put("uidval", "" + messages.get(i).getSenderId());
                                jobj.put("name", messages.get(i).getProperty("name").toString());
                                sp.setGeneralString(messages.get(i).getId(), data[5]);
                                m.add("Group : " + messages.get(i).getId() + " -- " + messages.get(i).getBody() + " -- " + sp.getLong("readmsg-" + messages.get(i).getId()) + " -- " + t + " -- " + isExpired + " -- " + isDeleted + " -- " + isToBeDeleted + " -- " + jobj);
                                Log.e(Splash.HIST, "" + sp.getLong("readmsg-" + messages.get(i).getId()) + " -- " + t + " -- " + isExpired + " -- " + isDeleted + " -- " + isToBeDeleted);
                                if (data[4].equals(Data_baseActivity.TYPE_RCV)) {

                                    if (t > 0) {
                                        if (!isExpired) {
                                            if (!isDeleted && !isToBeDeleted)
                                                jarray.put(jobj);
                                        } else {
                                            tmpDel.add(messages.get(i).getId());
                                        }
                                    } else {
                                        jarray.put(jobj);
                                    }
                                } else {
                                    if (!LandingPage.deletedQBMsg.contains(messages.get(i).getId())) {
                                        jarray.put(jobj);
                                    }
                                }
                            } catch (Exception exe) {
                                exe.printStackTrace();
                            }
                        }
                    }
                    // Expired ids go to deleteMessages, which reports only those already in
                    // LandingPage.toBeDeleted to the server.
                    deleteMessages(tmpDel, isPrivate, true);
                    try {
                        // a message the history already holds is not listed twice
                        HashSet<String> listed = new HashSet<String>();
                        for (int i = 0; i < jarray.length(); i++)
                            listed.add(jarray.getJSONObject(i).optString("msid"));
                        // Messages that arrived while the history was loading are appended after
                        // the server history.
                        for (int i = 0; i < LandingPage.beforeHistoryLoaded.size(); i++) {
                            if (listed.add(LandingPage.beforeHistoryLoaded.get(i).optString("msid")))
                                jarray.put(LandingPage.beforeHistoryLoaded.get(i));
                        }
                    } catch (Exception es) {

                    }
                    // Replaces the dialog's cached array, which the next loadPrevHistory call
                    // reads first.
                    LandingPage.chatMessage.put(dialogId, jarray);
                    if (isPrivate) {
                        ChatFragment.refreshList(activity);
                        try {
                            ChatFragment.privateChat.readMessage("");
                        } catch (Exception ess) {
                        }
                    } else {
                        GroupChatFragment.refreshList(activity);
                        try {
                            QBPrivateChatManager privateChatManager = ChatService.chatService.getPrivateChatManager();
                            QBPrivateChat qbPrivateChat = privateChatManager.getChat(sp.getUserid());
                            qbPrivateChat.readMessage("");
                        } catch (Exception es) {
                        }
                    }

                    try {
                        // The flag is set and the buffer cleared only after the merge, so each
                        // buffered message is merged once.
                        LandingPage.historyLoaded = true;
                        LandingPage.beforeHistoryLoaded.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Outside the try, so the dialog's notifications are cleared even if processing
                // failed.
                GCMIntentService.removeParticularDialogNoti(activity, dialogId);
            }

            @Override
            public void onError(List<String> errors) {

            }
        });

    }

    /**
     * Redraws a dialog from its cached array before the server fetch, filtering the cached
     * messages again. It does nothing when no array is cached.
     */
    public void loadPrevHistory(String dialogId, boolean isPrivate) {
        try {
            JSONArray array = LandingPage.chatMessage.get(dialogId);
            if (array != null) {
                LandingPage.qbChatMessages.clear();
                JSONArray jarray = new JSONArray();
                ArrayList<String> tmpDel = new ArrayList<String>();
                for (int i = 0; i < LandingPage.chatMessage.get(dialogId).length(); i++) {
                    JSONObject messages = array.getJSONObject(i);
                    String msgId = (messages.getString("msid"));
                    try {
                        LandingPage.msgDeleteTime.put(msgId, sp.getLong("readmsg-" + messages.getString("msid")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isPrivate) {
                        int tx = 0;
                        try {
                            tx = Integer.parseInt(messages.getString("destruct"));
                        } catch (Exception exp) {
                        }
                        int t = tx;
                        try {
                            boolean isExpired = Functions.isMsgExpired(String.valueOf(tx), msgId, messages.getString("readed"));
                            boolean isDeleted = LandingPage.deletedMessages.contains(msgId);
                            boolean isToBeDeleted = LandingPage.toBeDeleted.contains(msgId);
                            if (messages.getString("type").equals(Data_baseActivity.TYPE_RCV)) {

                                // Stricter than the server path: a received message with a timer
                                // that has a stored read time is queued for deletion at once, even
                                // before isExpired is checked.
                                if (sp.getLong("readmsg-" + msgId) > 0 && t > 0) {
                                    tmpDel.add(msgId);
                                } else {
                                    if (!isExpired) {
                                        if (!isDeleted && !isToBeDeleted)
                                            jarray.put(messages);
                                    } else {
                                        tmpDel.add(msgId);
                                    }
                                }
                            } else {
                                // Sent messages are hidden only when the user deleted them from
                                // the server.
                                if (!LandingPage.deletedQBMsg.contains(msgId)) {
                                    jarray.put(messages);
                                }
                            }
                        } catch (Exception exe) {
                            exe.printStackTrace();
                        }
                    } else {
                        int tx = 0;
                        try {
                            tx = Integer.parseInt(messages.getString("destruct"));
                        } catch (Exception exp) {
                        }
                        int t = tx;
                        try {
                            boolean isExpired = Functions.isMsgExpired(messages.getString("destruct"), msgId, messages.getString("readed"));
                            boolean isDeleted = LandingPage.deletedMessages.contains(msgId);
                            boolean isToBeDeleted = LandingPage.toBeDeleted.contains(msgId);
                            if (messages.getString("type").equals(Data_baseActivity.TYPE_RCV)) {

                                if (sp.getLong("readmsg-" + msgId) > 0 && t > 0) {
                                    tmpDel.add(msgId);
                                } else {
                                    if (!isExpired) {
                                        if (!isDeleted && !isToBeDeleted)
                                            jarray.put(messages);
                                    } else {
                                        tmpDel.add(msgId);
                                    }
                                }
                            } else {
                                if (!LandingPage.deletedQBMsg.contains(msgId)) {
                                    jarray.put(messages);
                                }
                            }
                        } catch (Exception exe) {
                            exe.printStackTrace();
                        }
                    }
                }
                // Expired or already-read timed ids are reported for deletion, and then the
                // matching fragment is redrawn.
                deleteMessages(tmpDel, isPrivate, true);
                if (isPrivate)
                    ChatFragment.refreshList(activity);
                else
                    GroupChatFragment.refreshList(activity);
            }
        } catch (Exception es) {
            es.printStackTrace();
        }
    }


    /**
     * Classifies a message for display. It starts as plain text, becomes a location when both
     * coordinates are non-empty, and becomes an attachment when any attachment is present, which
     * overrides a location.
     */
    String[] getTypeNProperty(QBChatMessage qbChatMessage, boolean isPrivate) {
        String mType = Data_baseActivity.TYPE_ONLYMSG;
        String property = "";
        String isRead = "";
        String senderId = "";
        String s = Data_baseActivity.TYPE_RCV;
        String isDelivered = sp.getIsRead(qbChatMessage.getId());
        try {
            // A location property becomes "lat,lng", for example "51.5,-0.12". If reading either
            // coordinate throws, the message stays plain text.
            if (!qbChatMessage.getProperty("latitude").equals("") && !qbChatMessage.getProperty("longitude").equals("")) {
                mType = Data_baseActivity.TYPE_LOCATION;
                property = qbChatMessage.getProperty("latitude") + "," + qbChatMessage.getProperty("longitude");

            }
        } catch (Exception exx) {

        }
        try {
            Collection<QBAttachment> attach = qbChatMessage.getAttachments();
            if (attach.size() > 0) {
                // With several attachments, the last one's type and URL win.
                for (QBAttachment atch : attach) {
                    mType = atch.getType();
                    property = atch.getUrl();
                }

            }
        } catch (Exception exx) {
        }

        // A message with no stored delivery status counts as sent.
        if (isDelivered == null) {
            isDelivered = Data_baseActivity.DEL_SENT;
        }
        if (qbChatMessage.getSenderId() == sp.getUserid()) {
            s = Data_baseActivity.TYPE_SENT;
        } else {
            s = Data_baseActivity.TYPE_RCV;
        }

        return new String[]{mType, property, isRead, senderId, s, isDelivered};
    }

    /**
     * Returns true only when the REST session token expires in the future. Any exception, such as
     * no session yet, gives false.
     */
    public static boolean isSessionValid() {
        boolean bisValid = false;
        try {
            Date expirationDate = BaseService.getBaseService().getTokenExpirationDate();
            Date nowDate = new Date();
            if (nowDate.after(expirationDate)) {
                bisValid = false;
            } else {
                bisValid = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bisValid;
    }

    /**
     * Initializes the chat service on first use with the static context, then reports whether the
     * chat connection is logged in. Any exception gives false.
     */
    public static boolean isChatSessionValid() {
        boolean bisValid = false;
        try {
            if (!QBChatService.isInitialized()) {
                QBChatService.init(activity);
                ChatService.chatService = QBChatService.getInstance();
            }
            if (!ChatService.chatService.isLoggedIn()) {
                bisValid = false;
            } else {
                bisValid = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bisValid;
    }

    /**
     * If the chat service is running without a logged-in chat session, it is stopped. It is then
     * started if it is not running, so the service is restarted when its session was lost.
     */
    public static void startChatService(Context context) {
        try {
            if (MenuFunction.isMyServiceRunning(ChatService.class, context)) {
                if (!isChatSessionValid())
                    ChatService.thisService.stopSelf();
            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
        try {
            if (!MenuFunction.isMyServiceRunning(ChatService.class, context)) {
                Intent intentService = new Intent(activity, ChatService.class);
                intentService.setAction("start_chat");
                activity.startService(intentService);
            }

        } catch (Exception es) {
        }
    }

    /**
     * Looks up one sender by id. If that sender's summary is cached, a phone contact is added with
     * the cached name and number. Their picture is downloaded when they have one.
     */
    public void addUserToFriend(long senderId) {
        try {
            List<Integer> u = new ArrayList<Integer>();
            // The long id is cast to int to match the request list type.
            u.add((int) senderId);
            QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
            pagedRequestBuilder.setPage(1);
            pagedRequestBuilder.setPerPage(10);
            QBUsers.getUsersByIDs(u, pagedRequestBuilder, new QBEntityCallbackImpl<ArrayList<QBUser>>() {
                @Override
                public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                    if (users.size() > 0) {
                        try {
                            String userData = sp.getGeneralString(String.valueOf(users.get(0).getId()));
                            if (!userData.equals("")) {
                                JSONObject j = new JSONObject(userData);
                                String s = j.getString("name");
                                String p = j.getString("number");
                                Functions.addnewContact(activity, s, p, null, null, null, null, null);
                            }
                            if (users.get(0).getFileId() != null) {
                                simplyDownloadFile(users.get(0).getFileId(), users.get(0).getId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onError(List<String> errors) {
                }
            });
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports deletions to the app server, but only for ids already listed in
     * LandingPage.toBeDeleted. The others are ignored here.
     */
    public void deleteMessages(ArrayList<String> list, final boolean isPrivate, boolean clear) {
        ArrayList<String> list2 = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            if (LandingPage.toBeDeleted.contains(list.get(i)))
                list2.add(list.get(i));
        }
        // Ids are sent as one comma-joined string, for example "a,b", together with the own user
        // id.
        final String l = TextUtils.join(",", list2);
        if (list2.size() > 0) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String s = null;
                    try {
                        List<NameValuePair> param = new ArrayList<NameValuePair>();
                        param.add(new BasicNameValuePair("list", l));
                        param.add(new BasicNameValuePair("uid", sp.getUserid() + ""));
                        s = cc.connectToServerFunc_NameValue("delMsgfunction.php", param);
                    } catch (Exception exe) {
                        exe.printStackTrace();
                    }
                    return s;
                }

                @Override
                protected void onPostExecute(String result) {
                    // The reply must be a JSON array of ids. It replaces the deleted set and
                    // empties the pending set. An unreadable or null reply leaves both sets
                    // unchanged.
                    try {
                        JSONArray jarray = new JSONArray(result);
                        LandingPage.deletedMessages.clear();
                        LandingPage.toBeDeleted.clear();
                        for (int i = 0; i < jarray.length(); i++) {
                            String m = jarray.getString(i);
                            LandingPage.deletedMessages.add(m);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Asks for confirmation, then deletes one message on the chat server.
     */
    public void deleteMessageFromQB(final String msgid) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.delete_msg))
                .setMessage(activity.getResources().getString(R.string.areYouSure))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        function.showDialog();
                        // The id is marked deleted locally before the request, so history
                        // filtering hides it at once. The mark stays even if the server call
                        // fails.
                        LandingPage.deletedQBMsg.add(msgid);
                        Set<String> messagesIds = new HashSet<String>() {{
                            add(msgid);
                        }};
                        QBChatService.deleteMessages(messagesIds, new QBEntityCallbackImpl<Void>() {
                            @Override
                            public void onSuccess() {
                                Functions.dismissDialog();
                            }

                            @Override
                            public void onError(final List<String> errors) {
                                Functions.dismissDialog();
                            }
                        });
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.no), null).show();
    }

    /**
     * Stops the chat service and starts it again with the same "start_chat" action. Each step has
     * its own try so a failed stop does not prevent the start.
     */
    public static void restartChatService() {
        try {
            Intent intentService = new Intent(activity, ChatService.class);
            intentService.setAction("start_chat");
            activity.stopService(intentService);
        } catch (Exception exx) {
            exx.printStackTrace();
        }
        try {
            Intent intentService = new Intent(activity, ChatService.class);
            intentService.setAction("start_chat");
            activity.startService(intentService);
        } catch (Exception exx) {
            exx.printStackTrace();
        }
    }

    /**
     * Uploads a chat attachment and sends the message carrying it through the given private chat,
     * or ChatService.privateChat when none is given. It then keeps a local copy, sends a push and
     * updates the stored message.
     */
    public void uploadAttachment(final String dialogid, final QBChatMessage chatMessage, String path, final QBPrivateChat privateChat, final String typeOfAttachment) {
        final File file = new File(path);
        if (file.exists()) {
            QBContent.uploadFileTask(file, true, null, new QBEntityCallbackImpl<QBFile>() {
                @Override
                public void onSuccess(QBFile qbFile, Bundle params) {
                    try {
                        qbFile.getPublicUrl();
                        QBAttachment attachment = new QBAttachment(typeOfAttachment);
                        attachment.setId(String.valueOf(qbFile.getId()));
                        attachment.setName(qbFile.getName());
                        attachment.setUrl(qbFile.getPublicUrl());
                        List<QBAttachment> attach = new ArrayList<QBAttachment>();
                        attach.add(attachment);
                        chatMessage.setAttachments(attach);
                        // The stored name is the message id plus the source file's extension. For
                        // example, "/x/photo.jpg" with id "abc" gives "abc.jpg".
                        chatMessage.setProperty("downloadedurl", onlyName(file.getAbsolutePath(), chatMessage.getId()));
                        QBPrivateChat prChat = privateChat;
                        if (prChat == null)
                            prChat = ChatService.privateChat;
                        prChat.sendMessage(chatMessage);
                        // The local copy is written to the attachment folder under the message id.
                        saveFile(file, chatMessage.getId());
                        String sM = Functions.getMessageString(activity, chatMessage, true);
                        sendPushToIphone(String.valueOf(chatMessage.getRecipientId()), sM, dialogid, 0, chatMessage.getId(), true);
                        Functions.updateAttachmentProperty(activity, dialogid, qbFile.getPublicUrl(), chatMessage.getId(), true, chatMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The upload flag and the picked path are reset after every successful upload,
                    // even if sending inside the try failed.
                    Constants.uploadProfilePic = false;
                    try {
                        ChatFragment.selectedImagePath = null;
                    } catch (Exception es) {
                    }
                }

                @Override
                public void onError(final List<String> errors) {
                    function.showToast(R.string.error_uploading_file);
                }
            }, new QBProgressCallback() {
                @Override
                public void onProgressUpdate(int progress) {
                }
            });
        }
    }

    /**
     * Copies a file into the attachment folder under the given name. Failures are only logged.
     */
    public static void saveFile(File file, String fid) {
        try {
            copy(file, new File(Functions.tellenex, fid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the full local path for an attachment and creates the folder if needed. It returns
     * "" if an exception occurs.
     */
    public static String getSavingPath(String url, String msgid) {
        String f = "";
        try {
            File pD = new File(Functions.tellenex);
            if (!pD.exists()) {
                pD.mkdirs();
            }
            f = pD.getAbsolutePath() + File.separator + onlyName(url, msgid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Replaces everything before the last dot with the message id. A string with no dot is
     * returned unchanged.
     */
    public static String onlyName(String url, String msgid) {
        try {
            if (url.contains(".")) {
                String[] arr = url.split("\\.");
                url = msgid + "." + arr[arr.length - 1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Creates the folder for "audio", "video" or "photo" attachments. Any other type creates
     * nothing.
     */
    void makeAttachmentDir(String typeOfAttachment) {
        if (typeOfAttachment.equals("audio")) {
            File pD = new File(Functions.audio);
            if (!pD.exists()) {
                pD.mkdirs();
            }
        } else if (typeOfAttachment.equals("video")) {
            File pD = new File(Functions.videos);
            if (!pD.exists()) {
                pD.mkdirs();
            }
        } else if (typeOfAttachment.equals("photo")) {
            File pD = new File(Functions.images);
            if (!pD.exists()) {
                pD.mkdirs();
            }
        }
    }

    /**
     * Copies the file in 1 KB chunks. read returns -1 at the end, which ends the loop.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Group version of uploadAttachment. It sends through the group chat and pushes to the ids in
     * the message's "occupants_ids" property. The stored message is updated before the push.
     */
    public void uploadAttachmentGroup(final String dialogid, final QBChatMessage chatMessage, String path, final QBGroupChat privateChat, final String typeOfAttachment) {
        final File file = new File(path);
        if (file.exists()) {
            QBContent.uploadFileTask(file, true, null, new QBEntityCallbackImpl<QBFile>() {
                @Override
                public void onSuccess(QBFile qbFile, Bundle params) {
                    try {
                        qbFile.getPublicUrl();
                        final QBAttachment attachment = new QBAttachment(typeOfAttachment);
                        attachment.setId(String.valueOf(qbFile.getId()));
                        attachment.setName(qbFile.getName());
                        attachment.setUrl(qbFile.getPublicUrl());
                        List<QBAttachment> attach = new ArrayList<QBAttachment>();
                        attach.add(attachment);
                        chatMessage.setAttachments(attach);
                        chatMessage.setProperty("downloadedurl", onlyName(file.getAbsolutePath(), chatMessage.getId()));
                        privateChat.sendMessage(chatMessage);
                        saveFile(file, chatMessage.getId());
                        String sM = Functions.getMessageString(activity, chatMessage, false);
                        final String occupants = (String) chatMessage.getProperty("occupants_ids");
                        Functions.updateAttachmentProperty(activity, dialogid, qbFile.getPublicUrl(), chatMessage.getId(), false, chatMessage);
                        sendPushToIphone(occupants, sM, dialogid, 0, chatMessage.getId(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Constants.uploadProfilePic = false;
                    try {
                        GroupChatFragment.selectedImagePath = null;
                    } catch (Exception es) {
                    }
                }

                @Override
                public void onError(final List<String> errors) {
                    function.showToast(R.string.error_uploading_file);
                }
            }, new QBProgressCallback() {
                @Override
                public void onProgressUpdate(int progress) {
                }
            });
        }
    }

    /**
     * Uploads a group picture and creates the group with its public URL. A missing file does
     * nothing.
     */
    public static void uploadGroupPic(final File file, final ArrayList<Integer> occupantIdsList, final String groupname) {
        if (file.exists()) {
            QBContent.uploadFileTask(file, true, null, new QBEntityCallbackImpl<QBFile>() {
                @Override
                public void onSuccess(QBFile qbFile, Bundle params) {
                    try {
                        createNewGroup(occupantIdsList, groupname, qbFile.getPublicUrl(), -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(final List<String> errors) {
                    Functions.dismissDialog();
                    function.showToast(R.string.error_uploading_file);
                }
            }, new QBProgressCallback() {
                @Override
                public void onProgressUpdate(int progress) {
                }
            });
        }
    }

    /**
     * Creates a group dialog with the given members and optional photo. On success it builds the
     * group summary JSON, adds it to the recent group list and preferences, pushes it to every
     * other member, and sends each member the creation notification.
     */
    public static void createNewGroup(final ArrayList<Integer> occupantIdsList, final String groupname, final String photo, final int picid) {
        QBDialog dialog = new QBDialog();
        dialog.setName(groupname);
        if (photo != null) {
            dialog.setPhoto(photo);
        }
        dialog.setType(QBDialogType.GROUP);
        dialog.setOccupantsIds(occupantIdsList);
        QBGroupChatManager groupChatManager = QBChatService.getInstance().getGroupChatManager();
        groupChatManager.createDialog(dialog, new QBEntityCallbackImpl<QBDialog>() {
            @Override
            public void onSuccess(QBDialog dialog, Bundle args) {
                try {
                    Functions.dismissDialog();
                    JSONObject jobj = new JSONObject();
                    // Example of the stored member list: members 3, 8 and 12 become userid
                    // "3,8,12".
                    TextUtils.join(",", occupantIdsList);

                    Toast.makeText(activity, activity.getResources().getString(R.string.group_created_successfully), 2000).show();
                    LandingPage.goback(null);
                    try {
                        jobj.put("userid", TextUtils.join(",", dialog.getOccupants()));
                        jobj.put("name", dialog.getName());
                        jobj.put("imageurl", dialog.getPhoto());
                        jobj.put("groupid", dialog.getDialogId());
                        jobj.put("dialog_id", dialog.getDialogId());
                        jobj.put("roomid", dialog.getRoomJid());
                        jobj.put("adminid", dialog.getUserId());
                        jobj.put("unread_count", 0);
                        jobj.put("NewGroup", "NewGroupCreated");
                        jobj.put("msg", groupname + " " + activity.getResources().getString(R.string.new_group));
                        try {
                            // The server's unread count replaces the 0 put above when it can be
                            // read.
                            jobj.put("unread_count", dialog.getUnreadMessageCount());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LandingPage.allRecentGroupList.add(jobj);
                        if (!LandingPage.groupDialogId.contains(dialog.getDialogId()))
                            LandingPage.groupDialogId.add(dialog.getDialogId());
                        // The summary is cached under the dialog id, which updateDialogPic and
                        // checkDialogAndMove read back.
                        LandingPage.sp.setGeneralString(dialog.getDialogId(), jobj.toString());
                        Functions.recentListCreation(LandingPage.allRecentGroupList, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The summary JSON is the push message for each member except the creator.
                    for (int i = 0; i < dialog.getOccupants().size(); i++) {
                        if (dialog.getOccupants().get(i) != sp.getUserid()) {
                            new ServerFunctions(activity).sendPushToIphone("" + dialog.getOccupants().get(i), jobj.toString(), dialog.getDialogId(), 0, "", false);
                        }
                    }
                    sendHiGroupMessage(dialog, dialog.getDialogId(), groupname);
                } catch (Exception es) {
                    es.printStackTrace();
                }
            }

            @Override
            public void onError(final List<String> errors) {
                Functions.dismissDialog();
            }
        });

    }

    /**
     * Sends the group-creation notification to every occupant, the creator included, over a
     * private chat each. It reuses an open chat or creates one. A send failure for one user does
     * not stop the loop.
     */
    static void sendHiGroupMessage(QBDialog dialog, String roomid, String name) {
        for (Integer userID : dialog.getOccupants()) {
            try {
                QBChatMessage chatMessage = createChatNotificationForGroupChatCreation(dialog, roomid, name);
                Time t = new Time();
                t.setToNow();
                // The send time is stamped as local milliseconds in the "date_sent" property.
                long time = t.toMillis(false);
                chatMessage.setProperty("date_sent", time + "");
                QBPrivateChatManager privateChatManager = ChatService.chatService.getPrivateChatManager();
                QBPrivateChat privateChat = privateChatManager.getChat(userID);
                if (privateChat == null) {
                    privateChat = privateChatManager.createChat(userID, ChatService.thisService);
                }
                try {
                    privateChat.sendMessage(chatMessage);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            } catch (Exception exe) {
                exe.printStackTrace();
            }
        }
    }

    /**
     * Uploads a new group picture and then sets it on the dialog. A missing file does nothing.
     */
    public static void uploadDialogPic(final File file, final String dialogid) {
        if (file.exists()) {
            QBContent.uploadFileTask(file, true, null, new QBEntityCallbackImpl<QBFile>() {
                @Override
                public void onSuccess(QBFile qbFile, Bundle params) {
                    updateDialogPic(qbFile, dialogid);
                }

                @Override
                public void onError(final List<String> errors) {
                    Functions.dismissDialog();
                    function.showToast(R.string.error_uploading_file);
                }
            }, new QBProgressCallback() {
                @Override
                public void onProgressUpdate(int progress) {
                }
            });
        }
    }

    /**
     * Sets the dialog's photo to the uploaded file's public URL. On success it updates the cached
     * group JSON, every matching recent-list row, the preferences and the open group profile.
     */
    public static void updateDialogPic(QBFile qbFile, String dialogid) {
        QBRequestUpdateBuilder requestBuilder = new QBRequestUpdateBuilder();
        QBDialog dialog = new QBDialog();
        dialog.setDialogId(dialogid);
        dialog.setPhoto(qbFile.getPublicUrl());
        QBGroupChatManager groupChatManager = QBChatService.getInstance().getGroupChatManager();
        groupChatManager.updateDialog(dialog, requestBuilder, new QBEntityCallbackImpl<QBDialog>() {
            @Override
            public void onSuccess(QBDialog dialog, Bundle args) {
                try {
                    JSONObject jobj = new JSONObject(sp.getGeneralString(dialog.getDialogId()));
                    jobj.put("imageurl", dialog.getPhoto());
                    for (int i = 0; i < LandingPage.allRecentGroupList.size(); i++) {
                        try {
                            if (LandingPage.allRecentGroupList.get(i).getString("dialog_id").equals(dialog.getDialogId())) {
                                LandingPage.allRecentGroupList.set(i, jobj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    LandingPage.sp.setGeneralString(dialog.getDialogId(), jobj.toString());
                    try {
                        ViewGroupProfile.jobj = jobj;
                        ViewGroupProfile.loadData();
                    } catch (Exception es) {
                        es.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final List<String> errors) {
                Functions.dismissDialog();
            }
        });
    }

    /**
     * Builds the message that tells members a group was created. Its properties carry the dialog
     * id, room, name, members and type.
     */
    public static QBChatMessage createChatNotificationForGroupChatCreation(QBDialog dialog, String roomid, String name) {
        String dialogId = String.valueOf(dialog.getDialogId());
        String roomJid = dialog.getRoomJid();
        String occupantsIds = TextUtils.join(",", dialog.getOccupants());
        String dialogName = dialog.getName();
        // The type is sent as the enum's ordinal number, not its name.
        String dialogTypeCode = String.valueOf(dialog.getType().ordinal());
        QBChatMessage chatMessage = new QBChatMessage();
        chatMessage.setBody("Create new group...");
        chatMessage.setProperty("roomid", roomid);
        chatMessage.setProperty("notification_type", "2");
        chatMessage.setProperty("NewGroup", "NewGroupCreated");
        chatMessage.setProperty("_id", dialogId);
        // Room and name properties are set only when non-empty, so receivers must allow for their
        // absence.
        if (!TextUtils.isEmpty(roomJid)) {
            chatMessage.setProperty("room_jid", roomJid);
        }
        chatMessage.setProperty("groupname", dialogName);
        chatMessage.setProperty("occupants_ids", occupantsIds);
        if (!TextUtils.isEmpty(dialogName)) {
            chatMessage.setProperty("name", dialogName);
        }
        chatMessage.setProperty("type", dialogTypeCode);
        return chatMessage;
    }

    public void getEmailDetail(String string) {
    }

    /**
     * Saves the last coordinates and sends a location check-in. It updates the stored location
     * record when one exists, otherwise it creates one.
     */
    public void locationCheckIn(final Location loc) {
        try {
            sp.setLastLongitude(loc.getLongitude());
            sp.setLastLatitude(loc.getLatitude());
            final QBLocation location = new QBLocation(loc.getLatitude(), loc.getLongitude(), sp.getName());
            final int prev = sp.getLocationId();
            // A stored id above 0 means a record exists, so it is updated in place.
            if (prev > 0) {
                location.setId(prev);
                QBLocations.updateLocation(location, new QBEntityCallbackImpl<QBLocation>() {
                    @Override
                    public void onSuccess(QBLocation qbLocation, Bundle args) {
                    }

                    @Override
                    public void onError(final List<String> errors) {
                    }
                });
            } else {
                QBLocations.createLocation(location, new QBEntityCallbackImpl<QBLocation>() {
                    @Override
                    public void onSuccess(QBLocation qbLocation, Bundle args) {
                        // The new record's id is stored only when the saved id was exactly 0.
                        if (prev == 0)
                            sp.setLocationId(qbLocation.getId());
                    }

                    @Override
                    public void onError(final List<String> errors) {
                    }
                });

            }
        } catch (Exception es) {
        }
    }

    /**
     * Opens a chat from ids alone. isgroup "0" opens a private chat, reusing the known dialog id
     * or creating the dialog first. Any other value opens the group chat from the group's cached
     * summary.
     */
    public void checkDialogAndMove(final String userid, String isgroup, final String dialogid) {
        try {

            if (isgroup.equals("0")) {
                // The name comes from the user summary cached by getJSONUserDetails. With no
                // cached entry the JSON parse throws and nothing opens.
                JSONObject jobj2 = new JSONObject(sp.getGeneralString(userid));
                final JSONObject jobj = new JSONObject();
                jobj.put("name", jobj2.getString("name"));
                jobj.put("userid", userid);
                if (LandingPage.privateDialogid.get(userid) != null) {
                    jobj.put("dialog_id", LandingPage.privateDialogid.get(userid));
                    Bundle bundle = new Bundle();
                    bundle.putString("data", jobj.toString());
                    RecenchatAdapter.verify(activity, userid, bundle);
                } else {
                    // The dialog is created first, and the chat opens only after its id comes
                    // back.
                    QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
                    privateChatManager.createDialog(Integer.parseInt(userid), new QBEntityCallbackImpl<QBDialog>() {
                        @Override
                        public void onSuccess(QBDialog dialog, Bundle args) {
                            try {
                                jobj.put("dialog_id", dialog.getDialogId());
                                Bundle bundle = new Bundle();
                                bundle.putString("data", jobj.toString());
                                RecenchatAdapter.verify(activity, userid, bundle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(final List<String> errors) {
                        }
                    });
                }
            } else {
                JSONObject jobj2 = new JSONObject(sp.getGeneralString(dialogid));
                JSONObject jobj = new JSONObject();
                jobj.put("name", jobj2.getString("name"));
                jobj.put("userid", jobj2.getString("userid"));
                jobj.put("roomid", jobj2.getString("roomid"));
                jobj.put("dialog_id", dialogid);
                Bundle bundle = new Bundle();
                bundle.putString("data", jobj.toString());
                LandingPage.selectFrag(LandingPage.GROUP_CHAT_FRAGMENT, bundle);
            }
        } catch (Exception es) {
            es.printStackTrace();
        }
    }

    /**
     * Rebuilds the recent private list on the UI thread, so it can be called from any thread.
     */
    public static void refreshRecentListing() {
        try {
            LandingPage.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Functions.recentListCreation(LandingPage.allRecentPrivateList, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception es) {
        }
    }

    /**
     * Downloads the own profile picture. A user without a picture makes the unboxing of the null
     * file id throw, which is caught, and nothing is downloaded.
     */
    public static void downloadMyPP() {
        ArrayList<Integer> usersIds = new ArrayList<Integer>();
        usersIds.add(sp.getUserid());
        QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
        pagedRequestBuilder.setPage(1);
        pagedRequestBuilder.setPerPage(1);
        QBUsers.getUsersByIDs(usersIds, pagedRequestBuilder, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                try {
                    simplyDownloadFile(users.get(0).getFileId(), users.get(0).getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final List<String> errors) {
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * Emails a chat transcript to every member of the dialog. It fetches the members' emails, then
     * posts the text, the language id, the sender's name and the newline-joined emails to the mail
     * script.
     */
    public void sendMail(final String transcript, String dialogid) {
        try {
            final ConnectionClass cc = new ConnectionClass(activity);
            ArrayList<Integer> usersIds = new ArrayList<Integer>();
            // Members come from the dialog's comma-separated occupant string, for example "3,8"
            // giving ids 3 and 8. A non-numeric id throws, and nothing is sent.
            String[] occupantIds = LandingPage.dialogOccupantsMap.get(dialogid).split(",");
            Integer[] ids = new Integer[occupantIds.length];

            for (int i = 0; i < ids.length; i++) {
                ids[i] = Integer.parseInt(occupantIds[i]);
                usersIds.add(ids[i]);
            }
            QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
            final ArrayList<String> email = new ArrayList<String>();
            QBUsers.getUsersByIDs(usersIds, pagedRequestBuilder, new QBEntityCallback<ArrayList<QBUser>>() {
                @Override
                public void onSuccess(ArrayList<QBUser> users, Bundle params) {

                    for (int i = 0; i < users.size(); i++)
                        email.add(users.get(i).getEmail());
                    final String emailstr = TextUtils.join("\n", email);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            List<NameValuePair> para = new ArrayList<NameValuePair>();
                            para.add(new BasicNameValuePair("txt", transcript));
                            para.add(new BasicNameValuePair("txt_language_id", activity.getResources().getString(R.string.lang_id)));
                            para.add(new BasicNameValuePair("name", sp.getName()));
                            para.add(new BasicNameValuePair("email", emailstr));
                            cc.connectToServerFunc_NameValue("send_email.php", para);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // The success toast shows once the request ends, whatever the server
                            // replied.
                            Toast.makeText(activity, activity.getResources().getString(R.string.send_successfully), 2000).show();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }

                @Override
                public void onError(final List<String> errors) {
                }

                @Override
                public void onSuccess() {
                }
            });
        } catch (Exception es) {
            es.printStackTrace();
        }
    }

    /**
     * Removes a member from a group dialog, or adds one when isDelete is false. On success it
     * refreshes every cached and on-screen copy of the group.
     */
    public void updateGroupDialog(String dialogid, int userid, final boolean isDelete) {
        QBRequestUpdateBuilder requestBuilder = new QBRequestUpdateBuilder();
        // pullAll removes the id from the server's occupants list, and push appends it.
        if (isDelete)
            requestBuilder.pullAll("occupants_ids", userid);
        else
            requestBuilder.push("occupants_ids", userid);
        QBDialog dialog = new QBDialog(dialogid);
        QBGroupChatManager groupChatManager = QBChatService.getInstance().getGroupChatManager();
        groupChatManager.updateDialog(dialog, requestBuilder, new QBEntityCallbackImpl<QBDialog>() {
            @Override
            public void onSuccess(QBDialog dialog, Bundle args) {
                try {
                    JSONObject jobj = new JSONObject();
                    jobj.put("userid", TextUtils.join(",", dialog.getOccupants()));
                    jobj.put("name", dialog.getName());
                    jobj.put("imageurl", dialog.getPhoto());
                    jobj.put("groupid", dialog.getDialogId());
                    jobj.put("dialog_id", dialog.getDialogId());
                    jobj.put("adminid", dialog.getUserId());
                    jobj.put("roomid", dialog.getRoomJid());
                    jobj.put("unread_count", dialog.getUnreadMessageCount());
                    for (int i = 0; i < LandingPage.allRecentGroupList.size(); i++) {
                        try {
                            if (LandingPage.allRecentGroupList.get(i).getString("dialog_id").equals(dialog.getDialogId())) {
                                LandingPage.allRecentGroupList.set(i, jobj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    LandingPage.sp.setGeneralString(dialog.getDialogId(), jobj.toString());
                    try {
                        ViewGroupProfile.jobj = jobj;
                        ViewGroupProfile.loadData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        String s = TextUtils.join(",", dialog.getOccupants());
                        // The open group chat's member list and recipients are updated so the next
                        // message reaches the new member set.
                        GroupChatFragment.jobj.put("userid", s);
                        LandingPage.recipients = s;
                        GroupChatFragment.setUserName(activity);
                    } catch (Exception es) {
                    }
                    Functions.dismissDialog();
                    // Only an added member triggers the creation notification to all occupants,
                    // which lets the newcomer learn about the group.
                    if (!isDelete)
                        sendHiGroupMessage(dialog, dialog.getDialogId(), dialog.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final List<String> errors) {
                Functions.dismissDialog();
            }
        });
    }

    /**
     * Posts a push notification request to the app server. usr may be a single id or a
     * comma-joined list of occupants. For a private chat (typeVal true) the title is the own name,
     * and for a group it is the cached "name-<dialogid>" string.
     */
    public void sendPushToIphone(final String usr, final String msg, final String dialogid, final int soundtype, final String msgid, final boolean typeVal) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                try {
                    nvps.add(new BasicNameValuePair("recipient", usr));
                    nvps.add(new BasicNameValuePair("sender", sp.getUserid() + ""));
                    nvps.add(new BasicNameValuePair("dialogid", dialogid));
                    nvps.add(new BasicNameValuePair("message", msg));
                    nvps.add(new BasicNameValuePair("message", msg));
                    String s = "";
                    if (typeVal) {
                        s = sp.getName();
                        nvps.add(new BasicNameValuePair("typeval", "1"));
                    } else {
                        s = sp.getGeneralString("name-" + dialogid);
                        nvps.add(new BasicNameValuePair("typeval", "0"));
                    }
                    nvps.add(new BasicNameValuePair("title", s));
                    nvps.add(new BasicNameValuePair("msgid", msgid));
                    // The sound is taken from Constants.SOUNDS at index soundtype. Every call in
                    // this class passes 0.
                    nvps.add(new BasicNameValuePair("sound", Constants.SOUNDS.get(soundtype)));
                } catch (Exception exe) {
                    exe.printStackTrace();
                }
                return cc.connectToServerAdmin("senduniversalpush.php", nvps);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
