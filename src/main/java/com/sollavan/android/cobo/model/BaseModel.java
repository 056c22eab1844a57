/*
 * Base for models filled from JSON, where the JSON constructor calls the subclass's updateObject.
 * That call runs before the subclass constructor body and its field initializers, so a later
 * assignment in either overrides what updateObject set. It also declares the comment, reddot and
 * activity-target interfaces that models can implement.
 */
package com.sollavan.android.cobo.model;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseModel {
    public String id;
    public String objectType;

    protected BaseModel() {
        // Subclass should implement their own constructor
    }

    public BaseModel(JSONObject jsonObject) {
        updateObject(jsonObject);
    }

    public abstract void updateObject(JSONObject jsonObject);

    /**
     * By default merging new data is the same as a full update; subclasses can override it to
     * append instead.
     */
    public void appendObject(JSONObject jsonObject) {
        updateObject(jsonObject);
    }

    public void loadDependencyFromStore() {
        // by default, do nothing, subclass could override
    }

    public void loadCurrentUserStatus(JSONObject userStatus) {

    }

    public interface CommentableObject {
        int getCommentCount();

        ArrayList<Comment> getComment();

        void addNewComment(Comment comment);
    }

    public interface ReddotableObject {

        int reddotCount();

        void setReddotCount(int count);

        boolean isReddotedByUser();

        void reddotedByUser();

        void unReddotedByUser();
    }

    public interface ActivityTarget {
        int getDominantColor();

        String getTargetImageURL();

        String getTargetTitle();
    }
}
