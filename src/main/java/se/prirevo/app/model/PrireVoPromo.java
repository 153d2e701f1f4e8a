/*
 * Builds a store item's metadata from a server JSON object and carries it between Android
 * components as a Parcelable. The JSON constructor fills every final field, using 0, empty strings
 * or empty arrays for most absent keys. The Parcel constructor and writeToParcel move the same
 * fields in one fixed order. Image paths are kept relative and turned into full URLs by
 * ApiUrls.getContentUrl only when a getter is called. Install and update state come from an int
 * that PreferenceUtils stores under the item's id.
 */
package se.prirevo.app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.prirevo.app.network.ApiUrls;
import se.prirevo.app.util.CoinBalance;
import se.prirevo.engine.prirevo.connection.Connection;
import se.prirevo.engine.utils.PreferenceUtils;

public class PrireVoPromo implements Parcelable {

    /**
     * Android finds this field by name to rebuild instances from a Parcel, which it does through
     * the private Parcel constructor.
     */
    public final static Creator<PrireVoPromo> CREATOR = new Creator<PrireVoPromo>() {

        @Override
        public PrireVoPromo createFromParcel(Parcel source) {
            return new PrireVoPromo(source);
        }
        @Override
        public PrireVoPromo[] newArray(int size) {
            return new PrireVoPromo[size];
        }
    };

    private final String id;
    private final String name;
    private final int version;
    private final int minEngineVersion;
    private final float rating;
    private final int downloads;
    private final int price;
    private final String[] tags;
    private final String shortDescription;
    private final String longDescription;
    private final String promoSquareUrl;
    private final String promoWideUrl;
    private final String iconPath;
    private final String previews[];
    private final String videoUrl;
    private final String dateCreated;
    private final String dateModified;
    private final String[] permissions;
    private final Connection[] connections;

    /**
     * id, name, version and minEngineVersion are required: getString and getInt throw
     * JSONException when they are missing, so no promo is built without them.
     */
    public PrireVoPromo(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        version = json.getInt("version");
        minEngineVersion = json.getInt("minEngineVersion");
        // rating is read as a string and parsed with Float.valueOf, so a non-numeric value throws
        // NumberFormatException rather than JSONException; a missing key gives 0.
        rating = json.has("rating") ? Float.valueOf(json.getString("rating")) : 0;

        downloads = json.has("downloads") ? json.getInt("downloads") : 0;
        price = json.has("price") ? json.getInt("price") : 0;

        if (json.has("tags")) {
            JSONArray tagsj = json.getJSONArray("tags");
            tags = new String[tagsj.length()];

            for (int iTag = 0; iTag < tagsj.length(); ++iTag) {
                String tag = tagsj.getString(iTag);
                tags[iTag] = tag;
            }
        } else {
            tags = new String[0];
        }
        if (json.has("description")) {
            JSONObject descriptionj = json.getJSONObject("description");
            shortDescription = descriptionj.has("short") ? descriptionj.getString("short") : "";
            longDescription = descriptionj.has("long") ? descriptionj.getString("long") : "";
        } else {
            shortDescription = "";
            longDescription = "";
        }
        if (json.has("images")) {
            JSONObject imagesj = json.getJSONObject("images");
            // Each image path loses its first two characters, e.g. "xxicon.png" becomes
            // "icon.png"; a path shorter than two characters throws
            // StringIndexOutOfBoundsException.
            promoSquareUrl = imagesj.has("promoSquare") ? imagesj.getString("promoSquare").substring(2) : "";
            promoWideUrl = imagesj.has("promoWide") ? imagesj.getString("promoWide").substring(2) : "";
            iconPath = imagesj.has("icon") ? imagesj.getString("icon").substring(2) : "";

            if (imagesj.has("previews")) {
                JSONArray previewsj = imagesj.getJSONArray("previews");
                previews = new String[previewsj.length()];

                for (int iPreview = 0; iPreview < previewsj.length(); ++iPreview) {
                    // Previews are trimmed the same way, one array slot per JSON entry, in order.
                    previews[iPreview] = previewsj.getString(iPreview).substring(2);
                }
            } else {
                previews = new String[0];
            }
        } else {
            promoSquareUrl = "";
            promoWideUrl = "";
            iconPath = "";
            previews = new String[0];
        }
        if (json.has("video")) {
            String url = json.getString("video");
            // An empty video string is stored as null. This way getVideoFileName returns null both when
            // the key is missing and when it is empty.
            videoUrl = TextUtils.isEmpty(url) ? null : url;
        } else {
            videoUrl = null;
        }

        // An absent dates object leaves both dates null, while a dates object missing a key gives
        // an empty string, so readers must handle both.
        if (json.has("dates")) {
            JSONObject datesj = json.getJSONObject("dates");
            dateCreated = datesj.has("dateCreated") ? datesj.getString("dateCreated") : "";
            dateModified = datesj.has("dateModified") ? datesj.getString("dateModified") : "";
        } else {
            dateCreated = null;
            dateModified = null;
        }

        if (json.has("permissions")) {
            JSONArray permissionsj = json.getJSONArray("permissions");
            permissions = new String[permissionsj.length()];

            for (int iPerm = 0; iPerm < permissions.length; ++iPerm) {
                String perm = permissionsj.getString(iPerm);
                permissions[iPerm] = perm;
            }
        } else {
            permissions = new String[0];
        }

        if (json.has("connections")) {
            JSONArray connectionsj = json.getJSONArray("connections");
            connections = new Connection[connectionsj.length()];

            // Each key must map through Connection.fromKey; a single unknown key throws
            // JSONException and fails the whole promo.
            for (int iConnection = 0; iConnection < connections.length; ++iConnection) {
                String key = connectionsj.getString(iConnection);

                Connection connection = Connection.fromKey(key);
                if (connection == null) {
                    throw new JSONException("Failed to parse Connection: " + key);
                }
                connections[iConnection] = connection;
            }
        } else {
            connections = new Connection[0];
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving or adding a field in one
     * without the other shifts every later read. Each array's length is read first to size it,
     * since readStringArray fills an existing array of matching length.
     */
    private PrireVoPromo(Parcel parcel) {
        id = parcel.readString();
        name = parcel.readString();
        version = parcel.readInt();
        minEngineVersion = parcel.readInt();
        rating = parcel.readFloat();
        downloads = parcel.readInt();
        price = parcel.readInt();
        tags = new String[ parcel.readInt() ];
        parcel.readStringArray(tags);

        shortDescription = parcel.readString();
        longDescription = parcel.readString();

        promoSquareUrl = parcel.readString();
        promoWideUrl = parcel.readString();
        iconPath = parcel.readString();
        previews = new String[ parcel.readInt() ];
        parcel.readStringArray(previews);

        videoUrl = parcel.readString();
        dateCreated = parcel.readString();
        dateModified = parcel.readString();
        permissions = new String[ parcel.readInt() ];
        parcel.readStringArray(permissions);

        String[] keys = new String[ parcel.readInt() ];
        parcel.readStringArray(keys);
        connections = new Connection[ keys.length ];
        // Connections travel as their keys and are looked up again here.
        for (int i = 0; i < connections.length; ++i)
            connections[i] = Connection.fromKey(keys[i]);

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(version);
        dest.writeInt(minEngineVersion);
        dest.writeFloat(rating);
        dest.writeInt(downloads);
        dest.writeInt(price);
        // The count goes ahead of writeStringArray's own data so the reader can allocate the array
        // before filling it.
        dest.writeInt(tags.length);
        dest.writeStringArray(tags);
        dest.writeString(shortDescription);
        dest.writeString(longDescription);
        dest.writeString(promoSquareUrl);
        dest.writeString(promoWideUrl);
        dest.writeString(iconPath);
        dest.writeInt(previews.length);
        dest.writeStringArray(previews);
        dest.writeString(videoUrl);
        dest.writeString(dateCreated);
        dest.writeString(dateModified);
        dest.writeInt(permissions.length);
        dest.writeStringArray(permissions);
        dest.writeInt(connections.length);
        // Connections are flattened to their key strings; the Parcel constructor maps them back
        // with Connection.fromKey.
        String[] keys = new String[connections.length];
        for (int i = 0; i < keys.length; ++i)
            keys[i] = connections[i].key;
        dest.writeStringArray(keys);
    }

    /**
     * 0 means the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the internal array itself, so changes made by a caller show in this promo.
     */
    public Connection[] getConnections() {
        return connections;
    }

    /**
     * An item counts as installed when a nonzero version is stored under its id; 0 is the default
     * for a missing entry.
     */
    public boolean isInstalled(Context context) {
        return PreferenceUtils.getInt(context, id, 0) != 0;
    }

    /**
     * Builds the full URL from the trimmed icon path on each call.
     */
    public String getIconUrl() {
        return ApiUrls.getContentUrl(iconPath);
    }

    /**
     * Needs an install and an older stored version: stored 3 with version 5 gives true, stored 5
     * gives false, and a missing entry reads as 0 and gives false.
     */
    public boolean isUpdateAvailable(Context context) {
        int installedVersion = PreferenceUtils.getInt(context, id, 0);
        return installedVersion != 0 && installedVersion < version;
    }

    public String getId() {
        return id;

    }

    public String getLongDescription() {
        return longDescription;
    }

    public int getMinEngineVersion() {
        return minEngineVersion;
    }


    public String getName() {
        return name;
    }

    public String[] getPermissions() {
        return permissions;
    }

    /**
     * Builds a new array of full URLs on each call, so changing it leaves the stored paths
     * untouched.
     */
    public String[] getPreviews() {
        String[] urls = new String[previews.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = ApiUrls.getContentUrl(previews[i]);
        }
        return urls;
    }

    public int getPrice() {
        return price;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getPromoSquareUrl() {
        return ApiUrls.getContentUrl(promoSquareUrl);
    }

    public String[] getTags() {
        return tags;
    }

    public int getVersion() {
        return version;
    }

    public String getPromoWideUrl() {
        return ApiUrls.getContentUrl(promoWideUrl);
    }

    // Last path segment of the video URL, without the query string
    public String getVideoFileName() {
        if (videoUrl == null)
            return null;
        // Example: "media/clips/intro.mp4?t=10" splits to "media/clips/intro.mp4" and keeps
        // "intro.mp4"; with no slash, lastIndexOf gives -1 and the whole part is kept.
        String[] parts = videoUrl.split("\\?");
        String videoId = parts[0];
        videoId = videoId.substring(videoId.lastIndexOf("/") + 1, videoId.length());
        return videoId;
    }

    /**
     * Validity here depends only on CoinBalance.isOwned for this id, not on any parsed field.
     */
    public boolean isValid() {
        return CoinBalance.isOwned(id);
    }

}
