/*
 * Question model holding an id, object type and text, each read from JSON with optString, so a
 * missing key gives "".
 */
package com.sollavan.android.cobo.model;

import org.json.JSONObject;

public class Question extends BaseModel{
	public String text;
	
	public Question(JSONObject jsonObject) {
		super(jsonObject);
	}

	@Override
	public void updateObject(JSONObject jsonObject) {
		id = jsonObject.optString("id");
		objectType = jsonObject.optString("object_type");
		text = jsonObject.optString("text");
	}
	
}
