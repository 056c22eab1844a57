/*
 * Runs a picker screen where the user chooses collectables from their collections, with a
 * collection list that opens on tap above a grid of the current collection's collectables.
 * onCreate reads the selection limits, the target exhibition and the preselected ids from the
 * intent; initCollectionList then fetches the first page of collections, wraps each collectable in
 * a SelectableCollectable and marks the preselected ones, handing ids it cannot place to
 * downloadCollectables. A map from collection id to its SelectableCollectable list and the list
 * mSelectedCollectables hold the same objects, so a grid tap changes the selection everywhere.
 * loadMoreCollections and loadMoreCollectables fetch further pages using cursors from the server,
 * and the done button returns the chosen ids in the order of mSelectedCollectables.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.CollectableEditCollectionAdapter;
import com.sollavan.android.cobo.adapter.CollectionCollectablesAdapter;
import com.sollavan.android.cobo.adapter.CollectionSpinnerAdapter;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Collection;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.local.SelectableCollectable;
import com.sollavan.android.cobo.neioo.NeiooController;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.menu.CoboConfirmMenu;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectableChooserActivity extends Activity implements AdapterView.OnItemSelectedListener, 
    CollectionSpinnerAdapter.CollectionAdapterCallback, CollectionCollectablesAdapter.CollectionCollectablesAdapterCallback,
    AdapterView.OnItemClickListener
{
    /**
     * Used only as the tag for the chunked verbose logging of raw responses; the other log calls
     * use literal tags.
     */
    private static final String TAG = CollectableChooserActivity.class.getName();
	/**
	 * Adapter behind the drop-down collection list; its selectedCollection id marks the
	 * highlighted entry, and its item 0 is clicked in code once the first page has loaded.
	 */
	private CollectableEditCollectionAdapter mCollectionAdapter;
    /**
     * Grid adapter for the collection on screen; a new one is built on every collection click, and
     * it stays null until a collection is clicked or loadMoreCollectables creates it.
     */
    private CollectionCollectablesAdapter mCollectableAdapters;
    /**
     * Exhibition being edited; supplies fallback preselected ids and receives the selected ids
     * when the user saves a draft from the exit menu.
     */
    private Exhibition mTargetExhibition;
    /**
     * Paging cursor for the collection list: it starts empty, so the first request URL ends in
     * "/"; it then takes the server's "supp.reference" after each page and becomes null when the
     * server sends none, which stops loadMoreCollections.
     */
    private String mLastCollectionId = "";
    /**
     * True while a collection-page request is in flight, so loadMoreCollections does not send a
     * second one.
     */
    private boolean mLoadingCollection = false;
    /**
     * Collection whose collectables the grid shows; set by onItemClick or onItemSelected and read
     * by loadMoreCollectables, which dereferences it.
     */
    private Collection mSelectedCollection;
    /**
     * Per-collection paging cursor for collectables: the id of the last collectable seen, or the
     * server's reference; a null value ends paging, and loadMoreCollectables also returns when a
     * collection has no entry at all.
     */
    private HashMap<String, String> mCollectionToLastCollectableId = new HashMap<String, String>();
    /**
     * Guards against overlapping collectable-page requests; the single flag covers all collections
     * at once.
     */
    private boolean mLoadingCollectable = false;
    /**
     * Each collection's SelectableCollectable list, created once per collection id; later
     * collection pages check containsKey first, so they never replace a list or the selection
     * state it carries.
     */
    private HashMap<String, ArrayList<SelectableCollectable>> mCollectionToCollectablesMap = new HashMap<String, ArrayList<SelectableCollectable>>();
    /**
     * Current selection. The grid listener keeps this rule: the item at index k has mSelectedOrder
     * k + 1, and every item outside the list has mSelectedOrder -1.
     */
    protected ArrayList<SelectableCollectable> mSelectedCollectables = new ArrayList<SelectableCollectable>();
    /**
     * When true, a grid tap replaces the current pick instead of adding to it; it starts false and
     * the grid listener reads it on every tap.
     */
    protected Boolean singleMode = false;
    
    private GridView mCollectableGridView;
    private ListView mCollectionList;

    private View chooser_arrow;
    private TextView mCollectionSpinner;
    /**
     * Selection bounds; onCreate overwrites both from the intent, each defaulting to 1 when the
     * extras or keys are absent. The grid listener enforces the maximum on each add in multi mode,
     * and finishCollectableChooser enforces the minimum on done.
     */
    private int minimumRequired = 1;
    private int maxRequired = 20;
    /**
     * Confirm menu built once by loadExitMenu and shown by the close button in exit mode.
     */
    private CoboConfirmMenu exhibitionExitMenu;
    private CoboConfirmMenu.OnMenuItemSelectedListener onExhibitionExitMenuItemSelectedListener;
    /**
     * When true, closing with a selection asks through the exit menu whether to keep the
     * exhibition draft instead of cancelling at once.
     */
    private boolean exitMode = false;
    /**
     * Collectable Chooser Activity (Screen)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the views, reads the caller's extras and starts the first collection fetch; grid
        // taps only have items to act on after that fetch returns and a collection has been
        // clicked, which creates mCollectableAdapters.
        super.onCreate(savedInstanceState); 
        
        setContentView(R.layout.activity_collectable_chooser);

        GoogleQA.getInstance().recordScreen("Collectable Picker");

        mCollectionAdapter = new CollectableEditCollectionAdapter(this);

        mCollectionSpinner = (TextView)findViewById(R.id.collection_spinner);
        mCollectionSpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title opens or closes the collection list and turns the arrow 180
				// degrees while it is open; the arrow's own listener below does the same.
				// mCollectionList is assigned further down, which works because a click can only
				// arrive after onCreate has returned.
				if(mCollectionList.getVisibility() == View.GONE)
				{		
					mCollectionList.setVisibility(View.VISIBLE);
					chooser_arrow.setRotation(180);
				}
				else
				{
					mCollectionList.setVisibility(View.GONE);
					chooser_arrow.setRotation(0);
				}
			}
		});

        mCollectionList = (ListView)findViewById(R.id.collection_list_view);
        

        chooser_arrow = findViewById(R.id.chooser_arrow);
        chooser_arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mCollectionList.getVisibility() == View.GONE)
				{		
					mCollectionList.setVisibility(View.VISIBLE);
					chooser_arrow.setRotation(180);
				}
				else
				{
					mCollectionList.setVisibility(View.GONE);
					chooser_arrow.setRotation(0);
				}
			}
			
		});

        // The adapter's own initCollectionList only prepares the adapter; the server fetch is
        // started later by this class's initCollectionList.
        mCollectionList.setAdapter(mCollectionAdapter);
        mCollectionAdapter.initCollectionList();
        
        mCollectionList.setOnItemClickListener(this);

        Intent intent = getIntent();
        ArrayList<String> collectableIds = new ArrayList<String>();
        if(intent != null) {
        	Bundle bundle = intent.getExtras();
        	// Without extras there is no preselection, an empty Exhibition, and exactly one
        	// collectable is both required and allowed.
        	if(bundle == null)
        	{
        		mTargetExhibition = new Exhibition();
        		minimumRequired = 1;
        		maxRequired = 1;
        	}
        	else
        	{
        		minimumRequired = bundle.getInt("MINIMUM_COLLECTABLES", 1);
        		maxRequired = bundle.getInt("MAXIMUM_COLLECTABLES", 1);
        		// CREATE_EXHIBITION only controls the progress bar below; EXIT_MODE decides how
        		// the close button behaves.
        		boolean isCreateExhibition = bundle.getBoolean("CREATE_EXHIBITION", false);
        		exitMode = bundle.getBoolean("EXIT_MODE", false);
        		// if this is create exhibition, we show the progress bar
    			LinearLayout progressBarLayout = (LinearLayout) findViewById(R.id.create_exhibition_progress_bar);
    			if (!isCreateExhibition) {
    				progressBarLayout.setVisibility(View.GONE);
    			} else {
    				progressBarLayout.setVisibility(View.VISIBLE);
    			}
        		mTargetExhibition = bundle.getParcelable("EXHIBITION_OBJECT");
            	collectableIds = bundle.getStringArrayList("COLLECTABLE_IDS");
            	// When the caller sends no COLLECTABLE_IDS, the exhibition's own ids are
            	// preselected, so reopening the chooser for an exhibition restores its earlier
            	// picks.
            	if(collectableIds == null)
            	{
            		collectableIds = mTargetExhibition.collectableIds;
            	}
        	}
        }
        // Runs after the collection adapter and list are set up, because its reply handler adds to
        // mCollectionAdapter and clicks mCollectionList.
        initCollectionList(collectableIds);
        // Built before the close listener is attached, so exhibitionExitMenu is non-null whenever
        // exit mode needs it.
        loadExitMenu();
        closeButton = (Button) findViewById(R.id.close_collectable_chooser);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside exit mode, closing always cancels with an empty result intent. In exit
				// mode, a tap while the menu is open only hides it, and with a selection the menu
				// is shown over the grid.
				if(exitMode)
				{
					if(exhibitionExitMenu != null)
					{
						if (exhibitionExitMenu.isShowing()) {
							exhibitionExitMenu.hide();
						} else {
								if(mSelectedCollectables.size() == 0)
								{
									// they have no collectables, quit and delete
									// their draft
									GoogleQA.getInstance().recordEvent("Create Exhibition", "create", "Discard");
									Exhibition.deleteDraft(CollectableChooserActivity.this);
									Intent returnIntent = new Intent();
									setResult(RESULT_CANCELED, returnIntent); 
									finish();
								}
								else
								{
									exhibitionExitMenu.show(mCollectableGridView);
								}
							}
					}
				}
				else
				{
					Intent returnIntent = new Intent();
					setResult(RESULT_CANCELED, returnIntent);
					finish();
				}
			}
		});
        
        Button doneButton = (Button) findViewById(R.id.done_collectable_chooser);
        doneButton.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				finishCollectableChooser(v);
			}

		});
        mCollectableGridView = (GridView)findViewById(R.id.collectable_grid_view);
        mCollectableGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,
					View v, int position, long id) {
				// The clicked item is the same SelectableCollectable object held in
				// mSelectedCollectables and in the collection map, so changing its mSelectedOrder
				// here is what the adapter redraws.
				final SelectableCollectable c = (SelectableCollectable)parent.getAdapter().getItem(position);
				// In single mode the list holds at most one item: tapping the picked item removes
				// index 0, and picking another first resets the old item's order to -1 before
				// storing the new one with order 1.
				if(singleMode)
				{
					if(c.mSelectedOrder >= 0)
					{
						mSelectedCollectables.remove(0);
						c.mSelectedOrder = -1;
					}
					else
					{
						if(mSelectedCollectables.size() > 0)
						{
							mSelectedCollectables.get(0).mSelectedOrder = -1;
							mSelectedCollectables.remove(0);
						}

						mSelectedCollectables.add(c);
						c.mSelectedOrder = 1;
					}
				}
				else
				{
					if(c.mSelectedOrder >= 0)
					{
						// Removal uses mSelectedOrder - 1 as the list index and then moves every
						// later item's order down by one. Example: A=1, B=2, C=3; tapping B
						// removes index 1, the loop from index 1 turns C into 2, and B becomes -1.
						mSelectedCollectables.remove(c.mSelectedOrder - 1);
						for(int i = c.mSelectedOrder - 1; i < mSelectedCollectables.size(); ++i)
						{
							mSelectedCollectables.get(i).mSelectedOrder--;
						}
						c.mSelectedOrder = -1;
					}
					else
					{
						// At the maximum an alert shows the limit and the selection stays
						// unchanged; otherwise the new item's order is the new list size, so the
						// third pick gets 3.
						if(mSelectedCollectables.size() >= maxRequired)
						{
							AlertUtil.showAlert(CollectableChooserActivity.this, String.format(CollectableChooserActivity.this.getString(R.string.exceed_max_collectables_title), maxRequired), CollectableChooserActivity.this.getString(R.string.exceed_max_collectables_message));
						}
						else
						{
							mSelectedCollectables.add(c);
							c.mSelectedOrder = mSelectedCollectables.size();
						}
					}
				}
				// Redraws the grid so the new mSelectedOrder of every affected item is shown.
				mCollectableAdapters.notifyDataSetChanged();
			}
        });
    }

    /**
     * Replaces the exhibition's id list with a new one in mSelectedCollectables order; the exit
     * menu calls this before saving, so the draft holds the current picks.
     */
    private void saveCollectableIdsToExhibition() {
    	mTargetExhibition.collectableIds = new ArrayList<String>();
    	for(SelectableCollectable collectable : mSelectedCollectables)
    	{
    		mTargetExhibition.collectableIds.add(collectable.mCollectable.id);
    	}
	}

	/**
	 * Adapter callback that fetches the next page of collections; it does nothing once the cursor
	 * is null or while a fetch is running. Collectables found here start unselected, since
	 * preselection only happens in initCollectionList.
	 */
	@Override
	public void loadMoreCollections() {
		if(mLastCollectionId != null && !mLoadingCollection)
		{
			mLoadingCollection = true;
			String url = CoboApp.SERVER_URL + "/collection/list/me/12/" + 10 + "/" + mLastCollectionId; 
			final ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null, new Response.Listener<ApiResponse>() {
			    @Override
			    public void onResponse(final ApiResponse response) {
			    	// Cleared before the data is handled, so an exception while parsing still lets
			    	// the next page be requested.
			    	mLoadingCollection = false;
					ApiManager.getInstance(CollectableChooserActivity.this).processResponseData(response, new ApiManager.CompletionHandler() {
					@Override
					public void holdDataObjects() {
						// Logcat truncates long entries, so bodies over 4000 characters are logged
						// in 4000-character slices. Example: a 9500-character body gives blocks =
						// 2 and slices 0-4000, 4000-8000 and 8000-9500, the last one taken by the
						// end >= length branch.
						String body = response.getRawResponse();
						if(body.length() > 4000)
						{
							int blocks = body.length()/4000;
							for(int p = 0; p <= blocks; ++p)
							{
								int end = (p + 1) * 4000;
								if(end >= body.length())
								{
									Log.v(TAG, "chunk "+ p + " of " + blocks+":" + body.substring(p * 4000));
								}
								else
								{
									Log.v(TAG, "chunk "+ p + " of " + blocks+":" + body.substring(p * 4000, end));
								}
							}
						}
						if(response.isSuccessApiResponse())
						{
							Log.w("COLLECTABLE CHOOSER", "response = "+response.getRawResponse());
							JSONObject responseObj = response.getData();
							try {
								JSONObject paging = responseObj.getJSONObject("supp");
								// A null "reference" marks the last page; the null cursor then
								// stops loadMoreCollections.
								if(paging.isNull("reference"))
								{
									mLastCollectionId = null;
								}
								else
								{
									mLastCollectionId = paging.getString("reference");
								}
					        	JSONObject default_collection = responseObj.getJSONObject("default_collection");
					        	String default_collection_id = default_collection.getString("id");
					        	
					        	// The default collection is looked up by id through ApiManager's
					        	// getObjectForKey and added when the list is empty or its first
					        	// entry has another id; && binds tighter than ||, so the test
					        	// reads as empty or (non-empty and different).
					        	if(mCollectionAdapter.getCount() == 0 || mCollectionAdapter.getCount() > 0 && !default_collection_id.equals(mCollectionAdapter.getItem(0).id))
					        	{
					        		mCollectionAdapter.add((Collection)ApiManager.getInstance(CollectableChooserActivity.this).getObjectForKey(default_collection_id));
					        	}
					        	JSONArray collections = responseObj.getJSONArray("collections");
					        	ArrayList<String> collectionIdsString = new ArrayList<String>();
					        	for(int i = 0; i < collections.length(); ++i)
					        	{
					        		collectionIdsString.add(collections.getJSONObject(i).getString("id"));
					        	}
					        	// Only the ids are read from this JSON; the Collection objects
					        	// themselves come from ApiManager by key.
					        	ArrayList<Collection> collections_objects = (ArrayList<Collection>)ApiManager.getInstance(CollectableChooserActivity.this).getObjectsForKeys(collectionIdsString);
					        	mCollectionAdapter.addAll(collections_objects);
					        	// Walks the whole adapter, not just the new page, but the
					        	// containsKey check leaves existing lists and their selection
					        	// untouched. A collection whose collectables field is null gets no
					        	// list and no cursor.
					        	for(int i = 0; i < mCollectionAdapter.getCount(); ++i)
					        	{
					        		Collection collection = (Collection) mCollectionAdapter.getItem(i);
						        	if(!mCollectionToCollectablesMap.containsKey(collection.id)){
						        		// collectable list
						        		String lastCollectableId = "";
						        		if(collection.collectables!=null){
						        			ArrayList<SelectableCollectable> sCollectables = new ArrayList<SelectableCollectable>();
						        			for(Collectable collectable : collection.collectables){
						        				SelectableCollectable sc = new SelectableCollectable(collectable); 
						        				sc.mSelectedOrder = -1;
						        				sCollectables.add(sc);
						        				// The last collectable in the collection becomes its
						        				// cursor for loadMoreCollectables.
						        				lastCollectableId = collectable.id;
						        			}
				    	        			mCollectionToCollectablesMap.put(collection.id, sCollectables);
				    	        			mCollectionToLastCollectableId.put(collection.id, lastCollectableId);
						        		}
						            }
					        	}
					        	
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						else if(response.getMetaMessage() != null)
						{
			        		// On an API-level failure the server's meta code is the alert title
			        		// and its meta message the body.
			        		AlertUtil.showAlert(CollectableChooserActivity.this, response.getMetaCode(), response.getMetaMessage());
						}
						// Sorted with SelectableCollectable's own ordering; the grid listener's
						// removal by mSelectedOrder - 1 needs the list order to match those
						// numbers.
						Collections.sort(mSelectedCollectables);

						mCollectionAdapter.notifyDataSetChanged();
					}});
			    } }, new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			            // Closes any loading overlay and clears the flag so a later call can
			            // retry.
			            LoadingScreen.getInstance(CollectableChooserActivity.this).close();
			            mLoadingCollection = false;
			            Log.w("COLLECTABLE CHOOSER", "On Error response = "+error);
			        	NetworkResponse errorResponse = error.networkResponse;
			        	// Without an HTTP response, the type of the Volley error picks the alert.
			        	// In Volley, NoConnectionError is a subclass of NetworkError, so its test
			        	// must stay ahead of the NetworkError test; an error matching none of
			        	// these types shows nothing.
			        	if(errorResponse == null)
			        	{
			        		if(error instanceof TimeoutError)
			        		{
				        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.network_timeout_error), "");
			        		}
			        		else if(error instanceof NoConnectionError)
			        		{
				        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.no_connection_error), "");
			        		}
			        		else if(error instanceof AuthFailureError)
			        		{
				        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.auth_failure_error), "");
			        		}
			        		else if(error instanceof ServerError)
			        		{
				        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.server_error), "");
			        		}
			        		else if(error instanceof NetworkError)
			        		{
				        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.network_error), "");
			        		}
			        		else if(error instanceof ParseError)
			        		{
				        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.parse_error), "");
			        		}
			        	}
			        	else
			        	{
			        		// With an HTTP response, the error body is decoded and parsed as an
			        		// ApiResponse to show the server's message, and any other exception
			        		// while doing so falls back to the no-connection alert. Every Java
			        		// platform must support UTF-8, so the UnsupportedEncodingException
			        		// branch does not run in practice.
			        		try {
			        			Log.w("COLLECTABLE", "Network response = "+error.networkResponse);

					            String newStringResponse = new String(error.networkResponse.data, "UTF-8");
								ApiResponse loginResponse = new ApiResponse(newStringResponse);

				        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.login_response_error), loginResponse.getMetaMessage());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (Exception e){
				        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.no_connection_error), "");
							}
			        	}
			        }
			    } );
			ApiManager.getInstance(this).addToRequestQueue(apiRequest);
		}
	}
    
	/**
	 * Adapter callback, given the last grid view, that fetches the next page of the shown
	 * collection's collectables from its stored cursor; it returns when the collection has no
	 * cursor or any collectable request is already running.
	 */
	@Override
	public void loadMoreCollectables(View lastview) {
		// The id is captured now because the user may switch collections before the reply arrives;
		// the reply updates this collection's list and touches the grid only if it is still the
		// one shown.
		String collectionId = mSelectedCollection.id;
		if(mCollectionToLastCollectableId.get(collectionId) == null)
		{
			return;
		}
		String lastCollectableId = mCollectionToLastCollectableId.get(collectionId);
		if(mLoadingCollectable)
		{
			return;
		}
		mLoadingCollectable = true;
		String url = CoboApp.SERVER_URL + "/collectable/list/" + collectionId + "/12/" + lastCollectableId;
		final ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null, new Response.Listener<ApiResponse>() {
		    @Override
		    public void onResponse(final ApiResponse response) {
		    	mLoadingCollectable = false;
				ApiManager.getInstance(CollectableChooserActivity.this).processResponseData(response, new ApiManager.CompletionHandler() {
				@Override
				public void holdDataObjects() {
					String body = response.getRawResponse();
					if(body.length() > 4000)
					{
						int blocks = body.length()/4000;
						for(int p = 0; p <= blocks; ++p)
						{
							int end = (p + 1) * 4000;
							if(end >= body.length())
							{
								Log.v(TAG, "chunk "+ p + " of " + blocks+":" + body.substring(p * 4000));
							}
							else
							{
								Log.v(TAG, "chunk "+ p + " of " + blocks+":" + body.substring(p * 4000, end));
							}
						}
					}
					if(response.isSuccessApiResponse())
					{
						Log.w("COLLECTABLE CHOOSER", "response = "+response.getRawResponse());
						JSONObject responseObj = response.getData();
						try {
							
							JSONObject paging = responseObj.getJSONObject("supp");
							if(paging.isNull("reference"))
							{
								// Storing null ends paging for this collection, because the null
								// check at the top then returns.
								mCollectionToLastCollectableId.put(collectionId, null);
							}
							else
							{
								mCollectionToLastCollectableId.put(collectionId, paging.getString("reference"));
							}
				        	Object colData = responseObj.get("collectables");
				        	// "collectables" may come back as something other than a JSON array;
				        	// in that case nothing is added, but the cursor above has already been
				        	// updated.
				        	if(colData instanceof JSONArray)
				        	{
					        	JSONArray collectablesDics = responseObj.getJSONArray("collectables");
					        	if(collectablesDics != null)
					        	{
						        	ArrayList<String> collectableIds = new ArrayList<String>();
						        	for(int i = 0; i < collectablesDics.length(); ++i)
						        	{
						        		collectableIds.add(collectablesDics.getJSONObject(i).getString("id"));
						        	}
						        	ArrayList<Collectable> collectables = (ArrayList<Collectable>)ApiManager.getInstance(CollectableChooserActivity.this).getObjectsForKeys(collectableIds);
					        	    ArrayList<SelectableCollectable> sCollectables = mCollectionToCollectablesMap.get(collectionId);
						        	for(int i = 0; i < collectables.size(); ++i)
						        	{
						        		Collectable collectable = collectables.get(i);
			        					SelectableCollectable sc = new SelectableCollectable(collectable);
			        					sc.mSelectedOrder = -1;
			        					// contains relies on SelectableCollectable's equals, so an
			        					// item already in the list from an earlier page or from
			        					// preselection is not added twice and keeps its selection.
			        					if(!sCollectables.contains(sc))
			        					{
			        						sCollectables.add(sc);
			        					}
					        		}
				        			if(mSelectedCollection.id.equals(collectionId))
				        			{
				        				// If no grid adapter exists yet, one is created over this
				        				// list; otherwise only the items past the adapter's
				        				// current count are appended. Example: count 12 and list
				        				// size 24 append items 12 to 23.
				        				if(mCollectableAdapters == null)
				        				{
				        					mCollectableAdapters = new CollectionCollectablesAdapter(CollectableChooserActivity.this, sCollectables, CollectableChooserActivity.this);
				        				}
				        				else
				        				{
				        					for(int p = mCollectableAdapters.getCount(); p < sCollectables.size(); ++p)
				        					{
				        						mCollectableAdapters.addItem(sCollectables.get(p));
				        					}
				        				}
				        				// Saves the first visible position and the pixel offset of
				        				// its child, reattaches the adapter, then selects that
				        				// position again and scrolls by the negated offset, so the
				        				// rows on screen stay where they were.
				        				int top = mCollectableGridView.getFirstVisiblePosition();
				        				mCollectableGridView.setSelection(top);
				        				View v = mCollectableGridView.getChildAt(0);
				        				int tt = v.getTop();
				        	        	mCollectableGridView.setAdapter(mCollectableAdapters);
				        	        	mCollectableAdapters.notifyDataSetChanged();
				        	        	mCollectableGridView.setSelection(top);
				        	        	mCollectableGridView.scrollBy(0, -tt);
				        	        	mCollectableAdapters.notifyDataSetChanged();
				        			}
					        	}
				        	}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(response.getMetaMessage() != null)
					{
		        		AlertUtil.showAlert(CollectableChooserActivity.this, response.getMetaCode(), response.getMetaMessage());
					}
				}});
		    } }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		            // Same error mapping as in loadMoreCollections: typed alerts without a
		            // response, the server's message with one.
		            LoadingScreen.getInstance(CollectableChooserActivity.this).close();
		            mLoadingCollectable = false;
		            Log.w("COLLECTABLE CHOOSER", "On Error response = "+error);
		        	NetworkResponse errorResponse = error.networkResponse;
		        	if(errorResponse == null)
		        	{
		        		if(error instanceof TimeoutError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.network_timeout_error), "");
		        		}
		        		else if(error instanceof NoConnectionError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.no_connection_error), "");
		        		}
		        		else if(error instanceof AuthFailureError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.auth_failure_error), "");
		        		}
		        		else if(error instanceof ServerError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.server_error), "");
		        		}
		        		else if(error instanceof NetworkError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.network_error), "");
		        		}
		        		else if(error instanceof ParseError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.parse_error), "");
		        		}
		        	}
		        	else
		        	{
		        		try {
		        			Log.w("COLLECTABLE", "Network response = "+error.networkResponse);

				            String newStringResponse = new String(error.networkResponse.data, "UTF-8");
							ApiResponse loginResponse = new ApiResponse(newStringResponse);

			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.login_response_error), loginResponse.getMetaMessage());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (Exception e){
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.no_connection_error), "");
						}
		        	}
		        }
		    } );
		ApiManager.getInstance(this).addToRequestQueue(apiRequest);
	}
	
	/**
	 * First load: fetches the first page of collections, builds each collection's
	 * SelectableCollectable list with the caller's preselected ids marked, then places any
	 * preselected id not found on that page. Position p in collectableIds becomes mSelectedOrder p
	 * + 1.
	 */
	private void initCollectionList(final ArrayList<String> collectableIds) {
		// Set before sending, so loadMoreCollections cannot start a parallel request for the first
		// page.
		mLoadingCollection = true;
		String url = CoboApp.SERVER_URL + "/collection/list/me/12/" + 10 + "/" + mLastCollectionId; 
		final ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null, new Response.Listener<ApiResponse>() {
		    @Override
		    public void onResponse(final ApiResponse response) {
		    	mLoadingCollection = false;
				ApiManager.getInstance(CollectableChooserActivity.this).processResponseData(response, new ApiManager.CompletionHandler() {
				@Override
				public void holdDataObjects() {
					String body = response.getRawResponse();
					if(body.length() > 4000)
					{
						int blocks = body.length()/4000;
						for(int p = 0; p <= blocks; ++p)
						{
							int end = (p + 1) * 4000;
							if(end >= body.length())
							{
								Log.v(TAG, "chunk "+ p + " of " + blocks+":" + body.substring(p * 4000));
							}
							else
							{
								Log.v(TAG, "chunk "+ p + " of " + blocks+":" + body.substring(p * 4000, end));
							}
						}
					}
					// needDownloadIds gathers preselected ids that neither the loaded collections
					// nor ApiManager can place; handledId records ids matched in the first pass so
					// the second pass skips them.
					ArrayList<String> needDownloadIds = new ArrayList<String>();
					ArrayList<String> handledId = new ArrayList<String>();
					if(response.isSuccessApiResponse())
					{
						Log.w("COLLECTABLE CHOOSER", "response = "+response.getRawResponse());
						JSONObject responseObj = response.getData();
						try {
							JSONObject paging = responseObj.getJSONObject("supp");
							if(paging.isNull("reference"))
							{
								mLastCollectionId = null;
							}
							else
							{
								mLastCollectionId = paging.getString("reference");
							}
				        	JSONObject default_collection = responseObj.getJSONObject("default_collection");
				        	String default_collection_id = default_collection.getString("id");
				        	
				        	if(mCollectionAdapter.getCount() == 0 || mCollectionAdapter.getCount() > 0 && !default_collection_id.equals(mCollectionAdapter.getItem(0).id))
				        	{
				        		mCollectionAdapter.add((Collection)ApiManager.getInstance(CollectableChooserActivity.this).getObjectForKey(default_collection_id));
				        	}
				        	JSONArray collections = responseObj.getJSONArray("collections");
				        	ArrayList<String> collectionIdsString = new ArrayList<String>();
				        	for(int i = 0; i < collections.length(); ++i)
				        	{
				        		collectionIdsString.add(collections.getJSONObject(i).getString("id"));
				        	}
				        	ArrayList<Collection> collections_objects = (ArrayList<Collection>)ApiManager.getInstance(CollectableChooserActivity.this).getObjectsForKeys(collectionIdsString);
				        	mCollectionAdapter.addAll(collections_objects);
				        	String selectedCollectionId = "";
				        	for(int i = 0; i < mCollectionAdapter.getCount(); ++i)
				        	{
				        		Collection collection = (Collection) mCollectionAdapter.getItem(i);
				        		selectedCollectionId = collection.id;
					        	if(!mCollectionToCollectablesMap.containsKey(selectedCollectionId))
					        	{
					        		// collectable list
					        		if(collection.collectables!=null){
					        			String lastCollectableId = "";
					        			ArrayList<SelectableCollectable> sCollectables = new ArrayList<SelectableCollectable>();
					        			for(Collectable collectable : collection.collectables){
					        				SelectableCollectable sc = new SelectableCollectable(collectable);
					        				// indexOf gives -1 for ids that are not preselected
					        				// and the 0-based request position otherwise; the
					        				// increment below makes the order 1-based. Example:
					        				// ids [a, b, c] give b the order 2.
					        				sc.mSelectedOrder = collectableIds.indexOf(collectable.id); 
					        				sCollectables.add(sc);
					        				// lastCollectableId takes the id of every collectable,
					        				// so it ends at the last one listed, and
					        				// loadMoreCollectables continues from there.
					        				lastCollectableId = collectable.id;
					        				if(sc.mSelectedOrder >= 0)
					        				{
					        					sc.mSelectedOrder++;
						        				handledId.add(collectable.id);
						        				mSelectedCollectables.add(sc);
						        			}
					        			}
			    	        			mCollectionToCollectablesMap.put(selectedCollectionId, sCollectables);
			    	        			mCollectionToLastCollectableId.put(selectedCollectionId, lastCollectableId);
					        		}
					            }
				        	}
				        	// Second pass over preselected ids not found on the page: a cached
				        	// collectable with a known collection gets that collection added to
				        	// the list if absent, then either a new selectable list or an append
				        	// to the existing one. Uncached ids and collectables without a
				        	// collection go to the download list.
				        	for(int i = 0; i < collectableIds.size(); ++i)
				        	{
				        		if(!handledId.contains(collectableIds.get(i))){
				        			Collectable unhandledCollectable = (Collectable)ApiManager.getInstance(CollectableChooserActivity.this).getObjectForKey(collectableIds.get(i));
				        			if(unhandledCollectable != null)
				        			{
					        			Collection collection = unhandledCollectable.getCollection();
					        			if(collection != null)
					        			{
					        				if(mCollectionAdapter.getPosition(collection) < 0)
					        				{
						        	        	mCollectionAdapter.add(collection);
					        				}
							        		if(!mCollectionToCollectablesMap.containsKey(collection.id))
							        		{
							        			// this is a new collection
							        			if(collection.collectables!=null){
							        				ArrayList<SelectableCollectable> sCollectables = new ArrayList<SelectableCollectable>();
								        			for(Collectable collectable : collection.collectables){
								        				SelectableCollectable sc = new SelectableCollectable(collectable);
								        				sc.mSelectedOrder = collectableIds.indexOf(collectable.id);
								        				sCollectables.add(sc);
								        				if(sc.mSelectedOrder >= 0)
								        				{
								        					sc.mSelectedOrder++;
									        				mSelectedCollectables.add(sc);
								        				}
								        			}
										        	mCollectionToCollectablesMap.put(collection.id, sCollectables);
							        			}
							        		}
							        		else
							        		{
							        			// collection already exists.
							        			ArrayList<SelectableCollectable> sCollectables = mCollectionToCollectablesMap.get(collection.id);
							        			SelectableCollectable sc = new SelectableCollectable(unhandledCollectable);
							        			// In the existing-collection case the order comes
							        			// from the loop index, i + 1, which equals indexOf +
							        			// 1 when the ids are unique.
							        			sc.mSelectedOrder = i + 1;
							        			sCollectables.add(sc);
							        			mSelectedCollectables.add(sc);
							        		}
					        			}
					        			else 
				        				{
					        				needDownloadIds.add(collectableIds.get(i));
				        				}
					        		}
				        			else
			        				{
				        				needDownloadIds.add(collectableIds.get(i));
			    					}
				        		}
				        	}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(response.getMetaMessage() != null)
					{
		        		AlertUtil.showAlert(CollectableChooserActivity.this, response.getMetaCode(), response.getMetaMessage());
					}
					// When ids still need downloading, sorting and refreshing are left to the
					// reply of downloadCollectables, which does not click the first collection.
					if(needDownloadIds.size() > 0)
					{
						downloadCollectables(needDownloadIds, collectableIds);
					}
					else
					{
						Collections.sort(mSelectedCollectables);
                        mCollectionAdapter.notifyDataSetChanged();
                        // Simulates a tap on the first collection, so onItemClick builds the grid
                        // adapter, sets the title and closes the list; getView is called only to
                        // have a View to pass along.
                        mCollectionList.performItemClick(mCollectionList.getAdapter().getView(0, null, null), 0, mCollectionList.getAdapter().getItemId(0));

					}
				}});
		    } }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		            // Same error mapping as the other fetches: typed alerts without a response,
		            // the server's message with one.
		            LoadingScreen.getInstance(CollectableChooserActivity.this).close();
		            Log.w("COLLECTABLE CHOOSER", "On Error response = "+error);
		        	NetworkResponse errorResponse = error.networkResponse;
		        	if(errorResponse == null)
		        	{
		        		if(error instanceof TimeoutError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.network_timeout_error), "");
		        		}
		        		else if(error instanceof NoConnectionError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.no_connection_error), "");
		        		}
		        		else if(error instanceof AuthFailureError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.auth_failure_error), "");
		        		}
		        		else if(error instanceof ServerError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.server_error), "");
		        		}
		        		else if(error instanceof NetworkError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.network_error), "");
		        		}
		        		else if(error instanceof ParseError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.parse_error), "");
		        		}
		        	}
		        	else
		        	{
		        		try {
		        			Log.w("COLLECTABLE", "Network response = "+error.networkResponse);

				            String newStringResponse = new String(error.networkResponse.data, "UTF-8");
							ApiResponse loginResponse = new ApiResponse(newStringResponse);

			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.login_response_error), loginResponse.getMetaMessage());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (Exception e){
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.no_connection_error), "");
						}
		        	}
		        }
		    } );
		ApiManager.getInstance(this).addToRequestQueue(apiRequest);
	}
	/**
	 * Fetches the given collectables in one GET and files each one under its collection, marking
	 * it selected by its position in selectedCollectableIds. Example: ids x and y give
	 * "/collectables/?ids[]=x&ids[]=y", since intercept adds "&" only between entries.
	 */
	private void downloadCollectables(ArrayList<String> needDownloadIds, final ArrayList<String> selectedCollectableIds) {
		StringBuilder urlBody = new StringBuilder(CoboApp.SERVER_URL + "/collectables/?");
		String intercept = "";
		for(String cid : needDownloadIds)
		{
			urlBody.append(intercept).append("ids[]=").append(cid);
			intercept = "&";
		}
		String url = urlBody.toString();
		final ApiRequest apiRequest = new ApiRequest(Request.Method.GET, url, null, new Response.Listener<ApiResponse>() {
		    @Override
		    public void onResponse(final ApiResponse response) {
		    	ApiManager.getInstance(CollectableChooserActivity.this).processResponseData(response, new ApiManager.CompletionHandler() {
		    	@Override
		    	public void holdDataObjects() {
		    		System.out.println("response = "+response.getRawResponse());
					if(response.isSuccessApiResponse())
					{
						JSONObject responseObj = response.getData();
						try {
							JSONArray collectableDics = responseObj.getJSONArray("collectables");
							for(int i = 0; i < collectableDics.length(); ++i)
							{
		        				// Each returned id is resolved through ApiManager's
		        				// getObjectForKey; ids it cannot resolve are skipped.
		        				Collectable unhandledCollectable= (Collectable)ApiManager.getInstance(CollectableChooserActivity.this).getObjectForKey(((JSONObject)collectableDics.get(i)).getString("id"));
			        			if(unhandledCollectable != null)
			        			{
				        			Collection collection = unhandledCollectable.getCollection();
				        			if(mCollectionAdapter.getPosition(collection) < 0)
				        			{
					        	        mCollectionAdapter.add(collection);
				        			}
					        		if(!mCollectionToCollectablesMap.containsKey(collection.id))
					        		{
					        			// this is a new collection
					        			if(collection.collectables!=null){
					        				ArrayList<SelectableCollectable> sCollectables = new ArrayList<SelectableCollectable>();
						        			for(Collectable collectable : collection.collectables){
						        				SelectableCollectable sc = new SelectableCollectable(collectable);
						        				sc.mSelectedOrder = selectedCollectableIds.indexOf(collectable.id);
						        				sCollectables.add(sc);
						        				if(sc.mSelectedOrder >= 0)
						        				{
						        					sc.mSelectedOrder++;
							        				mSelectedCollectables.add(sc);
						        				}
						        			}
								        	mCollectionToCollectablesMap.put(collection.id, sCollectables);
					        			}
					        		}
					        		else
					        		{
					        			// collection already exists.
					        			ArrayList<SelectableCollectable> sCollectables = mCollectionToCollectablesMap.get(collection.id);
					        			SelectableCollectable sc = new SelectableCollectable(unhandledCollectable);
					        			// indexOf plus one gives the 1-based order, as in
					        			// initCollectionList.
					        			sc.mSelectedOrder = selectedCollectableIds.indexOf(unhandledCollectable.id) + 1;
					        			sCollectables.add(sc);
					        			mSelectedCollectables.add(sc);
					        		}
			        			}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if(response.getMetaMessage() != null)
					{
		        		AlertUtil.showAlert(CollectableChooserActivity.this, response.getMetaCode(), response.getMetaMessage());
					}
					// Sorted and refreshed after both success and failure, as in
					// loadMoreCollections.
					Collections.sort(mSelectedCollectables);
					mCollectionAdapter.notifyDataSetChanged();
		    	}});
		    } }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		            // Same error mapping as the other fetches, but no loading overlay or flag is
		            // touched here.
		            Log.w("COLLECTABLE CHOOSER", "On Error response = "+error);
		        	NetworkResponse errorResponse = error.networkResponse;
		        	if(errorResponse == null)
		        	{
		        		if(error instanceof TimeoutError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.network_timeout_error), "");
		        		}
		        		else if(error instanceof NoConnectionError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.no_connection_error), "");
		        		}
		        		else if(error instanceof AuthFailureError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.auth_failure_error), "");
		        		}
		        		else if(error instanceof ServerError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.server_error), "");
		        		}
		        		else if(error instanceof NetworkError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.network_error), "");
		        		}
		        		else if(error instanceof ParseError)
		        		{
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.parse_error), "");
		        		}
		        	}
		        	else
		        	{
		        		try {
		        			Log.w("COLLECTABLE", "Network response = "+error.networkResponse);

				            String newStringResponse = new String(error.networkResponse.data, "UTF-8");
							ApiResponse loginResponse = new ApiResponse(newStringResponse);

			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.login_response_error), loginResponse.getMetaMessage());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (Exception e){
			        		AlertUtil.showAlert(CollectableChooserActivity.this, getString(R.string.no_connection_error), "");
						}
		        	}
		        }
		    } );
		ApiManager.getInstance(this).addToRequestQueue(apiRequest);
	}
	/**
	 * OnItemSelectedListener callback: shows the chosen collection's cached list in the grid but,
	 * unlike onItemClick, leaves the title, the highlight and the list visibility as they are.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		mSelectedCollection = (Collection)parent.getItemAtPosition(position);
    	ArrayList<SelectableCollectable> sCollectables = mCollectionToCollectablesMap.get(mSelectedCollection.id);
    	mCollectableAdapters = new CollectionCollectablesAdapter(this, sCollectables, this);
    	mCollectableGridView.setAdapter(mCollectableAdapters);
        mCollectableAdapters.notifyDataSetChanged();
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	/**
	 * Only logs; it sets no result and does not finish the activity.
	 */
	public void cancelCollectableChooser(View view)
	{
		Log.w("CHOOSER", "CANCEL collectable chooser");
	}
	
	/**
	 * Done action: enforces the minimum, then returns the ids in mSelectedCollectables order with
	 * RESULT_OK; the maximum is not checked again here because the grid listener blocks adds past
	 * it in multi mode.
	 */
	public void finishCollectableChooser(View view)
	{
		// check we have at least the minimum selected
		if(mSelectedCollectables.size() < minimumRequired)
		{
    		AlertUtil.showAlert(this, String.format(CollectableChooserActivity.this.getString(R.string.require_at_least_x_collectables_title), minimumRequired), CollectableChooserActivity.this.getString(R.string.require_at_least_x_collectables_message));
		}
		else
		{
			ArrayList<String> collectableIds = new ArrayList<String>();
	    	Intent returnIntent = new Intent();
	    	for(SelectableCollectable sc : mSelectedCollectables)
	    	{
	    		collectableIds.add(sc.mCollectable.id);
	    	}
           	// Callers must read the result under this exact key, spelling included.
           	returnIntent.putExtra("SELETED_COLLECTABLES",collectableIds);
	    	setResult(RESULT_OK,returnIntent);
	    	finish();
		}
	}

    /**
     * Activity Lifecycle Methods
     */

    @Override
    protected void onResume() {
        // Hands this activity to the NeiooController singleton each time the screen comes to the
        // front.
        super.onResume();

        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
    }

    @Override
    protected void onPause() {
        // Registers this activity again and then calls stopNeioo when the screen leaves the front.
        super.onPause();

        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
        neiooController.stopNeioo();
    }

	/**
	 * Collection-list tap: records the collection, marks it in the list adapter by id, and points
	 * the grid at its cached list. The same SelectableCollectable objects come back each time, so
	 * picks survive switching between collections.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mSelectedCollection = (Collection)parent.getItemAtPosition(position);
		mCollectionAdapter.selectedCollection = mSelectedCollection.id;
    	ArrayList<SelectableCollectable> sCollectables = mCollectionToCollectablesMap.get(mSelectedCollection.id);
    	mCollectableAdapters = new CollectionCollectablesAdapter(this, sCollectables, this);
    	mCollectableGridView.setAdapter(mCollectableAdapters);

    	mCollectionList.setVisibility(View.GONE);
    	chooser_arrow.setRotation(0);
		// The default collection's title is replaced in the shared Collection object with the
		// localized label before it is shown.
		if(mSelectedCollection.isDefault)
		{
			mSelectedCollection.title = this.getResources().getString(R.string.my_collections);
		}
    	mCollectionSpinner.setText(mSelectedCollection.title);
        mCollectableAdapters.notifyDataSetChanged();
		mCollectionAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Builds the three-choice exit menu once from onCreate; its listener is the only path by which
	 * exit mode with a selection saves or discards the draft.
	 */
	private void loadExitMenu() {
		
		onExhibitionExitMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {
			@Override
			public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
				// Save and discard both finish with RESULT_CANCELED, so the caller gets the same
				// result code either way; only the draft on disk differs.
				if (selection.getId() == R.id.menu_exhibition_exit_save_as_draft) {
					// first we copy the selected collectable ids to the 
					// exhibition object and save ourselves some work
					saveCollectableIdsToExhibition();
					// call save_as_draft and exit
					mTargetExhibition.saveAsDraft(CollectableChooserActivity.this);
					Intent returnIntent = new Intent();
					setResult(RESULT_CANCELED, returnIntent); 
					finish();
				} else if (selection.getId() == R.id.menu_exhibition_exit_leave_anyway) {
					// discard
					GoogleQA.getInstance().recordEvent("Create Exhibition", "create", "Discard");
					Exhibition.deleteDraft(CollectableChooserActivity.this);
					Intent returnIntent = new Intent();
					setResult(RESULT_CANCELED, returnIntent); 
					finish();
				} else if (selection.getId() == R.id.menu_exhibition_exit_cancel) {
					// nothing, menu will hide automatically
				}
			}
		};
		exhibitionExitMenu = new CoboConfirmMenu(this, onExhibitionExitMenuItemSelectedListener, getLayoutInflater());
		// With hide-on-select on, the menu closes after any choice; one item per line applies in
		// both orientations.
		exhibitionExitMenu.setHideOnSelect(true);
		exhibitionExitMenu.setItemsPerLineInPortraitOrientation(1);
		exhibitionExitMenu.setItemsPerLineInLandscapeOrientation(1);

		// Add MenuItem to CoboConfirmMenu
		ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();

		CoboMenuTxtItem menuItem = new CoboMenuTxtItem();
		menuItem.setCaption(getString(R.string.save_as_draft));
		menuItem.setId(R.id.menu_exhibition_exit_save_as_draft);
		menuItems.add(menuItem);
		
		menuItem = new CoboMenuTxtItem();
		menuItem.setCaption(getString(R.string.leave_anyway));
		menuItem.setId(R.id.menu_exhibition_exit_leave_anyway);
		menuItems.add(menuItem);

		menuItem = new CoboMenuTxtItem();
		menuItem.setCaption(getString(R.string.cancel));
		menuItem.setId(R.id.menu_exhibition_exit_cancel);
		menuItems.add(menuItem);

		// Errors while setting the title or items are shown in a plain AlertDialog with the
		// exception message instead of being thrown.
		if (!exhibitionExitMenu.isShowing()) {
			try {
				exhibitionExitMenu.setMenuTitle(getString(R.string.you_are_going_to_leave_from_creating_an_exhibition));
				exhibitionExitMenu.setMenuItems(menuItems);
			} catch (Exception e) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Egads!");
				alert.setMessage(e.getMessage());
				alert.show();
			}
		}
	}

	/**
	 * Because back goes through the close button, exit mode's draft menu also applies to the back
	 * key.
	 */
	@Override
	public void onBackPressed() {
		// provide 1:1 parity to the "x" button
		closeButton.callOnClick();
	}
	/**
	 * Assigned in onCreate and used by onBackPressed.
	 */
	Button closeButton;
}
