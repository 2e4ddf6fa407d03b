/*
 * Converts ILBeacon to and from JSON as its LoganSquare mapper, covering only major, minor, the
 * position coordinates and calibration. parse reads one object field by field through parseField
 * and then builds the beacon's ElderexPoint. serialize always writes all five numbers. Other
 * beacon state, such as the map UUID, weight or scan data, is neither read nor written.
 */
package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.ElderexPoint;

import java.io.IOException;

/**
 * JSON mapper class for com.elderex.indoorlocation.implementation.ILBeacon.
 */
public final class ILBeacon$$JsonObjectMapper extends JsonMapper<ILBeacon> {

  @Override public final ILBeacon parse(JsonParser jsonParser) throws IOException {
    ILBeacon instance = new ILBeacon();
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
    // Built only after the loop, because pos_x and pos_y may arrive in either order or not at all.
    // Missing coordinates stay 0.0, giving a point at (0, 0).
    instance.position = new ElderexPoint(instance.pos_x, instance.pos_y);
    return instance;
  }

  @Override public final void parseField(ILBeacon instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("calibration".equals(fieldName)) {
      instance.calibration = jsonParser.getValueAsDouble();
    } else if ("major".equals(fieldName)) {
      // Goes through the setter rather than the field. On a freshly built beacon with no UBeacon
      // attached, this only sets the field.
      instance.setMajor(jsonParser.getValueAsInt());
    } else if ("minor".equals(fieldName)) {
      instance.setMinor(jsonParser.getValueAsInt());
    } else if ("pos_x".equals(fieldName)) {
      instance.pos_x = jsonParser.getValueAsDouble();
    } else if ("pos_y".equals(fieldName)) {
      instance.pos_y = jsonParser.getValueAsDouble();
    }
  }

  @Override public final void serialize(ILBeacon object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    jsonGenerator.writeNumberField("calibration", object.calibration);
    jsonGenerator.writeNumberField("major", object.getMajor());
    jsonGenerator.writeNumberField("minor", object.getMinor());
    jsonGenerator.writeNumberField("pos_x", object.pos_x);
    jsonGenerator.writeNumberField("pos_y", object.pos_y);

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
