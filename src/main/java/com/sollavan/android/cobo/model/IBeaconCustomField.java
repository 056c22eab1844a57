/*
 * Holds seven public string fields and no methods or parsing logic of its own.
 */
package com.sollavan.android.cobo.model;

public class IBeaconCustomField {
    public String title;
    public String desc;
    public String target;
    public String img;
    public String target_type;
    public String ui_type;
    public String ga;
}
