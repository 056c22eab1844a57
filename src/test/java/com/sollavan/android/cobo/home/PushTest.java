/*
 * Checks how the home screen handles pushes and links. A "MSG_Changed" broadcast carrying JSON
 * content shows a toast with the push's description and raises the badge by one. Intents like
 * those from a tapped system notification or a link then launch the home screen, which opens the
 * matching screen: a collectable for a red dot, a profile for a follow, the in-app browser for a
 * link push, a conversation for a message, and an exhibition for an exhibition URL. Each check
 * reads one extra from the intent that was started.
 */
package com.sollavan.android.cobo.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.InAppBrowserActivity;
import com.sollavan.android.cobo.activity.MessageActivity;
import com.sollavan.android.cobo.activity.ProfileActivity;
import com.sollavan.android.cobo.model.Notification;
import com.sollavan.android.cobo.util.CurrentUserHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends HomeTest {

    /** Opens the home screen as a push or a link does, and gives the screen it goes on to. */
    private static Intent opened(Intent push, Class<?> type) {
        // Every call launches a new home screen, so each intent is handled from a fresh start.
        return asked(launch(HomeTabbedActivity.class, push), type);
    }

    @Test
    public void aPushShowsTheToastAndBadgeAndItsExtrasOpenTheirScreens() throws Exception {
        String me = signIn("me@example.com", "Mia");
        String ann = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        String vase = server.social.addCollectable(me, "Vase").getString("id");
        server.reddot(ann, vase, true);
        server.social.follow(ann, me);
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        ListView list = home.findViewById(R.id.notification_list_view);
        // the profile header shows once the signed-in user has loaded for good
        View header = (View) home.findViewById(R.id.profile_bg_cover_picture).getParent();
        // The wait also needs the notification adapter, because the two notifications read next
        // provide the ids for the pushes.
        await(() -> list.getAdapter() != null && header.getVisibility() == View.VISIBLE);
        // Ann followed after she red-dotted, so newest first puts the follow notification at
        // position 0.
        Notification follow = (Notification) list.getAdapter().getItem(0), reddot = (Notification) list.getAdapter().getItem(1);

        // on a push the toast shows its text and the badge one more than the user's unread count
        int unread = CurrentUserHelper.getInstance().getCurrentUser().unreadNotiCount;
        home.sendBroadcast(new Intent("MSG_Changed").putExtra("CONTENT", new JSONObject()
                .put("description", "Ann Lee red-dotted Vase")
                .put("cobo_payload", new JSONObject().put("type", "reddot_notification").put("nid", reddot.id)).toString()));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Ann Lee red-dotted Vase",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.notification_content_text)).getText().toString());
        assertEquals(String.valueOf(unread + 1), ((TextView) home.findViewById(R.id.badgeText)).getText().toString());

        // a tapped system notification or link opens the home screen with these
        Intent push = new Intent().putExtra("NOTI_TYPE", "reddot_notification").putExtra("nid", reddot.id);
        assertEquals(vase, opened(push, CollectableViewActivity.class).getStringExtra("id"));
        push = new Intent().putExtra("NOTI_TYPE", "follow_notification").putExtra("nid", follow.id);
        assertEquals(ann, opened(push, ProfileActivity.class).getStringExtra("id"));
        // A link push refers to a stored push item by id, and that item's URL reaches the browser
        // as opened_url.
        push = new Intent().putExtra("NOTI_TYPE", "link")
                .putExtra("push_notification_id", server.social.pushItem("link", "http://localhost/news").getString("id"));
        assertEquals("http://localhost/news", opened(push, InAppBrowserActivity.class).getStringExtra("opened_url"));
        // Message pushes use the key "TYPE" instead of "NOTI_TYPE" and carry the group id and name
        // directly.
        push = new Intent().putExtra("TYPE", "message_notification").putExtra("groupId", "g_1").putExtra("groupName", "Ann");
        assertEquals("g_1", opened(push, MessageActivity.class).getStringExtra("groupId"));
        String summer = server.social.addExhibition(ann, "Summer").getString("id");
        // An ACTION_VIEW intent whose path ends in an exhibition id opens that exhibition, with
        // the id passed on as "id".
        push = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/exhibition/" + summer));
        assertEquals(summer, opened(push, ExhibitionViewActivity.class).getStringExtra("id"));
    }
}
