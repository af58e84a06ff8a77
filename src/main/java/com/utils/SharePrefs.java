/*
 * Persists the signed-in user's profile, settings, location, chat bookkeeping and language choice
 * in Android SharedPreferences. The constructor opens three stores. Every getter reads the
 * "ushareprefs" store, and every setter writes to it through one shared editor and commits at
 * once. The second store is touched only by logout. Several setters turn static lists held by
 * LandingPage into comma-joined strings. Location setters save a JSON string together with a name
 * taken from it, and the language helpers map the stored code to a label, a list index and a font
 * file.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tellenex.LandingPage;
import com.tellenex.R;
import com.tellenex.Splash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SharePrefs {

    /**
     * Used for resource lookups and for Functions in getDefaultCountryCode; falls back to
     * LandingPage.activity when the caller passes null.
     */
    Context activity;
    SharedPreferences prefs;
    /**
     * Backs the second store; in this class it is only cleared, by logout.
     */
    SharedPreferences prefs2;
    /**
     * Store named after the package; it is opened in the constructor but not read or written here.
     */
    SharedPreferences prefs3;
    /**
     * One editor is reused by all setters; each setter commits right after its put, so the value
     * is written before the call returns.
     */
    SharedPreferences.Editor editor;
    SharedPreferences.Editor editor2;
    private static final String ROOM_ID = "roomid";
    private static final String USERNAME = "USERNAME";
    private static final String EMAIL = "EMAIL";
    private static final String PASSWORD = "PASSWORD";
    private static final String NAME = "NAME";
    private static final String STATUS = "status";
    private static final String PHONE = "PHONE";
    private static final String UID = "UID";
    private static final String VOLUME = "volume";
    private static final String IS_DESTRUCT_ON = "IS_DISTRUCT_ON";
    private static final String LOGIN = "LOGIN";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String TERMS_AGREED = "terms_agreed";
    private static final String PRESENCE = "presence";
    private static final String TRANSLATE = "translate";
    private static final String TOUR = "tour";

    private static final String CUSTOM_DATA = "CUSTOM_DATA";

    private static final String DESTRUCT_TIME = "DISTRUCT_TIME";
    private static final String PROFILE_PIC = "PROFILE_PIC";
    private static final String FIRST_TIME = "FIRST_TIME";
    private static final String PROFILE_PIC_ID = "PROFILE_PIC_ID";
    private static final String LANGUAGE = "language";
    private static final String COUNTRY_NAME = "country_name";
    private static final String COUNTRY_CODE = "country_code";
    private static final String STATE_NAME = "state_name";
    private static final String CITY_NAME = "city_name";
    private static final String COUNTRY = "country";
    private static final String STATE = "state";
    private static final String CITY = "city";
    private static final String LOCATION = "location";
    private static final String LONGITUDE = "longitude";
    private static final String LATITUDE = "latitude";
    private static final String DELETED_MSG = "delmsgs";
    private static final String LOCAL_ID = "localid";
    private static final String LAST_UPDATED = "LAST_UPDATED";
    private static final String PRIVATE_CACHE = "private_cache";
    private static final String GROUP_CACHE = "group_cache";


    /**
     * These public keys equal "Setting" plus a suffix, so they match keys built by
     * setSettingToggel and getSettingToggel; for example, setSettingToggel("walkie", false) writes
     * PREF_WALKIE.
     */
    public static final String PREF_WALKIE = "Settingwalkie";
    public static final String PREF_LOCATION = "Settinglocation";
    public static final String PREF_ONLINE = "Settingonline";

    public SharePrefs(Context act) {
        try {
            this.activity = act;
            if (activity == null)
                activity = LandingPage.activity;

            String packageName = activity.getPackageName();
            prefs = activity.getSharedPreferences("ushareprefs", Context.MODE_PRIVATE);
            prefs2 = activity.getSharedPreferences("ushareprefs2", Context.MODE_PRIVATE);
            prefs3 = activity.getSharedPreferences(packageName,Context.MODE_PRIVATE);
            editor = prefs.edit();
            editor2 = prefs2.edit();
        } catch (Exception e) {
            // If any lookup throws, the exception is only printed and the fields not yet assigned
            // stay null.
            e.printStackTrace();
        }
    }

    public void setUsername(String s) {
        editor.putString(USERNAME, s);
        editor.commit();
    }

    public void setEmail(String s) {
        editor.putString(EMAIL, s);
        editor.commit();
    }

    public void setStatus(String s) {
        editor.putString(STATUS, s);
        editor.commit();
    }

    public void setPassword(String s) {
        editor.putString(PASSWORD, s);
        editor.commit();
    }

    public void setName(String s) {
        editor.putString(NAME, s);
        editor.commit();
    }

    public void setAgreed() {
        editor.putBoolean(TERMS_AGREED, true);
        editor.commit();
    }

    /**
     * Flips the stored value; with nothing stored, getTranslateEnabled reads true, so the first
     * call stores false.
     */
    public void setTranslate(){
        editor.putBoolean(TRANSLATE, !getTranslateEnabled());
        editor.commit();
    }

    public void setTour(){
        editor.putBoolean(TOUR, true);
        editor.commit();
    }

    public void setPhonenumber(String s) {
        editor.putString(PHONE, s);
        editor.commit();
    }

    public void setCustomData(String data) {
        editor.putString(CUSTOM_DATA, data);
        editor.commit();
    }

    public void setUid(int s) {
        editor.putInt(UID, s);
        editor.commit();
    }

    public void setLogin(boolean b) {
        editor.putBoolean(LOGIN, b);
        editor.commit();
    }

    public boolean isUserLoggedIn() {
        return prefs.getBoolean(LOGIN, false);
    }

    public void setProfilePic(String s) {
        editor.putString(PROFILE_PIC, s);
        editor.commit();
    }

    public void setLanguage(String s) {
        editor.putString(LANGUAGE, s);
        editor.commit();
    }


    /**
     * Marks first launch as over by storing false; getFirstTime reads true until this is called.
     */
    public void setFirstTime() {
        editor.putBoolean(FIRST_TIME, false);
        editor.commit();
    }

    public void setProfilePicId(Integer s) {
        editor.putInt(PROFILE_PIC_ID, s);
        editor.commit();
    }

    /**
     * Keeps one timer per user by suffixing the key; for example, user "15" uses
     * "DISTRUCT_TIME_15", and getDestructTime reads 0 when it is unset.
     */
    public void setDestructTime(String user_id, Integer s) {
        editor.putInt(DESTRUCT_TIME + "_" + user_id, s);
        editor.commit();
    }

    public void setSettingToggel(String s, boolean value){
        editor.putBoolean("Setting" + s, value);
        editor.commit();
    }

    /**
     * Saves LandingPage.recentPrivateSlotedList as one comma-joined string, which getPrivateSloted
     * reads back; any exception is swallowed and nothing is written.
     */
    public void setSlotedList_Private() {
        try {
            editor.putString(PRIVATE_CACHE, TextUtils.join(",", LandingPage.recentPrivateSlotedList));
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Same as the private variant, but for LandingPage.recentGroupSlotedList, which getGroupSloted
     * reads back.
     */
    public void setSlotedList_Group() {
        try {
            editor.putString(GROUP_CACHE, TextUtils.join(",", LandingPage.recentGroupSlotedList));
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Stores LandingPage.deletedMessages comma-joined; getDeletedMsg returns that string, or "" if
     * it was never saved.
     */
    public void setDeletedMsg() {
        try {
            editor.putString(DELETED_MSG, TextUtils.join(",", LandingPage.deletedMessages));
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getDeletedMsg() {
        return prefs.getString(DELETED_MSG, "");
    }

    public String getCustomData(){
        return prefs.getString(CUSTOM_DATA, "");
    }
    public boolean getAgreed(){
        return prefs.getBoolean(TERMS_AGREED, false);
    }

    public boolean getTranslateEnabled(){
        return prefs.getBoolean(TRANSLATE, true);
    }

    public boolean getTourDone(){
        return prefs.getBoolean(TOUR, false);
    }

    /**
     * An unset setting reads as enabled (true).
     */
    public boolean getSettingToggel(String s) {
        return prefs.getBoolean("Setting" + s, true);
    }

    public boolean getFirstTime() {
        return prefs.getBoolean(FIRST_TIME, true);
    }

    public String getUserName() {
        return prefs.getString(USERNAME, "");
    }

    public String getStatus() {
        return prefs.getString(STATUS, "Hi! I am using U-Share");
    }

    public String getPassword() {
        return prefs.getString(PASSWORD, "");
    }

    public String getEmail() {
        return prefs.getString(EMAIL, "");

    }

    /**
     * Built from the user id, not from the value setProfilePic stores; with id 42 it returns
     * Functions.PROFILEPIC_FOLDER + "42.png".
     */
    public String getProfilePic() {
        return Functions.PROFILEPIC_FOLDER + getUserid() + ".png";
    }

    public String getName() {
        return prefs.getString(NAME, "");

    }

    public String getPhoneNumber() {
        return prefs.getString(PHONE, "");

    }

    /**
     * SharedPreferences.getInt throws ClassCastException when the key holds another type; that
     * case is caught and yields 0, the same as an unset id.
     */
    public int getUserid() {
        int uid = 0;
        try {
            uid = prefs.getInt(UID, 0);
        } catch (Exception e) {
        }

        return uid;
    }

    public boolean getIsDestructEnabled() {
        return prefs.getBoolean(IS_DESTRUCT_ON, false);
    }

    public int getDestructTime(String user_id) {
        return prefs.getInt(DESTRUCT_TIME + "_" + user_id, 0);
    }

    public String getLang() {
        return prefs.getString(LANGUAGE, "en");
    }

    /**
     * Maps the stored code to its display string from resources; an unset or unknown code falls
     * through to the English label.
     */
    public String getLanguage() {
        String s = prefs.getString(LANGUAGE, "en");
        if (s.equals("en"))
            return activity.getResources().getString(R.string.englis);
        if (s.equals("es"))
            return activity.getResources().getString(R.string.spanish);
        if (s.equals("pt"))
            return activity.getResources().getString(R.string.portuguese);
        if (s.equals("ar"))
            return activity.getResources().getString(R.string.arabic);
        if (s.equals("fr"))
            return activity.getResources().getString(R.string.french);
        if (s.equals("zh"))
            return activity.getResources().getString(R.string.chinese);
        if (s.equals("vn"))
            return activity.getResources().getString(R.string.vietnamese);

        return activity.getResources().getString(R.string.englis);
    }

    /**
     * The index order is en, es, pt, fr, ar, zh, vn, which differs from the check order in
     * getLanguage, where ar comes before fr. The value is trimmed first, so " es" gives 1, and an
     * unknown code gives 0.
     */
    public int getLangIndex() {
        int langIndex = 0;
        String s = prefs.getString(LANGUAGE, "en");
        s = s.trim();
        if (s.equals("en"))
            langIndex = 0;
        else if (s.equals("es"))
            langIndex = 1;
        else if (s.equals("pt"))
            langIndex = 2;
        else if (s.equals("fr"))
            langIndex = 3;
        else if (s.equals("ar"))
            langIndex = 4;
        else if (s.equals("zh"))
            langIndex = 5;
        else if (s.equals("vn"))
            langIndex = 6;
        return langIndex;
    }

    /**
     * Only the "ar" code gets its own font file; every other code uses appfont.ttf.
     */
    public String getFontName() {
        String s = prefs.getString(LANGUAGE, "en");
        if (s.equals("ar"))
            return "arabic.otf";
        else
            return "appfont.ttf";
    }

    public int getVolume() {
        return prefs.getInt(VOLUME, 0);
    }

    public void setVolume(int arg1) {
        editor.putInt(VOLUME, arg1);
        editor.commit();
    }

    public int getLocalServerId() {
        return prefs.getInt(LOCAL_ID, 0);
    }

    public void setLocalServerId(int arg) {
        editor.putInt(LOCAL_ID, arg);
        editor.commit();
    }

    public String getCountryName() {
        return prefs.getString(COUNTRY_NAME, "");
    }

    public String getStateName() {
        return prefs.getString(STATE_NAME, "");
    }

    public String getCityName() {
        return prefs.getString(CITY_NAME, "");
    }

    /**
     * Returns the "name" field of a JSON object string; for example, {"name":"X"} gives "X". If
     * parsing or the lookup throws, the input string is returned unchanged.
     */
    public String getCountryNameVal(String a) {
        try {
            JSONObject jb = new JSONObject(a);
            a = jb.getString("name");
            if (a == null)
                a = "";
        } catch (Exception e) {
        }
        return a;
    }

    public String getStateNameVal(String a) {
        try {
            JSONObject jb = new JSONObject(a);
            a = jb.getString("name");
            if (a == null)
                a = "";
        } catch (Exception e) {
        }
        return a;
    }

    public String getCityNameVal(String a) {
        try {
            JSONObject jb = new JSONObject(a);
            a = jb.getString("name");
            if (a == null)
                a = "";
        } catch (Exception e) {
        }
        return a;
    }

    public void setCountryName(String s) {
        editor.putString(COUNTRY_NAME, s);
        editor.commit();
    }

    public void setStateName(String s) {
        editor.putString(STATE_NAME, s);
        editor.commit();
    }

    public void setCityName(String s) {
        editor.putString(CITY_NAME, s);
        editor.commit();
    }

    /**
     * Stores the raw JSON and then the extracted name under COUNTRY_NAME, so getCountryJSON and
     * getCountryName stay in step; this makes two separate commits.
     */
    public void setCountry(String s) {
        editor.putString(COUNTRY, s);
        editor.commit();
        setCountryName(getCountryNameVal(s));
    }

    /**
     * Same pattern as setCountry: the raw JSON goes under STATE, then its "name" goes under
     * STATE_NAME.
     */
    public void setState(String s) {
        editor.putString(STATE, s);
        editor.commit();
        setStateName(getStateNameVal(s));
    }

    /**
     * Same pattern as setCountry: the raw JSON goes under CITY, then its "name" goes under
     * CITY_NAME.
     */
    public void setCity(String s) {
        editor.putString(CITY, s);
        editor.commit();
        setCityName(getCityNameVal(s));
    }

    public String getCountryJSON() {
        return prefs.getString(COUNTRY, "");
    }

    public String getStateJSON() {
        return prefs.getString(STATE, "");
    }

    public String getCityJSON() {
        return prefs.getString(CITY, "");
    }

    public void setLocationId(int s) {
        editor.putInt(LOCATION, s);
        editor.commit();
    }

    public int getLocationId() {
        return prefs.getInt(LOCATION, 0);
    }

    /**
     * Coordinates are kept as strings, with "-1" returned when none was saved;
     * setLastLongitude(12.5) stores "12.5".
     */
    public String getLastLongitude() {
        return prefs.getString(LONGITUDE, "-1");
    }

    public String getLastLatitude() {
        return prefs.getString(LATITUDE, "-1");
    }

    public void setLastLongitude(double d) {
        editor.putString(LONGITUDE, String.valueOf(d));
        editor.commit();
    }

    public void setLastLatitude(double d) {
        editor.putString(LATITUDE, String.valueOf(d));
        editor.commit();
    }

    public void setGeneralString(String key, String add) {
        editor.putString(key, add);
        editor.commit();
    }

    public String getGeneralString(String key) {
        return prefs.getString(key, "");
    }

    public void setLong(String key, long idd) {
        editor.putLong(key, idd);
        editor.commit();
    }

    /**
     * Strips every "+" before saving, so "+44" is stored as "44"; a null code throws from replace.
     */
    public void setDefaultCountryCode(String code) {

        editor.putString(COUNTRY_CODE, code.replace("+", ""));
        editor.commit();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public void setBooleanGeneral(String key, boolean add) {
        editor.putBoolean(key, add);
        editor.commit();
    }

    /**
     * An unset key reads as true, unlike getGeneralString, which returns "", and getLong, which
     * returns 0.
     */
    public boolean getBooleanGeneral(String key) {
        return prefs.getBoolean(key, true);
    }

    /**
     * Appends one id to the comma-joined room list built from getRoomId and saves it with
     * setAllRoomIds; the id is appended even if it is already present.
     */
    public void add_a_roomid(String single) {
        String a[] = getRoomId();
        if (a.length == 0) {
            setAllRoomIds(single);
        }
        if (a.length > 0) {
            List<String> stringList = new ArrayList<String>(Arrays.asList(a));
            stringList.add(single);
            setAllRoomIds(TextUtils.join(",", stringList));
        }

    }

    /**
     * Adds only ids not already stored; with "a,b" stored and join [b, c], it saves "a,b,c". When
     * nothing is new, no write happens.
     */
    public void add_list_of_rooms(ArrayList<String> join) {
        String[] current = getRoomId();
        List<String> stringList = new ArrayList<String>(Arrays.asList(current));

        ArrayList<String> tmp = new ArrayList<String>();

        for (int i = 0; i < join.size(); i++) {
            if (!stringList.contains(join.get(i)))
                tmp.add(join.get(i));
        }

        if (tmp.size() > 0){
            // An empty store splits into one empty string, so that entry is dropped before joining
            // to avoid a leading comma.
            stringList.remove("");
            stringList.addAll(tmp);
            setAllRoomIds(TextUtils.join(",", stringList));
        }
    }

    public void setAllRoomIds(String join) {
        editor.putString(ROOM_ID, join);
        editor.commit();
    }

    /**
     * String.split on the empty default returns a one-element array holding "", so the result
     * always has at least one entry.
     */
    public String[] getRoomId() {
        return prefs.getString(ROOM_ID, "").split(",");
    }

    /**
     * Clears both stores that have editors; the package-named store is left as it is.
     */
    public void logout() {
        editor.clear();
        editor.commit();

        editor2.clear();
        editor2.commit();
    }

    public String getGCMId() {
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    public void setGCMId(String regid) {
        editor.putString(PROPERTY_REG_ID, regid);
        editor.commit();
    }

    /**
     * Resolves a dialing code in this order: Functions.getCountryCode, then the dial code for
     * Splash.isoCountryCode, then the saved COUNTRY_CODE with default "27". Each candidate has "+"
     * removed and is parsed as an int, and a parse failure or 0 moves on to the next source; for
     * example, "+351" returns "351".
     */
    public String getDefaultCountryCode() {

        int cc = 0;
        Functions function = new Functions(activity);
        try {

            cc = Integer.parseInt(function.getCountryCode().replace("+", ""));
        } catch (Exception e) {
        }

        if (cc == 0)

        {
            try {

                cc = Integer.parseInt(function.getCountryDialCode(Splash.isoCountryCode).replace("+", ""));

            } catch (Exception e) {
            }
        }

        if (cc > 0) {
            return String.valueOf(cc);
        }

        return prefs.getString(COUNTRY_CODE, "27");
    }

    /**
     * Read state is kept per dialog under DEL_READ + "-" + the dialog id; an unset key reports
     * Data_baseActivity.DEL_SENT.
     */
    public String getIsRead(String dialog_id) {
        String setTo = prefs.getString(Data_baseActivity.DEL_READ + "-" + dialog_id, null);
        if (setTo == null)
            setTo = Data_baseActivity.DEL_SENT;
        return setTo;
    }

    public void setIsRead(String key, String add) {
        editor.putString(Data_baseActivity.DEL_READ + "-" + key, add);
        editor.commit();
    }

    /**
     * Presence reads "1" until setPresence stores another value.
     */
    public String getPresence() {
        return prefs.getString(PRESENCE, "1");
    }

    public String getPrivateSloted() {
        return prefs.getString(PRIVATE_CACHE, "");
    }

    public String getGroupSloted() {
        return prefs.getString(GROUP_CACHE, "");
    }

    public void setPresence(String v) {
        editor.putString(PRESENCE, v);
        editor.commit();
    }
}
