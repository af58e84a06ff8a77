package com.adapter;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The one-to-one chat's message list. Rows have the same schema as in a group chat, so the group
 * adapter binds them; only the long-press menu is told the chat is private.
 */
public class ChatAdapter extends GroupChatAdapter {

	public ChatAdapter(Context c, ArrayList<JSONObject> l, String d) {
		super(c, l, d);
		isPrivate = true;
	}
}
