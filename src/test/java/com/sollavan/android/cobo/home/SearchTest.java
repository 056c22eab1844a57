/*
 * Checks the search tab against a fake server: the explore grid, a keyword search across
 * collectors, exhibitions, collectables and stories, paging on the see-all collectors screen, a
 * collector's tag starting a new search, and the empty state. search types a keyword and submits
 * it with the keyboard's done action. titles reads the target titles from one of the horizontal
 * result lists.
 */
package com.sollavan.android.cobo.home;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.SearchActivity;
import com.sollavan.android.cobo.activity.SeeAllCollectorActivity;
import com.sollavan.android.cobo.fragment.SearchFragment;
import com.sollavan.android.cobo.model.BaseModel;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SearchTest extends HomeTest {

    private static void search(SearchFragment search, String key) {
        EditText box = search.getView().findViewById(R.id.search_edittext);
        box.setText(key);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static List<String> titles(SearchFragment search, int listId) {
        List<String> titles = new ArrayList<>();
        HListView list = search.getView().findViewById(listId);
        // A list with no adapter yet yields an empty result, so waiting on isEmpty keeps polling
        // instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((BaseModel.ActivityTarget) list.getAdapter().getItem(i)).getTargetTitle());
        }
        return titles;
    }

    @Test
    public void exploreShowsARandomGridAndAKeywordFindsEachKind() throws Exception {
        signIn("me@example.com", "Mia");
        for (int i = 1; i <= 31; i++) {
            // 31 collectors match "vase" through the name Vasely, and all collect glass and clay.
            // That is more than the 20 that search shows and one more than a see-all page of 30.
            server.get(server.addUser("c" + i + "@example.com", "secret1", "Vasely", "No " + i)).put("collects", "glass,clay");
        }
        String ann = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
        server.social.addCollectable(ann, "Vase", "glass");
        server.social.addCollectable(ann, "Cup", "clay");
        server.social.addExhibition(ann, "Vase works");
        server.social.addStory(ann, "Old vases", "glass");
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        home.findViewById(R.id.button2).performClick();
        SearchFragment search = fragment(home, SearchFragment.class);
        // The explore grid is the first child of the random section.
        ListView grid = (ListView) ((ViewGroup) search.getView().findViewById(R.id.random_search_content_section)).getChildAt(0);
        // the four pictured items: a top cell and a row of five
        await(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());

        search(search, "vase");
        // The remaining result lists are read once the collectable results have arrived.
        await(() -> !titles(search, R.id.collectable_horizontal_listview).isEmpty());
        // Search shows 20 of the 31 matching collectors.
        assertEquals(20, titles(search, R.id.collector_horizontal_listview).size());
        assertEquals(List.of("Vase works"), titles(search, R.id.exhibition_horizontal_listview));
        assertEquals(List.of("Vase"), titles(search, R.id.collectable_horizontal_listview));
        assertEquals(List.of("Old vases"), titles(search, R.id.story_horizontal_listview));

        search.getView().findViewById(R.id.see_all_collector_button).performClick();
        SeeAllCollectorActivity all = follow(home, SeeAllCollectorActivity.class);
        ListView allList = all.findViewById(R.id.see_all_base_listview);
        await(() -> allList.getAdapter() != null && allList.getAdapter().getCount() == 30);
        // Reporting an idle scroll state makes the screen load its next page, which holds the one
        // remaining collector.
        all.onScrollStateChanged(allList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> allList.getAdapter().getCount() == 31);

        // a collector's tag opens the search on it
        TextView tags = allList.getChildAt(0).findViewById(R.id.user_list_item_display_tag);
        ((Spanned) tags.getText()).getSpans(0, tags.length(), ClickableSpan.class)[0].onClick(tags);
        // The first tag is glass, so the new search finds the glass vase and the glass story but
        // not the clay cup.
        SearchFragment tagSearch = fragment(follow(all, SearchActivity.class), SearchFragment.class);
        await(() -> !titles(tagSearch, R.id.collectable_horizontal_listview).isEmpty());
        assertEquals(List.of("Vase"), titles(tagSearch, R.id.collectable_horizontal_listview));
        assertEquals(List.of("Old vases"), titles(tagSearch, R.id.story_horizontal_listview));

        // The search runs again on the home screen's fragment, and a keyword that matches nothing
        // shows the no-result view.
        search(search, "zzz");
        await(() -> search.getView().findViewById(R.id.search_no_result).getVisibility() == View.VISIBLE);
    }
}
