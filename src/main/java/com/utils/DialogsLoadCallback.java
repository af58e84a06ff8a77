/*
 * Turns the dialog list returned by the chat service into the static caches on LandingPage.
 * onSuccess first clears those caches, then walks each dialog. Its unread count goes into a
 * running total, the other occupants of a non-group dialog are recorded once with that dialog's
 * unread count and id, and a group dialog becomes a JSON record kept in a list and in preferences.
 * Afterwards the total goes to the badge, group room ids are stored, the recent list is built from
 * the groups and the private occupants are passed to the server for lookup. Each stage catches and
 * prints its own exceptions, and onError changes nothing.
 */
package com.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallbackImpl;
import com.tellenex.LandingPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class DialogsLoadCallback extends QBEntityCallbackImpl<ArrayList<QBDialog>>
{
    private final ServerFunctions server;
    /**
     * Starts at 0 and is only added to, so it holds the sum over every dialog this instance has
     * processed.
     */
    private Integer unreadCount = 0;

    DialogsLoadCallback(DialogsLoadTask dialogsLoadTask,
                        ServerFunctions serverFunctions)
    {
        server = serverFunctions;
    }

    @Override
    public void onSuccess(ArrayList<QBDialog> result, Bundle params)
    {
        try {
            // Clearing first makes the caches reflect only this result; without it, ids from an
            // earlier load would stay in privateUserids and the contains check below would skip
            // them.
            LandingPage.allPhoneNumbersOfMUsers.clear();
            LandingPage.allRecentPrivateList.clear();
            LandingPage.allRecentGroupList.clear();
            LandingPage.privateUserids.clear();
            LandingPage.dialogOccupantsMap.clear();
            ArrayList<String> roomId = new ArrayList<String>();
            for (int i=0;i<result.size();i++)
            {
                try
                {
                    // Own try block, so a dialog whose count cannot be read is still classified
                    // below.
                    unreadCount+=result.get(i).getUnreadMessageCount();
                }
                catch (Exception e) {}
                try
                {
                    final QBDialogType dialogType = result.get(i).getType();

                    if (!dialogType.equals(QBDialogType.GROUP))
                    {
                        for (int m = 0; m < result.get(i).getOccupants().size(); m++)
                        {
                            if (ServerFunctions.sp.getUserid() != (result.get(i).getOccupants().get(m)))
                            {
                                int occupantId = (result.get(i).getOccupants().get(m));
                                // First occurrence wins, and dialogs arrive newest first: if
                                // occupant 7 is in dialogs A (newer) and B, only A's unread count
                                // and id are kept.
                                if (!LandingPage.privateUserids.contains(occupantId))
                                {
                                    LandingPage.privateUserids.add((occupantId));
                                    LandingPage.unreadCount.put(occupantId, result.get(i).getUnreadMessageCount());
                                    LandingPage.privateDialogid.put(occupantId, result
                                            .get(i).getDialogId());
                                }
                            }
                        }
                    }
                    else//GROUPS
                    {
                        try {
                            JSONObject jobj = new JSONObject();
                            // Occupant ids are joined with commas, e.g. [3, 7, 9] becomes "3,7,9";
                            // dialogOccupantsMap below uses the same form.
                            jobj.put("userid", TextUtils.join(",", result.get(i).getOccupants()));
                            jobj.put("name", result.get(i).getName());
                            jobj.put("imageurl", result.get(i).getPhoto());
                            jobj.put("groupid", result.get(i).getDialogId());
                            jobj.put("dialog_id", result.get(i).getDialogId());
                            jobj.put("roomid", result.get(i).getRoomJid());
                            jobj.put("unread_count", result.get(i).getUnreadMessageCount());
                            jobj.put("adminid", result.get(i).getUserId());

                            // Each room id is kept once, even if several groups report it.
                            if (!roomId.contains(result.get(i).getRoomJid()))
                                roomId.add(result.get(i).getRoomJid());

                            LandingPage.allRecentGroupList.add(jobj);

                            LandingPage.sp.setGeneralString(result.get(i).getDialogId(), jobj.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e) {e.printStackTrace();}
                try
                {
                    LandingPage.dialogOccupantsMap.put(result.get(i).getDialogId(),TextUtils.join(",", result.get(i).getOccupants()));
                }catch (Exception e){e.printStackTrace();}
            }
            try
            {
                ServerFunctions.function.updateBadgeCount(unreadCount);
            }
            catch (Exception e){e.printStackTrace();}

            try {
                LandingPage.sp.add_list_of_rooms(roomId);
                Functions.recentListCreation(LandingPage.allRecentGroupList, false);
                server.getUsersByIdQB(LandingPage.privateUserids, LandingPage.unreadCount, LandingPage.privateDialogid);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onError(List<String> errors)
    {
    }
}
