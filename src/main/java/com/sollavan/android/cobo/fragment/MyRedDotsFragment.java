/*
 * Shows a paged list of the items a given user has red-dotted, filtered by All, Collectable or
 * Exhibition radio buttons, and opens the matching detail screen when a row is tapped. onCreate
 * reads the user id argument and builds the adapter, and onCreateView wires the views and starts
 * the first load through switchTypeAndLoadContent. That method resets the shared list, cursor and
 * paging flags before calling apiGetReddottedList, whose callback appends objects resolved by
 * target_id through ApiManager.getObjectForKey. The scroll listener requests further pages when
 * the last row shows. ReddotAdapter shares the fragment's list instance by reference, renders each
 * row by objectType and also handles row clicks.
 */
package com.sollavan.android.cobo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.activity.StoryViewActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.Story;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.ReddotButton;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.imageview.SquareNetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MyRedDotsFragment extends BaseFragment {
    /**
     * Bundle key under which newInstance stores the user id and onCreate reads it back.
     */
    private static final String ARG_USERID = "ARG_USERID";
    private View rootView;
    private User thisUser;
    private String thisUserId;
    private TextView actionBarTitle;
    private AlphaStateButton actionBarBackBtn;
    private ListView reddotListView;
    private ReddotAdapter reddotAdapter;
    private RelativeLayout noResultRelativeLayout;

    /**
     * True only after a response that carried a non-null next reference; the scroll listener loads
     * more only while this is set.
     */
    private boolean hasMoreData;
    /**
     * Row count at which a scroll-triggered load last fired; -1 means none yet, so the next time
     * the bottom is reached a load may start.
     */
    private int preLast;
    /**
     * Paging cursor sent with each request; null asks for the first page and is restored on every
     * filter switch.
     */
    private String nextReference;
    /**
     * Type filter sent to the API: null for all types, otherwise "Collectable" or "Exhibition" as
     * set by the radio buttons.
     */
    private String filterType;
    /**
     * The same instance is handed to the adapter, so appending here and calling
     * notifyDataSetChanged updates the rows; a new instance replaces it on every filter switch,
     * and in-flight callbacks compare against it to detect that they are stale.
     */
    private ArrayList<BaseModel.ReddotableObject> listOfReddotObj;

    private RadioButton radioBtnAll;
    private RadioButton radioBtnCollectables;
    private RadioButton radioBtnExhibitions;

    private static final String TAG = MyRedDotsFragment.class.getName();


    /**
     * Puts the user id into the fragment arguments rather than a field, since Android restores
     * arguments when it recreates the fragment.
     */
    public static MyRedDotsFragment newInstance(String userID) {
        MyRedDotsFragment fragment = new MyRedDotsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USERID, userID);
        fragment.setArguments(args);
        return fragment;
    }

    public MyRedDotsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleQA.getInstance().recordScreen("Profile - Reddots List");
        if (getArguments() != null) {
            thisUserId = getArguments().getString(ARG_USERID);
            thisUser = (User) ApiManager.getInstance(getActivity()).getObjectForKey(thisUserId);
        }

        // Created before onCreateView so switchTypeAndLoadContent can hand it a list; its
        // constructor needs getActivity(), which is attached by the time onCreate runs.
        reddotAdapter = new ReddotAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.my_red_dot,
                container, false);
        actionBarTitle = (TextView) rootView.findViewById(R.id.my_reddot_action_bar_title);

        User currentUser = CurrentUserHelper.getInstance().getCurrentUser();
        // Defaults to an empty string so the equals check below cannot throw when no user is
        // signed in; a null thisUserId also compares unequal, giving the generic title.
        String currentUserId = "";
        if (currentUser != null) {
            currentUserId = currentUser.id;
        }
        if (currentUserId.equals(thisUserId)) {
            actionBarTitle.setText(getString(R.string.my_reddots));
        } else {
            actionBarTitle.setText(getString(R.string.reddots));
        }

        actionBarBackBtn = (AlphaStateButton) rootView.findViewById(R.id.my_reddot_action_bar_back_btn);
        actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        reddotListView = (ListView) rootView.findViewById(R.id.my_red_dot_list);
        reddotListView.setAdapter(reddotAdapter);
        reddotListView.setOnItemClickListener(reddotAdapter);
        reddotListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // lastItem equals totalItemCount once the last row is on screen, e.g. first 4 plus
                // 6 visible of 10 rows gives 10.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    // Recording the count in preLast stops the repeated onScroll calls made while
                    // resting at the bottom from sending duplicate requests for the same page.
                    if (preLast != lastItem) { //to avoid multiple calls for last item
                        preLast = lastItem;
                        if (hasMoreData) {
                            // Uses the number of visible rows as the page size for the follow-up
                            // request.
                            loadMoreContent(visibleItemCount);
                        }
                    }
                }
            }
        });
        noResultRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.my_red_dot_no_result);
        radioBtnAll = (RadioButton) rootView.findViewById(R.id.my_reddot_radio_all);
        radioBtnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads from the first page with no filter, then sets the empty-state text; the
                // string varies with whether the list belongs to the signed-in user.
                switchTypeAndLoadContent(null);
                ((TextView)getView().findViewById(R.id.red_dot_no_result)).setText(getActivity().getString(R.string.no_reddot1));
                // Uses the other-user wording unless the signed-in user's id matches thisUserId.
                if (CurrentUserHelper.getInstance().getCurrentUser() == null || !CurrentUserHelper.getInstance().getCurrentUser().id.equals(thisUserId)) {
                    ((TextView)getView().findViewById(R.id.red_dot_no_result)).setText(getActivity().getString(R.string.no_reddot1_2));
                }
            }
        });

        radioBtnCollectables = (RadioButton) rootView.findViewById(R.id.my_reddot_radio_collectables);
        radioBtnCollectables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTypeAndLoadContent("Collectable");
                ((TextView)getView().findViewById(R.id.red_dot_no_result)).setText(getActivity().getString(R.string.no_reddot2));
                // Same ownership check as in the All button, choosing the Collectable empty-state
                // wording.
                if (CurrentUserHelper.getInstance().getCurrentUser() == null || !CurrentUserHelper.getInstance().getCurrentUser().id.equals(thisUserId)) {
                    ((TextView)getView().findViewById(R.id.red_dot_no_result)).setText(getActivity().getString(R.string.no_reddot2_2));
                }
            }
        });

        radioBtnExhibitions = (RadioButton) rootView.findViewById(R.id.my_reddot_radio_exhitbitions);
        radioBtnExhibitions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTypeAndLoadContent("Exhibition");
                ((TextView)getView().findViewById(R.id.red_dot_no_result)).setText(getActivity().getString(R.string.no_reddot3));
                // Same ownership check, choosing the Exhibition empty-state wording.
                if (CurrentUserHelper.getInstance().getCurrentUser() == null || !CurrentUserHelper.getInstance().getCurrentUser().id.equals(thisUserId)) {
                    ((TextView)getView().findViewById(R.id.red_dot_no_result)).setText(getActivity().getString(R.string.no_reddot3_2));
                }
            }
        });

        // Runs on every view creation, so returning to this fragment reloads from the first page
        // with the All filter.
        switchTypeAndLoadContent(null);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds every row from the current list, so getView re-runs initButton for each reddot
        // button when the fragment becomes visible again.
        reddotAdapter.notifyDataSetChanged();
    }

    private void switchTypeAndLoadContent(String type) {
        filterType = type;
        // A new list instance, not a cleared one, so a response still in flight for the old filter
        // fails the identity check in the callback and is dropped.
        listOfReddotObj = null;
        listOfReddotObj = new ArrayList<>();
        reddotAdapter.setReddotList(listOfReddotObj);
        // Clears paging state; with hasMoreData false, scrolling cannot trigger a load until the
        // first response arrives, and that first request asks for 10 items.
        preLast = -1;
        nextReference = null;
        hasMoreData = false;
        apiGetReddottedList(10);
    }

    private void loadMoreContent(int visibleItem) {
        apiGetReddottedList(visibleItem);
    }

    private void apiGetReddottedList(int visibleItem) {
        // Shows a loading overlay over the whole window; both exits of the callback below close
        // it.
        LoadingScreen.getInstance(getActivity()).show((ViewGroup) rootView.getRootView());
        // Captures which list this request belongs to, so the callback can tell whether the filter
        // has switched since.
        final ArrayList<BaseModel.ReddotableObject> requestList = listOfReddotObj;
        Api.getInstance().getReddottedList(getActivity(), thisUserId, visibleItem, filterType,
                new Api.ApiCallback() {
                    @Override
                    public void onResultReturnJSONArrayWithNextRef(JSONArray reddotsArrayObj, String nextRef) {
                        // A switch made during the request left a different list in the field, so
                        // this response is discarded after closing the overlay.
                        if (requestList != listOfReddotObj) {
                            LoadingScreen.getInstance(null).close();
                            return;
                        }
                        // force scroll to top: for initial loading only
                        if (listOfReddotObj.size() == 0 && reddotListView != null) {
                            // Posting the scroll defers it until after this callback has appended
                            // rows and notified the adapter below.
                            reddotListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    reddotListView.smoothScrollToPosition(0);
                                }
                            }, 1L);
                        }

                        // Each element's target_id is resolved to an object through ApiManager;
                        // ids that resolve to null are skipped and elements lacking target_id are
                        // only logged, so a page can add fewer rows than it returned.
                        for (int i = 0; i < reddotsArrayObj.length(); i++) {
                            try {
                                String theID = reddotsArrayObj.getJSONObject(i).getString("target_id");
                                BaseModel.ReddotableObject reddotableObject = (BaseModel.ReddotableObject) ApiManager.getInstance(getActivity()).getObjectForKey(theID);
                                if (reddotableObject != null) {
                                    listOfReddotObj.add(reddotableObject);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The empty view depends on the accumulated list, so it appears only when
                        // nothing has been added across all pages for the current filter.
                        if (listOfReddotObj.size() == 0) {
                            noResultRelativeLayout.setVisibility(View.VISIBLE);
                        } else {
                            noResultRelativeLayout.setVisibility(View.GONE);
                        }

                        reddotAdapter.notifyDataSetChanged();
                        LoadingScreen.getInstance(null).close();

                        // A non-null reference resets preLast, so reaching the bottom again fires
                        // another load; e.g. after a 10-row page, scrolling to row 10 sets preLast
                        // to 10 and requests the next rows with this cursor.
                        if (nextRef != null) {
                            preLast = -1;
                            hasMoreData = true;
                        } else {
                            hasMoreData = false;
                        }
                        nextReference = nextRef;
                    }
                }, nextReference);
    }

    @Override
    public String getTagText() {
        // Appending the user id gives each user's list a distinct tag; with no id the plain class
        // name is used.
        return (thisUserId == null) ? "MyRedDotsFragment" : "MyRedDotsFragment" + thisUserId;
    }

    @Override
    public boolean onBackPressed() {
        // Reports the back press as not handled by this fragment.
        return false;
    }


    /**
     * Adapter and click listener in one, reading whatever list setReddotList last supplied, which
     * is the fragment's own instance.
     */
    class ReddotAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private LayoutInflater inflater;
        private List<BaseModel.ReddotableObject> reddotList;


        public ReddotAdapter() {
            super();
            inflater = LayoutInflater.from(getActivity().getBaseContext());
        }

        public void setReddotList(List<BaseModel.ReddotableObject> reddotList) {
            this.reddotList = reddotList;
        }

        @Override
        public int getCount() {
            // Reports zero rows until setReddotList has been called.
            return reddotList == null ? 0 : reddotList.size();
        }

        @Override
        public BaseModel.ReddotableObject getItem(int i) {
            return reddotList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, so ids refer to positions in the current list only.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String imgUrl = null;
            // Read as BaseModel so objectType can pick the binding below.
            final BaseModel thisItem = (BaseModel) getItem(i);
            final RelatedReddotViewHolder viewHolder;

            // First use inflates the row and caches its child views in a holder stored as the tag;
            // recycled rows reuse that holder instead of searching the view tree again.
            if (view == null) {
                view = inflater.inflate(R.layout.red_dot_item, viewGroup, false);

                viewHolder = new RelatedReddotViewHolder();
                viewHolder.photo = (SquareNetworkImageView) view.findViewById(R.id.reddot_pic);
                viewHolder.title = (TextView) view.findViewById(R.id.reddot_title);
                viewHolder.defaultTitlePx = viewHolder.title.getTextSize();
                viewHolder.reddotButton = (ReddotButton) view.findViewById(R.id.reddot_list_reddot_btn);
                viewHolder.ceatorAndYear = (TextView) view.findViewById(R.id.reddot_creator_and_year);
                viewHolder.postBy = (TextView) view.findViewById(R.id.reddot_post_by);
                viewHolder.timeView = (LinearLayout) view.findViewById(R.id.reddot_exhitbition_clock);
                viewHolder.timeLeft = (TextView) view.findViewById(R.id.red_dot_exhibition_time);
                viewHolder.timePic = (ImageView) view.findViewById(R.id.red_dot_exhibition_time_pic);
                view.setTag(viewHolder);
            } else {
                viewHolder = (RelatedReddotViewHolder) view.getTag();
                viewHolder.reddotButton.invalidate();
            }

            viewHolder.timeLeft.setTypeface(Util.getInstance().AvenirNextRegular);
            viewHolder.postBy.setTypeface(Util.getInstance().AvenirNextRegular);
            viewHolder.title.setTypeface(Util.getInstance().AvenirNextRegular);
            // Hidden by default on every bind and shown only for exhibitions, so a recycled
            // exhibition row does not keep its clock when reused for another type.
            viewHolder.timeView.setVisibility(View.GONE);
            switch (thisItem.objectType) {
                case "Collectable":
                    Collectable collectable = (Collectable) thisItem;
                    viewHolder.title.setText(collectable.title);
                    viewHolder.reddotButton.initButton(getActivity(), collectable);
                    viewHolder.reddotButton.setVisibility(View.VISIBLE);

                    // Joins creator and year with ", " only when both are non-empty: creator "A"
                    // with year "1990" gives "A, 1990", an empty creator gives "1990", an empty
                    // year gives "A".
                    StringBuilder ceatorAndYearStr = new StringBuilder();
                    ceatorAndYearStr.append(collectable.getCreator());
                    if (ceatorAndYearStr.length() != 0 && !collectable.getYear().equals("") ) {
                        ceatorAndYearStr.append(", ");
                    }
                    ceatorAndYearStr.append(collectable.getYear());
                    viewHolder.ceatorAndYear.setText(ceatorAndYearStr);
                    // The line is hidden when both parts are empty.
                    if (ceatorAndYearStr.length() != 0 ) {
                        viewHolder.ceatorAndYear.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.ceatorAndYear.setVisibility(View.GONE);
                    }
                    viewHolder.postBy.setText(String.format(getString(R.string.posted_by), collectable.owner.displayName));
                    imgUrl = collectable.getTargetImageURL();
                    break;
                case "Exhibition":
                    Exhibition exhibition = (Exhibition) thisItem;
                    viewHolder.title.setText(exhibition.title);
                    viewHolder.reddotButton.setVisibility(View.GONE);
                    viewHolder.ceatorAndYear.setVisibility(View.GONE);
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    // A vernissage shows its own icon and label; otherwise getTimeLeft on endAt
                    // returns null for an ended exhibition, which is shown as closed.
                    if (exhibition.isVernissage) {
                        viewHolder.timePic.setImageResource(R.drawable.vernissage);
                        viewHolder.timeLeft.setText(getString(R.string.Vernissage));
                    } else {
                        String time = Util.getTimeLeft(exhibition.endAt, getActivity().getBaseContext());
                        if(time == null){
                            viewHolder.timePic.setImageResource(R.drawable.clock);
                            viewHolder.timeLeft.setText(getString(R.string.closed));
                        }else {
                            viewHolder.timePic.setImageResource(R.drawable.clock);
                            viewHolder.timeLeft.setText(time);
                        }
                    }
                    viewHolder.postBy.setText(String.format(getString(R.string.posted_by), exhibition.owner.displayName));
                    imgUrl = exhibition.getTargetImageURL();
                    break;
                case "Story":
                    Story story = (Story) thisItem;
                    viewHolder.title.setText(story.title);
                    viewHolder.reddotButton.initButton(getActivity(), (BaseModel.ReddotableObject) thisItem);
                    viewHolder.reddotButton.setVisibility(View.VISIBLE);
                    viewHolder.ceatorAndYear.setVisibility(View.GONE);
                    viewHolder.postBy.setText(String.format(getString(R.string.posted_by), story.owner.displayName));
                    imgUrl = story.getTargetImageURL();
                    break;
            }
            // Loads each row's target image using the quarter-screen size option.
            viewHolder.photo.setResizeImageURLWithScreenOption(imgUrl, CoboDrawee.SIZE_QUARTER_SCREEN);
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            BaseModel clickedItem = (BaseModel) getItem(i);
            // Opens the detail screen for the tapped row's type, passing its id as the "id" extra.
            switch (clickedItem.objectType) {
                case "Collectable":
                    // Builds the intent from the application context but starts it through the
                    // fragment.
                    Intent i2 = new Intent(CoboApp.getInstance().getApplicationContext(), CollectableViewActivity.class);
                    i2.putExtra("id", clickedItem.id);
                    startActivity(i2);
                    break;
                case "Story":
                    Intent i3 = new Intent(getActivity(), StoryViewActivity.class);
                    i3.putExtra("id", clickedItem.id);
                    getActivity().startActivity(i3);
                    break;
                case "Exhibition":
                    Intent i4 = new Intent(getActivity(), ExhibitionViewActivity.class);
                    i4.putExtra("id", clickedItem.id);
                    Exhibition exhibition = (Exhibition) clickedItem;
                    String time = Util.getTimeLeft(exhibition.endAt,getActivity().getBaseContext());
                    // Uses the same getTimeLeft test as the row, so a closed exhibition does not
                    // open when tapped.
                    if( time != null) {
                        getActivity().startActivity(i4);
                    }
                    break;
            }
        }
    }

    /**
     * Static so it holds no reference to the fragment; one instance per inflated row caches that
     * row's child views.
     */
    private static class RelatedReddotViewHolder {
        SquareNetworkImageView photo;
        TextView title;
        float defaultTitlePx;
        ReddotButton reddotButton;
        TextView ceatorAndYear;
        TextView postBy;
        LinearLayout timeView;
        TextView timeLeft;
        ImageView timePic;
    }
}
