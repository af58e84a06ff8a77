/*
 * Forwards an already cached chat message to one friend or one group through a bound ChatService,
 * and sends a neutral missed-call text to a friend. The constructor binds the service with a
 * private or a group connection, chosen by the group flag. The connection callback then sets
 * privateChat or groupChat, which the send methods need. shareMessage reads the target JSON into
 * fields, waits two seconds, closes the calling and forwarding screens, and then posts the
 * matching send to the main thread.
 */
package com.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBChatMessage;
import com.tellenex.ChatService;
import com.tellenex.ForwardMessage;
import com.tellenex.LandingPage;
import com.tellenex.R;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;

public class ServerInterface {
	public QBPrivateChatManager privateChatManager;
	public QBPrivateChat privateChat;
	public QBGroupChatManager groupChatManager;
	public QBGroupChat groupChat;
	JSONObject target,msgObj;
	/**
	 * Static, so these are shared by every instance; each connection callback overwrites them with
	 * the service it receives.
	 */
	public static ChatService mBoundServicePrivate = null;
	public static ChatService mBoundServiceGroup = null;
	public QBGroupChatManager groupchatmanager;

	/**
	 * Set to true on connect and to false on disconnect by the connection callbacks.
	 */
	public boolean mServiceBoundPrivate = false,mServiceBoundGroup=false;
	String dialogId = "";
	/**
	 * In the private case the constructor sets this, and shareMessage overwrites it from the
	 * target JSON. ServiceConnPrivate reads whatever value it holds when the callback runs.
	 */
	int friendId;
	boolean isGroup;
	/**
	 * roomid is set only by shareMessage. ServiceConnGroup reads it when the binding callback
	 * runs, so the room joined is whatever value is stored at that moment.
	 */
	String roomid = "", groupid = "", groupname = "", userids = "";
	Context activity;
	ServerFunctions server;
	SharePrefs prefs;

	/**
	 * Both branches bind ChatService with the same "start_chat" action and BIND_AUTO_CREATE; only
	 * the connection object differs. Binding is asynchronous, so privateChat and groupChat stay
	 * null until the callback runs. In the group case frienduid is ignored.
	 */
	public ServerInterface(Context context, boolean isgroup, int frienduid) {
		super();
		try {
			this.activity = context;
			server = new ServerFunctions(context);
			prefs = new SharePrefs(context);
			this.isGroup = isgroup;

			if (!isGroup) {
				friendId = frienduid;

				Intent serviceIntent = new Intent(activity, ChatService.class);
				serviceIntent.setAction("start_chat");
				connPrivate = new ServiceConnPrivate();
				activity.bindService(serviceIntent, connPrivate,
						Context.BIND_AUTO_CREATE);

			} else {
				Intent serviceIntent = new Intent(activity, ChatService.class);
				serviceIntent.setAction("start_chat");
				connGroup = new ServiceConnGroup();
				activity.bindService(serviceIntent, connGroup,
						Context.BIND_AUTO_CREATE);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * For a friend, obj supplies dialog_id and userid. For a group, it supplies dialog_id, roomid,
	 * name, groupid and userid. msgObj only supplies "msid", the key into
	 * LandingPage.qbChatMessages. A missing key throws JSONException, which is caught at the end.
	 */
	public void shareMessage(JSONObject obj, JSONObject msgObj){
		try {
			// The previous target's friend id and room are cleared before the new values are read.
			friendId = 0;
			roomid = "";
			this.target = obj;
			this.msgObj = msgObj;

			// Declared final because the timer callbacks capture it.
			final String msgid = msgObj.getString("msid");
			if (!isGroup) {
				dialogId = obj.getString("dialog_id");
				friendId = Integer.parseInt(obj.getString("userid"));
				// The timer calls onFinish once after 2000 ms, and its 1000 ms ticks do nothing,
				// so it works only as a delay. No reference to it is kept.
				@SuppressWarnings("unused")
				CountDownTimer timer = new CountDownTimer(2000, 1000) {
					public void onTick(long millisUntilFinished) {

					}

					// Finishes the current screen, then the forwarding screen, then dismisses the
					// dialog, and only then posts the send. Each step has its own try, so a
					// failure in one step, such as a context that is not an Activity, does not
					// stop the later steps.
					public void onFinish() {
						try {
							((Activity) activity).finish();
						} catch (Exception e) {
						}
						try {
							ForwardMessage.activity.finish();
						} catch (Exception e) {
						}
						try {
							Functions.dismissDialog();
						} catch (Exception e) {
						}
						try {
							// Posting queues the send on the main thread, so it runs after
							// onFinish returns.
							Handler handler = new Handler(Looper
									.getMainLooper());
							handler.post(new Runnable() {

								@Override
								public void run() {
									try {
										sendMessagePrivate(msgid);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			} else{

				dialogId = obj.getString("dialog_id");
				roomid = obj.getString("roomid");
				groupname = obj.getString("name");
				groupid = obj.getString("groupid");
				// The "userid" value holds the occupant id list. It is later sent as occupants_ids
				// and passed to newChatMessage.
				userids = obj.getString("userid");
				@SuppressWarnings("unused")
				CountDownTimer timer = new CountDownTimer(2000, 1000) {
					public void onTick(long millisUntilFinished) {

					}

					// Same sequence as the private branch, but it ends in sendMessageGroup.
					public void onFinish() {
						try {
							((Activity) activity).finish();
						} catch (Exception e) {
						}
						try {
							ForwardMessage.activity.finish();
						} catch (Exception e) {
						}
						try {
							Functions.dismissDialog();
						} catch (Exception e) {
						}
						try {
							Handler handler = new Handler(Looper
									.getMainLooper());
							handler.post(new Runnable() {

								@Override
								public void run() {
									try {
										sendMessageGroup(msgid);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();

			}
			
		} catch (Exception e) {
			// Reached only if reading the JSON fails before a timer starts. The timer would have
			// dismissed the dialog, so the dialog is dismissed here instead.
			e.printStackTrace();
			Functions.dismissDialog();
		}
		
	}

	/**
	 * Takes the cached message for msid and gives it a fresh id and MSGID from a new
	 * QBChatMessage. Addresses it to friendId and dialogId, then stamps the sender name, the
	 * picture and the dialog's destruct time. It then goes to Functions.newChatMessage and to
	 * VerifyandSendingMessage. An msgid missing from the map gives a null message, and the
	 * resulting exception is only printed.
	 */
	void sendMessagePrivate(String msgid) {
		try {
			String mid = new QBChatMessage().getId();
			QBChatMessage chatMessage = LandingPage.qbChatMessages.get(msgid);

			chatMessage.setRecipientId(friendId);
			// strings[0] and strings[1] are passed to newChatMessage as the type and the property.
			String[] strings = Functions.getTypeAndProp(activity, chatMessage);
			chatMessage.setDialogId(dialogId);
			chatMessage.setId(mid);
			chatMessage.setMarkable(true);
			chatMessage.setSaveToHistory(true);
			// Group keys are set to empty strings, so no values carried by a cached group message
			// remain on a private send.
			chatMessage.setProperty("is_group_chat", "");
			chatMessage.setProperty("roomid", "");
			chatMessage.setProperty("groupid", "");
			chatMessage.setProperty("groupname", "");
			chatMessage.setProperty("occupants_ids", "");
			chatMessage.setProperty(Data_baseActivity.MSGID, mid);
			chatMessage.setDateSent(Functions.getTimeStamp());
			chatMessage.setProperty("name", prefs.getName());
			chatMessage.setProperty("pic", prefs.getProfilePic());
			// The destruct time is looked up by dialogId here, and by groupid in the group path.
			chatMessage.setProperty(Data_baseActivity.DESTRUCT_NAME,
					String.valueOf(prefs.getDestructTime(dialogId)));

			Functions.newChatMessage(activity, chatMessage.getId(),
					chatMessage.getBody(), chatMessage.getDateSent() + "",
					Data_baseActivity.TYPE_SENT,
					chatMessage.getRecipientId() + "",
					Data_baseActivity.DEL_SENT, strings[0], strings[1],
					Data_baseActivity.DISP_UNREAD,
					chatMessage.getProperty(Data_baseActivity.DESTRUCT_NAME)
					.toString(), dialogId, String.valueOf(prefs
							.getUserid()), prefs.getName(), true, friendId + "",
							chatMessage, true, "0");

			try {
				// Sending runs on Constants.MSG_EXECUTOR_TYPE and needs privateChat, which only
				// ServiceConnPrivate sets.
				new VerifyandSendingMessage((Activity)activity, chatMessage, null, null,
						false, friendId, dialogId, privateChat).executeOnExecutor(Constants.MSG_EXECUTOR_TYPE);
			} catch (Exception e) {

				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses its arguments rather than the target fields, but privateChat still comes from the
	 * binding made for the constructor's friend. The message is flagged neutralmsg "1" and passed
	 * to newChatMessage with TYPE_ONLYMSG, an empty property and a destruct value of "0". The
	 * final argument is "1" here, where the forward paths pass "0".
	 */
	public void sendMessageMiscallMessage(String text, String dialog_id, int friend_id) {
		try {
			String property = "";
			String type = Data_baseActivity.TYPE_ONLYMSG;
			final QBChatMessage chatMessage = new QBChatMessage();
			chatMessage.setRecipientId(friend_id);
			chatMessage.setBody(text);
			chatMessage.setMarkable(true);
			chatMessage.setProperty("neutralmsg", "1");
			chatMessage
			.setDialogId(dialog_id);
			// MSGID mirrors the id the new message generated for itself.
			chatMessage.setProperty(Data_baseActivity.MSGID,
					chatMessage.getId());
			chatMessage.setDateSent(Functions.getTimeStamp());
			chatMessage.setProperty("name", prefs.getName());
			chatMessage.setProperty("pic", prefs.getProfilePic());
			chatMessage.setSaveToHistory(true);
			Functions.newChatMessage(activity, chatMessage.getId(), text,
					chatMessage.getDateSent() + "", Data_baseActivity.TYPE_SENT,
					chatMessage.getRecipientId() + "",
					Data_baseActivity.DEL_SENT, type, property,
					Data_baseActivity.DISP_UNREAD, "0", dialog_id,
					String.valueOf(prefs.getUserid()), prefs.getName(), true,
					friend_id + "", chatMessage, true, "1");

			// The send waits 2000 ms and is then posted to the main thread. Send errors are only
			// printed, and newChatMessage has already run either way.
			@SuppressWarnings("unused")
			CountDownTimer timer = new CountDownTimer(2000, 1000) {
				public void onTick(long millisUntilFinished) {

				}

				public void onFinish() {
					try {
						Handler handler = new Handler(Looper
								.getMainLooper());
						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									privateChat.sendMessage(chatMessage);
								} catch (SmackException.NotConnectedException e) {
									e.printStackTrace();
								} catch (XMPPException e) {
									e.printStackTrace();
								}catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ServiceConnPrivate connPrivate;

	/**
	 * On connect, stores the bound service statically and takes its private chat manager. It then
	 * reuses the chat with friendId, or creates one with the service passed as the second
	 * argument.
	 */
	class ServiceConnPrivate implements ServiceConnection {
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; privateChat and mBoundServicePrivate keep their old
			// values.
			mServiceBoundPrivate = false;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {

			try {
				ChatService.ServiceBinder binder = (ChatService.ServiceBinder) service;
				mBoundServicePrivate = binder.getService();
				mServiceBoundPrivate = true;
				privateChatManager = mBoundServicePrivate.getChatService().getPrivateChatManager();

				privateChat = privateChatManager.getChat(friendId);

				if (privateChat == null) {
					privateChat = mBoundServicePrivate.getChatService()
							.getPrivateChatManager()
							.createChat(friendId, mBoundServicePrivate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the private path, the new id is set before getTypeAndProp reads the message. The
	 * message is sent synchronously on the calling thread and then stored with a null recipient
	 * under groupid; a failed send stores nothing and is told to the user.
	 */
	void sendMessageGroup(String msgid) {
		try {
			String mid = new QBChatMessage().getId();
			QBChatMessage chatMessage = LandingPage.qbChatMessages.get(msgid);
			chatMessage.setId(mid);
			String[] strings = Functions.getTypeAndProp(activity, chatMessage);

			chatMessage.setMarkable(true);
			chatMessage.setSaveToHistory(true);
			// SENDER_ID and uidval both carry the user's own id.
			chatMessage.setProperty(Data_baseActivity.SENDER_ID, String.valueOf(prefs
					.getUserid()));
			chatMessage.setProperty(Data_baseActivity.MSGID, mid);
			chatMessage.setProperty("roomid", roomid);
			chatMessage.setProperty("groupid", groupid);
			chatMessage.setProperty("groupname", groupname);
			chatMessage.setProperty("uidval", String.valueOf(prefs.getUserid()));
			chatMessage.setProperty("name", prefs.getName());
			chatMessage.setDateSent(Functions.getTimeStamp());
			chatMessage.setProperty("occupants_ids", userids);
			chatMessage.setProperty(Data_baseActivity.DESTRUCT_NAME,
					String.valueOf(prefs.getDestructTime(groupid)));
			groupChat.sendMessage(chatMessage);

			Functions.newChatMessage(activity, chatMessage.getId(),
					chatMessage.getBody(), chatMessage.getDateSent() + "",
					Data_baseActivity.TYPE_SENT, null,
					Data_baseActivity.DEL_SENT, strings[0], strings[1],
					Data_baseActivity.DISP_UNREAD,
					chatMessage.getProperty(Data_baseActivity.DESTRUCT_NAME)
					.toString(), groupid, String.valueOf(prefs
							.getUserid()), prefs.getName(), false, userids,
							chatMessage, true, "0");


		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			new Functions(activity).showToast(R.string.error_sending_message);
		} catch (XMPPException e) {
			e.printStackTrace();
			new Functions(activity).showToast(R.string.error_sending_message);
		}catch (Exception e) {
			// A msgid missing from qbChatMessages or a null groupChat also ends here, so the user
			// gets the same error toast.
			e.printStackTrace();
			new Functions(activity).showToast(R.string.error_sending_message);
		}
	}

	private ServiceConnGroup connGroup;

	/**
	 * On connect, joins the room named by roomid through the service, then reuses that room's
	 * group chat or creates it.
	 */
	class ServiceConnGroup implements ServiceConnection {
		public void onServiceDisconnected(ComponentName name) {
			mServiceBoundGroup = false;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {

			try {
				ChatService.ServiceBinder binder = (ChatService.ServiceBinder) service;
				mBoundServiceGroup = binder.getService();
				mServiceBoundGroup = true;

				mBoundServiceGroup.joinGroupChat(roomid);
				
				groupchatmanager = mBoundServiceGroup.getChatService().getGroupChatManager();

				groupChat = groupchatmanager.getGroupChat(roomid);
				if (groupChat == null) {
					groupChat = mBoundServiceGroup.getChatService().getGroupChatManager().createGroupChat(roomid);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
