/*
 * Wraps an annotation with a change status and builds the JSON body that reports it, keyed by the
 * annotation's sessionId as command_id. toData adds position, type and either text content or the
 * Base64 contents of the local audio file, but only for new or changed annotations; deletions send
 * only the command id and status.
 */
package com.sollavan.android.cobo.model;

import android.util.Base64;
import android.util.Log;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationCommand {

  public enum CommandStatus {
    STATE_NEW,
    STATE_CHANGED,
    STATE_DELETED
  }

  public Annotation annotation;
  public String commandId, id;
  /**
   * Must be set before toData; it is not set by the constructor.
   */
  public CommandStatus status;

  public AnnotationCommand(Annotation pAnnotation) {
    commandId = pAnnotation.sessionId;
    annotation = pAnnotation;
  }

  public String commandStatusString(CommandStatus pCommandStatus) {
    String s = null;
    switch (pCommandStatus) {
      case STATE_CHANGED:
        s = "Changed";
        break;
      case STATE_DELETED:
        s = "Deleted";
        break;
      case STATE_NEW:
        s = "New";
        break;
    }

    return s;
  }

  /**
   * Any failure, including a null status or an unreadable audio file, is caught and makes this
   * return null rather than throwing.
   */
  public JSONObject toData() {
    JSONObject data = new JSONObject();
    try {
      data.put("command_id", commandId);
      data.put("status", commandStatusString(this.status));

      if (this.status == CommandStatus.STATE_NEW || this.status == CommandStatus.STATE_CHANGED) {
        if (annotation.id != null)
          data.put("id", annotation.id);
        data.put("positionx", annotation.x);
        data.put("positiony", annotation.y);
        data.put("annotation_type", annotation.annotationTypeString());
        if (annotation.isTextAnnotation()) {
          data.put("content", annotation.content);
        } else if (annotation.isAudioAnnotation()) {
            // audioFileName is used as a file path; the whole file is read into memory and Base64
            // encoded.
            File file = new File(annotation.audioFileName);
            String encoded = Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.DEFAULT);
            Log.w("TODATA ANNOTATION COMMAND", "~~~~~~~~ Encoded: " + encoded);
            data.put("audio", encoded);
        }
      }
    } catch (JSONException je) {
      je.printStackTrace();
      data = null;
    } catch (Exception e) {
      e.printStackTrace();
      data = null;
    }
    return data;
  }
}
