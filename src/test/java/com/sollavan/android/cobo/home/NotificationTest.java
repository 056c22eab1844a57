/*
 * Checks the notifications tab against a fake server. A private user gets five notifications in
 * newest-first order, and the two red dots on one collectable merge into a single row naming both
 * users. Tapping that row opens the collectable. Accepting a follow request and declining another
 * each remove a row and change the follow status on the server. A later refresh shows the accepted
 * request as a new follower. The second test checks that a red-dot notification with no user still
 * shows its text.
 */
package com.sollavan.android.cobo.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NotificationTest extends HomeTest {

    /**
     * Builds a fresh row from the adapter instead of taking a visible child, so any position can
     * be read and its buttons clicked.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row must contain notification_content_text; a row layout without that view
            // would fail the cast here.
            texts.add(((TextView) row(list, i).findViewById(R.id.notification_content_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void notificationsShowWhatOthersDidAndFollowRequestsAreAnswered() throws Exception {
        String me = signIn("me@example.com", "Mia");
        // Because the account is private, Cat's and Dan's follows arrive as requests with yes and
        // no buttons, not as new followers.
        server.get(me).put("privacy", "private");
        String ann = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        String bob = server.addUser("bob@example.com", "secret1", "Bob", "Ray");
        String cat = server.addUser("cat@example.com", "secret1", "Cat", "Poe");
        String dan = server.addUser("dan@example.com", "secret1", "Dan", "Kim");
        String vase = server.social.addCollectable(me, "Vase").getString("id");
        server.reddot(ann, vase, true);
        server.reddot(bob, vase, true);
        server.comment(bob, vase, "Nice");
        server.social.follow(cat, me);
        server.social.follow(dan, me);
        server.social.notify(me, "message_notification", ann, ann, "Ann Lee: hello");

        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        home.findViewById(R.id.button4).performClick();
        ListView list = home.findViewById(R.id.notification_list_view);
        await(() -> list.getAdapter() != null);
        // Newest first: the message, Dan's request, Cat's request, Bob's comment, then one merged
        // red-dot row that names the later red-dotter, Bob, first.
        assertEquals(List.of("Ann Lee: hello", "Dan Kim wants to follow you", "Cat Poe wants to follow you",
                "Bob Ray commented on Vase", "Bob Ray and Ann Lee red-dotted Vase"), texts(list));

        // Position 4 is the merged red-dot row; its target is the vase, whose id is passed on in
        // the "id" extra.
        list.performItemClick(row(list, 4), 4, 4);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(CollectableViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(vase, opened.getStringExtra("id"));

        // Row 2 is Cat's request. Accepting it removes the row, so the count drops from five to
        // four and Dan's request moves to position 1.
        row(list, 2).findViewById(R.id.follow_request_yes_button).performClick();
        await(() -> list.getAdapter().getCount() == 4);
        assertEquals("followed", server.social.followStatus(cat, me));
        row(list, 1).findViewById(R.id.follow_request_no_button).performClick();
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("not_followed", server.social.followStatus(dan, me));
        // The refresh reloads from the server. Cat's accepted request comes back at the top as a
        // follow notification, and Dan's declined request is gone, so the count stays at four.
        home.findViewById(R.id.notirefresh).performClick();
        await(() -> texts(list).get(0).equals("Cat Poe started following you"));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void aRedDotNotificationWithoutItsUsersStillShows() throws Exception {
        String me = signIn("me@example.com", "Mia");
        String vase = server.social.addCollectable(me, "Vase").getString("id");
        // A null user checks that a red-dot notification with no actor still renders its stored
        // description.
        server.social.notify(me, "reddot_notification", null, vase, "Vase got a red dot");
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        home.findViewById(R.id.button4).performClick();
        ListView list = home.findViewById(R.id.notification_list_view);
        await(() -> list.getAdapter() != null);
        assertEquals(List.of("Vase got a red dot"), texts(list));
    }
}
