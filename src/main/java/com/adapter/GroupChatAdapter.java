/*
 * Binds a list of chat message JSON objects to list rows, one inflated row_message_group layout
 * per message. Each row shows as one of three things: a one-line neutral notice, a received bubble
 * with the sender's name and avatar, or a sent bubble with a delivery-status mark. getView reads
 * fields such as "type", "mimeval", "msg", "key_property" and "destruct" and picks which of the
 * row's views to show. It then wires tap handlers that open an image, audio, video or map, and
 * long-press handlers that hand the message to Functions.copyShareDelete. Self-destruct timing is
 * tracked through the SharePrefs key "readmsg-<msid>" together with Functions.setDeleteTime, and
 * binding a received row also sends a read receipt in the background.
 */
package com.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.CustomTextView;
import com.app.ive.ImageLoaderFile;
import com.app.ive.ImageLoaderFileSquare;
import com.app.ive.ImageLoaderThumb;
import com.app.ive.RoundedImageView;
import com.app.ive.RoundedImg;
import com.quarevex.ChatFragment;
import com.quarevex.GroupChatFragment;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBChatMessage;
import com.tellenex.ChatService;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.tellenex.Splash;
import com.utils.Data_baseActivity;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class GroupChatAdapter extends BaseAdapter {
	/**
	 * Used to inflate rows, read resources and start the viewer activities that tap handlers
	 * launch.
	 */
	private Context mContext;
	/**
	 * The list passed to the constructor is held as is, not copied, and every position given to
	 * getCount, getItem and getView indexes straight into it.
	 */
	ArrayList<JSONObject> list;
	
	SharePrefs sp;
	/**
	 * One loader shared by all instances, fetched once from AppController; it serves the network
	 * image views (stickers and remote images) through setImageUrl.
	 */
	public static ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	private QBPrivateChat qbPrivateChat;
	private QBPrivateChatManager privateChatManager;
	private ServerFunctions server;
	Functions function;

	String YOU;

	/**
	 * Screen size from Functions.getScreenSize; element 0 is taken as the width when computing
	 * widthVal.
	 */
	private int[] dimension;

	/**
	 * 100 dp converted to pixels once, so the conversion is not repeated per row.
	 */
	int hundredPx;
	private int widthVal;
	/**
	 * Static, so it is shared by every instance and reset to false each time any adapter is
	 * constructed.
	 */
	public static boolean submittedForDownloading;

	/**
	 * Builds thumbnails from local video files, for both received and sent video rows.
	 */
	ImageLoaderThumb thumbnail;

	/**
	 * Loads images from file paths; used for the sender avatars and the user's own profile
	 * picture.
	 */
	private ImageLoaderFile imgFile;
	private boolean imgprocessed;
	/**
	 * Loads local image and sticker files into the square thumbnail views.
	 */
	ImageLoaderFileSquare imageLoadFileSquare;

	ArrayList<String> updateList = new ArrayList<String>();
	HashMap<String, Bitmap> pp = new HashMap<String, Bitmap>();
	/**
	 * Dialog id forwarded to Functions.setDeleteTime and Functions.showImage so they can act on
	 * this conversation.
	 */
	String dialogid;
	// Set by ChatAdapter, which serves the one-to-one chat with this same adapter.
	boolean isPrivate;

	/**
	 * Builds the helpers each row needs and stores the list and dialog id. Obtaining the chat
	 * manager and chat sits in its own try, so when ChatService.chatService is not ready both
	 * fields stay null and construction still finishes.
	 */
	public GroupChatAdapter(Context c, ArrayList<JSONObject> l, String d) {
		mContext = c;
		list = l;

		sp = new SharePrefs(mContext);
		submittedForDownloading = false;
		server = new ServerFunctions(mContext);
		function = new Functions(mContext);
		dimension = Functions.getScreenSize(mContext);
		hundredPx = Functions.dpToPx(100);
		thumbnail = new ImageLoaderThumb(mContext);
		try {
			privateChatManager = ChatService.chatService.getPrivateChatManager();
			qbPrivateChat = privateChatManager.getChat(sp.getUserid());
		} catch (Exception e) {
		}

		// Screen width minus 100 dp; for example, a 1080 px wide screen at 3x density gives 1080 -
		// 300 = 780.
		widthVal = dimension[0] - hundredPx;

		imgFile = new ImageLoaderFile(mContext);
		imageLoadFileSquare = new ImageLoaderFileSquare(mContext);
		// Localized "you" string, loaded once here instead of on every bind.
		YOU = mContext.getResources().getString(R.string.you);
		dialogid = d;
	}

	/**
	 * Position bound last, used to pick the row animation's direction; it starts at -1, so the
	 * first row bound, at position 0, counts as moving downward.
	 */
	private int lastPosition = -1;

	@Override
	public JSONObject getItem(final int position) {
		return list.get(position);
	}

	/**
	 * Caches every view lookup for one inflated row; it is attached with setTag and reused when
	 * the list recycles that row. Because a recycled row keeps the state of the message it showed
	 * before, getView hides and resets these views before showing the ones the current message
	 * needs.
	 */
	static class ViewHolder {
		RelativeLayout all;
		RelativeLayout msg_container;
		RoundedImg sender2, mine;
		TextView misscall;
		CustomTextView recvname;
		ImageView translate, sentcolor, isvideo, isvideorcv;

		ImageView recv_translucent, sent_translucent;
		RoundedImageView sentImage, rcvImage, sticker_sent, sticker_rcv;
		RoundedImg rcvImageLocal, sentImageLocal, rcv100, sent100, sticker_sent_local;
		RelativeLayout send, recv, sentLrDiv, rcvdiv;
		TextView timeval, txtSender, msgDate, txtRecvDate, rcvLr, sndLr, txtSentDate, msgidval;
		ProgressBar recv_pb, sent_pb, pb;
		ImageView bomb, audiorecv, audionsent;

	}

	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever entries are inserted or removed.
		return position;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_message_group, null);
			holder = new ViewHolder();
			holder.msg_container = (RelativeLayout) convertView.findViewById(R.id.msg_container);
			holder.sender2 = (RoundedImg) convertView.findViewById(R.id.profilepicrecv2);
			holder.mine = (RoundedImg) convertView.findViewById(R.id.profilepicsend);
			holder.translate = (ImageView) convertView.findViewById(R.id.translate);
			holder.recvname = (CustomTextView) convertView.findViewById(R.id.recvname);

			holder.recv_translucent = (ImageView) convertView.findViewById(R.id.translucent);
			holder.sent_translucent = (ImageView) convertView.findViewById(R.id.translucentsent);

			holder.bomb = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.recv_pb = (ProgressBar) convertView.findViewById(R.id.pbrcv);
			holder.sent_pb = (ProgressBar) convertView.findViewById(R.id.pbsent);

			holder.misscall = (TextView) convertView.findViewById(R.id.miscall_txt);
			holder.all = (RelativeLayout) convertView.findViewById(R.id.all);

			holder.audiorecv = (ImageView) convertView.findViewById(R.id.audiorcv);
			holder.audionsent = (ImageView) convertView.findViewById(R.id.audiosnt);

			holder.timeval = (TextView) convertView.findViewById(R.id.timerval);
			holder.msgDate = (TextView) convertView.findViewById(R.id.msgdate_group);
			holder.txtRecvDate = (TextView) convertView.findViewById(R.id.txtRecvDate);

			holder.sentcolor = (ImageView) convertView.findViewById(R.id.sentcolor);
			holder.txtSentDate = (TextView) convertView.findViewById(R.id.txtSentDate);

			holder.rcvLr = (TextView) convertView.findViewById(R.id.txtRecvLr);
			holder.sndLr = (TextView) convertView.findViewById(R.id.txtSndLr);

			holder.sentImage = (RoundedImageView) convertView.findViewById(R.id.sendImg);
			holder.rcvImage = (RoundedImageView) convertView.findViewById(R.id.recvImg);
			holder.sentImageLocal = (RoundedImg) convertView.findViewById(R.id.sendImglocal);
			holder.rcvImageLocal = (RoundedImg) convertView.findViewById(R.id.recvImglocal);

			holder.sent100 = (RoundedImg) convertView.findViewById(R.id.send100);
			holder.rcv100 = (RoundedImg) convertView.findViewById(R.id.recv100);

			holder.isvideorcv = (ImageView) convertView.findViewById(R.id.isvideorcv);
			holder.isvideo = (ImageView) convertView.findViewById(R.id.isvideo);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.progressBar1);

			holder.msgidval = (TextView) convertView.findViewById(R.id.msgidval);
			holder.send = (RelativeLayout) convertView.findViewById(R.id.send);
			holder.recv = (RelativeLayout) convertView.findViewById(R.id.recv);

			holder.sentLrDiv = (RelativeLayout) convertView.findViewById(R.id.relativeLayout11);
			holder.rcvdiv = (RelativeLayout) convertView.findViewById(R.id.rcvdiv);

			holder.sticker_sent = (RoundedImageView) convertView.findViewById(R.id.sticker_sent);
			holder.sticker_rcv = (RoundedImageView) convertView.findViewById(R.id.sticker_rcv);
			holder.sticker_sent_local = (RoundedImg) convertView.findViewById(R.id.sticker_sent_local);

			// Storing the holder on the row is what lets the else branch below skip every
			// findViewById when the row is recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The whole bind sits in one try; a missing required key such as "msid", "type", "readed"
		// or "destruct" throws JSONException, and the row is returned still showing its previous
		// content.
		try {
			final JSONObject jobj = list.get(position);
			final String msgid = jobj.getString("msid");
			String type = jobj.getString("type");
			// The "readed" value is only passed on to Functions.timeLeft for the countdown.
			String isread = jobj.getString("readed");
			final String destruct = jobj.getString("destruct");
			int secs = 0;

			// secs stays 0 when destruct is not a whole number, so destructSecs > 0 means only "this
			// message has a self-destruct time". The raw destruct string is still what goes to
			// timeLeft.
			try {
				secs = Integer.parseInt(jobj.getString("destruct"));
			} catch (Exception e) {
			}
			final int destructSecs = secs;
			// Logs every bound message at error level under the Splash.ADA tag.
			Log.e(Splash.ADA, jobj + " d");
			// When "neutralmsg" is absent, getString throws, and the catch shows the normal
			// bubble, the same as any value other than "1".
			try {
				String isNeutral = jobj.getString("neutralmsg");
				if (isNeutral.equals("1")) {
					// Neutral notices replace the bubble area with a single text line made of the
					// rewritten message plus a formatted "dated" value.
					String txt = function.replaceYou(jobj.getString("msg"));

					holder.all.setVisibility(View.GONE);
					holder.misscall.setVisibility(View.VISIBLE);
					holder.misscall.setText(txt + " " + Functions.getDateMiscall(jobj.getString("dated")));

				} else {
					holder.all.setVisibility(View.VISIBLE);
					holder.misscall.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				holder.all.setVisibility(View.VISIBLE);
				holder.misscall.setVisibility(View.GONE);
			}

			// These backgrounds are reset on every bind because the sticker branches swap them for
			// a transparent drawable; without the reset, a recycled row would keep the transparent
			// background.
			holder.rcvdiv.setBackgroundResource(R.drawable.out_message_bg);
			holder.sentLrDiv.setBackgroundResource(R.drawable.in_message_bg);

			// Received branch; any other "type" value falls to the sent branch below.
			if (type.equals(Data_baseActivity.TYPE_RCV)) {
				// Every received-side media view and the timer are hidden first, so each mime
				// branch below only has to turn on its own views.
				holder.timeval.setVisibility(View.GONE);
				holder.recv.setVisibility(View.VISIBLE);
				holder.send.setVisibility(View.GONE);

				holder.rcvImageLocal.setVisibility(View.GONE);
				holder.rcvImage.setVisibility(View.GONE);
				holder.rcv100.setVisibility(View.GONE);
				holder.isvideorcv.setVisibility(View.GONE);
				holder.rcvLr.setVisibility(View.GONE);
				holder.sticker_rcv.setVisibility(View.GONE);

				holder.recv_translucent.setVisibility(View.GONE);
				holder.recv_pb.setVisibility(View.GONE);
				holder.audiorecv.setVisibility(View.GONE);
				// A countdown replaces the long-press menu only once the message has a stored read
				// time (a pref value above 0) and a self-destruct time.
				if (sp.getLong("readmsg-" + msgid) > 0 && destructSecs > 0) {
					holder.recv.setOnLongClickListener(null);
					holder.timeval.setVisibility(View.VISIBLE);
					// Remaining seconds come from Functions.timeLeft and are cast to int for
					// display, so 12.7 would show as "12s".
					int secsLeft = (int) Functions.timeLeft(destruct, msgid, isread);

					holder.timeval.setText("" + secsLeft + "s");
				} else {
					// Otherwise a long press opens the copy/share/delete menu; false marks the
					// message as received, and isPrivate picks which fragment's activity hosts it.
					holder.recv.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							try {
								function.copyShareDelete(isPrivate ? ChatFragment.activity : GroupChatFragment.activity, jobj, false, isPrivate);
							} catch (Exception e) {
							}
							return true;
						}
					});
				}

				try {
					// Text is shown unless it is empty, the literal "null", or the captions
					// "Sticker" and "Image", which media messages carry in place of real text.
					if (!jobj.getString("msg").trim().equals("") && !jobj.getString("msg").trim().equals("null") && !jobj.getString("msg").trim().equals("Sticker") && !jobj.getString("msg").trim().equals("Image")) {

						holder.rcvLr.setVisibility(View.VISIBLE);
						holder.rcvLr.setText(jobj.getString("msg"));

						try {
							// The deletion timer starts the first time the text is displayed, that
							// is, while no read time is stored yet for this msid.
							if (sp.getLong("readmsg-" + msgid) == 0 && destructSecs > 0) {
								Functions.setDeleteTime(mContext, msgid, destructSecs, dialogid);
							}
						} catch (Exception e) {
						}

						if (sp.getTranslateEnabled()) {
							// The translation cache is keyed by message and language; msid "m1"
							// with language "fr" looks up "translate-m1_fr".
							String dataVal = LandingPage.translatedmsg.get("translate-" + msgid + "_" + sp.getLang());

							if (dataVal == null)
								dataVal = "";
							if (!dataVal.equals("")) {

								// A cached translation is appended in parentheses only when it
								// differs from the original text; an identical one leaves just the
								// original.
								if (!dataVal.trim().equals(jobj.getString("msg").trim())) {
									holder.rcvLr.setText(jobj.getString("msg").trim() + "\n\n(" + dataVal + " )");
								} else {
									holder.rcvLr.setText(jobj.getString("msg").trim());
								}

							} else {

								// With no cached translation, the message text, its id and the
								// TextView go to function.translate_msg.
								function.translate_msg(jobj.getString("msg").trim(), msgid, holder.rcvLr);

							}
						} else {
							holder.rcvLr.setText(jobj.getString("msg").trim());
						}
					} else {
						holder.rcvLr.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					holder.rcvLr.setVisibility(View.GONE);
				}
				holder.txtRecvDate.setText(Functions.getDate(jobj.getString("dated")));

				try {

					// Sender avatars are read from PROFILEPIC_FOLDER as "<uidval>.png"; when the
					// file is missing or the key is absent, the default usrimg drawable is shown.
					File f = new File(Functions.PROFILEPIC_FOLDER, jobj.getString("uidval") + ".png");

					if (f.exists()) {
						imgFile.DisplayImage(f.getAbsolutePath(), holder.sender2);
					} else {
						holder.sender2.setImageResource(R.drawable.usrimg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					holder.sender2.setImageResource(R.drawable.usrimg);
				}

				holder.recvname.setText(jobj.getString("name"));

				// Only this location check trims "mimeval"; the image, audio and video checks
				// below compare it untrimmed.
				if (jobj.getString("mimeval").trim().equals(Data_baseActivity.TYPE_LOCATION)) {

					holder.isvideorcv.setImageResource(R.drawable.location_pl);
					holder.isvideorcv.setVisibility(View.VISIBLE);

					holder.recv_translucent.setVisibility(View.VISIBLE);

					try {
						// For location messages the deletion timer starts as soon as the row is
						// bound, while for image, audio and video it starts on the first tap.
						if (sp.getLong("readmsg-" + msgid) == 0 && destructSecs > 0) {
							Functions.setDeleteTime(mContext, msgid, destructSecs, dialogid);
						}
					} catch (Exception e) {
					}

					holder.rcv100.setVisibility(View.VISIBLE);
					holder.rcv100.setImageResource(R.drawable.map);
					// A tap builds a maps query URL from "key_property" and pins the target
					// activity with setClassName; if that app is not installed, startActivity
					// throws, and the catch only prints the error.
					holder.recv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								String temp = jobj.getString("key_property");
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?q=" + temp));
								intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
								mContext.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();

							}

						}
					});

				} else if (jobj.getString("mimeval").equals(Data_baseActivity.TYPE_IMAGE)) {

					String viewPath = jobj.getString("key_property");
					if (!viewPath.startsWith("http")) {
						holder.sent_pb.setVisibility(View.VISIBLE);
					}

					// Path where a downloaded copy of this message's image would be stored,
					// derived from msid.
					File f = Functions.getFilePath(Data_baseActivity.TYPE_IMAGE, msgid);

					// Stickers drop the bubble background and load straight from the URL in
					// "key_property".
					if (jobj.getString("msg").trim().equals("Sticker")) {

						holder.rcvdiv.setBackgroundResource(R.drawable.transparent_bg);
						holder.sticker_rcv.setVisibility(View.VISIBLE);
						holder.sticker_rcv.setImageUrl(jobj.getString("key_property"), imageLoader);
					} else {

						holder.isvideorcv.setImageResource(R.drawable.placeholder_img);
						holder.isvideorcv.setVisibility(View.VISIBLE);

						holder.recv_translucent.setVisibility(View.VISIBLE);

						// A downloaded copy is preferred: it is shown in the square view and
						// becomes the path opened on tap; otherwise the image is loaded over the
						// network.
						if (f.exists()) {
							viewPath = f.getAbsolutePath();
							holder.rcv100.setVisibility(View.VISIBLE);
							imageLoadFileSquare.DisplayImage(f.getAbsolutePath(), holder.rcv100);
						} else {
							viewPath = jobj.getString("key_property");
							holder.rcvImage.setVisibility(View.VISIBLE);
							holder.rcvImage.setImageUrl(jobj.getString("key_property"), imageLoader);
						}
					}

					// Copied into a final local so the anonymous listener can capture the path
					// chosen for this bind.
					final String vPath = viewPath;

					// On tap, the deletion timer starts if the message has not been read yet, then
					// the image opens through function.showImage with false, the flag the sent
					// branch sets to true for local files.
					holder.recv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {

							try {
								if (sp.getLong("readmsg-" + msgid) == 0 && destructSecs > 0) {
									Functions.setDeleteTime(mContext, msgid, destructSecs, dialogid);
								}
							} catch (Exception e) {
							}

							try {
								function.showImage(vPath, false, msgid, destructSecs, dialogid);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

				} else if (jobj.getString("mimeval").equals(Data_baseActivity.TYPE_AUDIO)) {

					String viewPath = jobj.getString("key_property");
					if (!viewPath.startsWith("http")) {
						holder.sent_pb.setVisibility(View.VISIBLE);
					}

					// As with images, a stored audio file for this msid wins over the remote
					// "key_property" value.
					File f = Functions.getFilePath(Data_baseActivity.TYPE_AUDIO, msgid);

					if (f.exists()) {
						viewPath = f.getAbsolutePath();
					} else {
						viewPath = jobj.getString("key_property");
					}

					final String vPath = viewPath;

					holder.audiorecv.setVisibility(View.VISIBLE);

					holder.recv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {

							try {
								if (sp.getLong("readmsg-" + msgid) == 0 && destructSecs > 0) {
									Functions.setDeleteTime(mContext, msgid, destructSecs, dialogid);
								}
							} catch (Exception e) {
							}

							try {
								// setDataAndType replaces the data set by the constructor, with
								// the same URI, and adds the "audio/mp3" type so a player can be
								// matched.
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(vPath));
								intent.setDataAndType(Uri.parse(vPath), "audio/mp3");
								mContext.startActivity(intent);

							} catch (Exception e) {
								e.printStackTrace();

							}

						}
					});

				} else if (jobj.getString("mimeval").equals(Data_baseActivity.TYPE_VIDEO)) {
					holder.recv_translucent.setVisibility(View.VISIBLE);
					holder.rcvImageLocal.setVisibility(View.VISIBLE);
					holder.isvideorcv.setImageResource(R.drawable.isvideo);
					holder.isvideorcv.setVisibility(View.VISIBLE);

					String viewPath = jobj.getString("key_property");
					if (!viewPath.startsWith("http")) {
						holder.sent_pb.setVisibility(View.VISIBLE);
					}

					File f = Functions.getFilePath(Data_baseActivity.TYPE_VIDEO, msgid);

					// A thumbnail is built only from a stored local file; without one the row
					// shows the missingimg placeholder, but the tap still opens the remote path.
					if (f.exists()) {
						viewPath = f.getAbsolutePath();
						thumbnail.DisplayImage(viewPath, holder.rcvImageLocal);
					} else {
						viewPath = jobj.getString("key_property");
						holder.rcvImageLocal.setImageResource(R.drawable.missingimg);

					}

					final String vPath = viewPath;

					holder.recv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {

							try {
								if (sp.getLong("readmsg-" + msgid) == 0 && destructSecs > 0) {
									Functions.setDeleteTime(mContext, msgid, destructSecs, dialogid);
								}
							} catch (Exception e) {
							}

							try {
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(vPath));
								intent.setDataAndType(Uri.parse(vPath), "video/*");
								mContext.startActivity(intent);

							} catch (Exception e) {
								e.printStackTrace();

							}

						}
					});

				} else {

					// Unknown mime types hide the media views and drop any tap handler left by the
					// message this row showed before.
					holder.rcvImageLocal.setVisibility(View.GONE);
					holder.rcvImage.setVisibility(View.GONE);
					holder.isvideo.setVisibility(View.GONE);
					holder.recv.setOnClickListener(null);
				}

				// Mark the received message as read in the background
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						// The message object carries only the id, which is all the group read call
						// is given.
						QBChatMessage qbMsg = new QBChatMessage();
						qbMsg.setId(msgid);
						try {
							// Each read call has its own try, so a null static chat, for example
							// when that fragment is not open, skips only that call. This task runs
							// each time a received row is bound, including on scroll-back, and
							// THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of one
							// after another.
							ChatFragment.privateChat.readMessage(msgid);
						} catch (Exception e) {
						}

						try {
							GroupChatFragment.groupChat.readMessage(qbMsg);
						} catch (Exception e) {
						}

						try {
							GroupChatFragment.groupChat.readMessage(qbMsg);
						} catch (Exception e) {
						}

						return null;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else {
				// Sent branch: the same hide-first reset as the received side, followed by a bomb
				// icon for messages that have a self-destruct time.
				holder.recv.setVisibility(View.GONE);
				holder.send.setVisibility(View.VISIBLE);

				holder.sent100.setVisibility(View.GONE);
				holder.sentImage.setVisibility(View.GONE);
				holder.sentImageLocal.setVisibility(View.GONE);
				holder.isvideo.setVisibility(View.GONE);
				holder.sndLr.setVisibility(View.GONE);

				holder.sent_pb.setVisibility(View.GONE);
				holder.sent_translucent.setVisibility(View.GONE);
				holder.bomb.setVisibility(View.GONE);
				holder.audionsent.setVisibility(View.GONE);
				holder.sticker_sent.setVisibility(View.GONE);
				holder.sticker_sent_local.setVisibility(View.GONE);
				if (destructSecs > 0)

				{
					holder.bomb.setVisibility(View.VISIBLE);

				}

				// Unlike the received side, "Image" is not filtered out here, so only empty,
				// "null" and "Sticker" texts are hidden.
				if (!jobj.getString("msg").trim().equals("") && !jobj.getString("msg").trim().equals("null") && !jobj.getString("msg").trim().equals("Sticker")) {
					holder.sndLr.setVisibility(View.VISIBLE);
					holder.sndLr.setText(jobj.getString("msg"));

				} else {
					holder.sndLr.setVisibility(View.GONE);
				}

				holder.txtSentDate.setText(Functions.getDate(jobj.getString("dated")));

				// The user's own avatar comes from the profile picture path stored in SharePrefs.
				imgFile.DisplayImage(sp.getProfilePic(), holder.mine);

				// The tick image follows "isdeli"; a value matching none of the three leaves the
				// background as it was.
				if (jobj.getString("isdeli").equals(Data_baseActivity.DEL_SENT)) {
					holder.sentcolor.setBackgroundResource(R.drawable.xmsg_sent);
				} else if (jobj.getString("isdeli").equals(Data_baseActivity.DEL_DELIVERED)) {
					holder.sentcolor.setBackgroundResource(R.drawable.xmsg_delivered);
				} else if (jobj.getString("isdeli").equals(Data_baseActivity.DEL_READ)) {
					holder.sentcolor.setBackgroundResource(R.drawable.xmsg_read);
				}

				if (jobj.getString("mimeval").equals(Data_baseActivity.TYPE_LOCATION)) {

					holder.isvideo.setImageResource(R.drawable.location_pl);
					holder.isvideo.setVisibility(View.VISIBLE);

					holder.sent_translucent.setVisibility(View.VISIBLE);
					holder.sent100.setVisibility(View.VISIBLE);
					holder.sent100.setImageResource(R.drawable.map);

					holder.send.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								String temp = jobj.getString("key_property");

								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?q=" + temp));
								intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
								mContext.startActivity(intent);

							} catch (Exception e) {
								e.printStackTrace();

							}

						}
					});
				} else if (jobj.getString("mimeval").equals(Data_baseActivity.TYPE_IMAGE)) {

					// Two candidate files: "key_property" read as a path to the original local
					// file, and the stored copy for this msid. When neither exists, the image is
					// shown from the network; otherwise it is shown from local storage.
					File f = new File(jobj.getString("key_property"));
					String viewPath = jobj.getString("key_property");
					final String vvPath = viewPath;
					File f2 = Functions.getFilePath(Data_baseActivity.TYPE_IMAGE, msgid);

					if (!f.exists() && !f2.exists()) {
						// An empty "key_property" with no local file shows the missingimg
						// placeholder.
						if (!jobj.getString("key_property").equals("")) {
							if (jobj.getString("msg").trim().equals("Sticker")) {
								holder.sentLrDiv.setBackgroundResource(R.drawable.transparent_bg);
								holder.sticker_sent.setVisibility(View.VISIBLE);
								holder.sticker_sent.setImageUrl(jobj.getString("key_property"), imageLoader);

							} else {
								if (!vvPath.startsWith("http")) {
									holder.sent_pb.setVisibility(View.VISIBLE);
								}
								holder.isvideo.setImageResource(R.drawable.placeholder_img);
								holder.isvideo.setVisibility(View.VISIBLE);
								holder.sent_translucent.setVisibility(View.VISIBLE);
								holder.sentImage.setVisibility(View.VISIBLE);
								holder.sentImage.setImageUrl(jobj.getString("key_property"), imageLoader);
							}

							holder.send.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try {

										// Network-backed images open with false, while the local
										// branch below passes true.
										function.showImage(jobj.getString("key_property"), false, msgid, destructSecs, dialogid);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							});
						} else {
							holder.sentImage.setVisibility(View.VISIBLE);
							holder.sentImage.setImageResource(R.drawable.missingimg);

						}
					} else {

						if (jobj.getString("msg").trim().equals("Sticker")) {
							holder.sentLrDiv.setBackgroundResource(R.drawable.transparent_bg);

							holder.sticker_sent_local.setVisibility(View.VISIBLE);

							// The original path is preferred over the stored copy when both exist;
							// viewPath keeps the raw "key_property" only when neither exists.
							if (f.exists()) {
								viewPath = f.getAbsolutePath();
								imageLoadFileSquare.DisplayImage(viewPath, holder.sticker_sent_local);
							} else if (f2.exists()) {
								viewPath = f2.getAbsolutePath();
								imageLoadFileSquare.DisplayImage(viewPath, holder.sticker_sent_local);
							}

						} else {

							if (!vvPath.startsWith("http")) {
								holder.sent_pb.setVisibility(View.VISIBLE);
							}

							holder.isvideo.setImageResource(R.drawable.placeholder_img);
							holder.isvideo.setVisibility(View.VISIBLE);

							holder.sent_translucent.setVisibility(View.VISIBLE);
							holder.sentImageLocal.setVisibility(View.VISIBLE);
							if (f.exists()) {
								viewPath = f.getAbsolutePath();
								imageLoadFileSquare.DisplayImage(viewPath, holder.sentImageLocal);
							} else if (f2.exists()) {
								viewPath = f2.getAbsolutePath();
								imageLoadFileSquare.DisplayImage(viewPath, holder.sentImageLocal);
							}

						}

						// Captured after the file check, so the tap opens the path of whichever
						// local file was displayed.
						final String vPath = viewPath;

						holder.send.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {

									function.showImage(vPath, true, msgid, destructSecs, dialogid);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						});
					}

				} else if (jobj.getString("mimeval").equals(Data_baseActivity.TYPE_AUDIO)) {

					String viewPath = jobj.getString("key_property");
					if (!viewPath.startsWith("http")) {
						holder.sent_pb.setVisibility(View.VISIBLE);
					}

					// Same choice as for received audio: the stored file if present, otherwise
					// "key_property".
					File f = Functions.getFilePath(Data_baseActivity.TYPE_AUDIO, msgid);

					if (f.exists()) {
						viewPath = f.getAbsolutePath();
					} else {
						viewPath = jobj.getString("key_property");
					}

					final String vPath = viewPath;

					holder.audionsent.setVisibility(View.VISIBLE);

					holder.send.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(vPath));
								intent.setDataAndType(Uri.parse(vPath), "audio/mp3");
								mContext.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				} else if (jobj.getString("mimeval").equals(Data_baseActivity.TYPE_VIDEO)) {
					holder.sent_translucent.setVisibility(View.VISIBLE);

					holder.isvideo.setImageResource(R.drawable.isvideo);
					holder.sentImageLocal.setVisibility(View.VISIBLE);

					String viewPath = jobj.getString("key_property");
					if (!viewPath.startsWith("http")) {
						holder.sent_pb.setVisibility(View.VISIBLE);
					}

					// Here the stored copy is checked before the original path, the reverse of the
					// sent image order.
					File f2 = Functions.getFilePath(Data_baseActivity.TYPE_VIDEO, msgid);
					File f = new File(jobj.getString("key_property"));

					holder.isvideo.setVisibility(View.VISIBLE);
					if (f2.exists()) {
						viewPath = f2.getAbsolutePath();
						thumbnail.DisplayImage(viewPath, holder.sentImageLocal);
					} else if (f.exists()) {
						viewPath = f.getAbsolutePath();
						thumbnail.DisplayImage(viewPath, holder.sentImageLocal);
					} else {
						// With neither file present, the placeholder is shown and the tap falls
						// back to the raw "key_property" path.
						holder.sentImageLocal.setImageResource(R.drawable.missingimg);
					}
					final String vPath = viewPath;

					holder.send.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(vPath));
								intent.setDataAndType(Uri.parse(vPath), "video/*");
								mContext.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				} else {
					// Unknown mime types clear the sent-side media views and the tap handler a
					// recycled row may still hold.
					holder.sent100.setVisibility(View.GONE);
					holder.sentImage.setVisibility(View.GONE);
					holder.sentImageLocal.setVisibility(View.GONE);
					holder.isvideo.setVisibility(View.GONE);
					holder.send.setOnClickListener(null);
				}

				// Every sent row gets the long-press menu, with true marking the message as sent.
				holder.send.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						try {
							function.copyShareDelete(isPrivate ? ChatFragment.activity : GroupChatFragment.activity, jobj, true, isPrivate);
						} catch (Exception e) {
						}
						return true;
					}
				});

			}

			// The direction is chosen by comparing with the previous bind: after row 5, binding
			// row 6 picks up_from_bottom and binding row 4 picks down_from_top. lastPosition is
			// then updated to this position.
			Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
			lastPosition = position;

		} catch (Exception e) {
			// Any failure in binding is only printed, and the row is returned in whatever state it
			// reached.
			e.printStackTrace();
		}
		return convertView;
	}

}
