/*
 * Shows an update screen with a message and a download button, both taken from the msg and url
 * intent extras. The button opens that URL with an ACTION_VIEW intent. Back presses do nothing, so
 * the screen cannot be dismissed with the back key.
 */
package com.sollavan.android.cobo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sollavan.android.cobo.R;

public class ForceUpdateActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);

        // Extras are read without a null check, so this screen must be started with an intent that
        // carries msg and url.
        Bundle extra = getIntent().getExtras();
        String msg = extra.getString("msg");
        final String url = extra.getString("url");

        TextView text = (TextView)findViewById(R.id.force_text);
        text.setText(msg);

        View b = findViewById(R.id.force_download);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browse);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_force_update, menu);
        return true;
    }


    // back navigation is blocked until the app is updated
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
