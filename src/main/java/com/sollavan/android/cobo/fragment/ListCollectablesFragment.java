/*
 * Shows a user's collections as a vertical list in which each row holds a grid of up to 16
 * collectable thumbnails, and loads the data page by page from the API. The fragment view starts
 * the first request. Each response fills the shared collectionList, with the default collection
 * placed first. Binding the last row requests the next page using the nextRef cursor.
 * CollectionAdapter builds each row and creates a CollectableAdapter for that row's grid, which
 * also handles thumbnail taps. The current user's own list also shows an add button.
 */
package com.sollavan.android.cobo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.CollectableEditActivity;
import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.activity.CollectionViewActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Collection;
import com.sollavan.android.cobo.model.Photo;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListCollectablesFragment extends BaseFragment {
    private static final String TAG = ListCollectablesFragment.class.getName();
    private static final String ARG_PARAM1 = "collectionlist";
    private static final String ARG_USERID = "id";
    /**
     * Set in onAttach and cleared in onDetach; passed to the API call and used to close the
     * loading screen when the response arrives.
     */
    private Activity mActivity;
    private ArrayList<Collection> collectionList;
    private ArrayList<Photo> photoList;
    /**
     * When true, the next response clears collectionList before adding to it, so a refresh
     * replaces the rows instead of appending to them.
     */
    private boolean needRefresh = false;
    /**
     * Paging cursor returned with each response; null means there is no further page, and
     * otherwise it is sent with the next request.
     */
    private String nextRef;
    /**
     * Holds the cursor of the most recent request; getView compares it with nextRef so the same
     * page is not requested again while it is loading.
     */
    public String lastRef;
    private String userID;

    private CollectionAdapter collectionAdapter;

    private TextView actionBarTitle;
    private AlphaStateButton actionBarBackBtn;
    private AlphaStateButton addButton;

    protected AbsListView listView;

    private boolean isCurrentUserCollectables;


    public ListCollectablesFragment() {
        // Required empty public constructor
    }

    @Override
    public String getTagText() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The user id goes into the arguments as well as the field, so onCreate can restore it when
     * the fragment is recreated; a null id is later replaced by the current user's id.
     */
    public static ListCollectablesFragment newInstance(String userID) {
        ListCollectablesFragment fragment = new ListCollectablesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USERID, userID);
        fragment.setArguments(args);
        fragment.userID = userID;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userID = getArguments().getString(ARG_USERID);
        }
        GoogleQA.getInstance().recordScreen("Profile - Collectable List");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_collectables, container, false);

        actionBarBackBtn = (AlphaStateButton) rootView.findViewById(R.id.list_collectables_action_bar_back_btn);
        addButton = (AlphaStateButton) rootView.findViewById(R.id.list_collectables_action_bar_add_btn);
        actionBarTitle = (TextView) rootView.findViewById(R.id.fr_list_collectables_title);
        listView = (ListView) rootView.findViewById(R.id.list_collection_listView);
        // With no user id given, the list shows the current user's collections, and the check
        // below then marks it as the current user's own list.
        if(userID == null){
            userID = CurrentUserHelper.getInstance().getUserId();
        }
        if(userID.equals(CurrentUserHelper.getInstance().getUserId())){
            isCurrentUserCollectables = true;
        }else{
            isCurrentUserCollectables = false;
        }
        /*
         * Use activity onBack instead of Fragment onBack.
         * */
        actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListCollectablesFragment.this.getActivity().onBackPressed();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button is hidden for other users' lists, so only the owner reaches the
                // edit screen from here.
                Intent i = new Intent(getActivity(), CollectableEditActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ListCollectablesFragment.this.getActivity().startActivity(i);
            }
        });
        if(isCurrentUserCollectables){
            actionBarTitle.setText(R.string.title_activity_collectables);
        }else{
            actionBarTitle.setText(R.string.title_activity_collectables);
            addButton.setVisibility(View.GONE);
        }
        collectionAdapter = new CollectionAdapter();
        listView.setAdapter(collectionAdapter);
        // Resets paging so the first request fetches page one and its response replaces anything
        // already in the list.
        nextRef = null;
        needRefresh = true;
        apiGetCollectionList();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Clearing lastRef as well as nextRef lets the last-row check in getView start paging again
     * after the reload.
     */
    public void refresh(){
        needRefresh = true;
        nextRef = null;
        lastRef = null;
        apiGetCollectionList();
    }

    public void apiGetCollectionList(){
        //if lastRef and next ref is same, we got double call issue, disable this by update lastRef
        lastRef = nextRef;
        LoadingScreen.getInstance(getActivity()).show(getActivity());
        Api.getInstance().getUserCollectionList(mActivity, userID, nextRef, new Api.ApiCallback() {
            @Override
            public void onResultReturnJSONObjectWithNextRef(JSONObject data, String nextRef) {
                try {
                    LoadingScreen.getInstance(mActivity).close();
                    // Stores the cursor for the following page; a null value stops further paging
                    // from getView.
                    ListCollectablesFragment.this.nextRef = nextRef;
                    boolean isNext = false;
                    if (ListCollectablesFragment.this.nextRef != null) {
                        isNext = true;
                    }
                    // The list is created on first use, and an empty list is also swapped for a
                    // new one.
                    if (collectionList == null || collectionList.size() == 0) {
                        collectionList = new ArrayList<Collection>();
                    }

                    // Only the first response after a refresh drops the old rows; later pages
                    // append to them.
                    if (needRefresh) {
                        collectionList.clear();
                        collectionAdapter.notifyDataSetChanged();
                        needRefresh = false;
                    }

                    try {
                        // "collections" is an object keyed by name. It is walked twice so that the
                        // collection whose id matches default_collection_id is added first, under
                        // the localized my_collections title, and all the others follow in key
                        // order.
                        JSONObject collections = data.getJSONObject("collections");
                        for (int i = 0; i < collections.length(); i++) {
                            JSONObject collectionJson = collections.getJSONObject(collections.names().getString(i));
                            Collection collection = new Collection(collectionJson);
                            collection.loadDependencyFromStore();
                            if (collection.id.equals(data.getString("default_collection_id"))) {
                                String lang = CoboApp.getInstance().getCoboPrefs().getString("language", "");
                                collection.title = CoboApp.getInstance().getResources().getString(R.string.my_collections);
                                collectionList.add(collection);
                            }
                        }
                        for (int i = 0; i < collections.length(); i++) {
                            JSONObject collectionJson = collections.getJSONObject(collections.names().getString(i));
                            Collection collection = new Collection(collectionJson);
                            collection.loadDependencyFromStore();
                            if (!collection.id.equals(data.getString("default_collection_id"))) {
                                collectionList.add(collection);
                            }

                        }
                    } catch (JSONException e) {
                        // A malformed response stops adding at that point, but the finally block
                        // still redraws the list with whatever was added.
                        e.printStackTrace();
                    }finally {
                        collectionAdapter.notifyDataSetChanged();
                        if (isNext) {
                            // When another page exists, the list is scrolled down by 100 pixels
                            // after the new rows are shown.
                            listView.scrollListBy(100);
                        }
                    }
                } catch (Throwable t) {
                    throw t;
                }
            }
        });
    }


    private static class PhotoViewHolder {
        CoboDrawee photoImgView;
    }

    private static class CollectionViewHolder {
        GridView collectableGridView;
        TextView collectionTitle;
        TextView notice;
        TextView seeAllBtn;
    }

    /**
     * Builds one list row per collection: a title, a notice, a thumbnail grid sized to its
     * contents and an optional see-all link.
     */
    private class CollectionAdapter extends BaseAdapter {

        private LayoutInflater inflater = LayoutInflater.from(getActivity());

        CollectionAdapter() {

        }

        @Override
        public int getCount() {
            return collectionList == null ? 0 : collectionList.size();
        }

        @Override
        public Object getItem(int position) {
            return collectionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            CollectionViewHolder holder;
            final Collection collection = collectionList.get(position);
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_list_collectables, parent, false);
                holder = new CollectionViewHolder();
                holder.collectableGridView = (GridView) view.findViewById(R.id.list_collectables_collection_photo_container);
                holder.collectionTitle = (TextView) view.findViewById(R.id.list_collectables_collection_title);
                holder.seeAllBtn = (TextView) view.findViewById(R.id.list_collectables_collection_see_all_button);
                holder.notice = (TextView) view.findViewById(R.id.list_collectables_collection_notice);
                view.setTag(holder);
            } else {
                holder = (CollectionViewHolder) view.getTag();
            }

            // The notice is shown for a collection with no collectables; INVISIBLE rather than
            // GONE keeps its space in the row layout.
            if(collection.collectables == null || collection.collectables.size() == 0){
                holder.notice.setVisibility(View.VISIBLE);
            }else{
                holder.notice.setVisibility(View.INVISIBLE);
            }

            // A new grid adapter is made on every bind. Its constructor cuts the collection's own
            // collectables list down to 16 items, so later reads see the trimmed list.
            final CollectableAdapter collectableAdapter = new CollectableAdapter(collection.collectables);
            holder.collectionTitle.setText(collection.title);
            holder.collectableGridView.setAdapter(collectableAdapter);
            holder.collectableGridView.setOnItemClickListener(collectableAdapter);

            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            int textureSize = displaymetrics.widthPixels / 4;
            collectableAdapter.notifyDataSetChanged();

            float dp = Util.getOneDp(getActivity().getApplicationContext());
            int grapWidth = (int) (4 * dp);
            // Row height per grid line is a quarter of the screen width plus a 4 dp gap. For
            // example, 1080 px and 3 px per dp give 270 + 12 = 282.
            textureSize += grapWidth;

            // This is read after the adapter has trimmed the list, so the count is at most 16.
            int numOfCollectables = 0;
            if (collection.collectables != null) {
                numOfCollectables = collection.collectables.size();
            }
            int tmp = numOfCollectables;
            // The next page is fetched from the last row only when nextRef is set and is not the
            // same reference as lastRef, the one already requested.
            if (position == getCount() - 1 && nextRef != null && lastRef != nextRef) {
                // Binding the last row is what triggers loading the next page, so scrolling to the
                // end pulls in more collections.
                apiGetCollectionList();
            }

            if (tmp > 16) {
                tmp = 16;
            }

            // Sets the grid height to its number of rows times the cell height, with rows = (tmp -
            // 1) / 4 + 1. For example, 5 items give 2 rows, and 0 items give 1 row because -1 / 4
            // is 0 in Java.
            holder.collectableGridView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ((tmp - 1) / 4 + 1) * textureSize));

            // Because the count is capped at 16, the see-all link appears only for a full grid. It
            // opens the whole collection by id.
            if (numOfCollectables < 16) {
                holder.seeAllBtn.setVisibility(View.GONE);
            } else {
                holder.seeAllBtn.setVisibility(View.VISIBLE);
                holder.seeAllBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), CollectionViewActivity.class);
                        i.putExtra("id", collection.id);
                        getActivity().startActivity(i);
                    }
                });
            }

            return view;
        }
    }

    /**
     * Supplies the thumbnails for one collection's grid and opens a collectable's detail screen
     * when a thumbnail is tapped.
     */
    private class CollectableAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater = LayoutInflater.from(getActivity());
        private ArrayList<Collectable> collectableList;

        CollectableAdapter(ArrayList<Collectable> collectableList) {
            this.collectableList = collectableList;
            // Items are removed from the end, so the first 16 are the ones kept.
            while (this.collectableList != null && this.collectableList.size() > 16)
                this.collectableList.remove(this.collectableList.size() - 1);
        }

        @Override
        public int getCount() {
            return collectableList == null ? 0 : collectableList.size();
        }

        @Override
        public Object getItem(int position) {
            return collectableList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped item comes from the grid's adapter, which is this adapter, so it is one
            // of the trimmed collectables.
            Collectable selectedCollectable = (Collectable) (parent.getItemAtPosition(position));

            Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), CollectableViewActivity.class);
            i.putExtra("id", selectedCollectable.id);
            getActivity().startActivity(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            PhotoViewHolder holder;
            Collectable collectable = collectableList.get(position);
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            float p = Util.getOneDp(getActivity().getApplicationContext());
            int grapWidth = (int) (4 * p);
            // Each cell is a quarter of the screen width minus a 4 dp gap. For example, 1080 / 4 -
            // 12 = 258 px at 3 px per dp.
            int textureSize = displaymetrics.widthPixels / 4 - grapWidth;

            // The cell view is the image itself, created in code and tagged with its own holder,
            // so a recycled view can be reused directly.
            if (convertView == null) {
                holder = new PhotoViewHolder();
                holder.photoImgView = new CoboDrawee(getActivity());
                holder.photoImgView.setLayoutParams(new AbsListView.LayoutParams(textureSize, textureSize));
                holder.photoImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.photoImgView.setTag(holder);
            } else {
                holder = (PhotoViewHolder) view.getTag();
            }

            String photoUrl = collectable.getTargetImageURL();
            holder.photoImgView.setResizeImageURLWithScreenOption(photoUrl, CoboDrawee.SIZE_THUMBNAIL);
            // The background is set to the photo's dominant colour.
            holder.photoImgView.setBackgroundColor(collectable.getPhoto().dominantColor);

            return holder.photoImgView;
        }
    }
}
