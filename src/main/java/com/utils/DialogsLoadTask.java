/*
 * Requests up to 200 chat dialogs sorted by last message date, newest first, and hands them to a
 * DialogsLoadCallback; that order decides which dialog the callback keeps for each private
 * occupant.
 */
package com.utils;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.tellenex.LandingPage;

class DialogsLoadTask implements Runnable
{
    @Override
    public void run()
    {
        final ServerFunctions server = new ServerFunctions(LandingPage.activity);

        final QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        requestBuilder.setPagesLimit(200);
        requestBuilder.sortDesc("last_message_date_sent");
        final DialogsLoadCallback callback = new DialogsLoadCallback(this,server);
        QBChatService.getChatDialogs(null, requestBuilder, callback);
    }
}
