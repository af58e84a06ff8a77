/*
 * Background service that fetches up to 200 of the user's chat dialogs, most recent last message
 * first, and rebuilds the recent-chat data held in static LandingPage collections. Each start
 * records the start id and the instance in static fields, creates its helpers and launches one
 * asynchronous fetch. On success, private dialogs yield the other occupants' user ids with their
 * unread counts and dialog ids, and group dialogs become JSON records saved in shared preferences.
 * Every dialog's occupant list is also recorded. Afterwards the summed unread count sets the
 * badge, the group list goes to Functions.recentListCreation, and the private user ids go to the
 * server for a user lookup.
 */
package com.tellenex;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.quarevex.HomePage;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RecentFetchingService extends Service {
    /**
     * Overwritten on every onStartCommand; instance stays null until the first start.
     */
    public static int startedId;
    public static RecentFetchingService instance;
    private Functions function;
    ServerFunctions server;
    private SharePrefs sp;
    /**
     * Sum of unread messages across all fetched dialogs; it is reset to zero at the start of each
     * successful fetch.
     */
    public int unreadCount = 0;

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startedId = startId;
        instance = this;
        sp = new SharePrefs(getApplicationContext());
        server = new ServerFunctions(getApplicationContext());
        function = new Functions(getApplicationContext());
        asyncFetching();
        // Returns the default start mode of Service for this start.
        return super.onStartCommand(intent, flags, startId);
    }

    private void asyncFetching() {

        // This local ServerFunctions, built with LandingPage.activity, hides the field of the same
        // name; it is the one that performs the user lookup at the end.
        final ServerFunctions server = new ServerFunctions(LandingPage.activity);
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        // One request returns at most 200 dialogs, and sorting on last_message_date_sent in
        // descending order puts the most recently active dialogs first.
        requestBuilder.setPagesLimit(200);
        requestBuilder.sortDesc("last_message_date_sent");

        // The callback reads and writes static LandingPage fields. If LandingPage.sp or a
        // collection is null, the exception is only printed and the rebuild stops at that point.
        QBChatService.getChatDialogs(null, requestBuilder, new QBEntityCallbackImpl<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(final ArrayList<QBDialog> dialogs, Bundle args) {

                try {
                    // These collections are emptied before refilling so a repeated fetch does not
                    // add entries twice, and the badge count starts again. groupDialogId relies on
                    // contains checks instead, and the unreadCount and privateDialogid maps are
                    // overwritten per user id.
                    LandingPage.recentGroupSlotedList.clear();
                    LandingPage.recentPrivateSlotedList.clear();
                    LandingPage.allRecentPrivateList.clear();
                    LandingPage.allRecentGroupList.clear();
                    LandingPage.dialogOccupantsMap.clear();
                    LandingPage.privateUserids.clear();
                    unreadCount = 0;

                    // Room JIDs of group dialogs, each kept once, saved through add_list_of_rooms
                    // after the loop.
                    ArrayList<String> roomId = new ArrayList<String>();

                    for (int ii = 0; ii < dialogs.size(); ii++) {

                        try {
                            // Has its own try so that a failure while counting leaves the rest of
                            // this dialog's handling to run.
                            unreadCount = unreadCount + dialogs.get(ii).getUnreadMessageCount();
                        } catch (Exception e) {

                        }

                        try {
                            // The dialog name is stored under "name-" plus the dialog id, so
                            // dialog id abc gives the key name-abc.
                            sp.setGeneralString("name-" + dialogs.get(ii).getDialogId(), dialogs.get(ii).getName());

                            QBDialogType type = dialogs.get(ii).getType();
                            // Every type other than GROUP takes the private branch.
                            if (!type.equals(QBDialogType.GROUP)) {
                                for (int kk = 0; kk < dialogs.get(ii).getOccupants().size(); kk++) {
                                    // Each occupant other than the current user is recorded once.
                                    // If user 9 appears first in dialog A and later in dialog B,
                                    // A's unread count and dialog id are kept; given the sort, A
                                    // is the more recently active one.
                                    if (sp.getUserid() != dialogs.get(ii).getOccupants().get(kk)) {
                                        int tmp = dialogs.get(ii).getOccupants().get(kk);
                                        if (!LandingPage.privateUserids.contains(tmp)) {
                                            LandingPage.privateUserids.add(tmp);
                                            LandingPage.unreadCount.put(tmp, dialogs.get(ii).getUnreadMessageCount());
                                            LandingPage.privateDialogid.put(tmp, dialogs.get(ii).getDialogId());
                                        }
                                    }
                                }

                            } else {

                                JSONObject jobj = new JSONObject();
                                // Occupants are joined with commas, so occupants 5, 9 and 12 give
                                // userid "5,9,12". groupid and dialog_id both hold the dialog id,
                                // and adminid holds the dialog's user id.
                                jobj.put("userid", TextUtils.join(",", dialogs.get(ii).getOccupants()));
                                jobj.put("name", dialogs.get(ii).getName());
                                jobj.put("imageurl", dialogs.get(ii).getPhoto());
                                jobj.put("groupid", dialogs.get(ii).getDialogId());
                                jobj.put("dialog_id", dialogs.get(ii).getDialogId());
                                jobj.put("adminid", dialogs.get(ii).getUserId());
                                jobj.put("roomid", dialogs.get(ii).getRoomJid());
                                jobj.put("unread_count", dialogs.get(ii).getUnreadMessageCount());

                                if (!roomId.contains(dialogs.get(ii).getRoomJid())) {
                                    roomId.add(dialogs.get(ii).getRoomJid());
                                }
                                LandingPage.allRecentGroupList.add(jobj);

                                if (!LandingPage.groupDialogId.contains(dialogs.get(ii).getDialogId())) {
                                    LandingPage.groupDialogId.add(dialogs.get(ii).getDialogId());
                                }

                                // The same JSON text is saved in preferences with the bare dialog
                                // id as its key.
                                LandingPage.sp.setGeneralString(dialogs.get(ii).getDialogId(), jobj.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Recorded for every dialog, private or group, mapping the dialog id
                            // to its comma-joined occupant ids.
                            String occupantIds = TextUtils.join(",", dialogs.get(ii).getOccupants());
                            LandingPage.dialogOccupantsMap.put(dialogs.get(ii).getDialogId(), occupantIds);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    try {
                        // Runs once, after the loop, with the total across all dialogs.
                        function.updateBadgeCount(unreadCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // These three calls share one try, so if one throws, the calls after it
                        // are skipped.
                        LandingPage.sp.add_list_of_rooms(roomId);
                        Functions.recentListCreation(LandingPage.allRecentGroupList, false);
                        server.getUsersByIdQB(LandingPage.privateUserids, LandingPage.unreadCount,
                                LandingPage.privateDialogid);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(List<String> errors) {
                // On failure only the HomePage loader is hidden. The LandingPage collections keep
                // their earlier contents, since they are cleared only on success.
                HomePage.hideloader();
            }
        });
    }
}
