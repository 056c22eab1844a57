/*
 * Gathers app-wide helpers behind static methods and one lazily built instance that holds four
 * typefaces loaded from the app's assets. Network failures become alerts by reading the error body
 * as the server's envelope through ApiResponse. JSON, query-string, hashing and email helpers
 * serve request building; screen, keyboard and button helpers serve layouts; and the time texts
 * wrap TimeCalculation. The language, relaunch and sign-out routes change prefs or the current
 * user before starting activities on a cleared task.
 */
package com.sollavan.android.cobo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.enrique.stackblur.StackBlurManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.AuthActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.networking.ApiResponse;
import com.sollavan.android.cobo.widget.LoadingScreen;
import com.sollavan.android.cobo.widget.imageview.CoboDrawee;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers: screen sizes, JSON and URL helpers, alerts for network errors, fonts, language,
 * bitmaps, and the sign-out and relaunch routes.
 */
public class Util {
    private static Util sInstance;

    /**
     * Read once when the class loads, from the system display metrics, so they don't follow later
     * rotation; getScreenWidth and getScreenHeight instead ask the given context on each call.
     */
    public static int ScreenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int ScreenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    public static int softButtonHeight;
    public static int statusBarHeight;
    // tag underline colours, picked by a tag's hash
    public static int[] underlineColor = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA, 0xFFFB8C00};

    public Typeface AvenirNextRegular;
    public Typeface AvenirNextDemiBold;
    public Typeface AvenirNextMedium;
    public Typeface PlayfairDisplayRegular;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }

    /**
     * Built on first use from the application object, so the fonts are loaded once per process;
     * synchronized keeps two threads from building it twice.
     */
    public static synchronized Util getInstance() {
        if (sInstance == null) {
            sInstance = new Util(CoboApp.getInstance());
        }
        return sInstance;
    }

    private Util(Context context) {
        AvenirNextRegular = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-Regular.ttf");
        AvenirNextDemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-DemiBold.ttf");
        AvenirNextMedium = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-Medium.ttf");
        PlayfairDisplayRegular = Typeface.createFromAsset(context.getAssets(), "fonts/PlayfairDisplay-Regular.otf");
    }

    // ---- network errors

    /**
     * A generic alert for a failed request: the server's message when its body has one, else a
     * message for the kind of failure.
     */
    public static void volleyError(VolleyError error, Activity activity) {
        // With no activity the error is dropped without an alert and without clearing any loading
        // screen.
        if (activity == null) return;
        // Loading indicators are cleared before the alert, whatever the kind of error.
        LoadingScreen.getInstance(activity).clearAllLoading();
        String message = getInstance().getErrorMsgFromVolleyError(error);
        // The server's meta message wins; only when it is missing or empty is a text chosen by the
        // error's class. NoConnectionError is a subclass of NetworkError in Volley, so it must be
        // tested first to get its own text.
        if (message == null || message.isEmpty()) {
            // The text for any other VolleyError kind.
            int resId = R.string.network_error;
            if (error instanceof TimeoutError) resId = R.string.network_timeout_error;
            else if (error instanceof NoConnectionError) resId = R.string.no_connection_error;
            else if (error instanceof AuthFailureError) resId = R.string.auth_failure_error;
            else if (error instanceof ServerError) resId = R.string.server_error;
            else if (error instanceof ParseError) resId = R.string.parse_error;
            else if (error instanceof NetworkError) resId = R.string.network_error;
            message = activity.getString(resId);
        }
        AlertUtil.showAlert(activity, activity.getString(R.string.connection_error), message);
    }

    /**
     * Errors without a reply body, such as timeouts, become an empty envelope, so the code reads
     * as "" and the message as null instead of throwing.
     */
    private static ApiResponse errorResponse(VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return new ApiResponse("");
        }
        return new ApiResponse(new String(error.networkResponse.data, StandardCharsets.UTF_8));
    }

    public String getErrorCodeFromVolleyError(VolleyError error) {
        return errorResponse(error).getMetaCode();
    }

    public String getErrorMsgFromVolleyError(VolleyError error) {
        String message = errorResponse(error).getMetaMessage();
        // Returns "" instead of null when the envelope has no message.
        return message == null ? "" : message;
    }

    // ---- JSON and URLs

    public static String optStringWithNull(JSONObject object, String key, String fallback) {
        // An explicit JSON null gives the fallback, the same as a missing key or a null object.
        if (object == null || !object.has(key) || object.isNull(key)) {
            return fallback;
        }
        return object.optString(key, fallback);
    }

    public static ArrayList<String> getArrayListFromJSONArray(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        // A null array gives an empty list; each element is turned into text by optString.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * "?k=v&k2=v2" with the values URL-encoded.
     */
    public static String addGetParam(Hashtable<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // The first pair gets "?" and later ones "&": {q: "a b"} gives "?q=a+b". Hashtable
            // does not keep insertion order, so the order of parameters is unspecified, and an
            // empty table gives "".
            sb.append(sb.length() == 0 ? "?" : "&").append(entry.getKey()).append("=");
            try {
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                sb.append(entry.getValue());
            }
        }
        return sb.toString();
    }

    public static String md5(String s) {
        try {
            // Each of the 16 digest bytes becomes two lowercase hex digits, 32 characters in all;
            // & 0xff turns a negative byte such as -1 into 255, which prints as "ff" instead of a
            // sign-extended value.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public boolean isVaildEmail(String email) {
        // Surrounding spaces are trimmed before matching; null counts as invalid.
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both read as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- screen

    public static float getOneDp(Context context) {
        // Pixels in one dp at this context's density, for example 3.0 on a 480 dpi screen.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The system dimension is looked up by name; a device that doesn't define it gives 0.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getSoftbuttonsbarHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DisplayMetrics real = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        // The real metrics include the navigation bar and the default ones don't, so the
        // difference is the bar's height, for example 1920 − 1794 = 126; it is clamped at 0.
        return Math.max(0, real.heightPixels - metrics.heightPixels);
    }

    public static int getActionBarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        // Converts the theme's actionBarSize from its packed dimension to pixels at this density;
        // a theme without the attribute gives 0.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * The image width the server should send, for this screen.
     */
    public int getPhotoSize(Activity activity) {
        return getScreenWidth(activity);
    }

    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setKeyboardVisibilityListener(Activity activity, final KeyboardVisibilityListener listener) {
        final View root = activity.findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean wasVisible;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int height = root.getRootView().getHeight();
                // The keyboard counts as shown when the visible frame is more than 15% shorter
                // than the root view: on a 2000 px root, a frame under 1700 px means visible.
                boolean visible = height - r.height() > height * 0.15;
                // Layout passes happen often, so only a change of state reaches the listener;
                // since wasVisible starts false, the first report is always for the keyboard
                // appearing.
                if (visible != wasVisible) {
                    wasVisible = visible;
                    listener.onKeyboardVisibilityChanged(visible);
                }
            }
        });
    }

    /**
     * Dims a button while it is pressed.
     */
    public static void addButtonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1f);
                }
                // Returns false so the touch still reaches the view's own click handling.
                return false;
            }
        });
    }

    public void underlineTextView(TextView textView) {
        String text = textView.getText().toString();
        SpannableString content = new SpannableString(text);
        // The span covers the whole text with a 3 dp bar 6 dp below the baseline, in the colour
        // picked from the text's hash.
        content.setSpan(new CustomizedUnderlineSpan(getTagColor(text), 0, text.length(), 3, 6), 0, text.length(), 0);
        textView.setText(content);
    }

    // ---- tags

    public static long getHashInteger(String s) {
        // Masking off the sign bit keeps the result in 0..2^31−1, so the modulo in getTagColor is
        // never negative; null hashes to 0.
        return s == null ? 0 : (s.hashCode() & 0x7fffffffL);
    }

    public static int getTagColor(String tag) {
        // A hash of 10 picks index 10 % 6 = 4; the same tag text always gets the same colour.
        return underlineColor[(int) (getHashInteger(tag) % underlineColor.length)];
    }

    public static int randomInt(int min, int max) {
        // The result is in min..max−1; max must be greater than min, since nextInt needs a
        // positive bound.
        return min + new Random().nextInt(max - min);
    }

    // ---- time

    public static String DateToString(Date date) {
        // English month abbreviation whatever the app's language, then the day and a four-digit
        // year.
        return new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(date);
    }

    public static String getTimeAgo(Date date, Context context) {
        // The span comes without tense and the localized ago string supplies the wording around
        // it.
        return String.format(context.getString(R.string.ago),
                TimeCalculation.timeDifferenceFromNow(context, date.getTime(), false));
    }

    /**
     * "… left" until the end, or null once it has passed.
     */
    public static String getTimeLeft(Date end, Context context) {
        // An end that is now or already past gives null, so callers must handle it.
        if (!TimeCalculation.inFuture(end.getTime())) {
            return null;
        }
        return String.format(context.getString(R.string.left),
                TimeCalculation.timeDifferenceFromNow(context, end.getTime(), false));
    }

    public static String getCloseLeft(Date end, Context context) {
        if (!TimeCalculation.inFuture(end.getTime())) {
            // Once past, the closed text; otherwise the span carries its own tense, such as "in 5
            // minutes", inside the closing string.
            return context.getString(R.string.closed);
        }
        return String.format(context.getString(R.string.closing),
                TimeCalculation.timeDifferenceFromNow(context, end.getTime(), true));
    }

    // ---- bitmaps and files

    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90, so any transparency is lost; Base64.DEFAULT inserts line breaks in
        // the output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static byte[] convertFileToByteArray(File file) throws IOException {
        return FileUtils.readFileToByteArray(file);
    }

    public static int exifOrientationToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case 6: // ExifInterface.ORIENTATION_ROTATE_90
                return 90;
            case 3: // ExifInterface.ORIENTATION_ROTATE_180
                return 180;
            case 8: // ExifInterface.ORIENTATION_ROTATE_270
                return 270;
            default:
                // Any other orientation, including the mirrored ones, maps to 0.
                return 0;
        }
    }

    public Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Loads the image at url (a web address or a file path) and hands it over on the main thread.
     * Each call is a load of its own: a second one for the same address doesn't cancel the first.
     */
    public void getBitmapByUrl(Context context, String url, final CoboDrawee.CallBack callBack) {
        String uri = url.startsWith("/") ? "file://" + url : url;
        ImageLoader.getInstance().displayImage(uri, new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
            @Override
            public int getId() {
                // An id per wrapper object, instead of one derived from the address, is what keeps
                // each call a separate load.
                return System.identityHashCode(this);
            }
        }, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                callBack.onSuccess(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                callBack.onFail();
            }
        });
    }

    public Bitmap fastblur(Bitmap source, int radius) {
        return new StackBlurManager(source).process(radius);
    }

    // ---- language and app routes

    /**
     * Switches the app's locale to en, tc or sc, and keeps the choice in the prefs.
     */
    public void changeLang(Context context, String lang) {
        // Any other value, including null, falls back to English.
        Locale locale = "tc".equals(lang) ? Locale.TRADITIONAL_CHINESE
                : "sc".equals(lang) ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        // Saved before it is applied, so a later start can read the choice; commit writes it at
        // once.
        CoboApp.getInstance().getCoboPrefs().edit().putString("language", lang).commit();
        Locale.setDefault(locale);
        // Both the calling context's and the application's resources are updated, so strings read
        // through either follow the new locale.
        for (Resources res : new Resources[]{context.getResources(), CoboApp.getInstance().getResources()}) {
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * Starts the app again from its launcher, on a new task.
     */
    public void reLaunchApp(Activity activity) {
        // Without an activity the application context starts the launcher, which is why the
        // new-task flag below is needed.
        Context context = activity != null ? activity : CoboApp.getInstance();
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK with NEW_TASK removes the existing activities, so the launcher screen starts
        // on a fresh stack.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Forgets the signed-in user and opens the sign-in screen, which clears the stored token.
     */
    public static void logout(Activity activity) {
        // The user and the token are cleared before the sign-in screen starts.
        CurrentUserHelper.getInstance().setCurrentUser(null);
        CurrentUserHelper.getInstance().setToken("");
        Intent i = new Intent(activity, AuthActivity.class);
        i.putExtra("LOGOUT", true);
        // Clearing the task drops every open screen, so back can't return into the signed-in app;
        // finish also ends the calling activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.finish();
    }
}
