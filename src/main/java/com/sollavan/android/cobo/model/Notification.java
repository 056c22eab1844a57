/*
 * Models a server notification and turns its text template into the string shown to the user.
 * updateObject copies raw fields and ids out of the JSON. loadDependencyFromStore then resolves
 * the owner, target and trigger users through the ApiManager object store. getMessageByType fills
 * the template's placeholders from those resolved objects, so it needs loadDependencyFromStore to
 * have run first, or triggers is still null. The type constants choose how the placeholders are
 * filled.
 */
package com.sollavan.android.cobo.model;

import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.Util;
import com.sollavan.android.cobo.util.text.StringHelper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Notification extends BaseModel {

    public static final String NOTIFICATION_TYPE_UNDEFINED = "undefined";

    public static final String NOTIFICATION_TYPE_REQUEST = "request_notification";

    public static final String NOTIFICATION_TYPE_FOLLOW = "follow_notification";

    public static final String NOTIFICATION_TYPE_MESSAGE = "message_notification";

    public static final String NOTIFICATION_TYPE_STORY_LINK = "push_notification";

    //Comment and reddot notifications behave the same way.
    public static final String NOTIFICATION_TYPE_REDDOT = "reddot_notification";

    public static final String NOTIFICATION_TYPE_COMMENT = "comment_notification";

    public String type;
    public String textTemplate;
    public boolean isRead;
    public User owner;
    public String ownerId;
    public ArrayList<String> triggerIds;
    public BaseModel target;
    public String targetId;
    public String targetType;
    public Date createdAt;
    public Date updatedAt;

    public ArrayList<User> triggers;


    public Notification(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        type = jsonObject.optString("type");
        textTemplate = jsonObject.optString("text_template");
        // optString renders a JSON boolean true as the text "true", so both a boolean and the
        // string "true" mark the notification read. A missing key gives "", which counts as
        // unread.
        isRead = jsonObject.optString("is_read").equals("true");

        ownerId = jsonObject.optString("owner_id");
        targetId = jsonObject.optString("target_id");
        targetType = jsonObject.optString("target_type");
        triggerIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("trigger_ids"));
        // The server sends seconds and Date wants milliseconds, so 1500 becomes 1,500,000 ms. A
        // missing key gives optLong's default 0, which is the epoch.
        updatedAt = new Date(jsonObject.optLong("updated_at") * 1000);
        createdAt = new Date(jsonObject.optLong("created_at") * 1000);

    }

    @Override
    public void loadDependencyFromStore() {
        // Owner and target are reset to null each time, so a reload with empty ids clears any
        // objects resolved earlier. optString yields "" for a missing key, which is why each id is
        // checked with isEmpty.
        owner = null;
        if (!ownerId.isEmpty())
            owner = (User) ApiManager.getInstance(null).getObjectForKey(ownerId);
        target = null;
        if (!targetId.isEmpty())
            target = ApiManager.getInstance(null).getObjectForKey(targetId);

        triggers = new ArrayList<User>();
        if (!triggerIds.isEmpty()) {
            triggers = ApiManager.getInstance(null).getObjectsForKeys(triggerIds);
        }
    }

    /**
     * Returns textTemplate unchanged for message, story-link, undefined and unknown types. The
     * other types go through StringHelper.replaceNeedlesWithValues, with a value array built from
     * the resolved users and target.
     */
    public String getMessageByType() {

        String returnMessage = "";

        switch (type) {
            case NOTIFICATION_TYPE_MESSAGE:
                returnMessage = textTemplate;
                break;

            case NOTIFICATION_TYPE_REDDOT:

			case NOTIFICATION_TYPE_COMMENT:
                // Holds one slot per trigger plus a last slot for the target title. For example,
                // two triggers give [name1, name2, title], three values for the template.
                String[] nameData = new String[triggers.size() + 1];

                for (int i = 0; i < triggers.size(); i++) {
                    User triggerUser = triggers.get(i);
                    String displayName;
                    if (triggerUser != null) {
                        // The signed-in user is shown as "You". A null user or a null display name
                        // gives an empty string, so the array always has a value in every slot.
                        if (triggerUser.id.equalsIgnoreCase(CurrentUserHelper.getInstance().getUserId())) {
                            displayName = "You";
                        } else if (triggerUser.displayName != null) {
                            displayName = triggerUser.displayName;
                        } else {
                            displayName = "";
                        }

                    } else {
                        displayName = "";
                    }

                    nameData[i] = displayName;
                }

                if (target != null)
                    nameData[triggers.size()] = ((ActivityTarget) target).getTargetTitle();
                else
                    nameData[triggers.size()] = "";
                returnMessage = StringHelper.replaceNeedlesWithValues(textTemplate, nameData);
                break;

            // Follow and request templates get exactly one value: the first trigger's display
            // name, or "" when there are no triggers.
            case NOTIFICATION_TYPE_FOLLOW:
            case NOTIFICATION_TYPE_REQUEST:
                String[] followerNamedata = new String[1];

                if (triggers != null && triggers.size() > 0)
                    followerNamedata[0] = triggers.get(0).displayName;
                else
                    followerNamedata[0] = "";

                returnMessage = StringHelper.replaceNeedlesWithValues(textTemplate, followerNamedata);
                break;
            // Falls back to the raw template, so a type without a case still shows its text, with
            // its placeholders left unfilled.
            default:
                returnMessage = textTemplate;
                break;

        }
        return returnMessage;
    }

}
