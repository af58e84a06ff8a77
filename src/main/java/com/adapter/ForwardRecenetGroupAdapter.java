/*
 * Fills a list whose rows each show up to five group-chat tiles, taken from a list of JSON arrays.
 * It also offers static helpers for a long-press action dialog and for bulk deletion of recent
 * chats. getView sizes the tiles from the static screen width on LandingPage, fills name, picture
 * and unread badge from each JSON entry, and makes a tap call Functions.forwardLogic. That call
 * reads the static activity and incoming message on ForwardMessage when the tile is tapped, not
 * when it is bound. longClick builds a three-option dialog whose confirmed choices lead to
 * ViewGroupProfile, ViewPrivateProfile, the ChatService database, ServerFunctions and
 * deleteAllRecent, which walks the static recent lists on LandingPage.
 */
package com.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.RoundedImageView;
import com.quarevex.ViewGroupProfile;
import com.quarevex.ViewPrivateProfile;
import com.tellenex.ChatService;
import com.tellenex.ForwardMessage;
import com.tellenex.LandingPage;
import com.tellenex.R;
import com.utils.Functions;
import com.utils.MenuFunction;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;
import com.volley.AppController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForwardRecenetGroupAdapter extends BaseAdapter {

	private Functions function;
	private Activity mContext;
	/**
	 * One JSONArray per list row; its entries are group objects read for name, imageurl,
	 * unread_count and dialog_id.
	 */
	ArrayList<JSONArray> list;
	private int lastPosition = -1;
	SharePrefs sp;
	ServerFunctions server;
	/**
	 * Subtracted from every slot width; at 0 each slot gets exactly its share of
	 * LandingPage.screenWidth.
	 */
	int minus = 0;
	/**
	 * Shared Volley image loader from the application singleton, passed to every setImageUrl call
	 * so all tile pictures load through it.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	/**
	 * Keeps a reference to the caller's list rather than a copy, so later changes to that list
	 * show once the adapter is told its data changed.
	 */
	public ForwardRecenetGroupAdapter(Activity c, ArrayList<JSONArray> l) {
		mContext = c;
		list = l;
		function = new Functions(c);
		cell = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.recent_element, null);
		sp = new SharePrefs(mContext);
		server = new ServerFunctions(mContext);
		function = new Functions(mContext);
	}

	/**
	 * One list row per JSONArray, however many entries that array holds.
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Position 0, position 1 and every later position each get their own view type, so the
	 * ListView reuses a row only for another row of the same kind, e.g. a 3-slot first row is
	 * never handed back to bind a 5-slot row.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0)
			return 0;
		else if (position == 1)
			return 1;
		else
			return 2;
	}

	/**
	 * Builds a row of 3, 4 or 5 square tiles depending on position, then binds entry i of the
	 * row's array to slot i. Slots whose entry is missing or lacks a required field are hidden
	 * instead of failing the whole row.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int type = getItemViewType(position);
		ForwardRecenetGroupAdapter.ViewHolder holder;
		// The holder is built once per inflated row; the layout always has five slots, and the
		// code below shows or hides them per position.
		if (convertView == null) {
			holder = new ForwardRecenetGroupAdapter.ViewHolder();

			convertView = inflater.inflate(
					R.layout.row_recent_five_elements_group, parent, false);
			holder.lr1 = (RelativeLayout) convertView.findViewById(R.id.lr1);
			holder.lr2 = (RelativeLayout) convertView.findViewById(R.id.lr2);
			holder.lr3 = (RelativeLayout) convertView.findViewById(R.id.lr3);
			holder.lr4 = (RelativeLayout) convertView.findViewById(R.id.lr4);
			holder.lr5 = (RelativeLayout) convertView.findViewById(R.id.lr5);

			holder.img1 = (RoundedImageView) convertView
					.findViewById(R.id.imageView1);
			holder.txt1 = (TextView) convertView
					.findViewById(R.id.customTextView1);
			holder.msg1 = (TextView) convertView.findViewById(R.id.counter1);
			holder.img2 = (RoundedImageView) convertView
					.findViewById(R.id.imageView2);
			holder.txt2 = (TextView) convertView
					.findViewById(R.id.customTextView2);
			holder.msg2 = (TextView) convertView.findViewById(R.id.counter2);
			holder.img3 = (RoundedImageView) convertView
					.findViewById(R.id.imageView3);
			holder.txt3 = (TextView) convertView
					.findViewById(R.id.customTextView3);
			holder.msg3 = (TextView) convertView.findViewById(R.id.counter3);
			holder.img4 = (RoundedImageView) convertView
					.findViewById(R.id.imageView4);
			holder.txt4 = (TextView) convertView
					.findViewById(R.id.customTextView4);
			holder.msg4 = (TextView) convertView.findViewById(R.id.counter4);
			holder.img5 = (RoundedImageView) convertView
					.findViewById(R.id.imageView5);
			holder.txt5 = (TextView) convertView
					.findViewById(R.id.customTextView5);
			holder.msg5 = (TextView) convertView.findViewById(R.id.counter5);

			convertView.setTag(holder);
		} else {
			holder = (ForwardRecenetGroupAdapter.ViewHolder) convertView
					.getTag();
		}

		try {
			// Defaults that every branch below overwrites; len is how many entries of this row's
			// array are read and w is the width of one slot.
			int len = 3;
			// Worked example with screenWidth 1080 and minus 0: row 0 gives w = 360, row 1 gives
			// 270 and every later row gives 216.
			int w = LandingPage.screenWidth / 3 - minus;
			// first row: three items
			if (position == 0) {
				len = 3;
				w = LandingPage.screenWidth / 3 - minus;
				holder.lr1.setVisibility(View.VISIBLE);
				holder.lr2.setVisibility(View.VISIBLE);
				holder.lr3.setVisibility(View.VISIBLE);
				holder.lr4.setVisibility(View.GONE);
				holder.lr5.setVisibility(View.GONE);
			}
			// second row: four items
			else if (position == 1) {
				len = 4;
				w = LandingPage.screenWidth / 4 - minus;
				holder.lr4.getLayoutParams().height = (w + LandingPage.dptopixel50);

				holder.lr1.setVisibility(View.VISIBLE);
				holder.lr2.setVisibility(View.VISIBLE);
				holder.lr3.setVisibility(View.VISIBLE);
				holder.lr4.setVisibility(View.VISIBLE);
				holder.lr5.setVisibility(View.GONE);

				holder.lr4.getLayoutParams().height = (w + LandingPage.dptopixel50);
				holder.lr4.requestLayout();
			}
			// further rows: five items
			else {
				len = 5;
				w = LandingPage.screenWidth / 5 - minus;
				holder.lr4.getLayoutParams().height = (w + LandingPage.dptopixel50);
				holder.lr5.getLayoutParams().height = (w + LandingPage.dptopixel50);

				holder.lr1.setVisibility(View.VISIBLE);
				holder.lr2.setVisibility(View.VISIBLE);
				holder.lr3.setVisibility(View.VISIBLE);
				holder.lr4.setVisibility(View.VISIBLE);
				holder.lr5.setVisibility(View.VISIBLE);

				holder.lr4.getLayoutParams().height = (w + LandingPage.dptopixel50);
				holder.lr5.getLayoutParams().height = (w + LandingPage.dptopixel50);
				holder.lr4.requestLayout();
				holder.lr5.requestLayout();
			}

			// Slots 1 to 3 are shown in every row, so their heights are set here for all
			// positions: each container is w plus dptopixel50 tall, e.g. 216 + dptopixel50 in a
			// five-slot row.
			holder.lr1.getLayoutParams().height = (w + LandingPage.dptopixel50);
			holder.lr2.getLayoutParams().height = (w + LandingPage.dptopixel50);
			holder.lr3.getLayoutParams().height = (w + LandingPage.dptopixel50);

			holder.lr1.requestLayout();
			holder.lr2.requestLayout();
			holder.lr3.requestLayout();

			// Image and text views of all five slots get a square of w minus dptopixel10 on each
			// side, including slots hidden in this row, so a recycled view always matches the
			// current row's width.
			holder.img1.getLayoutParams().height = (w - LandingPage.dptopixel10);
			holder.img1.getLayoutParams().width = (w - LandingPage.dptopixel10);
			holder.txt1.getLayoutParams().height = (w - LandingPage.dptopixel10);
			holder.txt1.getLayoutParams().width = (w - LandingPage.dptopixel10);
			holder.img2.getLayoutParams().height = (w - LandingPage.dptopixel10);
			holder.img2.getLayoutParams().width = (w - LandingPage.dptopixel10);
			holder.txt2.getLayoutParams().height = (w - LandingPage.dptopixel10);
			holder.txt2.getLayoutParams().width = (w - LandingPage.dptopixel10);
			holder.img3.getLayoutParams().height = (w - LandingPage.dptopixel10);
			holder.img3.getLayoutParams().width = (w - LandingPage.dptopixel10);
			holder.txt3.getLayoutParams().height = (w - LandingPage.dptopixel10);
			holder.txt3.getLayoutParams().width = (w - LandingPage.dptopixel10);
			holder.img4.getLayoutParams().height = (w - LandingPage.dptopixel10);
			holder.img4.getLayoutParams().width = (w - LandingPage.dptopixel10);
			holder.txt4.getLayoutParams().height = (w - LandingPage.dptopixel10);
			holder.txt4.getLayoutParams().width = (w - LandingPage.dptopixel10);
			holder.img5.getLayoutParams().height = (w - LandingPage.dptopixel10);
			holder.img5.getLayoutParams().width = (w - LandingPage.dptopixel10);
			holder.txt5.getLayoutParams().height = (w - LandingPage.dptopixel10);
			holder.txt5.getLayoutParams().width = (w - LandingPage.dptopixel10);

			holder.img1.requestLayout();
			holder.txt1.requestLayout();
			holder.img2.requestLayout();
			holder.txt2.requestLayout();
			holder.img3.requestLayout();
			holder.txt3.requestLayout();
			holder.img4.requestLayout();
			holder.txt4.requestLayout();
			holder.img5.requestLayout();
			holder.txt5.requestLayout();

			// Resetting each picture to the group placeholder first means a recycled row drops the
			// picture bound earlier; a slot whose entry fails keeps this placeholder.
			holder.img1.setImageResource(R.drawable.group_usrimg);
			holder.img2.setImageResource(R.drawable.group_usrimg);
			holder.img3.setImageResource(R.drawable.group_usrimg);
			holder.img4.setImageResource(R.drawable.group_usrimg);
			holder.img5.setImageResource(R.drawable.group_usrimg);

			// The array may hold fewer than len entries; getJSONObject then throws for each
			// missing index and the catch at the end of the loop hides that slot.
			final JSONArray jarray = list.get(position);
			
			for (int i = 0; i < len; i++) {
				try {
					// name and dialog_id are required, and a missing one throws into the
					// slot-hiding catch. imageurl and unread_count are optional and fall back to
					// an empty URL and a count of 0.
					final JSONObject jobj = jarray.getJSONObject(i);
					final String name = jobj.getString("name");
					String pic = "";
					try {
						pic = jobj.getString("imageurl");
					} catch (Exception e) {
					}
					int msgUnreadCount = 0;
					try {
						msgUnreadCount = jobj.getInt("unread_count");
					} catch (Exception e) {
					}

					// An empty URL and the server's plain user picture both become the group
					// picture, e.g. IMG_URL + "usrimg.png" turns into IMG_URL +
					// "group_usrimg.png".
					if (pic.equals("")) {
						pic = com.utils.ConnectionClass.IMG_URL + "group_usrimg.png";
					}
					
					if (pic.equals(com.utils.ConnectionClass.IMG_URL + "usrimg.png")) {
						pic = com.utils.ConnectionClass.IMG_URL + "group_usrimg.png";
					}
					
					Bundle bundle=new Bundle();
					bundle.putString("data", jobj.toString());

					// dialog_id is read before any view of the slot is touched, so an entry
					// without it leaves the slot unfilled and hidden.
					final String dialogid = jobj.getString("dialog_id");
					// Each branch fills one slot's picture, name and badge and sets a new click
					// listener, replacing any listener the recycled row held.
					if (i == 0) {
						holder.img1.setImageUrl(pic, imageLoader);
						holder.txt1.setText(name);

						// The badge shows only for a positive count; INVISIBLE rather than GONE
						// keeps the slot's layout the same either way.
						if (msgUnreadCount > 0) {
							holder.msg1.setText(String.valueOf(msgUnreadCount));
							holder.msg1.setVisibility(View.VISIBLE);
						} else {
							holder.msg1.setVisibility(View.INVISIBLE);
						}

						final RoundedImageView img1 = holder.img1;

						holder.lr1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// The listener captures this entry's dialogid and jobj; passing
								// true is the same for all five slots of this group list.
								function.forwardLogic(ForwardMessage.activity, dialogid, ForwardMessage.jobjIncoming, true, jobj);

							}

						});
					}
					else if (i == 1) {
						holder.img2.setImageUrl(pic, imageLoader);
						holder.txt2.setText(name);

						if (msgUnreadCount > 0) {
							holder.msg2.setText(String.valueOf(msgUnreadCount));
							holder.msg2.setVisibility(View.VISIBLE);
						} else {
							holder.msg2.setVisibility(View.INVISIBLE);
						}
						final RoundedImageView img2 = holder.img2;

						holder.lr2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {

								function.forwardLogic(ForwardMessage.activity, dialogid, ForwardMessage.jobjIncoming, true, jobj);

							}

						});
					}
					else if (i == 2) {
						holder.img3.setImageUrl(pic, imageLoader);
						holder.txt3.setText(name);

						if (msgUnreadCount > 0) {
							holder.msg3.setText(String.valueOf(msgUnreadCount));
							holder.msg3.setVisibility(View.VISIBLE);
						} else {
							holder.msg3.setVisibility(View.INVISIBLE);
						}

						final RoundedImageView img3 = holder.img3;

						holder.lr3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								function.forwardLogic(ForwardMessage.activity, dialogid, ForwardMessage.jobjIncoming, true, jobj);

							}

						});
					}
					else if (i == 3 && position >= 1) {
						holder.img4.setImageUrl(pic, imageLoader);
						holder.txt4.setText(name);

						if (msgUnreadCount > 0) {
							holder.msg4.setText(String.valueOf(msgUnreadCount));
							holder.msg4.setVisibility(View.VISIBLE);
						} else {
							holder.msg4.setVisibility(View.INVISIBLE);
						}

						final RoundedImageView img4 = holder.img4;

						holder.lr4.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								function.forwardLogic(ForwardMessage.activity, dialogid, ForwardMessage.jobjIncoming, true, jobj);

							}

						});
					}
					else if (i == 4 && position >= 2) {
						holder.img5.setImageUrl(pic, imageLoader);
						holder.txt5.setText(name);

						if (msgUnreadCount > 0) {
							holder.msg5.setText(String.valueOf(msgUnreadCount));
							holder.msg5.setVisibility(View.VISIBLE);
						} else {
							holder.msg5.setVisibility(View.INVISIBLE);
						}

						final RoundedImageView img5 = holder.img5;

						holder.lr5.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								function.forwardLogic(ForwardMessage.activity, dialogid, ForwardMessage.jobjIncoming, true, jobj);

							}

						});
					}
				} catch (Exception exp) {
					// hide the slot when its entry is missing or malformed
					try {
						// INVISIBLE keeps the slot's space, so later slots stay in their columns;
						// the next bind of this view sets lr1 to lr3 visible again, and lr4 and
						// lr5 by position.
						if (i == 0) {
							holder.lr1.setVisibility(View.INVISIBLE);
						} else if (i == 1) {
							holder.lr2.setVisibility(View.INVISIBLE);
						} else if (i == 2) {
							holder.lr3.setVisibility(View.INVISIBLE);
						} else if (i == 3) {
							holder.lr4.setVisibility(View.INVISIBLE);
						} else if (i == 4) {
							holder.lr5.setVisibility(View.INVISIBLE);
						}
					} catch (Exception exp2) {
					}
				}
			}

		} catch (Exception exp) {
			// Any failure outside the per-slot handling is only logged, and the row is returned as
			// far as it got bound.
			exp.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Shows a dialog with three actions for one recent chat. opt1 depends on fromGroup: group
	 * delete or leave, or a private-profile action for useridvalue. opt2 clears the chat's
	 * messages and opt3 clears the whole recent list. Every action asks for confirmation except
	 * the group opt1, and each failure is only logged.
	 */
	public static void longClick(final Activity mContext, final String dialogid,
			int adminId, final boolean fromGroup, final String useridvalue) {
		try {
			// custom dialog
			SharePrefs sp = new SharePrefs(mContext);
			final ServerFunctions server = new ServerFunctions(mContext);
			final Functions function = new Functions(mContext);
			final Dialog dialog = new Dialog(mContext,
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialog_recent_actions);
			dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);

			final MenuFunction menu = new MenuFunction(mContext, null, null,
					dialog);
			menu.showDialogAnimation();

			final TextView opt1 = (TextView) dialog.findViewById(R.id.opt1);
			final TextView opt2 = (TextView) dialog.findViewById(R.id.opt2);
			final TextView opt3 = (TextView) dialog.findViewById(R.id.opt3);

			if (fromGroup == true) {
				// The label is delete only when the stored user id equals adminId, and leave
				// otherwise; the label text itself is later passed to ViewGroupProfile.longClick
				// as the chosen action.
				if (sp.getUserid() == adminId)
					opt1.setText(mContext.getResources().getString(
							R.string.delete_group_lower));
				else
					opt1.setText(mContext.getResources().getString(
							R.string.leave_group));

				opt1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
							dialog.dismiss();
						} catch (Exception exp) {
						}
						try {
							ViewGroupProfile.longClick(mContext, dialogid,
									opt1.getText().toString());
						} catch (Exception exp) {
							exp.printStackTrace();
						}
					}
				});

			} else {
				// opt1 becomes the shared action view on ViewPrivateProfile, starting as "..."
				// before loadButtonTxt is called for useridvalue; the confirm handler reads this
				// view's text when Yes is pressed, so that text at that moment is the action
				// passed to blockFunction.
				ViewPrivateProfile.action = opt1;
				ViewPrivateProfile.action.setText("...");
				ViewPrivateProfile.loadButtonTxt(mContext, useridvalue);

				if (!ViewPrivateProfile.action.equals("...")) {
					opt1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								dialog.dismiss();
							} catch (Exception exp) {
							}

							new AlertDialog.Builder(mContext)
									.setTitle(opt1.getText().toString())
									.setMessage(
											mContext.getResources().getString(
													R.string.areYouSure))
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setPositiveButton(
											mContext.getResources().getString(
													R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													try {
														ViewPrivateProfile
																.blockFunction(
																		mContext,
																		useridvalue,
																		ViewPrivateProfile.action
																				.getText()
																				.toString(),
																		null);
													} catch (Exception exp) {
														exp.printStackTrace();
													}
												}
											})
									.setNegativeButton(
											mContext.getResources().getString(
													R.string.no), null).show();
						}
					});

				}
			}

			// Clears one chat: after confirmation its message ids are sent for deletion on the
			// server, then the local history and the in-memory entry are removed.
			opt2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
					} catch (Exception exp) {
					}
					new AlertDialog.Builder(mContext)
							.setTitle(opt2.getText().toString())
							.setMessage(
									mContext.getResources().getString(
											R.string.areYouSure))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(
									mContext.getResources().getString(
											R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try {
												try {
													dialog.dismiss();
												} catch (Exception exp) {
												}
												// collect the message ids to be deleted
												ChatService.openDb(mContext);
												// Each cursor row holds a JSON array in its
												// "message" column; the msid values of one row go to
												// deleteMessages as one batch, so a chat stored in
												// three rows makes three calls, and a row with an
												// empty array makes none.
												Cursor cur = ChatService.db
														.getThisChat(dialogid);
												while (cur.moveToNext()) {
													String s = cur.getString(cur
															.getColumnIndex("message"));
													JSONArray jarray = new JSONArray(
															s);
													ArrayList<String> list = new ArrayList<String>();
													for (int i = 0; i < jarray
															.length(); i++) {
														list.add(jarray
																.getJSONObject(i)
																.getString(
																		"msid"));
													}

													if (list.size() > 0) {
														function.showDialog();
														server.deleteMessages(
																list, false,
																false);
													}
												}

												// These run only after every row parsed; a parse
												// error in any row jumps to the catch, and the local
												// history and the chatMessage entry are then kept.
												ChatService.db
														.deleteHistory(dialogid);
												LandingPage.chatMessage
														.remove(dialogid);
											} catch (Exception exp) {
												exp.printStackTrace();
											}

										}
									})
							.setNegativeButton(
									mContext.getResources().getString(R.string.no),
									null).show();
				}
			});

			// Clears every recent chat of the current kind after confirmation; fromGroup picks the
			// list.
			opt3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
					} catch (Exception exp) {
					}
					new AlertDialog.Builder(mContext)
							.setTitle(opt3.getText().toString())
							.setMessage(
									mContext.getResources().getString(
											R.string.areYouSure))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(
									mContext.getResources().getString(
											R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											deleteAllRecent(mContext, fromGroup);
										}
									})
							.setNegativeButton(
									mContext.getResources().getString(R.string.no),
									null).show();
				}
			});

		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	// delete all recent
	public static void deleteAllRecent(final Context mContext,
			final boolean fromGroup) {
		// Shows the progress dialog, then asks ChatService to delete each dialog in the chosen
		// LandingPage list. Failures for single entries are swallowed, so one entry without
		// dialog_id does not stop the rest.
		try {
			SharePrefs sp = new SharePrefs(mContext);
			Functions function = new Functions(mContext);
			function.showDialog();

			if (fromGroup == false) {
				// Every private dialog is deleted with false as the third argument.
				for (int i = 0; i < LandingPage.allRecentPrivateList.size(); i++) {
					try {
						ChatService.deleteListDialog(mContext, LandingPage.allRecentPrivateList
								.get(i).getString("dialog_id"), false);
					} catch (Exception exp) {
					}
				}

			} else {
				for (int i = 0; i < LandingPage.allRecentGroupList.size(); i++) {
					try {
						boolean dismiss = false;
						// Only the last group entry passes true, e.g. four groups give the calls
						// false, false, false, true.
						if (i == LandingPage.allRecentGroupList.size() - 1) {
							dismiss = true;
						}
						ChatService.deleteListDialog(mContext, LandingPage.allRecentGroupList
								.get(i).getString("dialog_id"), dismiss);
					} catch (Exception exp) {
					}
				}
				// clear all stored room ids
				sp.setAllRoomIds("");
			}

		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Caches the views of one row's five numbered slots: container lr, picture img, unread badge
	 * msg and name txt, so getView looks each one up only once per inflated row.
	 */
	static class ViewHolder {
		RelativeLayout lr1;
		RelativeLayout lr2;
		RelativeLayout lr3;
		RelativeLayout lr4;
		RelativeLayout lr5;
		RelativeLayout lr6;

		RoundedImageView img1;
		RoundedImageView img2;
		RoundedImageView img3;
		RoundedImageView img4;
		RoundedImageView img5;

		TextView msg1;
		TextView msg2;
		TextView msg3;
		TextView msg4;
		TextView msg5;
		LinearLayout msgicon;

		TextView txt1;
		TextView txt2;
		TextView txt3;
		TextView txt4;
		TextView txt5;
	}

	View cell;
}
