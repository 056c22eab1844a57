package com.sollavan.android.cobo.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MessagingTest extends AppTest {

    /** From the app's start, the unread row on the notifications page opens the conversations. */
    private MessageGroupActivity conversations(String userId) {
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        await(() -> userId.equals(CurrentUserHelper.getInstance().getUserId()));
        home.findViewById(R.id.button4).performClick();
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

    /** Whether the app has a request to this address under way. */
    private static boolean requesting(String address) {
        boolean[] found = {false};
        VolleySingleton.getInstance(CoboApp.getInstance()).getRequestQueue()
                .cancelAll(request -> found[0] |= request.getUrl().endsWith(address));
        return found[0];
    }

    @Test
    public void theUnreadRowListsConversationsNewestFirstAPageAtATime() throws Exception {
        String ann = signIn("ann@example.com", "Ann");
        JSONObject group = null;
        for (int i = 0; i < 21; i++) {
            String other = server.addUser("c" + i + "@example.com", "secret1", "C" + i, "Tester");
            server.messages.send(other, group = server.messages.directGroup(other, ann), "hello " + i);
        }
        server.messages.send(group.getJSONArray("users").getString(0), group, "again");
        MessageGroupActivity groups = conversations(ann);
        ListView list = groups.findViewById(R.id.message_group_list);
        assertEquals(20, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("C20 Tester", text(first, R.id.cell_message_group_name));
        assertEquals("again", text(first, R.id.cell_message_group_last_message));
        assertEquals("2", text(first, R.id.cell_message_group_lasttime_unreadcount));
        assertTrue(text(first, R.id.cell_message_group_lasttime).matches("\\d+ seconds? ago"));

        groups.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> list.getAdapter().getCount() == 21);
        groups.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertFalse(requesting("/message/list") || requesting("reference=null"));
    }
}
