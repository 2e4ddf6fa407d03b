/*
 * Reads and writes a Transform as a flat JSON object of six numbers. parse advances a fresh parser
 * onto the opening brace and returns null for any non-object value. It passes each key and its
 * value to parseField, which copies matching numbers and ignores the rest. serialize writes all
 * six fields unconditionally in key order, so a field missing from the input comes back out as
 * 0.0.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Transform$$JsonObjectMapper extends JsonMapper<Transform> {

  @Override
  public final Transform parse(JsonParser jsonParser) throws IOException {
    Transform instance = new Transform();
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
      // Steps over an unknown key's nested object or array so the loop lands on the next key;
      // after a scalar value it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public final void parseField(Transform instance, String fieldName, JsonParser jsonParser) throws IOException {
    // getValueAsDouble coerces instead of failing: a JSON null or non-numeric text gives 0.0, and
    // an integer such as 3 gives 3.0.
    if ("x0".equals(fieldName)) {
      instance.x0 = jsonParser.getValueAsDouble();
    } else if ("x_res".equals(fieldName)) {
      instance.x_res = jsonParser.getValueAsDouble();
    } else if ("x_skew".equals(fieldName)) {
      instance.x_skew = jsonParser.getValueAsDouble();
    } else if ("y0".equals(fieldName)) {
      instance.y0 = jsonParser.getValueAsDouble();
    } else if ("y_res".equals(fieldName)) {
      instance.y_res = jsonParser.getValueAsDouble();
    } else if ("y_skew".equals(fieldName)) {
      instance.y_skew = jsonParser.getValueAsDouble();
    }
  }

  @Override
  public final void serialize(Transform object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Pass false when the surrounding writer has already opened the object.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    jsonGenerator.writeNumberField("x0", object.x0);
    jsonGenerator.writeNumberField("x_res", object.x_res);
    jsonGenerator.writeNumberField("x_skew", object.x_skew);
    jsonGenerator.writeNumberField("y0", object.y0);
    jsonGenerator.writeNumberField("y_res", object.y_res);
    jsonGenerator.writeNumberField("y_skew", object.y_skew);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
