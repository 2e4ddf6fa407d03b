/*
 * Converts ElderexSize to and from JSON through the streaming API: parse loops over the keys of
 * one object and hands each value to parseField, and serialize always emits both dimensions, so
 * zero values are written too.
 */
package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes ElderexSize as {"width": .., "height": ..}. Unknown keys are skipped, and a
 * missing dimension stays 0.
 */
public final class ElderexSize$$JsonObjectMapper extends JsonMapper<ElderexSize> {

  @Override
  public final ElderexSize parse(JsonParser jsonParser) throws IOException {
    // Built before the token check, so for a non-object input it is simply dropped.
    ElderexSize instance = new ElderexSize();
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
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public final void parseField(ElderexSize instance, String fieldName, JsonParser jsonParser) throws IOException {
    // getValueAsDouble coerces the token: JSON null gives 0, and a number held in a string is read
    // as that number.
    if ("width".equals(fieldName)) {
      instance.width = jsonParser.getValueAsDouble();
    } else if ("height".equals(fieldName)) {
      instance.height = jsonParser.getValueAsDouble();
    }
  }

  @Override
  public final void serialize(ElderexSize object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // With false only the two fields are written, for a caller that has already opened the
    // enclosing object.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("width", object.width);
    jsonGenerator.writeNumberField("height", object.height);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
