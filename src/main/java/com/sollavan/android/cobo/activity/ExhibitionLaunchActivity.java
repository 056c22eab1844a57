/*
 * Lets the user publish an exhibition handed over in the intent extra "EXHIBITION_OBJECT", either
 * right away or at a date and time picked in a dialog. It also lets the user preview the
 * exhibition, or leave while saving or discarding the draft. Both launch paths write the
 * exhibition's startAt and then call publishExhibition, whose uploading flag lets only one publish
 * request run at a time. On success the stored draft is deleted, the home feed is refreshed and
 * the activity finishes with RESULT_OK. On error both launch buttons are enabled again and an
 * alert shows the message.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.ExhibitionController;
import com.sollavan.android.cobo.model.Exhibition;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Calendar;

public class ExhibitionLaunchActivity extends Activity{
    private static final String TAG = ExhibitionLaunchActivity.class.getName();
    /**
     * Read from the intent in onCreate. Each launch button overwrites its startAt, and the same
     * object is passed to preview and to the publish request.
     */
    private Exhibition mTargetExhibition;
    /**
     * Built once in onCreate. The publish callbacks dismiss it on success and re-enable its launch
     * button on error, whether or not it was the path used.
     */
    private Dialog mScheduleDialog;
    /**
     * True from the start of a publish request until either controller callback runs.
     * publishExhibition calls made meanwhile do nothing.
     */
    private boolean uploading = false;
    /**
     * Always this activity; the success callback uses it to delete the stored draft.
     */
    private Context context;
    private boolean isPublishClicked =false;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibition_launch);

        context = this;
        GoogleQA.getInstance().recordScreen("Exhibition - Launch");
        // get  exhibition object
        Intent intent = getIntent();
        if (intent == null) {
            Log.w(TAG, "intent==null");
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.w(TAG, "bundle==null");
            } else {
                // The cover image shown behind the page comes from the exhibition's
                // tempCoverImageURL.
                mTargetExhibition = (Exhibition) bundle.getParcelable("EXHIBITION_OBJECT");
                SimpleDraweeView bg =
                        (SimpleDraweeView) findViewById(R.id.launch_exhibition_background);
                bg.setImageURI(Uri.parse(mTargetExhibition.tempCoverImageURL));
            }
        }

        // set exhibition title
        TextView tv_exhibition_title = (TextView) findViewById(R.id.exhibition_title_textview);
        tv_exhibition_title.setText(mTargetExhibition.title);

        // set end at date
        Calendar cal = Calendar.getInstance();
        // The end date is one month from today, so for 15 March the text shows 15 April.
        cal.add(Calendar.MONTH, 1);
        SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
        // Only the stored value "en" takes the format branch; any other value, or none at all,
        // takes the token-replacing branch.
        String lang = mPrefs.getString("language","");
        if(lang.equals("en")){
            TextView tv = (TextView) findViewById(R.id.exhibition_end_at_textview);
            // In this branch the resource is a format string that receives the date as formatted
            // by Util.DateToString.
            tv.setText(String.format(
                    getString(R.string.your_exhibition_lasts_for_one_month_statement),
                    Util.DateToString(cal.getTime())));
        }else{
            TextView tv = (TextView) findViewById(R.id.exhibition_end_at_textview);
            // In this branch the resource carries $M and $d tokens that are replaced literally.
            // For an end date in April, get(MONTH) is 3, so $M becomes "4".
            String timeString = getString(R.string.your_exhibition_lasts_for_one_month_statement);
            // Calendar.MONTH is zero-based
            timeString = timeString.replace("$M",(cal.get(Calendar.MONTH) + 1)+"");
            timeString = timeString.replace("$d",cal.get(Calendar.DAY_OF_MONTH)+"");
            tv.setText(timeString);
        }





        AlphaStateButton cancelButton = (AlphaStateButton)
                findViewById(R.id.close_launch_exhibition);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // launch exhibition now
        final Button launchNowButton = (Button)
                findViewById(R.id.exhibiton_launch_button);
        launchNowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleQA.getInstance().recordScreen("Confirm Launch");
                // Disabled at once so a second tap can't start another request. Only the error
                // callback enables it again.
                launchNowButton.setEnabled(false);
                Calendar calendar = Calendar.getInstance();
                // Using the current time as startAt is what makes this an immediate launch.
                mTargetExhibition.startAt = calendar.getTime();
                publishExhibition();
            }
        });

        // setup schedule dialog
        mScheduleDialog = new Dialog(this);
        mScheduleDialog.setContentView(R.layout.dialog_time_picker);
        mScheduleDialog.setTitle(getString(R.string.launch_date));
        final DatePicker datePicker = (DatePicker) mScheduleDialog.findViewById(R.id.datePicker1);
        final TimePicker timePicker = (TimePicker) mScheduleDialog.findViewById(R.id.timePicker1);
        final Button scheduleLaunchButton = (Button) mScheduleDialog.findViewById(R.id.launch_at_time_button);
        scheduleLaunchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleQA.getInstance().recordScreen("Confirm Schedule");
                // Disabled like the immediate-launch button; the error callback re-enables it.
                scheduleLaunchButton.setEnabled(false);
                // get date and time
                int day = datePicker.getDayOfMonth();
                // DatePicker months are zero-based like Calendar's, so the value passes to
                // calendar.set unchanged.
                int month = datePicker.getMonth();
                int year = datePicker.getYear();
                int hourOfDay = timePicker.getCurrentHour();
                int minute = timePicker.getCurrentMinute();
                Calendar calendar = Calendar.getInstance();
                // set only replaces year through minute, so the seconds and milliseconds of the
                // current time stay in startAt.
                calendar.set(year, month, day, hourOfDay, minute);
                mTargetExhibition.startAt = calendar.getTime();
                publishExhibition();
            }
        });

        // schedule launch
        TextView scheduleButton = (TextView)
                findViewById(R.id.exhibiton_schedule_launch_button);
        // set text support drawable
        ImageSpan is = new ImageSpan(getBaseContext(),R.drawable.clock_white);
        SpannableString text = new SpannableString(getString(R.string.start_other_time));
        // The last three characters of start_other_time are drawn as the clock icon instead of
        // text. The string must therefore be at least three characters long, or the span start
        // would be negative.
        text.setSpan(is, text.length() - 3, text.length(), 0);
        scheduleButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        scheduleButton.setText(text, TextView.BufferType.SPANNABLE);
        scheduleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mScheduleDialog.show();
            }
        });

        // preview exhibition
        Button previewButton = (Button)
                findViewById(R.id.exhibiton_preview_button);
        previewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview gets the exhibition under the same extra key this activity reads.
                Intent i = new Intent(ExhibitionLaunchActivity.this, ExhibitionViewActivity.class);
                i.putExtra("EXHIBITION_OBJECT", mTargetExhibition);
                ExhibitionLaunchActivity.this.startActivity(i);
            }
        });

        // exit create exhibition
        Button exitButton = (Button)
                findViewById(R.id.exhibiton_exit_button);
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ExhibitionLaunchActivity.this);
                builder.setMessage(getString(R.string.do_you_want_to_save))
                        .setTitle(getString(R.string.save_exhibition));
                builder.setPositiveButton(getString(R.string.save_as_draft), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Save as draft and discard both end with RESULT_OK, so the caller can't
                        // tell them apart by result code.
                        mTargetExhibition.saveAsDraft(ExhibitionLaunchActivity.this);
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                });
                builder.setNeutralButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        GoogleQA.getInstance().recordScreen("Exhibition - Exit");
                        // Removes the stored draft without publishing anything.
                        Exhibition.deleteDraft(ExhibitionLaunchActivity.this);
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                });
                // Cancel only closes the dialog and leaves the user on this page.
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void publishExhibition() {
        // Drops the call while a request is running; the button disabling above is a second guard
        // against double taps.
        if (uploading == false) {
            uploading = true;
            // Shown before the request; both callbacks close it.
            LoadingScreen.getInstance(this).show(ExhibitionLaunchActivity.this);
            ExhibitionController ec = new ExhibitionController();
            ec.publishExhibition(ExhibitionLaunchActivity.this, mTargetExhibition,
                    new ExhibitionController.ExhibitionResultHandler() {
                        @Override
                        public void exhibitionPublished() {
                            // The draft is deleted only after a confirmed publish, so a failed
                            // upload keeps it.
                            Exhibition.deleteDraft(context);
                            // Static call so the home feed picks up the newly published
                            // exhibition.
                            HomeTabbedActivity.refreshExhibition();
                            uploading = false;

                            LoadingScreen.getInstance(ExhibitionLaunchActivity.this).close();
                            // Needed for the scheduled path, where the dialog is still open; for
                            // an immediate launch the dialog isn't showing.
                            mScheduleDialog.dismiss();
                            Intent returnIntent = new Intent();
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }

                        @Override
                        public void onError(String msg) {
                            uploading = false;
                            // Both buttons are re-enabled because the error can come from either
                            // launch path.
                            findViewById(R.id.exhibiton_launch_button).setEnabled(true);
                            mScheduleDialog.findViewById(R.id.launch_at_time_button).setEnabled(true);
                            LoadingScreen.getInstance(ExhibitionLaunchActivity.this).close();
                            AlertUtil.showAlert(ExhibitionLaunchActivity.this,
                                    ExhibitionLaunchActivity.this.getString(
                                            R.string.error_publishing_exhibition), msg);
                        }
                    }
            );
        }
    }
}
