/*
 * Reads and writes a Vertice as an object with "name", "x" and "y"; fields with other names are
 * ignored. After the fields are read, parse builds the vertex's location from x and y and gives it
 * an empty edge map. A parsed vertex then has the same parts set as one made by the three-argument
 * constructor. A missing x or y stays 0.0.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.ElderexPoint;

import java.io.IOException;
import java.util.HashMap;

public final class Vertice$$JsonObjectMapper extends JsonMapper<Vertice> {

  @Override
  public final Vertice parse(JsonParser jsonParser) throws IOException {
    Vertice instance = new Vertice();
    if (jsonParser.getCurrentToken() == null)jsonParser.nextToken();
    // A non-object element yields null, which the API 3 graph builder skips.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {jsonParser.skipChildren();return null;}
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips a nested object or array under any key, since parseField reads only scalars.
      jsonParser.skipChildren();
    }
    // onComplete:
    instance.location = new ElderexPoint(instance.x, instance.y);
    // Starts empty; links are added later through addEdge.
    instance.edges = new HashMap();
    return instance;
  }

  @Override
  public final void parseField(Vertice instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("name".equals(fieldName)) {
      // JSON null gives a null name; a number or boolean is read as its text.
      instance.name = jsonParser.getValueAsString(null);
    } else if ("x".equals(fieldName)) {
      instance.x = jsonParser.getValueAsDouble();
    } else if ("y".equals(fieldName)) {
      instance.y = jsonParser.getValueAsDouble();
    }
  }

  @Override
  public final void serialize(Vertice object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    // x and y are always written, even when 0.0, whereas name is left out when null.
    jsonGenerator.writeNumberField("x", object.x);
    jsonGenerator.writeNumberField("y", object.y);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
