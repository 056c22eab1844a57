/*
 * Shows recommended collectors in a grid, each with an avatar, a name and a follow button, and
 * loads them page by page. The first page is requested in onCreate. Each response resolves the
 * returned user ids through ApiManager, appends the users to the adapter and stores the next-page
 * reference. A scroll listener asks for another page when the last grid item becomes visible, and
 * preLast and hasMoreData guard it so that one reach of the bottom starts one request. The close
 * icon acts like the back button.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.FollowerButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FoundingCollectorsActivity extends Activity {

	private static final String TAG = FoundingCollectorsActivity.class.getName();

	private GridView gridView;
	private TextView signUpFollowNext;
	private ImageView closeButton;
	private Activity mActivity;
	private FoundingCollectorsAdapter foundingCollectorsAdapter;

	/**
	 * Paging cursor from the last response, sent with the next request. It is null before the
	 * first response and after the last page.
	 */
	private String nextReference;
	/**
	 * The lastItem value that last triggered a load, so repeated scroll callbacks at the same
	 * bottom position do not start duplicate requests. It is reset to -1 whenever more data is
	 * known to exist.
	 */
	private int preLast;
	/**
	 * Stays false until a response reports a next reference, so scrolling before the first page
	 * arrives starts no request.
	 */
	private boolean hasMoreData;

	private void linkXmlToObject() {

		signUpFollowNext = (TextView) this.findViewById(R.id.signup_follow_next);

		gridView = (GridView)findViewById(R.id.follwer_grid_container);

	}

	private void initAdapterAndSetupGridViewRelationship(){

		// Load the adapter
		foundingCollectorsAdapter = new FoundingCollectorsAdapter();

		//GridView
		gridView.setAdapter(foundingCollectorsAdapter);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				final int lastItem = firstVisibleItem + visibleItemCount;
				// lastItem equals totalItemCount only when the final item is on screen. For
				// example, first 6 and visible 3 with total 9 gives 9 and starts a load, unless 9
				// has already been handled.
				if (lastItem == totalItemCount && preLast != lastItem) {
					preLast = lastItem;
					if (hasMoreData){
						// The visible item count is passed as the request's size argument, where
						// onCreate passes 9.
						apiGetFoundingMembers(visibleItemCount);
					}
				}
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        GoogleQA.getInstance().recordScreen("Recommended Collectors");
		mActivity = this;

		setContentView(R.layout.activity_founding_collectors);

		linkXmlToObject();
		initAdapterAndSetupGridViewRelationship();

		signUpFollowNext.setVisibility(View.GONE);

		closeButton = (ImageView)findViewById(R.id.collector_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		apiGetFoundingMembers(9);


	}

	//api get founding members in COBO
	private void apiGetFoundingMembers(final int oldSize) {

		Api.getInstance().getFoundingMembers(this, oldSize, new Api.ApiCallback() {

            @Override
            public void onResultReturnJSONArrayWithNextRef(JSONArray userIds, String nextRef) {
                List<User> aListOfFoundingMembers = new ArrayList<User>();

                for (int i = 0; i < userIds.length(); i++) {

					try {
                        // Each id is looked up and cast to User. An id that cannot be read from
                        // the array is logged and skipped, so the rest of the page still loads.
                        User aUser = (User) ApiManager.getInstance(mActivity).getObjectForKey(userIds.getString(i));
						aListOfFoundingMembers.add(aUser);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				foundingCollectorsAdapter.addMoreFoundingCollectors(aListOfFoundingMembers);


				foundingCollectorsAdapter.notifyDataSetChanged();
				// if there is nextRef, set the adapter to allow user to scroll to get more data next time
				if (nextRef != null) {
					// Resetting preLast lets the next arrival at the bottom start a load, even at
					// an item position that was handled before.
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
    protected void onResume() {
        super.onResume();
        // Makes the visible rows rebind from their User objects when the user returns to this
        // screen.
        foundingCollectorsAdapter.notifyDataSetChanged();
    }

    private class FoundingCollectorsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private LayoutInflater inflater = null;
		private List<User> foundingCollectorsList;

		public FoundingCollectorsAdapter(){

			foundingCollectorsList = new ArrayList<User>();
			inflater = LayoutInflater.from(mActivity);

		}

		public void clearFoundingCollectorsList(){
			if (foundingCollectorsList != null){
				foundingCollectorsList.clear();
				foundingCollectorsList = null;
			}
			foundingCollectorsList = new ArrayList<User>();
		}

		public void addMoreFoundingCollectors(List<User> moreFoundingCollectorsList){
			foundingCollectorsList.addAll(moreFoundingCollectorsList);
		}

		@Override
		public int getCount() {
			return foundingCollectorsList == null ? 0 : foundingCollectorsList.size();
		}

		@Override
		public User getItem(int position) {
			return foundingCollectorsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			PhotoViewHolder holder;

			final User theUser = getItem(position);

			// A new row is inflated and its child views are cached in a holder on its tag. A
			// recycled row reuses that holder and still shows its previous user, so the binding
			// below must reset every field.
			if (convertView == null) {

				view = inflater.inflate(R.layout.find_follower_item, parent, false);

				holder = new PhotoViewHolder();

				holder.photoImgView = (CoboAvatarImageView)view.findViewById(R.id.follower_person_pic);
				holder.photoImgView.setClickable(true);
				holder.photoImgView.setLongClickable(true);

				holder.nameView = (TextView)view.findViewById(R.id.follower_user_name);

				holder.followerButton = (FollowerButton)view.findViewById(R.id.follower_follow_button);

				view.setTag(holder);

			}else {
				holder = (PhotoViewHolder)view.getTag();

			}

			holder.followerButton.initButton(FoundingCollectorsActivity.this, theUser, 1, null);
			holder.photoImgView.setUser(theUser);
			holder.nameView.setText(theUser.displayName);

			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){

		}
	}
	/*ViewHolder class for holding user item view objects*/
	private static class PhotoViewHolder{
		CoboAvatarImageView photoImgView;
		TextView nameView;
		FollowerButton followerButton;
	}
}
