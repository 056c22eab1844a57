/*
 * Story-link notification model read from JSON: id, content, type and the hyphenated
 * push-notification-id key. optString turns any missing key into "".
 */
package com.sollavan.android.cobo.model;

import org.json.JSONObject;

public class StoryLinkNotification extends BaseModel {

	public String type;
	public String content;
	public String push_notification_id;
	
	public StoryLinkNotification(JSONObject jsonObject) {
		super(jsonObject);
	}

	@Override
	public void updateObject(JSONObject jsonObject) {
		id = jsonObject.optString("id");
		push_notification_id = jsonObject.optString("push-notification-id");
		content = jsonObject.optString("content");
		type = jsonObject.optString("type");
	}
	
}
