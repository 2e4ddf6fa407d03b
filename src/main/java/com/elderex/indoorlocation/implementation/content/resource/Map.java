/*
 * Holds one map record as read from JSON by its generated mapper, keeping the timestamps as raw
 * strings that are parsed only when asked for.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@JsonObject
public class Map {
    @JsonField
    public int id;
    @JsonField
    public int level;
    @JsonField
    public double width;
    @JsonField
    public double height;
    @JsonField
    public List<Double[]> lat_lng_bound;
    @JsonField
    public boolean rectified_status;
    @JsonField
    public GeoTransform geo_transform;
    @JsonField
    public String uuid;
    @JsonField
    public String map_original_url;
    @JsonField
    public String floor_map_configuration;
    @JsonField
    public String floor_map_geo_features;
    @JsonField
    public String updated_at;

    @JsonField
    public String created_at;

    /**
     * Reads updated_at with a UTC formatter made fresh on every call, so no formatter instance is
     * shared between calls.
     */
    protected Date updatedAt() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // the trailing 'Z' marks the timestamp as UTC
        df.setTimeZone(tz);
        try {
            // parse reads from the start of the text and may leave trailing characters unread;
            // text that does not match the pattern ends in the catch and yields null.
            return df.parse(updated_at);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            // Renders the object as JSON text through the registered mapper.
            return LoganSquare.serialize(this);
        } catch (IOException e) {
            return null;
        }
    }
}
