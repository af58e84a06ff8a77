/*
 * Handles Yes on VerifyBlockedTask's unblock prompt. Unlike UnblockListener, which passes null, it
 * passes ViewPrivateProfile.blockFunction the chat bundle of the tile that was tapped, along with
 * the friend id and the unblock_user text.
 */
package com.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.quarevex.ViewPrivateProfile;
import com.tellenex.R;

class UnblockWithBundleListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final String friendId;
	private final Bundle bundle;

	UnblockWithBundleListener(VerifyBlockedTask verifyBlockedTask, Context context, String friendId, Bundle bundle) {
		this.context = context;
		this.friendId = friendId;
		this.bundle = bundle;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// The bundle is the one VerifyBlockedTask received from RecenchatAdapter.verify.
		ViewPrivateProfile.blockFunction(context, friendId, context.getResources().getString(R.string.unblock_user),bundle);
	}

	}
