/*
 * Holds an application's settings and venues as fields that the JSON mapper reads and writes, and
 * gives that JSON as its toString.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.IOException;
import java.util.List;

@JsonObject
public class Application {

    @JsonField
    public String anti_hacking_protocol;

    @JsonField
    public String namespace_uid;

    @JsonField
    public String normal_proximity_uuid;

    @JsonField
    public String secure_proximity_uuid;

    @JsonField
    public String service_proximity_uuid;

    @JsonField
    public List<Venue> u_venues;

    @JsonField
    public String verification_key;

    @Override
    public String toString() {
        // Goes through LoganSquare's mapper for this class; if writing fails, toString gives null
        // instead of throwing.
        try {
            return LoganSquare.serialize(this);
        } catch (IOException e) {
            return null;
        }
    }
}
