/*
 * Plain data holder for a point-of-interest record read from JSON. Its fields are protected so the
 * mapper in this package can set them directly, while other code only gets getters.
 */
package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.IOException;

@JsonObject
public class ElderexPoiPayload {

    public static final String TAG = ElderexPoiPayload.class.getCanonicalName();

    @JsonField
    protected int id;

    @JsonField
    protected String name;

    @JsonField(name="poi_tags")
    protected String[] poiTags;

    @JsonField
    protected String description;

    @JsonField
    protected String link;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String[] getPoiTags() {
        return poiTags;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        // Returns the JSON form through LoganSquare and falls back to "{}" if serialization throws
        // IOException.
        try {
            return LoganSquare.serialize(this);
        } catch (IOException e) {
            return "{}";
        }
    }
}
