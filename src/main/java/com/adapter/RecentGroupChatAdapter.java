/*
 * Fills a list with rows of recent group chats, where each list item is a JSONArray of chat
 * objects shown as one row of square tiles whose count and size depend on the row index. getView
 * recycles rows through ViewHolder and sizes the tiles from LandingPage's screen width and pixel
 * constants. It then binds each chat's name, picture and unread count and wires tap and long-press
 * listeners. A tap opens the group chat fragment through LandingPage's static state. A long press
 * calls the static longClick, whose dialog can leave or delete a group, block a private contact,
 * clear one chat's history, or clear every recent chat through deleteAllRecent.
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
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.app.ive.RoundedImageView;
import com.quarevex.ViewGroupProfile;
import com.quarevex.ViewPrivateProfile;
import com.tellenex.ChatService;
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

/**
 * Stores the Activity and the caller's list reference without copying, so getCount and getItem
 * read whatever that list holds at the time they are called.
 */
public class RecentGroupChatAdapter extends BaseAdapter {

	private Activity mContext;
	/**
	 * Each element is one row: a JSONArray whose first 3, 4 or 5 objects become tiles, each read
	 * for name, dialog_id, optional imageurl, optional unread_count and adminid.
	 */
	ArrayList<JSONArray> list;
	private int lastPosition = -1;

	private Functions function;
	View cell;
	SharePrefs sp;
	ServerFunctions server;

	public RecentGroupChatAdapter(Activity c, ArrayList<JSONArray> l) {
		mContext = c;
		list = l;
		function = new Functions(c);
		cell = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.recent_element, null);
		sp = new SharePrefs(mContext);
		server = new ServerFunctions(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Returns 0 for every row, so row ids carry no meaning for this adapter.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches the views found once per inflated row so recycled rows skip findViewById; lrN is the
	 * tile container, imgN the picture, txtN the name and msgN the unread badge of slot N.
	 */
	static class ViewHolder {

		RoundedImageView img1, img2, img3, img4, img5;
		TextView msg1, msg2, msg3, msg4, msg5;
		RelativeLayout lr1, lr2, lr3, lr4, lr5, lr6;
		LinearLayout msgicon;
		TextView txt1, txt2, txt3, txt4, txt5;
	}

	/**
	 * Pixels subtracted from every tile width after the screen width is divided; at 0 the tiles of
	 * a row span the screen width less the integer-division remainder.
	 */
	int minus = 0;

	// Shows one row of recent group chats: 3 on the first row, 4 on the
	// second and 5 on every following row
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		getItemViewType(position);

		if (convertView == null) {

			holder = new ViewHolder();

			// Every row type inflates the same five-slot layout; the type only decides how many
			// slots are visible and how wide they are.
			convertView = mInflater.inflate(R.layout.row_recent_five_elements_group, parent, false);

			holder.lr1 = (RelativeLayout) convertView.findViewById(R.id.lr1);
			holder.lr2 = (RelativeLayout) convertView.findViewById(R.id.lr2);
			holder.lr3 = (RelativeLayout) convertView.findViewById(R.id.lr3);
			holder.lr4 = (RelativeLayout) convertView.findViewById(R.id.lr4);
			holder.lr5 = (RelativeLayout) convertView.findViewById(R.id.lr5);

			holder.img1 = (RoundedImageView) convertView.findViewById(R.id.imageView1);
			holder.txt1 = (TextView) convertView.findViewById(R.id.customTextView1);
			holder.msg1 = (TextView) convertView.findViewById(R.id.counter1);
			holder.img2 = (RoundedImageView) convertView.findViewById(R.id.imageView2);
			holder.txt2 = (TextView) convertView.findViewById(R.id.customTextView2);
			holder.msg2 = (TextView) convertView.findViewById(R.id.counter2);
			holder.img3 = (RoundedImageView) convertView.findViewById(R.id.imageView3);
			holder.txt3 = (TextView) convertView.findViewById(R.id.customTextView3);
			holder.msg3 = (TextView) convertView.findViewById(R.id.counter3);
			holder.img4 = (RoundedImageView) convertView.findViewById(R.id.imageView4);
			holder.txt4 = (TextView) convertView.findViewById(R.id.customTextView4);
			holder.msg4 = (TextView) convertView.findViewById(R.id.counter4);
			holder.img5 = (RoundedImageView) convertView.findViewById(R.id.imageView5);
			holder.txt5 = (TextView) convertView.findViewById(R.id.customTextView5);
			holder.msg5 = (TextView) convertView.findViewById(R.id.counter5);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {

			// Count and width default to the five-tile case used from row 2 on. Example: with
			// screenWidth 1080 and minus 0, row 0 gets 1080/3 = 360, row 1 gets 270 and later rows
			// 216 pixels per tile.
			int length = 5;
			int singleWidth = LandingPage.screenWidth / 5 - minus;
			if (position == 0) {
				length = 3;
				singleWidth = LandingPage.screenWidth / 3 - minus;
				// Visibility is set again on every bind because the per-slot catch below may have
				// made a slot INVISIBLE during an earlier use of this recycled view.
				holder.lr1.setVisibility(View.VISIBLE);
				holder.lr2.setVisibility(View.VISIBLE);
				holder.lr3.setVisibility(View.VISIBLE);

				holder.lr4.setVisibility(View.GONE);
				holder.lr5.setVisibility(View.GONE);

			} else if (position == 1) {
				length = 4;
				singleWidth = LandingPage.screenWidth / 4 - minus;
				holder.lr1.setVisibility(View.VISIBLE);
				holder.lr2.setVisibility(View.VISIBLE);
				holder.lr3.setVisibility(View.VISIBLE);
				holder.lr4.setVisibility(View.VISIBLE);

				// Tile height is tile width plus dptopixel50; for example, a 270-pixel tile with a
				// dptopixel50 of 150 is 420 pixels high.
				holder.lr4.getLayoutParams().height = LandingPage.dptopixel50 + (singleWidth);
				holder.lr4.requestLayout();

				holder.lr5.setVisibility(View.GONE);
			} else {

				holder.lr1.setVisibility(View.VISIBLE);
				holder.lr2.setVisibility(View.VISIBLE);
				holder.lr3.setVisibility(View.VISIBLE);
				holder.lr4.setVisibility(View.VISIBLE);
				holder.lr5.setVisibility(View.VISIBLE);
				holder.lr4.getLayoutParams().height = LandingPage.dptopixel50 + (singleWidth);
				holder.lr5.getLayoutParams().height = LandingPage.dptopixel50 + (singleWidth);

				holder.lr4.requestLayout();
				holder.lr5.requestLayout();

			}

			holder.lr1.getLayoutParams().height = LandingPage.dptopixel50 + (singleWidth);

			holder.lr2.getLayoutParams().height = LandingPage.dptopixel50 + (singleWidth);
			holder.lr3.getLayoutParams().height = LandingPage.dptopixel50 + (singleWidth);

			holder.lr1.requestLayout();
			holder.lr2.requestLayout();
			holder.lr3.requestLayout();

			// Picture and name views are squares dptopixel10 smaller than the tile width; all five
			// slots are sized at this row's width, including slots that are GONE.
			holder.img1.getLayoutParams().height = singleWidth - (LandingPage.dptopixel10);
			holder.img1.getLayoutParams().width = singleWidth - (LandingPage.dptopixel10);

			holder.txt1.getLayoutParams().height = singleWidth - (LandingPage.dptopixel10);
			holder.txt1.getLayoutParams().width = singleWidth - (LandingPage.dptopixel10);

			holder.img2.getLayoutParams().height = singleWidth - (LandingPage.dptopixel10);
			holder.img2.getLayoutParams().width = singleWidth - (LandingPage.dptopixel10);

			holder.txt2.getLayoutParams().height = singleWidth - (LandingPage.dptopixel10);
			holder.txt2.getLayoutParams().width = singleWidth - (LandingPage.dptopixel10);

			holder.img3.getLayoutParams().height = singleWidth - (LandingPage.dptopixel10);
			holder.img3.getLayoutParams().width = singleWidth - (LandingPage.dptopixel10);

			holder.txt3.getLayoutParams().height = singleWidth - (LandingPage.dptopixel10);
			holder.txt3.getLayoutParams().width = singleWidth - (LandingPage.dptopixel10);

			holder.img4.getLayoutParams().height = singleWidth - (LandingPage.dptopixel10);
			holder.img4.getLayoutParams().width = singleWidth - (LandingPage.dptopixel10);

			holder.txt4.getLayoutParams().height = singleWidth - (LandingPage.dptopixel10);
			holder.txt4.getLayoutParams().width = singleWidth - (LandingPage.dptopixel10);

			holder.img5.getLayoutParams().height = singleWidth - (LandingPage.dptopixel10);
			holder.img5.getLayoutParams().width = singleWidth - (LandingPage.dptopixel10);

			holder.txt5.getLayoutParams().height = singleWidth - (LandingPage.dptopixel10);
			holder.txt5.getLayoutParams().width = singleWidth - (LandingPage.dptopixel10);

			// Editing a LayoutParams object alone does not start a new layout pass, so each
			// resized view asks for one here.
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

			// Resets every picture to the default drawable so a recycled tile does not keep the
			// previous chat's picture before its new URL is set.
			holder.img1.setImageResource(R.drawable.group_usrimg);
			holder.img2.setImageResource(R.drawable.group_usrimg);
			holder.img3.setImageResource(R.drawable.group_usrimg);
			holder.img4.setImageResource(R.drawable.group_usrimg);
			holder.img5.setImageResource(R.drawable.group_usrimg);

			JSONArray jarray = list.get(position);

			// Only the first length objects are used, and any extra objects are ignored; a missing
			// object throws from getJSONObject and reaches the catch that hides that slot.
			for (int i = 0; i < length; i++) {
				try {

					// name and dialog_id are required, and if either is absent the whole slot is
					// hidden; imageurl and unread_count fall back to an empty string and 0.
					JSONObject jobj = jarray.getJSONObject(i);
					String name = jobj.getString("name");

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
					// fall back to the default group image
					if (pic.equals("")) {
						pic = com.utils.ConnectionClass.IMG_URL + "group_usrimg.png";
					}

					// The generic user picture URL is also replaced, so group tiles never show the
					// single-user default.
					if (pic.equals(com.utils.ConnectionClass.IMG_URL + "usrimg.png")) {
						pic = com.utils.ConnectionClass.IMG_URL + "group_usrimg.png";
					}

					// The full chat object reaches the group chat fragment as this bundle's data
					// string.
					final Bundle bundle = new Bundle();
					bundle.putString("data", jobj.toString());

					final String dialogid = jobj.getString("dialog_id");

					if (i == 0) {
						holder.img1.setImageUrl(pic, imageLoader);

						holder.txt1.setText(name);
						if (msgUnreadCount > 0) {
							holder.msg1.setText(String.valueOf(msgUnreadCount));
							holder.msg1.setVisibility(View.VISIBLE);
						} else {
							holder.msg1.setVisibility(View.INVISIBLE);
						}

						final RoundedImageView imageVw = holder.img1;
						holder.lr1.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// recentClicked is shared static state: the first tap sets it and
								// clears LandingPage.recipients before switching fragments. While
								// it stays true, later taps on any tile do nothing.
								if (!LandingPage.recentClicked) {
									imageVw.startAnimation(AnimationUtils.loadAnimation(mContext,
											R.anim.click_animation));
									LandingPage.recipients = null;
									LandingPage.recentClicked = true;
									LandingPage.selectFrag( LandingPage.GROUP_CHAT_FRAGMENT, bundle);
								}
							}
						});

						holder.lr1.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View arg0) {
								imageVw.startAnimation(AnimationUtils.loadAnimation(mContext,
										R.anim.click_animation));
								try {
									// adminid is read only when the long press happens; if it is
									// missing, the exception is swallowed after the animation and
									// no action dialog opens.
									longClick(mContext, dialogid, jobj.getInt("adminid"), true, null);
								} catch (Exception e) {
								}
								return true;
							}
						});
					} else if (i == 1) {
						holder.img2.setImageUrl(pic, imageLoader);

						holder.txt2.setText(name);
						if (msgUnreadCount > 0) {
							holder.msg2.setText(String.valueOf(msgUnreadCount));
							holder.msg2.setVisibility(View.VISIBLE);
						} else {
							holder.msg2.setVisibility(View.INVISIBLE);
						}
						final RoundedImageView imageVw = holder.img2;
						holder.lr2.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								if (!LandingPage.recentClicked) {
									imageVw.startAnimation(AnimationUtils.loadAnimation(mContext,
											R.anim.click_animation));
									LandingPage.recipients = null;
									LandingPage.recentClicked = true;
									LandingPage.selectFrag( LandingPage.GROUP_CHAT_FRAGMENT, bundle);
								}
							}
						});

						holder.lr2.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View arg0) {
								imageVw.startAnimation(AnimationUtils.loadAnimation(mContext,
										R.anim.click_animation));
								try {
									longClick(mContext, dialogid, jobj.getInt("adminid"), true, null);
								} catch (Exception e) {
								}
								return true;
							}
						});
					} else if (i == 2) {
						holder.img3.setImageUrl(pic, imageLoader);

						holder.txt3.setText(name);
						if (msgUnreadCount > 0) {
							holder.msg3.setText(String.valueOf(msgUnreadCount));
							holder.msg3.setVisibility(View.VISIBLE);
						} else {
							holder.msg3.setVisibility(View.INVISIBLE);
						}
						final RoundedImageView imageVw = holder.img3;
						holder.lr3.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								if (!LandingPage.recentClicked) {
									imageVw.startAnimation(AnimationUtils.loadAnimation(mContext,
											R.anim.click_animation));
									LandingPage.recipients = null;
									LandingPage.recentClicked = true;
									LandingPage.selectFrag( LandingPage.GROUP_CHAT_FRAGMENT, bundle);
								}
							}
						});

						holder.lr3.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View arg0) {
								imageVw.startAnimation(AnimationUtils.loadAnimation(mContext,
										R.anim.click_animation));
								try {
									longClick(mContext, dialogid, jobj.getInt("adminid"), true, null);
								} catch (Exception e) {
								}
								return true;
							}
						});
					} else if (i == 3) {
						// Slot 4 is bound only from row 1 on, and slot 5 only from row 2 on,
						// matching the tile counts set above.
						if (position >= 1) {
							holder.img4.setImageUrl(pic, imageLoader);

							holder.txt4.setText(name);
							if (msgUnreadCount > 0) {
								holder.msg4.setText(String.valueOf(msgUnreadCount));
								holder.msg4.setVisibility(View.VISIBLE);
							} else {
								holder.msg4.setVisibility(View.INVISIBLE);
							}
							final RoundedImageView imageVw = holder.img4;
							holder.lr4.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									if (!LandingPage.recentClicked) {
										imageVw.startAnimation(AnimationUtils.loadAnimation(mContext,
												R.anim.click_animation));
										LandingPage.recipients = null;
										LandingPage.recentClicked = true;
										LandingPage.selectFrag( LandingPage.GROUP_CHAT_FRAGMENT, bundle);
									}
								}
							});

							holder.lr4.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View arg0) {
									imageVw.startAnimation(AnimationUtils.loadAnimation(mContext,
											R.anim.click_animation));
									try {
										longClick(mContext, dialogid, jobj.getInt("adminid"), true, null);
									} catch (Exception e) {
									}
									return true;
								}
							});
						}
					} else if (i == 4) {
						if (position >= 2) {
							holder.img5.setImageUrl(pic, imageLoader);

							holder.txt5.setText(name);
							if (msgUnreadCount > 0) {
								holder.msg5.setText(String.valueOf(msgUnreadCount));
								holder.msg5.setVisibility(View.VISIBLE);
							} else {
								holder.msg5.setVisibility(View.INVISIBLE);
							}
							final RoundedImageView imageVw = holder.img5;
							holder.lr5.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									if (!LandingPage.recentClicked) {
										imageVw.startAnimation(AnimationUtils.loadAnimation(mContext,
												R.anim.click_animation));
										LandingPage.recipients = null;
										LandingPage.recentClicked = true;
										LandingPage.selectFrag( LandingPage.GROUP_CHAT_FRAGMENT, bundle);
									}
								}
							});

							holder.lr5.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View arg0) {
									imageVw.startAnimation(AnimationUtils.loadAnimation(mContext,
											R.anim.click_animation));
									try {
										longClick(mContext, dialogid, jobj.getInt("adminid"), true, null);
									} catch (Exception e) {
									}
									return true;
								}
							});
						}
					}
				} catch (Exception e) {
					// no chat for this slot: hide it
					if (i == 0) {
						try {
							// INVISIBLE keeps the empty slot's space in the layout, unlike the
							// GONE used above for slots beyond the row's count.
							holder.lr1.setVisibility(View.INVISIBLE);
						} catch (Exception e1) {

						}
					} else if (i == 1) {
						try {
							holder.lr2.setVisibility(View.INVISIBLE);
						} catch (Exception e1) {

						}

					} else if (i == 2) {
						try {
							holder.lr3.setVisibility(View.INVISIBLE);
						} catch (Exception e1) {

						}
					} else if (i == 3) {
						try {
							holder.lr4.setVisibility(View.INVISIBLE);
						} catch (Exception e1) {

						}
					} else if (i == 4) {
						try {
							holder.lr5.setVisibility(View.INVISIBLE);
						} catch (Exception e1) {

						}
					}
				}
			}
		} catch (Exception e) {
			// A failure outside the per-slot handling, such as a null LayoutParams, is printed,
			// and the row is returned as far as it was bound.
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {

		// Three types match the 0, 1 and 2 from getItemViewType, so the list reuses a row view
		// only for a row with the same tile count.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Row 0 is type 0, row 1 is type 1, and every later row is type 2.
		int type = 0;

		if (position == 0)
			type = 0;
		else if (position == 1)
			type = 1;
		else
			type = 2;

		return type;
	}

	/**
	 * Builds and wires the long-press action dialog. fromGroup picks what the first option does:
	 * it leaves or deletes a group, using adminId, or it acts on a private contact named by
	 * useridvalue. The second option clears this dialog id's history, and the third clears all
	 * recent chats of the same kind. Calls in this file always pass fromGroup true and a null user
	 * id.
	 */
	public static void longClick(final Activity mContext, final String dialogid, final int adminId,
			final boolean fromGroup, final String useridvalue) {

		try {
			final SharePrefs sp = new SharePrefs(mContext);

			final ServerFunctions server = new ServerFunctions(mContext);

			final Functions function = new Functions(mContext);

			// setContentView must run before opt1 to opt3 are looked up, because findViewById on
			// the dialog searches only the content already set.
			final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.dialog_recent_actions);
			dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);

			MenuFunction menu = new MenuFunction(mContext, null, null, dialog);
			menu.showDialogAnimation();
			final TextView opt1 = (TextView) dialog.findViewById(R.id.opt1);
			final TextView opt2 = (TextView) dialog.findViewById(R.id.opt2);
			final TextView opt3 = (TextView) dialog.findViewById(R.id.opt3);

			if (fromGroup) {

				// the group admin deletes the group, other members leave it
				if (sp.getUserid() == adminId) {
					opt1.setText(mContext.getResources().getString(R.string.delete_group_lower));
				}
				else{
					
						opt1.setText(mContext.getResources().getString(R.string.leave_group));
					}
				// Hands the dialog id and the label text chosen above to
				// ViewGroupProfile.longClick.
				opt1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
						try {
							ViewGroupProfile.longClick(mContext, dialogid, opt1.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {

				// the private profile fills in the block/unblock label of opt1
				ViewPrivateProfile.action = opt1;
				ViewPrivateProfile.action.setText("...");
				ViewPrivateProfile.loadButtonTxt(mContext, useridvalue);

				if (!ViewPrivateProfile.action.equals("...")) {
					opt1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
							new AlertDialog.Builder(mContext)
									.setTitle(opt1.getText().toString())
									.setMessage(mContext.getResources().getString(R.string.areYouSure))
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setPositiveButton(mContext.getResources().getString(R.string.yes),
											new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int whichButton) {

													try {
														// The block call receives the label as it reads when
														// the user confirms, taken again from
														// ViewPrivateProfile.action.
														ViewPrivateProfile.blockFunction(mContext, useridvalue,
																ViewPrivateProfile.action.getText().toString(), null);
													} catch (Exception e) {
														e.printStackTrace();
													}

												}
											})
									.setNegativeButton(mContext.getResources().getString(R.string.no), null).show();

						}
					});
				}
			}

			// Each option first dismisses the action dialog, then asks for confirmation in an
			// AlertDialog titled with that option's own label.
			opt2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
					new AlertDialog.Builder(mContext)
							.setTitle(opt2.getText().toString())
							.setMessage(mContext.getResources().getString(R.string.areYouSure))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(mContext.getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int whichButton) {

											try {
												// This dialog is the AlertDialog parameter, which
												// shadows the action dialog already dismissed.
												dialog.dismiss();
											} catch (Exception e1) {
											}

											try {
												ArrayList<String> list;
												JSONArray jarray;

												ChatService.openDb(mContext);
												// The message column of each cursor row holds a JSON
												// array of message objects, and their msid values go
												// to the server in one deleteMessages call per row.
												// Example: a row holding 3 messages yields a 3-item
												// list, while an empty array sends nothing.
												Cursor cur = ChatService.db.getThisChat(dialogid);

												// delete the stored messages of this chat on the server
												while (cur.moveToNext()) {

													String s = cur.getString(cur.getColumnIndex("message"));

													jarray = new JSONArray(s);

													list = new ArrayList<String>();
													for (int i = 0; i < jarray.length(); i++) {
														list.add(jarray.getJSONObject(i).getString("msid"));
													}
													if (list.size() > 0) {
														function.showDialog();
														server.deleteMessages(list, false, false);
													}
												}
												// Local history and the LandingPage.chatMessage
												// entry are removed only after every row has been
												// sent, and then the progress dialog closes; an
												// exception earlier skips all three steps.
												ChatService.db.deleteHistory(dialogid);
												LandingPage.chatMessage.remove(dialogid);
												Functions.dismissDialog();
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									})
							.setNegativeButton(mContext.getResources().getString(R.string.no), null).show();

				}
			});

			opt3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
					new AlertDialog.Builder(mContext)
							.setTitle(opt3.getText().toString())
							.setMessage(mContext.getResources().getString(R.string.areYouSure))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(mContext.getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int whichButton) {

											// Clears every recent chat of the same kind, group or
											// private, as the chat this dialog was opened for.
											deleteAllRecent(mContext, fromGroup);

										}
									})
							.setNegativeButton(mContext.getResources().getString(R.string.no), null).show();

				}
			});
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a progress dialog and deletes each dialog id in LandingPage's recent group or private
	 * list through ChatService.deleteListDialog. It passes true only for the last index, so index
	 * 2 of 3 gets true. An entry that throws is skipped, and the loop goes on.
	 */
	public static void deleteAllRecent(final Context mContext, boolean fromGroup) {

		try {
			SharePrefs sp = new SharePrefs(mContext);

			Functions function = new Functions(mContext);

			function.showDialog();
			if (!fromGroup) {
				for (int i = 0; i < LandingPage.allRecentPrivateList.size(); i++) {
					try {

						ChatService.deleteListDialog(mContext, LandingPage.allRecentPrivateList.get(i)
								.getString("dialog_id"), i == LandingPage.allRecentPrivateList.size() - 1);

					} catch (Exception e) {

					}

				}
			} else {
				for (int i = 0; i < LandingPage.allRecentGroupList.size(); i++) {
					// only the last deletion dismisses the progress dialog
					boolean loader = false;
					try {
						if (i == LandingPage.allRecentGroupList.size() - 1) {
							loader = true;
						}
						ChatService.deleteListDialog(mContext, LandingPage.allRecentGroupList.get(i).getString(
								"dialog_id"), loader);

					} catch (Exception e) {

					}
				}
				// Only the group branch clears the stored room ids, setting them to an empty
				// string after the loop; the private branch leaves them as they are.
				sp.setAllRoomIds("");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The shared Volley ImageLoader from AppController serves every setImageUrl call; as a field
	 * initializer, it is set before the constructor body runs, so getView can always use it.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
}
