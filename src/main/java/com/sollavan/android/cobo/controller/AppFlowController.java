package com.sollavan.android.cobo.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sollavan.android.cobo.activity.CollectableViewActivity;
import com.sollavan.android.cobo.activity.DossiersFilterActivity;
import com.sollavan.android.cobo.activity.ExhibitionCreateActivity;
import com.sollavan.android.cobo.activity.ExhibitionListActivity;
import com.sollavan.android.cobo.activity.ExhibitionViewActivity;
import com.sollavan.android.cobo.activity.InAppBrowserActivity;
import com.sollavan.android.cobo.activity.ProfileActivity;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.neioo.IBeaconOnOffActivity;
import com.sollavan.android.cobo.tutorial.AnnotationTutorialActivity;
import com.sollavan.android.cobo.tutorial.CreateCollectibleTutorialActivity;
import com.sollavan.android.cobo.tutorial.CreateExhibitionTutorialActivity;
import com.sollavan.android.cobo.tutorial.DossierTutorialActivity;

/**
 * Opens the app's screens, each with the extras its onCreate reads.
 */
public class AppFlowController {

    /**
     * Any user, the current one included, opens in ProfileActivity by id.
     */
    public static void openProfilePage(Activity activity, User user) {
        Intent i = new Intent(activity, ProfileActivity.class);
        i.putExtra("id", user.id);
        activity.startActivity(i);
    }

    public static void openInAppBrowserPage(Activity activity, String url) {
        Intent i = new Intent(activity, InAppBrowserActivity.class);
        i.putExtra("opened_url", url);
        activity.startActivity(i);
    }

    /**
     * A beacon campaign's web target opens in the same in-app browser.
     */
    public static void openIBeaconBrowserPage(Activity activity, String url) {
        openInAppBrowserPage(activity, url);
    }

    /**
     * No screen takes an image URL, so the clicked image opens in the in-app browser. The caller
     * may be on the web view's JavaScript thread; startActivity is safe from there.
     */
    public static void openWebViewImagePage(Context context, String imageUrl) {
        Intent i = new Intent(context, InAppBrowserActivity.class);
        i.putExtra("opened_url", imageUrl);
        context.startActivity(i);
    }

    public static void openCollectablePage(Activity activity, String id) {
        Intent i = new Intent(activity, CollectableViewActivity.class);
        i.putExtra("id", id);
        activity.startActivity(i);
    }

    public static void openExhibitionPage(Activity activity, String id) {
        Intent i = new Intent(activity, ExhibitionViewActivity.class);
        i.putExtra("id", id);
        activity.startActivity(i);
    }

    public static void openExhibitionListPage(Activity activity) {
        activity.startActivity(new Intent(activity, ExhibitionListActivity.class));
    }

    /**
     * Without extras ExhibitionCreateActivity creates a new exhibition and loads no draft.
     */
    public static void openAddExhibitionPage(Activity activity) {
        activity.startActivity(new Intent(activity, ExhibitionCreateActivity.class));
    }

    /**
     * ExhibitionCreateActivity loads the draft whenever the EXHIBITION_DRAFT key is present, so
     * the key is put only when loadDraft is true.
     */
    public static void openAddExhibitionPage(Activity activity, boolean loadDraft,
                                             ExhibitionCreateActivity.ExhibitionMode mode) {
        Intent i = new Intent(activity, ExhibitionCreateActivity.class);
        if (loadDraft) {
            i.putExtra("EXHIBITION_DRAFT", true);
        }
        i.putExtra("EXHIBITION_MODE", mode);
        activity.startActivity(i);
    }

    public static void openDossiersFilterActivity(Activity activity) {
        activity.startActivity(new Intent(activity, DossiersFilterActivity.class));
    }

    public static void openDossierTutorialPage(Activity activity) {
        activity.startActivity(new Intent(activity, DossierTutorialActivity.class));
    }

    public static void openAnnotationTutorialPage(Activity activity) {
        activity.startActivity(new Intent(activity, AnnotationTutorialActivity.class));
    }

    public static void openCreateCollectibleTutorialPage(Activity activity) {
        activity.startActivity(new Intent(activity, CreateCollectibleTutorialActivity.class));
    }

    public static void openCreateExhibitionTutorialPage(Activity activity) {
        activity.startActivity(new Intent(activity, CreateExhibitionTutorialActivity.class));
    }

    /**
     * IBeaconOnOffActivity reads no extras, so the forced and the launch-time openings start the
     * same screen; HomeTabbedActivity decides which applies.
     */
    public static void openIBeaconOnOffPage(Activity activity) {
        activity.startActivity(new Intent(activity, IBeaconOnOffActivity.class));
    }

    public static void openIBeaconOnOffPageMustShow(Activity activity) {
        openIBeaconOnOffPage(activity);
    }
}
