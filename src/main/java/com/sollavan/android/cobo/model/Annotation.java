/*
 * Holds one text or audio annotation placed at an x, y position, and can be filled from server
 * JSON, carried in a Parcel, or created empty with a new random sessionId. updateObject reads the
 * server fields; it is called from the BaseModel constructor before this class's field
 * initializers run. writeToParcel and the private Parcel constructor read and write the same nine
 * fields in the same order. state holds one of the four string constants, and isEmpty checks for
 * missing content or a missing local audio file.
 */
package com.sollavan.android.cobo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.json.JSONObject;

public class Annotation extends BaseModel implements Parcelable {
    public static final String NEW = "New";
    public static final String CHANGED = "Changed";
    public static final String DELETED = "Deleted";
    public static final String NOCHANGE = "noChange";
    /**
     * Rebuilds annotations from a Parcel through the private constructor, so the read order there
     * must match writeToParcel.
     */
    public static final Parcelable.Creator<Annotation> CREATOR = new Parcelable.Creator<Annotation>() {
        public Annotation createFromParcel(Parcel in) {
            return new Annotation(in);
        }

        public Annotation[] newArray(int size) {
            return new Annotation[size];
        }
    };
    public AnnotationType annotationType;
    public float x, y;
    /**
     * When built from JSON, this initializer runs after updateObject; updateObject does not set
     * state, and fields it does set must not get initializers here or they would overwrite the
     * parsed values.
     */
    public String state = NEW;
    public String content, audioFileName, audioURL;
    public String sessionId;

    public Annotation() {
        sessionId = UUID.randomUUID().toString();
        // values()[0] is TEXT_ANNOTATION, so a new annotation starts as text.
        annotationType = AnnotationType.values()[0];
        state = NEW;
        content = "";
        audioFileName = "";
    }

    private Annotation(Parcel in) {
        id = in.readString();
        sessionId = in.readString();
        audioFileName = in.readString();
        audioURL = in.readString();
        content = in.readString();
        // readValue pairs with writeValue, which stores the enum in serialized form.
        annotationType = (AnnotationType) in.readValue(AnnotationType.class.getClassLoader());
        x = in.readFloat();
        y = in.readFloat();
        state = in.readString();
    }

    public Annotation(JSONObject jsonObject) {
        super(jsonObject);
        state = NEW;
        sessionId = UUID.randomUUID().toString();
        audioFileName = "";
    }

    @Override
    public void updateObject(JSONObject jsonObject) {
        // optString gives "" for a missing key, and optDouble gives NaN, so a missing position
        // makes x or y NaN.
        id = jsonObject.optString("id");
        audioURL = jsonObject.optString("audio");
        content = jsonObject.optString("content");
        // Any annotation_type other than exactly "Audio" becomes a text annotation.
        annotationType = jsonObject.optString("annotation_type").equals("Audio") ? AnnotationType.AUDIO_ANNOTATION : AnnotationType.TEXT_ANNOTATION;
        x = (float) jsonObject.optDouble("positionx");
        y = (float) jsonObject.optDouble("positiony");
    }

    /**
     * Returns the same "Text" and "Audio" strings that updateObject reads back.
     */
    public String annotationTypeString() {

        String s = null;
        switch (annotationType) {
            case TEXT_ANNOTATION:
                s = "Text";
                break;
            case AUDIO_ANNOTATION:
                s = "Audio";
        }

        return s;
    }

    public boolean isTextAnnotation() {
        return annotationType == AnnotationType.TEXT_ANNOTATION;
    }

    public boolean isAudioAnnotation() {
        return annotationType == AnnotationType.AUDIO_ANNOTATION;
    }

    /**
     * Text counts as empty with no content, audio with no local file name; an audio annotation
     * parsed from JSON has only audioURL set, so it is empty until audioFileName is filled.
     */
    public boolean isEmpty() {
        return isEmptyAudioAnnotation() || isEmptyTextAnnotation();
    }

    public boolean isEmptyTextAnnotation() {
        return isTextAnnotation() && content.isEmpty();
    }

    public boolean isEmptyAudioAnnotation() {
        return isAudioAnnotation() && audioFileName.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(sessionId);
        out.writeString(audioFileName);
        out.writeString(audioURL);
        out.writeString(content);
        out.writeValue(annotationType);
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeString(state);
    }

    @Override
    public String toString() {
        return "Annotation{" +
                "id='" + id + '\'' +
                "sessionId='" + sessionId + '\'' +
                ", audioFileName='" + audioFileName + '\'' +
                ", audioURL='" + audioURL + '\'' +
                ", content='" + content + '\'' +
                ", annotationType=" + annotationType +
                ", x=" + x +
                ", y=" + y +
                '}';
    }

    public enum AnnotationType {
        TEXT_ANNOTATION, AUDIO_ANNOTATION;
    }
}
