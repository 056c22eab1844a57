/*
 * Shows a paged list of one user's exhibitions, chosen by the "id" argument, with three filter
 * buttons and a button that creates a new exhibition. onCreateView builds the list, buttons and
 * filters, then asks for the first page. Each filter click or refresh resets the paging state
 * (listOfExhibition, nextRef, hasMoreData, preLast) and asks again. loadMoreContent sends nextRef
 * as the cursor, looks up each returned ID through ApiManager.getObjectForKey and appends it to
 * listOfExhibition, which the inner adapter reads directly. The scroll listener asks for the next
 * page when the last row comes into view, and tapping a row opens that exhibition by its id.
 */
package com.sollavan.android.cobo.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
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
import com.sollavan.android.cobo.activity.ExhibitionCreateActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.model.Exhibition;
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

public class MyExhibitionFragment extends Fragment {
    private static final String TAG = MyExhibitionFragment.class.getName();

    /**
     * Serves as both the ListView's adapter and its item click listener.
     */
    private ExhibitionAdapter exhibitionAdapter;
    /**
     * Read from the "id" argument and sent with every list request as the user whose exhibitions
     * are fetched.
     */
    private String thisUserId;
    private ListView exhibitionListView;
    /**
     * Compared with the current user by reference (==), not by id, to choose owner-only UI and
     * texts; it stays null when the fragment has no arguments.
     */
    private User thisUser;
    public User nowUser;
    private View rootView;
    /**
     * True from the moment a request is sent until its response arrives for the list that is still
     * current.
     */
    private boolean loading = false;
    /**
     * The list instance the pending request will fill, compared by identity with listOfExhibition
     * to tell whether a reset has happened since.
     */
    private ArrayList<Exhibition> loadingList;

    private AlphaStateButton closeExhibitionBtn;

    /**
     * Replaced by a new instance on every reset rather than cleared, so a response can tell
     * whether it is stale by comparing the instance it captured.
     */
    private ArrayList<Exhibition> listOfExhibition;
    /**
     * Paging cursor, the last exhibition ID received so far; null asks for the first page.
     */
    private String nextRef;
    /**
     * Cleared when a page comes back empty, which stops further scroll-triggered loads until the
     * next reset.
     */
    private boolean hasMoreData;
    /**
     * The last-row count that last triggered a load; -1 after a reset so the first time the bottom
     * is reached still loads.
     */
    private int preLast;
    /**
     * One of "all", "now" or "past", as set by the radio buttons; it is sent with every request.
     */
    private String filter;

    private RadioButton exhibitionNowRadioBtn;
    private RadioButton exhibitionAllRadioBtn;
    private RadioButton exhibitionPastRadioBtn;

    private RelativeLayout noResultRL;
    /**
     * Stores the user ID under "id", the key onCreate reads back.
     */
    public static MyExhibitionFragment newInstance(String userID) {
        MyExhibitionFragment fragment = new MyExhibitionFragment();
        Bundle args = new Bundle();
        args.putString("id", userID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resets the filter to "all" on each creation, so a recreated fragment does not keep the
     * filter chosen earlier.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleQA.getInstance().recordScreen("Profile - Exhibitions List");
        if (getArguments() != null) {
            thisUserId = getArguments().getString("id");
            thisUser = (User) ApiManager.getInstance(getActivity()).getObjectForKey(thisUserId);
        }
        filter = "all";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.my_exhibition, container, false);

        exhibitionListView = (ListView) rootView.findViewById(R.id.exhibition_list);
        exhibitionAdapter = new ExhibitionAdapter();
        exhibitionListView.setAdapter(exhibitionAdapter);
        exhibitionListView.setOnItemClickListener(exhibitionAdapter);
        exhibitionListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            /**
             * When scroll to the bottom, load more content (if any)
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Skips calls made before any row is laid out, when there is nothing to measure.
                if (visibleItemCount != 0) {
                    // For example, first visible 3 plus 5 visible rows gives 8, which equals a
                    // total of 8, so the last row is on screen.
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        // onScroll fires many times while the bottom stays in view; with preLast
                        // at 8 and total 8 nothing more is sent, but after a page grows the total
                        // to 16, reaching row 16 differs and loads again.
                        if (preLast == lastItem) {
                            return;
                        } else {
                            preLast = lastItem;
                            if (hasMoreData) {
                                // Uses the number of visible rows as the page size for follow-up
                                // pages.
                                loadMoreContent(visibleItemCount, filter);
                            }
                        }
                    }
                }
            }
        });
        // The add button shows only when the current user is this same User object.
        if (CurrentUserHelper.getInstance().getCurrentUser() == thisUser) {
            ((AlphaStateButton) (rootView.findViewById(R.id.list_exhibition_action_bar_add_btn))).setVisibility(View.VISIBLE);
        }
        else
            ((AlphaStateButton) (rootView.findViewById(R.id.list_exhibition_action_bar_add_btn))).setVisibility(View.GONE);
        ((AlphaStateButton) (rootView.findViewById(R.id.list_exhibition_action_bar_add_btn))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no saved draft the editor opens directly; otherwise the user chooses to
                // load the draft, discard it and start fresh, or cancel.
                if (!Exhibition.hasDraft(getActivity())) {
                    Intent i = new Intent(getActivity(), ExhibitionCreateActivity.class);
                    startActivity(i);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.do_you_want_to_load_from_draft))
                            .setTitle(getString(R.string.choose_an_action));

                    builder.setPositiveButton(getString(R.string.load_from_draft), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(getActivity(), ExhibitionCreateActivity.class);
                            // Tells the editor to restore the saved draft instead of starting
                            // empty.
                            i.putExtra("EXHIBITION_DRAFT", true);
                            i.putExtra("EXHIBITION_MODE", ExhibitionCreateActivity.ExhibitionMode.MODE_CREATING);
                            startActivity(i);

                        }
                    });
                    builder.setNeutralButton(getString(R.string.discard_draft), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The draft is deleted before the editor opens, so the editor starts
                            // from an empty exhibition.
                            Exhibition.deleteDraft(getActivity());
                            Intent i = new Intent(getActivity(), ExhibitionCreateActivity.class);
                            i.putExtra("EXHIBITION_MODE", ExhibitionCreateActivity.ExhibitionMode.MODE_CREATING);
                            startActivity(i);
                        }
                    });

                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });


                    // Get the AlertDialog from create()
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        closeExhibitionBtn = (AlphaStateButton) rootView.findViewById(R.id.close_create_exhibition);
        closeExhibitionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Treats the close button the same as the system back button.
                getActivity().onBackPressed();
            }
        });

        // Initial reset, then a first page of 8 items with the default filter.
        listOfExhibition = new ArrayList<>();
        hasMoreData = true;
        nextRef = null;
        preLast = -1;
        loadMoreContent(8, filter);

        exhibitionAllRadioBtn = (RadioButton)rootView.findViewById(R.id.my_exhibition_radio_all);
        exhibitionAllRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as refresh; the new list instance makes any response still pending
                // for the old list be dropped in the callback.
                listOfExhibition = new ArrayList<>();
                hasMoreData = true;
                nextRef = null;
                preLast = -1;
                filter = "all";
                loadMoreContent(8, filter);

                ((TextView)getView().findViewById(R.id.exhibition_no_result)).setText(getActivity().getString(R.string.no_exhibition1));
                if (CurrentUserHelper.getInstance().getCurrentUser() != thisUser)
                    ((TextView)getView().findViewById(R.id.exhibition_no_result)).setText(getActivity().getString(R.string.no_exhibition1_2));

            }
        });

        exhibitionNowRadioBtn = (RadioButton) rootView.findViewById(R.id.my_exhibition_radio_now);
        exhibitionNowRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listOfExhibition = new ArrayList<>();
                hasMoreData = true;
                nextRef = null;
                preLast = -1;
                filter = "now";
                loadMoreContent(8, filter);
                ((TextView)getView().findViewById(R.id.exhibition_no_result)).setText(getActivity().getString(R.string.no_exhibition2));
                if (CurrentUserHelper.getInstance().getCurrentUser() != thisUser)
                    ((TextView)getView().findViewById(R.id.exhibition_no_result)).setText(getActivity().getString(R.string.no_exhibition2_2));
            }
        });

        exhibitionPastRadioBtn = (RadioButton)rootView.findViewById(R.id.my_exhibition_radio_past);
        exhibitionPastRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listOfExhibition = new ArrayList<>();
                hasMoreData = true;
                nextRef = null;
                preLast = -1;
                filter = "past";
                loadMoreContent(8, filter);
                ((TextView)getView().findViewById(R.id.exhibition_no_result)).setText(getActivity().getString(R.string.no_exhibition3));
                if (CurrentUserHelper.getInstance().getCurrentUser() != thisUser)
                    ((TextView)getView().findViewById(R.id.exhibition_no_result)).setText(getActivity().getString(R.string.no_exhibition3_2));

            }
        });

        noResultRL = (RelativeLayout)rootView.findViewById(R.id.no_result);
        // Sets the starting empty-list text to match the default "all" filter and whether the
        // profile belongs to the current user.
        if (CurrentUserHelper.getInstance().getCurrentUser() != thisUser)
            ((TextView)rootView.findViewById(R.id.exhibition_no_result)).setText(getActivity().getString(R.string.no_exhibition1_2));
        else
            ((TextView)rootView.findViewById(R.id.exhibition_no_result)).setText(getActivity().getString(R.string.no_exhibition1));

        return rootView;
    }

    /**
     * Reloads from the first page under the current filter, discarding the rows already loaded.
     */
    public void refresh() {
        listOfExhibition = new ArrayList<>();
        hasMoreData = true;
        nextRef = null;
        preLast = -1;
        loadMoreContent(8, filter);
    }

    /**
     * Only one request runs per list. Paging calls made while a request is pending are dropped,
     * not queued, while resets from refresh or the filter buttons start a new request and the
     * older response is ignored. nextRef is sent as the paging cursor, and null means the first
     * page.
     */
    private void loadMoreContent(int count, String filter) {
        // Sends when nothing is pending, or when a reset has swapped in a new list since the
        // pending request started; a plain scroll-triggered call during a pending request is
        // dropped.
        if (loading == false || loadingList != listOfExhibition) {
            loading = true;
            // Captured so the callback can tell whether its list is still the one shown.
            final ArrayList<Exhibition> requestList = listOfExhibition;
            loadingList = requestList;
            LoadingScreen.getInstance(getActivity()).show(getActivity());
            Api.getInstance().getExhibitionList(getActivity(), thisUserId, filter, count, new Api.ApiCallback() {


                @Override
                public void onResultReturnJSONArray(JSONArray jsonArray) {
                    // The list was replaced after this request was sent, so the response is
                    // discarded; loading is left alone because it now belongs to the newer
                    // request.
                    if (requestList != listOfExhibition) {
                        LoadingScreen.getInstance(getActivity()).close();
                        return;
                    }
                    loading = false;
                    // On a first page, for example after switching filters, the list is scrolled
                    // back to the top once the new rows are posted.
                    if (listOfExhibition.size() == 0 && exhibitionListView != null) {
                        exhibitionListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exhibitionListView.smoothScrollToPosition(0);
                            }
                        }, 1);
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            String aExhibitionID = jsonArray.getString(i);
                            // After the loop, nextRef holds the last ID that could be read, which
                            // becomes the cursor for the next page.
                            nextRef = aExhibitionID;

                            Exhibition aExhibition = (Exhibition) ApiManager.getInstance(getActivity()).getObjectForKey(aExhibitionID);
                            // Appends whatever object ApiManager holds under that ID, cast to
                            // Exhibition.
                            listOfExhibition.add(aExhibition);
                        } catch (JSONException e) {
                        }
                    }

                    // Only an empty page ends paging; a short, non-empty page still allows one
                    // more request.
                    if (jsonArray.length() == 0) {
                        hasMoreData = false;
                    }
                    // The no-result panel depends on the total rows loaded, not on the size of
                    // this page.
                    if (listOfExhibition.size() == 0) {
                        noResultRL.setVisibility(View.VISIBLE);
                    }
                    else
                        noResultRL.setVisibility(View.GONE);

                    // The adapter gets the same list instance, so later appends show after each
                    // notifyDataSetChanged.
                    exhibitionAdapter.setExhibitionList(listOfExhibition);
                    exhibitionAdapter.notifyDataSetChanged();
                    LoadingScreen.getInstance(getActivity()).close();
                }
            }, nextRef);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the rows on return to the screen, which recomputes the time-left text of each
        // row.
        exhibitionAdapter.notifyDataSetChanged();
    }


    /**
     * Reads the fragment's current list and opens the exhibition view when a row is tapped.
     */
    class ExhibitionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<Exhibition> exhibitionList;

        private LayoutInflater inflater;

        /**
         * Holds a reference to the list rather than a copy.
         */
        public  void setExhibitionList(List<Exhibition> exhibitionList) {
            this.exhibitionList = exhibitionList;
        }

        public ExhibitionAdapter() {
            inflater = LayoutInflater.from(getActivity().getBaseContext());
        }

        public int getCount() {
            // Before the first response no list is set, so the list shows zero rows.
            return exhibitionList == null ? 0 : exhibitionList.size();
        }

        public Exhibition getItem(int position) {
            return exhibitionList.get(position);
        }

        public long getItemId(int position) {
            // Row position doubles as the item id; ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            //View's.getTag() returns this view's metadata, which is our own class
            final ExhibitionViewHolder holder;
            // New rows are inflated and their child views cached in a holder stored as the tag;
            // recycled rows reuse the cached holder.
            if (convertView == null) {
                view = inflater.inflate(R.layout.red_dot_item, parent, false);
                holder = new ExhibitionViewHolder();
                holder.photo = (SquareNetworkImageView) view.findViewById(R.id.reddot_pic);
                holder.content = (TextView) view.findViewById(R.id.reddot_creator_and_year);
                holder.title = (TextView) view.findViewById(R.id.reddot_title);
                holder.defaultTitlePx = holder.title.getTextSize();

                holder.timeView = (LinearLayout) view.findViewById(R.id.reddot_exhitbition_clock);
                holder.timeLeft = (TextView) view.findViewById(R.id.red_dot_exhibition_time);
                holder.timePic = (ImageView) view.findViewById(R.id.red_dot_exhibition_time_pic);
                holder.reddotButton = (ReddotButton) view.findViewById(R.id.reddot_list_reddot_btn);
                view.setTag(holder);

            } else {
                holder = (ExhibitionViewHolder) view.getTag();
            }

            // Typefaces are applied on every bind, recycled rows included.
            holder.timeLeft.setTypeface(Util.getInstance().AvenirNextRegular);
            holder.content.setTypeface(Util.getInstance().AvenirNextRegular);
            holder.title.setTypeface(Util.getInstance().AvenirNextRegular);


            Exhibition exhibition = getItem(position);
            //fillin the value
            holder.reddotButton.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.VISIBLE);
            holder.title.setText(exhibition.title);
            // An exhibition marked as vernissage shows that label instead of any remaining time.
            if (exhibition.isVernissage) {
                holder.timePic.setImageResource(R.drawable.vernissage);
                holder.timeLeft.setText(getString(R.string.Vernissage));
            } else {
                String time = Util.getTimeLeft(exhibition.endAt, getActivity().getBaseContext());
                // A null result from getTimeLeft is shown as closed with the clock icon.
                if (time == null) {
                    holder.timePic.setImageResource(R.drawable.clock);
                    holder.timeLeft.setText(MyExhibitionFragment.this.getString(R.string.closed));
                } else  {
                    holder.timePic.setImageResource(R.drawable.clock);
                    holder.timeLeft.setText(time);
                }
            }

            // Fills the owner's display name into the localized "posted by" format string.
            holder.content.setText(String.format(getString(R.string.posted_by), exhibition.owner.displayName));

            // Loads the exhibition's image at thumbnail size into the square image view.
            holder.photo.setResizeImageURLWithScreenOption(exhibition.getTargetImageURL(), CoboDrawee.SIZE_THUMBNAIL);

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Exhibition selectedExhibition = getItem(position);
            // Opens the exhibition view with its id under the "id" extra, built from the
            // application context.
            Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), ExhibitionViewActivity.class);
            i.putExtra("id", selectedExhibition.id);
            startActivity(i);
        }

    }
    /**
     * Caches one row's child views so that recycled rows skip the findViewById lookups.
     */
    private static class ExhibitionViewHolder {
        SquareNetworkImageView photo;
        TextView title;
        TextView content;
        LinearLayout timeView;
        TextView timeLeft;
        ImageView timePic;
        ReddotButton reddotButton;
        float defaultTitlePx;

    }
}
