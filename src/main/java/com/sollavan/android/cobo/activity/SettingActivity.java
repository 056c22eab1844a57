/*
 * Settings screen for profile privacy, newsletter email and app language, kept in step with the
 * server. onCreate builds the views, sets their texts and wires the listeners. If the device is
 * online it then loads the current values from the server; otherwise it shows an alert and
 * finishes once that alert is dismissed. The back arrow and back press send all three values
 * through Api.updateSettings and finish on success. A language radio applies the language locally,
 * saves, and relaunches the app. An application-level callback re-applies the texts on
 * configuration changes and is removed in onDestroy.
 */
package com.sollavan.android.cobo.activity;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.fragment.BaseFragment;
import com.sollavan.android.cobo.neioo.NeiooController;
import com.sollavan.android.cobo.networking.Api;
import com.sollavan.android.cobo.util.AlertUtil;
import com.sollavan.android.cobo.util.GoogleQA;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.widget.LoadingScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity {
    private static final String TAG = SettingActivity.class.getName();
  
    private ImageView backBtn;
    private TextView actionBarTitle;

    private TextView privacyLabel;
    private ToggleButton profilePrivacySwitch;
    private TextView privacyPolicy;

    private TextView emailNewsLetterLabel;
    private ToggleButton emailNNewsLetterSwitch;

    private TextView langLabel;
    private RadioButton languageRadio1;
    private RadioButton languageRadio2;
    private RadioButton languageRadio3;


    private Button inviteFriendsButton;

    /**
     * Consulted only by onBackPressed: when set and it consumes the back press, the settings are
     * not saved.
     */
    private BaseFragment selectedFragment;
    /**
     * Holds this activity; relaunch and saveLanguageAndExit cast it back to Activity.
     */
    private Context context;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private ComponentCallbacks onConfigurationChangedCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleQA.getInstance().recordScreen("Settings");

        context = this;

        // Forwards application-wide configuration changes to this activity's
        // onConfigurationChanged, which re-runs updateTexts.
        onConfigurationChangedCallback = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                SettingActivity.this.onConfigurationChanged(newConfig);
            }

            @Override
            public void onLowMemory() {}
        };

        // Registered on the application, not on the activity, which is why onDestroy must
        // unregister it; otherwise the application would keep a reference to the finished
        // activity.
        getApplication().registerComponentCallbacks(onConfigurationChangedCallback);

        // initLayout must run first because updateTexts and setOnClickListener use the views it
        // looks up.
        initLayout();
        updateTexts();

        setOnClickListener();

        //get setting states from backend
        if (Util.getInstance().isOnline(context)) {
            updateBtnStatusFromServer();
        } else {
            AlertUtil.showAlert(context, context.getString(R.string.connection_error),
                    context.getString(R.string.please_check_your_internet_connection), new AlertUtil.Callback() {
                        @Override
                        public void onSuccess() {
                            finish();
                        }
                    });

        }
    }

  
	/**
	 * Inflates the layout, finds every view, and applies the demi-bold typeface to the three
	 * section labels.
	 */
	private void initLayout() {
		setContentView(R.layout.activity_setting);  
		backBtn = (ImageView) findViewById(R.id.menu_setting_action_bar_back_btn);
		actionBarTitle = (TextView) findViewById(R.id.menu_setting_action_bar_title);

		privacyLabel = (TextView) findViewById(R.id.menu_setting_privacy_label);
		privacyLabel.setTypeface(Util.getInstance().AvenirNextDemiBold);
		profilePrivacySwitch = (ToggleButton) findViewById(R.id.menu_setting_privacy_switch);
		privacyPolicy = (TextView) findViewById(R.id.menu_setting_privacy_policy);

		emailNewsLetterLabel = (TextView) findViewById(R.id.menu_setting_email_news_letter_label);
		emailNewsLetterLabel.setTypeface(Util.getInstance().AvenirNextDemiBold);
		emailNNewsLetterSwitch = (ToggleButton) findViewById(R.id.menu_setting_news_switch);


		langLabel = (TextView) findViewById(R.id.menu_setting_lang_label);
		langLabel.setTypeface(Util.getInstance().AvenirNextDemiBold);
		languageRadio1 = (RadioButton) findViewById(R.id.menu_setting_language_eng);
		languageRadio2 = (RadioButton) findViewById(R.id.menu_setting_language_zh);
		languageRadio3 = (RadioButton) findViewById(R.id.menu_setting_language_cn);

		inviteFriendsButton = (Button) findViewById(R.id.menu_setting_invite_friends);
		inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The intent is built from the application context, but it is started from this
				// activity.
				Intent i = new Intent(CoboApp.getInstance().getApplicationContext(),  com.sollavan.android.cobo.activity.InviteFriendChoiceActivity.class);
				SettingActivity.this.startActivity(i);

			}
		});
	}
  
	/**
	 * Sets every visible label from string resources. It is called again on configuration changes
	 * so the labels follow the current configuration.
	 */
	private void updateTexts() {
		actionBarTitle.setText(R.string.Settings);

		privacyLabel.setText(R.string.profile_privacy);
		privacyPolicy.setText(R.string.policy_string);

		emailNewsLetterLabel.setText(R.string.email_news_letter);

		langLabel.setText(R.string.language);

		inviteFriendsButton.setText(R.string.invite_friend);
	}

    private void setOnClickListener(){
    		backBtn.setOnClickListener(new View.OnClickListener() {
              
            @Override
            public void onClick(View view) {
            	saveAndExit();
            }
        });

        // Each language radio passes its code ("en", "tc" or "sc") to updateLanguage, which
        // applies it locally. relaunch then saves it to the server and restarts the app.
        languageRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLanguage("en");
                relaunch();

            }});


    		languageRadio2.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				updateLanguage("tc");
    				relaunch();
    			}});


        languageRadio3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLanguage("sc");
                relaunch();
            }});

    }
    /**
     * Shows the loading screen and fetches the stored settings. A privacy value of 1 checks the
     * privacy switch, and receive_subscription_email is read as a boolean. The language goes
     * through updateLanguage, so it also calls changeLang. Because close is in finally, the
     * loading screen is closed even when a key is missing and a JSONException is thrown.
     */
    private void updateBtnStatusFromServer(){
        LoadingScreen.getInstance(SettingActivity.this).show(this);
        Api.getInstance().getProfileSetting(SettingActivity.this, new Api.ApiCallback() {
            @Override
            public void onResultReturnJsonObject(JSONObject jsonObject) {
               try {
                   String lang = jsonObject.getString("language");
                  
                   profilePrivacySwitch.setChecked(jsonObject.getInt("privacy")==1);
                   emailNNewsLetterSwitch.setChecked(jsonObject.getBoolean("receive_subscription_email"));
                   updateLanguage(lang);

               } catch (JSONException e) {
                   e.printStackTrace();
               }finally {
                  LoadingScreen.getInstance(SettingActivity.this).close();
               }
            }
        });
    }

    /**
     * Checks the radio that matches the code. A null or unrecognised code falls back to the first
     * radio, so "fr", for example, checks English.
     */
    private void updateBtnStatus(String coboLang){
        if(coboLang==null){
            coboLang = "en";
        }

        if (coboLang.equals("en")) {
            languageRadio1.setChecked(true);
            
        } else if (coboLang.equals("tc")) {
            languageRadio2.setChecked(true);
            
        }else if (coboLang.equals("sc")) {
            languageRadio3.setChecked(true);
            
        }else{
            languageRadio1.setChecked(true);
          
        }
    }
    public void updateLanguage(String coboLang) {
          
        // A null or empty code becomes "en" before both the radio update and changeLang, so they
        // never disagree.
        if(coboLang==null || coboLang.equals("")){coboLang="en";}
        updateBtnStatus(coboLang);
          
        	Util.getInstance().changeLang(this, coboLang);
    }
    
    /**
     * Reverses updateBtnStatus: the first checked radio wins, and "en" is returned if none is
     * checked.
     */
    private String getChosenLang(){
        return languageRadio1.isChecked() ? "en" :
            languageRadio2.isChecked() ? "tc" :
              languageRadio3.isChecked() ? "sc": "en";
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity closes only when saveAndExit's update
        // reports success.
        if(selectedFragment == null || !selectedFragment.onBackPressed()) {
            Log.d(TAG, "back");
        	saveAndExit();
        }

        if(selectedFragment != null) {
            Log.d(TAG, selectedFragment.getClass().getName());
        }
    }


    /**
     * Sends the same three keys that updateBtnStatusFromServer reads: language as a code, privacy
     * as 1 or 0, and receive_subscription_email as a boolean. finish is called only from the
     * onSuccess callback.
     */
    private void saveAndExit(){
       
        JSONObject obj = new JSONObject();
        try {
            obj.put("language", this.getChosenLang());
            obj.put("privacy",profilePrivacySwitch.isChecked()?1:0);
            obj.put("receive_subscription_email",emailNNewsLetterSwitch.isChecked());
            Api.getInstance().updateSettings(this, obj, new Api.ApiCallback() {
                @Override
                public void onSuccess() {
                	 SettingActivity.this.finish();
                }
            });
        } catch (JSONException e) {
            // If building the JSON fails, nothing is sent and the screen stays open.
            e.printStackTrace();
        }
    }

    	
    /**
     * Builds the same payload as saveAndExit, but on success it relaunches the whole app instead
     * of finishing, so the new language takes effect everywhere.
     */
    private void saveLanguageAndExit(){
    	 
        JSONObject obj = new JSONObject();
        try {
            obj.put("language", this.getChosenLang());
            obj.put("privacy",profilePrivacySwitch.isChecked()?1:0);
            obj.put("receive_subscription_email",emailNNewsLetterSwitch.isChecked());
            Api.getInstance().updateSettings(this, obj, new Api.ApiCallback() {
                @Override
                public void onSuccess() {
                	Util.getInstance().reLaunchApp((Activity)SettingActivity.this.context);
                  
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	/**
	 * Reached both through the activity itself and through the application callback registered in
	 * onCreate; either way the labels are re-applied.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateTexts();
	}
    
    
    @Override
    protected void onDestroy() {
    		super.onDestroy();
    		 if(onConfigurationChangedCallback != null) {
    	            getApplication().unregisterComponentCallbacks(onConfigurationChangedCallback);
    	        }
    }
    

    /**
     * Shows the loading screen before the save, because the app restarts only after updateSettings
     * succeeds.
     */
    public void relaunch() {
    		LoadingScreen.getInstance(context).show((Activity)context);  
    		this.saveLanguageAndExit();
    }
   

    @Override
    protected void onStart() {
        super.onStart();

    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Hands this activity to the shared NeiooController while it is in the foreground.
        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();

        // The activity is set again before stopNeioo, so the stop is tied to this screen.
        NeiooController neiooController = NeiooController.getInstance();
        neiooController.setActivity(this);
        neiooController.stopNeioo();
    }


}
