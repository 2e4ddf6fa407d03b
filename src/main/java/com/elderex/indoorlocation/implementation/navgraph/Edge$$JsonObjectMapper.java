/*
 * Converts graph edges between JSON and Edge objects using Jackson's streaming API. parse walks an
 * object's key/value pairs and passes each value to parseField, which sets the matching field and
 * ignores other keys. serialize writes only the fields that are not null.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes the JSON form of an edge: "v1_id", "v2_id" and the optional "weight". The
 * runtime target and distance are not part of it.
 */
public final class Edge$$JsonObjectMapper extends JsonMapper<Edge> {

  @Override
  public final Edge parse(JsonParser jsonParser) throws IOException {
    Edge instance = new Edge();
    // A parser that has not yet been advanced has no current token, so one step moves it onto the
    // opening brace.
    if (jsonParser.getCurrentToken() == null)jsonParser.nextToken();
    // A value that is not an object, such as null or an array, is skipped whole and yields null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {jsonParser.skipChildren();return null;}
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // For an unknown object or array value this skips past it, so the loop resumes at the next
      // key.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public final void parseField(Edge instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("v1_id".equals(fieldName)) {
      // A numeric id is read as its text; JSON null gives null.
      instance.v1_id = jsonParser.getValueAsString(null);
    } else if ("v2_id".equals(fieldName)) {
      instance.v2_id = jsonParser.getValueAsString(null);
    } else if ("weight".equals(fieldName)) {
      // JSON null leaves the weight null.
      instance.weight = jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Double.valueOf(jsonParser.getValueAsDouble());
    }
  }

  @Override
  public final void serialize(Edge object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // When false, the fields go into an object that the caller has opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.v1_id != null) {
      jsonGenerator.writeStringField("v1_id", object.v1_id);
    }
    if (object.v2_id != null) {
      jsonGenerator.writeStringField("v2_id", object.v2_id);
    }
    if (object.weight != null) {
      jsonGenerator.writeNumberField("weight", object.weight.doubleValue());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
