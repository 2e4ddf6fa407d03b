/*
 * Reads and writes a geo transform as JSON with integer offsets dx and dy, a projection string and
 * a nested transform object handled by the Transform mapper. parse hands each key's value to
 * parseField and ignores other keys. serialize always writes dx and dy, and writes the other two
 * only when they are non-null.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class GeoTransform$$JsonObjectMapper extends JsonMapper<GeoTransform> {
  private static final JsonMapper<Transform> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_TRANSFORM__JSONOBJECTMAPPER = LoganSquare.mapperFor(Transform.class);

  @Override
  public final GeoTransform parse(JsonParser jsonParser) throws IOException {
    GeoTransform object = new GeoTransform();
    if (jsonParser.getCurrentToken() == null) {
        jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
        jsonParser.skipChildren();
        return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String key = jsonParser.getCurrentName();
        jsonParser.nextToken();
        parseField(object, key, jsonParser);
        jsonParser.skipChildren();
    }
    return object;
  }

  @Override
  public final void parseField(GeoTransform object, String fieldName, JsonParser jsonParser) throws IOException {
    if ("dx".equals(fieldName)) {
        // An offset missing from the JSON stays 0, and a JSON null, object or array is read as 0.
        object.dx = jsonParser.getValueAsInt();
    } else if ("dy".equals(fieldName)) {
        object.dy = jsonParser.getValueAsInt();
    } else if ("projection".equals(fieldName)) {
        object.projection = jsonParser.getValueAsString(null);
    } else if ("transform".equals(fieldName)) {
        // The Transform mapper gets the parser on the value's first token, and whatever it
        // returns, null included, replaces the field.
        object.transform = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_TRANSFORM__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  @Override
  public final void serialize(GeoTransform object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.writeStartObject();
    }

    jsonGenerator.writeNumberField("dx", object.dx);
    jsonGenerator.writeNumberField("dy", object.dy);

    if (object.projection != null) {
      jsonGenerator.writeStringField("projection", object.projection);
    }

    if (object.transform != null) {
      // The field name is written here and the nested mapper is told to write its own braces, so
      // the transform appears as one complete object.
      jsonGenerator.writeFieldName("transform");
      COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_TRANSFORM__JSONOBJECTMAPPER.serialize(object.transform, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
        jsonGenerator.writeEndObject();
    }
  }
}
