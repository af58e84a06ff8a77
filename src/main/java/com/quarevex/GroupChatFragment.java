/*
 * Runs one group conversation screen: it reads the group's JSON from the fragment arguments, binds
 * ChatService, joins the room, and sends text, location, photo, video and recorded-audio messages.
 * Every outgoing message follows the same path: it is stored locally through
 * Functions.newChatMessage, then sent or uploaded over the shared QBGroupChat, and the list is
 * then redrawn through refreshList. The current group's state lives in static fields (roomid,
 * groupid, groupname, groupChat, chatList, mSendText, frameEmo), so the static helpers can reach
 * it without an instance. Setup runs in a fixed order. onCreateView parses the arguments and fills
 * the statics, a one-second timer then calls intialize to bind the service, and onServiceConnected
 * obtains groupChat before it attaches the click listeners. The same fragment also drives an audio
 * recorder and playback panel, a per-group self-destruct timer, and the emoticon and gift sticker
 * lists read from disk.
 */
package com.quarevex;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.adapter.EmoGiftAdapterGroup;
import com.adapter.GroupChatAdapter;
import com.aviary.android.feather.FeatherActivity;
import com.effects.EffectsFilterActivity;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.model.QBChatMessage;
import com.recording.AudioRecorder;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.mivolia.androidrecording.audio.AudioRecordingThread;
import com.mivolia.androidrecording.visualizer.VisualizerView;
import com.tellenex.ChatService;
import com.tellenex.CheckAndMove;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.tellenex.calling.AudioCallingOutgoing;
import com.tellenex.calling.VideoCallingOutgoing;
import com.tellenex.calling.WalkieTalkieOutgoingGroup;
import com.utils.ConnectionClass;
import com.utils.Constants;
import com.utils.Data_baseActivity;
import com.utils.Functions;
import com.utils.GeneralWheel;
import com.utils.ImageFilePath;
import com.utils.MenuFunction;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;
import com.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields are static, so the static helpers and other classes read the group that was opened
 * last. A second instance overwrites roomid, groupid, chatList and the other statics for every
 * reader.
 */
public class GroupChatFragment extends Fragment implements OnClickListener {
	
	ImageView ximgvwWalky;
	ImageView imgRecord,showfunctions,ximgvwEmailConversation,ximgvwLocation,imgAttach;
	private ImageView imgCall;
	private RelativeLayout    menu_rl_view;
	/**
	 * Taken from the "roomid" argument and joined in onServiceConnected; onDestroy sets it to
	 * "-1". imageLast splits it on "@" and uses the first part as a folder name.
	 */
	public static String roomid;
	public static String groupid;
	public static String groupname;
	public static JSONObject jobj;
    public static ListView lv;
	/**
	 * Backs GroupChatAdapter and is shared by every instance; onCreateView and onDestroy both
	 * clear it.
	 */
	public static ArrayList<JSONObject> chatList  = new ArrayList<JSONObject>() ; 
	public static GroupChatAdapter adapter;
	public static EditText mSendText;
	TextView username;
	private static SharePrefs sp;
	private ImageView msg_call;
	public static ProgressBar pb;
	ServerFunctions server;
	public static Cursor cursor;
	public static QBGroupChatManager groupchatmanager;
	public static QBGroupChat groupChat;
	public static boolean stopExecution = false;
	private Dialog dialog;
	public boolean mServiceBound = false;
	public static ChatService mBoundService =null;
	/**
	 * bgTask schedules its repeating task on this timer, and onDestroy cancels it. A cancelled
	 * Timer rejects any later schedule call, so the field must not be reused after onDestroy.
	 */
	Timer timer = new Timer();	
	public static  boolean isbusy;
	public static  boolean busy=false;
	public static ArrayList<Integer> isfriendidvalues   = new ArrayList<Integer>();
	TimerTask task;
	public static String selectedImagePath;
	private Uri mImageCaptureUri;
	Functions function;
	public static TextView users;
	public static Activity activity;
	public static  int eachWidth;
	private MediaPlayer player = null;
	public static FrameLayout frameEmo;
	private VisualizerView visualizerView;
	private ConnectionClass cc;
	ImageView download;
	LinearLayout emostickerdiv;
	private LinearLayout clockmsg;
	ImageView stickers; 
	private ListView lv1 ,lv2;
	private Button emoButton;
	private Button giftButton;
	
	Animation bottomup , bottomdown;
	
	LinearLayout chat_loader_view;
	public static ImageView cancelemosticker ;
	Chronometer chronoRecording;
	
	private RelativeLayout timerrl;
	private ServiceConn conn;
	private RelativeLayout clock_opt;
	static TextView imgDestruct;
	LinearLayout prs;
	
	LinearLayout chat_bg;
	public RelativeLayout record_bg_inner;
	ImageView imgMail,imagAudio,record,refresh,sendbutton,closerr;
	
	 private AudioRecorder rec;
	 private VisualizerView vv;
	 
	 public ImageButton send;
	View view;
	 
	 private AudioRecordingThread recordingThread;
	 
	 long lastwritten = 0;
	 
	 ImageView imgTranslate;
	 TextView translate_txt;
	 
	
	 /**
	  * Drives the record button: 0 means ready to record, 1 means recording, 2 means a recording
	  * exists and the button toggles playback.
	  */
	 int recordingState = 0;
	 
	 private Animation fadeInLv;

	 private boolean startRecording = true;

	 /**
	  * Four wheel labels: index 0 is the "disable" entry, and indexes 1 to 3 are the ten, twenty
	  * and thirty second entries.
	  */
	 private String[] timings;
	 
	 protected CountDownTimer sendStop ;
	 
	 private GeneralWheel generalWheel;

	 private  ImageView  canceldiv, setlanguage;
	 
	 ImageView imgEmoticons;
	String imgName;
	
	String filename    ; 
	
	public static ArrayList<JSONArray> emoList = new ArrayList<JSONArray>();
	public static ArrayList<JSONArray> giftList = new ArrayList<JSONArray>();
	
	JSONObject jTemp;
	
	int col;
	
	int row;
	/**
	 * Chooses the LandingPage screen that the sticker download button opens; a tab whose list is
	 * empty sets it to EMOTION or VIRTUAL_GIFT.
	 */
	int selectFrag = LandingPage.EMOTION;

	ArrayList<String> isfriend = new ArrayList<String>();
	private String[] lengthStr = new String[2];
	
	
	public GroupChatFragment(){ 
		
	}
	
	
	  @SuppressWarnings("deprecation") @Override 
      public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
    	// FLAG_SECURE makes the platform treat the window as secure, so its content is kept out of
    	// screenshots and off non-secure displays.
    	getActivity().getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);       
    	view = inflater.inflate(R.layout.fragment_group_chat, container, false);
    	// If anything in this block throws, for example a missing "data" argument or a missing
    	// JSON key, the remaining setup is skipped, including the delayed intialize. The calls
    	// after the block still run.
    	try {
    		LandingPage.recentClicked=false;
    		activity = getActivity();
    		try {
    			// Resets LandingPage's beforeHistoryLoaded list and historyLoaded flag before
    			// intialize requests this group's history.
    			LandingPage.beforeHistoryLoaded= new ArrayList<>();
    			LandingPage.beforeHistoryLoaded.clear();
			} catch (Exception e) {}
    		try { 
    			LandingPage.historyLoaded= false; 
    		} catch (Exception e) {}
    		isbusy = false;
    		 
    		server  = new ServerFunctions(getActivity());
    		sp  = new SharePrefs(getActivity());
    		lv = (ListView) view.findViewById(R.id.listView1);
            username = (TextView) view.findViewById(R.id.name);
            frameEmo = (FrameLayout)view.findViewById(R.id.emojicons);
             mSendText = (EditText)  view.findViewById(R.id.editText1);
            showfunctions = (ImageView) view.findViewById(R.id.imgIptions);
            send = (ImageButton) view.findViewById(R.id.xbtnSend);
            imgEmoticons = (ImageView) view.findViewById(R.id.imgEmoticons);
            ximgvwWalky = (ImageView) view.findViewById(R.id.imageView1);
            chat_loader_view = (LinearLayout) view.findViewById(R.id.chat_loader_view);
            imgRecord = (ImageView) view.findViewById(R.id.imageView4);
            users = (TextView) view.findViewById(R.id.users);
            ximgvwLocation = (ImageView) view.findViewById(R.id.imageView3);
            menu_rl_view = (RelativeLayout) view.findViewById(R.id.menu_rl_view);
            msg_call =(ImageView) view.findViewById(R.id.msg_call);
            translate_txt = (TextView) view.findViewById(R.id.translate_txt);
            imgAttach = (ImageView) view.findViewById(R.id.imageView5);
            imgTranslate = (ImageView) view.findViewById(R.id.imageView2);
            imgCall = (ImageView) view.findViewById(R.id.imageView6);
    		clockmsg  = (LinearLayout) view.findViewById(R.id.clockmsg);
            imgDestruct = (TextView) view.findViewById(R.id.imgdestruct);
            clock_opt  = (RelativeLayout) view.findViewById(R.id.clock_opt);
            chat_bg  = (LinearLayout) view.findViewById(R.id.chat_bg);
            record_bg_inner   = (RelativeLayout) view.findViewById(R.id.record_bg_inner);
            record   = (ImageView) view.findViewById(R.id.record);
            refresh   = (ImageView) view.findViewById(R.id.refresh);
            sendbutton   = (ImageView) view.findViewById(R.id.sendbutton);
             prs = (LinearLayout) view.findViewById(R.id.after_stop);
             closerr = (ImageView) view.findViewById(R.id.closerr);
             chronoRecording = (Chronometer) view.findViewById(R.id.chronometer1);
    		vv = (VisualizerView) view.findViewById(R.id.vv);
    		pb = (ProgressBar) view.findViewById(R.id.progressBar1);
    		timerrl = (RelativeLayout) view.findViewById(R.id.clock_opt);
    		setlanguage = (ImageView) view.findViewById(R.id.setlanguage); 
    		canceldiv = (ImageView) view.findViewById(R.id.canceldiv);
            
            
           Bundle bundle  = getArguments();
 	        // The "data" argument must be a JSON string holding name, roomid and dialog_id,
 	        // because getString throws on a missing key. dialog_id becomes groupid, the key used
 	        // for the destruct time, the cached profile and the history request.
 	        jobj = new JSONObject(bundle.getString("data"));
 	         groupname = jobj.getString("name");
 	        roomid = jobj.getString("roomid");
 	         groupid  = jobj.getString("dialog_id");
 	         CheckAndMove.removeGroupNotifications(jobj.toString()); 	        
 	       
 	    	timings  = new String[4];
 	    	timings[0] = getResources().getString(R.string.disable);
 	    	timings[1]= getResources().getString(R.string.ten_seconds);
 	    	timings[2] = getResources().getString(R.string.twenty_seconds);
 	    	timings[3] = getResources().getString(R.string.thirty_seconds);

 	    	// Picks the wheel's starting index to match the stored destruct seconds. A label that
 	    	// is not a plain integer throws inside the try and is skipped, so currentIndex keeps
 	    	// its earlier value, which is 0 on a fresh instance.
 	    	for (int i = 0; i <timings.length; i++) { 
 	    		try {
 	    			int seconds = Integer.parseInt(timings[i]);
 	    			if(sp.getDestructTime(groupid)==seconds) { 
 	    				currentIndex = i; 
 	    			} 
 	    		} catch (Exception e) {}
 	    	}
 	    	
 	    	// The wheel is built inside this fragment's view; onClick later reads its
 	    	// selectedIndex() when the user confirms.
 	    	generalWheel = new GeneralWheel(getActivity(), view, timings,currentIndex);
            users.setSelected(true);
            function = new Functions(getActivity());
            // Hands showfunctions and menu_rl_view to MenuFunction. Several handlers in onClick
            // call showfunctions.performClick() before doing their own work.
            new MenuFunction(getActivity(), showfunctions, menu_rl_view,null);
            msg_call.setVisibility(View.GONE);
			// recipients is filled from the argument only when it is null, so an existing
			// LandingPage value is kept. A missing "userid" key throws and ends the setup block.
			if(LandingPage.recipients==null) 
			{
				if(jobj.getString("userid") != null) LandingPage.recipients = jobj.getString("userid");
			}
			busy = false;
			

			 // Every editor action, not just a send action, is routed to the send button. Before
			 // the service connects, send has no listener, so performClick does nothing.
			 this.mSendText.setOnEditorActionListener(new OnEditorActionListener() {					
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					send.performClick();
					return true;
				}
			});
			 
			 // Path that the playback branch and the sendbutton branch read, and whose parent
			 // directory beginRecording creates. It is fixed once per view creation.
			 filename = StorageUtils.getFileName(true);

			 bottomup = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
			 bottomdown = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
			
				// Empties the shared list left by an earlier instance. On the first visit adapter
				// is still null, and that exception is swallowed.
				try {
					chatList.clear();
				adapter.notifyDataSetChanged();
			} catch (Exception e) {}
				
            
            bottomup =
					AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
			bottomdown = AnimationUtils.loadAnimation(getActivity(),
					R.anim.bottom_down);
			setlanguage.setOnClickListener(this);
			canceldiv.setOnClickListener(this);
			
			// timerrl and clock_opt are the same view. clearAnimation stops any slide still
			// running before the opposite slide starts and the visibility flips.
			clockmsg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					if(timerrl.getVisibility()==View.GONE)
					{
						timerrl.clearAnimation(); 
						timerrl.startAnimation(bottomup); 
						timerrl.setVisibility(View.VISIBLE);
					}
					else 
					{
						timerrl.clearAnimation();
						timerrl.startAnimation(bottomdown); 
						timerrl.setVisibility(View.GONE);
					} 
					 
				} 
			});
			
            this.username.setText(groupname); 
             // Opens the group profile from the group JSON cached in preferences under groupid.
             // The JSON is re-tagged with dialog_id. If the cache is missing or the name is empty,
             // no screen opens.
             username.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					 
					try {
						String s  = sp.getGeneralString(groupid);
				        JSONObject jobj = new JSONObject(s); 
				        jobj.put("dialog_id", groupid);
				        String name = jobj.getString("name");
				        Bundle bundle = new Bundle();
				        bundle.putString("data", jobj.toString());
				         
				        if(!name.equals("")) {
				        	LandingPage.selectFrag(LandingPage.GROUP_PROFILE,bundle);
				        	
				        }
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

            	 
// Delays intialize by one second; the 500 ms ticks do nothing. onFinish runs on the main thread
// and needs the fragment to still be attached, because intialize calls getActivity().
new CountDownTimer(1000, 500) {
				
				@Override
				public void onTick(long arg0) {
					
				}
				
				@Override
				public void onFinish() {
					intialize();
					
				}
			}.start();
			
		} catch (Exception e) { e.printStackTrace(); }
    	
    	// Runs even when the setup block above failed, so the member list and the destruct label
    	// are still computed.
    	try {
			getAllUsers();
			setDestructTime(getActivity());
		} catch (Exception e) { e.printStackTrace(); }
        
        setTranslate();
         
    	return view;
    }

	  @Override
	  public void onResume() {
	  	super.onResume();

	  	// Rebuilds the sticker lists from disk on every resume, so files added while the screen
	  	// was away show up when the user returns.
	  	emoStickerFunction(view);
	  }
	
	/**
	 * Binds through the application context, so the binding is not tied to the activity;
	 * onDestroyView unbinds it. Chat history is requested even when binding throws.
	 */
	public void intialize() {
		
		try {
			Intent it = new Intent(getActivity(),ChatService.class);
			it.setAction("start_chat");
			conn = new ServiceConn();
			// Binding goes through the application context with BIND_AUTO_CREATE, which starts the
			// service if needed. The connection result arrives later in
			// ServiceConn.onServiceConnected.
			getActivity().getApplicationContext().bindService(it, conn,Context.BIND_AUTO_CREATE);
			
			 //ACTIVATION OF EMOTICONS FRAME
			setEmojiconFragment(false); 
	    	
	    	// The adapter is created only here, one second after the view. Until then, calls to
	    	// adapter hit null and are swallowed.
	    	adapter = new GroupChatAdapter(getActivity(), chatList,groupid);
	    	lv.setAdapter(adapter);
		} catch (Exception e) {  
			e.printStackTrace(); 
		}
		server.getChatHistory(groupid, false);
		
	}

	
	/**
	 * Resolves display names for the comma-separated ids in LandingPage.recipients into the users
	 * label. A null recipients value throws and is only logged.
	 */
	public static void setUserName(Context ctx) {
		try {
			String[] recipientIds = LandingPage.recipients.split(",");
			String tmp_name = Functions.getOnlyNameUserDetails(ctx, recipientIds, users);
			users.setText(tmp_name);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Schedules a timer task that deletes expired messages every second.
     */
	void bgTask(){
   		   		
   		 // Each tick launches a fresh AsyncTask, so the deletion work runs off the timer thread.
   		 // If the fragment is detached, getActivity() returns null and the exception is swallowed.
   		 task = new TimerTask() {
			
			@Override
			public void run() {
				 
					try {
						new AsyncTask<Void, Void, Void>() {
							
							@Override
							protected Void doInBackground(Void... arg0) {
								try {
									Functions.deleteExpiredMessages(getActivity(), false);
								} catch (Exception e) { }
								return null;
							}
						}.execute();
					} catch (Exception e) { }
			}
		};

	 // The first run comes after 1000 ms and then repeats every 1000 ms. onServiceConnected calls
	 // bgTask, so every new connection adds another task to the same timer.
	 timer.schedule(task, 1000, 1000);    
		   
   }
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds through the same application context used for binding. If conn was never bound,
        // unbindService throws and the exception is ignored.
        try { getActivity().getApplicationContext().unbindService(conn); } catch (Exception e) {  }
    }
	
    /**
     * Stops the background timer and clears the chat state.
     */
	@Override
    public void onDestroy() {
       
        super.onDestroy();
        try { timer.cancel(); } catch (Exception e) {  }
        
         try { 
			roomid="-1";
		} catch (Exception e) { 
		 		
		}
         
         // Records this group's id in HomePage.dialogId as the fragment goes away.
         HomePage.dialogId =groupid;
        
        
        try {
			chatList.clear();
		// Nulling the shared adapter makes later static refreshes skip it through their catch
		// blocks, instead of updating a destroyed list.
		adapter = null;
	} catch (Exception e) {}
    }
	
	/**
	 * Mirrors the translate preference: the icon is fully opaque with the "on" text when enabled,
	 * and 0.7 alpha with the "off" text when disabled. sp must already be set.
	 */
	void setTranslate(){
		boolean status = sp.getTranslateEnabled();
		if(status)
		{
			imgTranslate.setAlpha(1f);
			translate_txt.setText(getActivity().getResources().getString(R.string.translate_on));
		}
		else
		{
			imgTranslate.setAlpha(0.7f);
			translate_txt.setText(getActivity().getResources().getString(R.string.translate_off));
		}
	}
    /**
     * Puts the emoji picker into the emoticons frame.
     */
    private void setEmojiconFragment(boolean useSystemDefault) {
        // Places the emoji picker into the R.id.emojicons frame. commit() is asynchronous, so the
        // picker appears after the current main-thread work finishes.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.emojicons, EmojiconsFragment.newInstance(useSystemDefault))
                .commit();
    }
    /**
     * Instance fields are initialised before the constructor body runs, so onCreateView sees 0
     * here unless its loop finds a match. The value persists across confirmations of the wheel.
     */
    private int currentIndex = 0;
    @Override
    public void onClick(View arg0)  {
	if(arg0.getId()==R.id.setlanguage)
	{ 
		// The "s" is removed before parsing, so a label such as "10s" becomes 10. A label that
		// still fails to parse leaves destructTime at 0. setDestructTime shows 0 as off.
		currentIndex = generalWheel.selectedIndex();
		String x = "";
		
		int destructTime   = 0;
		try {
			x = timings[
						currentIndex
					];
			x = x.replace("s", "");
			destructTime = Integer.parseInt(x);
		} catch (Exception e) { e.printStackTrace();
			
		}
		// Stored per group. sendMessage and attachmentMessage copy this value into each message's
		// DESTRUCT_NAME property.
		sp.setDestructTime(groupid,
						destructTime
						);
		setDestructTime(getActivity()); 
		// Reuses the canceldiv branch to slide the picker panel away after a value is saved.
		canceldiv.performClick();
		// Rebuilds the wheel so that it opens at the value just chosen the next time it is shown.
		generalWheel = new GeneralWheel(getActivity(), view, timings,currentIndex); 
	}
	else if(arg0.getId()==R.id.canceldiv)
	{
	   setDestructTime(getActivity()); 
	timerrl.clearAnimation();
	timerrl.startAnimation(bottomdown); 
	timerrl.setVisibility(View.GONE);
	}
    
	 
        else if (arg0.getId() == R.id.msg_call) 
        { callingFunction(); }
    	

         else if (arg0.getId() == R.id.imageView2) { 
 			sp.setTranslate();
 			setTranslate();
 			
 		} 

         // This starts a new if-chain, but the view ids are distinct, so at most one branch below
         // runs. A message is sent only when a last known location exists. For example, latitude
         // 12.5 and longitude 77.25 become the properties latitude and longitude plus the stored
         // property "12.5,77.25".
         if (arg0.getId() == R.id.imageView3) {
        	 showfunctions.performClick();
        	 String name[] = new String[2];
         	String value[] = new String[2];
         	name[0] = "latitude";
         	name[1] = "longitude";
         	         	
         		Location location = getLastBestLocation();
         		if (location != null) {
         		value[0] = String.valueOf(location.getLatitude());
             	value[1] = String.valueOf(location.getLongitude());
         		String property = value[0]+","+value[1];
         		
         		sendMessage(getResources().getString(R.string.location_shared), name, value, Data_baseActivity.TYPE_LOCATION, property);	
         		}
         	 
         }
         

        else if (arg0.getId() == R.id.xbtnSend) {
        	

        	String msg = mSendText.getText().toString();
        	// Only the exact empty string is skipped; the text is not trimmed, so whitespace-only
        	// input is still sent.
        	if (!msg.equals("")) {
        		sendMessage(msg, null, null, Data_baseActivity.TYPE_ONLYMSG, "");   
        		mSendText.setText("");
        	}

        }

        else if (arg0.getId() == R.id.imgEmoticons) {
        	

        	if (frameEmo.getVisibility() == View.GONE) frameEmo.setVisibility(View.VISIBLE);
         	   	
        	else frameEmo.setVisibility(View.GONE);
        	
        	}
    

         else if (arg0.getId() == R.id.imageView1) {
        	 showfunctions.performClick();
        	// Starts the group walkie-talkie screen with the member ids other than the current
        	// user, the dialog id, and isgroup set.
        	Intent i = new Intent(getActivity(), WalkieTalkieOutgoingGroup.class); 
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	i.putExtra("opponents", getAllUsers()); 
        	i.putExtra("dialogid",groupid);
        	i.putExtra("isgroup", true);  
        	startActivity(i);  
        	
         }

         else if (arg0.getId() == R.id.audio_call) {
 			// dialog is null until callingFunction or the attachment branch builds one, so this
 			// dismiss is guarded.
 			try { dialog.dismiss(); } catch (Exception e) { }
 			Intent i = new Intent(getActivity(), AudioCallingOutgoing.class);
 			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			i.putExtra("callto", getAllUsers());
 			i.putExtra("callname",groupname);
 			i.putExtra("dialogid",groupid);
 			i.putExtra("isgroup", true);
 			startActivity(i);

         }
 		
         else if (arg0.getId()==R.id.imageView6) {
        	 showfunctions.performClick();
        	 callingFunction();
         }
         else if (arg0.getId() == R.id.video_call) { 
 			try { dialog.dismiss(); } catch (Exception e) { }
 			Intent i = new Intent(getActivity(), VideoCallingOutgoing.class);
 			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			i.putExtra("callto", getAllUsers());
 			i.putExtra("callname",groupname);
 			i.putExtra("dialogid",groupid);
 			i.putExtra("isgroup", true);
 			startActivity(i);
         }

         else if (arg0.getId() == R.id.img) {

 			try { dialog.dismiss(); } catch (Exception e) { }
 			
 			 Intent intent = new Intent();
 		       intent.setType("image/*");

 		intent.setAction(Intent.ACTION_GET_CONTENT);

		
		// On newer SDKs, crop extras asking for 400 by 400 output are added. The result returns as
		// request 666.
		if(Build.VERSION.SDK_INT>=MenuFunction.LOLIPOP)
		{
			 intent.putExtra("crop", "true");
		        intent.putExtra("aspectX", 0);
		        intent.putExtra("aspectY", 0);
		        intent.putExtra("outputX", 400);
		        intent.putExtra("outputY", 400);
			 	
			 
		 }
 				startActivityForResult(Intent.createChooser(intent, "Complete action using"),666);
         }

         else if (arg0.getId() == R.id.pic) {

 			try {
 				dialog.dismiss();
			} catch (Exception e) { }
 			 
        	    // The camera result returns as request 444, where the bitmap is read from the
        	    // "data" extra.
        	    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	    
        	    
				if(Build.VERSION.SDK_INT>=MenuFunction.LOLIPOP)
				{
					 cameraIntent.putExtra("crop", "true");
					 cameraIntent.putExtra("aspectX", 0);
					 cameraIntent.putExtra("aspectY", 0);
				     cameraIntent.putExtra("outputX", 400);
				     cameraIntent.putExtra("outputY", 400);
					 	
					 
				 }
        	    startActivityForResult(cameraIntent, 444);
             
         }

        else if (arg0.getId() == R.id.vid) {

 			try { dialog.dismiss(); } catch (Exception e) { }
        	    
	        	     Intent intent = new Intent();
	        	    intent.setType("video/*");
	        	   
	        	    intent.setAction(Intent.ACTION_GET_CONTENT);
	        	    startActivityForResult(Intent.createChooser(intent,"Complete action using"),777);
        	    

         }

        else if (arg0.getId() == R.id.vidshoot) {

			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_VIDEO_CAPTURE);
			// Recording is limited to 30 seconds and written to Functions.videourl; the result
			// returns as request 555.
			cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Functions.videourl);
			startActivityForResult(cameraIntent, 555);

         }

        else if (arg0.getId() == R.id.imageView5) {
        	
 			showfunctions.performClick();
 			
 			// The four attachment options (img, pic, vid, vidshoot) are wired back to this
 			// onClick, where their branches dismiss the dialog and start the picker or the camera.
 			this.dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
 			dialog.setContentView(R.layout.dialog_select_attachment);
 			dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
 			new MenuFunction(getActivity(), null, null, dialog).showDialogAnimation();
 			
 			TextView img = (TextView) this.dialog.findViewById(R.id.img);
 			TextView imgcam = (TextView) this.dialog.findViewById(R.id.pic);
 			TextView vid = (TextView) this.dialog.findViewById(R.id.vid);
 			TextView vidcam = (TextView) this.dialog.findViewById(R.id.vidshoot);
 			
 			img.setOnClickListener(this);
 			imgcam.setOnClickListener(this);
 			vid.setOnClickListener(this);
 			vidcam.setOnClickListener(this);

         }
        else if(arg0.getId()==R.id.imageView4)
        {
        	showfunctions.performClick();
        	// Opening the panel hides the chat bar and resets to state 0 with the "begin" icon. If
        	// the panel is already open, the refresh branch closes it.
        	if(record_bg_inner.getVisibility()==View.GONE)
        	{
        		chat_bg.setVisibility(View.GONE);
        		record_bg_inner.setVisibility(View.VISIBLE);
        		try {
        			player = null;
				} catch (Exception e) {}
        		closerr.setVisibility(View.VISIBLE);
        		chronoRecording.setText("00:00");
        		recordingState=0;
				prs.setVisibility(View.INVISIBLE);
				record.setImageResource(R.drawable.begin_recording);
        	}
        	else
        	{
        	  refresh.performClick();
        	}
        }
        else if(arg0.getId()==R.id.closerr)
        {
        	// Each player call is guarded separately because player is often null or already
        	// released. The panel then closes without sending.
        	try {
				player.pause();
			} catch (Exception e) {}
        	try {
				player.stop();
			} catch (Exception e) { }
        	try {
				player.release();
			} catch (Exception e) { }
        	try {
        		player = null;
        	chronoRecording.stop();
    		chronoRecording.setText("00:00");
			record.setImageResource(R.drawable.play_recording);
			} catch (Exception e) {}
        	prs.setVisibility(View.INVISIBLE);
        	chat_bg.setVisibility(View.VISIBLE);
    		record_bg_inner.setVisibility(View.GONE);
        }
        else if(arg0.getId()==R.id.record)
        {
        	
        	   // Example trace: the first tap moves 0 to 1 and starts recording and the
        	   // chronometer. The second tap moves 1 to 2, stops recording and shows the
        	   // after-stop row. Later taps toggle playback of filename.
        	   if(recordingState==0)
           	{
           		recordingState=1;
           		Functions.beginChrono(getActivity(), chronoRecording);
           		record.setImageResource(R.drawable.stop);
           		beginRecording();
           	}
           	
           	else if(recordingState==1)
           	{
           		recordingState=2;
           		
           		chronoRecording.stop();
           		chronoRecording.setText("00:00");
           		try {
					stopRecording();
				} catch (Exception e) {}
            
           		prs.setVisibility(View.VISIBLE);
           		
           		// The send button appears one second after recording stops, and the close button
           		// is hidden meanwhile.
           		new CountDownTimer(1000, 500) {
    				
    				@Override
    				public void onTick(long millisUntilFinished) { }
    				
    				@Override
    				public void onFinish() { sendbutton.setVisibility(View.VISIBLE); }
    			}.start();
    			closerr.setVisibility(View.GONE);
           	
           		record.setImageResource(R.drawable.play_recording);
           	 
           	}
           	else if(recordingState==2)
           	{
           		try
           		{ 
           		    // With no player, a new one is created from filename and started.
           		    // MediaPlayer.create returns null on failure, which throws here and is logged
           		    // by the outer catch.
           		    if(player==null)
           		    {
	           			Functions.beginChrono(getActivity(), chronoRecording);
	           		    player = MediaPlayer.create(getActivity(), Uri.parse(filename));
	           		
	           		    player.setLooping(false);
	           		    player.start();
	           		    // On completion the player is released and nulled, so the next tap takes
	           		    // the null branch and plays the file from the start.
	           		    player.setOnCompletionListener(new OnCompletionListener() {
						
	           		    	@Override
	           		    	public void onCompletion(MediaPlayer arg0) { 
								 		
								try { 
									player.pause();
								} catch (Exception e) {
									 	
								}
								try { 
									player.stop();
								} catch (Exception e) {
									 	
								}
								try { 
									player.release();
								} catch (Exception e) {
									 	
								}
								try {
									 
				        		player = null;
				        	chronoRecording.stop();
				    		chronoRecording.setText("00:00");
							record.setImageResource(R.drawable.play_recording);
							} catch (Exception e) {
								 	
							}
	           		    	}
	           		    });
	           		    record.setImageResource(R.drawable.pause);
           		    }
           		    else
           		    {
           		    	// A player that exists but is not playing is replaced by a new instance
           		    	// created from filename.
           		    	if(!player.isPlaying())
           		    	{

           		    		Functions.beginChrono(getActivity(), chronoRecording);
           		    		
	    					player = MediaPlayer.create(getActivity(), Uri.parse(filename));
	    		    		
	    		    		    player.setLooping(false);
	    		    		    player.setOnCompletionListener(new OnCompletionListener() {
								
	    		    		    	@Override
	    		    		    	public void onCompletion(MediaPlayer arg0) { 
										 		
					    				try { 
					    					player.pause();
					    				} catch (Exception e) {
					    					 	
					    				}
					    				try { 
					    					player.stop();
					    				} catch (Exception e) {
					    					 	
					    				}
					    				try { 
					    					player.release();
					    				} catch (Exception e) {
					    					 	
					    				}
					    				try {
					    					 
					        		player = null;
					        	chronoRecording.stop();
					    		chronoRecording.setText("00:00");
								record.setImageResource(R.drawable.play_recording);
								} catch (Exception e) {
									 	
								}
								
								
	    		    		    	}
	    		    		    });
	    		    		    
	    		    		    record.setImageResource(R.drawable.pause);
           		    	}
           		    		
           		    	else
           		    	{
           		    		// Tapping while audio is playing stops and releases the player rather
           		    		// than pausing it, so playback cannot resume from the middle.
           		    		try { 
           		    			player.pause();
           		    		} catch (Exception e) {
           		    			 	
           		    		}
           		    		try { 
           		    			player.stop();
           		    		} catch (Exception e) {
           		    			 	
           		    		}
           		    		try { 
           		    			player.release();
           		    		} catch (Exception e) {
           		    			 	
           		    		}
           		    		try {
           		    			player = null;
								chronoRecording.stop();
								chronoRecording.setText("00:00");
								record.setImageResource(R.drawable.play_recording);
							} catch (Exception e) {
							}
           		    	}
           		    	
           		    }
	           		
           		}catch (Exception e) {
					e.printStackTrace();
				}
           	}
        }
        else if(arg0.getId()==R.id.refresh)
        {
        	  // Stops and releases any player, then closes the recorder panel and shows the chat
        	  // bar again. Each step is guarded because player is often null here.
        	  try { 
   		    			player.pause();
   		    		} catch (Exception e) {
   		    			 	
   		    		}
   		    		try { 
   		    			player.stop();
   		    		} catch (Exception e) {
   		    			 	
   		    		}
   		    		try { 
   		    			player.release();
   		    		} catch (Exception e) {
   		    			 	
   		    		}
        	  try {
    			player = null;
					chronoRecording.stop();
					chronoRecording.setText("00:00");
					record.setImageResource(R.drawable.play_recording);
				} catch (Exception e) {
				}
    		chronoRecording.stop();
    		chronoRecording.setText("00:00");
        	chat_bg.setVisibility(View.VISIBLE);
    		record_bg_inner.setVisibility(View.GONE);
    		prs.setVisibility(View.INVISIBLE);
    		sendbutton.setVisibility(View.GONE);
    	closerr.setVisibility(View.VISIBLE);

        }
        else if(arg0.getId()==R.id.sendbutton)
        {
        	// refresh runs first to release the player and restore the chat bar. The recording is
        	// sent only if the file exists, and closerr then tidies the panel.
        	try {
				
				refresh.performClick();
				
				File f = new File(filename);
				if(f.exists()) 
				{
					
			    	attachmentMessage(getActivity(), Data_baseActivity.TYPE_AUDIO, f.getAbsolutePath(),"audio");
				}
				
				closerr.performClick();
			} catch (Exception e) { e.printStackTrace(); }
        	
        }
        
        } 
     /**
      * Builds the call-type dialog. Its video_call and audio_call entries are handled by this
      * fragment's onClick, which dismisses the dialog and starts the outgoing call screen.
      */
     void callingFunction(){
   	  
    
 		dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
 	dialog.setContentView(R.layout.dialog_select_call);					 
 	dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
 	MenuFunction menu = new MenuFunction(getActivity(), null, null, dialog);
 	menu.showDialogAnimation();
 	TextView video = (TextView) dialog.findViewById(R.id.video_call);
 	TextView audio = (TextView) dialog.findViewById(R.id.audio_call);
 	
 	video.setOnClickListener(this);
 	audio.setOnClickListener(this);
    	  
      }

    /**
     * Returns the comma separated ids of the group members other than the current user.
     */
    static String getAllUsers(){
    	String memberIds = "";
		  try {
			memberIds = TextUtils.join(",", isfriendidvalues);
			// Example: recipients "5,9,12" with the current user id 9 gives "5,12". Ids that are
			// not numeric are logged and dropped. If recipients is null, split throws and the
			// earlier join of isfriendidvalues is returned.
			String ids[] = LandingPage.recipients.split(",");
			ArrayList<String> usr = new ArrayList<String>();
			for(int i=0;i<ids.length;i++)
			{
				try { 
					if(Integer.parseInt(ids[i])!=sp.getUserid()) 
					{ 
						usr.add(ids[i]);
					}
				} catch (Exception e) {  e.printStackTrace(); }
			}
			memberIds= TextUtils.join(",", usr); 
			
		} catch (Exception e) { e.printStackTrace(); }
		  return memberIds ;
    }
    
    void beginRecording(){
    	

    	try {
    		// Creates the folder above filename before recording. A failure here is ignored, and
    		// the recorder starts anyway.
    		new File(filename).getParentFile().mkdirs();
    	} catch (Exception e) {}
    	
    	// A new AudioRecorder is made for each recording and draws its levels into the vv
    	// visualizer. stopRecording depends on rec having been set here.
    	rec = new AudioRecorder(getActivity(), vv);
    	rec.recordStart();
    	
    }
    
    void stopRecording(){
    	rec.recordStop();
    	rec.releaseVisualizer();
        
    }
    
    /**
     * Sends a message to the group chat.
     * @param msg Message of the conversation
     * @param typeOfMessage Message can be of normal text type, or Location and else other attachments.
     * @param property Property stored with the message, e.g. the shared location
     */
    void sendMessage(String msg,String name[],String value[],String typeOfMessage,String property){
		    
    	// Order matters: the emoji frame is hidden and the input cleared first, then the local
    	// record is stored, then the message goes out over groupChat, and finally the list
    	// redraws. If sending fails, the local record remains.
    	try {
    		
    		try {
    			if(frameEmo.getVisibility()==View.VISIBLE) frameEmo.setVisibility(View.GONE);
			} catch (Exception e) { }
    		
    		try {	mSendText.setText("");
			} catch (Exception e) { }
    		 
			QBChatMessage chatMessage = new QBChatMessage();
			chatMessage.setBody(msg);
			
			// name and value must have equal lengths. For plain text both are null, so the loop
			// throws at once, the exception is swallowed, and no extra properties are added.
			try { for(int i = 0;i<name.length;i++){
				chatMessage.setProperty(name[i], value[i]);
			}
				 
			} catch (Exception e) { }

			chatMessage.setSaveToHistory(true);
			chatMessage.setProperty(Data_baseActivity.SENDER_ID,  String.valueOf(sp.getUserid()));
			chatMessage.setProperty(Data_baseActivity.MSGID,chatMessage.getId());
			chatMessage.setProperty("is_group_chat", "1");
			chatMessage.setProperty("roomid",roomid);
			chatMessage.setMarkable(true);
			chatMessage.setProperty("groupid",groupid);
			chatMessage.setProperty("groupname",groupname);
			chatMessage.setProperty("uidval", String.valueOf(sp.getUserid()));
			chatMessage.setProperty("name", sp.getName()); 
			chatMessage.setDateSent(Functions.getTimeStamp());
			 
			chatMessage.setProperty("occupants_ids",LandingPage.recipients);
			 
			// The destruct seconds are read from preferences at send time, so a change made on the
			// wheel affects only later messages.
			chatMessage.setProperty(Data_baseActivity.DESTRUCT_NAME, String.valueOf(sp.getDestructTime(groupid)));
			 
			 
			String memberIds = "";
			try { memberIds = getAllUsers(); } catch (Exception e) { }
			// The local entry reuses the message's own id, date and destruct value, so the stored
			// row matches what is sent.
			Functions.newChatMessage(getActivity(), chatMessage.getId(), msg, String.valueOf(chatMessage.getDateSent()), Data_baseActivity.TYPE_SENT, null,Data_baseActivity.DEL_SENT, typeOfMessage, property, 
					Data_baseActivity.DISP_UNREAD,
					chatMessage.getProperty(Data_baseActivity.DESTRUCT_NAME).toString(), groupid,String.valueOf(sp.getUserid()), 
					sp.getName(), false, memberIds,chatMessage,true,"0");
	
			// groupChat is set only in onServiceConnected. The send and location listeners are
			// attached there too, so these paths reach this call only after a connection.
			groupChat.sendMessage(chatMessage);
			
			refreshList(getActivity());
			
        		
		} catch (NotConnectedException e) { e.printStackTrace(); } catch (XMPPException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
		
    }

   
    
    /**
     * On Acitity's Result : Used to handle result coming from selecting Attachment from Image / Videos
     */
    @SuppressWarnings("static-access")
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 666 gallery image, 444 camera photo, 555 and 777 video, 321 audio, 4545
        // image editor. A cancelled pick gives null data, which throws inside each case and is
        // only logged.
        switch (requestCode) {
	     case 666: {
	    	 try {
 				 
	    		  	Uri selectedImageUri = data.getData();
					selectedImagePath = ImageFilePath.getPath(getActivity(), selectedImageUri);
					 			 
					if (selectedImagePath != null) {
						File f = new File(selectedImagePath);
						if (f.exists()) {
							
							// Below LOLIPOP the picked image first goes through FeatherActivity
							// and comes back as 4545; newer SDKs go straight to finalPhoto.
							if(Build.VERSION.SDK_INT<MenuFunction.LOLIPOP)
							{
								Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
								newIntent.setData(selectedImageUri);
								newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
								newIntent.putExtra("effect-enable-fast-preview", true);
					  	    	startActivityForResult(newIntent, 4545);
							}
				  	    	else
							{
							finalPhoto();
							}
				  	    	
						}
						
						
					} else { Toast.makeText(getActivity(), getResources().getString(R.string.error_selecting_img), 2000).show(); }
				
	    	 } catch (Exception e) { e.printStackTrace(); }
         }
         break;

 		case 321:
 		case 555:
 		case 777: {

 			try {

 				Uri selectedImageUri1 = data.getData();
 				selectedImagePath = ImageFilePath.getPath(getActivity(), selectedImageUri1);
 				
 				if (selectedImagePath != null) {
 					File f = new File(selectedImagePath);
 					if (f.exists()) {
 						// Only request 321 is sent as audio; 555 and 777 are sent as video.
 						if(requestCode!=321)
 					    	attachmentMessage(getActivity(), Data_baseActivity.TYPE_VIDEO, selectedImagePath,"video");
 						
 						else
 					    	attachmentMessage(getActivity(), Data_baseActivity.TYPE_AUDIO, selectedImagePath,"audio");
 						
 						
 					}
 				} else Toast.makeText(getActivity(), getResources().getString(R.string.error_selecting_vid), 2000).show();

 			} catch (Exception e) { e.printStackTrace(); }

 		}
 			break;

         case 444:
 	    	 try {
 	    		 
 	    		// The camera's bitmap is written to temp.png under Functions.parentDir, and that
 	    		// file then follows the same path as a gallery image.
 	    		Functions.photo = (Bitmap) data.getExtras().get("data");
 	    		 function.writeBmpToFile("temp.png", Functions.parentDir);
 		    	    		    				
				File f = new File( Functions.parentDir, "temp.png");
				selectedImagePath = f.getAbsolutePath();
				if (f.exists()) {
 					
					if(Build.VERSION.SDK_INT<MenuFunction.LOLIPOP)
					{
						mImageCaptureUri = Uri.fromFile(f);
			  	    	Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
			  	    	newIntent.setData(mImageCaptureUri);
			  	    	newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
			  	    	newIntent.putExtra("effect-enable-fast-preview", true);
			  	    	startActivityForResult(newIntent, 4545);
					}
					else
					finalPhoto(); 
 				}
					else Toast.makeText(getActivity(), getResources().getString(R.string.error_selecting_img), 2000).show();
						
 				
	    	 } catch (Exception e) { e.printStackTrace(); }
                
         break;
     	case 4545:
     	{
     		
     		try {
     			 
         		// When the editor returns OK but its path cannot be read, the previous path is
         		// restored. A non-OK result also keeps the original image, and finalPhoto runs
         		// either way.
         		String oldimage = selectedImagePath;
         		
         		if(resultCode == Activity.RESULT_OK) {
         				try {
							Uri selectedImageUri = data.getData();
							selectedImagePath = ImageFilePath.getPath(getActivity(), selectedImageUri);
         				} catch (Exception e) { selectedImagePath = oldimage ; }
         		} 
                 finalPhoto();
             } catch (Exception e) { e.printStackTrace(); }
         }
     	break;
	 
		}
        
        // This switch runs after every request code. A result of RESULT_FIRST_USER from any
        // request sends the current photo through imageLast.
        switch (resultCode) {
	        case Activity.RESULT_FIRST_USER:
	            imageLast();
	            break;

	    }
    }
    
    /**
     * Decodes in two passes: the first reads only the bounds, Functions.calculateInSampleSize then
     * picks a sample size for a 400 by 400 target, and the second pass decodes into
     * Functions.photo as RGB_565. Older SDKs send at once; newer ones open EffectsFilterActivity
     * as request 1.
     */
    void finalPhoto(){
    	
   try {
			File f = new File(selectedImagePath);
	    	 if (f.exists()) {
				
				// Names the outgoing file after the current time in milliseconds. imageLast later
				// writes Functions.photo under this name.
				imgName = System.currentTimeMillis() + ".png";
	  				  	    	    	
	  	    	BitmapFactory.Options options = new BitmapFactory.Options();
	 	        options.inJustDecodeBounds = true;
	 	        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
	 	        options.inSampleSize = Functions.calculateInSampleSize(options, 400, 400);
	 	        options.inJustDecodeBounds = false;
	  	    	options.inPreferredConfig = Bitmap.Config.RGB_565; 								
	  	    	options.inDither = true;
	  	    	Functions.photo = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
	  	    	
	  	    	if(Build.VERSION.SDK_INT<MenuFunction.LOLIPOP)
				{
					imageLast(); 
				}
				else
				{
					 Intent intent = new Intent(getActivity(), EffectsFilterActivity.class);
					 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			         
			         startActivityForResult(intent, 1);
				}
	  	    	
				
			} else Toast.makeText(getActivity(), "Error in selecting image.", 2000).show();
	    	 File f1 = new File(mImageCaptureUri.getPath());
				if(f1.exists()) f1.delete();
		} catch (Exception e) { e.printStackTrace(); }
 	    
   
    }
    
    void imageLast(){
    	
    	String temp[] = roomid.split("@");
    	function.writeBmpToFile(imgName, Functions.parentDir + File.separator
					+ temp[0]);
  					    	    		    				
			Constants.uploadProfilePic = true;
			File fVal = new File(Functions.parentDir + File.separator
					+ temp[0], imgName);

			// The written copy, not the picked original, is uploaded as a photo attachment.
			attachmentMessage(getActivity(), Data_baseActivity.TYPE_IMAGE, fVal.getAbsolutePath(),"photo");
    }
    
    /**
     * Attachment Message
     * @param ctx : Context of the Activity
     * @param mimeType : Type of file (IMAGE/VIDEO/AUDIO)
     * @param localFilePath : Path of file to be uploaded
     */
    public static void attachmentMessage(Context ctx,String mimeType,String localFilePath,String typeOfAttachment){

		 // Any text in the input box becomes the attachment's body and local text, and is then
		 // cleared. A path that does not exist does nothing. The steps run in order: local record,
		 // then upload through ServerFunctions with groupChat, then redraw.
		 try {
			selectedImagePath = null;
			if (new File(localFilePath).exists()) {  
				
				try { 
					if (frameEmo.getVisibility() == View.VISIBLE) frameEmo.setVisibility(View.GONE);
				} catch (Exception e) { }
				
				 
				SharePrefs sp = new SharePrefs(ctx);
				ServerFunctions server  = new ServerFunctions(ctx);
				QBChatMessage chatMessage = new QBChatMessage();
				chatMessage.setBody(mSendText.getText().toString());
				chatMessage.setProperty(Data_baseActivity.SENDER_ID,  String.valueOf(sp.getUserid()));
				chatMessage.setProperty(Data_baseActivity.MSGID,chatMessage.getId());
				chatMessage.setDateSent(Functions.getTimeStamp());
				chatMessage.setSaveToHistory(true);
				chatMessage.setMarkable(true);
				chatMessage.setProperty("groupname",groupname);
				chatMessage.setProperty("roomid",roomid);   
				chatMessage.setProperty("occupants_ids",LandingPage.recipients);
				chatMessage.setProperty("groupid",groupid);
				chatMessage.setProperty("uidval", String.valueOf(sp.getUserid()));
				chatMessage.setProperty("name", sp.getName()); 
				chatMessage.setProperty("is_group_chat", "1");
				chatMessage.setProperty(Data_baseActivity.DESTRUCT_NAME, String.valueOf(sp.getDestructTime(groupid)));
				String memberIds = "";
				try { memberIds = getAllUsers(); } catch (Exception e) { }
				 Functions.newChatMessage(ctx, chatMessage.getId(), mSendText.getText().toString(),String.valueOf(chatMessage.getDateSent()),Data_baseActivity.TYPE_SENT, null,Data_baseActivity.DEL_SENT, mimeType, localFilePath, 
						 Data_baseActivity.DISP_UNREAD,
						 chatMessage.getProperty(Data_baseActivity.DESTRUCT_NAME).toString(),groupid,String.valueOf(sp.getUserid()),sp.getName(),false, memberIds,chatMessage,false,"0");
				
				
				try { mSendText.setText("");
				} catch (Exception e) { }
				
				
				
				server.uploadAttachmentGroup(groupid,chatMessage,localFilePath,groupChat,typeOfAttachment);
				
				refreshList(ctx);
				
				
			} 

		} catch (Exception e) { e.printStackTrace(); }

    }
    /**
     * Show on Chat UI Screen
     * Sets the Destruction Time onto the UI Screen of the Chat of the User
     */
    public static void setDestructTime(Activity ctx)
    {
    	// Only 10, 20 and 30 seconds have their own labels; any other stored value, including 0,
    	// shows "off".
    	SharePrefs sp = new SharePrefs(ctx);
    	int currentDistructTime  = sp.getDestructTime(groupid);
    	String dTime = ctx.getResources().getString(R.string.off);
    	if(currentDistructTime==10) dTime = ctx.getResources().getString(R.string.ten_seconds);
    	else if(currentDistructTime==20) dTime = ctx.getResources().getString(R.string.twenty_seconds);
    	else if(currentDistructTime==30) dTime = ctx.getResources().getString(R.string.thirty_seconds);


    	imgDestruct.setText(dTime);
    }
    /**
     * Returns the last known GPS location, falling back to the network provider.
     */
    public Location getLastBestLocation() {
    	Location 	myLocation = null;
    	try {
    		
    			LocationManager  locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE); 
    			// GPS is tried first and the network provider is the fallback. If both have
    			// nothing, or a permission error is caught, null is returned and the location
    			// branch sends nothing.
    			myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

    			if(myLocation==null) myLocation =locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    				
		} catch (Exception e) {   
			e.printStackTrace();
		}
		return myLocation;
		}
    
    @SuppressWarnings("static-access")
	private void emoStickerFunction(View view) {
    	 

	    	try {
	    		
	    		// Both lists are cleared before rebuilding, so repeated resumes don't duplicate
	    		// rows in the shared static lists.
	    		emoList.clear();
	    		giftList.clear();
	    		
				
				try {
		    		File f  = new File(Functions.emotion_dir);
		    		
		    		// A missing folder makes listFiles return null, the loop throws, and the catch
		    		// leaves that list empty so its tab shows the download button.
		    		createList(getListFiles(f),true);
	    		
				} catch(Exception e) {}
				
	    		 
	    		try {
	    		File f  = new File(Functions.gift_dir);
				
				createList(getListFiles(f),false);

				} catch(Exception e) {}
	    		
	    		lv1 = (ListView) view.findViewById(R.id.lv1);
	    		lv2 = (ListView) view.findViewById(R.id.lv2);
	    		emoButton = (Button) view.findViewById(R.id.emobutton);
	    		giftButton = (Button) view.findViewById(R.id.giftbutton);
	    	

	    		stickers = (ImageView) view.findViewById(R.id.stickers);
	    		emostickerdiv = (LinearLayout) view.findViewById(R.id.emostickerdiv);
	    		cancelemosticker = (ImageView) view.findViewById(R.id.cancelemosticker);
	    		download = (ImageView) view.findViewById(R.id.download);
	    		
	    		
	    		// The two adapters wrap the shared static lists: emoticon rows go in lv1 and gift
	    		// rows in lv2.
	    		EmoGiftAdapterGroup adapter = new EmoGiftAdapterGroup(getActivity(), emoList);
	    		lv1.setAdapter(adapter);
	    		
	    		EmoGiftAdapterGroup adapter1 = new EmoGiftAdapterGroup(getActivity(), giftList);
	    		lv2.setAdapter(adapter1);
	    		 
	    		fadeInLv = AnimationUtils.loadAnimation(getActivity(),
	    				R.anim.fade_in_lv);
	    		
	    		stickers.setOnClickListener(new OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View arg0) {
	    				 if(emostickerdiv.getVisibility()==View.VISIBLE)
	    				 { 
	    					 emostickerdiv.startAnimation(bottomdown); 
	    					 emostickerdiv.setVisibility(View.INVISIBLE);
	    				 
	    				}
	    				 else
	    				 {
	    					 emostickerdiv.startAnimation(bottomup); 
	    					 emostickerdiv.setVisibility(View.VISIBLE);
	    				 
	    				}
	    			}
	    		});

	    		cancelemosticker.setOnClickListener(new OnClickListener() {
	    			

	    			@Override
	    			public void onClick(View arg0) { 
	    				emostickerdiv.startAnimation(bottomdown); 
	 					 emostickerdiv.setVisibility(View.INVISIBLE);
	    			}
	    		});
	    		
	    		download.setOnClickListener(new OnClickListener() {
	    			

	    			@Override
	    			public void onClick(View arg0) {
	    				// Opens the download screen for whichever tab last found its list empty.
	    				LandingPage.selectFrag(selectFrag, null);
	    			}
	    		});

	    		emoButton.setOnClickListener(new OnClickListener() {

	    			@Override
	    			public void onClick(View arg0) {
	    				emoButton.setSelected(false);
		    			giftButton.setSelected(true);
		    			giftButton.setBackgroundResource(R.drawable.button_tab_normalstate_right);
	    				giftButton.setTextColor(getResources().getColor(R.color.actionbar_color));
	    				emoButton.setBackgroundResource(R.drawable.button_tab_left_focused);
	    				emoButton.setTextColor(Color.parseColor("#f7f7f7"));
	    				 
                         lv2.setVisibility(View.GONE);
                         // An empty emoticon list hides lv1 and shows download pointing at
                         // EMOTION; otherwise the list fades in.
                         if(emoList.size() > 0)
                         {
						
                        	 lv1.startAnimation(fadeInLv);
	    					 lv1.setVisibility(View.VISIBLE);
	    					 download.setVisibility(View.GONE);
                        	 
                         }
                         else
                         {
                        	 download.setVisibility(View.VISIBLE);
                        	 selectFrag = LandingPage.EMOTION;
                        	 lv1.setVisibility(View.GONE);

                         }
					
	    			}
	    		});

	    		giftButton.setOnClickListener(new OnClickListener() {

	    			@Override
	    			public void onClick(View arg0) {emoButton.setSelected(true);
	    			giftButton.setSelected(false);
	    			emoButton.setBackgroundResource(R.drawable.button_tab_normalstate_left);

	    				emoButton.setTextColor(getResources().getColor(R.color.actionbar_color));
	    				

	    				giftButton.setBackgroundResource(R.drawable.button_tab_right_focused);
	    				giftButton.setTextColor(Color.parseColor("#f7f7f7"));
	    				
	    				lv1.setVisibility(View.GONE);
	    				
	    				// Same as the emoticon tab, but for gifts: an empty list points download
	    				// at VIRTUAL_GIFT.
	    				if(giftList.size() > 0)
	                     {
	    					 
	                     	 lv2.startAnimation(fadeInLv);
	    					 lv2.setVisibility(View.VISIBLE);
	    					 download.setVisibility(View.GONE);
	                     	 
	                     	 
	                     }
	                     else
	                     {
	                    	 download.setVisibility(View.VISIBLE);
	                    	 selectFrag = LandingPage.VIRTUAL_GIFT;
	                    	 lv2.setVisibility(View.GONE);

	                     } 
	    				 
	    			}
	    		});
	    		// Starts on the emoticon tab so that one list, or the download button, is visible
	    		// after every resume.
	    		emoButton.performClick();
			} catch (Exception e) { e.printStackTrace(); }
		}
    /**
     * Walks folders recursively and keeps only .png, .jpg and .gif files, matched without regard
     * to case. A path that is not a readable folder makes listFiles return null and throws to the
     * caller.
     */
    public List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles(); 
        for (File file : files) {
            if (file.isDirectory()) { 
                inFiles.addAll(getListFiles(file)); 
            } else { 
            	String fName = file.getName().toString().toLowerCase();
            	if(fName.endsWith(".png") || fName.endsWith(".jpg") || fName.endsWith(".gif")) inFiles.add(file); 
            }
        }
        return inFiles;
    }
    
    public void createList(List<File> files,boolean type)
    {
    	try {
    		 
    		JSONArray jTemp = new JSONArray();
        	for(int i = 0;i<files.size() ; i++)
        	{  
        		
        		File object  = files.get(i);
        		jTemp.put(object.getAbsolutePath());
        		
        		 
        		// Groups paths into rows of three. With 7 files, i=2 and i=5 close full rows and
        		// i=6 closes a row of one. With 6 files, i=5 closes a full row and the last-item
        		// branch is skipped, so no empty row is added. An empty file list adds nothing.
        		if((i+1)%3==0)
        		{
        			if(type)
        			emoList.add(jTemp);
        			
        			else
        			giftList.add(jTemp);
        			
        			
        			jTemp = new JSONArray();
        		}
        		else if(i == files.size() - 1)
        		{
        			if(type)
        			emoList.add(jTemp);
        			
        			else
        			giftList.add(jTemp);
        			
        		}
        		 
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    @SuppressWarnings("static-access")
	public static void refreshList(Context context) {
		// Redraws this group's rows through Functions.refreshChatlist, using the static groupid;
		// errors are ignored.
		try { Functions.refreshChatlist(context, false,groupid); } catch (Exception e) { }
	}
   
    /**
     * Receives the ChatService binding started by intialize.
     */
    class ServiceConn implements ServiceConnection {

		
		public ServiceConn() {

		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			try {
				// The binder must be ChatService.ServiceBinder. The room is joined, then an
				// existing QBGroupChat for roomid is reused or a new one is created. Only after
				// that are the click listeners attached and the expiry task started.
				ChatService.ServiceBinder b = (ChatService.ServiceBinder) binder;
				mBoundService = b.getService();
				mServiceBound = true;
				 mBoundService.joinGroupChat(roomid); 
				 
				 groupchatmanager = mBoundService.getChatService().getGroupChatManager();
				 groupChat = groupchatmanager.getGroupChat(roomid);
				      
			        if (groupChat == null)
			        { 
			        groupChat = mBoundService.getChatService().getGroupChatManager().createGroupChat(roomid); 
			        }
			      
			             setUserName(getActivity());  
			         send.setOnClickListener(GroupChatFragment.this);
			         imgEmoticons.setOnClickListener(GroupChatFragment.this);
			         ximgvwWalky.setOnClickListener(GroupChatFragment.this);
			         ximgvwLocation.setOnClickListener(GroupChatFragment.this);
			         imgAttach.setOnClickListener(GroupChatFragment.this);
			         imgCall.setOnClickListener(GroupChatFragment.this);
    				imgTranslate.setOnClickListener(GroupChatFragment.this);
    				imgRecord.setOnClickListener(GroupChatFragment.this);
    				record.setOnClickListener(GroupChatFragment.this);
    				refresh.setOnClickListener(GroupChatFragment.this);
    				sendbutton.setOnClickListener(GroupChatFragment.this);
    				closerr.setOnClickListener(GroupChatFragment.this);
			         msg_call.setOnClickListener(GroupChatFragment.this);
			         chat_loader_view.setBackgroundResource(R.drawable.chat);
			         bgTask();
	       
			} catch (Exception e) { 
				// On any failure the listeners stay unattached, so sending and the panels stay
				// inactive while the "unable to connect" notice is shown.
				e.printStackTrace(); 
				function.showUnableToConnect();
			} 

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; mBoundService, groupChat and the listeners keep their last
			// values.
			mServiceBound = false;
		}
	
	}
    
    
   
}
