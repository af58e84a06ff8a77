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

    Context activity;
    SharedPreferences prefs;
    SharedPreferences prefs2;
    SharedPreferences prefs3;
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

    public void setTranslate(){
        boolean existing = getTranslateEnabled();
        editor.putBoolean(TRANSLATE, !(existing));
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
        boolean isLogin = prefs.getBoolean(LOGIN, false);
        return isLogin;
    }

    public void setProfilePic(String s) {
        editor.putString(PROFILE_PIC, s);
        editor.commit();
    }

    public void setLanguage(String s) {
        editor.putString(LANGUAGE, s);
        editor.commit();
    }


    public void setFirstTime() {
        editor.putBoolean(FIRST_TIME, false);
        editor.commit();
    }

    public void setProfilPicId(Integer s) {
        editor.putInt(PROFILE_PIC_ID, s);
        editor.commit();
    }

    public void setDistructTime(String user_id, Integer s) {
        editor.putInt(DESTRUCT_TIME + "_" + user_id, s);
        editor.commit();
    }

    public void setSettingToggel(String s, boolean value){
        editor.putBoolean("Setting" + s, value);
        editor.commit();
    }

    public void setSlotedList_Private() {
        try {
            String contactList = TextUtils.join(",", LandingPage.recentPrivateSlotedList);
            editor.putString(PRIVATE_CACHE, contactList);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setSlotedList_Group() {
        try {
            String contactList = TextUtils.join(",", LandingPage.recentGroupSlotedList);
            editor.putString(GROUP_CACHE, contactList);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setDeletedMsg() {
        try {
            String contactList = TextUtils.join(",", LandingPage.deletedMessages);
            editor.putString(DELETED_MSG, contactList);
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

    public boolean getSettingToggel(String s) {
        boolean value = prefs.getBoolean("Setting" + s, true);
        return value;
    }

    public boolean getFirstTime() {
        boolean value = prefs.getBoolean(FIRST_TIME, true);
        return value;
    }

    public String getUserName() {
        String username = prefs.getString(USERNAME, "");
        return username;
    }

    public String getStatus() {
        String status = prefs.getString(STATUS, "Hi! I am using U-Share");
        return status;
    }

    public String getPassword() {
        String pass = prefs.getString(PASSWORD, "");
        return pass;
    }

    public String getEmail() {
        String email = prefs.getString(EMAIL, "");
        return email;

    }

    public String getProfilePic() {
        String s = Functions.PROFILEPIC_FOLDER + getUserid() + ".png";
        return s;
    }

    public String getName() {
        String s = prefs.getString(NAME, "");
        return s;

    }

    public String getPhoneNumber() {
        String s = prefs.getString(PHONE, "");
        return s;

    }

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
        String s = prefs.getString(LANGUAGE, "en");
        return s;
    }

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
        String s = prefs.getString(COUNTRY_NAME, "");
        return s;
    }

    public String getStateName() {
        String s = prefs.getString(STATE_NAME, "");
        return s;
    }

    public String getCityName() {
        String s = prefs.getString(CITY_NAME, "");
        return s;
    }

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

    public void setCountry(String s) {
        editor.putString(COUNTRY, s);
        editor.commit();
        setCountryName(getCountryNameVal(s));
    }

    public void setState(String s) {
        editor.putString(STATE, s);
        editor.commit();
        setStateName(getStateNameVal(s));
    }

    public void setCity(String s) {
        editor.putString(CITY, s);
        editor.commit();
        setCityName(getCityNameVal(s));
    }

    public String getCountryJSON() {
        String s = prefs.getString(COUNTRY, "");
        return s;
    }

    public String getStateJSON() {
        String s = prefs.getString(STATE, "");
        return s;
    }

    public String getCityJSON() {
        String s = prefs.getString(CITY, "");
        return s;
    }

    public void setLocationId(int s) {
        editor.putInt(LOCATION, s);
        editor.commit();
    }

    public int getLocationId() {
        int s = prefs.getInt(LOCATION, 0);
        return s;
    }

    public String getLastLongitude() {
        String s = prefs.getString(LONGITUDE, "-1");
        return s;
    }

    public String getLastLatitude() {
        String s = prefs.getString(LATITUDE, "-1");
        return s;
    }

    public void setLastLongitude(double d) {
        String s = String.valueOf(d);
        editor.putString(LONGITUDE, s);
        editor.commit();
    }

    public void setLastLatitude(double d) {
        String s = String.valueOf(d);
        editor.putString(LATITUDE, s);
        editor.commit();
    }

    public void setGeneralString(String key, String add) {
        editor.putString(key, add);
        editor.commit();
    }

    public String getGeneralString(String key) {
        String s = prefs.getString(key, "");
        return s;
    }

    public void setLong(String key, long idd) {
        editor.putLong(key, idd);
        editor.commit();
    }

    public void setDefaultCountryCode(String code) {

        String countryCode = code.replace("+", "");
        editor.putString(COUNTRY_CODE, countryCode);
        editor.commit();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public void setBooleanGeneral(String key, boolean add) {
        editor.putBoolean(key, add);
        editor.commit();
    }

    public boolean getBooleanGeneral(String key) {
        return prefs.getBoolean(key, true);
    }

    public void add_a_roomid(String single) {
        String a[] = getRoomId();
        if (a.length == 0) {
            setAllRoomIds(single);
        }
        if (a.length > 0) {
            List<String> stringList = new ArrayList<String>(Arrays.asList(a));
            stringList.add(single);
            String contactList = TextUtils.join(",", stringList);
            setAllRoomIds(contactList);
        }

    }

    public void add_list_of_rooms(ArrayList<String> join) {
        String[] current = getRoomId();
        List<String> stringList = new ArrayList<String>(Arrays.asList(current));

        ArrayList<String> tmp = new ArrayList<String>();

        for (int i = 0; i < join.size(); i++) {
            if (!stringList.contains(join.get(i)))
                tmp.add(join.get(i));
        }

        if (tmp.size() > 0){
            stringList.remove("");
            stringList.addAll(tmp);
            String contactList = TextUtils.join(",", stringList);
            setAllRoomIds(contactList);
        }
    }

    public void setAllRoomIds(String join) {
        editor.putString(ROOM_ID, join);
        editor.commit();
    }

    public String[] getRoomId() {
        return prefs.getString(ROOM_ID, "").split(",");
    }

    public void logout() {
        editor.clear();
        editor.commit();

        editor2.clear();
        editor2.commit();
    }

    public String getGCMId() {
        String regid = prefs.getString(PROPERTY_REG_ID, "");
        return regid;
    }

    public void setGCMId(String regid) {
        editor.putString(PROPERTY_REG_ID, regid);
        editor.commit();
    }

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

        String cCode = prefs.getString(COUNTRY_CODE, "27");
        return cCode;
    }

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

    public String getPresence() {
        String s = prefs.getString(PRESENCE, "1");
        return s;
    }

    public String getPrivateSloted() {
        String s = prefs.getString(PRIVATE_CACHE, "");
        return s;
    }

    public String getGroupSloted() {
        String s = prefs.getString(GROUP_CACHE, "");
        return s;
    }

    public void setPresence(String v) {
        editor.putString(PRESENCE, v);
        editor.commit();
    }
}
