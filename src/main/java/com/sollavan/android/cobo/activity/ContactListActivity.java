/*
 * Lists the device's contacts with their phone numbers, email addresses and photo, filters them by
 * name as the user types, and passes a tapped contact's numbers and addresses to ContactMethod.
 * The adapter's constructor reads everything from the contacts provider up front, adding the same
 * Contact objects to its own visible list and to the activity's full list ContactList. The search
 * watcher builds a filtered list from ContactList and swaps it into the adapter. A click flattens
 * the contact into two parallel string lists that are sent as intent extras.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.widget.AutoResizeTextView;

import java.util.ArrayList;

public class ContactListActivity extends Activity {

	private static final String TAG = ContactListActivity.class.getName();

	private Button actionBarBackBtn;
	private TextView actionBarTitle;
	private EditText searchEdittext;
	private ListView listView;
	/**
	 * Full, unfiltered contact list; it is assigned inside the adapter constructor, so it stays
	 * null until the adapter exists, and the search watcher reads it on every edit.
	 */
	private ArrayList<Contact> ContactList;
	private ContactListAdapter contactListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);

		actionBarBackBtn = (Button) findViewById(R.id.contact_list_action_bar_back_btn);
		actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		actionBarTitle = (TextView) findViewById(R.id.contact_list_action_bar_title);
		// The constructor runs every contacts query on the calling thread, so onCreate does not
		// return until all contacts are loaded.
		contactListAdapter = new ContactListAdapter();
		searchEdittext = (EditText) findViewById(R.id.search_edittext);
		listView = (ListView) findViewById(R.id.contact_listView);
		listView.setAdapter(contactListAdapter);
		listView.setOnItemClickListener(contactListAdapter);

		searchEdittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String ss = searchEdittext.getText().toString();
				ArrayList<Contact> contactList = new ArrayList<Contact>();
				for (Contact c : ContactList) {
					// Case-insensitive substring match, e.g. "an" keeps "Anna" and "Dan" but drops
					// "Bob"; contacts with a null name never pass.
					if (c.displayName != null && c.displayName.toLowerCase().indexOf(ss.toLowerCase()) != -1) {
						contactList.add(c);
					}
				}
				contactListAdapter.setList(contactList);
				// An empty search restores the full list, which is the only way contacts with a
				// null name are shown again.
				if (ss.length() == 0) {
					contactListAdapter.setList(ContactList);
				}
				contactListAdapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * Plain holder for one contact; the phone and email lists start empty and stay empty when the
	 * provider has no matching rows.
	 */
	private static class Contact {

		String contactId;
		String displayName;
		ArrayList<String> phoneNum = new ArrayList<String>();
		ArrayList<String> email = new ArrayList<String>();
		Bitmap thumb;
	}

	private class ContactListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private LayoutInflater inflater;
		private ContentResolver contentResolver;
		private Cursor cursor;
		private ArrayList<Contact> contactList;
		private final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		private final String _ID = ContactsContract.Contacts._ID;
		private final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
		private final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

		private final Uri PhoneCONTENT_URI = Phone.CONTENT_URI;
		private final String Phone_CONTACT_ID = Phone.CONTACT_ID;
		private final String NUMBER = Phone.NUMBER;

		private final Uri EmailCONTENT_URI = Email.CONTENT_URI;
		private final String EmailCONTACT_ID = Email.CONTACT_ID;
		private final String DATA = Email.DATA;

		private final Uri PhotoCONTENT_URI = Uri.parse(PhoneLookup.PHOTO_THUMBNAIL_URI);
		private final String Photo_CONTACT_ID = Phone.CONTACT_ID;

		ContactListAdapter() {
			inflater = LayoutInflater.from(ContactListActivity.this);
			contentResolver = getContentResolver();
			cursor = contentResolver.query(CONTENT_URI
					, null
					, null
					, null
					, null);
			contactList = new ArrayList<Contact>();
			ContactList = new ArrayList<Contact>();
			// Each row of the contacts cursor becomes one Contact, in cursor order, added to both
			// lists.
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String phoneNumber = null;
					String email = null;
					Contact aContact = new Contact();
					String contact_id = cursor.getString(cursor.getColumnIndex(_ID));
					aContact.contactId = contact_id;
					String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
					aContact.displayName = name;
					// HAS_PHONE_NUMBER is read as a string and parsed; a value above zero triggers
					// the per-contact queries below.
					int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)));
					// Emails and the photo are queried only for contacts that have a phone number;
					// other contacts are still listed, with empty lists and no thumbnail.
					if (hasPhoneNumber > 0) {
						// Query and loop for every phone number of the contact
						Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI, null, Phone_CONTACT_ID
								+ " = ?", new String[] { contact_id }, null);
						while (phoneCursor.moveToNext()) {
							phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
							aContact.phoneNum.add(phoneNumber);
						}
						phoneCursor.close();
						Cursor emailCursor = contentResolver.query(EmailCONTENT_URI, null
								, EmailCONTACT_ID + " = ?"
								, new String[] { contact_id }
								, null);
						while (emailCursor.moveToNext()) {
							email = emailCursor.getString(emailCursor.getColumnIndex(DATA));
							aContact.email.add(email);
						}
						emailCursor.close();
						// Photo rows come from the generic Data table, filtered by contact id and
						// the photo MIME type.
						Cursor photoCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null
								, Photo_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?"
								, new String[] { contact_id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }
								, null);
						// When several photo rows exist, the last one with a non-null blob wins.
						while (photoCursor.moveToNext()) {
							byte[] thumbnailBytes = photoCursor.getBlob(photoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
							if (thumbnailBytes != null) {
								aContact.thumb = BitmapFactory.decodeByteArray(thumbnailBytes, 0,
										thumbnailBytes.length);
							}
						}
						photoCursor.close();
					}
					contactList.add(aContact);
					ContactList.add(aContact);
				}
			}
			cursor.close();
		}

		@Override
		public int getCount() {
			return contactList == null ? 0 : contactList.size();
		}

		/**
		 * Stores the given list by reference and does not notify; callers must call
		 * notifyDataSetChanged.
		 */
		public void setList(ArrayList<Contact> c) {
			contactList = c;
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
				view = inflater.inflate(R.layout.item_list_contact, parent, false);
				holder = new ViewHolder();
				holder.displayName = (AutoResizeTextView) view.findViewById(R.id.contact_list_item_display_name);
				holder.displayEmail = (AutoResizeTextView) view.findViewById(R.id.contact_list_item_phone_number);
				// The text size is recorded once at inflation so recycled rows can be reset to it.
				holder.defaultDisplayNamePx = holder.displayName.getTextSize();
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
				// On a recycled view the name size is put back to the recorded value, so a size
				// left by the previous row does not carry over.
				holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_PX
						, holder.defaultDisplayNamePx);
			}
			holder.displayName.setText(contact.displayName);
			String s = TextUtils.join("/", contact.phoneNum) + "\n"
					+ TextUtils.join("/", contact.email);
			holder.displayEmail.setText(s);
			if (contact.thumb != null && holder.thumb != null) {
				holder.thumb.setImageBitmap(contact.thumb);
			}
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// contents and types are parallel: types at index i names the kind of contents at
			// index i, with all phones first and then all emails.
			Contact c = getItem(position);
			ArrayList<String> contents = new ArrayList<String>();
			ArrayList<String> types = new ArrayList<String>();
			for (String phone : c.phoneNum) {
				contents.add(phone);
				types.add("PHONE");
			}
			for (String mail : c.email) {
				contents.add(mail);
				types.add("EMAIL");
			}
			Intent i = new Intent();
			i.setClass(ContactListActivity.this, ContactMethod.class);
			i.setType("MYTAG");
			i.putExtra("type", types);
			i.putExtra("content", contents);
			startActivity(i);
		}
	}

	private static class ViewHolder {

		float defaultDisplayNamePx;
		AutoResizeTextView displayName;
		AutoResizeTextView displayEmail;
		ImageView thumb;
	}

}
