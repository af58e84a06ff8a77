/*
 * Shows the other app users who have a last known location and whose phone numbers are in
 * LandingPage.allPhoneNumbersOfMUsers, nearest first, both as a searchable list and as map
 * markers. onCreateView builds the view and calls getLocationUser, which queries QuickBlox
 * locations around the stored last position. Its success callback fills the static peopleList,
 * draws the map through intializeBlank and populateLocation, binds the list adapter and wires the
 * two tabs, in that order. Typing in the search box swaps the list to a filtered adapter. Map
 * markers are tied back to users through two maps keyed by the URI-encoded "lat,lng" text of each
 * marker's position.
 */
package com.quarevex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adapter.PeopleNearbyAdapter;
import com.adapter.PeopleNearbyAdapterSearched;
import com.app.ive.Rounded;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.MapView;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.location.QBLocations;
import com.quickblox.location.model.QBLocation;
import com.quickblox.location.request.QBLocationRequestBuilder;
import com.quickblox.location.request.SortField;
import com.quickblox.location.request.SortOrder;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the search box's TextWatcher, but only afterTextChanged does any work.
 */
public class PeopleNearby extends Fragment implements TextWatcher {
    /**
     * Static, so the inflated view outlives a fragment instance; onCreateView detaches it from its
     * old parent before inflating again.
     */
    static View view;
    FragmentActivity activity;
    private SharePrefs sp;
    ConnectionClass cc;
    static ListView lv;
    /**
     * Query results in distance order; index i here is the id drawMarker receives and the position
     * recorded in searchedIndex.
     */
    public static ArrayList<QBLocation> peopleList = new ArrayList<QBLocation>();
    EditText srchEtx;
    public static PeopleNearbyAdapter adapter;
    public static PeopleNearbyAdapterSearched searchAdapter;
    ServerFunctions server;
    ArrayList<QBLocation> searchList = new ArrayList<QBLocation>();
    /**
     * Parallel to searchList: entry k holds the peopleList index of searchList's entry k.
     */
    ArrayList<Integer> searchedIndex = new ArrayList<Integer>();
    private GoogleMap googleMap;
    ProgressBar progressBar1;
    /**
     * Both maps use the key Uri.encode("lat,lng"), e.g. 12.5 and 77.25 give "12.5%2C77.25". Two
     * users at the same coordinates share one key, so the later one overwrites the earlier.
     */
    HashMap<String, MarkerOptions> markerData = new HashMap<String, MarkerOptions>();
    HashMap<String, String> markerUserId = new HashMap<String, String>();
    /**
     * Reset to one slot before each query and resized to one slot per listed person after a
     * successful one.
     */
    public static String[] locationMap = new String[1];
    private Dialog dialog;
    private TextView video;
    private TextView audio;
    Functions function;
    /**
     * Set by tabButtons from the view passed to it; the click listeners read these static fields,
     * so they act on the last view wired.
     */
    static Button allusersbutton, mapbutton;
    static LinearLayout allusersDiv, mapusersDiv;
    static Animation fadeInLv;
    MapView mapView;
    public Marker ciu;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A view that is still attached to an earlier container cannot be returned for a new
            // one, so it is detached first.
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null)
                    parent.removeView(view);
            }
            // If inflation throws, the empty catch keeps the earlier static view and the lookups
            // below run against it.
            try {
                view = inflater.inflate(R.layout.fragment_peoplenearby, container, false);
            } catch (Exception e) {
            }
            activity = getActivity();
            sp = new SharePrefs(getActivity());
            cc = new ConnectionClass(getActivity());
            server = new ServerFunctions(getActivity());
            lv = (ListView) view.findViewById(R.id.listView1);
            srchEtx = (EditText) view.findViewById(R.id.editText1);
            progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
            srchEtx.addTextChangedListener(this);
            function = new Functions(getActivity());
            // Cleared so entries from an earlier instance are not shown while the new query runs;
            // getLocationUser clears it again.
            peopleList.clear();
            server.getFriends();
            getLocationUser();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    void getLocationUser() {
        try {
            // A missing or non-numeric stored value throws here; the outer catch then hides the
            // spinner and no query is sent.
            final double lat = Double.parseDouble(sp.getLastLatitude());
            final double lng = Double.parseDouble(sp.getLastLongitude());
            // -1 marks an unknown last position
            if (lat == -1 || lng == -1) {
                progressBar1.setVisibility(View.INVISIBLE);
                return;
            }
            peopleList.clear();
            locationMap = new String[1];
            QBLocationRequestBuilder getLocationsBuilder = new QBLocationRequestBuilder();
            // Asks for a single page of at most 100 results, sorted nearest first from the stored
            // position.
            getLocationsBuilder.setPerPage(100);
            getLocationsBuilder.setLastOnly();
            getLocationsBuilder.setHasStatus();
            getLocationsBuilder.setCurrentPosition(lat, lng);
            getLocationsBuilder.setSort(SortField.DISTANCE, SortOrder.ASCENDING);
            QBLocations.getLocations(getLocationsBuilder, new QBEntityCallbackImpl<ArrayList<QBLocation>>() {
                @Override
                public void onSuccess(
                        ArrayList<QBLocation> result,
                        Bundle params) {
                    try {
                        for (int i = 0; i < result.size(); i++) {
                            // The query result keeps its nearest-first order, so peopleList stays
                            // sorted by distance.
                            if (result.get(i).getUserId().intValue() != sp
                                    .getUserid()) {
                                if (LandingPage.allPhoneNumbersOfMUsers
                                        .contains(result.get(i).getUser()
                                                .getPhone())) {
                                    // The status field is reused to carry the computed distance as
                                    // text, e.g. 1.25f is stored as "1.25".
                                    float l = Functions.calculateDistance(lat, lng, result.get(i).getLatitude(), result.get(i).getLongitude());
                                    result.get(i).setStatus(String.valueOf(l));
                                    peopleList.add(result.get(i));
                                    try {
                                        // A picture is downloaded only for a positive file id; a
                                        // missing user or file id is swallowed, so the person is
                                        // still listed.
                                        if (result.get(i)
                                                .getUser().getFileId()
                                                .intValue() > 0) {
                                            ServerFunctions.simplyDownloadFile(result
                                                            .get(i).getUser()
                                                            .getFileId(),
                                                    result.get(i).getUserId());

                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        // Runs after the list is filled, because populateLocation reads peopleList.
                        // It has its own catch, so a map failure still lets the list below be
                        // shown.
                        intializeBlank();
                        locationMap = new String[peopleList.size()];
                        adapter = new PeopleNearbyAdapter(getActivity(), peopleList);
                        lv.setAdapter(adapter);
                        progressBar1.setVisibility(View.INVISIBLE);
                        // The tabs are wired only after data arrives; the performClick at the end
                        // of tabButtons then opens on the list tab.
                        tabButtons(getActivity(), view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                @Override
                public void onError(List<String> errors) {
                    // On failure peopleList stays empty from the clear above and no adapter is
                    // set, so the list keeps whatever adapter it already had.
                    progressBar1.setVisibility(View.INVISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            progressBar1.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    /**
     * An empty query, after trimming, restores the full adapter. Otherwise names are matched
     * case-insensitively by prefix. searchedIndex keeps each match's position in peopleList. Entries
     * without a user or name are skipped by the per-item catch.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Reads the box itself rather than s; both hold the same text at this point.
        String query = srchEtx.getText().toString().trim();
        if (query.equals("")) {
            // adapter is static and set only after a successful query; before the first one it may
            // be null, which leaves the list empty.
            lv.setAdapter(adapter);
        } else {
            searchList.clear();
            searchedIndex.clear();
            for (int i = 0; i < peopleList.size(); i++) {
                try {
                    QBLocation bean = peopleList.get(i);
                    if (bean.getUser().getFullName().toLowerCase()
                            .startsWith(query.toLowerCase())) {
                        searchList.add(bean);
                        searchedIndex.add(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A new adapter is built on every edit and receives searchedIndex alongside the
            // matches.
            searchAdapter = new PeopleNearbyAdapterSearched(getActivity(), searchList, searchedIndex);
            lv.setAdapter(searchAdapter);
        }

    }

    /**
     * Static, so context and view are captured by the listeners. Each listener restyles both
     * buttons and swaps which layout is shown, and the closing performClick selects the list tab
     * first.
     */
    public static void tabButtons(final Context context, final View view) {
        fadeInLv = AnimationUtils.loadAnimation(context, R.anim.fade_in_lv);
        allusersDiv = (LinearLayout) view.findViewById(R.id.allusers);
        mapusersDiv = (LinearLayout) view.findViewById(R.id.mapusers);
        allusersbutton = (Button) view.findViewById(R.id.alluserdiv);
        mapbutton = (Button) view.findViewById(R.id.useronmapdiv);
        allusersbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // List tab: its button takes the focused style, the map layout is hidden and the
                // list layout fades in.
                allusersbutton.setSelected(false);
                mapbutton.setSelected(true);
                mapbutton
                        .setBackgroundResource(R.drawable.button_tab_normalstate_right);
                mapbutton.setTextColor(context.getResources().getColor(
                        R.color.actionbar_color));

                allusersbutton
                        .setBackgroundResource(R.drawable.button_tab_left_focused);
                allusersbutton
                        .setTextColor(Color.parseColor("#f7f7f7"));
                mapusersDiv.setVisibility(View.GONE);
                allusersDiv.startAnimation(fadeInLv);
                allusersDiv.setVisibility(View.VISIBLE);
            }

        });
        mapbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Map tab: the mirror of the list tab, fading the map layout in and hiding the
                // list layout.
                allusersbutton.setSelected(true);
                mapbutton.setSelected(false);
                allusersbutton
                        .setBackgroundResource(R.drawable.button_tab_normalstate_left);
                allusersbutton.setTextColor(context.getResources().getColor(
                        R.color.actionbar_color));

                mapbutton
                        .setBackgroundResource(R.drawable.button_tab_right_focused);
                mapbutton
                        .setTextColor(Color.parseColor("#f7f7f7"));
                allusersDiv.setVisibility(View.GONE);
                mapusersDiv.startAnimation(fadeInLv);
                mapusersDiv.setVisibility(View.VISIBLE);
            }
        });
        allusersbutton.performClick();
    }

    /**
     * Needs the SupportMapFragment with id map in the child fragment manager; if it is absent or
     * getMap() returns null, the catch ends setup before any marker is drawn.
     */
    void intializeBlank() {
        try {
            SupportMapFragment fm = (SupportMapFragment) 
                    getChildFragmentManager().findFragmentById(R.id.map);
            googleMap = fm.getMap();
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Zoom level 13 is applied once the map first finishes loading.
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);
                    googleMap.animateCamera(zoom);
                }
            });
            googleMap
                    .setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker arg0) {
                            // Rebuilds the key drawMarker stored from the clicked marker's
                            // position, so it also resolves the copy added by the marker click
                            // listener below.
                            String latestKey = Uri.encode(arg0.getPosition().latitude + "," + arg0.getPosition().longitude);
                            Functions.showOptions(
                                    getActivity(),
                                    markerUserId.get(latestKey),
                                    markerData.get(latestKey)
                                            .getTitle(), "0", "");
                        }
                    });
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(final Marker arg0) {
                    // Returning true skips the default marker handling; instead a plain copy with
                    // the same icon is added at the same point, the camera is centred there and
                    // the copy's info window is opened. The copy has no title, but getInfoContents
                    // finds the name by position.
                    LatLng ll = new LatLng(arg0.getPosition().latitude, arg0.getPosition().longitude);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(ll);
                    String s2 = Uri.encode(arg0.getPosition().latitude + "," + arg0.getPosition().longitude);
                    BitmapDescriptor icon = markerData.get(s2).getIcon();
                    markerOptions.icon(icon);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(ll));
                    googleMap.addMarker(markerOptions).showInfoWindow();
                    return true;
                }
            });
            // If enabling the location layer throws, the catch skips populateLocation and the info
            // window adapter.
            googleMap.setMyLocationEnabled(true);
            populateLocation();
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker arg0) {
                    // Returning null makes the map draw its default frame with getInfoContents
                    // inside.
                    return null;
                }

                @Override
                public View getInfoContents(Marker arg0) {
                    // If inflation fails, null is returned and the map shows default contents; if
                    // the lookup fails, the inflated view is returned without a name.
                    View v = null;
                    try {
                        v = activity.getLayoutInflater().inflate(
                                R.layout.infowindowlayout, null);
                        TextView name = (TextView) v
                                .findViewById(R.id.customTextView1);
                        String s2 = Uri.encode(arg0.getPosition().latitude
                                + "," + arg0.getPosition().longitude);
                        name.setText(markerData.get(s2).getTitle());
                    } catch (Exception e) {
                    }
                    return v;
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * id indexes peopleList. The marker options and the user id are both stored under the encoded
     * position key that the click listeners use.
     */
    private void drawMarker(LatLng point, String storename, int id) {
        MarkerOptions markerOptions = null;
        // The picture is read from parentDir/profile_pic/<userId>.png, keyed by the same user id
        // passed to simplyDownloadFile; when that file is absent, getIcon uses the default image.
        String path = Functions.parentDir + "profile_pic" + File.separator
                + peopleList.get(id).getUserId() + ".png";
        File f = new File(path);
        markerOptions = new MarkerOptions().position(point).title(storename)
                .icon(getIcon(f, storename));
        String s2 = Uri.encode(point.latitude + "," + point.longitude);
        markerData.put(s2, markerOptions);
        markerUserId.put(s2, String.valueOf(peopleList.get(id).getUserId()));
        googleMap.addMarker(markerOptions);
    }

    /**
     * Decodes the default drawable first and replaces it with the saved picture when the file
     * exists, then scales it to 70 by 70 and rounds it with 10. If the file exists but cannot be
     * decoded, scaling throws and populateLocation's catch stops the remaining markers.
     */
    BitmapDescriptor getIcon(File f, String sname) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.usrimg);
        BitmapDescriptor icon = null;
        if (f.exists()) {
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        }

        icon = BitmapDescriptorFactory.fromBitmap(Rounded.MakeRoundImage(Bitmap.createScaledBitmap(bitmap, 70, 70, false), 10));
        return icon;
    }

    /**
     * Builds the same 70 by 70 rounded icon as getIcon's fallback, from the fragment's own
     * resources.
     */
    BitmapDescriptor getDefault() {
        BitmapDescriptor icon = null;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.usrimg);
        icon = BitmapDescriptorFactory.fromBitmap(Rounded.MakeRoundImage(Bitmap.createScaledBitmap(bitmap, 70, 70, false), 10));
        return icon;
    }

    void populateLocation() {
        try {
            // Removes earlier markers from the map; markerData and markerUserId are updated per
            // key, not cleared.
            googleMap.clear();
            for (int i = 0; i < peopleList.size(); i++) {
                drawMarker(new LatLng(peopleList.get(i).getLatitude(), peopleList.get(i).getLongitude()), peopleList.get(i).getUser().getFullName(), i);
            }
            // Centres on the first entry, which is the nearest, at zoom 10.5 over 1000 ms; with no
            // people get(0) throws and the catch leaves the camera where it is.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(peopleList.get(0).getLatitude(), peopleList.get(0).getLongitude()), 10.5f), 1000, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
