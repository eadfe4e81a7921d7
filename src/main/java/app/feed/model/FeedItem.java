/*
 * Converts between the fields and a flat JSON object with the same names; that JSON is the only
 * form kept in the database or passed between screens, since writeToParcel and CREATOR go through
 * toJson and fromJson. A field added here needs a line in both methods or it is lost on every
 * trip.
 */
package app.feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One picture of the feed. The feed server sends it as a JSON object with these field names, the
 * "cube" database keeps that same JSON, and a Parcel carries it as that JSON text.
 */
public class FeedItem implements Parcelable {

    public int feedId;
    /**
     * The row of this item in "cube", 0 when it is not starred.
     */
    public int starId;
    public String title;
    public String detail;
    public String detailUrl;
    public String imageUrl;
    public String iconUrl;
    public String label;
    public String tags;
    public String extra;
    public String searchData;

    public static FeedItem fromJson(JSONObject json) {
        FeedItem item = new FeedItem();
        // Missing or unparsable keys give optInt's 0 and optString's default instead of an
        // exception, so a partial object still yields an item.
        item.feedId = json.optInt("feedId");
        item.starId = json.optInt("starId");
        item.title = json.optString("title");
        item.detail = json.optString("detail");
        item.detailUrl = json.optString("detailUrl");
        item.imageUrl = json.optString("imageUrl");
        item.iconUrl = json.optString("iconUrl");
        item.label = json.optString("label");
        item.tags = json.optString("tags");
        item.extra = json.optString("extra");
        item.searchData = json.optString("searchData");
        return item;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("feedId", feedId);
            json.put("starId", starId);
            // JSONObject.put with a null value removes the key, so a null string comes back from
            // fromJson as optString's default, not as null.
            json.put("title", title);
            json.put("detail", detail);
            json.put("detailUrl", detailUrl);
            json.put("imageUrl", imageUrl);
            json.put("iconUrl", iconUrl);
            json.put("label", label);
            json.put("tags", tags);
            json.put("extra", extra);
            json.put("searchData", searchData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, only one string.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel source) {
            try {
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                // An unreadable parcel fails with an exception instead of yielding an empty item.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
