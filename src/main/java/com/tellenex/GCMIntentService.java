/*
 * Receives push messages and turns them into notifications, call screens and list refreshes.
 * onMessage URL-decodes the "message" extra and tries four payload shapes in turn: a nested
 * new-group announcement, a chat message or ringing signal, a group walkie-talkie start or
 * hang-up, and a new-group push with an image. A missing JSON key throws inside a shape's try
 * block and hands control to the next shape. The public static helpers work from any Context and
 * share ChatService's database, which records the message ids already notified and the
 * notification id posted for each message with its dialog. All call notifications share CALL_NOTI,
 * so a newer one replaces the older.
 */
package com.tellenex;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.tellenex.calling.AudioCallingIncoming;
import com.tellenex.calling.AudioCallingOutgoing;
import com.tellenex.calling.VideoCallingIncoming;
import com.tellenex.calling.VideoCallingOutgoing;
import com.tellenex.calling.WalkieTalkieIncoming;
import com.tellenex.calling.WalkieTalkieIncomingGroup;
import com.tellenex.calling.WalkieTalkieOutgoing;
import com.tellenex.calling.WalkieTalkieOutgoingGroup;
import com.utils.Functions;
import com.utils.MenuFunction;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String TAG = "GCMIntentService";
	SharePrefs sp;
	public static String destination;
	/**
	 * Resolved once, when the class loads, from the external storage directory; sdcardunder adds
	 * the trailing separator so file paths can be built by plain concatenation.
	 */
	public static String sdcard = Environment.getExternalStorageDirectory()+File.separator+"BumpSharing";
	public static String sdcardunder = sdcard+File.separator;

	private ServerFunctions server;
    /**
     * Set by ServiceConn once the bind made in onMessage's new-group branch connects; being
     * static, it outlives this service object.
     */
    public static ChatService mBoundService = null;

    /**
     * Call kinds passed as intentType to notificationCall; each outgoing kind is its incoming
     * digit doubled, e.g. audio 2 and 22, group walkie 4 and 44.
     */
    public static final int NOTI_WALKIE_INCOMING = 1;
    public static final int NOTI_AUDIO_INCOMING = 2;
    public static final int NOTI_VIDEO_INCOMING = 3;
    public static final int NOTI_WALKIE_GROUP_INCOMING = 4;
    public static final int NOTI_MISCALL = 5;

    public static final int NOTI_WALKIE_OUTGOING = 11;
    public static final int NOTI_WALKIE_GROUP_OUTGOING = 44;
    public static final int NOTI_AUDIO_OUTGOING = 22;
    public static final int NOTI_VIDEO_OUTGOING = 33;

	/**
	 * Notification ids, also used as PendingIntent request codes; private-message notifications
	 * and newGroupNotification use time-based ids instead, so several can be shown at once.
	 */
	public static int CALL_NOTI = 1232;
	public static int GROUP_MSG_NOTI = 1233;
	public static int PRIVATE_MSG_NOTI = 1234;
	public static int NEW_GROUP_NOTI = 1235;
	public static int ADMIN_NOTI = 1236;

	/**
	 * Set by ServiceConn when the service connects and cleared when it disconnects.
	 */
	public boolean mServiceBound = false;

	// Taken to show a group walkie-talkie over the lock screen, until its hang-up push
	private static PowerManager.WakeLock walkieWakeLock;
	/**
	 * Both locks are static so the hang-up push, handled by a later onMessage call, reaches the
	 * same objects even if the service object has been recreated.
	 */
	private static KeyguardManager.KeyguardLock walkieKeyguardLock;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	// The id is saved before LandingPage.register() runs, so it stays stored even when that
    	// call throws, which is swallowed.
    	Log.e(TAG, "Ongcm registered : "+registrationId);
    	sp = new SharePrefs(context);
        sp.setGCMId(registrationId);

        try {
	        LandingPage.register();
        } catch (Exception e1) {
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Log.e(TAG, "Gcm onUnregistered : "+registrationId);

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	JSONObject msg;
    	try {
			sp = new SharePrefs(context);
			// getExtras() is null when the intent carries no extras; the outer catch then drops
			// the push silently.
			String payload = intent.getExtras().getString("message");
			Log.e(TAG, "Gcm onMessage : "+payload);

			try {
				String decoded = Uri.decode(payload);

				// Shape 1: the payload holds a "msg" string that is itself JSON; only a NewGroup
				// value of "NewGroupCreated" is handled here, and any other value or a missing key
				// falls through to shape 2.
				JSONObject push = new JSONObject(decoded);

				JSONObject pushMsg = new JSONObject(push.getString("msg"));
				Log.e(TAG, "Gcm onMessage2 : "+payload);

				{
					String new_group_key = pushMsg.getString("NewGroup");
					if (new_group_key.equals("NewGroupCreated")) {
						Intent intentService = new Intent(context,ChatService.class);
						intentService.setAction("start_chat");
						// Bound through the application context; ServiceConn stores the service
						// and runs its bgTask once the connection arrives.
						conn = new ServiceConn();
						getApplicationContext().bindService(intentService,conn,Context.BIND_AUTO_CREATE);

						// The inner "msg" field becomes the notification title, and the whole
						// inner object rides in the tap intent.
						newGroupNotification(context, pushMsg.getString("msg"), pushMsg.toString());

						try {
							ServerFunctions.refreshRecentListing();
						} catch (Exception e) {
						}
						return ;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				String decoded = Uri.decode(payload);

				// Shape 2: a msg_push of "1" marks a chat message or ringing signal, and from then
				// on this branch returns whatever happens inside, so later shapes are not tried.
				msg = new JSONObject(decoded);

				String ismsg = msg.getString("msg_push");
				if (ismsg.equals("1")) {
					try {
						// An incoming_sensed of "1" only starts the beep while an outgoing audio
						// or video call screen is open, then returns; a missing key falls through
						// to the message handling below.
						String iscomingmsg = msg.getString("incoming_sensed");
						if (iscomingmsg.equals("1")) {
							try {
								if (AudioCallingOutgoing.activity != null) {
									ChatService.startOutBeep(context, true, R.raw.beep, true, AudioManager.MODE_IN_COMMUNICATION, false, AudioManager.STREAM_VOICE_CALL);
								} else if (VideoCallingOutgoing.activity != null) {
									ChatService.startOutBeep(context, true, R.raw.beep, true, AudioManager.MODE_IN_COMMUNICATION, false, AudioManager.STREAM_VOICE_CALL);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return ;
						}
					} catch (Exception e) {

					}

					try {
						// Pushes echoing the user's own messages are skipped, as are pushes with
						// an empty msgid; a non-numeric userid throws, which also ends handling.
						if (Integer.parseInt(msg.getString("userid")) == sp.getUserid()) return;
						if (msg.getString("msgid").equals("")) return ;

						// The whole push object goes in as jobj so the notification can read
						// msgid, dialog_id and badgecount from it.
						createMessageNotification(context, msg.getString("userid"), msg.getString("msg"), msg.getString("name"), msg.toString());
					} catch (Exception e) {
						return ;
					}
					return ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				String decoded = Uri.decode(payload);
				// Shape 3: group walkie-talkie pushes carry is_group_walkie "1".
				JSONObject walkiePush = new JSONObject(decoded);

				String iswalkie = walkiePush.getString("is_group_walkie");
				if (iswalkie.equals("1")) {
					try {
						// A hangup of "1" closes the group walkie screen if it is open, and lets
						// the screen and keyguard locks below go. When none is open, the null
						// activity throws and is swallowed.
						Boolean hangup = walkiePush.getString("hangup").equals("1");
						if (hangup) {
							// Here we will finish if app opened and group walkie active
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
							return ;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A start push is acted on only when no group walkie screen is open and the
					// user is not placing a group walkie call.
					if (WalkieTalkieIncomingGroup.activity == null) {
						if (WalkieTalkieOutgoingGroup.busyCalling) {
							return;
						}

						SharePrefs sp = new SharePrefs(context);
						// The Settingwalkie preference must be on, and the push must carry hangup
						// "0"; any other hangup value returns without showing anything.
						if (sp.getBooleanGeneral("Settingwalkie")) {

							Boolean hangup = walkiePush.getString("hangup").equals("0");
							if (!hangup) return ;

							try {
								// The screen is woken and the keyguard disabled before starting
								// the activity, so the incoming group walkie shows over a locked
								// phone, until the hang-up push above.
								PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

						        walkieWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
						        walkieWakeLock.acquire();

						        //this a code to dismiss the keyguard

						        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
						        walkieKeyguardLock =  keyguardManager.newKeyguardLock("TAG");
						        walkieKeyguardLock.disableKeyguard();
							} catch (Exception e) {
								e.printStackTrace();
							}

							Intent intent2 = new Intent(context,WalkieTalkieIncomingGroup.class);
							intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The raw, still-encoded payload is handed on for the activity to
							// parse.
							intent2.putExtra("is_group_walkie", payload);
							context.startActivity(intent2);
						}
					}
					return ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// from group
	        try {
	            // Shape 4: ChatService is started, if it is not running, before the payload is
	            // parsed, so this runs for every push that reaches this point.
	            checkServiceAndRun();
				String value = Uri.decode(payload);
	        	JSONObject groupPush = new JSONObject(value);

	        	String is_new_group = groupPush.getString("is_new_group");
				if (!is_new_group.equals("1")) return ;

				String groupname = groupPush.getString("name");
				String imageurl = groupPush.getString("imageurl");

				int imageid;
				try {
					// A missing or non-numeric imageid or adminid falls back to 0, whereas a
					// missing name, imageurl, userid, groupid or roomid throws and skips the
					// notification.
					imageid = Integer.parseInt(groupPush.getString("imageid"));
				} catch (Exception e1) {
					imageid = 0;
				}

				String userid = groupPush.getString("userid");
				String groupid = groupPush.getString("groupid");
				String roomid = groupPush.getString("roomid");
				int adminid;
				try {
					adminid = Integer.parseInt(groupPush.getString("adminid"));
				} catch (Exception e1) {
					adminid = 0;
				}

				// Only the group name and image url reach the notification; createNotification
				// downloads the image before posting.
				createNotification(getApplicationContext(), groupname, imageurl);
			} catch (Exception e) {
			}

		} catch (Exception e) {
		}
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        getString(R.string.gcm_deleted, total);
    }

    @Override
    public void onError(Context context, String errorId) {
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Shows an admin message under the fixed ADMIN_NOTI id, so a newer admin message replaces the
     * older one; tapping opens CheckAndMove with nav 3.
     */
    void notificationGenerate(Context context, String msgbody){
    	try {
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);

			// action listener on go to the application
			Intent intent = new Intent(context, CheckAndMove.class);
			intent.putExtra("nid", ADMIN_NOTI);
			intent.putExtra("nav", 3);

	        ChatService.startOutBeep(context, false, R.raw.water_drop_sms, false, AudioManager.MODE_IN_CALL, true, AudioManager.STREAM_MUSIC);

	        NotificationManager mNotificationManager =
	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        // Request code ADMIN_NOTI with FLAG_UPDATE_CURRENT reuses one PendingIntent and
	        // refreshes its extras on each call.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, ADMIN_NOTI, intent,
	        		PendingIntent.FLAG_UPDATE_CURRENT);


	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(context)
	                .setSmallIcon(R.drawable.logo)
	                .setLargeIcon(bmp)
	                .setContentTitle(context.getResources().getString(R.string.admin_msg))
	                .setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(msgbody))
	                .setContentText(msgbody).setAutoCancel(true);
	        mBuilder.setContentIntent(contentIntent);
	        mNotificationManager.notify(ADMIN_NOTI, mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }


    /**
     * Shows a new-group notification whose large icon is the image fetched from url, or usrimg
     * when the download or decode gives null, scaled to 120 by 120 pixels.
     */
    void createNotification(Context context, String noti_msg, String url){
    	try {
    		// get url from here
    		// download image into bitmap
    		// display image into bitmap

			Bitmap bmp;
			bmp = getBitmapFromURL(url);

			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.usrimg);
			}

			bmp = Bitmap.createScaledBitmap(bmp, 120, 120, false);

			// action listener on go to the application
			Intent intent = new Intent(context, CheckAndMove.class);
			// The fixed NEW_GROUP_NOTI id means a later group push replaces this notification
			// rather than adding another.
			intent.putExtra("nid", NEW_GROUP_NOTI);

	        ChatService.startOutBeep(context, false, R.raw.water_drop_sms, false, AudioManager.MODE_IN_CALL, true, AudioManager.STREAM_MUSIC);

	        NotificationManager mNotificationManager =
	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent contentIntent = PendingIntent.getActivity(context, NEW_GROUP_NOTI, intent,
	        		PendingIntent.FLAG_UPDATE_CURRENT);


	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(context)
	                .setSmallIcon(R.drawable.logo)
	                .setLargeIcon(bmp)
	                .setContentTitle(context.getResources().getString(R.string.create_group))
	                .setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(noti_msg))
	                .setContentText(noti_msg).setAutoCancel(true);

           mBuilder.setContentIntent(contentIntent);
           mNotificationManager.notify(NEW_GROUP_NOTI, mBuilder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * Posts one notification per chat message id, plays the message tone and updates the launcher
     * badge, then records the notification against its dialog so removeParticularDialogNoti can
     * clear it. A missing msgid, dialog_id or badgecount throws and nothing is shown.
     */
    public static void createMessageNotification(Context context, String sid, String msgbody, String sendername, String jobj){

		try {
			JSONObject j = new JSONObject(jobj);
			String msgid = j.getString("msgid");
			String dialog = j.getString("dialog_id");
			String count = j.getString("badgecount");
			try {
				// A badgecount that is not a number leaves the launcher badge unchanged.
				ShortcutBadger.with(context.getApplicationContext()).count(Integer.parseInt(count));
			} catch (Exception e) {
			}

			// The cast keeps the low 32 bits of the current time in milliseconds, so the id can be
			// negative; e.g. a time of 4294967301 ms gives 5.
			int notid = (int)System.currentTimeMillis();

		   	// validate if noti is not already present then add noti
			// else should not has any action or should not display noti
			ChatService.openDb(context);
			// A message id already in the notification table returns before any sound or
			// notification, so a repeated push is shown once.
			int countN = ChatService.db.isNotificationPresent(msgid);
			ChatService.closeDb();

			if (countN > 0) return ;

			Bitmap bmp = null;
			try {
				// A missing profile picture makes decodeFile return null and the scaling throw,
				// leaving bmp null so usrimg is used below.
				File imgsession = new File(Functions.PROFILEPIC_FOLDER, sid + ".png");

				bmp = BitmapFactory.decodeFile(imgsession.getAbsolutePath());
				bmp = Bitmap.createScaledBitmap(bmp, 120, 120, false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.usrimg);
			}

			// action listener on go to the application
			Intent intent = new Intent(context, CheckAndMove.class);
			// The tap intent carries this notid and the full push JSON.
			intent.putExtra("nid", notid);
			intent.putExtra("data", jobj);

	        ChatService.startOutBeep(context, false, R.raw.water_drop_sms, false, AudioManager.MODE_IN_CALL, true, AudioManager.STREAM_MUSIC);

	        NotificationManager mNotificationManager =
	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        // Using notid as the request code gives each message its own PendingIntent, so
	        // FLAG_UPDATE_CURRENT does not overwrite another message's data extra.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, notid, intent,
	        		PendingIntent.FLAG_UPDATE_CURRENT);


	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(context)
	                .setSmallIcon(R.drawable.logo)
	                .setLargeIcon(bmp)
	                .setContentTitle(sendername)
	                .setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(msgbody))
	                .setContentText(msgbody).setAutoCancel(true);

           mBuilder.setContentIntent(contentIntent);
           mNotificationManager.notify(notid, mBuilder.build());

           ChatService.openDb(context);
           // Stored only after notify succeeds, with notid as a string; removeParticularDialogNoti
           // later parses it back from the noti column.
           ChatService.db.insertNotificationMsg(msgid, dialog, String.valueOf(notid));
           ChatService.closeDb();


           // for recent private message
			try {
				// While LandingPage.activity is unset the call throws and is caught; the adapter
				// refresh itself must run on the UI thread.
				LandingPage.activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							LandingPage.recentPrivateChatAdapter.notifyDataSetChanged();
						} catch (Exception e) {
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

			// for recent group message
			try {
				LandingPage.activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							LandingPage.recentGroupChatAdapter.notifyDataSetChanged();
						} catch (Exception e) {
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

    }

	private ServiceConn conn;

	/**
	 * Shows a call notification whose tap opens the screen matching intentType, with a body from a
	 * string resource whose [USER] placeholder is replaced by the caller name. With no callerName,
	 * the name comes from the session's usharedata user info, which is URL-encoded JSON.
	 */
	public static void notificationCall(final Context context, QBRTCSession session, int intentType, String callerName,String callto, String dialogid) {
		try {
			String msgBody = "";

			if (callerName == null) callerName = "";
			if (callerName.equals("")) {
				if (session != null) {

					String usharedata = session.getUserInfo().get("usharedata");
					String decoded = Uri.decode(usharedata);
					JSONObject obj = new JSONObject(decoded);

					callerName = obj.getString("name");
				}
			}

			Bitmap emptyBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);

			int smallIcon = R.drawable.logo;
			Intent intent = null;
			// Every call kind posts under CALL_NOTI, so a new call notification replaces the
			// previous one.
			int notid = CALL_NOTI;

			 Log.e(Splash.TAG, "Call type : "+intentType);
			 if (intentType == NOTI_AUDIO_INCOMING) {
				intent = new Intent(context, AudioCallingIncoming.class);
				msgBody = context.getResources().getString(R.string.on_incoming_audio_call).replace("[USER]", callerName);
			} else if (intentType == NOTI_VIDEO_INCOMING) {
				intent = new Intent(context, VideoCallingIncoming.class);
				msgBody = context.getResources().getString(R.string.on_incoming_video_call).replace("[USER]", callerName);
			} else if (intentType == NOTI_MISCALL) {
				intent = new Intent(context, CheckAndMove.class);
				intent.putExtra("nav", 5);
				smallIcon = R.drawable.missed_call;

				msgBody = context.getResources().getString(R.string.on_miscall_from_call).replace("[USER]", callerName);
			} else if (intentType == NOTI_WALKIE_GROUP_INCOMING) {
				intent = new Intent(context, WalkieTalkieIncomingGroup.class);

				msgBody = context.getResources().getString(R.string.on_incoming_group_walkie).replace("[USER]", callerName);
			} else if (intentType == NOTI_WALKIE_INCOMING) {
				intent = new Intent(context, WalkieTalkieIncoming.class);
				msgBody = context.getResources().getString(R.string.on_incoming_walkie).replace("[USER]", callerName);
			} else if (intentType == NOTI_WALKIE_OUTGOING) {
				intent = new Intent(context, WalkieTalkieOutgoing.class);
				msgBody = context.getResources().getString(R.string.on_outgoing_walkie).replace("[USER]", callerName);
			} else if (intentType == NOTI_WALKIE_GROUP_OUTGOING) {
				intent = new Intent(context, WalkieTalkieOutgoingGroup.class);

				msgBody = context.getResources().getString(R.string.on_outgoing_group_walkie).replace("[USER]", callerName);
			} else if (intentType == NOTI_AUDIO_OUTGOING) {
				intent = new Intent(context, AudioCallingOutgoing.class);

				msgBody = context.getResources().getString(R.string.on_outgoing_audio_call).replace("[USER]", callerName);
			} else if (intentType == NOTI_VIDEO_OUTGOING) {
				intent = new Intent(context, VideoCallingOutgoing.class);

				msgBody = context.getResources().getString(R.string.on_outgoing_video_call).replace("[USER]", callerName);
			}
	        // An intentType matching none of the constants leaves intent null; this line then
	        // throws and the catch posts nothing.
	        intent.putExtra("callto", callto);

	        Log.e(Splash.TAG, "Call intent : "+intent);

	        intent.putExtra("nid", CALL_NOTI);

	        NotificationManager mNotificationManager =
	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent contentIntent = PendingIntent.getActivity(context, notid, intent,
	        		PendingIntent.FLAG_UPDATE_CURRENT);

	        // Auto-cancel is off, so tapping does not dismiss the notification; removeNotification
	        // with CALL_NOTI clears it.
	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(context)
	                .setSmallIcon(smallIcon)
	                .setLargeIcon(emptyBmp)
	                .setContentTitle(msgBody)
	                .setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(msgBody))
	                .setContentText(msgBody).setAutoCancel(false);

           mBuilder.setContentIntent(contentIntent);
           mNotificationManager.notify(CALL_NOTI, mBuilder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * Shows a new-group notification titled with the group name under a time-based id, so several
     * groups can be listed together; the tap intent carries the json and a "type" of false, and a
     * different tone plays than for messages.
     */
    public static void newGroupNotification(Context context, String gname, String json){
    	try {
			int notid = (int)System.currentTimeMillis();
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.logo);

			// action listener on go to the application
			Intent intent = new Intent(context, CheckAndMove.class);
			intent.putExtra("nid", notid);

			intent.putExtra("data", json);
			intent.putExtra("type", false);

			ChatService.startOutBeep(context, false, R.raw.cute_msg_tone, false, AudioManager.MODE_IN_CALL, true, AudioManager.STREAM_MUSIC);

	        NotificationManager mNotificationManager =
	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent contentIntent = PendingIntent.getActivity(context, notid, intent,
	        		PendingIntent.FLAG_UPDATE_CURRENT);

	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(context)
	                .setSmallIcon(R.drawable.logo)
	                .setLargeIcon(bmp)
	                .setContentTitle(gname)
	                .setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(context.getResources().getString(R.string.new_group)))
	                .setContentText(context.getResources().getString(R.string.new_group)).setAutoCancel(true);

           mBuilder.setContentIntent(contentIntent);
           mNotificationManager.notify(notid, mBuilder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Cancelling an id that is not shown has no effect.
     */
    public static void removeNotification(Context context, int nid){
    	try {
			NotificationManager notifManager= (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			notifManager.cancel(nid);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Cancels every notification recorded for dialogid in ChatService's database; rows whose noti
     * value is not a number are skipped.
     */
    public static void removeParticularDialogNoti(Context context, String dialogid){
    	ChatService.openDb(context);

    		Cursor cur = ChatService.db.getAllThisDialogNoti(dialogid);
    			while (cur.moveToNext()) {
				try {
					int notid = Integer.parseInt(cur.getString(cur.getColumnIndex("noti")));

					GCMIntentService.removeNotification(context, notid);
				} catch (Exception e) {
				}
			}

    	ChatService.closeDb();
    }

	/**
	 * Downloads and decodes an image; a malformed url or a failed connection returns null, and so
	 * does a stream that decodeStream cannot decode.
	 */
	public Bitmap getBitmapFromURL(String strURL)
	{
	    try
	    {
	        URL url = new URL(strURL);
	        HttpURLConnection connection = (HttpURLConnection) url
	                .openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        return BitmapFactory.decodeStream(input);
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	        return null;
	    }
	 }

	/**
	 * Starts ChatService only when MenuFunction reports it is not running; any error is logged and
	 * ignored.
	 */
	void checkServiceAndRun() {
		try {
			if (!MenuFunction.isMyServiceRunning(ChatService.class, getApplicationContext())) {
				Intent intent = new Intent(getApplicationContext(),
						ChatService.class);
				startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives ChatService's binder from the bind in onMessage; on connect it publishes the
	 * service in the static mBoundService, marks it bound and starts its bgTask.
	 */
	class ServiceConn implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
			ChatService.ServiceBinder binder = (ChatService.ServiceBinder) service;

			GCMIntentService.mBoundService = binder.getService();
			mServiceBound = true;

			GCMIntentService.mBoundService.bgTask();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
		}

	}
}
