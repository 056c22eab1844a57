/*
 * Plain holder pairing a filter label with whether it is currently selected.
 */
package com.sollavan.android.cobo.model;

public class DossierFilterItem {
    public String title;
    public boolean isSelected;

    public DossierFilterItem(String title, boolean isSelected) {
        this.title = title;
        this.isSelected = isSelected;
    }

}
