/*
 * Shows a full-screen popup with a title and a grid of text items, and reports the tapped item to
 * the listener given to the constructor. show() inflates the layout, picks items per row by
 * orientation, fills a table row by row, and installs a handler that dismisses the popup on a
 * short tap outside the items. mIsShowing gates changes: setMenuItems and setMenuTitle throw while
 * it is set. hide() clears it together with mPopupWindow so that show() can build the popup again.
 */
package com.sollavan.android.cobo.widget.menu;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.util.Util;

import java.util.ArrayList;

public class CoboConfirmMenu {
    private final static  String TAG = CoboConfirmMenu.class.getName();
    private OnMenuItemSelectedListener mListener = null;
    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;
    private PopupWindow mPopupWindow = null;
    private boolean mIsShowing = false;
    private boolean mHideOnSelect = true;
    private ArrayList<CoboMenuTxtItem> mMenuItems;
    private int mRows = 0;
    private int mItemsPerLineInPortraitOrientation = 3;
    private int mItemsPerLineInLandscapeOrientation = 6;
    private String title = "";
    /**
     * Position of the last ACTION_DOWN on the outside area, compared with the ACTION_UP position
     * to tell a tap from a drag.
     */
    private float outSideX;
    private float outSideY;


    public interface OnMenuItemSelectedListener {
        public void MenuItemSelectedEvent(CoboMenuTxtItem selection);
    }

    public CoboConfirmMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater lo) {
        mListener = listener;
        mMenuItems = new ArrayList<CoboMenuTxtItem>();
        mContext = context;
        mLayoutInflater = lo;
    }

    public boolean isShowing(){ return mIsShowing; }

    public void setHideOnSelect(boolean doHideOnSelect)  {
        mHideOnSelect = doHideOnSelect;
    }

    public void setItemsPerLineInPortraitOrientation(int qty) {
        mItemsPerLineInPortraitOrientation = qty;
    }

    public void setItemsPerLineInLandscapeOrientation(int qty) {
        mItemsPerLineInLandscapeOrientation = qty;
    }

    synchronized public void setMenuItems(ArrayList<CoboMenuTxtItem> menuItems) throws Exception {
        if (mIsShowing) {
            throw (new Exception("Menu list may not be modified while menu is displayed."));
        }
        mMenuItems = menuItems;
    }

    synchronized public void setMenuTitle(String title) throws Exception {
        if (mIsShowing) {
            throw (new Exception("Menu list may not be modified while menu is displayed."));
        }
        this.title = title;
    }

    public synchronized void show(View v) {
        // Set before the checks below, so even an early return leaves setMenuItems and
        // setMenuTitle throwing until hide() runs. A non-null popup means show() already ran
        // without hide(), and the existing popup is left as it is.
        mIsShowing = true;
        boolean isLandscape = false;
        final int itemCount = mMenuItems.size();
        if ((itemCount < 1) || (mPopupWindow != null)) return;

        WindowManager wm  = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Wider than tall counts as landscape; a square display uses the portrait count.
        if (display.getWidth() > display.getHeight() ) {
            isLandscape = true;
        }

        View mView = mLayoutInflater.inflate(R.layout.cobo_confirm_menu, null);

        mPopupWindow = new PopupWindow(
                mView,
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT,
                false
        );
        mPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);
        mPopupWindow.setWidth(display.getWidth());
        mPopupWindow.setHeight(Util.ScreenHeight); //in PX
        mPopupWindow.showAtLocation(v, Gravity.TOP, 0, 0);

        /* To prevent touch events outside the screen: start */

        int itemsPerLine = mItemsPerLineInPortraitOrientation;
        if (isLandscape) {
            itemsPerLine = mItemsPerLineInLandscapeOrientation;
        }

        // Rows are the ceiling of itemCount / itemsPerLine: 7 items at 3 per line give 7 / 3 = 2,
        // plus one for remainder 1, so 3 rows.
        if (itemCount < itemsPerLine) {
            mRows = 1;
        }else {
            mRows = itemCount / itemsPerLine;
            if (itemCount % itemsPerLine != 0) {
                mRows++;
            }
        }


        RelativeLayout menuOutSide = (RelativeLayout) mView.findViewById(R.id.cobo_confirm_menu_outside);
        menuOutSide.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getPointerCount() == 1) {
                    // A tap is a move of less than 10 dp between down and up, with squared
                    // distances compared to skip a square root. At 3 px per dp the limit is 30 px,
                    // squared 900, so a 20 by 20 px move (800) hides the menu but 30 by 10 (1000)
                    // does not.
                    float discriminantDist = 10*Util.getOneDp(mContext);
                    float discriminantDistSqr = discriminantDist * discriminantDist;
                    float newX;
                    float newY;
                    float difX;
                    float difY;
                    float difDistSqr;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        outSideX = event.getX();
                        outSideY = event.getY();
                    }else if(event.getAction() == MotionEvent.ACTION_UP) {
                        newX = event.getX();
                        newY = event.getY();
                        difX = newX - outSideX;
                        difY = newY - outSideY;
                        difDistSqr = difX * difX + difY * difY;
                        if (difDistSqr < discriminantDistSqr) {
                            hide();
                        }
                    }else if(event.getAction() == MotionEvent.ACTION_MOVE) {

                    }
                }
                // Every event is consumed, so touches on the outside area never reach views
                // beneath the popup.
                return true;
            }
        });
        /* To prevent touch events outside the screen: done */
        TextView title2 = (TextView) mView.findViewById(R.id.cobo_confirm_menu_title2);
        title2.setText(this.title);
        TableLayout table = (TableLayout) mView.findViewById(R.id.cobo_confirm_menu_table);
        table.removeAllViews();

        int i;
        int j;
        for (i = 0; i < this.mRows; ++i) {
            TableRow row = new TableRow(this.mContext);
            row.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            for (j = 0; j < itemsPerLine; ++j) {
                // Index is row times itemsPerLine plus column; the bound leaves the last row
                // short, e.g. with 7 items at 3 per line, row 2 holds only index 6.
                if (((i * itemsPerLine) + j) < itemCount) {
                    final CoboMenuTxtItem cmi = mMenuItems.get((i * itemsPerLine) + j);
                    View itemLayout = mLayoutInflater.inflate(R.layout.cobo_menu_txt_item, null);

                    TextView tv = (TextView) itemLayout.findViewById(R.id.cobo_menu_txt_item_title);
                    tv.setText(cmi.getCaption());
                    itemLayout.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v){
                            // The listener hears the selection before dismissal; with
                            // mHideOnSelect false the menu stays open for more picks.
                            mListener.MenuItemSelectedEvent(cmi);
                            if (mHideOnSelect) hide();
                        }
                    });
                    row.addView(itemLayout);
                }
            }
            table.addView(row);
        }
    }

    public synchronized void hide() {
        // With no popup this only clears the flag; nulling the popup lets the next show() build a
        // new one.
        mIsShowing = false;
        if (mPopupWindow != null ){
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }
}
