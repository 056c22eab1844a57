/*
 * Screen for creating a collectable, or editing one that already has a photo, assembled in
 * onCreate by section loaders for the photo, title fields, collection picker, tags, audio story
 * and annotations. The collectable is read from ApiManager's cache by the COLLECTABLE_ID extra, or
 * created empty, and initializeWithCollectable sets editMode from whether it already has a photo,
 * opening the camera when it has none. The camera, image editor, tag picker and annotation screen
 * all return through onActivityResult, which updates the shared draft state in tempPhoto,
 * tempPhotoImage, photoChanged and mCollectable.tags. The audio panel keeps a new recording in
 * mAudioFileName and a removal of the server audio in mRemovedAudio. Publishing turns that state
 * and the text fields into one JSON body: a new collectable is handed to UploadManager and the
 * screen leaves at once, while an edit is sent as a PUT and the screen waits behind a loading
 * screen until the response is processed.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aviary.android.feather.sdk.AviaryIntent;
import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.adapter.CollectableEditCollectionAdapter;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.model.Annotation;
import com.sollavan.android.cobo.model.Collectable;
import com.sollavan.android.cobo.model.Collection;
import com.sollavan.android.cobo.model.Photo;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.ApiRequest;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.CustomizedUnderlineSpan;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.UploadManager;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.util.blur.BlurBehind;
import com.sollavan.android.cobo.util.blur.OnBlurCompleteListener;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.CoboAudioRecorder;
import com.sollavan.android.cobo.widget.CoboAudioView;
import com.sollavan.android.cobo.widget.CoboSmallAudioView;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.fontview.FontEditText;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;
import com.sollavan.android.cobo.widget.menu.CoboConfirmMenu;
import com.sollavan.android.cobo.widget.menu.CoboMenuTxtItem;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectableEditActivity extends BaseActivity {
	private static final String TAG = CollectableEditActivity.class.getName();
    /**
     * Pixel size of one density-independent pixel, filled in onCreate from Util.getOneDp. Being
     * static, it is shared by every instance of this activity.
     */
    private static float one_dp;

	/**
	 * The two values collectionListStatus can hold. expandCollapseCollectionList toggles between
	 * them and only logs any other value.
	 */
	private static final int COLLECTION_LIST_OPEN = 1;
	private static final int COLLECTION_LIST_CLOSE = 2;

	/**
	 * Request codes passed to startActivityForResult, on which onActivityResult branches: MYTAG
	 * for the tag picker, RETAKE_PICTURE for the camera, AVIARY_PICTURE for the image editor and
	 * ANNOTATION for the annotation screen.
	 */
	private static final int MYTAG = 1234;
	private static final int RETAKE_PICTURE = 1001;
	private static final int AVIARY_PICTURE = 1002;
    private static final int ANNOTATION=1003;

	private static final int EDITROW_ICON_ID = 10001;

	/**
	 * Label showing the title of the chosen collection. It is looked up in onCreate only after the
	 * section loaders have run, so code that reaches it earlier sees null; setSelectedCollection
	 * checks for that.
	 */
	private TextView selectedCollectionTextView;

	private CoboDrawee collectableImageView;
	private EditText titleText;
	private EditText artistText;
	private EditText yearText;

    private FontEditText storyText;
	private Button addAVButton;

	private RelativeLayout audioPlayback;
	private CoboSmallAudioView storyAudioPlayButton;
	private Button storyAudioDeleteButton;

	/**
	 * Collection the collectable is filed under, sent as the single entry of the collections array
	 * when publishing. The collection-list callback fills it with the default collection only
	 * while it is still null; setSelectedCollection and the create-collection callback also set
	 * it.
	 */
	private Collection selectedCollection;

    private Button createCollectionNameCancelBtn;

    private LinearLayout createCollectionLinearLayout;
    private TextView preAddCreateCollection;

	private RelativeLayout chooseCollectionButton;
	private ImageView collectionCollapseListviewIndicator;
	private ListView collectionList;
	/**
	 * Holds COLLECTION_LIST_OPEN or COLLECTION_LIST_CLOSE. loadCollectionList starts it as closed,
	 * and only expandCollectionList and collapseCollectionList change it.
	 */
	private int collectionListStatus;

	private Button addAnnotationBtn;

	private CoboConfirmMenu.OnMenuItemSelectedListener onExhibitionAudioConfirmDeleteMenuItemSelectedListener;
	private CoboConfirmMenu collectableAudioConfirmDeleteMenu;

	private RelativeLayout avPanel;
	private Button avCancelButton;
	private Button avDiscardButton;
	private Button avSaveButton;
	private CoboAudioRecorder audioRecorder;
	private CoboAudioView audioView;

	/**
	 * The same object as this activity, used inside listeners where a Context is needed.
	 * showTutorial casts it back to Activity.
	 */
	private Context context = this;
	private ScrollView collectableScrollView;
	private RelativeLayout colletionAddMain;
	/**
	 * Leave-screen confirmation menu, rebuilt on each back press while creating. loadYesNoMenu
	 * must only run after it has been assigned.
	 */
	private CoboConfirmMenu popUpMenu;

    /** The collectable that we use to start the edit activity */
	private Collectable mCollectable;

    /**
     * The tag field acts as a launcher: tapping or focusing it opens AddTagActivity. Its text is
     * the comma-joined tag list with coloured underline spans.
     */
    private EditText inputTag;

	/** new data */
	private Photo tempPhoto;
	/**
	 * Decoded bitmap of the current photo, encoded to Base64 as photodata when photoChanged is
	 * true. reloadPicture sets it, and in edit mode the image-pipeline download in
	 * initializeWithCollectable sets it too.
	 */
	private Bitmap tempPhotoImage;
	private CollectableEditCollectionAdapter collectableEditCollectionAdapter;
    /**
     * Set to true only when the collectable already has a server photo at startup (see
     * initializeWithCollectable). It selects between a direct PUT and a queued upload, the screen
     * names reported, the back-button behaviour and whether the tutorial is offered.
     */
    private boolean editMode;
	/**
	 * Set when the camera or the image editor returns OK. Photo bytes go into the publish body
	 * only when it is true, so an edit that leaves the image alone sends no photodata.
	 */
	private boolean photoChanged = false;
	/**
	 * Blocks a second publishCollectableToServer request while one is in flight. Only the error
	 * listener clears it, because on success the activity finishes.
	 */
	private boolean uploading = false;
	/**
	 * Path of a recording made in this session and not yet published. Every place that clears it
	 * deletes the file first. A non-empty value is read whole and sent as audiodata.
	 */
	private String mAudioFileName;
	/**
	 * Set when the user deletes the audio story that came from the server. It makes
	 * updateStorySection hide that audio, and it adds should_remove_audio_story to the PUT body.
	 */
	private boolean mRemovedAudio = false;

    boolean isShowTutorial=true;
    boolean ignored = false;

	/**
	 * Sets up the story text, the audio story playback and the audio recorder panel.
	 */
	private void loadStorySection() {
		// storyText is the only view here without a listener. Its text is sent as description on
		// publish.
		storyText = (FontEditText)findViewById(R.id.collectable_story_text);

		addAVButton = (Button) findViewById(R.id.story_av_button);
		addAVButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openAVPanel();
			}
		});

        audioPlayback = (RelativeLayout)findViewById(R.id.story_audio_playback);
		audioPlayback.setVisibility(View.INVISIBLE);

		storyAudioPlayButton = (CoboSmallAudioView)findViewById(R.id.story_audio_play);
		storyAudioDeleteButton = (Button) findViewById(R.id.story_audio_delete);
		storyAudioDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadcollectableAudioConfirmDeleteMenu();
				showcollectableAudioConfirmDeleteMenu();
			}
		});

		avPanel = (RelativeLayout) findViewById(R.id.av_panel);
		// Consumes every touch, so taps on the open panel do not reach the form views beneath it.
		avPanel.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		avPanel.setVisibility(View.INVISIBLE);

		avCancelButton = (Button) findViewById(R.id.av_panel_cancel_button);
		avCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel drops any recording from this session by deleting its file.
				// updateStorySection then shows either the remaining server audio or the add
				// button.
				avPanel.setVisibility(View.INVISIBLE);
				if (mAudioFileName != null) {
					File file = new File(mAudioFileName);
					file.delete();
					mAudioFileName = null;
				}
				updateStorySection();
			}
		});

		avDiscardButton = (Button) findViewById(R.id.av_panel_discard_button);
        avDiscardButton.setTypeface(Util.getInstance().AvenirNextMedium);
		avDiscardButton.setOnClickListener(new View.OnClickListener() {
			// Both branches end in record mode. With a recording present, its file is deleted and
			// the panel player is released first; recordAudioMode then finds mAudioFileName
			// already null and has nothing more to delete.
			public void onClick(View v) {
				if (mAudioFileName != null) {
					File file = new File(mAudioFileName);
					file.delete();
					mAudioFileName = null;
					audioView.destroyPlayer();
					recordAudioMode();
				}
				else {
					recordAudioMode();
				}
			}
		});

		avSaveButton = (Button) findViewById(R.id.av_panel_save_button);
        avSaveButton.setTypeface(Util.getInstance().AvenirNextMedium);
		avSaveButton.setOnClickListener(new View.OnClickListener() {
			// Save keeps mAudioFileName set, so updateStorySection shows the new recording in the
			// story row. Nothing is uploaded until the user publishes.
			public void onClick(View v) {
				avPanel.setVisibility(View.INVISIBLE);
				updateStorySection();
			}
		});

		audioView = (CoboAudioView)findViewById(R.id.cobo_audio_player);
		audioRecorder = (CoboAudioRecorder)findViewById(R.id.cobo_audio_recorder);
		// The recorder drives the panel through three callbacks. Start switches to the recording
		// layout. Done takes the recorder's file name and switches to playback only if that file
		// exists. The bubble-count update writes the counter text into timerCount.
		audioRecorder.initRecorder(new CoboAudioRecorder.DoneRecordingCallback() {
			public void onDoneRecording() {
				// The name is stored before the existence check, so a later cancel or discard
				// still deletes whatever is at that path.
				mAudioFileName = audioRecorder.getAudioFileName();
                File audioFile = new File(mAudioFileName);
                if (audioFile.exists()) {
                    audioView.initPlayer(mAudioFileName);
                    playAudioMode();
                }
            }

            @Override
            public void onStartRecording() {
            recordingAudioMode();
            }

            @Override
            public void onUpdateBubbleCount(String bubble_count) {
                TextView timer = (TextView) findViewById(R.id.timerCount);
                timer.setText(bubble_count);
            }
		});


	}

	/**
	 * Shows the audio recorder panel in record mode.
	 */
	private void openAVPanel() {
		// Does nothing when the panel is already visible, so a second tap on the add button does
		// not reset a recording that is in progress.
		if (avPanel.getVisibility() != View.VISIBLE) {
			avPanel.setVisibility(View.VISIBLE);
			recordAudioMode();
		}
	}

	/**
	 * Resets the panel to show only the recorder. Any previous recording is deleted and forgotten
	 * first, so entering this mode discards unsaved audio.
	 */
	private void recordAudioMode() {
		if (mAudioFileName != null) {
			File file = new File(mAudioFileName);
			file.delete();
			mAudioFileName = null;
		}

		audioRecorder.setVisibility(View.VISIBLE);
		audioView.setVisibility(View.GONE);
		avDiscardButton.setVisibility(View.GONE);
		avSaveButton.setVisibility(View.GONE);
	}

    /**
     * Recording Audio (bubbles) mode
     */
    private void recordingAudioMode() {
        // Unlike recordAudioMode, this leaves mAudioFileName and its file alone. It is called from
        // onStartRecording while the recorder is producing a file.
        audioRecorder.setVisibility(View.VISIBLE);
        audioView.setVisibility(View.GONE);
        avDiscardButton.setVisibility(View.GONE);
        avSaveButton.setVisibility(View.GONE);
    }


	/**
	 * Shows the player and the discard and save buttons. In this file it is called only after
	 * onDoneRecording has confirmed that the recording file exists.
	 */
	private void playAudioMode() {
		audioRecorder.setVisibility(View.GONE);
		audioView.setVisibility(View.VISIBLE);
		avDiscardButton.setVisibility(View.VISIBLE);
		avSaveButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Picks what the story row shows, in priority order: a local recording, then the server audio
	 * story unless the user removed it, otherwise the add button. Example: after the user deletes
	 * the server audio (mRemovedAudio is true) and records nothing, the third branch shows the add
	 * button.
	 */
	private void updateStorySection() {
		if (mAudioFileName != null && mAudioFileName.length() > 0) {
			addAVButton.setVisibility(View.GONE);
			audioPlayback.setVisibility(View.VISIBLE);
			storyAudioPlayButton.initPlayer(mAudioFileName);
		}
		else if (mCollectable.audioStory != null && mCollectable.audioStory.url != null
                && mCollectable.audioStory.url.length() > 0 && !mRemovedAudio) {
			addAVButton.setVisibility(View.GONE);
			audioPlayback.setVisibility(View.VISIBLE);
			storyAudioPlayButton.initPlayer(mCollectable.audioStory.url);
		}
		else {
			addAVButton.setVisibility(View.VISIBLE);
			audioPlayback.setVisibility(View.GONE);
		}
	}

	/**
	 * Wires the collapsible collection picker: the toggle button, the inline create-collection
	 * form, and the touch handling that lets the nested list scroll. It then requests the user's
	 * collections to fill the adapter.
	 */
	private void loadCollectionList() {
		collectableScrollView = (ScrollView) findViewById(R.id.collectable_scroll_view);
		collectionCollapseListviewIndicator = (ImageView) findViewById(R.id.collection_arrow);
		chooseCollectionButton = (RelativeLayout) findViewById(R.id.choose_collection_button);
		collectionList = (ListView) findViewById(R.id.collection_edit_list);
		colletionAddMain= (RelativeLayout) findViewById(R.id.colletion_add_main);
		collectableEditCollectionAdapter = new CollectableEditCollectionAdapter(this);
		collectionList.setAdapter(collectableEditCollectionAdapter);
		collectionListStatus = COLLECTION_LIST_CLOSE;

        createCollectionLinearLayout = (LinearLayout) findViewById(R.id.collectable_edit_create_collection_linear_layout);
        preAddCreateCollection = (TextView) findViewById(R.id.collectable_edit_pre_add_create_collection_text_view);
        preAddCreateCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the create-collection prompt for the name entry row. The cancel button
                // below swaps them back.
                findViewById(R.id.collectable_edit_create_collection_linear_layout).setVisibility(view.VISIBLE);
                view.setVisibility(view.GONE);
            }
        });

        createCollectionNameCancelBtn = (Button) findViewById(R.id.collectable_edit_create_collection_name_cancel_button);
        createCollectionNameCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createCollectionLinearLayout.setVisibility(view.GONE);
                preAddCreateCollection.setVisibility(view.VISIBLE);
            }
        });

        final TextView t = (TextView)findViewById(R.id.collectable_edit_create_collection_name_edit_text);

        Button create = (Button)findViewById(R.id.collectable_edit_create_collection_name_submit_button);

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names matching the default collection in the listed spellings are refused with
                // an alert. Any other text, including an empty string, is sent to the server as a
                // new collection with privacy 0.
                final String title = t.getText().toString();
                if (!title.equals("Default") && !title.equals("default") && !title.equals("My Collectibles") && !title.equals("我的收藏品")) {
                    Api.getInstance().createCollection(CollectableEditActivity.this, title, 0, new Api.ApiCallback() {
                        @Override
                        public void onResultReturnID(String id) {
                            // The new collection is read back from ApiManager's object cache by
                            // the returned id. isInList keeps it from being added to the adapter
                            // twice.
                            Collection newCreatedCollection = (Collection) ApiManager.getInstance(getBaseContext()).getObjectForKey(id);
                            Boolean tmp = collectableEditCollectionAdapter.isInList(id);
                            selectedCollection = newCreatedCollection;

                            // If the cache holds no object for that id, the label, list and form
                            // are left unchanged.
                            if (selectedCollection != null) {
                                selectedCollectionTextView.setText(selectedCollection.title);
                                if (!tmp) {
                                    collectableEditCollectionAdapter.addFirst(selectedCollection);
                                }
                                collectableEditCollectionAdapter.notifyDataSetChanged();
                                createCollectionLinearLayout.setVisibility(View.GONE);
                                preAddCreateCollection.setVisibility(View.VISIBLE);
                                collapseCollectionList();
                                //hide soft keyboard after adding new collection
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(selectedCollectionTextView.getWindowToken(), 0);
                            }

                            // The selection is then synced with the collection mCollectable
                            // already reports, through setSelectedCollection. When both exist,
                            // that collection's title is copied onto the selected collection and
                            // the label.
                            Collection collection = mCollectable.getCollection();
                            setSelectedCollection(collection);
                            collectableEditCollectionAdapter.notifyDataSetChanged();
                            if (collection != null && selectedCollection != null) {
                                selectedCollection.title = collection.title;
                                selectedCollectionTextView.setText(collection.title);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "We successfully created a collection");
                        }
                    });
                }
                else {
                    AlertUtil.showAlert(context, getString(R.string.general_error), getString(R.string.default_collection_name_error));
                }
            }
        });

		collectionList.setOnItemClickListener(collectableEditCollectionAdapter);
        // On press, the list asks its parents not to intercept touches, so the ListView inside the
        // ScrollView can scroll by itself. Release hands control back. The event is passed to the
        // list directly and always reported as consumed.
        collectionList.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
            });

        chooseCollectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				expandCollapseCollectionList();
			}
		});

        // Loads page 1, with up to 50 of the current user's ("me") collections. The default
        // collection is added first, retitled with the my_collections string, and becomes the
        // selection only if nothing was chosen before the response arrived.
        Api.getInstance().getCollectionList(this, "me", 1, 50, new Api.ApiCallback() {
            @Override
            public void onResultReturnDataWithSupp(JSONObject data, JSONObject supp) {
                collectableEditCollectionAdapter.initCollectionList();
                try {
                    JSONArray jsonArray = data.getJSONArray("collections");
                    JSONObject defaultCollection_json = data.getJSONObject("default_collection");
                    String defaultCollectionID = defaultCollection_json.getString("id");
                    Collection defaultCollection = (Collection) ApiManager.getInstance(CollectableEditActivity.this).getObjectForKey(defaultCollectionID);
                    if (selectedCollection == null) {
                        defaultCollection.title = getResources().getString(R.string.my_collections);
                        selectedCollection = defaultCollection;
                        collectableEditCollectionAdapter.selectedCollection = selectedCollection.id;
                    }
                    collectableEditCollectionAdapter.add(defaultCollection);
                    // A malformed entry is skipped on its own. A missing collections array or
                    // default_collection skips every entry, though the adapter is still refreshed
                    // below.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            String collectionID = jsonArray.getJSONObject(i).getString("id");
                            Collection aCollection = (Collection) ApiManager.getInstance(CollectableEditActivity.this).getObjectForKey(collectionID);
                            collectableEditCollectionAdapter.add(aCollection);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
                collectableEditCollectionAdapter.notifyDataSetChanged();

            }
        });
    }

	//init tag textview can click
	public void loadTag() {
		// These three lookups repeat loadInfoSection's, so the fields are set whichever of the two
		// runs first.
		titleText = (EditText) findViewById(R.id.collectableName);
		artistText = (EditText) findViewById(R.id.collectableArtist);
		yearText = (EditText) findViewById(R.id.collectableYear);
		inputTag = (EditText) findViewById(R.id.collectable_input_tag);

		// Click and focus both open AddTagActivity with the current tags. Keyboard and focus are
		// cleared before launching, so focusing the field again later fires onFocusChange anew.
		inputTag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(CollectableEditActivity.this, AddTagActivity.class);
				i.setType("MYTAG");

                // The tag list is rebuilt from the field text by splitting on commas. Example:
                // "vase, blue" gives ["vase", " blue"]; the spaces are only trimmed when
                // publishing. An empty field gives a list with one empty string.
                mCollectable.tags = new ArrayList<String>(Arrays.asList(inputTag.getText().toString().split(",")));
				i.putExtra("MYTAG", mCollectable.tags);
				Util.hideKeyboard(CollectableEditActivity.this);
				final android.view.View current = CollectableEditActivity.this.getCurrentFocus();
				if (current != null) {
					current.clearFocus();
				}

				startActivityForResult(i, MYTAG);

			}
		});

		// Same launch as the click handler, but it fires whenever the field gains focus, by any
		// route, not only by a tap.
		inputTag.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					Intent i = new Intent();
					i.setClass(CollectableEditActivity.this, AddTagActivity.class);
                    mCollectable.tags = new ArrayList<String>(Arrays.asList(inputTag.getText().toString().split(",")));
					i.setType("MYTAG");
					i.putExtra("MYTAG", mCollectable.tags);
					Util.hideKeyboard(CollectableEditActivity.this);
					final android.view.View current = CollectableEditActivity.this.getCurrentFocus();
					if (current != null) {
						current.clearFocus();
					}
					startActivityForResult(i, MYTAG);
				}
			}
		});

	}

    /**
     * Reports the screen name each time the activity becomes visible. editMode is already decided
     * in onCreate by then, so the update and create names are told apart correctly.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (editMode)
            GoogleQA.getInstance().recordScreen("Collectable - Update");
        else
            GoogleQA.getInstance().recordScreen("Collectable - Create");


    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android does not allow window features to be
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_collectable_edit);

        /** Start Aviary Service */
		Intent newIntent = AviaryIntent.createCdsInitIntent(getBaseContext());
		// Starts the service built by AviaryIntent.createCdsInitIntent before the image editor can
		// be opened from actionEditImage.
		startService(newIntent);

		one_dp = Util.getOneDp(this);

		/** 1. init top photo view */
		loadTopPhotoView();
		/** 2. init basic info display */
		loadInfoSection();
		/** 3. init collection name edit view */
		loadCollectionList();
		/** 4. init tag name edit view */
		loadTag();
		/** 5. init story and audio editor */
		loadStorySection();
		/** 6. init add annotation section*/
		loadAnnotationSection();

        // Assigned after the section loaders have run. Code that reaches it before this point sees
        // null.
        selectedCollectionTextView = (TextView) findViewById(R.id.select_collection_text);

		AlphaStateButton backBtn = (AlphaStateButton) findViewById(R.id.close_create_collectable);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

        // Chooses the collectable. With no extras or no COLLECTABLE_ID, a new empty Collectable is
        // used. Otherwise the cached object for that id is used, and if the cache has none,
        // mCollectable stays null, initializeWithCollectable is skipped and editMode stays false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
			String collectableId = extras.getString("COLLECTABLE_ID");
			if (collectableId == null) {
				mCollectable = new Collectable();
				initializeWithCollectable();
			}
			else {
				mCollectable = (Collectable) ApiManager.getInstance(this).getObjectForKey(collectableId);
				if (mCollectable != null) {
					initializeWithCollectable();
				}
			}

		}
		else {
			mCollectable = new Collectable();
			initializeWithCollectable();
		}

		// Returning false lets the scroll view still handle the touch after the keyboard is
		// hidden.
		collectableScrollView.setOnTouchListener(new ScrollView.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				Util.hideKeyboard(CollectableEditActivity.this);
				return false;
			}
		});

		if (editMode)
			GoogleQA.getInstance().recordScreen("Collectable - Update");
	}

	private void loadTopPhotoView() {
		collectableImageView = (CoboDrawee) findViewById(R.id.collectable_image);
        // reloadPicture runs on every global layout pass of the image view, not just once. Each
        // pass decodes tempPhoto's file again when one is set.
        collectableImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                reloadPicture();
            }
        });
    }

	private void loadInfoSection() {
		titleText = (EditText) findViewById(R.id.collectableName);
		artistText = (EditText) findViewById(R.id.collectableArtist);
		yearText = (EditText) findViewById(R.id.collectableYear);

		// Pressing Done, or any focus change on the title, reapplies the white underline span to
		// the current text. Returning false leaves the editor action to its default handling.
		titleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					underlineTextView(titleText);
				}
				return false;
			}
		});
		titleText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				underlineTextView(titleText);
			}
		});
	}

    private void loadAnnotationSection(){
        // Tapping the photo and tapping the add-annotation button both open AnnotationActivity
        // with tempPhoto as a Parcelable, and the result returns under ANNOTATION. Without a
        // photo, only a warning is logged.
        collectableImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempPhoto == null) {
                    Log.w(TAG, "Photo Object null");
                } else {
                    Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), AnnotationActivity.class);
                    i.putExtra("PHOTO_OBJECT", (Parcelable) tempPhoto);
                    startActivityForResult(i, ANNOTATION);
                }
            }
        });

        addAnnotationBtn=(Button)findViewById(R.id.addAnnotationBtn);
        addAnnotationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempPhoto == null) {
                    Log.w(TAG, "Photo Object null");
                } else {
                    Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), AnnotationActivity.class);
                    i.putExtra("PHOTO_OBJECT", (Parcelable) tempPhoto);
                    startActivityForResult(i, ANNOTATION);
                }
            }
        });
    }

    /**
     * Sets the mode from what is present. A local tempPhoto means creating with that file. A
     * collectable with a server photo means editing, and the form is filled from it. Otherwise it
     * is creating, and the camera opens straight away.
     */
    private void initializeWithCollectable() {
		// start editing mode ?
		if (tempPhoto != null) {
            editMode = false;
            Bitmap pictureBitmap = BitmapFactory.decodeFile(tempPhoto.imageFilename);
			collectableImageView.setImageBitmap(pictureBitmap);
		}
		else if (mCollectable.getPhoto() != null) {
            editMode = true;
            // Shows the server image at half-screen size while a local file copy is prepared
            // below.
            collectableImageView.setResizeImageURLWithScreenOption(mCollectable.getTargetImageURL(),CoboDrawee.SIZE_HALF_SCREEN);
            titleText.setText(mCollectable.title);
			underlineTextView(titleText);
			artistText.setText(mCollectable.getCreator());
			yearText.setText(mCollectable.getYear());
            storyText.setText(mCollectable.story);
			updateStorySection();
            // Joins the tags with commas and no spaces. Example: ["vase", "blue"] becomes
            // "vase,blue".
            String tmpString="";
            int i;
            for(i=0;i<mCollectable.tags.size();i++){
                tmpString+=mCollectable.tags.get(i);
                if(i!=mCollectable.tags.size()-1){
                    tmpString+=",";
                }
            }
            inputTag.setLineSpacing(0, 2);
            SpannableString content = new SpannableString(tmpString);
            int indexCount=0;
            Random generator = new Random();
            for(i=0;i<mCollectable.tags.size();i++)
            {
                String s=mCollectable.tags.get(i);

                // Each tag gets an underline span in a random colour, covering its own character
                // range. The span object receives that range and is attached over the whole
                // string. For "vase,blue", indexCount goes from 0 to 5, so the ranges are 0 to 4
                // and 5 to 9.
                content.setSpan(new CustomizedUnderlineSpan(Color.rgb(generator.nextInt(255), generator.nextInt(255), generator.nextInt(255)), indexCount, indexCount + s.length(), 3, 6), 0, tmpString.length(), 0);
                indexCount+=s.length()+1;

            }

            inputTag.setText(content);

			// tempPhoto takes the collectable's photo, with imageFilename pointed at a new local
			// file from CameraActivity.getOutputMediaFile. downloadFromUrl fills that file, so the
			// editor, the annotation screen and reloadPicture can work on a local copy.
			tempPhoto = mCollectable.getPhoto();
			tempPhoto.imageFilename = CameraActivity.getOutputMediaFile(1,this).getPath();
			downloadFromUrl(tempPhoto.url, new File(tempPhoto.imageFilename));
			// Server annotations are copied field by field into a new localAnnotations list, each
			// starting in state "noChange". A later ANNOTATION result replaces this list.
			tempPhoto.localAnnotations = new ArrayList<Annotation>();
			if (tempPhoto.annotations != null) {
				for (i=0; i<tempPhoto.annotations.size();i++) {
					Annotation aAnnotation = tempPhoto.annotations.get(i);
					Annotation newTmpAnnotation = new Annotation();
					newTmpAnnotation.id = aAnnotation.id;
					newTmpAnnotation.sessionId = aAnnotation.sessionId;
					newTmpAnnotation.audioFileName = aAnnotation.audioFileName;
					newTmpAnnotation.audioURL = aAnnotation.audioURL;
					newTmpAnnotation.content = aAnnotation.content;
					newTmpAnnotation.annotationType = aAnnotation.annotationType;
					newTmpAnnotation.x = aAnnotation.x;
					newTmpAnnotation.y = aAnnotation.y;
					newTmpAnnotation.state = "noChange";
					tempPhoto.localAnnotations.add(newTmpAnnotation);
				}
			}

			// Download the image
			final ImageRequest imageRequest = ImageRequest.fromUri(mCollectable.getTargetImageURL());
			// Fetches the decoded server image through the image pipeline, separately from the
			// file download above. On success, a copy becomes tempPhotoImage. The data source is
			// closed on both success and failure, and the callbacks run on the executor from
			// VolleySingleton.
			final DataSource<CloseableReference<CloseableImage>> dataSource = ImagePipelineFactory.getInstance()
					.getImagePipeline().fetchDecodedImage(imageRequest, getBaseContext());
			dataSource.subscribe(new BaseBitmapDataSubscriber() {

				@Override
				protected void onNewResultImpl(@Nullable Bitmap bitmap) {
					// The copy is made before the data source is closed, because the pipeline may
					// release its bitmap once the source closes.
					tempPhotoImage = Bitmap.createBitmap(bitmap);
					dataSource.close();
				}

				@Override
				protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> failedDataSource) {
					dataSource.close();
				}
			}, VolleySingleton.getInstance(this).getExecutor());

		}
		else {
            // With no photo at all, the camera opens immediately. If it is cancelled and tempPhoto
            // is still null, onActivityResult finishes this screen.
            editMode = false;
			actionRetakePicture(null);
		}
	}

	/**
	 * Clears the collectable's photo ids, photos and the draft bitmap, then closes the screen
	 * without publishing anything.
	 */
	public void actionRemoveImage(View view) {
		mCollectable.photoIds = new ArrayList<String>();
		mCollectable.photos = new ArrayList<Photo>();
		tempPhotoImage = null;
        Log.w("ACTION_REMOVE_IMAGE", "removing image");
		finish();
	}

	public void actionRetakePicture(View view) {
		// The result comes back under RETAKE_PICTURE, with the chosen path in the
		// SELECTED_IMAGE_PATH extra.
		Intent i = new Intent(this, CameraActivity.class);
		startActivityForResult(i, RETAKE_PICTURE);
	}

	/**
	 * Edit mode sends the change at once through publishCollectableToServer. Create mode builds
	 * the same kind of body, hands it to UploadManager and navigates away without waiting for the
	 * upload.
	 */
	public void actionPublishCollectable(View view) {
        if(editMode){
            publishCollectableToServer();
        }else {
            GoogleQA.getInstance().recordScreen("Confirm Create Collectible");
            JSONObject obj = new JSONObject();
            try {

                    // The title is sent only when non-empty. Creator, year and description are
                    // always sent, possibly as empty strings. Privacy is always 0.
                    if(titleText.getText().length() > 0) obj.put("title", titleText.getText().toString());
                    obj.put("creator", artistText.getText().toString());
                    obj.put("year", yearText.getText().toString());
                    obj.put("description", storyText.getText().toString());
                    obj.put("privacy", 0);

                    JSONArray tags = new JSONArray();
                    // Each tag is trimmed, so " blue" from the comma split goes out as "blue". A
                    // null tag list sends an empty array.
                    for (int i = 0; mCollectable.tags!=null && i < mCollectable.tags.size(); i++) {
                        tags.put(mCollectable.tags.get(i).trim());
                    }
                    obj.put("tags", tags);

                    if (selectedCollection != null) {
                        JSONArray collections = new JSONArray();
                        collections.put(selectedCollection.id);
                        obj.put("collections", collections);
                    }

            	JSONArray annotationJsons;
            	// editMode is false inside this branch, so the annotations come from
            	// getAnnotationCommands.
            	if (editMode) {
            		annotationJsons = tempPhoto.getAnnotationCommandsChanged();
				}
                else {
                	annotationJsons = tempPhoto.getAnnotationCommands();
				}

                obj.put("annotations", annotationJsons);


                    // Photo bytes are included only when the camera or editor produced a new
                    // image. In create mode, tempPhotoImage is the bitmap reloadPicture last
                    // displayed.
                    if (photoChanged) {
                        obj.put("photodata", Util.encodeBitmapToBase64(tempPhotoImage));
                    }

                    // A new recording is read whole into memory and Base64-encoded into the body.
                    if (mAudioFileName != null && mAudioFileName.length() > 0) {
                        obj.put("audiodata", Base64.encodeToString(Util.convertFileToByteArray(new File(mAudioFileName)), Base64.DEFAULT));
                    }

                // UploadManager takes the finished body, and this activity does not wait for any
                // result from it.
                UploadManager.getInstance().addUpload(obj);

                HomeTabbedActivity homeTabbedActivity = HomeTabbedActivity.getInstance();
                // If the home activity is gone, it is started in a fresh task opened on the
                // newsfeed. FLAG_ACTIVITY_CLEAR_TASK together with FLAG_ACTIVITY_NEW_TASK drops
                // the existing back stack.
                if (homeTabbedActivity == null || homeTabbedActivity.isDestroyed()) {
                    // Open HomeTabbedActivity with newsfeed
                    Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), HomeTabbedActivity.class);
                    i.putExtra("GOTO", "newsfeed");
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    // With a live home activity, edit mode only sets RESULT_OK. Create mode
                    // switches to the first tab, first starting the home activity with GOTO
                    // newsfeed when it is not running.
                    if (editMode) {
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                    }
                    else
                    if (HomeTabbedActivity.getInstance().isRunning())
                        homeTabbedActivity.actionFirstTab(null);
                    else {
                        //Switch to HomeTabbedActivity
                        Intent i = new Intent(context, HomeTabbedActivity.class);
                        i.putExtra("GOTO", "newsfeed");
                        context.startActivity(i);
                        // and then set it as active tab
                        homeTabbedActivity.actionFirstTab(null);
                    }
                }
                finish();
            } catch (Exception e) {
                // Any exception while building or queuing the body shows an alert with its
                // message, and the screen stays open with the draft intact.
                e.printStackTrace();
                AlertUtil.showAlert(this, getString(R.string.error_publishing_collectable), e.getMessage());
            }
        }
	}

	/**
	 * Opens the annotation screen on the current photo, or the camera when there is no photo yet.
	 */
	public void actionFullScreen(View view) {
		if (tempPhoto != null) {
            Intent i = new Intent(this, AnnotationActivity.class);
            i.putExtra("PHOTO_OBJECT", (Parcelable) tempPhoto);
            startActivityForResult(i, ANNOTATION);
		}
		else {
			actionRetakePicture(view);
		}
	}

	public void actionEditImage(View view) {
		if (tempPhoto == null) {
			actionRetakePicture(view);
		}
		else {
			// The editor reads and overwrites the same local file as a JPEG at quality 100, with
			// output size MegaPixels.Mp5. onActivityResult then decodes it again through
			// reloadPicture.
			Intent newIntent = new AviaryIntent.Builder(this).setData(Uri.parse(tempPhoto.imageFilename))
					.withOutput(Uri.parse(tempPhoto.imageFilename))
					.withOutputFormat(Bitmap.CompressFormat.JPEG)
					.withOutputSize(MegaPixels.Mp5)
					.withOutputQuality(100)
					.build();
			startActivityForResult(newIntent, AVIARY_PICTURE);
		}
	}

	/**
	 * Rebuilds the tag field from mCollectable.tags after the tag picker returns. It uses the same
	 * comma join and span ranges as initializeWithCollectable, but each colour comes from
	 * Util.getTagColor(tag) instead of a random value.
	 */
	private void loadTagDisplay(){
        String tmpString="";
        int i;
        for(i=0;i<mCollectable.tags.size();i++){
            tmpString+=mCollectable.tags.get(i);
            if(i!=mCollectable.tags.size()-1){
                tmpString+=",";
            }
        }
        inputTag.setLineSpacing(0, 2);
        SpannableString content = new SpannableString(tmpString);
        int indexCount=0;

        for(i=0;i<mCollectable.tags.size();i++)
        {
            String s=mCollectable.tags.get(i);

			content.setSpan(new CustomizedUnderlineSpan(Util.getTagColor(s), indexCount,indexCount+s.length(),3,4),0,tmpString.length(),0);
            indexCount+=s.length()+1;

		}

        inputTag.setText(content);

    }

	/**
	 * Replaces the text with a SpannableString that carries one white CustomizedUnderlineSpan over
	 * its whole length, and sets a line-spacing multiplier of 2.
	 */
	private void underlineTextView(TextView v) {
		v.setLineSpacing(0, 2);
		SpannableString content = new SpannableString(v.getText());
		content.setSpan(new CustomizedUnderlineSpan(getResources().getColor(R.color.white), 0, v.getText().length(), 3, 4), 0, v.getText().length(), 0);
		v.setText(content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on every result, before the result code is checked. It only acts in create mode,
        // and only once, guarded by a preference flag.
        showTutorial();
		if (resultCode == RESULT_OK) {
            // The tag picker returns the full list under MYTAG, which replaces mCollectable.tags
            // before the field is redrawn.
            if(requestCode==MYTAG) {
                Bundle extra=data.getExtras();
                mCollectable.tags=extra.getStringArrayList("MYTAG");
                loadTagDisplay();
            }
			// A camera result replaces tempPhoto with a new Photo for the returned path and marks
			// the photo as changed, so the next publish sends photodata.
			if (requestCode == RETAKE_PICTURE) {
                GoogleQA.getInstance().recordScreen("Collectable - Create");

				photoChanged = true;
				String selectedImagePath = data.getStringExtra("SELECTED_IMAGE_PATH");
				tempPhoto = new Photo(selectedImagePath);
				Bundle extra = data.getExtras();
				if (extra != null) {
					extra.getBoolean("bitmap-changed");
					// The picture is reloaded only when the result carries extras.
					reloadPicture();
				}
			}
			else if (requestCode == AVIARY_PICTURE) {
				photoChanged = true;
				Bundle extra = data.getExtras();
				if (extra != null) {
					extra.getBoolean("bitmap-changed");
					reloadPicture();
				}
			}
			else if (requestCode == ANNOTATION) {
				// The annotation screen returns the current annotations under ANNOTATIONS and the
				// removed ones under DANNOTATIONS. Both lists on tempPhoto are replaced, and a
				// missing array leaves the matching list empty.
				Parcelable[] annotationsArray = data.getParcelableArrayExtra("ANNOTATIONS");
                Parcelable[] deletedAnnoationsArray = data.getParcelableArrayExtra("DANNOTATIONS");
				tempPhoto.localAnnotations = new ArrayList<Annotation>();
				if (annotationsArray != null) {
					for (int i=0;i<annotationsArray.length;i++) {
						Annotation aAnnotation =(Annotation) annotationsArray[i];
						tempPhoto.localAnnotations.add(aAnnotation);
						Log.w(TAG, aAnnotation.annotationTypeString() + " " + aAnnotation.content + " " + aAnnotation.audioFileName);
					}
				}

                tempPhoto.deletedAnnotations = new ArrayList<Annotation>();
                if (deletedAnnoationsArray != null) {
                    for (int i=0;i<deletedAnnoationsArray.length;i++) {
                        Annotation aDeletedAnnotation =(Annotation) deletedAnnoationsArray[i];
                        tempPhoto.deletedAnnotations.add(aDeletedAnnotation);
                        Log.w(TAG, aDeletedAnnotation.annotationTypeString() + " " + aDeletedAnnotation.content + " " + aDeletedAnnotation.audioFileName);
                    }
                }
			}
		}
		else if (resultCode == RESULT_CANCELED) {
			if (requestCode == 1079) {
				finish();
			}

			// Cancelling the camera closes this screen only when there is still no photo.
			// Cancelling a retake keeps the existing photo.
			if (requestCode == RETAKE_PICTURE) {
				if (tempPhoto == null) {
                    Log.w("Collectable Act Result", "picture path null, cancelled");
					finish();
				}
			}
		}

	}

    /**
     * Shows tempPhoto's file after applying any EXIF rotation. The rotated image is written back
     * over the file. Bitmap.compress writes no EXIF orientation, so on later layout passes the
     * file reads as normal and is not rotated again.
     */
    public void reloadPicture() {
		if (tempPhoto != null && tempPhoto.imageFilename != null && !tempPhoto.imageFilename.equals("")) {
			int orientation = 0;
			try {
				ExifInterface exif = new ExifInterface(tempPhoto.imageFilename);
				// If reading EXIF throws IOException, orientation stays 0.
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch (IOException e) {
				e.printStackTrace();
			}

			int rot = Util.exifOrientationToDegrees(orientation);

			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(tempPhoto.imageFilename, bounds);

			bounds.inJustDecodeBounds = false;
			bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap pictureBitmap = Util.getInstance().decodeFile(tempPhoto.imageFilename);

			if (rot != 0) {
				Matrix mtx = new Matrix();
				mtx.preRotate(rot);

				// write the rotated image back to the photo file
				FileOutputStream out = null;
				try {
					// createBitmap with the rotation matrix produces the rotated copy, and the
					// final true enables filtering. If this or the file write fails, pictureBitmap
					// stays unrotated and is still displayed.
					Bitmap rotatedBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), mtx, true);
					out = new FileOutputStream(tempPhoto.imageFilename);
					rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					pictureBitmap = rotatedBitmap;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				collectableImageView.setImageBitmap(pictureBitmap);
			}

			// tempPhotoImage is set to the bitmap just shown, so publishing sends the rotated
			// version.
			collectableImageView.setImageBitmap(pictureBitmap);
			tempPhotoImage = pictureBitmap;
		}
	}

	/**
	 * Resolves a content Uri to a file path through MediaStore's DATA column. When the resolver
	 * returns no cursor, the Uri's own path is used. A null Uri gives null.
	 */
	public String getPath(Uri uri) {
		String path = null;
		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				cursor.close();
			}
			else {
				path = uri.getPath();
			}
		}
		return path;
	}

	/**
	 * Builds the publish body, including should_remove_audio_story, and sends it directly: a PUT
	 * to /collectable/<id> in edit mode, a POST to /collectable otherwise. The uploading flag and
	 * the loading screen block a second submit until an error arrives.
	 */
	private void publishCollectableToServer() {
		if (uploading) return;

		// Without a photo, nothing is sent and the user is asked to take one.
		if (tempPhoto == null) {
			AlertUtil.showAlert(this, getString(R.string.no_image), getString(R.string.please_take_an_image));
		}
		else {
			JSONObject obj = new JSONObject();
			try {

				// Same field rules as actionPublishCollectable: the title only when non-empty, the
				// other text fields always, and privacy 0.
				if(titleText.getText().length() > 0) obj.put("title", titleText.getText().toString());
				obj.put("creator", artistText.getText().toString());
				obj.put("year", yearText.getText().toString());
				obj.put("description", storyText.getText().toString());
				obj.put("privacy", 0);

				JSONArray tags = new JSONArray();
                for (int i = 0; mCollectable.tags!=null && i < mCollectable.tags.size(); i++) {
					tags.put(mCollectable.tags.get(i).trim());
				}
				obj.put("tags", tags);

				if (selectedCollection != null) {
					JSONArray collections = new JSONArray();
					collections.put(selectedCollection.id);
					obj.put("collections", collections);
				}

            	JSONArray annotationJsons;
            	if (editMode) {
            		annotationJsons = tempPhoto.getAnnotationCommandsChanged();
				}
                else {
                	annotationJsons = tempPhoto.getAnnotationCommands();
				}

                obj.put("annotations", annotationJsons);

				if (photoChanged) {
					obj.put("photodata", Util.encodeBitmapToBase64(tempPhotoImage));
				}

				// Flags a server audio story deleted in this session. A new recording made in the
				// same session is still sent as audiodata below.
				if (mRemovedAudio) {
					obj.put("should_remove_audio_story", true);
				}

				if (mAudioFileName != null && mAudioFileName.length() > 0) {
					obj.put("audiodata", Base64.encodeToString(Util.convertFileToByteArray(new File(mAudioFileName)), Base64.DEFAULT));
				}
			} catch (Exception e) {
				// A failure while building the body shows an alert and returns before uploading is
				// set, so the user can try again.
				e.printStackTrace();
				AlertUtil.showAlert(this, getString(R.string.error_publishing_collectable), e.getMessage());
				return;
			}
			
			if (uploading)
				return;
			uploading = true;

			// Example: in edit mode with id 42, the URL is SERVER_URL + "/collectable/42".
			// Otherwise it is SERVER_URL + "/collectable".
			String url = CoboApp.SERVER_URL + "/collectable" + (editMode ? "/" + mCollectable.id : "");
			LoadingScreen.getInstance(this).show(this);
			ApiRequest apiRequest = new ApiRequest(editMode ? Request.Method.PUT : Request.Method.POST, url, obj,
					new Response.Listener<ApiResponse>() {
						@Override
						public void onResponse(final ApiResponse response) {
							// The response is handed to ApiManager, and holdDataObjects runs as
							// its completion. Only then does the screen close the loading screen,
							// navigate, refresh the home collectable view and finish.
							ApiManager.getInstance(CollectableEditActivity.this).processResponseData(response, new ApiManager.CompletionHandler() {
								public void holdDataObjects() {
									LoadingScreen.getInstance(null).close();
									Log.w("COLLECTABLE", "response = " + response.getRawResponse());
                                    HomeTabbedActivity homeTabbedActivity = HomeTabbedActivity.getInstance();
                                    if (homeTabbedActivity == null || homeTabbedActivity.isDestroyed()) {
                                        // Open HomeTabbedActivity with newsfeed
                                        Intent i = new Intent(CoboApp.getInstance().getApplicationContext(), HomeTabbedActivity.class);
                                        i.putExtra("GOTO", "newsfeed");
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                    } else {
                                        // Edit mode returns RESULT_OK to the caller. Create mode
                                        // switches the existing home activity to its first tab.
                                        if (editMode){

                                            Intent returnIntent = new Intent();
                                            setResult(RESULT_OK,returnIntent);

                                        }else
                                            homeTabbedActivity.actionFirstTab(null);
                                    }
                                    HomeTabbedActivity.refreshCollectable();
									finish();
								}
							});
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure, the loading screen closes and uploading is reset so the user can
					// submit again. Util.volleyError reports the error.
					LoadingScreen.getInstance(CollectableEditActivity.this).close();
					uploading = false;
					Util.volleyError(error, CollectableEditActivity.this);
				}
			});
			ApiManager.getInstance(this).addToRequestQueue(apiRequest);
		}
	}

    /**
     * Releases both audio players: the one in the recorder panel and the one in the story row.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        audioView.destroyPlayer();
        storyAudioPlayButton.destroyPlayer();
    }

    /**
     * Hides the keyboard and clears focus each time the screen resumes, so no field, the tag field
     * included, is left focused on return from another screen.
     */
    @Override
    protected void onResume() {
		Util.hideKeyboard(this);
		final android.view.View current = this.getCurrentFocus();
		if (current != null) {
			current.clearFocus();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Stores the collection, marks its id as selected in the adapter and shows its title. Any
	 * exception is swallowed. With a null collection, the field has already been set to null when
	 * the id access fails, and the adapter and label keep their old values.
	 */
	public void setSelectedCollection(Collection aCollection) {
        try {
            this.selectedCollection = aCollection;
            collectableEditCollectionAdapter.selectedCollection = this.selectedCollection.id;
            if (selectedCollectionTextView != null ) {selectedCollectionTextView.setText(aCollection.title);}
            else {Log.w(TAG,"selectedCollectionTextView==null");}
        }
        catch (Exception e) {

        }
	}

    public Collection getSelectedCollection() {
        return selectedCollection;
    }

    /**
     * Toggles the collection list. Any status other than the two constants is only logged.
     */
    public void expandCollapseCollectionList() {
        if (collectionListStatus == COLLECTION_LIST_CLOSE) {
            expandCollectionList();
        } else if (collectionListStatus == COLLECTION_LIST_OPEN) {
            collapseCollectionList();
        } else {
            Log.w(TAG, "UNKNOWN collectionListStatus:" + collectionListStatus);
        }
    }

    /**
     * Shows the list and the add-collection area, hides the arrow, clears the label background,
     * and scrolls the page to the bottom.
     */
    public void expandCollectionList() {
        if (collectionListStatus != COLLECTION_LIST_OPEN) {
            collectionCollapseListviewIndicator.setRotation(180);
            collectionCollapseListviewIndicator.setVisibility(View.GONE);
            selectedCollectionTextView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            collectionList.setVisibility(View.VISIBLE);
            colletionAddMain.setVisibility(View.VISIBLE);
            collectableEditCollectionAdapter.notifyDataSetChanged();

            // The scroll is posted so it runs after the newly visible views are laid out.
            // Scrolling at once would use the old content height.
            collectableScrollView.post(new Runnable() {
                @Override
                public void run() {
                    collectableScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
            collectionListStatus = COLLECTION_LIST_OPEN;
        }
    }

    /**
     * Reverses expandCollectionList. Both methods do nothing when the list is already in the
     * target state.
     */
    public void collapseCollectionList() {
        if (collectionListStatus != COLLECTION_LIST_CLOSE) {
            collectionCollapseListviewIndicator.setRotation(0);
            selectedCollectionTextView.setBackgroundResource(R.drawable.normal_grey_button);
            collectionCollapseListviewIndicator.setVisibility(View.VISIBLE);
            collectionList.setVisibility(View.GONE);
            colletionAddMain.setVisibility(View.GONE);
            collectionListStatus = COLLECTION_LIST_CLOSE;
        }
    }

    /**
     * The server image is saved as a full-quality JPEG to the local file. The file is written on
     * the UI thread, and the loading screen closes whether or not the download and the write
     * succeed.
     */
    private void downloadFromUrl(String imageURL, final File file){
        LoadingScreen.getInstance(this).show(this);
        // The loading screen shown above closes in each outcome: after the file write, when the
        // write throws IOException, and when the fetch fails.
        Util.getInstance().getBitmapByUrl(this, imageURL, new CoboDrawee.CallBack(){
            @Override
            public void onSuccess(final Bitmap bitmap){
                // The copy is what gets written to the file, on the UI thread.
                final Bitmap mbitmap=Bitmap.createBitmap(bitmap);
                CollectableEditActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OutputStream fOut = new FileOutputStream(file);
                            mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.flush();
                            fOut.close();
                            LoadingScreen.getInstance(null).close();
                        }catch (IOException e) {
                            LoadingScreen.getInstance(null).close();
                            Log.e(TAG,e.getMessage());
                        }

                    }
                });

            }

            @Override
            public void onFail() {
                LoadingScreen.getInstance(null).close();
            }
        });

    }

    /**
     * Builds a new OK/Cancel confirm menu on every tap of the delete button. OK deletes a local
     * recording's file and releases its players. With no local recording, it instead flags the
     * server audio story for removal. Cancel and any other item do nothing.
     */
    private void loadcollectableAudioConfirmDeleteMenu(){
        onExhibitionAudioConfirmDeleteMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {

            public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                // Deleting a local recording does not set mRemovedAudio, so any server audio story
                // shows again in updateStorySection afterwards.
                if (selection.getId() == R.id.menu_collectable_confirm_delete_ok) {
                    storyAudioPlayButton.destroyPlayer();
                    if (mAudioFileName != null) {
                        File file = new File(mAudioFileName);
                        file.delete();
                        mAudioFileName = null;
                        audioView.destroyPlayer();
                    } else {
                        if (mCollectable.audioStory != null) {
                            mRemovedAudio = true;
                        }
                    }
                    updateStorySection();
                } else if (selection.getId() == R.id.menu_collectable_confirm_delete_cancel) {

                } else {
                    //Ignore here
                }
            }
        };

        collectableAudioConfirmDeleteMenu = new CoboConfirmMenu(this, onExhibitionAudioConfirmDeleteMenuItemSelectedListener, getLayoutInflater());
        collectableAudioConfirmDeleteMenu.setHideOnSelect(true);
        collectableAudioConfirmDeleteMenu.setItemsPerLineInPortraitOrientation(1);
        collectableAudioConfirmDeleteMenu.setItemsPerLineInLandscapeOrientation(1);

        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();
        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.ok));
        cmi.setId(R.id.menu_collectable_confirm_delete_ok);
        menuItems.add(cmi);

        cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.cancel));
        cmi.setId(R.id.menu_collectable_confirm_delete_cancel);
        menuItems.add(cmi);

        if (!collectableAudioConfirmDeleteMenu.isShowing()) {
            try {
                collectableAudioConfirmDeleteMenu.setMenuTitle(getString(R.string.are_you_sure_to_delete));
                collectableAudioConfirmDeleteMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Error");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }

    /**
     * Toggles the menu: a call while it is showing hides it. It is anchored to titleText.
     */
    private void showcollectableAudioConfirmDeleteMenu() {
        if (collectableAudioConfirmDeleteMenu != null) {
            if (collectableAudioConfirmDeleteMenu.isShowing()) {
                collectableAudioConfirmDeleteMenu.hide();
            } else {
                collectableAudioConfirmDeleteMenu.show(titleText);
            }
        }
    }

    /**
     * Discarding a new collectable reopens the camera instead of leaving. The result returns under
     * RETAKE_PICTURE, as with actionRetakePicture.
     */
    public void realBack(){
        Intent i = new Intent(this, CameraActivity.class);
        startActivityForResult(i, RETAKE_PICTURE);
    }

    /**
     * Toggles popUpMenu, anchored to the navigation_bar view. The window, decor view and root view
     * checks only gate the show call.
     */
    private void showConfirmMenu() {
        if (popUpMenu != null) {
            if (popUpMenu.isShowing()) {
                popUpMenu.hide();
            } else {
                Window window = this.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        View rootView = decorView.getRootView();
                        if (rootView != null)
                            popUpMenu.show(findViewById(R.id.navigation_bar));
                    }
                }
            }
        }
    }

    /**
     * Fills popUpMenu with OK (id 1234) and Cancel (id 2234) under the leave_collectable title.
     * popUpMenu must already be assigned, as it is in onBackPressed.
     */
    private void loadYesNoMenu(){
        ArrayList<CoboMenuTxtItem> menuItems = new ArrayList<CoboMenuTxtItem>();
        CoboMenuTxtItem cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.ok));
        cmi.setId(1234);
        menuItems.add(cmi);

        cmi = new CoboMenuTxtItem();
        cmi.setCaption(getString(R.string.cancel));
        cmi.setId(2234);
        menuItems.add(cmi);

        if (!popUpMenu.isShowing()) {
            try {
                popUpMenu.setMenuTitle(getString(R.string.leave_collectable));
                popUpMenu.setMenuItems(menuItems);
            } catch (Exception e) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }
    /**
     * In edit mode, back leaves directly. While creating, any previous menu is hidden and replaced
     * by a new one, which is filled and shown. Only OK (1234) acts, recording a Discard event and
     * reopening the camera through realBack; any other selection, Cancel included, does nothing.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            super.onBackPressed();
        }else{
            CoboConfirmMenu.OnMenuItemSelectedListener onMenuItemSelectedListener = new CoboConfirmMenu.OnMenuItemSelectedListener() {
                @Override
                public void MenuItemSelectedEvent(CoboMenuTxtItem selection) {
                    if (selection.getId() == 1234){
                        GoogleQA.getInstance().recordEvent("Upload Collectable", "upload", "Discard");
                        realBack();
                    }else if (selection.getId() == R.id.menu_edit_collectable_cancel){
                        //Do nothing
                    }
                }
            };
            if (popUpMenu != null) {
                popUpMenu.hide();
                popUpMenu = null;
            }
            popUpMenu = new CoboConfirmMenu(this, onMenuItemSelectedListener, getLayoutInflater());
            popUpMenu.setHideOnSelect(true);
            popUpMenu.setItemsPerLineInPortraitOrientation(1);
            popUpMenu.setItemsPerLineInLandscapeOrientation(1);
            loadYesNoMenu();
            showConfirmMenu();
        }
    }

    /**
     * Create mode only, and only once: the CollectableEditTutorial flag is read, and when it is
     * false it is written as true. After 500 ms the screen behind is blurred, and when the blur
     * completes the tutorial page opens.
     */
    public void showTutorial() {
        if (!editMode) {
            SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
            boolean isShowTutorial = mPrefs.getBoolean("CollectableEditTutorial", false);
            if (isShowTutorial == false) {
                // The flag is saved with commit before the delayed show, so the tutorial is not
                // offered again even if the activity goes away during the delay.
                mPrefs.edit().putBoolean("CollectableEditTutorial", true).commit();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    public void run() {
                        BlurBehind.getInstance().execute((Activity) CollectableEditActivity.this.context, new OnBlurCompleteListener() {

                            @Override
                            public void onBlurComplete() {
                                AppFlowController.openCreateCollectibleTutorialPage((Activity) context);
                            }
                        });
                    }
                }, 500);
            }
        }
    }
}
