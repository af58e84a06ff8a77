/*
 * Asks the server whether the sender is blocked by a friend before delivering a chat message.
 * doInBackground posts both member ids and returns the reply's status. onPostExecute then runs on
 * the main thread and acts only when that status is below 1. It either uploads an attachment
 * through ServerFunctions or sends the message over the private chat and pushes a notification.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;

public class VerifyandSendingMessage extends AsyncTask<String, Void, Integer> {
    QBChatMessage chatMessage;
    String localFilePath;
    String typeOfAttachment;

    public VerifyandSendingMessage(Activity act, QBChatMessage chatMessage, String localFilePath, String typeOfAttachment, boolean notShared, int friendId, String dialogid, QBPrivateChat privateChat) {
        this.chatMessage = chatMessage;
        this.localFilePath = localFilePath;
        this.typeOfAttachment = typeOfAttachment;
        this.notShared = notShared;
        this.context = act;
        this.server = new ServerFunctions(act);
        this.sharePrefs = new SharePrefs(act);
        this.connection = new ConnectionClass(act);
        this.friendId = friendId;
        this.privateChat = privateChat;
        this.dialogid = dialogid;
    }

    /**
     * Chooses the path in onPostExecute: true uploads the attachment at localFilePath, false sends
     * chatMessage directly.
     */
    boolean notShared;
    Context context;
    ConnectionClass connection;
    ServerFunctions server;
    SharePrefs sharePrefs;
    int friendId;
    QBPrivateChat privateChat;
    String dialogid;

    @Override
    protected Integer doInBackground(String... params) {
        // Stays 0 if the request, the JSON parsing or the number parsing fails, and onPostExecute
        // treats 0 as not blocked.
        int status = 0;
        try {

            JSONObject jsonData = new JSONObject();
            jsonData.put("txt_from_member_id",
                    String.valueOf(sharePrefs.getUserid()));
            jsonData.put("txt_to_member_id", friendId);
            // The request body is JSON with the sender id as a string and friendId as a number;
            // the params argument is not used.
            String data = ConnectionClass.getJSONResponseFromPOSTURL(
                    "get_blocked_status_sender.php", jsonData.toString());
            JSONObject jsonObjFriends = new JSONObject(data);
            status = Integer.parseInt(jsonObjFriends.getString("status"));


        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (notShared) {
            try {
                if (result < 1) {
                    server.uploadAttachment(dialogid, chatMessage, localFilePath, privateChat, typeOfAttachment);
                }
            } catch (Exception e) {
            }

        } else {
            try {
                if (result < 1) {
                    privateChat.sendMessage(chatMessage);

                    // The push is sent only after sendMessage returns without throwing; a failed
                    // send skips the push and is only logged.
                    server.sendPushToIphone(String.valueOf(friendId),
                            Functions.getMessageString(context, chatMessage, true),
                            dialogid, 0, chatMessage.getId(), true);
                }

            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

    }

}
