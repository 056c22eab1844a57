/*
 * Builds a paged walk-through of one exhibition: an optional statement page, one page per item,
 * and a closing question page, all created once in onCreate and shown in an ExhibitionViewPager.
 * The exhibition comes either as an id, looked up through ApiManager, or as a passed Exhibition,
 * which switches the fragment into preview mode. The adapter maps pager positions back to those
 * stored fragments. On each page selection, PageListener rewrites the host
 * ExhibitionViewActivity's shared navigation bar, comment box and post button for that page. The
 * post button sends comments for either the current item's collectable or the whole exhibition.
 */
package com.sollavan.android.cobo.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.ExhibitionEndingActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.ExhibitionController;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Comment;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.ExhibitionItem;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.Api.ApiCallback;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.ExhibitionViewPager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by an ExhibitionViewActivity, because onCreateView and PageListener cast
 * getActivity() to it and use its bar, comment and pager fields directly.
 */
public class ExhibitionItemsFragment extends Fragment {
	public static final String ARG_PAGE = "page";
	private static final String TAG = ExhibitionItemsFragment.class.getName();
	public static final String ID = "id";
	public static final String EXHIBITION = "exhibition";
	/**
	 * Read from the arguments in onCreate and only handed back by getPageNumber.
	 */
	private int mPageNumber;
	public ExhibitionViewPager mPager;
	public PagerAdapter mPagerAdapter;
	/**
	 * Built in onCreate and returned as-is by the adapter, so the listener's casts of getItem
	 * results reach these same instances.
	 */
	private ArrayList<ExhibitionItemFragment> itemFragments;
	/**
	 * Created in onCreate even when no statement page is shown; in that case the adapter never
	 * returns it.
	 */
	private ExhibitionStatementFragment statementFragment;
	private ExhibitionQuestionFragment questionFragment;
	private PageListener mPageListener;
	/**
	 * Static, so every time any instance creates its view, these values are overwritten for all
	 * instances.
	 */
	private static int screenWidth;
	private static int one_dp;
	/**
	 * Assigned only when the exhibition has no exhibitionItems; preview mode sizes and fills its
	 * pages from this list.
	 */
	public ArrayList<String> mCollectableIDs;
	public ArrayList<ExhibitionItem> mExhibitionItems;
	private String mExhibitionId;
	private Exhibition mExhibition;
	/**
	 * True when an Exhibition object was passed in rather than an id; it picks the source list,
	 * blocks comment posting and changes the bar setup.
	 */
	private boolean preview;

	/**
	 * Id-based entry point; onCreate later resolves the id through ApiManager and runs in
	 * non-preview mode.
	 */
	public static ExhibitionItemsFragment create(int pageNumber, String id) {
		ExhibitionItemsFragment fragment = new ExhibitionItemsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putString(ID, id);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Preview entry point; the exhibition travels as a Parcelable, and no id is stored, so
	 * mExhibitionId stays null.
	 */
	public static ExhibitionItemsFragment create(int pageNumber,
			Exhibition exhibition) {
		ExhibitionItemsFragment fragment = new ExhibitionItemsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putParcelable(EXHIBITION, exhibition);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only one of ID and EXHIBITION is put by each create method, so the other read here
		// yields null.
		mPageNumber = getArguments().getInt(ARG_PAGE);
		mExhibitionId = getArguments().getString(ID);
		mExhibition = getArguments().getParcelable(EXHIBITION);
		// No parcelled exhibition means the id path: the object is fetched from ApiManager by id,
		// and preview stays false.
		if (mExhibition == null) {
			mExhibition = (Exhibition) ApiManager
					.getInstance(getActivity())
					.getObjectForKey(mExhibitionId);
			preview = false;
		} else {
			preview = true;
		}
		
		
		
		// When the id lookup finds nothing, the app's launch intent is started with
		// FLAG_ACTIVITY_CLEAR_TOP and setup stops here. The page fields stay null, so onCreateView
		// returns null and onResume skips the pager.
		if(mExhibition == null){
			
			   Intent i = getActivity().getBaseContext().getPackageManager()
			             .getLaunchIntentForPackage( getActivity().getBaseContext().getPackageName() );
			     i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			     startActivity(i);
			     return;
			
		}

		// Non-preview page building reads this list; mCollectableIDs is filled only when it is
		// null.
		mExhibitionItems = mExhibition.exhibitionItems;
		if (mExhibitionItems == null) {
			Log.d(TAG, "exhibition items = null");
			mCollectableIDs = mExhibition.collectableIds;
		}
		// Decided once here, but the adapter and the listener ask ExhibitionController again. It
		// must keep giving the same answer, or positions will map to the wrong fragments.
		boolean showStatementPage = ExhibitionController
				.shouldShowStatementPage(mExhibition);
		// The statement fragment gets the same kind of source as this fragment: the id normally,
		// or the Exhibition object in preview.
		if (!preview) {
			statementFragment = ExhibitionStatementFragment.create(0,
					mExhibitionId);
		} else {
			statementFragment = ExhibitionStatementFragment.create(0,
					mExhibition);
		}
		itemFragments = new ArrayList<ExhibitionItemFragment>();
		// With a statement page, items take positions 1..n and the question page takes n+1. For
		// example, 3 items give statement 0, items 1-3 and question 4.
		if (showStatementPage) {
			if (!preview) {
				// Each item fragment receives its pager position and the item's id, with the
				// preview flag false.
				for (int i = 0; i < mExhibitionItems.size(); i++) {
					itemFragments.add(ExhibitionItemFragment.create(i + 1,
							false, mExhibitionItems.get(i).id));
				}
				questionFragment = ExhibitionQuestionFragment.create(
						mExhibitionItems.size() + 1, mExhibitionId);
			} else {
				// In preview, pages are keyed by collectable ids instead of item ids, and the flag
				// passed is true.
				for (int i = 0; i < mCollectableIDs.size(); i++) {
					itemFragments.add(ExhibitionItemFragment.create(i + 1,
							true, mCollectableIDs.get(i)));
				}
				questionFragment = ExhibitionQuestionFragment.create(
						mCollectableIDs.size() + 1, mExhibition);
			}
		} else {
			// Without a statement page, items take positions 0..n-1 and the question page takes n.
			// For example, 3 items give items 0-2 and question 3.
			if (!preview) {
				for (int i = 0; i < mExhibitionItems.size(); i++) {
					itemFragments.add(ExhibitionItemFragment.create(i, false,
							mExhibitionItems.get(i).id));
				}
				questionFragment = ExhibitionQuestionFragment.create(
						mExhibitionItems.size(), mExhibitionId);
			} else {
				for (int i = 0; i < mCollectableIDs.size(); i++) {
					itemFragments.add(ExhibitionItemFragment.create(i, true,
							mCollectableIDs.get(i)));
				}
				questionFragment = ExhibitionQuestionFragment.create(
						mCollectableIDs.size(), mExhibition);
			}
		}
	}

	/**
	 * Returns no view if onCreate could not resolve an exhibition, so nothing below runs in that
	 * case.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mExhibition == null) {
			return null;
		}
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_exhibition_items, container, false);

		// One density-independent pixel converted to whole pixels for the current display,
		// truncated by the int cast.
		screenWidth = Util.getScreenWidth(getActivity());
		one_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				1, getResources().getDisplayMetrics());
		Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/PlayfairDisplay-Regular.otf");

		Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/AvenirNext-DemiBold.ttf");
		// The pager starts with swiping disabled; PageListener turns it on at the first page
		// change.
		mPager = (ExhibitionViewPager) rootView
				.findViewById(R.id.exhibition_items_pager);
		mPager.setPagingEnabled(false);

		// The pages are managed through this fragment's child fragment manager.
		mPagerAdapter = new ExhibitionItemsPagerAdapter(
				getChildFragmentManager());
		// The adapter reads getCount and getItem from the lists built in onCreate, so onCreate
		// must have finished before this point.
		mPager.setAdapter(mPagerAdapter);
		mPageListener = new PageListener();
		mPager.setOnPageChangeListener(mPageListener);

		((ExhibitionViewActivity) getActivity()).barNextButton
				.setOnClickListener(new View.OnClickListener() {
					// The last position is always the question page in both layouts, so this jumps
					// straight to it. PageListener replaces this listener on every page selection.
					@Override
					public void onClick(View view) {
						mPager.setCurrentItem(mPagerAdapter.getCount() - 1,
								true);
					}
				});

		return rootView;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * The adapter does not override getItemPosition, so existing pages are kept; this mainly makes
	 * the pager re-read getCount from the current list sizes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mPager != null) {
			mPager.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * The activity's bar buttons and comment views are shared by every page, so each selection
	 * must re-set visibility, text and every click listener. Otherwise a handler bound for the
	 * previous page would stay active.
	 */
	public class PageListener extends
			ViewPager.SimpleOnPageChangeListener {
		/**
		 * Handles three page kinds, statement, item or question, under both layouts; only item and
		 * question pages wire the post button.
		 */
		@Override
		public void onPageSelected(final int position) {
			Log.i(TAG, "page selected " + position);

			// This enables swiping on this fragment's pager. The activity's own mPager is a
			// separate pager, and every branch below disables that one.
			mPager.setPagingEnabled(true);
			// The soft keyboard belongs to the activity's comment box and is closed on any page
			// change.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					((ExhibitionViewActivity) getActivity()).commentsEditText
							.getWindowToken(), 0);
			// Statement layout: 0 is the statement page, the last position is the question page,
			// and everything between is an item page.
			if (ExhibitionController.shouldShowStatementPage(mExhibition)) {
				// The statement page has no comments, so a visible comments bar is animated away
				// and the collectable comment list is hidden.
				if (position == 0) {
					// In preview, the title is blank and the exit button is shown; otherwise the
					// curatorial-statement title is shown and exit is hidden.
					if (preview) {
						((ExhibitionViewActivity) getActivity())
								.setBarNextButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity())
						.setBarExitButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity()).setBarTitle(
								"", R.color.black);
					} else {
						((ExhibitionViewActivity) getActivity())
								.setBarNextButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity()).setBarTitle(
								getString(R.string.curatorial_statement),
								R.color.black);
						((ExhibitionViewActivity) getActivity())
								.setBarExitButtonVisibility(View.INVISIBLE);
					}
					((ExhibitionViewActivity) getActivity()).barBackButton
							.setBackgroundResource(R.drawable.back_black);
					((ExhibitionViewActivity) getActivity()).setBarNextButton(
							getString(R.string.q_and_a), R.color.black);
					((ExhibitionViewActivity) getActivity()).barNextButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									mPager.setCurrentItem(
											mPagerAdapter.getCount() - 1, true);
								}
							});
					((ExhibitionViewActivity) getActivity()).barBackButton
							.setOnClickListener(new OnClickListener() {
								// Back from the statement page moves the activity's pager, not
								// this one, to its first position.
								@Override
								public void onClick(View view) {
									((ExhibitionViewActivity) getActivity()).mPager
											.setCurrentItem(0, true);
								}
							});

					((ExhibitionViewActivity) getActivity()).barExitButton
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							((ExhibitionViewActivity) getActivity()).finish();
						}
					});
					
					((ExhibitionViewActivity) getActivity()).mPager
							.setPagingEnabled(false);
					((ExhibitionViewActivity) getActivity()).navigationBar
							.setBackgroundColor(getResources().getColor(
									R.color.cobo_light_gray));
					if (((ExhibitionViewActivity) getActivity()).commentsBar
							.getVisibility() == View.VISIBLE) {
						((ExhibitionViewActivity) getActivity())
								.commentsBarMovingDownAnimation(((ExhibitionViewActivity) getActivity()).commentsBar);
					}
					((ExhibitionViewActivity) getActivity()).collectableCommentsSection
							.setVisibility(View.INVISIBLE);
				} else if (position != mPagerAdapter.getCount() - 1) {
					// Copy of the position for the handlers below. They fetch the item fragment at
					// click or reply time through getItem(p), and the collectable comment list is
					// bound to that fragment's adapter.
					final int p = position;
					// Item pages show no title in either mode; the modes differ only in whether
					// the exit button is visible.
					if (preview) {
						((ExhibitionViewActivity) getActivity())
								.setBarNextButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity())
						.setBarExitButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity()).setBarTitle(
								"", R.color.black);
					} else {
						((ExhibitionViewActivity) getActivity())
								.setBarNextButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity())
						.setBarExitButtonVisibility(View.INVISIBLE);
						((ExhibitionViewActivity) getActivity()).setBarTitle(
								"", R.color.black);
					}
					((ExhibitionViewActivity) getActivity()).barBackButton
							.setBackgroundResource(R.drawable.back_black);
					((ExhibitionViewActivity) getActivity()).setBarNextButton(
							getString(R.string.q_and_a), R.color.black);
					((ExhibitionViewActivity) getActivity()).barNextButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									mPager.setCurrentItem(
											mPagerAdapter.getCount() - 1, true);
								}
							});
					
					

					((ExhibitionViewActivity) getActivity()).barExitButton
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							((ExhibitionViewActivity) getActivity()).finish();
						}
					});
					((ExhibitionViewActivity) getActivity()).barBackButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									// Back from an item first resets this pager to position 0
									// without animation, then animates the activity's pager to 0.
									// Coming back later therefore starts at the first page.
									mPager.setCurrentItem(0, false);
									((ExhibitionViewActivity) getActivity()).mPager
											.setCurrentItem(0, true);
								}
							});
					
					
					
					((ExhibitionViewActivity) getActivity()).mPager
							.setPagingEnabled(false);
					((ExhibitionViewActivity) getActivity()).navigationBar
							.setBackgroundColor(getResources().getColor(
									R.color.cobo_light_gray));
					// The slide-up animation only runs when the bar is hidden or gone, so
					// selecting another item page does not replay it.
					if (((ExhibitionViewActivity) getActivity()).commentsBar
							.getVisibility() == View.INVISIBLE
							|| ((ExhibitionViewActivity) getActivity()).commentsBar
									.getVisibility() == View.GONE) {
						((ExhibitionViewActivity) getActivity())
								.commentsBarMovingUpAnimation(((ExhibitionViewActivity) getActivity()).commentsBar);
					}
					// Within the statement layout every position other than 0 and the last is an
					// item page, so this cast holds here. The hint is only set when that item has a
					// collectable loaded.
					if (((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
							.getItem(position)).mCollectableItem != null) {
						if (((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
								.getItem(position)).mCollectableItem.commentCount == 0) {
							((ExhibitionViewActivity) getActivity()).commentsEditText
									.setHint(R.string.be_the_first_to_comment);
						} else {
							((ExhibitionViewActivity) getActivity()).commentsEditText
									.setHint(R.string.write_a_comment);
						}
					}
					((ExhibitionViewActivity) getActivity()).commentsPostButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									// Only an exactly empty string is rejected; the text is not
									// trimmed, so whitespace alone is posted. Non-empty text in
									// preview shows an alert instead, and empty text does nothing.
									String comments = ((ExhibitionViewActivity) getActivity()).commentsEditText
											.getText().toString();
									if (!preview && !comments.equals("")
											&& !comments.isEmpty()) {
										((ExhibitionViewActivity) getActivity()).commentsEditText
												.setText("");
										InputMethodManager imm = (InputMethodManager) getActivity()
												.getSystemService(
														Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												((ExhibitionViewActivity) getActivity()).commentsEditText
														.getWindowToken(), 0);
										// The comment is attached to the Collectable held by the
										// selected item fragment. The box was cleared before the
										// request, so the typed text is not kept here after
										// sending.
										Api.getInstance().createComment(
												getActivity(),
												((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
														.getItem(p)).mCollectableItem,
												comments,
												new ApiCallback() {

													@Override
													public void onResultReturnJsonObject(
															JSONObject jsonObject) {
														try {
															// A response without "id" throws JSONException,
															// which is caught below; then none of the local
															// lists, counts or labels change.
															String newCommentID = jsonObject
																	.getString("id");
															// The full Comment is read back from ApiManager by
															// the new id instead of being built from the
															// response.
															Comment newComment = (Comment) ApiManager
																	.getInstance(
																			getActivity())
																	.getObjectForKey(
																			newCommentID);
															Collectable c = ((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
																	.getItem(p)).mCollectableItem;
															// Only the comment list is created on demand;
															// commentIds is used without a null check, so it
															// must already exist.
															if (c.comments == null) {
																c.comments = new ArrayList<Comment>();
															}
															c.comments
																	.add(newComment);
															c.commentIds
																	.add(newCommentID);
															// The model, the item fragment's list and adapter,
															// and the count label are updated together. For
															// example, a count of 0 becomes 1, the label reads
															// "1", and the hint switches to write-a-comment.
															c.commentCount++;
															((ExhibitionItemFragment)((ExhibitionItemsPagerAdapter) mPagerAdapter)
																	.getItem(p)).
																	mCollectableItemComments
																	.add(newComment);

															((ExhibitionItemFragment)((ExhibitionItemsPagerAdapter) mPagerAdapter)
																	.getItem(p)).
																	mCollectableItemCommentsAdapter
																	.notifyDataSetChanged();
															
															((ExhibitionItemFragment)((ExhibitionItemsPagerAdapter) mPagerAdapter)
																	.getItem(p))
															.getCommentsText()
															.setText(
																			c.commentCount
																					+ "");
															((ExhibitionViewActivity) getActivity()).commentsEditText
																	.setHint(R.string.write_a_comment);
														} catch (JSONException e) {
															// On failure the stack trace is printed and the
															// comment is not added to the local state.
															e.printStackTrace();
														}
													}
												});
									} else if (preview) {
										AlertUtil
												.showAlert(
														getActivity(),
														"",
														getString(R.string.comments_cannot_be_posted_under_preview_mode));
									}
								}
							});
					((ExhibitionViewActivity) getActivity()).commentsEditText
							.setOnTouchListener(new OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// Lifting a finger on the comment box reveals the collectable
									// comment list above other views.
									if (event.getAction() == MotionEvent.ACTION_UP) {
										Log.d(TAG, "Showing Comments View");
										((ExhibitionViewActivity) getActivity()).collectableCommentsSection
												.setVisibility(View.VISIBLE);
										((ExhibitionViewActivity) getActivity()).collectableCommentsSection
												.bringToFront();
									}
									// Returning false leaves the touch unconsumed, so the EditText
									// still takes focus and opens the keyboard as usual.
									return false;
								}
							});
					((ExhibitionViewActivity) getActivity()).collectableCommentsListView
							.setAdapter(((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
									.getItem(p)).mCollectableItemCommentsAdapter);
					((ExhibitionViewActivity) getActivity()).collectableCommentsSection
							.setVisibility(View.INVISIBLE);
				} else {
					// Question page: transparent bar, white text, a Next button that leads to the
					// ending screen, and posting aimed at the exhibition. The comment box's touch
					// listener is removed here, so tapping it no longer opens the collectable
					// list. In preview, the Next button is hidden and the title is blank.
					if (preview) {
						((ExhibitionViewActivity) getActivity())
								.setBarNextButtonVisibility(View.INVISIBLE);
						((ExhibitionViewActivity) getActivity())
						.setBarExitButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity()).setBarTitle(
								"", R.color.black);
					} else {
						((ExhibitionViewActivity) getActivity())
								.setBarNextButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity()).setBarTitle(
								getString(R.string.question_from_curator),
								R.color.white);
						((ExhibitionViewActivity) getActivity())
								.setBarExitButtonVisibility(View.INVISIBLE);
					}
					((ExhibitionViewActivity) getActivity()).barBackButton
							.setBackgroundResource(R.drawable.back);
					((ExhibitionViewActivity) getActivity()).setBarNextButton(
							getString(R.string.Next), R.color.white);
					((ExhibitionViewActivity) getActivity()).barExitButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									((ExhibitionViewActivity) getActivity())
											.finish();
								}
							});
					((ExhibitionViewActivity) getActivity()).barBackButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									// Back goes to count minus 2, the page just before the
									// question. For example, with 3 items and a statement page the
									// count is 5, so back lands on position 3, the last item.
									mPager.setCurrentItem(
											mPagerAdapter.getCount() - 2, true);
								}
							});
					((ExhibitionViewActivity) getActivity()).mPager
							.setPagingEnabled(false);
					((ExhibitionViewActivity) getActivity()).navigationBar
							.setBackgroundColor(Color
									.parseColor("#00000000"));
					if (((ExhibitionViewActivity) getActivity()).commentsBar
							.getVisibility() == View.INVISIBLE
							|| ((ExhibitionViewActivity) getActivity()).commentsBar
									.getVisibility() == View.GONE) {
						((ExhibitionViewActivity) getActivity())
								.commentsBarMovingUpAnimation(((ExhibitionViewActivity) getActivity()).commentsBar);
					}
					((ExhibitionViewActivity) getActivity()).barNextButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									// Either the parcelled exhibition or its id is passed on,
									// matching how this fragment received it.
									Intent i = new Intent(CoboApp
											.getInstance()
											.getApplicationContext(),
											ExhibitionEndingActivity.class);
									// mExhibitionId is null only on the preview path, where create
									// stored the Exhibition object instead of an id.
									if (mExhibitionId == null) {
										i.putExtra(
												EXHIBITION,
												mExhibition);
									} else {
										i.putExtra(
												ID,
												mExhibitionId);
									}
									
									// Started through the activity with request code 1, so the
									// result returns to the activity's onActivityResult rather
									// than to this fragment.
									getActivity().startActivityForResult(i, 1);
								}
							});
					// The hint follows the exhibition's own comment count, not any item's count.
					if (mExhibition.commentCount == 0) {
						((ExhibitionViewActivity) getActivity()).commentsEditText
								.setHint(R.string.be_the_first_to_comment);
					} else {
						((ExhibitionViewActivity) getActivity()).commentsEditText
								.setHint(R.string.write_a_comment);
					}
					((ExhibitionViewActivity) getActivity()).commentsPostButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									String comments = ((ExhibitionViewActivity) getActivity()).commentsEditText
											.getText().toString();
									if (!preview && !comments.equals("")
											&& !comments.isEmpty()) {
										((ExhibitionViewActivity) getActivity()).commentsEditText
												.setText("");
										InputMethodManager imm = (InputMethodManager) getActivity()
												.getSystemService(
														Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												((ExhibitionViewActivity) getActivity()).commentsEditText
														.getWindowToken(), 0);

										// Same posting rules as on item pages, but the comment is
										// attached to the exhibition itself.
										Api.getInstance().createComment(
												getActivity(), mExhibition,
												comments, new ApiCallback() {

													@Override
													public void onResultReturnJsonObject(
															JSONObject jsonObject) {
														try {
															String newCommentID = jsonObject
																	.getString("id");
															final Comment newComment = (Comment) ApiManager
																	.getInstance(
																			getActivity())
																	.getObjectForKey(
																			newCommentID);

															// On success, the exhibition model and the
															// activity's exhibition comment list and adapter are
															// updated together. If the response has no id, none
															// of them change.
															Exhibition e = mExhibition;
															if (e.comments == null) {
																e.comments = new ArrayList<Comment>();
															}
															e.comments
																	.add(newComment);
															e.commentIds
																	.add(newCommentID);
															e.commentCount++;
															((ExhibitionViewActivity) getActivity()).mExhibitionComments
																	.add(newComment);
															((ExhibitionViewActivity) getActivity()).commentsEditText
																	.setHint(R.string.write_a_comment);
															((ExhibitionViewActivity) getActivity()).mExhibitionCommentsAdapter
																	.notifyDataSetChanged();
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
									} else if (preview) {
										AlertUtil
												.showAlert(
														getActivity(),
														"",
														getString(R.string.comments_cannot_be_posted_under_preview_mode));
									}
								}
							});
					((ExhibitionViewActivity) getActivity()).collectableCommentsSection
							.setVisibility(View.INVISIBLE);
					((ExhibitionViewActivity) getActivity()).commentsEditText
							.setOnTouchListener(null);
				}
			} else {
				// Without a statement page, every position except the last is an item page,
				// including position 0. That is why the item-fragment casts below hold.
				if (position != mPagerAdapter.getCount() - 1) {
					final int p = position;
					if (preview) {
						((ExhibitionViewActivity) getActivity())
								.setBarNextButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity())
						.setBarExitButtonVisibility(View.VISIBLE);

						((ExhibitionViewActivity) getActivity()).setBarTitle(
								"", R.color.black);
					} else {
						((ExhibitionViewActivity) getActivity())
								.setBarNextButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity()).setBarTitle(
								"", R.color.black);
						((ExhibitionViewActivity) getActivity())
								.setBarExitButtonVisibility(View.INVISIBLE);
					}
					((ExhibitionViewActivity) getActivity()).barBackButton
							.setBackgroundResource(R.drawable.back_black);
					((ExhibitionViewActivity) getActivity()).setBarNextButton(
							getString(R.string.q_and_a), R.color.black);
					((ExhibitionViewActivity) getActivity()).barNextButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									mPager.setCurrentItem(
											mPagerAdapter.getCount() - 1, true);
								}
							});

					((ExhibitionViewActivity) getActivity()).barExitButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									((ExhibitionViewActivity) getActivity())
											.finish();
								}
							});
					((ExhibitionViewActivity) getActivity()).barBackButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									mPager.setCurrentItem(0, false);
									((ExhibitionViewActivity) getActivity()).mPager
											.setCurrentItem(0, true);
								}
							});
					((ExhibitionViewActivity) getActivity()).navigationBar
							.setBackgroundColor(getResources().getColor(
									R.color.cobo_light_gray));
					if (position == 0) {
						((ExhibitionViewActivity) getActivity()).mPager
								.setPagingEnabled(false);
					} else {
						((ExhibitionViewActivity) getActivity()).mPager
								.setPagingEnabled(false);
					}
					if (((ExhibitionViewActivity) getActivity()).commentsBar
							.getVisibility() == View.INVISIBLE
							|| ((ExhibitionViewActivity) getActivity()).commentsBar
									.getVisibility() == View.GONE) {
						((ExhibitionViewActivity) getActivity())
								.commentsBarMovingUpAnimation(((ExhibitionViewActivity) getActivity()).commentsBar);
					}
					// If the collectable is not loaded yet, the hint is left as the previous page
					// set it.
					if (((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
							.getItem(position)).mCollectableItem != null) {
						if (((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
								.getItem(position)).mCollectableItem.commentCount == 0) {
							((ExhibitionViewActivity) getActivity()).commentsEditText
									.setHint(R.string.be_the_first_to_comment);
						} else {
							((ExhibitionViewActivity) getActivity()).commentsEditText
									.setHint(R.string.write_a_comment);
						}
					}
					((ExhibitionViewActivity) getActivity()).commentsPostButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									String comments = ((ExhibitionViewActivity) getActivity()).commentsEditText
											.getText().toString();
									if (!preview && !comments.equals("")
											&& !comments.isEmpty()) {
										((ExhibitionViewActivity) getActivity()).commentsEditText
												.setText("");
										InputMethodManager imm = (InputMethodManager) getActivity()
												.getSystemService(
														Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												((ExhibitionViewActivity) getActivity()).commentsEditText
														.getWindowToken(), 0);

										// Same flow as the item handler in the statement layout:
										// the text is cleared, the keyboard is hidden and the
										// comment is posted for the item at p.
										Api.getInstance().createComment(
												getActivity(),
												((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
														.getItem(p)).mCollectableItem,
												comments,
												new ApiCallback() {

													@Override
													public void onResultReturnJsonObject(
															JSONObject jsonObject) {
														try {
															String newCommentID = jsonObject
																	.getString("id");
															final Comment newComment = (Comment) ApiManager
																	.getInstance(
																			getActivity())
																	.getObjectForKey(
																			newCommentID);
															// The collectable is fetched again at reply time
															// through getItem(p), which returns the same stored
															// fragment.
															Collectable c = ((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
																	.getItem(p)).mCollectableItem;
															if (c.comments == null) {
																c.comments = new ArrayList<Comment>();
															}
															c.comments
																	.add(newComment);
															c.commentIds
																	.add(newCommentID);
															c.commentCount++;
															((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
																	.getItem(p))
																	.mCollectableItemComments
																	.add(newComment);

															((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
																	.getItem(p))
																	.mCollectableItemCommentsAdapter
																	.notifyDataSetChanged();
															((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
																	.getItem(p))
																	.getCommentsText()
																	.setText(
																			c.commentCount
																					+ "");
															((ExhibitionViewActivity) getActivity()).commentsEditText
																	.setHint(R.string.write_a_comment);
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
									} else if (preview) {
										AlertUtil
												.showAlert(
														getActivity(),
														"",
														getString(R.string.comments_cannot_be_posted_under_preview_mode));
									}
								}
							});
					((ExhibitionViewActivity) getActivity()).commentsEditText
							.setOnTouchListener(new OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// Same reveal-on-touch behaviour as in the statement layout;
									// returning false keeps normal EditText touch handling.
									if (event.getAction() == MotionEvent.ACTION_UP) {
										Log.d(TAG, "Showing Comments View");
										((ExhibitionViewActivity) getActivity()).collectableCommentsSection
												.setVisibility(View.VISIBLE);
										((ExhibitionViewActivity) getActivity()).collectableCommentsSection
												.bringToFront();
									}
									return false;
								}
							});
					((ExhibitionViewActivity) getActivity()).collectableCommentsListView
							.setAdapter(((ExhibitionItemFragment) ((ExhibitionItemsPagerAdapter) mPagerAdapter)
									.getItem(p)).mCollectableItemCommentsAdapter);
					((ExhibitionViewActivity) getActivity()).collectableCommentsSection
							.setVisibility(View.INVISIBLE);
				} else {
					if (preview) {
						((ExhibitionViewActivity) getActivity())
								.setBarNextButtonVisibility(View.INVISIBLE);
						((ExhibitionViewActivity) getActivity())
						.setBarExitButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity()).setBarTitle(
								"", R.color.black);
					} else {
						((ExhibitionViewActivity) getActivity())
								.setBarNextButtonVisibility(View.VISIBLE);
						((ExhibitionViewActivity) getActivity()).setBarTitle(
								getString(R.string.question_from_curator),
								R.color.white);
						((ExhibitionViewActivity) getActivity())
								.setBarExitButtonVisibility(View.INVISIBLE);
					}
					((ExhibitionViewActivity) getActivity()).barBackButton
							.setBackgroundResource(R.drawable.back);
					((ExhibitionViewActivity) getActivity()).setBarNextButton(
							getString(R.string.Next), R.color.white);
					((ExhibitionViewActivity) getActivity()).barExitButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									((ExhibitionViewActivity) getActivity())
											.finish();
								}
							});
					((ExhibitionViewActivity) getActivity()).barBackButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									mPager.setCurrentItem(
											mPagerAdapter.getCount() - 2, true);
								}
							});
					((ExhibitionViewActivity) getActivity()).mPager
							.setPagingEnabled(false);
					((ExhibitionViewActivity) getActivity()).navigationBar
							.setBackgroundColor(Color
									.parseColor("#00000000"));
					if (((ExhibitionViewActivity) getActivity()).commentsBar
							.getVisibility() == View.INVISIBLE
							|| ((ExhibitionViewActivity) getActivity()).commentsBar
									.getVisibility() == View.GONE) {
						((ExhibitionViewActivity) getActivity())
								.commentsBarMovingUpAnimation(((ExhibitionViewActivity) getActivity()).commentsBar);
					}
					((ExhibitionViewActivity) getActivity()).barNextButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									// Unlike the statement-layout branch, this intent is built
									// from the activity rather than the application context; the
									// extras and request code are the same.
									Intent i = new Intent(getActivity(),
											ExhibitionEndingActivity.class);
									if (mExhibitionId == null) {
										i.putExtra(
												EXHIBITION,
												mExhibition);
									} else {
										i.putExtra(
												ID,
												mExhibitionId);
									}
									getActivity().startActivityForResult(i, 1);
								}
							});
					// Exhibition-level hint for the question page, chosen by the exhibition's
					// comment count.
					if (mExhibition.commentCount == 0) {
						((ExhibitionViewActivity) getActivity()).commentsEditText
								.setHint(R.string.be_the_first_to_comment);
					} else {
						((ExhibitionViewActivity) getActivity()).commentsEditText
								.setHint(R.string.write_a_comment);
					}
					((ExhibitionViewActivity) getActivity()).commentsPostButton
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									String comments = ((ExhibitionViewActivity) getActivity()).commentsEditText
											.getText().toString();
									if (!preview && !comments.equals("")
											&& !comments.isEmpty()) {
										((ExhibitionViewActivity) getActivity()).commentsEditText
												.setText("");
										InputMethodManager imm = (InputMethodManager) getActivity()
												.getSystemService(
														Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(
												((ExhibitionViewActivity) getActivity()).commentsEditText
														.getWindowToken(), 0);

										// Exhibition comment post for the no-statement layout; the
										// callback updates the same exhibition lists and adapter.
										Api.getInstance().createComment(
												getActivity(), mExhibition,
												comments, new ApiCallback() {

													@Override
													public void onResultReturnJsonObject(
															JSONObject jsonObject) {
														try {
															String newCommentID = jsonObject
																	.getString("id");
															final Comment newComment = (Comment) ApiManager
																	.getInstance(
																			getActivity())
																	.getObjectForKey(
																			newCommentID);
															Exhibition e = mExhibition;
															if (e.comments == null) {
																e.comments = new ArrayList<Comment>();
															}
															e.comments
																	.add(newComment);
															e.commentIds
																	.add(newCommentID);
															e.commentCount++;
															((ExhibitionViewActivity) getActivity()).mExhibitionComments
																	.add(newComment);
															((ExhibitionViewActivity) getActivity()).commentsEditText
																	.setHint(R.string.write_a_comment);
															((ExhibitionViewActivity) getActivity()).mExhibitionCommentsAdapter
																	.notifyDataSetChanged();
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});

									} else if (preview) {
										AlertUtil
												.showAlert(
														getActivity(),
														"",
														getString(R.string.comments_cannot_be_posted_under_preview_mode));
									}
								}
							});
					((ExhibitionViewActivity) getActivity()).commentsEditText
							.setOnTouchListener(null);
					((ExhibitionViewActivity) getActivity()).collectableCommentsSection
							.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Maps pager positions onto the fragments built in onCreate. getItem and getCount must use the
	 * same preview and statement decisions as onCreate and PageListener.
	 */
	public class ExhibitionItemsPagerAdapter extends
			FragmentStatePagerAdapter {
		public ExhibitionItemsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returns the stored instances rather than creating new ones.
		 */
		@Override
		public Fragment getItem(int position) {
			// Non-preview positions are counted against mExhibitionItems, and preview positions
			// against mCollectableIDs.
			if (!preview) {
				if (ExhibitionController
						.shouldShowStatementPage(mExhibition)) {
					// Statement layout: 0 is the statement, size+1 is the question, and other
					// positions are shifted down by one. For example, with 3 items, position 2
					// returns itemFragments.get(1).
					if (position == 0) {
						return statementFragment;
					} else if (position == mExhibitionItems.size() + 1) {
						return questionFragment;
					} else {
						return itemFragments.get(position - 1);
					}
				} else {
					// No statement page: position size is the question, and any lower position
					// indexes itemFragments directly.
					if (position == mExhibitionItems.size()) {
						return questionFragment;
					} else {
						return itemFragments.get(position);
					}
				}
			} else {
				if (ExhibitionController
						.shouldShowStatementPage(mExhibition)) {
					if (position == 0) {
						return statementFragment;
					} else if (position == mCollectableIDs.size() + 1) {
						return questionFragment;
					} else {
						return itemFragments.get(position - 1);
					}
				} else {
					if (position == mCollectableIDs.size()) {
						return questionFragment;
					} else {
						return itemFragments.get(position);
					}
				}
			}
		}

		/**
		 * Item count plus one for the question page, plus one more when a statement page is shown.
		 * For example, 3 items give 5 pages with a statement page and 4 without.
		 */
		@Override
		public int getCount() {
			if (ExhibitionController.shouldShowStatementPage(mExhibition)) {
				if (!preview) {
					return mExhibitionItems.size() + 2;
				} else {
					return mCollectableIDs.size() + 2;
				}
			} else {
				if (!preview) {
					return mExhibitionItems.size() + 1;
				} else {
					return mCollectableIDs.size() + 1;
				}
			}
		}
	}
}
