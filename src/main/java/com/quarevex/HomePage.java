/*
 * Shows the home screen's two tabs, one for one-to-one chats and one for group chats, each backed
 * by a list view that it hands to LandingPage's static fields. Creating the view binds those lists
 * to LandingPage's chat adapters. It also starts a one-second timer that marks the home page
 * loaded, refreshes recent listings and deletes queued messages. Tab clicks and onResume both
 * restyle the buttons and swap which list is visible, using LandingPage.isOnetoOne as the shared
 * record of the chosen tab. The progress bar is held statically so hideloader can be called
 * without an instance.
 */
package com.quarevex;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.ConnectionClass;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

public class HomePage extends Fragment implements View.OnClickListener {

    private ImageView menu;

    Button tvOne, tvGroup;
    /**
     * Static, so it outlives any one fragment instance; onCreateView checks it before re-inflating
     * to record in isNull whether a view had already been created.
     */
    public static View view;
    private SharePrefs sp;

   
    private ConnectionClass cc;
    ImageView add_new_group;

    private Animation fadeInLv, fadeOutLv;
    public static String username;

    boolean isNull = true;
    Functions function;
    /**
     * Static so hideloader can reach it without an instance; it points at the progress bar of the
     * most recently inflated view.
     */
    public static ProgressBar pb;
    /**
     * Starts as an empty string, which is non-null, so the first timer run does the refresh. The
     * timer then sets it to null, and later runs skip the refresh unless it is assigned again.
     */
    public static String dialogId = ""; 

    

    private ServerFunctions server;
    static boolean grouploaded;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the inflate below, which overwrites the static view.
        if(view == null) {
			isNull = true;
		} else {
			isNull = false;
		}

        view = inflater.inflate(R.layout.fragment_home, container, false);
		
		
        menu = (ImageView) view.findViewById(R.id.menu);
        tvOne = (Button) view.findViewById(R.id.tvOne);
        tvGroup = (Button) view.findViewById(R.id.tvGroup);
        add_new_group = (ImageView) view.findViewById(R.id.imageView1);
        pb = (ProgressBar) view.findViewById(R.id.progressBar1);

        // Published on LandingPage's static fields so the tab handlers and other code reach this
        // layout's lists; they are replaced on every inflation.
        LandingPage.lv = (ListView) view.findViewById(R.id.listView1);
        LandingPage.lv2 = (ListView) view.findViewById(R.id.listView2);

        fadeInLv = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_lv);
        fadeOutLv = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_lv);
        
        tvOne.setOnClickListener(this);
        tvGroup.setOnClickListener(this);
        
        add_new_group.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {			
				LandingPage.selectFrag(LandingPage.ADD_NEW_GROUP, null);
			}

        });        
        

        server = new ServerFunctions(getActivity());
        function = new Functions(getActivity());
        
        // Bind the listViews to adapters again
        LandingPage.lv2.setAdapter(LandingPage.recentGroupChatAdapter);
        LandingPage.lv.setAdapter(LandingPage.recentPrivateChatAdapter);

        // Fires once on the main thread, one second after creation (1000 ms total, 1000 ms
        // interval); onTick does nothing.
        CountDownTimer timer = new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long paramLong) {

            }

            @SuppressWarnings("static-access")
            @Override
            public void onFinish() {
                // Set before the refresh, so any onResume after this point hides the loader.
                LandingPage.isHomepageLoaded = true;
                try {
                    if (dialogId != null) {
                    	ServerFunctions.refreshRecentListing();
                        try {
                            // Deletion failures are swallowed here so they cannot skip clearing
                            // dialogId below.
                            if (LandingPage.toBeDeleted.size() > 0) {
                                server.deleteMessages(LandingPage.toBeDeleted, true, true);
                            }
                        } catch (Exception e) {
                        }

                    }
                    dialogId = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Repeated after the try so dialogId ends null even when the refresh throws.
                dialogId = null;
            }
        };
        timer.start();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

       // Restores the last chosen tab, since isOnetoOne lives on LandingPage and survives
       // recreation of this fragment.
       selectImplicitly(LandingPage.isOnetoOne);

        // Before the creation timer has fired, the loader stays visible; the timer's onFinish does
        // not hide it.
        if (LandingPage.isHomepageLoaded) {
            hideloader();
        }
    }

    @Override
    public void onClick(View v) {
       
    	// Ignores clicks that arrive while the fragment is detached, when getActivity would return
    	// null.
    	if(isAdded()) {
        	
            if(v.getId() == R.id.tvOne) {
                LandingPage.isOnetoOne = true;
                
                tvGroup.setSelected(false);
                tvOne.setSelected(true);
                
                // When the lang_id string resource is "2", the left and right tab drawables are
                // swapped between the two buttons.
                if(getActivity().getResources().getString(R.string.lang_id).equals("2")) {
                	
                	tvGroup.setBackgroundResource(R.drawable.button_tab_normalstate_left);
                	tvOne.setBackgroundResource(R.drawable.button_tab_right_focused);
                	
                } else {
                	
                	tvGroup.setBackgroundResource(R.drawable.button_tab_normalstate_right);
                	tvOne.setBackgroundResource(R.drawable.button_tab_left_focused);
                	
                }
                
                tvGroup.setTextColor(getResources().getColor(R.color.actionbar_color));
                tvOne.setTextColor(Color.parseColor("#f7f7f7"));

                // The list swap and fade-in run 100 ms after the buttons are restyled; the 50 ms
                // ticks are ignored.
                CountDownTimer tabAnimationTimer = new CountDownTimer(100, 50) {

                    @Override
                    public void onTick(long arg0) {

                    }

                    @Override
                    public void onFinish() {
                      
                        LandingPage.lv.startAnimation(fadeInLv);
                       
                        LandingPage.lv2.setVisibility(View.GONE);
                        LandingPage.lv.setVisibility(View.VISIBLE);
                    }
                };
                tabAnimationTimer.start();

            } else if(v.getId() == R.id.tvGroup) {
            	
                LandingPage.isOnetoOne = false;
                
                tvOne.setSelected(true);
                tvGroup.setSelected(false);
                
                if(getActivity().getResources().getString(R.string.lang_id).equals("2")) {
                	
                	tvOne.setBackgroundResource(R.drawable.button_tab_normalstate_right);
                	tvGroup.setBackgroundResource(R.drawable.button_tab_left_focused);
                	
                } else {
                	
                	tvOne.setBackgroundResource(R.drawable.button_tab_normalstate_left);
                	tvGroup.setBackgroundResource(R.drawable.button_tab_right_focused);
                	
                }
                
                tvOne.setTextColor(getResources().getColor(R.color.actionbar_color));
                tvGroup.setTextColor(Color.parseColor("#f7f7f7"));
                
                CountDownTimer tabAnimationTimer = new CountDownTimer(100, 50) {

                    @Override
                    public void onTick(long arg0) {

                    }

                    @Override
                    public void onFinish() {
                      
                        LandingPage.lv.setVisibility(View.GONE);
                        LandingPage.lv2.setVisibility(View.VISIBLE);
                        LandingPage.lv2.startAnimation(fadeInLv);
                    }
                };
                tabAnimationTimer.start();
            }
        }
    }

    
   
    /**
     * Applies the same button styling and list visibility as the tab clicks, but at once and
     * without the fade. True selects the one-to-one tab and false the group tab.
     */
    void selectImplicitly(boolean type) {

        if (type) {
            LandingPage.isOnetoOne = true;

            tvGroup.setSelected(false);
            tvOne.setSelected(true);

            if(getActivity().getResources().getString(R.string.lang_id).equals("2")) {
            	
            	tvGroup.setBackgroundResource(R.drawable.button_tab_normalstate_left);
            	tvOne.setBackgroundResource(R.drawable.button_tab_right_focused);
            	
            } else {
            	
            	tvGroup.setBackgroundResource(R.drawable.button_tab_normalstate_right);
            	tvOne.setBackgroundResource(R.drawable.button_tab_left_focused);
            	
            }
            
            tvGroup.setTextColor(getResources().getColor(R.color.actionbar_color));
            tvOne.setTextColor(Color.parseColor("#f7f7f7"));

            LandingPage.lv2.setVisibility(View.GONE);
            LandingPage.lv.setVisibility(View.VISIBLE);
           
        } else {
            LandingPage.isOnetoOne = false;
            
            tvOne.setSelected(true);
            tvGroup.setSelected(false);
           
            if(getActivity().getResources().getString(R.string.lang_id).equals("2")) {
            	
            	tvOne.setBackgroundResource(R.drawable.button_tab_normalstate_right);
            	tvGroup.setBackgroundResource(R.drawable.button_tab_left_focused);
            	
            } else {
            	
                tvOne.setBackgroundResource(R.drawable.button_tab_normalstate_left);
            	tvGroup.setBackgroundResource(R.drawable.button_tab_right_focused);
            	
            }

            tvOne.setTextColor(getResources().getColor(R.color.actionbar_color));
            tvGroup.setTextColor(Color.parseColor("#f7f7f7"));

            LandingPage.lv.setVisibility(View.GONE);
            LandingPage.lv2.setVisibility(View.VISIBLE);
           
        }
    }

    /**
     * Any exception, such as pb still being null before the first inflation, is swallowed, so this
     * can be called at any time.
     */
    public static void hideloader() {
    	try {
    		pb.setVisibility(View.INVISIBLE);
    	} catch(Exception e) {
    		
    	}
        
    }

}
