/*
 * Drives profile screens against a fake server. The first test reaches a public collector from the
 * feed and follows, unfollows and refollows him; each change reopens the profile with a fresh
 * follower count and button. It then sends, withdraws and resends a follow request to a private
 * collector, and checks that a later visit still shows the request as pending. The second test
 * checks the signed-in user's own header, activity list and the counters that open the follower,
 * following, exhibition, collectable and red-dot views. It then sets a cover from the camera and
 * from a collectable, sets a profile picture, and removes both. The listed helper serves the
 * follower and following counters.
 */
package com.sollavan.android.cobo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableChooseOnBackground;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.ProfileActivity;
import com.sollavan.android.cobo.fragment.FollowerListFragment;
import com.sollavan.android.cobo.fragment.ListCollectablesFragment;
import com.sollavan.android.cobo.fragment.MyExhibitionFragment;
import com.sollavan.android.cobo.fragment.MyRedDotsFragment;
import com.sollavan.android.cobo.fragment.ProfileFragment;
import com.sollavan.android.cobo.model.Feed;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ProfileTest extends HomeTest {

    /**
     * Taps a counter until its list opens (a tap does nothing before the list's own request has
     * answered) and gives the names the list shows, then goes back.
     */
    private static List<String> listed(HomeTabbedActivity home, int counter) {
        // The tap is repeated inside the wait, idling the main looper after each tap so the
        // fragment transaction commits, because early taps are ignored.
        await(() -> {
            home.findViewById(counter).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return home.getFragmentManager().getFragments().stream().anyMatch(FollowerListFragment.class::isInstance);
        });
        // The fragment appears before its own list has data, so a second wait follows for the
        // rows.
        ListView list = fragment(home, FollowerListFragment.class).getView().findViewById(R.id.user_listView);
        await(() -> list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((User) list.getAdapter().getItem(i)).displayName);
        // Going back pops the list so the next counter tap starts from the profile again.
        back(home);
        return names;
    }

    @Test
    public void anotherCollectorIsFollowedUnfollowedOrAskedWhenPrivate() throws Exception {
        String me = signIn("me@example.com", "Mia");
        String ann = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        String bob = server.addUser("bob@example.com", "secret1", "Bob", "Ray");
        // Mia follows Ann and Ann follows Bob, so Mia's feed holds Ann's follow of Bob, which
        // leads to Bob's profile.
        server.social.follow(me, ann);
        server.social.follow(ann, bob);
        categoriesChosenEarlier();
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        ListView feed = home.newsFragment.newsFeedListView;
        // More than one item is needed because child 1 is tapped next.
        await(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 1);
        feed.getChildAt(1).performClick();
        ProfileActivity bobs = follow(home, ProfileActivity.class);
        await(() -> text(bobs, R.id.profile_pic_display_name).equals("Bob Ray"));
        assertEquals("Follow", text(bobs, R.id.profile_middle_btn));
        // Before Mia follows him, Bob's only follower is Ann.
        assertEquals("1", text(bobs, R.id.profile_follow_no_of_follower));

        // following reopens the profile with the new state and count
        bobs.findViewById(R.id.profile_middle_btn).performClick();
        // Each change starts a new ProfileActivity, so the test carries on with the screen that is
        // returned.
        ProfileActivity followed = followWhenAsked(bobs, ProfileActivity.class);
        // Mia's follow raises Bob's follower count from 1 to 2.
        await(() -> text(followed, R.id.profile_follow_no_of_follower).equals("2"));
        assertEquals("Following", text(followed, R.id.profile_middle_btn));
        // unfollowing asks first
        followed.findViewById(R.id.profile_middle_btn).performClick();
        // Unfollowing opens a confirmation dialog, and the request goes out only after OK is
        // chosen.
        choose(followed.getString(R.string.ok));
        ProfileActivity unfollowed = followWhenAsked(followed, ProfileActivity.class);
        await(() -> text(unfollowed, R.id.profile_follow_no_of_follower).equals("1"));
        assertEquals("not_followed", server.social.followStatus(me, bob));
        // followed meanwhile elsewhere: the server's answer sets the button
        server.social.follow(me, bob);
        // The tap comes from a screen that still shows the unfollowed state, although the server
        // already has Mia following Bob.
        unfollowed.findViewById(R.id.profile_middle_btn).performClick();
        ProfileActivity refollowed = followWhenAsked(unfollowed, ProfileActivity.class);
        await(() -> text(refollowed, R.id.profile_middle_btn).equals("Following"));

        // a private collector gets a request, which can be taken back, and stays pending
        String cat = server.addUser("cat@example.com", "secret1", "Cat", "Poe");
        server.get(cat).put("privacy", "private");
        // The private profile is opened directly by id rather than through the feed.
        ProfileActivity cats = launch(ProfileActivity.class, new Intent().putExtra("id", cat));
        // the button reads "Follow" from its layout before the profile has come
        await(() -> text(cats, R.id.profile_pic_display_name).equals("Cat Poe"));
        assertEquals("Follow", text(cats, R.id.profile_private_btn));
        cats.findViewById(R.id.profile_private_btn).performClick();
        await(() -> text(cats, R.id.profile_private_btn).equals("Pending"));
        // Tapping Pending withdraws the request, and the server's status returns to not_followed.
        cats.findViewById(R.id.profile_private_btn).performClick();
        await(() -> text(cats, R.id.profile_private_btn).equals("Follow"));
        assertEquals("not_followed", server.social.followStatus(me, cat));
        cats.findViewById(R.id.profile_private_btn).performClick();
        await(() -> text(cats, R.id.profile_private_btn).equals("Pending"));
        // A fresh screen takes Pending from the server's stored status, not from the earlier
        // screen, and still shows the private notice.
        ProfileActivity catsLater = launch(ProfileActivity.class, new Intent().putExtra("id", cat));
        await(() -> text(catsLater, R.id.profile_pic_display_name).equals("Cat Poe"));
        assertEquals("Pending", text(catsLater, R.id.profile_private_btn));
        assertEquals(View.VISIBLE, catsLater.findViewById(R.id.profile_private_text).getVisibility());
        assertEquals("pending", server.social.followStatus(me, cat));
    }

    @Test
    public void ownProfileShowsHeaderActivityAndListsAndChangesPictures() throws Exception {
        String me = signIn("me@example.com", "Mia");
        // The bio and collects fields are set on the server record before launch, so the header
        // shows them.
        server.get(me).put("bio", "Cups and jugs").put("collects", "cups");
        String ann = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        String bob = server.addUser("bob@example.com", "secret1", "Bob", "Ray");
        server.social.follow(ann, me);
        // The Vase photo is a 20 by 10 green bitmap; its width is checked later on the cover made
        // from this collectable.
        Bitmap green = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        server.collectables.create(me, new JSONObject().put("title", "Vase").put("photodata", Util.encodeBitmapToBase64(green)));
        server.social.addExhibition(me, "Summer");
        server.social.follow(me, bob);

        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        // button5 opens the profile tab.
        home.findViewById(R.id.button5).performClick();
        ProfileFragment profile = fragment(home, ProfileFragment.class);
        await(() -> text(home, R.id.profile_pic_display_name).equals("Mia Tester"));
        assertEquals("1", text(home, R.id.profile_follow_no_of_follower));
        // The following counter includes the word "Following", while the follower counter is a
        // bare number.
        assertEquals("1 Following", text(home, R.id.profile_num_of_following_button));
        assertEquals("1", text(home, R.id.profile_num_of_collectables));
        assertEquals("1", text(home, R.id.profile_num_of_exhibitions));
        assertEquals("Cups and jugs", text(home, R.id.profile_bio));
        ListView activity = home.findViewById(R.id.profile_activity_listview);
        // There are three of Mia's own actions after the header views, and the newest, her follow
        // of Bob, comes first.
        await(() -> activity.getAdapter().getCount() == activity.getHeaderViewsCount() + 3);
        assertEquals("follow_action", ((Feed) activity.getAdapter().getItem(activity.getHeaderViewsCount())).actionType);

        // the counters open the lists and the tabs
        assertEquals(List.of("Ann Lee"), listed(home, R.id.profile_follow_no_of_follower));
        assertEquals(List.of("Bob Ray"), listed(home, R.id.profile_num_of_following_button));
        // Each of the three layouts opens its own fragment; idling the looper commits the
        // transaction before the lookup, and back returns to the profile.
        home.findViewById(R.id.profile_exhibition_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment(home, MyExhibitionFragment.class));
        back(home);
        home.findViewById(R.id.profile_collectable_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment(home, ListCollectablesFragment.class));
        back(home);
        home.findViewById(R.id.profile_red_dots_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment(home, MyRedDotsFragment.class));
        back(home);

        // a new cover from the camera and from a collectable, a new picture, then none
        home.findViewById(R.id.change_profile_background_button).performClick();
        // choose picks a dialog option by its label, and takePhoto supplies a camera picture of
        // the given colour.
        choose(home.getString(R.string.camera_upload));
        takePhoto(home, Color.BLUE);
        User user = CurrentUserHelper.getInstance().getCurrentUser();
        await(() -> user.getCoverPictureUrl() != null);
        // The user's cover URL must equal the URL stored on the server's photo record, which is
        // found through the user's cover_photo_id.
        assertEquals(server.get(server.get(me).getString("cover_photo_id")).getString("url"), user.getCoverPictureUrl());
        String cameraCover = user.getCoverPictureUrl();
        home.findViewById(R.id.change_profile_background_button).performClick();
        choose(home.getString(R.string.choose_from_collectable));
        // The collectable chooser is started for a result. The test launches it with the same
        // intent and hands its result back to the home screen with receiveResult.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        CollectableChooseOnBackground chooser = launch(CollectableChooseOnBackground.class, asked.intent);
        GridView grid = chooser.findViewById(R.id.collectable_grid_view);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // Picks the only collectable, the Vase, before confirming with done.
        grid.performItemClick(null, 0, 0);
        chooser.findViewById(R.id.done_collectable_chooser).performClick();
        shadowOf(home).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The wait is for the URL to change from the camera cover, since the cover URL is not null
        // at this point.
        await(() -> !cameraCover.equals(user.getCoverPictureUrl()));
        String cover = server.get(server.get(me).getString("cover_photo_id")).getString("url");
        assertEquals(cover, user.getCoverPictureUrl());
        // The stored file key is the part of the URL after its last slash; for example, a URL
        // ending in "/abc" gives "abc".
        byte[] sent = server.files.get(cover.substring(cover.lastIndexOf('/') + 1));
        // A width of 20 matches the green bitmap the Vase was created with, so the cover was
        // uploaded from the collectable's photo.
        assertEquals(20, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
        home.findViewById(R.id.profile_pic_picture).performClick();
        choose(home.getString(R.string.camera_upload));
        takePhoto(home, Color.RED);
        await(() -> user.getTargetImageURL() != null);
        assertEquals(server.get(server.get(me).getString("picture_id")).getString("url"), user.getTargetImageURL());
        home.findViewById(R.id.change_profile_background_button).performClick();
        choose(home.getString(R.string.remove_cover_picture));
        await(() -> user.getCoverPictureUrl() == null);
        home.findViewById(R.id.profile_pic_picture).performClick();
        choose(home.getString(R.string.remove_profile_picture));
        await(() -> user.getTargetImageURL() == null);
        // After removal, the server stores the string "false" as picture_id.
        assertEquals("false", server.get(me).getString("picture_id"));
    }
}
