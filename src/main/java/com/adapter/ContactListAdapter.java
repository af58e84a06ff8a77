/*
 * Binds phone-book contacts into the same contact row layout, using the list and ViewHolder
 * inherited from ContactListTellenexAdapter. A tap sends an ACTION_VIEW intent for a contact
 * lookup URI built from the row's id and lookup key.
 */
package com.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellenex.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists the phone book's contacts (FriendList's first tab) in the same rows as the service
 * contacts beside it. Rows carry name, number, lookup and id; a tap opens the contact in the
 * phone book.
 */
public class ContactListAdapter extends ContactListTellenexAdapter {

	/**
	 * Used both to inflate rows and to start the viewing activity.
	 */
	private Activity activity;

	public ContactListAdapter(Activity c, ArrayList<JSONObject> l) {
		super(c, l);
		activity = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflation and view lookups happen only for a fresh row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_contact, null);
			holder.name = (TextView) convertView.findViewById(R.id.textView1);
			holder.number = (TextView) convertView.findViewById(R.id.textView3);
			holder.imguser = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.parent = (RelativeLayout) convertView.findViewById(R.id.parent);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			final JSONObject jobj = list.get(position);
			holder.name.setText(jobj.getString("name"));
			holder.number.setText(jobj.getString("number"));
			// Set on every bind, as is the hidden second image, so a recycled row keeps nothing
			// from an earlier item.
			holder.imguser.setImageResource(R.drawable.usrimg);
			holder.img.setVisibility(View.INVISIBLE);
			// Even positions (0, 2, ...) get the dark background and odd ones the light one.
			holder.parent.setBackgroundColor(activity.getResources().getColor(
					position % 2 == 0 ? R.color.list_background_dark : R.color.list_background_light));

			// Replaced on every bind so the tap carries this position's JSON. The id must parse as
			// a long; a missing key or a bad number is only logged, and the tap then does nothing.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.getLookupUri(
								Long.parseLong(jobj.getString("id")), jobj.getString("lookup")));
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			// A row missing name or number stops binding at that field, and the rest of the row
			// shows what the recycled view held before.
			e.printStackTrace();
		}
		return convertView;
	}
}
