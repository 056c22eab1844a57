/*
 * Tests the invite-a-friend flow, reached from the home screen's side menu through Settings.
 * Contacts is a ContentProvider registered under the contacts authority and backed by an in-memory
 * SQLite database, so the app's address book queries run against the rows each test adds. The
 * first test searches the contact list and invites by SMS or email. The second checks that a
 * cancelled Facebook login closes the active Session.
 */
package com.sollavan.android.cobo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.ContactListActivity;
import com.sollavan.android.cobo.activity.ContactMethod;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.InviteFriendChoiceActivity;
import com.sollavan.android.cobo.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class InviteTest extends AppTest {

    /** The device's address book: contacts, with their phone numbers, emails and photos. */
    public static class Contacts extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens a database held in memory, so each provider instance
         * starts empty.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Column names follow the contacts provider (_id, display_name, has_phone_number,
            // data1, mimetype, data15), so the app's own projections and selections run unchanged.
            db.execSQL("create table contacts (_id integer primary key, display_name text, has_phone_number text)");
            db.execSQL("create table phones (contact_id text, data1 text)");
            db.execSQL("create table emails (contact_id text, data1 text)");
            db.execSQL("create table data (contact_id text, mimetype text, data15 blob)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The phone, email and data URIs each map to their own table; every other URI,
            // including the contacts one, reads the contacts table.
            String table = uri.equals(Phone.CONTENT_URI) ? "phones" : uri.equals(Email.CONTENT_URI) ? "emails"
                    : uri.equals(ContactsContract.Data.CONTENT_URI) ? "data" : "contacts";
            // The app's projection, selection, arguments and sort order pass straight to SQLite,
            // so the query fails if they name a column these tables lack.
            return db.query(table, columns, where, args, null, null, order);
        }

        void add(int id, String name, String phone, String email) {
            // has_phone_number is stored as "1" or "0" depending on whether a phone is given. A
            // null phone or email adds no row to that table.
            db.execSQL("insert into contacts values (?, ?, ?)", new Object[]{id, name, phone == null ? "0" : "1"});
            if (phone != null) db.execSQL("insert into phones values (?, ?)", new Object[]{id, phone});
            if (email != null) db.execSQL("insert into emails values (?, ?)", new Object[]{id, email});
        }

        /**
         * The app only reads contacts, so the write methods do nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private InviteFriendChoiceActivity openInvite() throws Exception {
        signIn("ann@example.com", "Ann");
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        ((ListView) home.findViewById(R.id.left_drawer_lower_list_view)).performItemClick(null, 0, 0);
        SettingActivity settings = follow(home, SettingActivity.class);
        settings.findViewById(R.id.menu_setting_invite_friends).performClick();
        return follow(settings, InviteFriendChoiceActivity.class);
    }

    @Test
    public void aContactFoundByNameIsInvitedBySmsOrEmail() throws Exception {
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries reach this
        // provider.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.add(1, "Dan Lee", "5550101", "dan@example.com");
        contacts.add(2, "Mei Wong", "5550102", null);
        contacts.add(3, "Anna Chan", "5550103", "anna@example.com");
        // A contact without a name, which must not match any search text.
        contacts.add(4, null, "5550104", null);
        InviteFriendChoiceActivity choice = openInvite();
        choice.findViewById(R.id.list_contact_button).performClick();
        ContactListActivity list = follow(choice, ContactListActivity.class);
        ((EditText) list.findViewById(R.id.search_edittext)).setText("AN");
        ListView names = (ListView) list.findViewById(R.id.contact_listView);
        assertEquals(2, names.getAdapter().getCount());
        TextView row = (TextView) names.getAdapter().getView(1, null, names).findViewById(R.id.contact_list_item_display_name);
        assertEquals("Anna Chan", row.getText().toString());
        // Choosing the third contact, which has both a phone and an email, offers two ways to
        // invite.
        names.performItemClick(null, 1, 1);
        ContactMethod method = follow(list, ContactMethod.class);
        ListView ways = (ListView) method.findViewById(R.id.contact_listView);
        assertEquals(2, ways.getAdapter().getCount());
        // Row 0 is SMS: an sms: URI for the phone number, with the invitation as sms_body.
        ways.performItemClick(null, 0, 0);
        Intent sms = shadowOf(method).getNextStartedActivity();
        assertEquals("sms:5550103", sms.getDataString());
        assertEquals("Come to join COBO!", sms.getStringExtra("sms_body"));
        ways.performItemClick(null, 1, 1);
        // The email is wrapped in a chooser, so the real intent is read from EXTRA_INTENT.
        Intent mail = shadowOf(method).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The scheme-specific part of the data URI is the contact's address.
        assertEquals("anna@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Come to join COBO!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theFacebookLoginsAnswerReachesTheSession() throws Exception {
        InviteFriendChoiceActivity choice = openInvite();
        choice.findViewById(R.id.invite_friend_choice_facebook_button).performClick();
        // The Facebook button starts Facebook's login activity for a result.
        ShadowActivity.IntentForResult login = shadowOf(choice).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
        // A cancelled login result must reach the Session, which then reports itself closed.
        shadowOf(choice).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Session.getActiveSession().isClosed());
    }
}
