/*
 * Contract for buttons that configure themselves and set their action label.
 */
package com.sollavan.android.cobo.widget;

public interface CoboButton {
    public void setup();
    public void setActionLabel();
}
