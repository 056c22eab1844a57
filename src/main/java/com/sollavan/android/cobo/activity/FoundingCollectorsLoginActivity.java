/*
 * Shows a paged grid of recommended collectors, all preselected, and follows them in one batch
 * call. Pages come from apiGetFoundingMembers, which passes the stored nextReference cursor and
 * appends the users it gets back to the adapter; the grid's scroll listener asks for the next page
 * when the last cell comes into view and hasMoreData is set. Tapping an avatar flips that user's
 * selection. The next button sends the unselected ids as exclude_ids to batchFollow and, on
 * success, opens the home screen as the root of a new task.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoundingCollectorsLoginActivity extends Activity{
	private static final String TAG = FoundingCollectorsLoginActivity.class.getName();

	private GridView gridView;
    private TextView signUpFollowNext, titlelabel;
    
    private LoginFoundingCollectorsAdapter loginFoundingCollectorsAdapter;
    
    
    /**
     * Set only by a page response: true when the server returned a next reference. It starts
     * false, so scrolling before the first page arrives fetches nothing.
     */
    private boolean hasMoreData;
    /**
     * Paging cursor passed to getFoundingMembers. It is null for the first request, because the
     * field is never initialised, and becomes null again after the last page.
     */
    private String nextReference;
    /**
     * End position (first visible + visible count) that last triggered a fetch, so one end of list
     * fetches only once.
     */
    private int preLast;
    private Activity mActivity;
    
    private ImageView closeButton;
    private void linkXmlToObject()
    {
    	signUpFollowNext = (TextView)findViewById(R.id.signup_follow_next);
    	gridView = (GridView) findViewById(R.id.follwer_grid_container);
    	
    	titlelabel = (TextView)findViewById(R.id.founding_top_banner_textView);
    	
    	titlelabel.setText(getString(R.string.collectors_recommended));
    	
    }
    
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private void initAdapterAndSetupGridViewRelationship()
	{
		// Main adapter for this gridview
		loginFoundingCollectorsAdapter = new LoginFoundingCollectorsAdapter();
		gridView.setAdapter(loginFoundingCollectorsAdapter);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Example: firstVisibleItem 3 and visibleItemCount 6 with 9 items gives lastItem 9,
			// which equals totalItemCount, so the end of the list is on screen.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem == totalItemCount) {
					// onScroll fires many times while the list rests at the same end. Comparing
					// with preLast limits that end to one request. The value is reset to -1 after
					// each page that has more data, so the same end can fetch again even if a page
					// added no items.
					if (preLast != lastItem) { //to avoid multiple calls for last item
						preLast = lastItem;
						if(hasMoreData)
						{
							// Ask for more
							apiGetFoundingMembers(visibleItemCount);
						}
					}
				}
			}
		});
	}
	
	private void setupOnClickListener()
	{
		signUpFollowNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0)
			{
				
				if(loginFoundingCollectorsAdapter != null)
				{
					JSONArray excludeIdsJsonArray = new JSONArray();

					// Builds the list of users to skip. For example, with 9 loaded users and 2 of
					// them tapped off, the array holds those 2 ids.
					for (int i = 0; i < loginFoundingCollectorsAdapter.getCount(); ++i) 
					{
						FoundingCollector aFoundingCollector = loginFoundingCollectorsAdapter.getItem(i);
						
						// Not selected, add to the exclude list
						if(!aFoundingCollector.isSelected())
						{
							excludeIdsJsonArray.put(aFoundingCollector.getUser().id);
						}
					}

					// The loading screen is closed only inside onSuccess.
					LoadingScreen.getInstance(mActivity).show(mActivity);

					JSONObject excludeIdsJsonObject = new JSONObject();
					
					try {
						// The request body has the form {"exclude_ids": [...]}. JSONObject.put
						// declares JSONException, hence the try block.
						excludeIdsJsonObject.put("exclude_ids", excludeIdsJsonArray);
						
						Api.getInstance().batchFollow(FoundingCollectorsLoginActivity.this, excludeIdsJsonObject, new Api.ApiCallback()
						{
							@Override
							public void onSuccess()
							{
								LoadingScreen.getInstance(mActivity).close();
								// FLAG_ACTIVITY_CLEAR_TASK takes effect only together with
								// FLAG_ACTIVITY_NEW_TASK. Together they make the home screen the
								// only activity in the task, so back cannot return here.
								Intent i = new Intent(mActivity, HomeTabbedActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mActivity.startActivity(i);
								mActivity.finish();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
    @SuppressWarnings("unused")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_founding_collectors);
        
        linkXmlToObject();
        initAdapterAndSetupGridViewRelationship();
        setupOnClickListener();

        // The first request runs with nextReference still null and a fixed page of 9 users.
        apiGetFoundingMembers(9); //first page containing 9 items
        
        
        closeButton = (ImageView) findViewById(R.id.collector_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        //Google QA
		GoogleQA.getInstance().recordScreen("Recommended Collectors - Login");

    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(mActivity, HomeTabbedActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(i);
		mActivity.finish();
    }
    
	
	/**
	 * Shared by onCreate and the scroll listener. The callback resolves each returned id through
	 * ApiManager's object lookup and appends the users in server order. It then updates
	 * hasMoreData, preLast and nextReference for the next scroll-triggered call.
	 */
	private void apiGetFoundingMembers(int visibleItemCount)
	{
		Api.getInstance().getFoundingMembers(this, visibleItemCount, new Api.ApiCallback()
		{
			public void onResultReturnJSONArrayWithNextRef(JSONArray userIds, String nextRef)
			{
				List<User> aListOfFoundingMembers = new ArrayList<User>();
				for(int i = 0; i < userIds.length(); ++i)
				{
					try {
						// The response carries only id strings. The User objects come from
						// ApiManager by key, and any id that throws JSONException is skipped.
						User aUser = (User) ApiManager.getInstance(mActivity).getObjectForKey(userIds.getString(i));
						aListOfFoundingMembers.add(aUser);
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The adapter list only grows here, so earlier selections survive later pages.
				loginFoundingCollectorsAdapter.addMoreFoundingCollectors(aListOfFoundingMembers);
				loginFoundingCollectorsAdapter.notifyDataSetChanged();
				
				// Still have more to load
				if(nextRef != null)
				{
					preLast = -1;
					hasMoreData = true;
				}
				else
				{
					hasMoreData = false;
				}
				
				nextReference = nextRef;
			}
		}, 
		nextReference);
	}
	
    /**
     * Caches a cell's child views in the view's tag so recycled cells skip findViewById.
     */
    private static class PhotoViewHolder
    {
		CoboAvatarImageView photoImgView;
		TextView nameView;
		ImageView tickIcon;
        
    }
    /**
     * Pairs a user with a selection flag. The flag starts true, so every user is followed unless
     * tapped off.
     */
    private class FoundingCollector
    {
    	User attacthedUser;
    	boolean selected;
    	
    	public FoundingCollector(User aUser)
    	{
    		attacthedUser = aUser;
    		// Default to be TRUE
    		selected = true;
    	}
    	
    	public void setSelected(boolean sel)
    	{
    		selected = sel;
    	}
    	
    	public User getUser()
    	{
    		return attacthedUser;
    	}
    	
    	public boolean isSelected()
    	{
    		return selected;
    	}
    	
    	public void onClicked() {
    		selected = !selected;
		}
    	
    	
    }
    /**
     * Backs the grid with one FoundingCollector per loaded user, in load order. Positions are list
     * indexes, and getItem throws for an index outside the list.
     */
    private class LoginFoundingCollectorsAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		private List<FoundingCollector> foundingCollectorsList;
		
		public LoginFoundingCollectorsAdapter() 
		{
			foundingCollectorsList = new ArrayList<FoundingCollector>();
			inflater = LayoutInflater.from(FoundingCollectorsLoginActivity.this);
		}
		
		public void clearFoundingCollectorsList()
	    {
	    	if (foundingCollectorsList != null)
	    	{
	    		foundingCollectorsList.clear();
	    		foundingCollectorsList = null;
	    	}
	    	
	    	// Replaces the list with a new empty one rather than leaving it null, so
	    	// addMoreFoundingCollectors can still append.
	    	foundingCollectorsList = new ArrayList<FoundingCollector>();
	    }
		
	    public void addMoreFoundingCollectors(List<User> moreFoundingCollectorsList)
	    {
	    	for(int i = 0; i < moreFoundingCollectorsList.size(); ++i)
	    	{
	    		FoundingCollector aFoundingCollector = new FoundingCollector(moreFoundingCollectorsList.get(i));
		    	foundingCollectorsList.add(aFoundingCollector);
	    	}
	    	
	    }
	    
		@Override
		public int getCount() 
		{
			// Reports 0 when the list is null, so the grid shows nothing instead of failing.
			return (foundingCollectorsList == null) ? 0 : foundingCollectorsList.size();
		}

		@Override
		public FoundingCollector getItem(int position) 
		{
			return foundingCollectorsList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;
			final PhotoViewHolder holder;

			// A new cell is inflated and its holder stored only when the grid has no recycled view
			// to reuse.
			if(view == null)
			{
				view = inflater.inflate(R.layout.find_follower_item_login, parent, false);

				holder = new PhotoViewHolder();
				
				holder.photoImgView = (CoboAvatarImageView) (view.findViewById(R.id.follower_person_pic));
				holder.nameView = (TextView) view.findViewById(R.id.follower_user_name);
				holder.tickIcon = (ImageView) view.findViewById(R.id.follow_tick);
				
				// Store the holder
				view.setTag(holder);

			}
			else
			{
				holder = (PhotoViewHolder)view.getTag();
			}
			

			final FoundingCollector aFoundingCollector = getItem(position);
			final User aUser = aFoundingCollector.getUser();
			holder.photoImgView.setUser(aUser);
			holder.nameView.setText(aUser.displayName);
			
			boolean checked = aFoundingCollector.isSelected();
			
			// INVISIBLE keeps the tick's layout space, so cells do not shift when the selection
			// changes.
			holder.tickIcon.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
			
			// The listener is replaced on every bind. A recycled cell therefore toggles the item
			// it now shows, and notifyDataSetChanged redraws its tick.
			holder.photoImgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					aFoundingCollector.onClicked();
					loginFoundingCollectorsAdapter.notifyDataSetChanged();
				}
			});
			
			return view;
		}
		
	}
}
