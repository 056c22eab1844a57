/*
 * Declares an empty class with no fields or methods.
 */
package com.sollavan.android.cobo.activity;

public class SideMenuActivity {

}
