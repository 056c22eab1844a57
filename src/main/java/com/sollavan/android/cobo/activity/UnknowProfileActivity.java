/*
 * Shows a minimal profile for a user passed as JSON in the "user_json" intent extra. Gson turns
 * the JSON into a User, the avatar view receives that user, and the display name is shown. The
 * back button runs the normal back action.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.widget.AlphaStateButton;
import com.sollavan.android.cobo.widget.CoboAvatarImageView;
import com.sollavan.android.cobo.widget.OnSingleClickListener;
import com.google.gson.Gson;

public class UnknowProfileActivity extends Activity {

    private AlphaStateButton activity_profile_back_btn;

    private CoboAvatarImageView profilePicture;
    private TextView profile_pic_display_name;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unknown_user_page);
        profilePicture = (CoboAvatarImageView) findViewById(R.id.profile_pic_picture);
        profile_pic_display_name = (TextView) findViewById(R.id.profile_pic_display_name);
        activity_profile_back_btn = (AlphaStateButton) findViewById(R.id.activity_profile_back_btn);



        String user_json = getIntent().getStringExtra("user_json");
        // If the extra is missing, Gson returns null for the null string, and reading displayName
        // below then throws.
        User user_obj = new Gson().fromJson(user_json, User.class);
        profilePicture.setUser(user_obj);
        profile_pic_display_name.setText(user_obj.displayName);
        activity_profile_back_btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                UnknowProfileActivity.this.onBackPressed();
            }
        });
    }
}
