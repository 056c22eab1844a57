/*
 * Shows the cover page of an exhibition inside a pager: its image, underlined title, curator, view
 * count, up to five viewer avatars, and buttons to enter, exit, share or open a menu. onCreate
 * gets the exhibition in one of two ways: from a parcelable argument, which turns on preview mode,
 * or from the ApiManager cache by id. It then builds the edit menu and the delete-confirm menu.
 * refreshView binds every view; it runs from onCreateView and again on each onResume. The edit
 * menu leads to reporting, to editing through ExhibitionCreateActivity, or to the confirm menu,
 * whose OK deletes through ExhibitionController.
 */
package com.sollavan.android.cobo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.ExhibitionCreateActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.controller.ExhibitionController;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.model.ReportableObject;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.ShareUtil;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.OnSingleClickListener;
import com.sollavan.android.cobo.widget.menu.CoboConfirmMenu;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;
import com.sollavan.android.cobo.widget.menu.CoboTxtMenu;

import java.util.ArrayList;

/**
 * One page of the exhibition pager. The host activity is cast to ExhibitionViewActivity in several
 * listeners and must hold a ViewPager with id exhibition_pager.
 */
public class ExhibitionCoverFragment extends Fragment {
	/**
	 * Bundle keys written by the create factories and read back in onCreate: EXHIBITION holds a
	 * parcelable, ID holds a cache key.
	 */
	public static final String ARG_PAGE = "page";
	public static final String EXHIBITION = "exhibition";
	public static final String ID = "id";

	private static final String TAG = ExhibitionCoverFragment.class.getName();

	private int mPageNumber;
	private String mExhibitionId;
	private Exhibition mExhibition;
	/**
	 * True when the exhibition arrived as a parcelable argument rather than from the cache. In
	 * that case refreshView hides sharing, shows the current user as curator and shows zero
	 * attendees.
	 */
	private boolean preview;
	/**
	 * The hosting activity, captured in onCreate; the share listener casts it back to Activity.
	 */
	private Context context;

	// view
	private static int one_dp;
	/**
	 * Static, so shared by every instance of this fragment; refreshView recomputes it and one_dp
	 * on each call before sizing the avatars.
	 */
	private static int screenWidth;
	
	private NetworkImageView exhibitionImage;
	/**
	 * Five avatar slots for recent viewers, filled in order from mExhibition.viewers.
	 */
	private CoboAvatarImageView[] exhibitionAttendees;
	private CoboAvatarImageView exhibitionPosterAvatar;
	private TextView exhibitionTitle;
	
	private TextView curatedTextView;
	private TextView numPeopleAttended;
	private Button shareButton;
	private TextView enterExhibitionButton;
	private TextView exitButton;
	private Button moreButton;
	
	/**
	 * The host activity's pager, looked up in refreshView; the enter button moves it to page 1.
	 */
	private ViewPager vw;
	
	// vernissage 
	private LinearLayout vernissageButton; 
	private TextView vernissageText;
	private ImageView vernissageIcon;
	
	/**
	 * Listener and menu behind the more button; which items appear depends on whether the current
	 * user owns the exhibition.
	 */
	private CoboTxtMenu.OnMenuItemSelectedListener onExhibitionEditMenuItemSelectedListener;
	private CoboTxtMenu exhibitionEditMenu;
	
	/**
	 * Listener and menu asking the user to confirm a delete; only its OK item calls
	 * deleteExhibition.
	 */
	private CoboConfirmMenu.OnMenuItemSelectedListener onExhibitionConfirmDeleteMenuItemSelectedListener;
	private CoboConfirmMenu exhibitionConfirmDeleteMenu;
	
	private ImageLoader mImageLoader;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given page
	 * number.
	 */
	public static ExhibitionCoverFragment create(int pageNumber, String exhibitionId) {
		// Passing only an id makes onCreate look the exhibition up in the ApiManager cache and
		// leaves preview off.
		ExhibitionCoverFragment fragment = new ExhibitionCoverFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putString(ID, exhibitionId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given page
	 * number.
	 */
	public static ExhibitionCoverFragment create(int pageNumber, Exhibition exhibition) {
		// Passing the object itself puts the fragment in preview mode, because onCreate treats a
		// non-null parcelable as the preview signal.
		ExhibitionCoverFragment fragment = new ExhibitionCoverFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putParcelable(EXHIBITION, exhibition);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		context = getActivity();

		mPageNumber = getArguments().getInt(ARG_PAGE);
		mExhibitionId = getArguments().getString(ID);
		mExhibition = getArguments().getParcelable(EXHIBITION);
		// A parcelable argument takes priority; the id is used as a cache key only when it is
		// absent.
		if (mExhibition == null) {
			mExhibition = (Exhibition) ApiManager.getInstance(getActivity())
					.getObjectForKey(mExhibitionId);
			preview = false;
		} else {
			preview = true;
		}
		// If neither source yields an exhibition, the app's launch activity is started with
		// FLAG_ACTIVITY_CLEAR_TOP and setup stops here. The menus then stay null and onCreateView
		// returns no view.
		if (mExhibition == null) {
			//TODO: handle correctly
			Intent i = getActivity().getBaseContext()
					.getPackageManager()
					.getLaunchIntentForPackage(
							getActivity().getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return;
		}
		
		GoogleQA.getInstance().recordScreen("Exhibition - Cover - "+mExhibition.title);
		
		onExhibitionEditMenuItemSelectedListener = new CoboTxtMenu.OnMenuItemSelectedListener() {
			@Override
			public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
				// 1234 is the id of the report item
				if (selection.getId() == 1234) {
					// Sends the exhibition's report request. On success an alert thanks the user,
					// and closing the alert triggers back navigation.
					mExhibition.Report(getActivity(), new ReportableObject.Callback() {
						
						@Override
						public void onSuccess() {
							AlertUtil.showAlert(getActivity(), "Cobo", "Thanks for your feedback, we will review the content soon.", new AlertUtil.Callback() {
								@Override
								public void onSuccess() {
									    getActivity().onBackPressed();
								}
							});
						}
					});
				} else if (selection.getId() == R.id.menu_edit_collectable_edit) {
					Intent i = new Intent(getActivity(),ExhibitionCreateActivity.class);
					((ExhibitionViewActivity)getActivity()).mExhibition = null;
					i.putExtra("EXHIBITION_OBJECT", mExhibition);
					i.putExtra("EXHIBITION_MODE", ExhibitionCreateActivity.ExhibitionMode.MODE_EDITING);
					startActivity(i);
				} else if (selection.getId() == R.id.menu_edit_collectable_delete) {
					// Delete does not act at once; it opens the confirm menu, and only that menu's
					// OK item deletes.
					showExhibitionConfirmDeleteMenu();
				} else if (selection.getId() == R.id.menu_edit_collectable_cancel) {
					// Do nothing, just exit.
				}
			}
		};

		exhibitionEditMenu = new CoboTxtMenu(getActivity(),
				onExhibitionEditMenuItemSelectedListener, getActivity()
						.getLayoutInflater());
		// Hides after a choice and lists one item per row in both orientations.
		exhibitionEditMenu.setHideOnSelect(true);
		exhibitionEditMenu.setItemsPerLineInPortraitOrientation(1);
		exhibitionEditMenu.setItemsPerLineInLandscapeOrientation(1);

		// Items are built here only once, so the owner check inside uses the user signed in when
		// the fragment was created.
		loadExhibitionEditMenuItems();
		
		onExhibitionConfirmDeleteMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {
			@Override
			public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
				if (selection.getId() == R.id.menu_collectable_confirm_delete_ok) {
					deleteExhibition();
				} else if (selection.getId() == R.id.menu_collectable_confirm_delete_cancel) {
					// Do nothing, just exit.
				}
			}
		};

		exhibitionConfirmDeleteMenu = new CoboConfirmMenu(getActivity(),
				onExhibitionConfirmDeleteMenuItemSelectedListener, getActivity().getLayoutInflater());
		exhibitionConfirmDeleteMenu.setHideOnSelect(true);
		exhibitionConfirmDeleteMenu.setItemsPerLineInPortraitOrientation(1);
		exhibitionConfirmDeleteMenu.setItemsPerLineInLandscapeOrientation(1);

		loadExhibitionConfirmDeleteMenuItems();
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Matches the early return in onCreate when no exhibition was found: no view is created.
		if (mExhibition == null) {
			return null;
		}
		ViewGroup rootView = (ViewGroup) inflater
				.inflate(R.layout.activity_exhibition_cover, container, false);

		// onResume calls refreshView again right after this, so the view is bound twice on first
		// display.
		refreshView(rootView);

		return rootView;
	}
	
	private void deleteExhibition() {
		ExhibitionController ec = new ExhibitionController();
		// Here exhibitionPublished is the controller's success signal; it closes the host activity
		// once the deletion succeeds.
		ec.deleteExhibition(getActivity(), mExhibition, new ExhibitionController.ExhibitionResultHandler() {

			@Override
			public void exhibitionPublished() {
				getActivity().finish();
			}

			@Override
			public void onError(String msg) {
				
			}
		});
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * Toggles the menu, anchored at the exit button: a press while it is open hides it. The null
	 * check covers the case where onCreate stopped before building the menu.
	 */
	private void showExhibitionEditMenu() {
		
		if (exhibitionEditMenu != null)
			if (exhibitionEditMenu.isShowing())
				exhibitionEditMenu.hide();
			else {
				exhibitionEditMenu.show(exitButton);
			}
	}
	
	/**
	 * Same toggle as the edit menu, also anchored at the exit button.
	 */
	private void showExhibitionConfirmDeleteMenu() {
		if (exhibitionConfirmDeleteMenu != null)
			if (exhibitionConfirmDeleteMenu.isShowing())
				exhibitionConfirmDeleteMenu.hide();
			else
				exhibitionConfirmDeleteMenu.show(exitButton);
	}
	
	private void loadExhibitionEditMenuItems() {
		ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();
		// Non-owners get Report (id 1234) and the owner gets Edit and Delete; Cancel is added for
		// everyone, so the menu has two or three items.
		if(!CurrentUserHelper.getInstance().getCurrentUser().id.equals(mExhibition.ownerId)) {
			CoboMenuTxtItem cmi = new CoboMenuTxtItem();
			cmi.setCaption(getString(R.string.Report));
			cmi.setId(1234);
			menuItems.add(cmi);
		} else {
			CoboMenuTxtItem cmi = new CoboMenuTxtItem();
			cmi.setCaption(getString(R.string.edit));
			cmi.setId(R.id.menu_edit_collectable_edit);
			menuItems.add(cmi);
			cmi = new CoboMenuTxtItem();
			cmi.setCaption(getString(R.string.delete));
			cmi.setId(R.id.menu_edit_collectable_delete);
			menuItems.add(cmi);
		}

		CoboMenuTxtItem cmi = new CoboMenuTxtItem();
		cmi.setCaption(getString(R.string.cancel));
		cmi.setId(R.id.menu_edit_collectable_cancel);
		menuItems.add(cmi);

		// Items are replaced only while the menu is closed. Any exception from setMenuItems is
		// shown in an alert with its message rather than thrown.
		if (!exhibitionEditMenu.isShowing()) {
			try {
				exhibitionEditMenu.setMenuItems(menuItems);
			} catch (Exception e) {
				// TODO: change the logic to resolve the issue
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("Egads!");
				alert.setMessage(e.getMessage());
				alert.show();
			}
		}
	}

	private void loadExhibitionConfirmDeleteMenuItems() {
		ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();
		CoboMenuTxtItem cmi = new CoboMenuTxtItem();
		cmi.setCaption(getString(R.string.ok));
		cmi.setId(R.id.menu_collectable_confirm_delete_ok);
		menuItems.add(cmi);

		cmi = new CoboMenuTxtItem();
		cmi.setCaption(getString(R.string.cancel));
		cmi.setId(R.id.menu_collectable_confirm_delete_cancel);
		menuItems.add(cmi);

		// Title and items are set only while the menu is closed; a failure is reported in the same
		// kind of alert.
		if (!exhibitionConfirmDeleteMenu.isShowing()) {
			try {
				exhibitionConfirmDeleteMenu
						.setMenuTitle(getString(R.string.are_you_sure_to_delete));
				exhibitionConfirmDeleteMenu.setMenuItems(menuItems);
			} catch (Exception e) {
				// TODO: change the logic to resolve the issue
				AlertDialog.Builder alert = new AlertDialog.Builder(
						getActivity());
				alert.setTitle("Egads!");
				alert.setMessage(e.getMessage());
				alert.show();
			}
		}
	}
	
	public void refreshView(View rootView) {
		// one_dp is one density-independent pixel converted to pixels and truncated to int. At
		// density 3.0 it is 3, so the 5 dp avatar margin below becomes 15 px.
		screenWidth = Util.getScreenWidth(getActivity());
		one_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				1, getResources().getDisplayMetrics());
		exhibitionTitle = (TextView) rootView.findViewById(R.id.exhibition_title);
		curatedTextView = (TextView) rootView.findViewById(R.id.curated_by);
		numPeopleAttended = (TextView) rootView.findViewById(R.id.num_people_attended);

		vernissageButton = (LinearLayout) rootView.findViewById(R.id.vernissage);
		vernissageText = (TextView) rootView.findViewById(R.id.vernissage_text);
		vernissageIcon = (ImageView) rootView.findViewById(R.id.vernissage_icon);
		
		shareButton = (Button) rootView.findViewById(R.id.share_button);
		moreButton = (Button) rootView.findViewById(R.id.exhibition_more_button);
		exitButton = (TextView) rootView.findViewById(R.id.exit_button);
		enterExhibitionButton = (TextView) rootView.findViewById(R.id.enter_exhibition_button);
		

		exhibitionAttendees = new CoboAvatarImageView[5];
		exhibitionAttendees[0] = (CoboAvatarImageView) rootView.findViewById(R.id.past_viewer0);
		exhibitionAttendees[1] = (CoboAvatarImageView) rootView.findViewById(R.id.past_viewer1);
		exhibitionAttendees[2] = (CoboAvatarImageView) rootView.findViewById(R.id.past_viewer2);
		exhibitionAttendees[3] = (CoboAvatarImageView) rootView.findViewById(R.id.past_viewer3);
		exhibitionAttendees[4] = (CoboAvatarImageView) rootView.findViewById(R.id.past_viewer4);

		exhibitionPosterAvatar = (CoboAvatarImageView) rootView.findViewById(R.id.poster_avatar);
		
		// Each avatar is a square one tenth of the screen width with a 5 dp right margin; on a
		// 1080 px wide screen that is 108 by 108 px.
		for (int i = 0; i < exhibitionAttendees.length; i++) {
			// resize attendee avatars relative to the screen width
			LinearLayout.LayoutParams attendeeParams = new LinearLayout.LayoutParams(
					screenWidth / 10, screenWidth / 10);
			attendeeParams.setMargins(0, 0, one_dp * 5, 0);
			exhibitionAttendees[i].setLayoutParams(attendeeParams);
		}
		
		// fill in exhibit image
		exhibitionImage = (NetworkImageView) rootView.findViewById(R.id.exhibition_image);
		
		// Both fonts are loaded from assets on every refresh: Playfair goes to the title only, the
		// Avenir face to every other text.
		Typeface SansSerif = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/PlayfairDisplay-Regular.otf");
		
		Typeface AN_DemiBold = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/AvenirNext-DemiBold.ttf");
		
		
		exhibitionTitle.setTypeface(SansSerif);
		exitButton.setTypeface(AN_DemiBold);
		shareButton.setTypeface(AN_DemiBold);
		moreButton.setTypeface(AN_DemiBold);
		curatedTextView.setTypeface(AN_DemiBold);
		numPeopleAttended.setTypeface(AN_DemiBold);
		enterExhibitionButton.setTypeface(AN_DemiBold);
		vernissageText.setTypeface(AN_DemiBold);
		
		mImageLoader = VolleySingleton.getInstance(getActivity())
				.getImageLoader();
		
		// When this is false the vernissage button becomes INVISIBLE rather than GONE, so it keeps
		// its place in the layout.
		if (mExhibition.isVernissage) {
			vernissageButton.setVisibility(View.VISIBLE);
			vernissageIcon.setImageResource(R.drawable.vernissage_black);
			vernissageIcon.getDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
				vernissageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Moves the outer pager to page 1, then moves the pager held by the host's
						// eif_main, using its adapter's count as the target index.
						ViewPager vw = ((ViewPager)getActivity().findViewById(R.id.exhibition_pager));
						vw.setCurrentItem(1,true);
						int lastPage = ((ExhibitionViewActivity)getActivity()).eif_main.mPagerAdapter.getCount();
						((ExhibitionViewActivity)getActivity()).eif_main.mPager.setCurrentItem(lastPage,true);
					}
				});
		} else {
			vernissageButton.setVisibility(View.INVISIBLE);
		}
		
		exhibitionImage.setImageUrl(mExhibition.getTargetImageURL(), mImageLoader);
		
		SpannableString content = new SpannableString(mExhibition.title);
		// The underline span covers the whole title and uses the exhibition_title_underline_color
		// resource.
		content.setSpan(new CustomizedUnderlineSpan(getResources().getColor(R.color.exhibition_title_underline_color), 0, content.length(), 1, 5), 0, content.length(), 0);   
		exhibitionTitle.setText(content);
		// A preview has no share button and no viewers yet: the curator is the current user, the
		// count is 0 and all five slots are hidden.
		if(preview) {
			shareButton.setVisibility(View.GONE);
			curatedTextView.setText(String.format(getString(R.string.curated_by), CurrentUserHelper.getInstance().getCurrentUser().displayName));
			// Tapping the curator text passes the tap on to the poster avatar's own click
			// handling.
			curatedTextView.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					exhibitionPosterAvatar.callOnClick();
				}
			});
			numPeopleAttended.setText(String.format(getString(R.string.people_attended), 0));
			for (int i = 0; i < exhibitionAttendees.length; i++) {
				exhibitionAttendees[i].setVisibility(View.INVISIBLE);
			}
		} else {
			curatedTextView.setText(String.format(getString(R.string.curated_by), mExhibition.owner.displayName));
			curatedTextView.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					exhibitionPosterAvatar.callOnClick();
				}
			});
			numPeopleAttended.setText(String.format(getString(R.string.people_attended), mExhibition.viewCount));
			for (int i = 0; i < exhibitionAttendees.length; i++) {
				// Slots past the end of viewers are hidden. With 3 viewers, slots 0 to 2 show
				// users and slots 3 and 4 are invisible; with more than five, only the first five
				// appear.
				boolean shouldShow = (i < mExhibition.viewers.size());

				if (shouldShow) {
					exhibitionAttendees[i].setVisibility(View.VISIBLE);
					exhibitionAttendees[i].setUser(mExhibition.viewers.get(i));
				} else {
					exhibitionAttendees[i].setVisibility(View.INVISIBLE);
				}
			}
		}
		
		// The poster avatar gets the same size and margin as the attendee slots and always shows
		// the owner.
		LinearLayout.LayoutParams attendeeParams = new LinearLayout.LayoutParams(
				screenWidth / 10, screenWidth / 10);
		attendeeParams.setMargins(0, 0, one_dp * 5, 0);
		exhibitionPosterAvatar.setLayoutParams(attendeeParams);
		exhibitionPosterAvatar.setUser(mExhibition.owner);
		exhibitionPosterAvatar.setVisibility(View.VISIBLE);
		
		// set buttons' listeners 
		vw = (ViewPager) getActivity().findViewById(R.id.exhibition_pager);
		
		// vw is found through the activity rather than rootView because the pager belongs to the
		// host layout; this button jumps it to page 1.
		enterExhibitionButton.setText(getString(R.string.enter_exhibition) + " >");
		enterExhibitionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vw.setCurrentItem(1,true);
			}
		});
		
		exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Exit closes the whole host activity, not just this page.
				getActivity().finish();
			}
		});
		
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showExhibitionEditMenu();		
			}
		});
		
		if(!CurrentUserHelper.getInstance().getCurrentUser().id.equals(mExhibition.ownerId)) {
			
		}
		
		shareButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The share text is the title and the exhibition URL on two lines, passed to
				// ShareUtil together with the host activity.
				String shareText = mExhibition.title + "\n" + mExhibition.url;
				ShareUtil.shareTo((Activity) context, shareText);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The view exists only after onCreateView returns one; when it returned null, this check
		// skips the refresh.
		if(getView()!=null) {
			refreshView(getView());
		}
	}
}
