/*
 * Lists the users who reddotted one item, in pages. newInstance stores the item's type and id in
 * the arguments, and onCreate reads them and requests the first page. Each page's JSON ids are
 * looked up in ApiManager's object store and appended through UserListFragment's addMoreUser.
 * nextReference carries the cursor from one page to the next.
 */
package com.sollavan.android.cobo.fragment;

import android.os.Bundle;

import com.sollavan.android.cobo.model.BaseModel;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReddotListFragment extends UserListFragment {
    private String itemID, itemType;
    private final static String TAG = ReddotListFragment.class.getName();

    private static final String ARG_OBJ_TYPE = "obj_type";
    private static final String ARG_OBJ_ID = "obj_id";

    public static ReddotListFragment newInstance(int mode, BaseModel.ReddotableObject reddotItem) {
        // The reddot item must also be a BaseModel, or this cast throws; only its objectType and
        // id are kept.
        BaseModel item = (BaseModel) reddotItem;
        ReddotListFragment fragment = new ReddotListFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("action_bar_title", "Need Update");
        args.putString(ARG_OBJ_TYPE, item.objectType);
        args.putString(ARG_OBJ_ID, item.id);
        fragment.setArguments(args);
        return fragment;
    }

    public ReddotListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            itemType = getArguments().getString(ARG_OBJ_TYPE);
            itemID = getArguments().getString(ARG_OBJ_ID);
        }
        // The first page, of 8 users, is requested as soon as the arguments are read, before any
        // view exists.
        loadMoreUser(8);
    }

    @Override
    public void loadMoreUser(int visibleItemCount) {
        // visibleItemCount is passed as the page size; nextReference is null on the first call and
        // later holds the cursor from the previous response.
        Api.getInstance().listReddotters(getActivity(), itemType, itemID, visibleItemCount, new Api.ApiCallback() {
            @Override
            public void onResultReturnJSONArrayWithNextRef(JSONArray reddottersArray, String nextRef) {
                List<User> aListOfUser = new ArrayList<User>();
                for (int i = 0; i < reddottersArray.length(); i++) {
                    try {
                        String aReddotUserID = reddottersArray.getJSONObject(i).getString("id");
                        User aReddotUser = (User) ApiManager.getInstance(getActivity()).getObjectForKey(aReddotUserID);
                        aListOfUser.add(aReddotUser);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ReddotListFragment.super.addMoreUser(aListOfUser);
                // A non-null nextRef marks that more pages remain and is stored as the next
                // cursor; null ends paging.
                if (nextRef != null){
                    preLast = -1;
                    hasMoreData = true;
                }
                else
                    hasMoreData = false;
                nextReference = nextRef;
            }
        }, nextReference);
    }
}
