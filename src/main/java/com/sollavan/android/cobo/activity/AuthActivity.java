/*
 * Builds the sign-in screen: it shows a LoginFragment over a blurred, darkened background and
 * moves to the home screen after a successful login. When started with the LOGOUT extra, it first
 * clears the stored token and any Facebook session. The blur can only run after layout, because it
 * needs the ImageView's measured size, so onCreate registers a one-shot layout listener that calls
 * setBackground. Both login controllers call back into loginSuccessful, which fetches a cookie and
 * then replaces the whole task with HomeTabbedActivity.
 */
package com.sollavan.android.cobo.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.controller.EmailLoginController;
import com.sollavan.android.cobo.controller.RegisterController;
import com.sollavan.android.cobo.fragment.LoginFragment;
import com.sollavan.android.cobo.fragment.SplashFragment;
import com.sollavan.android.cobo.util.CookieUtil;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;
import com.enrique.stackblur.StackBlurManager;
import com.facebook.Session;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@ContentView(R.layout.activity_auth)
public class AuthActivity extends BaseActivity implements EmailLoginController.LoginSuccessfulListener
		, RegisterController.LoginSuccessfulListener{
	@InjectView(R.id.cobo_login_bg) ImageView background;
	
    private static final String TAG = AuthActivity.class.getName();
    private LoginFragment loginFragment;
    private SplashFragment splashFragment;
	private SharedPreferences mPrefs = null;
    /**
     * Starts false on every onCreate and is changed only through the accessors at the end of the
     * class.
     */
    private boolean lastClickWasFBLogin;

    /**
     * Kept so the anonymous listener and callback classes can reach the activity, since this
     * inside them names the inner object.
     */
    AuthActivity mContext = this;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        lastClickWasFBLogin = false;
    	mPrefs = CoboApp.getInstance().getCoboPrefs();

        // On logout, the token is blanked both in memory and in prefs before any UI is built, so
        // nothing created later sees the old session.
        boolean fromLogout = getIntent().getBooleanExtra("LOGOUT", false);
        if(fromLogout) {
            CurrentUserHelper.getInstance().setToken("");
            mPrefs.edit()
                    .putString("token", "")
                    .commit();

            Session fbActiveSession = Session.getActiveSession();
            if (fbActiveSession != null) {
                    fbActiveSession.closeAndClearTokenInformation();    // logout for FB
            }
            else {
                Log.w(TAG, "fbActiveSession == null");
            }
            Session.setActiveSession(null);
        }

        /* Let the action bar overlay the content */
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

        splashFragment = SplashFragment.newInstance();
        loginFragment = LoginFragment.newInstance();
		// After a restore, the fragment manager re-attaches the old fragment itself, so adding
		// again would stack a second copy. The restored instance is adopted instead, so
		// onActivityResult reaches the attached fragment.
		if  (savedInstanceState == null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction()
					.add(R.id.main_container, loginFragment);
			transaction.commit();
		} else {
			Object existing = getFragmentManager().findFragmentById(R.id.main_container);
			if (existing instanceof LoginFragment) loginFragment = (LoginFragment) existing;
		}
		
		prepareBackground();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.hideKeyboard(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded to the login fragment so the result of a login flow it started, such as the
		// Facebook one, reaches it.
		loginFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	/**
	 * Needs a laid-out view, because a measured size of zero would produce an empty crop;
	 * prepareBackground ensures this.
	 */
	public void setBackground() {
		ImageView iv = background;

		int width   = iv.getMeasuredWidth();
		int height  = iv.getMeasuredHeight();
		int dWidth = (int) Math.floor(width * 1.1);
		int dHeight= (int) Math.floor(height * 1.1);
		Bitmap  source = ((BitmapDrawable)iv.getDrawable()).getBitmap();
		
	    int sWidth = source.getWidth();
	    int sHeight = source.getHeight();
	    
	    float ratioX = (float)dWidth / (float)sWidth;
	    float ratioY = (float)dHeight / (float)sHeight;
	    // Takes the larger ratio so the scaled image covers 110% of the view on both axes, like a
	    // center-crop. Example: view 1000x2000, source 500x500 gives ratioX 2.2 and ratioY 4.4, so
	    // scale is 4.4 and the image becomes 2200x2200.
	    float scale = (ratioX > ratioY) ? ratioX  : ratioY;
	    
	    Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);
	    source = Bitmap.createBitmap(source, 0, 0, sWidth, sHeight, matrix, true);
        
	    // Centers the crop: in the example, cutWidth is (2200-1000)/2=600 and cutHeight is
	    // (2200-2000)/2=100, giving a 1000x2000 bitmap cut from offset (600,100).
	    float cutWidth  = (sWidth * scale - (float)width ) / 2; 
	    float cutHeight = (sHeight * scale - (float)height) / 2;
	    source = Bitmap.createBitmap(source, (int)cutWidth, (int)cutHeight, width, height);

		StackBlurManager blurManager = new StackBlurManager(source);
		// Tries the RenderScript blur first; if its native or support classes fail to load or
		// initialize, the same radius-50 blur is run in plain Java.
		try {
			blurManager.processRenderScript(mContext, 50);
		}catch (UnsatisfiedLinkError e) {
			blurManager.process(50);
			Log.v(TAG, "UnsatisfiedLinkError:"+e.toString());
		}catch (ExceptionInInitializerError e) {
			blurManager.process(50);
			Log.v(TAG, "ExceptionInInitializerError:" + e.toString());
			e.printStackTrace();
		}catch (NoClassDefFoundError e) {
			blurManager.process(50);
			Log.v(TAG, "NoClassDefFoundError:"+e.toString());
		}

		Bitmap blurredBitmap = blurManager.returnBlurredImage();

		iv.setImageBitmap(blurredBitmap);
		// Lays a translucent dark tint over the blurred image.
		iv.setColorFilter(0x60000000);

	}
	
	public void prepareBackground() {
		ViewTreeObserver observer = background.getViewTreeObserver();
		
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
		        // The listener is removed on its first call so the blur runs only once; the method
		        // used to remove it depends on the platform version.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		            background.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        else
		            background.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        
		        mContext.setBackground();
			}
	    });
		
	}

    @Override
    public void loginSuccessful() {
        // Username comes from prefs, with "" if it was never saved, and password from the
        // in-memory helper; both are used to fetch the cookie before leaving this screen.
        SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
        final String username = mPrefs.getString("cookie_username", "");
        final String password = CurrentUserHelper.getInstance().getPassword();

        /**
         * Use username and password to get WordPress Cookie
         */
        CookieUtil.getWordpressCookie(username, password, this, new CookieUtil.Callback() {
            @Override
            public void onSuccess() {
                Util.hideKeyboard(mContext);
                Intent intent = new Intent(CoboApp.getInstance().getApplicationContext(), HomeTabbedActivity.class);
                // Clear activity stack
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Start in a new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                mContext.startActivity(intent);
                mContext.finish();
            }
        });
    }

    public boolean isLastClickWasFBLogin() {
        return lastClickWasFBLogin;
    }

    public void setLastClickWasFBLogin(boolean lastClickWasFBLogin) {
        this.lastClickWasFBLogin = lastClickWasFBLogin;
    }
}
