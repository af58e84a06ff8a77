/*
 * Runs a one-to-one chat screen. It reads the friend's id, name and dialog id from the fragment's
 * "data" argument and binds ChatService one second after the view is built. Only once that binding
 * yields a QBPrivateChat are the send, call, attach, record and other buttons wired up. Text,
 * location and media messages all follow one path: a QBChatMessage is built, stored locally
 * through Functions.newChatMessage, then handed to VerifyandSendingMessage on
 * Constants.MSG_EXECUTOR_TYPE. Many fields are static so other classes can reach the current
 * friendId, dialogId, privateChat, chatList and adapter. Three Timers started in bgTask and
 * cancelled in onDestroy send stop-typing notices, delete expired messages and poll the friend's
 * online status.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import android.widget.Toast;

import com.adapter.ChatAdapter;
import com.adapter.EmoGiftAdapter;
import com.adapter.RecenchatAdapter;
import com.aviary.android.feather.FeatherActivity;
import com.effects.EffectsFilterActivity;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.listeners.QBIsTypingListener;
import com.quickblox.chat.model.QBChatMessage;
import com.recording.AudioRecorder;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.mivolia.androidrecording.audio.AudioRecordingThread;
import com.mivolia.androidrecording.visualizer.VisualizerView;
import com.tellenex.ChatService;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.tellenex.calling.AudioCallingOutgoing;
import com.tellenex.calling.VideoCallingOutgoing;
import com.tellenex.calling.WalkieTalkieOutgoing;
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
import com.utils.VerifyandSendingMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatFragment extends Fragment implements OnClickListener, QBIsTypingListener<QBPrivateChat> {

	View view;

	/**
	 * Id of the friend in the open chat, parsed from the "userid" string of the argument JSON;
	 * onDestroy sets it to -1, so a stale static value never matches a real participant after the
	 * screen closes.
	 */
	public static int friendId;
	/**
	 * Shared with VerifyandSendingMessage through sendMessage and attachmentMessage; it stays null
	 * until ServiceConn.onServiceConnected fetches or creates the chat for friendId.
	 */
	public static QBPrivateChat privateChat;
	public QBPrivateChatManager privateChatManager;
	TextView username;

	private JSONObject jobj;

	private String friendName;

	public static Activity activity;

	public static ListView lv;

	public static EditText mSendText;

	/**
	 * Static dialog id of the open conversation; refreshList, setDestructTime and the per-dialog
	 * destruct-time prefs all key on it.
	 */
	public static String dialogId = null;

	public static ChatService mBoundService = null;

	private static ConnectionClass connectionClass;

	/**
	 * Backing list of the static ChatAdapter; it is cleared when a new view is built and again in
	 * onDestroy.
	 */
	public static ArrayList<JSONObject> chatList = new ArrayList<JSONObject>();

	public static Cursor cursor = null;

	public static ChatAdapter adapter;

	static TextView imgDestruct;
	private ImageView imgCall;

	/**
	 * Set true when the service connection arrives and false on onServiceDisconnected.
	 */
	public boolean mServiceBound = false;

	public static boolean stopExecution = false;

	ImageView showfunctions, // PopUp to show chat options.
			imgAttach, // To open attachment dialog.
			imgEmoticons, // To switch on and off emoticons.
			ximgvwWalky, // to open Walkie Talkie Window.
			ximgvwLocation, imgRecord, // To Record Audio Message
			imgTranslate, stickers;

	public ImageButton send; // To send message.

	ImageView imgMail, ximgvwEmailConversation;
	JSONObject jTemp;
	int securePara;

	static Functions function;
	static ServerFunctions server;
	private static SharePrefs sharePrefs;

	static public TextView statusTxt;

	public static ProgressBar pb;

	public static boolean busy = false;

	Timer timer = new Timer();
	/**
	 * Time in milliseconds of the last text change in mSendText; the one-second timer task
	 * compares against it to decide whether to send a stop-typing notice.
	 */
	long lastwritten = 0;

	public static TextView isTyping;
	public static int eachWidth;
	private VisualizerView visualizerView;

	public static String selectedImagePath;
	private ServiceConn conn;

	private RelativeLayout clock_opt;
	private TextView translate_txt;
	LinearLayout prs;
	ImageView closerr;
	ImageView imagAudio, sendbutton;

	Chronometer chronoRecording;
	private MediaPlayer player;

	private LinearLayout clockmsg;

	/**
	 * Recording panel state driven by the record button: 0 before recording, 1 while recording, 2
	 * once a clip exists and can be played back.
	 */
	int recordingState = 0;
	ImageView refresh, record, msg_call, download;

	LinearLayout chat_bg, chat_barview;
	public RelativeLayout record_bg_inner;
	private boolean startRecording = true;

	private Dialog dialog;
	private VisualizerView vv;
	private AudioRecorder rec;
	protected CountDownTimer sendStop;

	/*
	 * file name for recorder.
	 */
	String filename;
	/**
	 * Holds two strings.
	 */
	private String[] lengthStr = new String[2];

	private RelativeLayout timerrl;
	private RelativeLayout menu_rl_view;

	private ImageView setlanguage;
	private ImageView canceldiv;
	public static FrameLayout frameEmo;
	private GeneralWheel generalWheel;
	/**
	 * Each entry is one row of up to three emoticon file paths, built by createList for the
	 * EmoGiftAdapter behind lv1.
	 */
	public static ArrayList<JSONArray> emoList = new ArrayList<JSONArray>();
	/**
	 * Same row layout as emoList, for the gift images shown in lv2.
	 */
	public static ArrayList<JSONArray> giftList = new ArrayList<JSONArray>();
	private Button emoButton, giftButton;
	private ListView lv1, lv2;
	private Animation fadeInLv;
	public static ImageView cancelemosticker;
	LinearLayout emostickerdiv;
	/**
	 * Which screen the download button opens; the emoticon and gift tab handlers switch it when
	 * their list is empty.
	 */
	int selectFrag = LandingPage.EMOTION;
	Animation bottomup;
	Animation bottomdown;

	public static boolean isbusy = false;
	
	private AudioRecordingThread recordingThread;


	/**
	 * Inflates the chat layout, looks up every view, parses the "data" argument and sets up the
	 * self-destruct wheel, the profile link and the delayed service binding. Any exception inside
	 * the outer try is printed and skips the rest of the setup, but setDestructTime still runs
	 * afterwards and the inflated view is always returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.fragment_chat, container, false);
		try {
			LandingPage.recentClicked = false;
			activity = getActivity();
			try {
				// Gives LandingPage a fresh, empty history buffer for this chat before any history
				// is requested.
				LandingPage.beforeHistoryLoaded = new ArrayList<>();
				LandingPage.beforeHistoryLoaded.clear();
			} catch (Exception e) {
			}
			try {
				LandingPage.historyLoaded = false;
			} catch (Exception e) {
			}
			// Resets the static busy flags, which outlive earlier instances of this fragment.
			isbusy=false;
			server = new ServerFunctions(getActivity());
			sharePrefs = new SharePrefs(getActivity());
			lv = (ListView) view.findViewById(R.id.listView1);

			username = (TextView) view.findViewById(R.id.name);
			frameEmo = (FrameLayout) view.findViewById(R.id.emojicons);
			mSendText = (EditText) view.findViewById(R.id.editText1);
			showfunctions = (ImageView) view.findViewById(R.id.imgIptions);
			send = (ImageButton) view.findViewById(R.id.xbtnSend);
			imgEmoticons = (ImageView) view.findViewById(R.id.imgEmoticons);
			ximgvwWalky = (ImageView) view.findViewById(R.id.imageView1);
			chat_barview = (LinearLayout) view
					.findViewById(R.id.chat_loader_view);
			imgRecord = (ImageView) view.findViewById(R.id.imageView4);
			isTyping = (TextView) view.findViewById(R.id.typing);
			ximgvwLocation = (ImageView) view.findViewById(R.id.imageView3);
			menu_rl_view = (RelativeLayout) view.findViewById(R.id.menu_rl_view);
			pb = (ProgressBar) view.findViewById(R.id.progressBar1);
			statusTxt = (TextView) view.findViewById(R.id.status);
			translate_txt = (TextView) view.findViewById(R.id.translate_txt);

			imgAttach = (ImageView) view.findViewById(R.id.imageView5);
			imgCall = (ImageView) view.findViewById(R.id.imageView6);
			imgTranslate = (ImageView) view.findViewById(R.id.imageView2);
			clockmsg = (LinearLayout) view.findViewById(R.id.clockmsg);
			imgDestruct = (TextView) view.findViewById(R.id.imgdestruct);
			clock_opt = (RelativeLayout) view.findViewById(R.id.clock_opt);

			msg_call = (ImageView) view.findViewById(R.id.msg_call);

			chat_bg = (LinearLayout) view.findViewById(R.id.chat_bg);
			record_bg_inner = (RelativeLayout) view
					.findViewById(R.id.record_bg_inner);
			record = (ImageView) view.findViewById(R.id.record);
			refresh = (ImageView) view.findViewById(R.id.refresh);
			sendbutton = (ImageView) view.findViewById(R.id.sendbutton);
			prs = (LinearLayout) view.findViewById(R.id.after_stop);
			closerr = (ImageView) view.findViewById(R.id.closerr);
			chronoRecording  = (Chronometer) view.findViewById(R.id.chronometer1);
			vv=(VisualizerView) view.findViewById(R.id.vv);
			
			timerrl = (RelativeLayout) view.findViewById(R.id.clock_opt);
			setlanguage = (ImageView) view.findViewById(R.id.setlanguage);
			canceldiv = (ImageView) view.findViewById(R.id.canceldiv);

			Bundle bundle = this.getArguments();
			// The argument must hold a JSON string with "name", "userid" and "dialog_id"; a
			// missing key or a non-numeric userid throws here and ends the setup early through the
			// outer catch.
			jobj = new JSONObject(bundle.getString("data"));
			friendName = jobj.getString("name");
			friendId = Integer.parseInt(jobj.getString("userid"));
			dialogId = jobj.getString("dialog_id");
			// The four wheel labels, in the same order as the wheel's indices; onClick reads
			// timings[currentIndex] to turn the selection back into seconds.
			timings = new String[4];
			timings[0] = getResources().getString(R.string.disable);
			timings[1] = getResources().getString(R.string.ten_seconds);
			timings[2] = getResources().getString(R.string.twenty_seconds);
			timings[3] = getResources().getString(R.string.thirty_seconds);

			// Selects the wheel entry that matches the stored destruct time: each label has every
			// "s" removed and is parsed as an int. A label that does not parse is skipped, so when
			// nothing matches currentIndex stays 0.
			for (int i = 0; i < timings.length; i++) {
				try {
					String s = timings[i].replace("s", "");
					int seconds = Integer.parseInt(s);
					if (sharePrefs.getDestructTime(dialogId) == seconds) {
						currentIndex = i;
					}
				} catch (Exception e) {
				}
			}

			generalWheel = new GeneralWheel(getActivity(), view, timings,
					currentIndex);

			function = new Functions(getActivity());

			new MenuFunction(getActivity(), showfunctions, menu_rl_view, null);

			// Looks up this dialog's row and column in LandingPage.dialogidRowCol; if the dialog
			// is absent, the exception is swallowed and row and col stay 0.
			try {
				List<Integer> tmp = LandingPage.dialogidRowCol.get(dialogId);
				row = tmp.get(0);
				col = tmp.get(1);
			} catch (Exception e) {
			}

			busy = false;
			// Path used by the recording panel; it is taken once per view, and playback in onClick
			// opens this same path.
			filename = StorageUtils.getFileName(true);
			bottomup = AnimationUtils.loadAnimation(getActivity(),R.anim.bottom_up);
			bottomdown = AnimationUtils.loadAnimation(getActivity(),R.anim.bottom_down);
			setlanguage.setOnClickListener(this);
			canceldiv.setOnClickListener(this);
			// Toggles the self-destruct panel. Closing it through this handler refreshes the label
			// from prefs without saving the wheel, so only the setlanguage button stores a new
			// time.
			clockmsg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (timerrl.getVisibility() == View.GONE) {
						timerrl.clearAnimation();
						timerrl.startAnimation(bottomup);
						timerrl.setVisibility(View.VISIBLE);
					} else {
						setDestructTime(getActivity());
						timerrl.clearAnimation();
						timerrl.startAnimation(bottomdown);
						timerrl.setVisibility(View.GONE);
					}
				}
			});

			// The static adapter may still point to an earlier instance or be null; clearing first
			// keeps old messages from showing, and a null adapter just throws into the empty
			// catch.
			try {
				chatList.clear();
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}

			// Any editor action, including the keyboard's Enter, goes through the send button.
			// Until the service connects send has no listener, so the click does nothing.
			mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v,int actionId, KeyEvent event) {
							send.performClick();
							return true;
						}
					});

			username.setText(friendName);
			// Opens the friend's profile from the JSON cached in prefs under the friend id, adding
			// the current dialog id. A missing cache entry throws and is only printed, and an
			// empty name skips navigation.
			username.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String profilesharedPref = sharePrefs.getGeneralString(String.valueOf(friendId));
						
						JSONObject jobj = new JSONObject(profilesharedPref);
						jobj.put("dialog_id", ChatFragment.dialogId);
						String name = jobj.getString("name");
						Bundle bundle = new Bundle();
						bundle.putString("data", jobj.toString());
						if (!name.equals("")) {
							LandingPage.selectFrag(
									LandingPage.PRIVATE_PROFILE, bundle);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Runs intialize once, about one second later, on the main thread; the 500 ms ticks do
			// nothing.
			new CountDownTimer(1000, 500) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					intialize();
				}

			}.start();

			statusTxt.setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}

		setDestructTime(getActivity());

		return view;
	}

	/**
	 * Rebuilds the emoticon and gift panels on every resume, so images added while the screen was
	 * hidden appear.
	 */
	public void onResume() {
		super.onResume();
		emoStickerFunction(view);

	}

	/**
	 * Clears and refills the static emoList and giftList from Functions.emotion_dir and
	 * Functions.gift_dir, binds them to lv1 and lv2 and wires the sticker panel buttons. Ends by
	 * clicking the emoticon tab so that tab is the one shown first.
	 */
	private void emoStickerFunction(View view) {
		try {
			emoList.clear();
			giftList.clear();
			// If the directory is missing, listFiles returns null and the loop throws; the empty
			// catch leaves the list with no rows.
			try {
				File f = new File(Functions.emotion_dir);
				List<File> emoFiles = getListFiles(f);
				createList(emoFiles, true);
			} catch (Exception e) {
			}

			try {
				File f = new File(Functions.gift_dir);
				List<File> giftFiles = getListFiles(f);
				createList(giftFiles, false);
			} catch (Exception e) {
			}

			lv1 = (ListView) view.findViewById(R.id.lv1);
			lv2 = (ListView) view.findViewById(R.id.lv2);
			emoButton = (Button) view.findViewById(R.id.emobutton);
			giftButton = (Button) view.findViewById(R.id.giftbutton);
			stickers = (ImageView) view.findViewById(R.id.stickers);
			emostickerdiv = (LinearLayout) view.findViewById(R.id.emostickerdiv);
			cancelemosticker = (ImageView) view.findViewById(R.id.cancelemosticker);
			download = (ImageView) view.findViewById(R.id.download);

			EmoGiftAdapter adapter = new EmoGiftAdapter(getActivity(), emoList);
			lv1.setAdapter(adapter);
			
			EmoGiftAdapter adapter2 = new EmoGiftAdapter(getActivity(), giftList);
			lv2.setAdapter(adapter2);
			
			fadeInLv = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in_lv);
			
			stickers.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (emostickerdiv.getVisibility() == View.VISIBLE) {
						emostickerdiv.startAnimation(bottomdown);
						emostickerdiv.setVisibility(View.INVISIBLE);
					} else {
						emostickerdiv.startAnimation(bottomup);
						emostickerdiv.setVisibility(View.VISIBLE);
					}
				}
			});
			
			cancelemosticker.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					emostickerdiv.startAnimation(bottomdown);
					emostickerdiv.setVisibility(View.INVISIBLE);
				}
			});
			
			download.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LandingPage.selectFrag(selectFrag,null);
				}
			});
			
			// Shows the emoticon list with a fade when it has rows; otherwise hides it, shows the
			// download button and points selectFrag at LandingPage.EMOTION.
			emoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					emoButton.setSelected(false);
					giftButton.setSelected(true);	
					
					giftButton.setBackgroundResource(R.drawable.button_tab_normalstate_right);
					giftButton.setTextColor(getResources().getColor(R.color.actionbar_color));
					emoButton.setBackgroundResource(R.drawable.button_tab_left_focused);
					emoButton.setTextColor(Color.parseColor("#f7f7f7"));
					
					lv2.setVisibility(View.GONE);
					if(emoList.size() > 0){
						lv1.startAnimation(fadeInLv);
						lv1.setVisibility(View.VISIBLE);
						download.setVisibility(View.GONE);
					}else{
						download.setVisibility(View.VISIBLE);
						selectFrag = LandingPage.EMOTION;
						lv1.setVisibility(View.GONE);
					}
				}

			});

			// Same switch for the gift tab, pointing an empty list's download button at
			// LandingPage.VIRTUAL_GIFT.
			giftButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					emoButton.setSelected(true);
					giftButton.setSelected(false);
					
					emoButton.setBackgroundResource(R.drawable.button_tab_normalstate_left);
					emoButton.setTextColor(getResources().getColor(R.color.actionbar_color));
					giftButton.setBackgroundResource(R.drawable.button_tab_right_focused);
					giftButton.setTextColor(Color.parseColor("#f7f7f7"));
					
					lv1.setVisibility(View.GONE);
					
					if(giftList.size() > 0){
						lv2.startAnimation(fadeInLv);
						lv2.setVisibility(View.VISIBLE);
						download.setVisibility(View.GONE);
					}else{
						download.setVisibility(View.VISIBLE);
						selectFrag = LandingPage.VIRTUAL_GIFT;
						lv2.setVisibility(View.GONE);
					}
					
				}
			});
			emoButton.performClick();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called once from the delayed timer in onCreateView. It starts the service binding, installs
	 * the emoji picker, attaches a new ChatAdapter to the static chatList, then checks the block
	 * state and requests this dialog's history. The last two steps run even when the try block
	 * fails.
	 */
	public void intialize() {
		try {

			// Binds through the application context, so the binding is not tied to this fragment's
			// activity; onDestroyView unbinds it.
			Intent intent = new Intent(getActivity(), ChatService.class);
			// The "start_chat" action travels with the bind intent to ChatService; the connection
			// is kept in conn so onDestroyView can unbind the same object.
			intent.setAction("start_chat");
			conn = new ServiceConn();
			getActivity().getApplicationContext().bindService(intent, conn,
					Context.BIND_AUTO_CREATE);

			setEmojiconFragment(false);

			adapter = new ChatAdapter(getActivity(), chatList, dialogId);
			lv.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		RecenchatAdapter.verifyBlocked(getActivity(), String.valueOf(friendId));
		server.getChatHistory(dialogId, true);
	}

	/**
	 * Shows translation as on with a fully opaque icon and as off with alpha 0.7, using whatever
	 * flag sharePrefs currently holds; it reads and does not toggle.
	 */
	void setTranslate() {
		boolean status = sharePrefs.getTranslateEnabled();
		if (status) {
			imgTranslate.setAlpha(1f);
			translate_txt.setText(getActivity().getResources().getString(
					R.string.translate_on));
		} else {
			imgTranslate.setAlpha(0.7f);
			translate_txt.setText(getActivity().getResources().getString(
					R.string.translate_off));
		}
	}

	/**
	 * Releases the binding made in intialize. If the view is destroyed before the delayed bind
	 * ever ran, conn is null, and the resulting exception is ignored.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			getActivity().getApplicationContext().unbindService(conn);
		} catch (Exception e) {
		}
	}

	/**
	 * Cancels all three Timers. A cancelled Timer takes no new tasks, but each instance creates
	 * its own timers in field initialisers, so a new fragment starts fresh.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			timer.cancel();
			timer2.cancel();
			timer3.cancel();
		} catch (Exception e) {
		}
		try {
			// -1 marks that no private chat is open, so the typing callbacks and other users of
			// the static id stop matching.
			friendId = -1;
		} catch (Exception e) {
		}
		// Passes the closing dialog id to HomePage.dialogId.
		HomePage.dialogId = dialogId;
		try {
			chatList.clear();
			adapter = null;
		} catch (Exception e) {
		}

	}

	/**
	 * Puts a new EmojiconsFragment into the R.id.emojicons frame; false asks the library for its
	 * own emoji set rather than the system default.
	 */
	private void setEmojiconFragment(boolean useSystemDefault) {
		getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.emojicons,
						EmojiconsFragment.newInstance(useSystemDefault))
				.commit();
	}

	/**
	 * Labels for the self-destruct wheel, filled in onCreateView.
	 */
	String[] timings;
	/**
	 * Column of this dialog in LandingPage.dialogidRowCol; stays 0 when the dialog has no entry.
	 */
	int col;
	/**
	 * Row of this dialog in LandingPage.dialogidRowCol; stays 0 when the dialog has no entry.
	 */
	int row;

	/**
	 * Single click handler for the chat bar, both popup dialogs and the recording panel,
	 * dispatched on view id. The first if/else pair handles the self-destruct panel and a separate
	 * if handles msg_call, so those clicks also fall through to the long chain below, where no id
	 * matches.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.setlanguage) {
			// Stores the wheel's choice: the chosen label, with every "s" removed, is parsed as
			// seconds. A label that doesn't parse stores 0. The panel is then closed via
			// canceldiv, and the wheel is rebuilt at the new index.
			currentIndex = generalWheel.selectedIndex();
			int destructTime = 0;
			try {
				String x = timings[currentIndex].replace("s", "");
				destructTime = Integer.parseInt(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sharePrefs.setDestructTime(dialogId, destructTime);
			setDestructTime(getActivity());
			canceldiv.performClick();

			// reset wheel.
			generalWheel = new GeneralWheel(getActivity(), view, timings,
					currentIndex);

		} else if (v.getId() == R.id.canceldiv) {
			setDestructTime(getActivity());
			timerrl.clearAnimation();
			timerrl.startAnimation(bottomdown);
			timerrl.setVisibility(View.GONE);
		}
		
		// Call dialog.
		if (v.getId() == R.id.msg_call) {
			callingFunction();
		}

		// Share Location.
		if (v.getId() == R.id.imageView3) {

			// Closes the options menu first; it is already closed when no location is known and
			// the handler returns early.
			showfunctions.performClick();

			String[] name = new String[2];
			String[] value = new String[2];

			name[0] = "latitude";
			name[1] = "longitude";

			Location location = getLastBestLocation();
			// No known location to share.
			if (location == null) {
				return;
			}
			value[0] = String.valueOf(location.getLatitude());
			value[1] = String.valueOf(location.getLongitude());

			// Copy of the coordinates kept with the local record as its property; e.g. latitude
			// 12.5 and longitude 77.25 give "12.5,77.25". The same two values also travel as
			// latitude and longitude message properties.
			String property = value[0] + "," + value[1];

			sendMessage(getResources().getString(R.string.location_shared),
					name, value, Data_baseActivity.TYPE_LOCATION, property);

		} else if (v.getId() == R.id.xbtnSend) {// Send message.
			String msg = mSendText.getText().toString();
			// An empty field sends nothing, so repeated taps on an empty box are no-ops.
			if (!msg.equals("")) {
				sendMessage(msg, null, null, Data_baseActivity.TYPE_ONLYMSG, "");
				mSendText.setText("");
			}

		} else if (v.getId() == R.id.imgEmoticons) {// Open Pop up of emoticons.
			if (frameEmo.getVisibility() == View.GONE) {
				frameEmo.setVisibility(View.VISIBLE);
			} else {
				frameEmo.setVisibility(View.GONE);
			}

		} else if (v.getId() == R.id.imageView1) { // Walkie Talkie
			showfunctions.performClick();
			Intent intent = new Intent(getActivity(), WalkieTalkieOutgoing.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("opponents", String.valueOf(friendId));
			intent.putExtra("dialogid", dialogId);
			intent.putExtra("isgroup", false);
			startActivity(intent);

		} else if (v.getId() == R.id.imageView2) { // Set Translate.
			sharePrefs.setTranslate();
			setTranslate();

		} else if (v.getId() == R.id.audio_call) { // Audio call.
			// dialog holds whichever popup was built last, from callingFunction or the attachment
			// menu; it is dismissed before leaving the screen, and a null dialog is ignored.
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			Intent intent = new Intent(getActivity(), AudioCallingOutgoing.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("callto", String.valueOf(friendId));
			intent.putExtra("callname", friendName);
			intent.putExtra("dialogid", dialogId);
			intent.putExtra("isgroup", false);
			startActivity(intent);

		} else if (v.getId() == R.id.video_call) { // Video call.
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			Intent intent = new Intent(getActivity(), VideoCallingOutgoing.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("callto", String.valueOf(friendId));
			intent.putExtra("callname", friendName);
			intent.putExtra("dialogid", dialogId);
			intent.putExtra("isgroup", false);
			startActivity(intent);

		} else if (v.getId() == R.id.img) {// Open Gallery
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			// Request 666 leads to onActivityResult's gallery branch. On LOLIPOP and above the
			// picker also gets crop extras asking for a 400 by 400 result.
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
					Intent.createChooser(intent, "Complete action using"), 666);

		} else if (v.getId() == R.id.pic) {// Open Camera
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
			// Request 444: the camera returns a bitmap in the "data" extra, which onActivityResult
			// writes to temp.png.
			startActivityForResult(intent, 444);

		} else if (v.getId() == R.id.vid) {// Open Video
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			Intent intent = new Intent();
			intent.setType("video/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Request 777: the chosen video is resolved to a file path and sent as a video
			// attachment.
			startActivityForResult(Intent.createChooser(intent, "Complete action using"), 777);

		} else if (v.getId() == R.id.vidshoot) {// Shoot Video.
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// Limits the clip to 30 seconds; request 555 shares the video branch of
			// onActivityResult.
			cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Functions.videourl);
			startActivityForResult(cameraIntent, 555);

		} else if (v.getId() == R.id.imageView5) { // Open Dialog for
													// attachments.
			showfunctions.performClick();
			// Builds the attachment popup; its four entries register this fragment as their
			// listener, so their clicks come back through the branches above, which dismiss it.
			dialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialog_select_attachment);
			dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
			new MenuFunction(getActivity(), null, null, dialog).showDialogAnimation();
			
			TextView img = (TextView) dialog.findViewById(R.id.img);
			TextView imgcam = (TextView) dialog.findViewById(R.id.pic);
			TextView vid = (TextView) dialog.findViewById(R.id.vid);
			TextView vidcam = (TextView) dialog.findViewById(R.id.vidshoot);
			img.setOnClickListener(this);
			imgcam.setOnClickListener(this);
			vid.setOnClickListener(this);
			vidcam.setOnClickListener(this);

		} else if (v.getId() == R.id.imageView6) { // Call
			showfunctions.performClick();
			callingFunction();

		} else if (v.getId() == R.id.imageView4) { // Audio Record
			showfunctions.performClick();
			// Swaps the chat bar for a reset recording panel on the first press; pressing again
			// while the panel is open closes it through the refresh handler.
			if (record_bg_inner.getVisibility() == View.GONE) {
				chat_bg.setVisibility(View.GONE);
				record_bg_inner.setVisibility(View.VISIBLE);
				try {
					player = null;
				} catch (Exception e) {
				}
				closerr.setVisibility(View.VISIBLE);
				chronoRecording.setText("00:00");
				recordingState = 0;
				prs.setVisibility(View.INVISIBLE);
				record.setImageResource(R.drawable.begin_recording);
			} else {
				refresh.performClick();
			}
		} else if (v.getId() == R.id.closerr) { // close recording

			// Each player call is guarded on its own, so a null or already released player cannot
			// keep the panel from closing.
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
			prs.setVisibility(View.INVISIBLE);
			chat_bg.setVisibility(View.VISIBLE);
			record_bg_inner.setVisibility(View.GONE);

		} else if (v.getId() == R.id.record) { // record

			// First press starts the chronometer and the recorder and shows the stop icon.
			if (recordingState == 0) {
				recordingState = 1;
				Functions.beginChrono(getActivity(), chronoRecording);

				record.setImageResource(R.drawable.stop);

				beginRecording();
			} else if (recordingState == 1) {

				// Second press stops recording, reveals the post-recording controls and shows the
				// send button one second later.
				recordingState = 2;
				chronoRecording.stop();
				chronoRecording.setText("00:00");

				try {
					stopRecording();
				} catch (Exception e) {
				}
				
				prs.setVisibility(View.VISIBLE);
				
				new CountDownTimer(1000, 500) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						sendbutton.setVisibility(View.VISIBLE);
					}

				}.start();

				closerr.setVisibility(View.GONE);

				record.setImageResource(R.drawable.play_recording);

			} else if (recordingState == 2) {

				// From state 2 the button plays the clip. With no player it creates one on
				// filename, starts it and shows the pause icon; on completion the listener
				// releases the player and resets the timer and icon.
				try {

					if (player == null) {

						Functions.beginChrono(getActivity(), chronoRecording);

						player = MediaPlayer.create(getActivity(), Uri.parse(filename));
						player.setLooping(false);
						player.start();
						player.setOnCompletionListener(new OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {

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
						return;
					}
					// A player that exists but is not playing is replaced by a new one on
					// filename, and the handler returns.
					if (!player.isPlaying()) {

						Functions.beginChrono(getActivity(), chronoRecording);
						player = MediaPlayer.create(getActivity(), Uri.parse(filename));
						
						player.setLooping(false);
						player.setOnCompletionListener(new OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {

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
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				// Reached only while a player is playing: playback stops, the player is released
				// and the display goes back to the play icon.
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

		} else if (v.getId() == R.id.refresh) {

			// Resets the panel to its pre-send look: it stops and drops any player, zeroes the
			// chronometer, shows the chat bar again and hides the send button and post-recording
			// controls.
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

		} else if (v.getId() == R.id.sendbutton) {

			// Closes the panel state first, sends the recording at filename as an audio attachment
			// only if the file exists, then shows the chat bar through closerr.
			try {
				refresh.performClick();
				File f = new File(filename);
				if (f.exists()) {

					attachmentMessage(getActivity(),Data_baseActivity.TYPE_AUDIO, f.getAbsolutePath(), "audio");

				}
				closerr.performClick();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/*
	 * Call dialog.
	 */
	void callingFunction() {
		// Builds the call-type popup; its audio and video entries route back to onClick, which
		// dismisses it and starts the matching outgoing call activity.
		dialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar);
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
	 * Creates filename's parent folders, then starts a new AudioRecorder with the visualizer view
	 * vv; stopRecording must be called on this same rec.
	 */
	void beginRecording() {
		try {
			new File(filename).getParentFile().mkdirs();
		} catch (Exception e) {
		}
		rec = new AudioRecorder(getActivity(), vv);
		rec.recordStart();
	}

	/**
	 * Assumes beginRecording ran; with rec still null this throws, and the caller in onClick
	 * catches it.
	 */
	void stopRecording() {
		rec.recordStop();
		rec.releaseVisualizer();
	}

	/**
	 * Dispatches returns from the pickers, camera and editors by request code. After that switch,
	 * whatever the request code, a result code of RESULT_FIRST_USER runs imageLast, which writes
	 * Functions.photo and sends it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// Request 321 is sent as audio; 555 and 777 as video. A null path shows an error toast,
		// and a path whose file does not exist is dropped silently.
		case 321: // audio.
		case 555: // video shoot
		case 777: // video
			try {
				// data is null when the user backs out; the resulting exception is printed and
				// nothing is sent.
				Uri selectedImageUri1 = data.getData();
				selectedImagePath = ImageFilePath.getPath(getActivity(),selectedImageUri1);

				if (selectedImagePath != null) {
					File f = new File(selectedImagePath);
					if (f.exists()) {

						if(requestCode != 321){
							attachmentMessage(getActivity(),Data_baseActivity.TYPE_VIDEO, selectedImagePath, "video");
						}else{
							attachmentMessage(getActivity(),Data_baseActivity.TYPE_AUDIO, selectedImagePath, "audio");
						}
					}
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.error_selecting_vid),2000).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 666:// Gallery
			try {
				Uri selectedImageUri1 = data.getData();
				selectedImagePath = ImageFilePath.getPath(getActivity(),selectedImageUri1);

				if (selectedImagePath != null) {
					File f = new File(selectedImagePath);
					if (f.exists()) {
						// Gallery
						if (Build.VERSION.SDK_INT >= MenuFunction.LOLIPOP) {
							finalPhoto();

						} else {
							Intent newIntent = new Intent(getActivity(),FeatherActivity.class);
							newIntent.setData(selectedImageUri1);
							newIntent.putExtra("API_KEY","YOUR_AVIARY_API_KEY");
							newIntent.putExtra("effect-enable-fast-preview",true);
							startActivityForResult(newIntent,4545);
						}
					}
				} else {
					Toast.makeText(getActivity(),getResources().getString(R.string.error_selecting_img), 2000).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 4545:

			try {

				// Keeps the path from before the editor: on RESULT_OK the edited image's path
				// replaces it, a failure restores it, and any other result keeps the original
				// image.
				String old = selectedImagePath;
				try {
					if (resultCode == Activity.RESULT_OK) {
						Uri imageUri = data.getData();
						selectedImagePath = ImageFilePath.getPath(getActivity(), imageUri);
					}
				} catch (Exception e) {
					selectedImagePath = old;
				}

				finalPhoto();

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 444: // Photo Shoot

			try {

				// The camera's thumbnail bitmap is written to parentDir/temp.png so both SDK paths
				// can work from a file.
				Functions.photo = (Bitmap) data.getExtras().get("data");
				function.writeBmpToFile("temp.png", Functions.parentDir);

				File f = new File(Functions.parentDir, "temp.png");
				selectedImagePath = f.getAbsolutePath();
				if (f.exists()) {

					if (Build.VERSION.SDK_INT >= MenuFunction.LOLIPOP) {
						finalPhoto();
					} else {

						// Only this branch sets mImageCaptureUri, which finalPhoto later uses to
						// delete the temporary file.
						mImageCaptureUri = Uri.fromFile(f);
						Intent newIntent = new Intent(getActivity(),FeatherActivity.class);
						newIntent.setData(mImageCaptureUri);
						newIntent.putExtra("API_KEY","YOUR_AVIARY_API_KEY");
						newIntent.putExtra("effect-enable-fast-preview",true);
						startActivityForResult(newIntent,4545);
					}

				} else {
					Toast.makeText(getActivity(),getResources().getString(R.string.error_selecting_img), 2000).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		switch (resultCode) {
		case Activity.RESULT_FIRST_USER:
			imageLast();
			break;
		default:
			break;
		}
	}

	/**
	 * Uri of the camera's temp.png, used by finalPhoto for cleanup.
	 */
	private Uri mImageCaptureUri;

	/*
	 * This Method will helps to Open Effects Activity to apply fitlers on Image.
	 */
	void finalPhoto() {
		// Downscales selectedImagePath into Functions.photo and names the outgoing file
		// "<millis>_<friendId>.png" in imgName. Below LOLIPOP it sends the image at once through
		// imageLast; otherwise it opens EffectsFilterActivity with request 1. A missing file only
		// shows a toast and returns before cleanup.
		try {

			File localFile = new File(selectedImagePath);
			if (localFile.exists()) {
				imgName = System.currentTimeMillis() + "_" + friendId + ".png";

				BitmapFactory.Options options = new BitmapFactory.Options();

				// The first decode reads only the image size; calculateInSampleSize then picks a
				// subsampling factor against 400 by 400, and the second decode loads the pixels as
				// RGB_565 to halve memory against ARGB_8888.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
				options.inSampleSize = Functions.calculateInSampleSize(options, 400, 400);
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inDither = true;
				Functions.photo = BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);

				if (Build.VERSION.SDK_INT < MenuFunction.LOLIPOP) {
					imageLast();
				} else {
					Intent intent = new Intent(getActivity(),EffectsFilterActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 1);
				}

			} else {
				Toast.makeText(getActivity(), "Error in selecting image.", 2000).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			// Removes the camera temp file once decoded; when mImageCaptureUri was never set, the
			// exception is ignored.
			File f = new File(mImageCaptureUri.getPath());
			if (f.exists()) {
				f.delete();

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Set by finalPhoto and read by imageLast, so imageLast needs a finalPhoto call first.
	 */
	String imgName;

	/**
	 * Writes Functions.photo into a per-friend folder, parentDir/<friendId>/<imgName>, raises
	 * Constants.uploadProfilePic and sends that file as an image attachment.
	 */
	void imageLast() {

		function.writeBmpToFile(imgName, Functions.parentDir + File.separator + friendId);
		Constants.uploadProfilePic = true;
		String localFilePath = Functions.parentDir + File.separator + friendId + File.separator + imgName;
		attachmentMessage(getActivity(), Data_baseActivity.TYPE_IMAGE,localFilePath, "photo");
		selectedImagePath = null;

	}

	/**
	 * Builds and sends one message. name and value are parallel arrays of extra properties; for
	 * plain text both are null, and the resulting exception in the property loop is swallowed, so
	 * no extras are set.
	 */
	void sendMessage(String msg, String[] name, String[] value, String mType, String property) {
		try {
			// Checking and updating UI.
			try {
				if (frameEmo.getVisibility() == View.VISIBLE) {
					frameEmo.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
			try {
				mSendText.setText("");
			} catch (Exception e) {
			}

			QBChatMessage chatMessage = new QBChatMessage();

			chatMessage.setRecipientId(friendId); // here is necessary to
												// specify recipient's user id!

			chatMessage.setBody(msg);
			chatMessage.setMarkable(true);
			try {
				for (int i = 0; i < name.length; i++) {
					chatMessage.setProperty(name[i], value[i]);
				}
			} catch (Exception e) {
			}
			chatMessage.setDialogId(dialogId);
			// The message's own id is copied into MSGID so the local row and the delivered message
			// share one id.
			chatMessage.setProperty(Data_baseActivity.MSGID, chatMessage.getId());
			chatMessage.setDateSent(Functions.getTimeStamp());
			chatMessage.setMarkable(true);
			chatMessage.setProperty("name", sharePrefs.getName());
			chatMessage.setProperty("pic", sharePrefs.getProfilePic());
			chatMessage.setSaveToHistory(true);
			// Attaches this dialog's current self-destruct seconds as a string, e.g. "20"; the
			// same value is read back for the local database row.
			chatMessage.setProperty(Data_baseActivity.DESTRUCT_NAME,String.valueOf(sharePrefs.getDestructTime(dialogId)));

			// The sent message is stored locally as TYPE_SENT, DEL_SENT and DISP_UNREAD before
			// delivery starts, so it can be listed while VerifyandSendingMessage works in the
			// background.
			Functions.newChatMessage(getActivity(), chatMessage.getId(), msg,
					chatMessage.getDateSent() + "", Data_baseActivity.TYPE_SENT,
					"" + chatMessage.getRecipientId(), Data_baseActivity.DEL_SENT,
					mType, property, Data_baseActivity.DISP_UNREAD,
					chatMessage.getProperty(Data_baseActivity.DESTRUCT_NAME).toString(),
					dialogId, sharePrefs.getUserid() + "", sharePrefs.getName(),
					true, friendId + "", chatMessage, false, "0");
			new VerifyandSendingMessage(getActivity(), chatMessage, null, null,
					false, friendId, dialogId, ChatFragment.privateChat)
					.executeOnExecutor(Constants.MSG_EXECUTOR_TYPE);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * This Method helps to Create attachment message and Upload on server.
	 */
	public void attachmentMessage(Context context, String mimeType,String localFilePath, String typeOfAttachment) {

		// Sends a file-backed message: the current text box content becomes the body and the file
		// path is stored as the row's property. VerifyandSendingMessage uploads the file with
		// typeOfAttachment, and refreshList redraws the chat. Nothing happens when the file does
		// not exist.
		try {
			selectedImagePath = null;
			new ConnectionClass(context);
			SharePrefs sharePrefs = new SharePrefs(context);
			new ServerFunctions(context);
			File f = new File(localFilePath);
			if (f.exists()) {

				try {
					if (frameEmo.getVisibility() == View.VISIBLE) {
						frameEmo.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}

				// Finalize message and sending to server.
				QBChatMessage chatMessage = new QBChatMessage();

				chatMessage.setRecipientId(friendId);
				chatMessage.setBody(mSendText.getText().toString());
				chatMessage.setDialogId(dialogId);
				chatMessage.setMarkable(true);
				chatMessage.setSaveToHistory(true);
				chatMessage.setProperty(Data_baseActivity.MSGID,chatMessage.getId());
				chatMessage.setProperty("name", sharePrefs.getName());
				chatMessage.setProperty("pic", sharePrefs.getProfilePic());
				chatMessage.setDateSent(Functions.getTimeStamp());
				chatMessage.setMarkable(true);
				chatMessage.setProperty(Data_baseActivity.DESTRUCT_NAME,String.valueOf(sharePrefs.getDestructTime(dialogId)));

				// New message saved in database.
				Functions.newChatMessage(context,chatMessage.getId(),mSendText.getText().toString(),
						chatMessage.getDateSent() + "",Data_baseActivity.TYPE_SENT,"" + chatMessage.getRecipientId(),
						Data_baseActivity.DEL_SENT, mimeType, localFilePath,
						Data_baseActivity.DISP_UNREAD,chatMessage.getProperty(Data_baseActivity.DESTRUCT_NAME).toString(),
						dialogId, sharePrefs.getUserid() + "",sharePrefs.getName(), true, friendId + "", chatMessage, false, "0");
				try {
					mSendText.setText("");
				} catch (Exception e) {
				}

				// sending file and message to person via server.
				new VerifyandSendingMessage(getActivity(), chatMessage,localFilePath, typeOfAttachment, true, friendId, dialogId,ChatFragment.privateChat).executeOnExecutor(Constants.MSG_EXECUTOR_TYPE);

				refreshList(context);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps the stored seconds to a label: 10, 20 and 30 get their own strings, and any other
	 * value, 0 included, shows the "off" string; e.g. a stored 15 shows "off".
	 */
	public void setDestructTime(Activity activity) {
		SharePrefs sharePrefs = new SharePrefs(activity);
		int currentDistructTime = 	sharePrefs.getDestructTime(dialogId);
		String dTime = activity.getResources().getString(R.string.off);

		if(currentDistructTime == 10){
			dTime = activity.getResources().getString(R.string.ten_seconds);
		}else if(currentDistructTime == 20){
			dTime = activity.getResources().getString(R.string.twenty_seconds);
		}else if(currentDistructTime == 30){
			dTime = activity.getResources().getString(R.string.thirty_seconds);
		}
		
		imgDestruct.setText(dTime);
	}

	/**
	 * Returns the last known fix from the GPS provider, else from the network provider, or null
	 * when neither has one or the lookup throws, e.g. with SecurityException when location
	 * permission is missing.
	 */
	public Location getLastBestLocation() {
		Location location = null;
		try {
			LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

			location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Fall back to the network provider when GPS has no fix.
			if (location == null) {
				location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return location;
	}

	/**
	 * Walks parentDir depth-first and collects files ending in .png, .jpg or .gif, compared in
	 * lower case so "A.PNG" matches. A path that is not a directory makes listFiles return null,
	 * and the loop then throws to the caller.
	 */
	public List<File> getListFiles(File parentDir) {
		ArrayList<File> inFiles = new ArrayList<>();
		File[] files = parentDir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				inFiles.addAll(getListFiles(file));
			} else {
				String fName = file.getName().toString().toLowerCase();
				if (fName.endsWith(".png") || fName.endsWith(".jpg") || fName.endsWith(".gif")) {
					inFiles.add(file);
				}
			}
		}
		return inFiles;
	}

	/**
	 * Groups paths into rows of three for the two-column-free grid adapters: a row is added after
	 * every third file, and a shorter final row is added on the last file. E.g. 7 files give rows
	 * [0,1,2], [3,4,5], [6]; 6 files give exactly two rows; an empty list adds none. type true
	 * fills emoList, false fills giftList.
	 */
	public void createList(List<File> files, boolean type) {

		try {
			JSONArray jTemp;
			jTemp = new JSONArray();
			for (int i = 0; i < files.size(); i++) {
				File object = files.get(i);
				jTemp.put(object.getAbsolutePath());
				if ((i + 1) % 3 == 0) {
					if (type) {
						emoList.add(jTemp);
					} else {
						giftList.add(jTemp);
					}

					jTemp = new JSONArray();
				} else {

					if (i == files.size() - 1) {
						if (type) {
							emoList.add(jTemp);
						} else {
							giftList.add(jTemp);
						}

					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Bind service to communicate with in between Service to share data.
	 */
	class ServiceConn implements ServiceConnection {

		/**
		 * Empty constructor; all of the connection's work is in the callbacks.
		 */
		public ServiceConn() {

		}

		/**
		 * Gets the ChatService from its binder. When that service has no chat connection, it
		 * initialises QBChatService if needed and calls chatSignin(0). Then it gets or creates the
		 * private chat with friendId, registers this fragment for typing events and only then
		 * attaches the button listeners. Any failure shows the unable-to-connect message and
		 * leaves those buttons inactive.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
                ChatService.ServiceBinder serviceBinder=(ChatService.ServiceBinder) service;
                mBoundService = serviceBinder.getService();
                mServiceBound = true;
                if(mBoundService.getChatService() == null){
                	if(!QBChatService.isInitialized()){
                		QBChatService.init(activity);
                		ChatService.chatService  = QBChatService.getInstance();
                	}
                		mBoundService.chatSignin(0);
                }
				
				privateChatManager = mBoundService.getChatService().getPrivateChatManager();
				privateChat = privateChatManager.getChat(friendId);
				if(privateChat== null){
					privateChat = mBoundService.getChatService().getPrivateChatManager().createChat(friendId, mBoundService);	
				}
				
				try {
					// Sends a read marker for an empty id; failures are ignored so the rest of the
					// setup still runs.
					privateChat.readMessage("");
				} catch (Exception e) {
				}
				

				privateChat.addIsTypingListener(ChatFragment.this);

			
				
				send.setOnClickListener(ChatFragment.this);
				imgEmoticons.setOnClickListener(ChatFragment.this);
				ximgvwWalky.setOnClickListener(ChatFragment.this);
				ximgvwLocation.setOnClickListener(ChatFragment.this);
				imgAttach.setOnClickListener(ChatFragment.this);
				imgCall.setOnClickListener(ChatFragment.this);
				imgTranslate.setOnClickListener(ChatFragment.this);
				imgRecord.setOnClickListener(ChatFragment.this);
				record.setOnClickListener(ChatFragment.this);
				refresh.setOnClickListener(ChatFragment.this);
				sendbutton.setOnClickListener(ChatFragment.this);
				closerr.setOnClickListener(ChatFragment.this);
				msg_call.setOnClickListener(ChatFragment.this);
				chat_barview.setBackgroundResource(R.drawable.chat);

				bgTask();
			} catch (Exception e) {
				e.printStackTrace();
				function.showUnableToConnect();
			}
		}

		/**
		 * Only clears the flag; privateChat and the listeners stay as they were.
		 */
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
		}
	}


	TimerTask task;

	/**
	 * Starts the background work that needs privateChat, so it runs only after the service
	 * connects. All three tasks first fire one second after scheduling.
	 */
	void bgTask() {

		task = new TimerTask() {
			@Override
			public void run() {
				try {
					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... arg0) {
							try {
								// Runs every second and sends a stop-typing notice whenever more
								// than 500 ms have passed since the last keystroke, so the notice
								// repeats every second while the user is idle. The network call
								// runs in an AsyncTask because it must stay off the main thread.
								if (System.currentTimeMillis() - lastwritten > 500) {
									try {
										privateChat.sendStopTypingNotification();
									} catch (XMPPException e) {
										e.printStackTrace();
									} catch (NotConnectedException e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}
					}.execute();
				} catch (Exception e) {
				}
			}
		};
		// First run after one second, then every second.
		timer.schedule(task, 1000, 1000);

		task2 = new TimerTask() {
			@Override
			public void run() {
				try {
					// Runs every second to delete expired self-destructing messages.
					Functions.deleteExpiredMessages(getActivity(), true);
				} catch (Exception e) {
				}
			}
		};
		timer2.schedule(task2, 1000, 1000);

		task3 = new TimerTask() {
			@Override
			public void run() {
				try {
					// Runs every ten seconds to refresh the friend's online status into statusTxt.
					function.getOnlineStatus(friendId, statusTxt);
				} catch (Exception e) {
				}
			}
		};
		timer3.schedule(task3, 1000, 10000);

		mSendText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					// Every text change stamps lastwritten and sends a typing notice at once,
					// which the one-second task later follows with a stop notice.
					lastwritten = System.currentTimeMillis();
					privateChat.sendIsTypingNotification();
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (NotConnectedException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	/**
	 * Timer for the expired-message task; cancelled in onDestroy.
	 */
	Timer timer2 = new Timer();
	TimerTask task2;

	/**
	 * Wheel index of the stored destruct time, chosen in onCreateView and updated when the user
	 * saves a new time.
	 */
	private int currentIndex = 0;
	/**
	 * Static so other classes can redraw the open chat; it always uses the static dialogId, and
	 * failures are ignored.
	 */
	public static void refreshList(Context context) {
		try {
			Functions.refreshChatlist(context, true, dialogId);
		} catch (Exception e) {
		}
	}


	/**
	 * Timer for the online-status poll; cancelled in onDestroy.
	 */
	private Timer timer3 = new Timer();
	private TimerTask task3;

	/**
	 * Shows the typing label only for events from the current friend; the view change is posted to
	 * the UI thread, and a detached fragment's null activity just throws into the empty catch.
	 */
	@Override
	public void processUserIsTyping(QBPrivateChat chat, Integer userId) {
		try {
			if (chat.getParticipant() == friendId) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						isTyping.setVisibility(View.VISIBLE);
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Hides the typing label under the same friend check and UI-thread posting as
	 * processUserIsTyping.
	 */
	@Override
	public void processUserStopTyping(QBPrivateChat chat, Integer userId) {
		try {
			if (chat.getParticipant() == friendId) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						isTyping.setVisibility(View.GONE);
					}
				});
			}
		} catch (Exception e) {
		}
	}


}
