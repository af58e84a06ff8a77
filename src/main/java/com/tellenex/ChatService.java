/*
 * Runs as a sticky Android service that signs in to QuickBlox chat, keeps the saved group rooms
 * joined, turns incoming chat messages into stored messages and notifications, and drives WebRTC
 * audio, video and walkie-talkie calls from start to end. onStartCommand calls chatSignin, which
 * on a successful login registers this service for private chats, message statuses and call
 * sessions, and it starts bgTask, whose timer rejoins the saved rooms every minute. processMessage
 * handles group walkie-talkie signals itself and hands every other message to a background block
 * check before verifyBlockThnProcess stores and announces it. Incoming calls pass a block check in
 * onReceiveNewSession, become currentSession and open a call screen, and every failure, hang-up or
 * close callback ends in finishAllActivities. Most state is static so that call screens and
 * fragments can reach the service, the session, the video views and the ringtone player directly.
 */
package com.tellenex;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quarevex.ChatFragment;
import com.quarevex.GroupChatFragment;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBMessageStatusesManager;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBGroupChatManagerListener;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBMessageStatusListener;
import com.quickblox.chat.listeners.QBParticipantListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBPresence;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCException;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.view.QBGLVideoView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;
import com.quickblox.videochat.webrtc.view.VideoCallBacks;
import com.tellenex.calling.AudioCallingIncoming;
import com.tellenex.calling.AudioCallingOutgoing;
import com.tellenex.calling.AudioChatHead;
import com.tellenex.calling.VideoCallingIncoming;
import com.tellenex.calling.VideoCallingIncomingFullscreen;
import com.tellenex.calling.VideoCallingOutgoing;
import com.tellenex.calling.VideoCallingOutgoingFullScreen;
import com.tellenex.calling.VideoChatHead;
import com.tellenex.calling.WalkieTalkieIncoming;
import com.tellenex.calling.WalkieTalkieIncomingGroup;
import com.tellenex.calling.WalkieTalkieOutgoing;
import com.tellenex.calling.WalkieTalkieOutgoingGroup;
import com.utils.ConnectionClass;
import com.utils.Constants;
import com.utils.Data_baseActivity;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.ServerInterface;
import com.utils.SharePrefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.json.JSONObject;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;

public class ChatService extends Service implements ConnectionListener,
		QBPrivateChatManagerListener, QBMessageListener,
		QBGroupChatManagerListener, QBRTCClientSessionCallbacks, QBRTCClientConnectionCallbacks, QBRTCClientVideoTracksCallbacks, QBParticipantListener {
	/**
	 * Preference key for the time of the last hang-up; both hangUpCurrentSession overloads write
	 * it.
	 */
	private static final String LAST_CALL_TIME = "last_call_time";

	private QBUser qbUser;
	public static QBRoster qbRoster;
	public static QBChatService chatService;
	public static QBGroupChatManager groupChatManager;
	/**
	 * Maps a room id to its group chat object. joinGroupChat puts a fresh entry before joining,
	 * and reAlocateTimer rejoins any room whose entry is absent or not joined.
	 */
	public static HashMap<String, QBGroupChat> groupChat = new HashMap<String, QBGroupChat>();
	/**
	 * Maps a room id to the online occupant ids read once, right after a successful join.
	 */
	public static HashMap<String, Collection<Integer>> groupChatUsers = new HashMap<String, Collection<Integer>>();
	public static SharePrefs sp;
	public static Data_baseActivity db;
	/**
	 * Set in onCreate and onStartCommand so that static callers can reach the running service.
	 */
	public static ChatService thisService;
	public static Context context;
	/**
	 * Gap lengths in milliseconds. The static block reads them once when the class loads, so
	 * changing them later does not rebuild pattern.
	 */
	public static int medium_gap = 50, long_gap = 100;;
	/**
	 * One-shot vibration used by startOutBeep when it is not looping. It gives three 10 ms pulses,
	 * three 50 ms pulses and three 10 ms pulses, with 50 ms gaps between them and a closing 100 ms
	 * pause, about 710 ms in all.
	 */
	public static long[] pattern;
	/**
	 * Repeating vibration for looping alerts. It has no delay, 200 ms on and 500 ms off, and
	 * repeats from index 0, so each cycle lasts 700 ms until stopOutBeep cancels it.
	 */
	public static long[] pattern2;
	/**
	 * speaker_off is set when switchAudioOutput returns true on an audio call. isCallConnected is
	 * true from startActivitiesUi until finishAllActivities.
	 */
	public static boolean speaker_off, isCallConnected;
	/**
	 * Held statically so that stopOutBeep can cancel a vibration started by startOutBeep.
	 */
	private static Vibrator vibrator;

	/**
	 * The last private chat reported by chatCreated; each new chat replaces it.
	 */
	public static QBPrivateChat privateChat;
	public static String REFRESH_LIST = "1";
	protected QBMessageStatusesManager messageStatusesManager;
	protected QBMessageStatusListener messageStatusListener;

	public static ServerFunctions server;

	/**
	 * The one call this service handles at a time. onReceiveNewSession ignores new sessions while
	 * this is set, and onSessionClosed and the hang-up methods clear it.
	 */
	public static QBRTCSession currentSession;
	/**
	 * Session ids for which sendMiscall has already sent its message. The hang-up and
	 * connection-closed callbacks for the same call therefore produce one message.
	 */
	public static ArrayList<String> callids = new ArrayList<String>();

	private static Functions function;
	/**
	 * The views are public static and are assigned here only to null; the tracks come from the
	 * track callbacks. setRemoteVideo and setLocalVideo attach each pair once both halves exist,
	 * and finishAllActivities clears all four.
	 */
	public static QBGLVideoView localVideoView;
	public static QBGLVideoView remoteVideoView;
	public static QBRTCVideoTrack localVideoTrack;
	public static QBRTCVideoTrack remoteVideoTrack;
	/**
	 * Set by valideThnRecv after it opens the incoming-call screen.
	 */
	private boolean isInCommingCall;
	// Taken to show an incoming call over the lock screen, until finishAllActivities ends the call
	private PowerManager.WakeLock callWakeLock;
	private KeyguardManager.KeyguardLock callKeyguardLock;
	// Taken to show a group walkie-talkie over the lock screen, until its hang-up message
	private PowerManager.WakeLock walkieWakeLock;
	private KeyguardManager.KeyguardLock walkieKeyguardLock;
	/**
	 * Cleared by onStartConnectToUser and onConnectedToUser. If it is still true when the
	 * 20-second movementCountDown in valideThnRecv ends, the unanswered call is torn down.
	 */
	public static boolean noMovement = true;
	/**
	 * Caller and opponents of the last ended session, saved by finishAllActivities.
	 */
	public static List<Integer> lastopponents;
	public static int lastCallerid;
	private String hangUpReason;

	/**
	 * Started for each incoming call in valideThnRecv and cancelled once the connection starts.
	 */
	private CountDownTimer movementCountDown;
	/**
	 * False while a call is connected; onSessionClosed sets it back to true.
	 */
	private boolean closeByWifiStateAllow = true;
	/**
	 * One shared player for ringtones and message tones. stopOutBeep releases it and sets it to
	 * null.
	 */
	private static MediaPlayer ringtone;
	/**
	 * Set by the room-join task on its first run. onStartCommand starts bgTask only while this is
	 * false.
	 */
	public static boolean isBgRunning;

	/** The Constant START_CHAT_SERVICE. */
	public static final String START_CHAT_SERVICE = "start_chat";

	/** The Constant ACTION_RESP. */
	public static final String ACTION_RESP = "com.tellenex.intent.action.MESSAGE_PROCESSED";

	/** The Constant PARAM_IN_MSG. */
	public static final String PARAM_IN_MSG = "imsg";
	public static final String PARAM_OUT_MSG = "omsg";

	/**
	 * Timer for the room-join task. bgTask cancels it and replaces it with a new daemon timer,
	 * because a cancelled java.util.Timer cannot schedule again.
	 */
	Timer timerObject = new Timer();;
	private TimerTask task;
	public static int dot = 10, dash = 50; // Length of Dot and Dash in
											// milliseconds
	public static int short_gap = 50; // Length of gap between Dot/Dash in a
										// character
	public static enum StartConversetionReason {
		INCOME_CALL_FOR_ACCEPTION, OUTCOME_CALL_MADE
	}
	static {
		pattern = new long[] { 0, dot, short_gap, dot, short_gap, dot,
				medium_gap,

				dash, short_gap, dash, short_gap, dash,

				medium_gap, dot, short_gap, dot, short_gap, dot,

				long_gap };
		pattern2 = new long[] { 0, 200, 500 };

	}
	private ServiceBinder mBinder = new ServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		// Filled here so that static helpers and other classes have a context, preferences and a
		// database before any command arrives.
		context = getApplicationContext();
		sp = new SharePrefs(getApplicationContext());
		db = new Data_baseActivity(getApplicationContext());
		thisService = ChatService.this;
	}

	/**
	 * Creates the database helper on first use, then opens it. Open errors are swallowed; callers
	 * run their queries and then call closeDb.
	 */
	public static void openDb(Context applicationContext) {
		if (db == null) {
			db = new Data_baseActivity(applicationContext);
		}
		try {
			db.open();
		} catch (Exception e) {
		}

	}

	/**
	 * Errors are swallowed, including a null helper.
	 */
	public static void closeDb() {
		try {
			db.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Logs in to chat with the credentials saved in preferences and, on success, registers every
	 * listener the service needs. index counts attempts: each login error schedules another try
	 * one second later while index is below 10, so a lasting failure gives 11 attempts (index 0 to
	 * 10). Any exception thrown during setup falls back to ApplicationClass.createSession.
	 */
	public void chatSignin(final int index) {
		try {
			sp = new SharePrefs(getApplicationContext());

			QBChatService.setDebugEnabled(true);

			Log.e(Splash.TAG, "chatSignin : " + QBChatService.isInitialized());
			// Initialisation and the static chatService assignment happen only on the first init
			// in the process; later calls reuse the stored instance.
			if (!QBChatService.isInitialized()) {
				QBChatService.init(getApplicationContext());
				chatService = QBChatService.getInstance();

			}
			Log.e(Splash.TAG, "chatSignin chatService : " + chatService);
			chatService.addConnectionListener(this);

			groupChatManager = QBChatService.getInstance()
					.getGroupChatManager();

			qbUser = new QBUser();
			qbUser.setId(sp.getUserid());
			qbUser.setLogin(sp.getUserName());
			qbUser.setPassword(sp.getPassword());
			Log.e(Splash.TAG,
					"chatService.isLoggedIn() : " + chatService.isLoggedIn());
			// If the service is already logged in, nothing below runs, so listeners are registered
			// only by a login that succeeds here.
			if (!chatService.isLoggedIn()) {
				chatService.login(qbUser, new QBEntityCallbackImpl() {

					@Override
					public void onSuccess() {
						// Broadcast on ACTION_RESP with the DEFAULT category so that receivers
						// filtering on that action learn that the login finished.
						Intent intent = new Intent();
						intent.setAction(ACTION_RESP);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(PARAM_OUT_MSG, "chat login successful...");
						sendBroadcast(intent);
						Log.e(Splash.TAG, "chatService.isLoggedIn() onSuccess : "
								+ chatService.isLoggedIn());
						try {
							// Presence is then sent automatically with an interval of 30, and
							// reconnection is allowed.
							chatService.startAutoSendPresence(30);
							chatService.setReconnectionAllowed(true);
							chatService.getPrivateChatManager()
									.addPrivateChatManagerListener(
											ChatService.this);
						} catch (SmackException.NotLoggedInException e) {
							e.printStackTrace();
						}
						ApplicationClass.reRegister(context, false);

						// Only signaling created by the other side is handed to the WebRTC client;
						// locally created signaling is not added here.
						chatService.getVideoChatWebRTCSignalingManager()
								.addSignalingManagerListener(new QBVideoChatSignalingManagerListener() {
									@Override
									public void signalingCreated(
											QBSignaling qbSignaling,
											boolean createdLocally) {

										if (!createdLocally) {
											QBRTCClient.getInstance()
													.addSignaling(
															(QBWebRTCSignaling) qbSignaling);
										}
									}
								});

						QBRTCClient.getInstance().setCameraErrorHendler(
								new VideoCapturerAndroid.CameraErrorHandler() {
									@Override
									public void onCameraError(
											final String errorMessage) {

										Toast.makeText(
												getApplicationContext(),
												errorMessage, Toast.LENGTH_LONG)
												.show();
									}
								});

						// All three WebRTC callback groups point at this service, so session,
						// connection and video-track events reach the methods below.
						// prepareToProcessCalls is called after they are registered.
						QBRTCClient.getInstance()
								.addSessionCallbacksListener(
										ChatService.this);
						QBRTCClient.getInstance().addConnectionCallbacksListener(
								ChatService.this);
						QBRTCClient.getInstance().addVideoTrackCallbacksListener(
								ChatService.this);
						QBRTCClient.getInstance().prepareToProcessCalls(ChatService.this);
						messageStatusesManager = chatService
								.getMessageStatusesManager();
						// Delivery and read receipts update the stored status through updateRead.
						messageStatusListener = new QBMessageStatusListener() {

							@Override
							public void processMessageDelivered(
									String messageId, String dialogId,
									Integer userId) {
								updateRead(getApplicationContext(), messageId,
										Data_baseActivity.DEL_DELIVERED);
							}

							@Override
							public void processMessageRead(String messageId,
									String dialogId, Integer userId) {
								updateRead(getApplicationContext(), messageId,
										Data_baseActivity.DEL_READ);
							}
						};
						messageStatusesManager
								.addMessageStatusListener(messageStatusListener);
					}

					@Override
					public void onError(List errors) {
						Log.e(Splash.TAG,
								"chatService.isLoggedIn() errors : " + errors);
						// Retries with index + 1 after a 1000 ms countdown. onTick does nothing;
						// only onFinish matters.
						if (index < 10) {
							new CountDownTimer(1000, 500) {

								@Override
								public void onTick(long arg0) {
								}

								@Override
								public void onFinish() {
									chatSignin(index + 1);
								}
							}.start();
						}
					}
				});

			}
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(Splash.TAG, "chatService.isLoggedIn() Exception : " + e1);

			// A failure before or during login setup falls back to creating a new session instead
			// of retrying.
			ApplicationClass.createSession(getApplicationContext(), false);
		}

	}

	/**
	 * Creates a chat object for roomid, stores it in groupChat (replacing any earlier entry) and
	 * joins with a request for up to 100 history stanzas. Only after the join succeeds does this
	 * service listen for the room's messages and record its online users; join errors are only
	 * logged.
	 */
	public void joinGroupChat(final String roomid) {
		try {

			// create history
			//
			DiscussionHistory history = new DiscussionHistory();
			history.setMaxStanzas(100);
			// The static manager is set by chatSignin, so it is fetched here in case that has not
			// run yet.
			if (groupChatManager == null) {
				groupChatManager = QBChatService.getInstance()
						.getGroupChatManager();
			}
			groupChat.put(roomid, groupChatManager.createGroupChat(roomid));

			// join chat
			//
			groupChat.get(roomid).join(history, new QBEntityCallbackImpl() {
				@Override
				public void onSuccess() {

					groupChat.get(roomid).addMessageListener(ChatService.this);
					try {
						// getOnlineUsers can throw XMPPException; the room then stays joined but
						// has no entry in groupChatUsers.
						Collection<Integer> onlineRoomUsers = groupChat.get(
								roomid).getOnlineUsers();
						groupChatUsers.put(roomid, onlineRoomUsers);
					} catch (XMPPException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(List list) {
					Log.e(Splash.TAG, "group add error : " + list);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes a dialog on the server. On success it dismisses the progress dialog, switches the
	 * landing page to the recent-chats fragment and refetches recents on the UI thread. The dialog
	 * is dismissed on every outcome, including an exception before the request is sent.
	 */
	public static void deleteDialog(final Context context, String dialogID) {

		try {
			if (groupChatManager == null) {
				groupChatManager = QBChatService.getInstance()
						.getGroupChatManager();
			}
			groupChatManager.deleteDialog(dialogID,
					new QBEntityCallbackImpl<Void>() {
						@Override
						public void onSuccess() {
							Functions.dismissDialog();
							LandingPage
									.selectFrag(LandingPage.RECENT_CHAT, null);
							try {
								// Posted to the landing activity's UI thread; a null activity
								// throws and is only logged.
								LandingPage.activity
										.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												try {
													Functions.fetchRecents(0);
												} catch (Exception e) {
												}
											}
										});
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onError(List<String> arg0) {
							Functions.dismissDialog();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			Functions.dismissDialog();
		}

	}

	/**
	 * Same deletion as deleteDialog, but dismissDialog decides whether recents are refetched and
	 * the progress dialog is dismissed. The switch to the recent-chats fragment happens on every
	 * success.
	 */
	public static void deleteListDialog(final Context context,
			String dialogID, final boolean dismissDialog) {

		try {
			if (groupChatManager == null) {
				groupChatManager = QBChatService.getInstance()
						.getGroupChatManager();
			}
			groupChatManager.deleteDialog(dialogID,
					new QBEntityCallbackImpl<Void>() {
						@Override
						public void onSuccess() {
							if (dismissDialog) {
								new ServerFunctions(context);
								try {
									Functions.fetchRecents(0);
								} catch (Exception e) {

								}
								Functions.dismissDialog();

							}
							LandingPage
									.selectFrag(LandingPage.RECENT_CHAT, null);
						}

						@Override
						public void onError(List<String> arg0) {
							if (dismissDialog) {
								Functions.dismissDialog();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			if (dismissDialog) {
				Functions.dismissDialog();
			}
		}
	}

	@Override
	public void processPresence(QBGroupChat arg0, QBPresence arg1) {

	}

	/**
	 * Restarts the room-join schedule. It cancels the old task and timer (either may be null or
	 * already cancelled, hence the empty catches), clears isBgRunning and schedules a new task on
	 * a fresh daemon timer. Called on start and when a new group is announced, so newly saved
	 * rooms are joined about one second later instead of at the next minute.
	 */
	public void bgTask() {
		try {
			task.cancel();
		} catch (Exception e) {

		}
		try {
			timerObject.cancel();
		} catch (Exception e) {

		}
		isBgRunning = false;
		timerObject = new Timer(true);
		reAlocateTimer();
	}

	/**
	 * Schedules the join pass one second from now and then every 60 seconds. Each pass reads the
	 * saved room ids and calls joinGroupChat for any room with no stored chat, or one that is not
	 * joined. It sleeps 100 ms between rooms, so ten rooms take at least one second. A failure on
	 * one room is logged and the loop moves on.
	 */
	void reAlocateTimer() {
		task = new TimerTask() {
			public void run() {
				try {
					// Set in the timer thread, so it becomes true only once the first pass has
					// started.
					isBgRunning = true;
					String[] roomIdList = sp.getRoomId();
					for (int i = 0; i < roomIdList.length; i++) {
						final String roomid = roomIdList[i];
						try {
							if (groupChatManager == null) {
								groupChatManager = QBChatService.getInstance()
										.getGroupChatManager();
							}
							if (groupChat == null) {

								joinGroupChat(roomid);
							} else if (groupChat.get(roomid) == null) {
								joinGroupChat(roomid);
							} else if (!groupChat.get(roomid).isJoined()) {
								joinGroupChat(roomid);
							}
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		timerObject.schedule(task, 1000, 60000);
	}

	/**
	 * Returns null for a room this service has never joined.
	 */
	QBGroupChat getCurrentChatRoom(final String roomid) {

		return groupChat.get(roomid);
	}

	/**
	 * Each start refreshes preferences and thisService, signs in for START_CHAT_SERVICE and starts
	 * the room timer unless a pass has already run. START_STICKY asks the system to recreate the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		sp = new SharePrefs(getApplicationContext());
		thisService = ChatService.this;
		try {
			// A null intent, which the system passes when it restarts a sticky service, throws
			// here, and the catch signs in anyway.
			if (intent.getAction() == START_CHAT_SERVICE) {
				chatSignin(0);
			}
		} catch (Exception e) {

			chatSignin(0);
		}

		// isBgRunning is set only once the first pass runs. A start that arrives within that first
		// second therefore calls bgTask again, which replaces the pending timer.
		if (!isBgRunning) {
			bgTask();
		}
		return START_STICKY;

	}

	@Override
	public void authenticated(XMPPConnection arg0) {

	}

	@Override
	public void connected(XMPPConnection arg0) {
		Log.e(Splash.TAG, "connected...");
	}

	@Override
	public void connectionClosed() {

	}

	@Override
	public void connectionClosedOnError(Exception arg0) {

	}

	@Override
	public void reconnectingIn(int arg0) {

	}

	@Override
	public void reconnectionFailed(Exception arg0) {

	}

	@Override
	public void reconnectionSuccessful() {

	}

	/**
	 * Keeps the newest private chat. This service is added as its message listener only when flag
	 * is false; chats reported with flag true get no listener here.
	 */
	@Override
	public void chatCreated(QBPrivateChat chat, boolean flag) {
		privateChat = chat;
		if (!flag) {
			privateChat.addMessageListener(ChatService.this);
		}
	}

	@Override
	public void processError(QBChat arg0, QBChatException arg1,
			QBChatMessage arg2) {

	}

	/**
	 * Entry point for every chat message from private chats and joined rooms. Group walkie-talkie
	 * signals are handled here and are never stored. Everything else goes to
	 * VerifyandSendingMessageService, which checks block status off this thread before
	 * verifyBlockThnProcess runs.
	 */
	@Override
	public void processMessage(QBChat chat, QBChatMessage chatMessage) {
		Log.e(Splash.TAG, "Incoming msg");
		sp = new SharePrefs(getApplicationContext());
		ConnectionClass connection = new ConnectionClass(
				getApplicationContext());
		server = new ServerFunctions(getApplicationContext());

		/**
		 * For hold to speak functionality
		 */
		try {
			// The walkie data is a URI-encoded JSON property. For ordinary messages it is absent
			// or not JSON, parsing throws, and the outer catch lets the message fall through to
			// the block check below.
			String is_group_walkie = (String) chatMessage.getProperty("is_group_walkie");
			String decodedWalkie = Uri.decode(is_group_walkie);
			JSONObject msg = new JSONObject(decodedWalkie);
			String groupWalkieFlag = msg.getString("is_group_walkie");

			// Every message whose flag is "1" returns before the block check, whatever happens
			// inside.
			if (groupWalkieFlag.equals("1")) {

				String name = msg.getString("name");
				try {
					// A hangup of "1" closes the incoming group walkie screen, releases the lock
					// pair taken below and stops. If the key is absent, getString throws and
					// processing continues.
					String hangup = msg.getString("hangup");
					if (hangup.equals("1")) {

						try {
							WalkieTalkieIncomingGroup.activity.finish();

						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							walkieWakeLock.release();
							walkieKeyguardLock.reenableKeyguard();
						} catch (Exception e) {
						}
						return;

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				/**
				 * Launch walkie-talkie in blocking screen
				 */
				try {
					// The screen opens only when none is showing, no outgoing group walkie is
					// busy, the Settingwalkie preference is on and hangup is "0". A message
					// without hangup throws at that check and is dropped.
					if (WalkieTalkieIncomingGroup.activity == null
							&& !WalkieTalkieOutgoingGroup.busyCalling) {
						boolean autoReceive = sp
								.getBooleanGeneral("Settingwalkie");
						if (autoReceive && msg.getString("hangup").equals("0")) {
							try {
								PowerManager pm = (PowerManager) getApplicationContext()
										.getSystemService(
												Context.POWER_SERVICE);
								// If taking the wake lock or disabling the keyguard fails, the
								// screen is still launched.
								walkieWakeLock = pm.newWakeLock(
										PowerManager.FULL_WAKE_LOCK
												| PowerManager.ACQUIRE_CAUSES_WAKEUP,
										"TAG");
								walkieWakeLock.acquire();
								KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext()
										.getSystemService(KEYGUARD_SERVICE);
								walkieKeyguardLock = keyguardManager
										.newKeyguardLock("TAG");
								walkieKeyguardLock.disableKeyguard();

							} catch (Exception e) {
								e.printStackTrace();
							}
							Intent intentv = new Intent(context,
									WalkieTalkieIncomingGroup.class);
							intentv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intentv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The undecoded property string is passed to the activity under the
							// same key.
							intentv.putExtra("is_group_walkie", is_group_walkie);
							context.startActivity(intentv);
							GCMIntentService.notificationCall(
									getApplicationContext(), null, GCMIntentService.NOTI_WALKIE_GROUP_INCOMING, name, ""
											+ chatMessage.getSenderId(),
									chatMessage.getDialogId());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on Constants.MSG_EXECUTOR_TYPE, so verifyBlockThnProcess runs on that executor's
		// thread, not on the thread that delivered the message.
		VerifyandSendingMessageService verifyandSendMsg = new VerifyandSendingMessageService(
				getApplicationContext(), chat, chatMessage);
		verifyandSendMsg.executeOnExecutor(Constants.MSG_EXECUTOR_TYPE);

	}

	/**
	 * Stores an incoming message and announces it. A NewGroup announcement only refreshes recents
	 * and restarts room joining, and messages sent by this user are dropped. Everything else is
	 * written through Functions.newChatMessage as a received, unread message and then either
	 * raises a notification or, when its chat is on screen, plays the in-app tone.
	 */
	void verifyBlockThnProcess(QBChat chat, QBChatMessage chatMessage) {
		try {
			sp = new SharePrefs(getApplicationContext());
			String callto = "";
			String name = "";
			String disp_name = "";
			String dialog_id = "";
			boolean isPrivate = true;
			String tag_status = "";
			JSONObject jobj = new JSONObject();
			String newGroup;
			// A NewGroup property equal to NewGroupCreated ends handling after the refresh. When
			// the property is absent, equals throws on null and the empty catch moves on to normal
			// message handling.
			try {

				/**
				 * Got new group request
				 */
				newGroup = (String) chatMessage.getProperty("NewGroup");

				// Got new group
				//

				if (newGroup.equals("NewGroupCreated")) {
					String gname = (String) chatMessage.getProperty("groupname");
					String roomid = (String) chatMessage.getProperty("roomid");
					String occupants_ids = (String) chatMessage
							.getProperty("occupants_ids");

					jobj = new JSONObject();
					jobj.put("name", gname);
					jobj.put("roomid", roomid);
					jobj.put("userid", occupants_ids);
					jobj.put("dialog_id",
							(String) chatMessage.getProperty("_id"));
					dialog_id = jobj.toString();
					Functions.fetchRecents(0); // before bgTask joins the rooms it saves
					// bgTask restarts the join timer; its first pass, a second later, joins the
					// new room if that room is among the saved room ids.
					bgTask();
					try {
						ServerFunctions.refreshRecentListing();
					} catch (Exception e) {
					}
					return;
				}
			} catch (Exception e) {
			}
			try {
				Integer senderid = chatMessage.getSenderId();
				// Copies of this user's own messages are ignored.
				if ((senderid ) == (sp.getUserid())) {
					return;
				}
				String[] typeAndProp = Functions.getTypeAndProp(
						getApplicationContext(), chatMessage);
				// The last element of getTypeAndProp's result is the status text shown in the
				// notification; elements 0 and 1 are stored with the message.
				tag_status = typeAndProp[typeAndProp.length - 1];

				/**
				 * checking if group chat
				 */
				String isGroupChat = "";
				try {
					isGroupChat = (String) chatMessage.getProperty("is_group_chat");
				} catch (Exception e) {

				}
				if (isGroupChat == null) {
					isGroupChat = "";
				}
				// Group messages key the stored chat by room id and display "group:sender"; for
				// example, groupname Team and name Ann give "Team:Ann". Private messages key it by
				// the sender's id and display the sender's name.
				if (isGroupChat.equals("1")) {
					isPrivate = false;
					name = (String) chatMessage.getProperty("name");
					String roomid = (String) chatMessage.getProperty("roomid");
					String groupname = (String) chatMessage
							.getProperty("groupname");
					String occupants_ids = (String) chatMessage
							.getProperty("occupants_ids");

					disp_name = groupname + ":" + name;
					jobj = new JSONObject();
					jobj.put("name", groupname);
					jobj.put("roomid", roomid);
					jobj.put("userid", occupants_ids);
					jobj.put("dialog_id", chatMessage.getDialogId());
					dialog_id = jobj.toString();
					callto = roomid;
				} else {
					isPrivate = true;
					jobj = new JSONObject();
					name = (String) chatMessage.getProperty("name");
					callto = "" + chatMessage.getSenderId();
					disp_name = name;
					jobj.put("name", name);
					jobj.put("userid", callto);
					jobj.put("dialog_id", chatMessage.getDialogId());
					dialog_id = jobj.toString();
				}
				// neutralmsg defaults to "0" when it is absent or cannot be read.
				String neutralMsg = "0";
				try {
					neutralMsg = (String) chatMessage.getProperty("neutralmsg");
				} catch (Exception e2) {
				}
				if (neutralMsg == null) {
					neutralMsg = "0";
				}
				// Every stored message needs the DESTRUCT_NAME property, since toString is called
				// on its value. Without it this throws, which skips storing and the recents
				// refresh while the steps below still run.
				Functions.newChatMessage(getApplicationContext(),
						chatMessage.getId(), chatMessage.getBody(), ""
								+ chatMessage.getDateSent(), Data_baseActivity.TYPE_RCV, callto,
						Data_baseActivity.DEL_SENT, typeAndProp[0], typeAndProp[1], Data_baseActivity.DISP_UNREAD,
						chatMessage.getProperty(
								Data_baseActivity.DESTRUCT_NAME).toString(),
						chatMessage.getDialogId(), String.valueOf(senderid),
						name, isPrivate, null, chatMessage, false, neutralMsg);
				try {
					ServerFunctions.refreshRecentListing();
				} catch (Exception e2) {
					e2.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both fragments refresh on every processed message; a failure in either is logged and
			// the other still runs.
			try {
				ChatFragment.refreshList(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				GroupChatFragment.refreshList(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}

			/**
			 * Playing notification for messages
			 */
			boolean createNoti = true;

			// A notification is suppressed only when the landing page is not paused and the
			// message belongs to the open chat: callto equals ChatFragment.friendId for private
			// chats or GroupChatFragment.roomid for rooms. For example, with friendId 42 on
			// screen, a message from sender 42 only plays the tone, while one from 43 raises a
			// notification.
			boolean conditionPr = false, conditionGrp = false;

			try {
				conditionPr = callto.equals(String
						.valueOf(ChatFragment.friendId));
			} catch (Exception e1) {

			}

			try {
				conditionGrp = callto.equals(GroupChatFragment.roomid);
			} catch (Exception e1) {

			}

			try {
				if (LandingPage.isPaused) {
					createNoti = true;

				} else {
					if (conditionPr) {
						createNoti = false;
					} else if (conditionGrp) {
						createNoti = false;
					}

				}

			} catch (Exception e) {
			}
			try {
				if (LandingPage.isPaused) {
					createNoti = true;
				}
			} catch (Exception e) {
			}

			context = getApplicationContext();
			// The notification payload is the dialog JSON built above, plus msgid and a badgecount
			// of "1".
			if (createNoti) {

				GCMIntentService.createMessageNotification(
						getApplicationContext(), callto, tag_status, disp_name,
						jobj.put("msgid", chatMessage.getId()).put("badgecount", "1").toString());
			} else {
				// Sets the audio mode to MODE_IN_CALL and turns the speaker on, then plays the
				// tone once on the music stream. When the ringer is silent or on vibrate, it
				// vibrates once instead.
				startOutBeep(getApplicationContext(), false,
						R.raw.cute_msg_tone, false, AudioManager.MODE_IN_CALL,
						true, AudioManager.STREAM_MUSIC);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Stores the delivery state of a message and refreshes the chat list when it changes

	void updateRead(Context applicationContext, String messageId,
			String to_update) {
		// A receipt equal to the stored status, such as a second read receipt for the same
		// message, returns without touching preferences or the list.
		SharePrefs sp = new SharePrefs(applicationContext);
		if (!sp.getIsRead(messageId).equals(to_update)) {
			sp.setIsRead(messageId, to_update);
			ChatFragment.refreshList(getApplicationContext());
		}
	}

	public QBChatService getChatService() {
		return chatService;
	}

	@Override
	public void chatCreated(QBGroupChat arg0) {

	}

	/**
	 * Keeps the local track and attaches it at once if the local view already exists; otherwise a
	 * later setLocalVideo call attaches it.
	 */
	@Override
	public void onLocalVideoTrackReceive(QBRTCSession arg0,
			QBRTCVideoTrack qbrtcVideoTrack) {
		localVideoTrack = qbrtcVideoTrack;
		if (localVideoView != null) {
			VideoRenderer localRenderer = new VideoRenderer(new VideoCallBacks(
					localVideoView, QBGLVideoView.Endpoint.LOCAL));
			qbrtcVideoTrack.addRenderer(localRenderer);

			localVideoView
					.setVideoTrack(qbrtcVideoTrack, QBGLVideoView.Endpoint.LOCAL);
		}

	}

	@Override
	public void onRemoteVideoTrackReceive(QBRTCSession arg0,
			QBRTCVideoTrack videoTrack, Integer arg2) {

		 // If the remote view is not set yet, the track is only stored for setRemoteVideo to
		 // attach later.
		 remoteVideoTrack = videoTrack;
			if (remoteVideoView != null) {
				setRemoteVideo();
			}

	}
	/**
	 * Attaches the stored remote track to the remote view through a new renderer, then does the
	 * same for the local pair. A null track throws inside the try and is logged, and the local
	 * attachment still runs.
	 */
	public static void setRemoteVideo(){
		 try {
				if (remoteVideoView != null) {
					final VideoRenderer remouteRenderer = new VideoRenderer(
							new VideoCallBacks(remoteVideoView,
									QBGLVideoView.Endpoint.REMOTE));
					remoteVideoTrack.addRenderer(remouteRenderer);
					remoteVideoView.setVideoTrack(remoteVideoTrack,
							QBGLVideoView.Endpoint.REMOTE);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			setLocalVideo();
	}
	/**
	 * Attaches the local track to the local view with a new renderer; a null track is logged and
	 * skipped.
	 */
	public static void setLocalVideo(){
		try {
			if (localVideoView != null) {
				VideoRenderer localRenderer = new VideoRenderer(
						new VideoCallBacks(localVideoView,
								QBGLVideoView.Endpoint.LOCAL));
				localVideoTrack.addRenderer(localRenderer);
				localVideoView.setVideoTrack(localVideoTrack,
						QBGLVideoView.Endpoint.LOCAL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs when the media connection to the peer is up. It cancels the unanswered-call timeout,
	 * attaches video and updates every open call screen. For audio calls that are not
	 * walkie-talkies it asks the session to switch the audio output. It then marks the call
	 * received in the database, turns the walkie buttons green and stops the ring or ringback
	 * tone.
	 */
	@Override
	public void onConnectedToUser(QBRTCSession session, Integer userid) {
		forbidenCloseByWifiState();
		noMovement = false;
		setRemoteVideo();
		try {
			movementCountDown.cancel();
		} catch (Exception e) {
		}
		Log.e(Splash.TAG, "onConnectedToUser ");
		startActivitiesUi();
		if (isInCommingCall) {
			stopIncomeCallTimer();
		}
		if (!isWalkieCondition(session)) {
			if (session.getConferenceType().equals(
					QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO)) {
				// When switchAudioOutput returns true, speaker_off is set and each call screen
				// refreshes its speaker icon; screens that are not open throw and are skipped.
				boolean output = session.switchAudioOutput();
				if (output) {
					speaker_off = true;
					try {
						AudioCallingIncoming.speakIcon();
					} catch (Exception e) {

					}
					try {
						AudioCallingOutgoing.speakIcon();
					} catch (Exception e) {

					}

					try {
						VideoCallingIncoming.speakIcon();
					} catch (Exception e) {
					}
					try {
						VideoCallingOutgoing.speakIcon();
					} catch (Exception e) {

					}

				}
			}

		}
		try {
			// updateReceived is keyed by the session id, the same id that inserCallLog stored when
			// the call was logged.
			openDb(getApplicationContext());
			db.updateReceived(session.getSessionID());
			closeDb();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Each walkie screen is reached through its static activity; a null activity throws at
			// runOnUiThread and that step is skipped. The outgoing side shows speak_now and the
			// incoming side shows connected.
			WalkieTalkieOutgoing.activity.runOnUiThread(new Runnable() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					try {
						WalkieTalkieOutgoing.innerButton2
								.setBackgroundResource(R.drawable.circle_green);
						WalkieTalkieOutgoing.hold_to_spk
								.setText(getApplicationContext().getResources()
										.getString(R.string.speak_now));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		} catch (Exception e) {
		}
		try {
			WalkieTalkieIncoming.activity.runOnUiThread(new Runnable() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					try {
						WalkieTalkieIncoming.innerButton2
								.setBackgroundResource(R.drawable.circle_green);
						WalkieTalkieIncoming.hold_to_spk
								.setText(getApplicationContext().getResources()
										.getString(R.string.connected));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		} catch (Exception e) {
		}
		beginTimer();
		stopOutBeep();
	}

	private void forbidenCloseByWifiState() {
		closeByWifiStateAllow = false;

	}

	/**
	 * Connection failure, disconnect, disconnect timeout, error and rejection all end the call the
	 * same way, through finishAllActivities.
	 */
	@Override
	public void onConnectionFailedWithUser(QBRTCSession arg0, Integer arg1) {
		Log.e(Splash.TAG, "onConnectionFailedWithUser ");
		finishAllActivities(arg0);

	}

	@Override
	public void onDisconnectedFromUser(QBRTCSession arg0, Integer arg1) {
		Log.e(Splash.TAG, "onDisconnectedFromUser ");
		finishAllActivities(arg0);

	}

	@Override
	public void onDisconnectedTimeoutFromUser(QBRTCSession arg0, Integer arg1) {
		Log.e(Splash.TAG, "onDisconnectedTimeoutFromUser ");
		finishAllActivities(arg0);

	}

	@Override
	public void onError(QBRTCSession arg0, QBRTCException exception) {
		Log.e(Splash.TAG, "onError ");
		finishAllActivities(arg0);

	}

	@Override
	public void onStartConnectToUser(QBRTCSession arg0, Integer arg1) {
		// Starting to connect counts as movement, so the 20-second unanswered-call timeout will no
		// longer end the call. movementCountDown is null until an incoming call has set it; cancel
		// then throws and is ignored.
		noMovement = false;

		try {
			movementCountDown.cancel();
		} catch (Exception e) {
		}
		Log.e(Splash.TAG, "onStartConnectToUser ");
	}

	@Override
	public void onCallRejectByUser(QBRTCSession session, Integer arg1,
			Map<String, String> arg2) {
		Log.e(Splash.TAG, "onCallRejectByUser ");
		finishAllActivities(session);
	}

	@Override
	public void onReceiveHangUpFromUser(QBRTCSession session, Integer arg1) {
		Log.e(Splash.TAG, "onReceiveHangUpFromUser");
		sp = new SharePrefs(getApplicationContext());
		// Only the caller sends the miscal_call message. Both this callback and
		// onConnectionClosedForUser can trigger it, and the callids check in sendMiscall limits it
		// to one per session.
		if ((session.getCallerID()) == (sp.getUserid())) {
			sendMiscall(session);
		}
		try {
			ringtone.stop();
		} catch (Exception e) {
		}
		finishAllActivities(session);

	}

	@Override
	public void onConnectionClosedForUser(QBRTCSession session, Integer arg1) {
		Log.e(Splash.TAG, "onConnectionClosedForUser");
		sp = new SharePrefs(getApplicationContext());
		if ((session.getCallerID()) == (sp.getUserid())) {
			sendMiscall(session);
		}
		if (hangUpReason != null) {
			if (hangUpReason.equals("wifi_disabled")) {

			}
		}
		finishAllActivities(session);
	}

	/**
	 * Sends the miscal_call message for a logged call. It reads the call-log row for the session
	 * id (the last matching row wins), fills the template, looks up the dialog id stored in
	 * preferences under the other party's user id, and sends through ServerInterface. Sessions
	 * with no log row, or already in callids, are skipped.
	 */
	void sendMiscall(QBRTCSession session) {
		try {
			if (sp == null) {
				sp = new SharePrefs(getApplicationContext());
			}
			openDb(getApplicationContext());

			String type = "";
			String mimeType = "";
			String oppName = "";
			String friend_Id = "";
			Cursor cur = db.getThisCall(session.getSessionID());
			if (cur.getCount() > 0 && !callids.contains(session.getSessionID())) {

				while (cur.moveToNext()) {
					type = cur.getString(cur.getColumnIndex("imcalltype"));
					mimeType = cur.getString(cur.getColumnIndex("calltype"));
					oppName = cur.getString(cur.getColumnIndex("name"));
					friend_Id = cur.getString(cur.getColumnIndex("userid"));
				}
				String msg = (getApplicationContext().getResources()
						.getString(R.string.miscal_call));
				String myName = sp.getName();
				// The id is recorded before sending, so a failed send is not retried for this
				// session.
				callids.add(session.getSessionID());

				JSONObject usrObj = new JSONObject(
						sp.getGeneralString(friend_Id));
				String dialog_id = usrObj.getString("dialog_id");

				// An imcalltype of "2" puts the other party's name in [RECVR] and this user's name
				// in [CALLER]; any other value swaps them. A calltype of "1" or "2" sets [MIME] to
				// Audio or Video; other values leave the placeholder as it is.
				if (type.equals("2")) {
					msg = msg.replace("[RECVR]", oppName);

					msg = msg.replace("[CALLER]", myName);

				} else {
					msg = msg.replace("[RECVR]", myName);

					msg = msg.replace("[CALLER]", oppName);
				}
				if (mimeType.equals("1")) {
					msg = msg.replace("[MIME]", "Audio");
				} else if (mimeType.equals("2")) {
					msg = msg.replace("[MIME]", "Video");
				}
				ServerInterface serverInterface = new ServerInterface(
						getApplicationContext(), false,
						Integer.parseInt(friend_Id));
				serverInterface.sendMessageMiscallMessage(msg, dialog_id,
						Integer.parseInt(friend_Id));
			}
			closeDb();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gatekeeper for incoming calls. While another session is current, the new one is left
	 * unanswered. Otherwise a background task reads the caller id from the session's usharedata
	 * and asks get_blocked_status.php. The call is accepted through valideThnRecv only when the
	 * status is below 1, and rejected otherwise.
	 */
	@Override
	public void onReceiveNewSession(final QBRTCSession session) {
		try {
			if (getCurrentSession() != null) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		ConnectionClass cls = new ConnectionClass(getApplicationContext());
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... arg0) {
				int status = 0;
				String userid;
				try {
					String usharedata = session.getUserInfo().get(
							"usharedata");
					// Decode it
					JSONObject jObj = new JSONObject(Uri.decode(usharedata));
					userid = jObj.getString("userid");
				} catch (Exception e) {
					e.printStackTrace();
					// Without a readable caller id the task returns 1, which rejects the call.
					return 1;
				}
				try {
					// check if blocked statues
					JSONObject jsonData = new JSONObject();
					jsonData.put("txt_from_member_id", sp.getUserid() + "");
					jsonData.put("txt_to_member_id", userid);
					String response = ConnectionClass
							.getJSONResponseFromPOSTURL(
									"get_blocked_status.php",
									jsonData.toString());
					JSONObject blkObj = new JSONObject(response);
					status = Integer
							.parseInt(blkObj.getString("status"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed status request leaves status at 0, so the call goes ahead.
				return status;
			}

			// Runs on the main thread; an exception while accepting also rejects the call.
			@Override
			protected void onPostExecute(Integer result) {
				try {
					if (result < 1) {
						valideThnRecv(session);
					} else {
						session.rejectCall(session.getUserInfo());
					}
				} catch (Exception e) {
					session.rejectCall(session.getUserInfo());
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Prepares an accepted incoming call for ringing. It wakes the screen over the keyguard and
	 * starts a 20-second timeout that is checked once at the end (the ticks do nothing). It then
	 * makes the session current and opens the matching incoming screen. Example: if neither
	 * onStartConnectToUser nor onConnectedToUser runs within 20 000 ms, noMovement is still true
	 * and finishAllActivities hangs the call up.
	 */
	void valideThnRecv(final QBRTCSession session) {
		SharePrefs sp = new SharePrefs(getApplicationContext());
		long lastTime = sp.getLong(LAST_CALL_TIME);
		int i1 = (int) (System.currentTimeMillis() - lastTime);

		try {
			PowerManager pm = (PowerManager) getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);
			callWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
			callWakeLock.acquire();

			KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext()
					.getSystemService(KEYGUARD_SERVICE);
			callKeyguardLock = keyguardManager
					.newKeyguardLock("TAG");
			callKeyguardLock.disableKeyguard();
		} catch (Exception e) {
			e.printStackTrace();
		}

		noMovement = true;
		movementCountDown = new CountDownTimer(20000, 1000) {

			@Override
			public void onTick(long arg0) {

			}

			@Override
			public void onFinish() {
				if (noMovement) {
					finishAllActivities(session);
				}
			}
		}.start();
		// The session becomes current before the screen starts, so onReceiveNewSession turns away
		// further sessions from this point on.
		setCurrentSession(session, 4);

		startIncomingCallActivity(session);
		isInCommingCall = true;
	}

	/**
	 * Pushes a URI-encoded {"incoming_sensed":"1"} payload to the caller id once the incoming
	 * screen has opened; failures are only logged.
	 */
	static void callRang(Context context, Integer callerid, String dialog_id) {
		try {
			ServerFunctions server = new ServerFunctions(context);
			SharePrefs sp = new SharePrefs(context);
			JSONObject jobj = new JSONObject();
			jobj.put("incoming_sensed", "1");
			String msg = Uri.encode(jobj.toString());
			server.sendPushToIphone(String.valueOf(callerid), msg, dialog_id,
					0, "",true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the incoming screen and the code stored in the call log: "3" for a walkie-talkie,
	 * "1" for other audio calls and "2" for video. Each path also posts the matching call
	 * notification. After starting the screen, it logs the call under the session id and sends
	 * callRang to the caller. A null session does nothing.
	 */
	private void startIncomingCallActivity(QBRTCSession session) {
		if (sp == null) {
			sp = new SharePrefs(getApplicationContext());
		}
		String hasVideo = null;
		Intent intent;
		if (session != null) {
			if (session.getConferenceType().getValue() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO
					.getValue()) {
				try {
					if (isWalkieCondition(session)) {
						// With the Settingwalkie preference off, a walkie-talkie is hung up at
						// once and nothing is logged or shown.
						if (!sp.getBooleanGeneral("Settingwalkie")) {
							session.hangUp(session.getUserInfo());
							return;
						}
						hasVideo = "3";
						intent = new Intent(getApplicationContext(),
								WalkieTalkieIncoming.class);

						try {
							String usharedata = session.getUserInfo()
									.get("usharedata");
							// Decode it
							JSONObject jObj = new JSONObject(
									Uri.decode(usharedata));
							String userid = jObj.getString("userid");

							GCMIntentService.notificationCall(
									getApplicationContext(), session, GCMIntentService.NOTI_WALKIE_INCOMING, "",
									userid,"");
						} catch (Exception e) {

						}
						// Keeps the incoming walkie-talkie muted for its first seconds
						Handler handler = new Handler(
								Looper.getMainLooper());
						// Posted to the main looper because CountDownTimer needs a thread with a
						// Looper. Over 5000 ms it disables the current session's audio every 250
						// ms, about 20 times.
						handler.post(new Runnable() {
							@Override
							public void run() {
								new CountDownTimer(5000, 250) {

									@Override
									public void onTick(long arg0) {
										try {
											getCurrentSession()
													.setAudioEnabled(false);
										} catch (Exception e) {
											e.printStackTrace();
										}
										try {
											getCurrentSession()
													.getAudioEnability();
										} catch (Exception e) {
											e.printStackTrace();
										}

									}

									@Override
									public void onFinish() {

									}
								}.start();

							}
						});
					} else {
						hasVideo = "1";
						try {
							String usharedata = session.getUserInfo()
									.get("usharedata");
							// Decode it
							JSONObject jObj = new JSONObject(
									Uri.decode(usharedata));
							String userid = jObj.getString("userid");

							GCMIntentService.notificationCall(
									getApplicationContext(), session, GCMIntentService.NOTI_AUDIO_INCOMING, "",
									userid,"");
						} catch (Exception e) {

						}
						intent = new Intent(getApplicationContext(),
								AudioCallingIncoming.class);

					}
				} catch (Exception e) {
					// If reading the walkie flag or the preference throws, the call is treated as
					// a plain audio call.
					hasVideo = "1";
					try {
						String usharedata = session.getUserInfo().get(
								"usharedata");
						// Decode it
						JSONObject jObj = new JSONObject(Uri.decode(usharedata));
						String userid = jObj.getString("userid");

						GCMIntentService.notificationCall(
								getApplicationContext(), session, GCMIntentService.NOTI_AUDIO_INCOMING, "",
								userid,"");
					} catch (Exception e1) {

					}
					intent = new Intent(getApplicationContext(),
							AudioCallingIncoming.class);

				}

			} else {
				hasVideo = "2";
				try {
					String usharedata = session.getUserInfo().get(
							"usharedata");
					// Decode it
					JSONObject jObj = new JSONObject(Uri.decode(usharedata));
					String userid = jObj.getString("userid");

					GCMIntentService.notificationCall(
							getApplicationContext(), session, GCMIntentService.NOTI_VIDEO_INCOMING, "",
							userid,"");
				} catch (Exception e) {

				}
				intent = new Intent(getApplicationContext(),
						VideoCallingIncoming.class);
			}
			// callto carries the caller id as a comma-joined list of one, for example "57".
			ArrayList<Integer> u = new ArrayList<Integer>();
			u.add(session.getCallerID());
			String callerUsers = TextUtils.join(",", u);
			intent.putExtra("callto", callerUsers);
			intent.putExtra("iswalkie", "1");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Calling registeration
			try {
				openDb(getApplicationContext());
				String usharedata = session.getUserInfo().get(
						"usharedata");
				// Decode it
				JSONObject jObj = new JSONObject(Uri.decode(usharedata));
				String name = jObj.getString("name");
				String userid = jObj.getString("userid");
				// type is "0" when userid parses to a positive number, for example "57", and "1"
				// otherwise, for example "0" or a non-numeric id.
				String type = "1";
				try {
					int use = Integer.parseInt(userid);
					if (use > 0) {
						type = "0";
					}
				} catch (Exception e2) {

				}

				db.inserCallLog(name, callerUsers, "1", hasVideo,
						session.getSessionID(), type, userid, "1");
				closeDb();
			} catch (Exception e) {
				e.printStackTrace();
			}
			callRang(getApplicationContext(), session.getCallerID(), "");
		}
	}

	/**
	 * Clears the current session so that the next incoming session is accepted, allows closing by
	 * Wi-Fi state again and tears down the screens.
	 */
	@Override
	public void onSessionClosed(QBRTCSession arg0) {
		Log.e(Splash.TAG, "onSessionClosed ");
		if (isInCommingCall) {
			stopIncomeCallTimer();
		}
		currentSession = null;

		closeByWifiStateAllow = true;
		finishAllActivities(arg0);
	}

	@Override
	public void onSessionStartClose(QBRTCSession arg0) {
		Log.e(Splash.TAG, "onSessionStartClose ");
		finishAllActivities(arg0);
	}

	@Override
	public void onUserNotAnswer(QBRTCSession arg0, Integer arg1) {
		Log.e(Splash.TAG, "onUserNotAnswer ");
		finishAllActivities(arg0);
	}
	@TargetApi(18)
	private void stopIncomeCallTimer() {

	}
	public QBRTCSession getCurrentSession() {
		return currentSession;
	}

	public void setCurrentSession(QBRTCSession session, int reason) {
		currentSession = session;
	}

	/**
	 * Hangs up the current session with its own user info and clears it; if there is no session
	 * this throws and is logged. LAST_CALL_TIME is written in a separate step, so it is updated
	 * even when the hang-up fails.
	 */
	public void hangUpCurrentSession() {
		try {
			getCurrentSession().hangUp(getCurrentSession().getUserInfo());
			setCurrentSession(null, 1);

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SharePrefs sp = new SharePrefs(getApplicationContext());
			sp.setLong(LAST_CALL_TIME, System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same as the no-argument form but for a given session; it clears currentSession even when
	 * that session was not the current one.
	 */
	public void hangUpCurrentSession(QBRTCSession session) {
		try {
			session.hangUp(session.getUserInfo());
			setCurrentSession(null, 2);

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SharePrefs sp = new SharePrefs(getApplicationContext());
			sp.setLong(LAST_CALL_TIME, System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Prepares an outgoing call. It creates a WebRTC session with the opponents and adds the
	 * URI-encoded caller JSON (name, userid, avatar, iswalkie) to its user info as usharedata,
	 * which the receiving side reads in onReceiveNewSession and isWalkieCondition. It then sends a
	 * push with the incoming-call text, logs the call and makes the session current.
	 */
	public void addConversationFragmentStartCall(
			List<Integer> opponents,
			QBRTCTypes.QBConferenceType conferenceType,String walkie,String name,String userid,String avatar,String dialogname,String dialogid,String dialog_id_mc) {
	
			
		try {
			server = new ServerFunctions(getApplicationContext());
			JSONObject jobj = new JSONObject();
			jobj.put("name", name);
			jobj.put("userid", userid);
			jobj.put("avatar", avatar);
			int indx = -1;
			String hasVideo = null;

			String msg = "";
			// indx goes to the push: 1 for audio, 2 for video and -1 for any other type. hasVideo
			// uses "1", "2" and, for walkie-talkies, "3", the same codes that
			// startIncomingCallActivity writes.
			if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO) {
				indx = 1;
				hasVideo = "1";
				msg = getApplicationContext().getString(R.string.incoming_call_from);
			} else if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
				indx = 2;
				msg = getApplicationContext().getString(R.string.incoming_vidcall_from);
				hasVideo = "2";
			}
			// [USER] in the resource text becomes the caller's name.
			msg = msg.replace("[USER]", name);
			QBRTCSession session = QBRTCClient.getInstance().createNewSessionWithOpponents(opponents, conferenceType);
		    Map<String, String> info = session.getUserInfo();
			
		    if (walkie!=null&&walkie.equals("1")) {
		    	
				hasVideo = "3";
				jobj.put("iswalkie", walkie);
			}
			jobj.put("iswalkie", walkie);
			String usharedata = Uri.encode(jobj.toString());
		    info.put("usharedata",usharedata);
			// Sending message
			JSONObject jobjY = new JSONObject();
			jobjY.put("call", "yes");
			jobjY.put("callerid", userid);
			JSONObject json = new JSONObject();
			try {
				json.put("message", msg);
				json.put("x", jobjY.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Opponent ids are joined with commas; for example, [12, 34] becomes "12,34".
			server.sendPushToIphone(TextUtils.join(",", opponents), msg,
					dialog_id_mc, indx, "",false);
			try {
				openDb(getApplicationContext());

				// Calling registeration
				//

				String type = "1";
				try {
					int use = Integer.parseInt(userid);
					if (use > 0) {
						type = "0";
					}
				} catch (Exception e2) {

				}

				db.inserCallLog(dialogname, TextUtils.join(",", opponents), "2", hasVideo,
						session.getSessionID(), type, dialogid, "2");
				closeDb();
			} catch (Exception e) {
				e.printStackTrace();
			}
			setCurrentSession(session, 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * True only when usharedata decodes to JSON whose iswalkie is "1". Absent data, bad JSON or
	 * any other value gives false.
	 */
	boolean isWalkieCondition(QBRTCSession session){
		try {
			String usharedata = session.getUserInfo()
					.get("usharedata");
			// Decode it
			JSONObject jObj = new JSONObject(Uri.decode(usharedata));
			String iswalkie  = jObj.getString("iswalkie");
			if (iswalkie.equals("1")) {
				return true;
			} 
		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * Marks the call connected and asks each of the four audio and video call screens to redraw
	 * its buttons on its UI thread. Screens whose static activity is null throw and are skipped.
	 */
	void startActivitiesUi() {
		isCallConnected = true;
		try {
			AudioCallingOutgoing.activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						AudioCallingOutgoing.buttonsState(getApplicationContext());
					} catch (Exception e) {
					}

				}
			});
		} catch (Exception e) {
		}

		try {
			AudioCallingIncoming.activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						AudioCallingIncoming.buttonsState(getApplicationContext());
					} catch (Exception e) {
					}

				}
			});
		} catch (Exception e) {
		}
		try {
			VideoCallingIncoming.activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						VideoCallingIncoming.buttonsState(getApplicationContext());
					} catch (Exception e) {
					}

				}
			});
		} catch (Exception e) {
		}
		try {
			VideoCallingOutgoing.activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						VideoCallingOutgoing.buttonsState(getApplicationContext());
					} catch (Exception e) {
					}

				}

			});
		} catch (Exception e) {
		}
		
		
	}
	/**
	 * Shared teardown for every end-of-call callback, so it may run several times for one call. It
	 * drops the video views and tracks, removes the call notification and hangs up the session,
	 * which writes LAST_CALL_TIME. It stops the chat heads, marks the call disconnected, saves the
	 * caller and opponents, stops tones, releases the call wake and keyguard locks, finishes each
	 * call screen and clears their static references. The later steps each have their own try, so
	 * one failure does not stop the rest.
	 */
	public void finishAllActivities(QBRTCSession session) {
		try {
			remoteVideoTrack=null;
			remoteVideoView = null;
			localVideoTrack = null;
			localVideoView = null;
			
			GCMIntentService.removeNotification(getApplicationContext(), GCMIntentService.CALL_NOTI);
			hangUpCurrentSession(session);
			try {
				AudioChatHead.audioChatHead.stopSelf();
			} catch (Exception e) {
			}
			try {
				VideoChatHead.videoChatHead.stopSelf();
			} catch (Exception e) {
			}
			ChatService.isCallConnected = false;
			// Reached only after the steps above succeed; a null outgoing walkie activity throws
			// here and ends this block.
			WalkieTalkieOutgoing.activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						WalkieTalkieOutgoing.reloadLayout();
					} catch (Exception e) {
						e.printStackTrace();
					}
				
			    }
			});
		} catch (Exception e) {
		}
		try {
			cancelChrono();
		} catch (Exception e) {
		}
		try {
			lastCallerid = session.getCallerID();

		} catch (Exception e) {
		}
		try {
			lastopponents = session.getOpponents();

		} catch (Exception e) {
		}
		
		try {
			stopOutBeep();
		} catch (Exception e) {
		}
		try {
			callWakeLock.release();
			callKeyguardLock.reenableKeyguard();
		} catch (Exception e) {
		}
		try {
			WalkieTalkieIncoming.activity.finish();
		} catch (Exception e) {

		}
		try {
			AudioCallingOutgoing.activity.finish();
		} catch (Exception e) {

		}
		try {
			VideoCallingOutgoing.activity.finish();
		} catch (Exception e) {

		}
		try {
			VideoCallingOutgoingFullScreen.activity.finish();
		} catch (Exception e) {

		}
		try {
			VideoCallingIncomingFullscreen.activity.finish();
		} catch (Exception e) {

		}
		try {
			AudioCallingIncoming.activity.finish();
		} catch (Exception e) {
		}
		try {
			VideoCallingIncoming.activity.finish();
		} catch (Exception e) {
		}
		try {
			WalkieTalkieOutgoing.activity.finish();
		} catch (Exception e) {
		}
		try {
			AudioCallingOutgoing.activity = null;
			VideoCallingOutgoing.activity = null;
			AudioCallingIncoming.activity = null;
			VideoCallingIncoming.activity = null;
			WalkieTalkieIncoming.activity = null;
			WalkieTalkieOutgoing.activity = null;
		} catch (Exception e) {
		}
		
	}
	void cancelChrono(){
		
	}
	void beginTimer(){
		
	}
	
	/** Plays the given tone, or vibrates, depending on the ringer mode */

	public static void startOutBeep(Context context,boolean looping,int file,boolean forcePlay,int modeInCall,boolean speakerOn,int type){

		// Sets the audio mode to modeInCall and the speaker state first. forcePlay plays whatever
		// the ringer mode. Otherwise, silent and vibrate modes vibrate (pattern once, or pattern2
		// repeating when looping) and normal mode plays the file. Any other ringer value does
		// nothing.
		try {

			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.setMode(modeInCall);
			am.setSpeakerphoneOn(speakerOn);
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			Log.e(Splash.TAG, "Bracelet : "+ forcePlay + " || " + looping + " || "+ file + " || "+ type + " || "+ am.getRingerMode());
			Log.e(Splash.TAG, "Bracelet Cons : " + AudioManager.RINGER_MODE_SILENT + " || "+ AudioManager.RINGER_MODE_VIBRATE + " || "+ AudioManager.RINGER_MODE_NORMAL);
			if (forcePlay) {
				playRinger(context, looping, file, type);
			}else{
				switch (am.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
				case AudioManager.RINGER_MODE_VIBRATE:
					if(!looping)
						vibrator.vibrate(pattern, -1);
					else{
						vibrator.vibrate(pattern2, 0);
					}
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					playRinger(context, looping, file, type);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Starts a new player when none exists, or when the existing one is neither playing nor
	 * looping, so a looping ring is not restarted by later calls. A file of -101 selects the
	 * default ringtone URI; any other value is a raw resource id. The stream type is set only when
	 * it differs from STREAM_MUSIC, and the volume is then raised through Functions.setMaxVolume.
	 */
	static void playRinger(Context context,boolean looping,int file,int type){
		boolean start = false;
		try {
			if(ringtone!= null){
				if(!ringtone.isPlaying()){
					if(!ringtone.isLooping()){
						start = true;
					}
				}
			}else{
				start = true;
			}
		} catch (Exception e) {
		}
		Log.e(Splash.TAG, "Bracelet Cd : " + start);
		if(start){

			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if(file == -101){
				ringtone =  MediaPlayer.create(context, notification);
			}else{
				ringtone =  MediaPlayer.create(context, file);
			}
			if(type != AudioManager.STREAM_MUSIC){
				ringtone.setAudioStreamType(type);
			}
			ringtone.setLooping(looping);
			ringtone.start();
			function = new Functions(context);
			function.setMaxVolume();
		}
	}
	
	/**
	 * Cancels any vibration, stops and releases the player, then nulls it so that the next
	 * playRinger creates a fresh one. With nothing playing it does nothing.
	 */
	public static void stopOutBeep(){
		try {
			if (vibrator!=null) {
				vibrator.cancel();
			}
		} catch (Exception e) {
		}
		try {
			if (ringtone!=null) {

				try {
					ringtone.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				ringtone.release();
				ringtone = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returned from onBind; getService gives bound clients this service instance.
	 */
	public class ServiceBinder extends Binder {
		public ChatService getService() {
			return ChatService.this;
		}
	}
	/**
	 * Background gate for ordinary messages. It posts both member ids to get_blocked_status.php
	 * and runs verifyBlockThnProcess only when the status is below 1. A failed request or an
	 * unreadable response drops the message, and the error is only logged; the task's result is
	 * null.
	 */
	class VerifyandSendingMessageService extends AsyncTask<String, Void, Integer> {

		QBChatMessage chatMessage;
		QBChat chat;
		ConnectionClass connection;

		public VerifyandSendingMessageService(Context context, QBChat chat,
				QBChatMessage chatMessage) {
			this.connection = new ConnectionClass(context);
			this.chat = chat;
			this.chatMessage = chatMessage;
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			try {
				
				JSONObject jsonData = new JSONObject();
				jsonData.put("txt_from_member_id", sp.getUserid() + "");
				jsonData.put("txt_to_member_id", chatMessage.getSenderId());
				String response = ConnectionClass.getJSONResponseFromPOSTURL(
						"get_blocked_status.php", jsonData.toString());
				JSONObject blkObj = new JSONObject(response);
				if (Integer.parseInt(blkObj.getString("status")) < 1) {
					verifyBlockThnProcess(chat, chatMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

}
