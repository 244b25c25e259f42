package eu.ixtetro.NativeMedAbbrev;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the "new version" dialog shows, kept in Storage so the dialog can be shown again after the
 * activity is recreated.
 */
public class NewAppVersionDialogPack {

    private String versionNumber;
    private String remoteJSON;
    /**
     * Starts as an empty object, so the getter never returns null.
     */
    private JSONObject newContentJSON = new JSONObject();
    private final List<String> newContent = new ArrayList<>();

    public NewAppVersionDialogPack() {
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    /** The whole remote configuration JSON, as a string. */
    public String getRemoteJSON() {
        return remoteJSON;
    }

    public void setRemoteJSON(String remoteJSON) {
        this.remoteJSON = remoteJSON;
    }

    /**
     * Stores a copy of the what's-new JSON, so later changes to the given object do not reach the
     * pack. Null, or an object that cannot be copied, leaves an empty object.
     */
    public void cloneNewContentJSON(JSONObject json) {
        JSONObject copy = new JSONObject();
        if (json != null) {
            try {
                // Parsing the text again makes new nested objects and arrays too, so the copy
                // shares nothing with json.
                copy = new JSONObject(json.toString());
            } catch (JSONException e) {
                // The copy stays the empty object made above.
                e.printStackTrace();
            }
        }
        // Replaced only once the copy is finished, so a failed parse never leaves a half-filled
        // object.
        newContentJSON = copy;
    }

    /** The copy made by cloneNewContentJSON; never null. */
    public JSONObject getNewContentJSON() {
        return newContentJSON;
    }

    /** The what's-new lines; the list itself is returned, so callers add to it. */
    public List<String> getNewContent() {
        return newContent;
    }
}
