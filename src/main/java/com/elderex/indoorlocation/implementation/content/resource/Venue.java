package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

/**
 * A venue of the application with its maps. updated_at uses the pattern yyyy-MM-dd'T'HH:mm:ss'Z'
 * in UTC, like the maps' own dates.
 */
@JsonObject
public class Venue {

    @JsonField
    public int id;

    @JsonField
    public String updated_at;

    @JsonField
    public List<Map> u_maps;

}
