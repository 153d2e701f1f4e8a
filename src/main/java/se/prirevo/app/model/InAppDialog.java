/*
 * Holds the texts and images of an in-app purchase dialog, read from one JSON object. Every field
 * is final and set once in the constructor, and any missing key throws JSONException. The getters
 * return the values as read, with the buy and close texts served as the positive and negative
 * button labels.
 */
package se.prirevo.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppDialog {
    private final String id;
    private final String inapp;
    private final String dialogImage;
    private final String image;
    private final String title;
    private final String body;
    private final String dialogBuyText;
    private final String dialogCloseText;

    public InAppDialog(JSONObject json) throws JSONException {
        id = json.getString("id");
        inapp = json.getString("inapp");
        // Checks only that "enabled" exists and reads as a boolean, since getBoolean throws
        // JSONException otherwise; the value itself is not kept.
        json.getBoolean("enabled");
        dialogImage = json.getString("dialogimage");
        image = json.getString("image");
        title = json.getString("title");
        body = json.getString("body");
        dialogBuyText = json.getString("dialogbuytext");
        dialogCloseText = json.getString("dialogclosetext");
    }

    public String getBody() {
        return body;
    }

    public String getPositiveButtonText() {
        return dialogBuyText;
    }

    public String getNegativeButtonText() {
        return dialogCloseText;
    }

    public String getDialogImage() {
        return dialogImage;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getInApp() {
        return inapp;
    }

    public String getTitle() {
        return title;
    }
}
