/*
 * Converts ElderexPoint to and from JSON with the streaming parser and generator. parse first
 * places itself on the opening token, then for each key moves to the value and lets parseField
 * assign it; serialize writes both coordinates, wrapped in braces only when asked.
 */
package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes ElderexPoint as {"x": .., "y": ..}. Unknown keys are skipped, and a missing
 * coordinate stays 0.
 */
public final class ElderexPoint$$JsonObjectMapper extends JsonMapper<ElderexPoint> {

  @Override
  public final ElderexPoint parse(JsonParser jsonParser) throws IOException {
    ElderexPoint instance = new ElderexPoint();
    // A fresh parser has no current token yet, while an enclosing mapper calls in already
    // positioned on the value, so the parser is advanced only in the first case.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value other than an object, including JSON null, is skipped and gives null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // For a nested object or array under a key, this jumps to its end so the next token is again
      // a key; a scalar value is left as it is.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public final void parseField(ElderexPoint instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("x".equals(fieldName)) {
      instance.x = jsonParser.getValueAsDouble();
    } else if ("y".equals(fieldName)) {
      instance.y = jsonParser.getValueAsDouble();
    }
  }

  @Override
  public final void serialize(ElderexPoint object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("x", object.x);
    jsonGenerator.writeNumberField("y", object.y);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
