/*
 * Loads pages of users into the list screen for one of four follow relations, chosen by mode.
 * Modes 2 and 3 ask for the current user's followings and followers. Modes 4 and 5 ask for those
 * of the collector whose id came in the arguments. Each response is a JSON array of user ids.
 * Every id is turned into a cached User through ApiManager, the batch is appended with
 * addMoreUser, and the returned reference is kept for the next page.
 */
package com.sollavan.android.cobo.fragment;

import android.os.Bundle;

import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FollowerListFragment extends UserListFragment{

    private static final String TAG = FollowerListFragment.class.getName();
    private static final String ARG_COLLECTOR_ID = "collector_id";

    private String collectId;



    public FollowerListFragment() {
        // Required empty public constructor
    }

    /**
     * Only mode and collectorID are put into the arguments, and the title is stored as a fixed
     * string.
     */
    public static FollowerListFragment newInstance(final int mode,
                                                   final String collectorID,
                                                   ArrayList<User> value,
                                                   String aNextRef) {
        FollowerListFragment rtn = new FollowerListFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("action_bar_title", "NEED UPDATE");
        args.putString(ARG_COLLECTOR_ID, collectorID);
        rtn.setArguments(args);

        return rtn;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            collectId = getArguments().getString(ARG_COLLECTOR_ID);
        }
        // Requests the first page of 8 users as soon as the fragment is created, before any view
        // exists.
        loadMoreUser(8);
    }

    @Override
    public void loadMoreUser(int size) {
        // Any mode other than 2 to 5 makes no request.
        switch (mode) {
            case 2:
                // The current nextReference is passed as the last argument so the server continues
                // after the previous page. On the first call it holds whatever value it starts
                // with.
                Api.getInstance().getMeFollowings(getActivity(), size, new Api.ApiCallback() {
                    @Override
                    public void onResultReturnJSONArrayWithNextRef(JSONArray value, String aNextRef) {
                        List<User> aListOfUser = new ArrayList<>();
                        for (int i=0; i<value.length(); i++) {
                            try {
                                // The id is a key into ApiManager's object cache, and the result
                                // is cast to User. An id whose entry cannot be read from the array
                                // is skipped after its stack trace is printed.
                                User aUser = (User) ApiManager.getInstance(getActivity()).getObjectForKey(value.getString(i));
                                aListOfUser.add(aUser);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        addMoreUser(aListOfUser);
                        // A non-null reference means another page exists: hasMoreData turns on and
                        // preLast is reset to -1. For example, a reply with reference "r2" makes
                        // the next loadMoreUser send "r2". A null reply turns hasMoreData off, and
                        // nextReference becomes null.
                        if (aNextRef!=null){
                            preLast = -1;
                            hasMoreData = true;
                        }
                        else
                            hasMoreData = false;
                        nextReference = aNextRef;
                    }
                },nextReference);
                break;
            case 3:
                // Same handling as mode 2, but for the current user's followers.
                Api.getInstance().getMeFollowers(getActivity(), size, new Api.ApiCallback() {
                    @Override
                    public void onResultReturnJSONArrayWithNextRef(JSONArray value, String aNextRef) {
                        List<User> aListOfUser = new ArrayList<>();
                        for (int i=0; i < value.length(); i++) {
                            try {
                                String aFollowerId = value.getString(i);
                                User aFollower = (User) ApiManager.getInstance(getActivity()).getObjectForKey(aFollowerId);
                                aListOfUser.add(aFollower);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        addMoreUser(aListOfUser);
                        if (aNextRef!=null){
                            preLast = -1;
                            hasMoreData = true;
                        }
                        else
                            hasMoreData = false;
                        nextReference = aNextRef;
                    }
                },nextReference);
                break;
            case 4:
                // Unlike modes 2 and 3, this needs collectId from the arguments to name whose
                // followings are fetched.
                Api.getInstance().getCollectorFollowings(getActivity(), collectId, size, new Api.ApiCallback() {
                    @Override
                    public void onResultReturnJSONArrayWithNextRef(JSONArray value, String aNextRef) {
                        List<User> aListOfUser = new ArrayList<>();
                        for (int i=0; i<value.length(); i++) {
                            try {
                                User aUser = (User) ApiManager.getInstance(getActivity()).getObjectForKey(value.getString(i));
                                aListOfUser.add(aUser);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        addMoreUser(aListOfUser);
                        if (aNextRef!=null){
                            preLast = -1;
                            hasMoreData = true;
                        }
                        else
                            hasMoreData = false;
                        nextReference = aNextRef;
                    }
                },nextReference);
                break;
            case 5:
                // Followers of the collector given by collectId, with the same paging rules as the
                // other modes.
                Api.getInstance().getCollectorFollowers(getActivity(), collectId, size, new Api.ApiCallback() {
                    @Override
                    public void onResultReturnJSONArrayWithNextRef(JSONArray value, String aNextRef) {
                        List<User> aListOfUser = new ArrayList<>();
                        for (int i=0; i < value.length(); i++) {
                            try {
                                User aUser = (User) ApiManager.getInstance(getActivity()).getObjectForKey(value.getString(i));
                                aListOfUser.add(aUser);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        addMoreUser(aListOfUser);
                        if (aNextRef!=null){
                            preLast = -1;
                            hasMoreData = true;
                        }
                        else
                            hasMoreData = false;
                        nextReference = aNextRef;
                    }
                },nextReference);
                break;
        }
    }

}
