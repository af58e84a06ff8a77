/*
 * Handles Yes on CheckBlockedTask's unblock prompt by passing the friend id and the unblock_user
 * text to ViewPrivateProfile.blockFunction. Its fourth argument is null, unlike in
 * UnblockWithBundleListener.
 */
package com.adapter;

import android.content.Context;
import android.content.DialogInterface;

import com.quarevex.ViewPrivateProfile;
import com.tellenex.R;

class UnblockListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final String friendId;

	UnblockListener(CheckBlockedTask checkBlockedTask, Context context, String friendId) {
		this.context = context;
		this.friendId = friendId;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		ViewPrivateProfile.blockFunction(context, friendId, context.getResources().getString(R.string.unblock_user),null);
	}
	}
