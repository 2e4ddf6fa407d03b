/*
 * Reads and writes an ElderexGeoAnchor as a JSON object of lat, lon, x and y. parse copies the
 * four raw numbers through parseField. Only after the whole object has been read does it derive
 * the anchor's coordinates and point from them. serialize writes the raw fields alone.
 */
package com.elderex.indoorlocation.implementation.coordinates;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

import java.io.IOException;

public final class ElderexGeoAnchor$$JsonObjectMapper extends JsonMapper<ElderexGeoAnchor> {

  @Override
  public final ElderexGeoAnchor parse(JsonParser jsonParser) throws IOException {
    ElderexGeoAnchor instance = new ElderexGeoAnchor();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    // Runs after the loop so that both values are in place whatever the key order. Degrees become
    // radians: lat 90 gives PI/2 ≈ 1.5708, and lon -45 gives -PI/4 ≈ -0.7854. A missing key leaves
    // 0 and therefore 0 radians.
    instance.coordinates = new ElderexCoordinates2D(instance.lat * Math.PI / 180d, instance.lon * Math.PI / 180d);
    instance.point = new ElderexPoint(instance.x, instance.y);
    return instance;
  }

  @Override
  public final void parseField(ElderexGeoAnchor instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("lat".equals(fieldName)) {
      instance.lat = jsonParser.getValueAsDouble();
    } else if ("lon".equals(fieldName)) {
      instance.lon = jsonParser.getValueAsDouble();
    } else if ("x".equals(fieldName)) {
      instance.x = jsonParser.getValueAsDouble();
    } else if ("y".equals(fieldName)) {
      instance.y = jsonParser.getValueAsDouble();
    }
  }

  /**
   * Reads only lat, lon, x and y. An anchor built with the two-argument constructor keeps those at
   * 0, so its coordinates and point do not show in the output.
   */
  @Override
  public final void serialize(ElderexGeoAnchor object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    jsonGenerator.writeNumberField("lat", object.lat);
    jsonGenerator.writeNumberField("lon", object.lon);
    jsonGenerator.writeNumberField("x", object.x);
    jsonGenerator.writeNumberField("y", object.y);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
