/*
 * Checks the home news feed against a fake server. A user who follows no one gets an empty feed
 * and no alert dialog. After following Ann and a refresh, the feed shows ten of Ann's eleven
 * actions, newest first. Scrolling to the end of the list loads the eleventh. The rows helper
 * reduces each feed entry to a plain string so the order can be compared in one assertion.
 */
package com.sollavan.android.cobo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.Feed;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NewsfeedTest extends HomeTest {

    /**
     * Only positions between the header and footer views are read, because those are the only
     * positions cast to Feed. For example, one header, twelve adapter items and one footer give
     * positions 1 to 10.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            Feed f = (Feed) list.getAdapter().getItem(i);
            // The actionType "publish_action" on a story titled "Tea" gives "publish Tea".
            rows.add(f.actionType.replace("_action", "") + " " + ((BaseModel.ActivityTarget) f.targetObject).getTargetTitle());
        }
        return rows;
    }

    @Test
    public void theFeedShowsWhatFollowedCollectorsDidNewestFirstAndPagesOn() throws Exception {
        String me = signIn("me@example.com", "Mia");
        categoriesChosenEarlier();
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        ListView list = home.newsFragment.newsFeedListView;
        await(() -> list.getAdapter() != null);
        // Even with nothing to show, the feed sets an adapter, which the wait above relies on.
        assertEquals(new ArrayList<String>(), rows(list));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        String ann = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        String bob = server.addUser("bob@example.com", "secret1", "Bob", "Ray");
        server.social.follow(me, ann);
        // Six cups, an exhibition, a story, a comment, a red dot and Ann's follow of Bob make
        // eleven actions by Ann, one more than the first page shows.
        for (int i = 1; i <= 6; i++) server.social.addCollectable(ann, "Cup " + i);
        String vase = server.social.addCollectable(bob, "Vase").getString("id");
        server.social.addExhibition(ann, "Summer");
        server.social.addStory(ann, "Tea");
        server.comment(ann, vase, "Nice");
        server.reddot(ann, vase, true);
        server.social.follow(ann, bob);
        home.newsFragment.onRefresh();
        // Cup 1 is the oldest action, so it is the one left out of the first page.
        await(() -> rows(list).size() == 10);
        assertEquals(List.of("follow Bob Ray", "reddot Vase", "comment Vase", "publish Tea", "publish Summer",
                "publish Cup 6", "publish Cup 5", "publish Cup 4", "publish Cup 3", "publish Cup 2"), rows(list));
        assertEquals("Ann Lee commented on Vase",
                ((TextView) list.getChildAt(3).findViewById(R.id.user_action)).getText().toString());

        // Selecting the last adapter position reaches the end of the list, which makes the feed
        // request its next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        await(() -> rows(list).size() == 11);
        assertEquals("publish Cup 1", rows(list).get(10));
    }
}
