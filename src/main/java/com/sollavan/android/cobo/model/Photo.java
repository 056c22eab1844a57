/*
 * Models a photo and its annotations. It is built either from a local image path, which gets a
 * random session id and empty annotation lists, or from server JSON holding the url, size,
 * dominant colour and annotation ids. Annotations live in two lists. annotations is resolved from
 * the ApiManager store by loadDependencyFromStore. localAnnotations holds the edits set through
 * setAnnotations, and getAnnotations prefers it when it is present. The two command builders turn
 * the local and deleted annotations into JSON arrays for upload, inlining audio files as Base64.
 * Parcelable support writes and reads the fields in one fixed order.
 */
package com.sollavan.android.cobo.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends BaseModel implements Parcelable, Serializable {

    public String sessionId;
    public String url;
    public int height;
    public int width;
    public int dominantColor;
    public ArrayList<String> annotationIds;
    public ArrayList<Annotation> annotations;
    public String dominant;
    public String imageFilename;
    public ArrayList<Annotation> localAnnotations;

    // annotations marked for deletion.
    public ArrayList<Annotation> deletedAnnotations;

    public String getDominant() {
        return dominant;
    }


    /**
     * A locally created photo has no server id yet. The UUID session id identifies it, and all
     * three annotation lists start empty and non-null.
     */
    public Photo(String pImagePath) {
        sessionId = UUID.randomUUID().toString();

        imageFilename = pImagePath;

        annotationIds = new ArrayList<String>();
        annotations = new ArrayList<Annotation>();
        localAnnotations = new ArrayList<Annotation>();
    }

    public Photo(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        url = jsonObject.optString("url");
        width = jsonObject.optInt("width");
        height = jsonObject.optInt("height");
        dominant = jsonObject.optString("dominant");
        // The "null" check covers a JSON null, which optString returns as the text null. Missing,
        // null or empty values fall back to the hex 202020. The value gets a "#" prefix before
        // parsing, so "ff0000" is parsed as "#ff0000". A non-hex value makes Color.parseColor
        // throw.
        if (dominant == null || dominant.equals("null") || dominant.isEmpty()) {
            dominant = "202020";
            dominantColor = Color.parseColor("#"+dominant);
        }
        else
            dominantColor = Color.parseColor("#"+dominant);

        annotationIds = Util.getArrayListFromJSONArray(jsonObject.optJSONArray("annotations"));
    }

    /**
     * A non-null localAnnotations is returned even when it is empty, so local edits take priority
     * over the store. Otherwise the annotations are looked up by annotationIds. With no ids the
     * method returns a fresh empty list, never null.
     */
    public ArrayList<Annotation> getAnnotations() {
        if (localAnnotations != null) {
            return localAnnotations;
        }else if (annotationIds != null && annotationIds.size() > 0)
            return ApiManager.getInstance(null).getObjectsForKeys(annotationIds);
        return new ArrayList<Annotation>();
    }

    public void setAnnotations(ArrayList<Annotation> pAnnotations) {
        localAnnotations = pAnnotations;
    }


    public int numberOfTextAnnotation() {
        return countAnnotationByType(Annotation.AnnotationType.TEXT_ANNOTATION);
    }

    public int numberOfAudioAnnotation() {
        return countAnnotationByType(Annotation.AnnotationType.AUDIO_ANNOTATION);
    }
    /**
     * Counts the store-resolved annotations list, not localAnnotations. When
     * loadDependencyFromStore found no ids, that list is null and the count is 0.
     */
    public int countAnnotationByType(Annotation.AnnotationType annotationType) {

        int count = 0;
        List<String> tmpList = new ArrayList<>();

        if (annotations != null) {
            for (Annotation annotation : annotations) {
                if (annotationType == annotation.annotationType) {
                    tmpList.add(annotation.sessionId);
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void loadDependencyFromStore() {
        // The list stays null, not empty, when there are no ids. Code reading annotations must
        // handle that.
        annotations = null;
        if (annotationIds.size() > 0)
            annotations = ApiManager.getInstance(null).getObjectsForKeys(annotationIds);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Photo(Parcel) constructor field for field. dominantColor and
     * deletedAnnotations are not written, so a photo read back has dominantColor 0 and
     * deletedAnnotations null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(sessionId);
        out.writeString(url);
        out.writeInt(height);
        out.writeInt(width);
        out.writeString(dominant);

        out.writeStringArray(annotationIds.toArray(new String[annotationIds.size()]));

        // A null list is written as a marker that createTypedArrayList reads back as null, so a
        // null annotations value survives the round trip.
        out.writeTypedList(annotations);

        out.writeString(imageFilename);
        out.writeTypedList(localAnnotations);
    }


    private Photo(Parcel in) {
        id = in.readString();
        sessionId = in.readString();
        url = in.readString();
        height = in.readInt();
        width = in.readInt();
        dominant = in.readString();

        annotationIds = in.createStringArrayList();

        annotations = in.createTypedArrayList(Annotation.CREATOR);
        imageFilename = in.readString();
        localAnnotations = in.createTypedArrayList(Annotation.CREATOR);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };


    /**
     * Builds upload commands for every local or deleted annotation whose state is not "noChange".
     * Each command carries the server id, the state as status, the session id as command_id, the
     * position, the type, the content and any audio. The result is always an array, empty when
     * there are no changes.
     */
    public JSONArray getAnnotationCommandsChanged() {
        JSONArray annotationArray = new JSONArray();

        if (localAnnotations != null) {

            // local annotations with changes.
            for (int i = 0; i < localAnnotations.size(); i++) {
                Annotation annotation = localAnnotations.get(i);

                if (!"noChange".equals(annotation.state)) {

                    try {
                        JSONObject parameterDetailObject = new JSONObject();

                        Log.w("GET ANNOTATION COMMAND", annotation.x + " " + annotation.y + " " + annotation.annotationTypeString() + " " + annotation.content + " " + annotation.audioFileName);

                        parameterDetailObject.put("annotation_type", annotation.state);
                        parameterDetailObject.put("id", annotation.id);

                        parameterDetailObject.put("status", annotation.state);
                        parameterDetailObject.put("command_id", annotation.sessionId);
                        parameterDetailObject.put("positionx", annotation.x);
                        parameterDetailObject.put("positiony", annotation.y);
                        // JSONObject.put replaces an existing key, so annotation_type ends up
                        // holding the type string and the state is sent only under status.
                        parameterDetailObject.put("annotation_type", annotation.annotationTypeString());
                        parameterDetailObject.put("content", annotation.content);

                        if (annotation.isAudioAnnotation()) {

                            byte[] bytes = null;
                            File audioFile = new File(annotation.audioFileName);
                            bytes = FileUtils.readFileToByteArray(audioFile);
                            // Base64.DEFAULT inserts line breaks into long output, so the audio
                            // value is a multi-line string.
                            String encodedFile = Base64.encodeToString(bytes, Base64.DEFAULT);
                            parameterDetailObject.put("audio", encodedFile);
                        }

                        annotationArray.put(parameterDetailObject);

                    } catch (JSONException je) {
                        je.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        if (deletedAnnotations != null) {

            // deleted annotations.
            for (int i = 0; i < deletedAnnotations.size(); i++) {
                Annotation annotation = deletedAnnotations.get(i);

                if (!"noChange".equals(annotation.state)) {

                    try {
                        JSONObject parameterDetailObject = new JSONObject();

                        Log.w("GET ANNOTATION COMMAND", annotation.x + " " + annotation.y + " " + annotation.annotationTypeString() + " " + annotation.content + " " + annotation.audioFileName);

                        parameterDetailObject.put("annotation_type", annotation.state);
                        parameterDetailObject.put("id", annotation.id);

                        parameterDetailObject.put("status", annotation.state);
                        parameterDetailObject.put("command_id", annotation.sessionId);
                        parameterDetailObject.put("positionx", annotation.x);
                        parameterDetailObject.put("positiony", annotation.y);
                        parameterDetailObject.put("annotation_type", annotation.annotationTypeString());
                        parameterDetailObject.put("content", annotation.content);

                        // Unlike the local loop above, a deleted audio annotation is read from
                        // disk only when it has a file name. Otherwise it is sent without audio.
                        if (annotation.isAudioAnnotation() && !annotation.audioFileName.isEmpty()) {

                            byte[] bytes = null;
                            File audioFile = new File(annotation.audioFileName);
                            bytes = FileUtils.readFileToByteArray(audioFile);
                            String encodedFile = Base64.encodeToString(bytes, Base64.DEFAULT);
                            parameterDetailObject.put("audio", encodedFile);
                        }

                        annotationArray.put(parameterDetailObject);

                    } catch (JSONException je) {
                        je.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }


        }

        return annotationArray;

    }

    /**
     * Builds commands for every local annotation regardless of state, sending only position, type,
     * content and audio, with no id or status. Unlike getAnnotationCommandsChanged, it returns
     * null when localAnnotations is null.
     */
    public JSONArray getAnnotationCommands() {
        JSONArray annotationArray = null;

        if (localAnnotations != null) {
            annotationArray = new JSONArray();

            for (int i = 0; i < localAnnotations.size(); i++) {
                Annotation annotation = localAnnotations.get(i);

                try {
                    JSONObject parameterDetailObject = new JSONObject();

                    Log.w("GET ANNOTATION COMMAND", annotation.x + " " + annotation.y + " " + annotation.annotationTypeString() + " " + annotation.content + " " + annotation.audioFileName);

                    parameterDetailObject.put("positionx", annotation.x);
                    parameterDetailObject.put("positiony", annotation.y);
                    parameterDetailObject.put("annotation_type", annotation.annotationTypeString());
                    parameterDetailObject.put("content", annotation.content);

                    if (annotation.isAudioAnnotation()) {

                        byte[] bytes = null;
                        File audioFile = new File(annotation.audioFileName);
                        bytes = FileUtils.readFileToByteArray(audioFile);
                        String encodedFile = Base64.encodeToString(bytes, Base64.DEFAULT);
                        parameterDetailObject.put("audio", encodedFile);
                    }

                    annotationArray.put(parameterDetailObject);

                } catch (JSONException je) {
                    je.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }


        }

        return annotationArray;

    }

    @Override
    public String toString() {
        return "Photo{" +
                "id='" + id + '\'' +
                "sessionId='" + sessionId + '\'' +
                ", url='" + url + '\'' +
                ", height=" + height +
                ", width=" + width +
                ", dominant=" + dominant +
                ", annotationIds=" + annotationIds +
                ", annotations=" + annotations +
                ", imageFilename='" + imageFilename + '\'' +
                ", localAnnotations=" + localAnnotations +
                ", deletedAnnotations=" + deletedAnnotations +
                '}';
    }
}
