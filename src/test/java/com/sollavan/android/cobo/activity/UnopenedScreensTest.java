/*
 * Starts four activities directly from hand-built intents and checks what each shows: the
 * founding-collector grid with follow buttons, its login variant that follows the ticked founders
 * and moves on to home, a profile built from a JSON extra, and a three-page exhibition pager.
 * founder() seeds users on the fake server and marks each one a founding member. Grid cells are
 * read only after cell() forces a measure and layout, because the grid has no child views before
 * that.
 */
package com.sollavan.android.cobo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.widget.FollowerButton;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;

/** Screens nothing in the app opens, started by intent. */
public class UnopenedScreensTest extends AppTest {

    /**
     * The user is added with the shared test password and the surname Founder, so the name shown
     * is "Bo Founder". Then founding_member is set on the record the server returns for that id,
     * and the id is returned so tests can compare follow sets.
     */
    private String founder(String email, String name) throws Exception {
        String id = server.addUser(email, "secret1", name, "Founder");
        server.get(id).put("founding_member", true);
        return id;
    }

    /**
     * A GridView creates no children until it is measured and laid out, so an exact 1080 by 1920
     * pass is forced first. position is a child index, which equals the adapter position only
     * while the first item is on screen.
     */
    private static View cell(GridView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.getChildAt(position);
    }

    @Test
    public void foundingCollectorsAreListedWithFollowButtons() throws Exception {
        signIn("ann@example.com", "Ann");
        founder("bo@example.com", "Bo");
        founder("cy@example.com", "Cy");
        FoundingCollectorsActivity screen = launch(FoundingCollectorsActivity.class,
                new Intent(CoboApp.getInstance(), FoundingCollectorsActivity.class));
        GridView grid = (GridView) screen.findViewById(R.id.follwer_grid_container);
        // Two founders are added besides the signed-in Ann, who is not marked, so a count of two
        // means the listing is loaded and holds only Bo and Cy.
        await(() -> grid.getAdapter().getCount() == 2);
        View bo = cell(grid, 0);
        assertEquals("Bo Founder", ((TextView) bo.findViewById(R.id.follower_user_name)).getText().toString());
        assertEquals(View.VISIBLE, bo.findViewById(R.id.follower_follow_button).getVisibility());
    }

    @Test
    public void theLoginVariantFollowsAllButTheUntickedThenOpensHome() throws Exception {
        String ann = signIn("ann@example.com", "Ann");
        String bo = founder("bo@example.com", "Bo");
        founder("cy@example.com", "Cy");
        String di = founder("di@example.com", "Di");
        FoundingCollectorsLoginActivity screen = launch(FoundingCollectorsLoginActivity.class,
                new Intent(CoboApp.getInstance(), FoundingCollectorsLoginActivity.class));
        GridView grid = (GridView) screen.findViewById(R.id.follwer_grid_container);
        // Bo, Cy and Di are the three founders, and their count is awaited before any cell is
        // read.
        await(() -> grid.getAdapter().getCount() == 3);
        // Clicking the picture in the second cell, Cy's, unticks that founder. This is why the
        // expected follow set below is Bo and Di only.
        cell(grid, 1).findViewById(R.id.follower_person_pic).performClick();
        screen.findViewById(R.id.signup_follow_next).performClick();
        await(screen::isFinishing);
        assertEquals(HomeTabbedActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // server.following is read as Ann's set of followed ids; comparing HashSets makes the
        // order of follows irrelevant.
        assertEquals(new HashSet<>(Arrays.asList(bo, di)), server.following.get(ann));
    }

    @Test
    public void anUnknownProfileShowsTheUserFromItsJson() {
        Intent intent = new Intent(CoboApp.getInstance(), UnknowProfileActivity.class)
                .putExtra("user_json", "{\"id\":\"u_9\",\"displayName\":\"Eve Nobody\"}");
        UnknowProfileActivity screen = launch(UnknowProfileActivity.class, intent);
        assertEquals("Eve Nobody", ((TextView) screen.findViewById(R.id.profile_pic_display_name)).getText().toString());
        screen.findViewById(R.id.activity_profile_back_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theOldExhibitionScreenShowsItsPages() {
        ExhibitionActivity screen = launch(ExhibitionActivity.class,
                new Intent(CoboApp.getInstance(), ExhibitionActivity.class));
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.exhibition_pager)).getAdapter().getCount());
    }
}
