/*
 * Shows one contact's phone numbers and email addresses, received as the parallel "content" and
 * "type" extras, and opens an email or SMS composer with a fixed invitation text when one is
 * tapped. onCreate pairs the two lists by index into Contact objects and gives them to the
 * adapter, which also handles the clicks.
 */
package com.sollavan.android.cobo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.widget.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;

public class ContactMethod extends ActionBarActivity {

	private ListView listView;
	private ContactListAdapter contactListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_method);

		Button actionBarBackBtn = (Button) findViewById(R.id.contact_list_action_bar_back_btn);
		actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		contactListAdapter = new ContactListAdapter();
		listView = (ListView) findViewById(R.id.contact_listView);
		listView.setAdapter(contactListAdapter);
		listView.setOnItemClickListener(contactListAdapter);
		// The extras, and both lists in them, are dereferenced without checks, so this screen
		// expects to be started with them present.
		Bundle data = getIntent().getExtras();
		ArrayList<String> contents = data.getStringArrayList("content");
		ArrayList<String> types = data.getStringArrayList("type");
		ArrayList<Contact> contacts = new ArrayList<>();
		// The loop runs over contents, so types must be at least as long or types.get throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < contents.size(); i++) {
			contacts.add(new Contact(contents.get(i), types.get(i)));
		}
		contactListAdapter.setContactList(contacts);
		contactListAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_contact_method, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class ContactListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private LayoutInflater inflater;
		private List<Contact> contactList;

		ContactListAdapter() {
			inflater = LayoutInflater.from(ContactMethod.this);
			contactList = new ArrayList<>();
		}

		/**
		 * Replaces the list by reference and notifies the view right away.
		 */
		public void setContactList(List<Contact> contactList) {
			this.contactList = contactList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return contactList == null ? 0 : contactList.size();
		}

		@Override
		public Contact getItem(int position) {
			return contactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			Contact contact = contactList.get(position);
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_list_contact_method, parent, false);
				holder = new ViewHolder();
				holder.text = (AutoResizeTextView) view.findViewById(R.id.contact_list_item_display_name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.text.setText(contact.content);
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Contact c = getItem(position);
			// Only the exact string "EMAIL" opens email; any other type is treated as a phone
			// number and opens SMS.
			if (c.type.equals("EMAIL")) {
				// Uri.fromParts builds the mailto URI from the address, and ACTION_SENDTO with
				// that URI is shown through a chooser.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", c.content, null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Come to join COBO!");
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			} else {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				// An sms: URI with ACTION_VIEW opens a messaging app addressed to the number, and
				// the sms_body extra pre-fills the message.
				sendIntent.setData(Uri.parse("sms:" + c.content));
				sendIntent.putExtra("sms_body", "Come to join COBO!");
				startActivity(sendIntent);
			}
		}
	}

	private class Contact {

		public String content;
		public String type;

		public Contact(String content, String type) {
				this.content = content;
				this.type = type;
			}
	}

	private static class ViewHolder {

		AutoResizeTextView text;
	}

}
