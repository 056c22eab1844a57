/*
 * Checks messaging against a fake server, entering through the unread row of the notifications
 * tab. The conversations helper starts the app from scratch, waits for the user stored under the
 * session token, refreshes the notifications, taps the UNREAD row and returns the conversation
 * list. The tests cover the list's order, unread counts and paging, a conversation's rows and a
 * reply seen from both sides, starting conversations from a recent contact or a found collector,
 * and a broadcast that reloads the open conversation. requesting checks whether a matching request
 * is in Volley's queue, and annAndBen sets up the shared ann, ben and talk fields.
 */
package com.sollavan.android.cobo.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.MessageActivity;
import com.sollavan.android.cobo.activity.MessageGroupActivity;
import com.sollavan.android.cobo.activity.NewMessageActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Notification;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.CurrentUserHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MessagingTest extends AppTest {
    private String ann, ben;
    /**
     * The direct group between Ben and Ann, set up by annAndBen.
     */
    private JSONObject talk;

    /** From the app's start, the unread row on the notifications page opens the conversations. */
    private MessageGroupActivity conversations(String userId) {
        CurrentUserHelper.getInstance().setCurrentUser(null); // a new run knows no one yet
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        // Waiting for this user id matters after the session token is switched to Ben, so the list
        // is loaded for the right person.
        await(() -> userId.equals(CurrentUserHelper.getInstance().getUserId()));
        home.findViewById(R.id.button4).performClick();
        // The refresh makes the unread row reflect messages sent since the last load.
        home.findViewById(R.id.notirefresh).performClick();
        ListView notifications = home.findViewById(R.id.notification_list_view);
        await(() -> notifications.getAdapter() != null && notifications.getAdapter().getCount() > 0);
        assertEquals("UNREAD", ((Notification) notifications.getAdapter().getItem(0)).type);
        notifications.performItemClick(null, 0, 0);
        MessageGroupActivity groups = follow(home, MessageGroupActivity.class);
        ListView list = groups.findViewById(R.id.message_group_list);
        await(() -> list.getAdapter() != null);
        return groups;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Whether the app has a request of this method to this path (and below) under way. */
    private static boolean requesting(int method, String path) {
        // The flag is an array so the filter lambda can write to it.
        boolean[] found = {false};
        // cancelAll calls the filter on every queued request and cancels each one for which it
        // returns true, so any request this finds is also cancelled.
        VolleySingleton.getInstance(CoboApp.getInstance()).getRequestQueue().cancelAll(request ->
                found[0] |= request.getMethod() == method && request.getUrl().startsWith(CoboApp.SERVER_URL + path));
        return found[0];
    }

    @Test
    public void theUnreadRowListsConversationsNewestFirstAPageAtATime() throws Exception {
        ann = signIn("ann@example.com", "Ann");
        JSONObject group = null;
        // Makes 21 direct groups with one message each; group ends up as the last one, with C20.
        for (int i = 0; i < 21; i++) {
            String other = server.addUser("c" + i + "@example.com", "secret1", "C" + i, "Tester");
            server.messages.send(other, group = server.messages.directGroup(other, ann), "hello " + i);
        }
        // Ann gets a second message from C20, which makes that conversation the newest with two
        // unread messages.
        server.messages.send(group.getJSONArray("users").getString(0), group, "again");
        MessageGroupActivity groups = conversations(ann);
        ListView list = groups.findViewById(R.id.message_group_list);
        // The first page holds 20 of the 21 conversations.
        assertEquals(20, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("C20 Tester", text(first, R.id.cell_message_group_name));
        assertEquals("again", text(first, R.id.cell_message_group_last_message));
        assertEquals("2", text(first, R.id.cell_message_group_lasttime_unreadcount));
        // The pattern accepts both "1 second ago" and "5 seconds ago".
        assertTrue(text(first, R.id.cell_message_group_lasttime).matches("\\d+ seconds? ago"));

        // An idle scroll state loads the page holding the 21st conversation. A second idle, with
        // everything loaded, must not ask for another list.
        groups.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> list.getAdapter().getCount() == 21);
        groups.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertFalse(requesting(Request.Method.GET, "/message/list"));

        // turning the device makes the list anew, and opens no home screen over it
        shadowOf(groups).clearNextStartedActivities();
        // recreate rebuilds the activity as after a configuration change, with no home screen
        // opened on top.
        MessageGroupActivity turned = Robolectric.buildActivity(MessageGroupActivity.class).setup().recreate().get();
        assertNull(shadowOf(turned).getNextStartedActivity());
    }

    /** Ann and Ben, who wrote to each other; Ann is signed in. */
    private void annAndBen() throws Exception {
        ann = signIn("ann@example.com", "Ann");
        ben = server.addUser("ben@example.com", "secret1", "Ben", "Tester");
        talk = server.messages.directGroup(ben, ann);
        server.messages.send(ben, talk, "hi Ann");
        server.messages.send(ann, talk, "hi Ben");
        server.messages.send(ben, talk, "how are you?");
    }

    /** Opens the first conversation of the list. */
    private static MessageActivity open(MessageGroupActivity groups) {
        ListView list = groups.findViewById(R.id.message_group_list);
        // The row view is passed along with its position so the list's item click handler gets the
        // child it expects.
        list.performItemClick(list.getChildAt(0), 0, 0);
        MessageActivity chat = follow(groups, MessageActivity.class);
        ListView messages = chat.findViewById(R.id.message_list);
        await(() -> messages.getAdapter() != null);
        return chat;
    }

    /** The texts of the conversation's rows, top down, own ones marked with "> ". */
    private static String rows(MessageActivity chat) {
        ListView messages = chat.findViewById(R.id.message_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < messages.getChildCount(); i++) {
            // Ann's own messages use the right-hand text view, and the other person's use the left
            // one.
            View own = messages.getChildAt(i).findViewById(R.id.cell_message_right_text);
            rows.append(own != null ? "> " + ((TextView) own).getText()
                    : text(messages.getChildAt(i), R.id.cell_message_left_text)).append("\n");
        }
        return rows.toString();
    }

    @Test
    public void aConversationShowsItsMessagesAndSendsAReply() throws Exception {
        annAndBen();
        MessageActivity chat = open(conversations(ann));
        assertEquals("hi Ann\n> hi Ben\nhow are you?\n", rows(chat));

        EditText text = chat.findViewById(R.id.send_message_text);
        chat.findViewById(R.id.message_send_button).performClick();
        // With the text box empty, tapping send starts no POST.
        assertFalse(requesting(Request.Method.POST, "/message"));
        text.setText("fine, thanks");
        chat.findViewById(R.id.message_send_button).performClick();
        await(() -> rows(chat).endsWith("> fine, thanks\n"));
        List<JSONObject> stored = server.all("Message");
        assertEquals("fine, thanks", stored.get(stored.size() - 1).getString("text"));

        // Switching the stored session token to Ben's makes the next app start run as Ben.
        CoboApp.getInstance().getCoboPrefs().edit().putString("token", server.sessionFor(ben)).commit();
        ListView list = conversations(ben).findViewById(R.id.message_group_list);
        assertEquals("fine, thanks", text(list.getChildAt(0), R.id.cell_message_group_last_message));
        // From Ben's side, Ann's reply is the last message and the only unread one.
        assertEquals("1", text(list.getChildAt(0), R.id.cell_message_group_lasttime_unreadcount));
    }

    /** The conversation that a screen opens once its request answers. */
    private static MessageActivity opened(Activity from) {
        await(() -> {
            // Peeking leaves the intent queued so that follow can still take it.
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && MessageActivity.class.getName().equals(next.getComponent().getClassName());
        });
        return follow(from, MessageActivity.class);
    }

    @Test
    public void aNewConversationStartsWithARecentContactOrAFoundCollector() throws Exception {
        annAndBen();
        String cat = server.addUser("cat@example.com", "secret1", "Cat", "Tester");
        MessageGroupActivity groups = conversations(ann);
        groups.findViewById(R.id.message_group_new_button).performClick();
        NewMessageActivity pick = follow(groups, NewMessageActivity.class);
        StickyListHeadersListView people = pick.findViewById(R.id.new_message_list);
        await(() -> people.getAdapter() != null);
        // Ben is the only recent contact, because Cat never exchanged messages with Ann.
        assertEquals(1, people.getAdapter().getCount());

        people.getWrappedList().performItemClick(null, 0, 0);
        // Picking Ben reuses the existing talk group instead of creating a new one.
        assertEquals(talk.getString("id"), opened(pick).getIntent().getStringExtra("groupId"));

        EditText name = pick.findViewById(R.id.user_filter_edittext);
        name.setText("cat");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> people.getAdapter().getCount() == 1);
        people.getWrappedList().performItemClick(null, 0, 0);
        JSONObject created = server.get(opened(pick).getIntent().getStringExtra("groupId"));
        // The new group lists Ann first, then Cat.
        assertEquals("[\"" + ann + "\",\"" + cat + "\"]", created.getJSONArray("users").toString());
    }

    @Test
    public void aMessageBroadcastReloadsTheOpenConversation() throws Exception {
        annAndBen();
        MessageActivity chat = open(conversations(ann));
        JSONObject message = server.messages.send(ben, talk, "are you there?");
        // The payload names the new message by its id under "mid".
        CoboApp.getInstance().sendBroadcast(new Intent("MSG_Changed").putExtra("CONTENT", new JSONObject()
                .put("description", "Ben: are you there?").put("cobo_payload", new JSONObject()
                        .put("type", "message_notification").put("mid", message.getString("id"))).toString()));
        // Matching after a newline checks that the message arrived as a full row of its own.
        await(() -> rows(chat).endsWith("\nare you there?\n"));
    }
}
