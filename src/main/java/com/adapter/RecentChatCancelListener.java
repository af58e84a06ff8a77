/*
 * Handles No on CheckBlockedTask's unblock prompt by switching LandingPage to the recent chat
 * screen with no bundle.
 */
package com.adapter;

import android.content.DialogInterface;

import com.tellenex.LandingPage;

class RecentChatCancelListener implements DialogInterface.OnClickListener {
	RecentChatCancelListener(CheckBlockedTask checkBlockedTask) {
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		LandingPage.selectFrag(LandingPage.RECENT_CHAT, null);
	}
}
