/*
 * Converts ElderexPoiPayload to and from JSON with Jackson's streaming parser and generator,
 * acting as the LoganSquare mapper for that type. parse walks one JSON object token by token. It
 * hands each field name to parseField, with the parser already on that field's value, and
 * parseField writes straight into the payload's fields. serialize writes the same five keys back
 * and omits null strings and a null tag array.
 */
package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON mapper class for com.elderex.indoorlocation.ElderexPoiPayload.
 */
public final class ElderexPoiPayload$$JsonObjectMapper extends JsonMapper<ElderexPoiPayload> {

  @Override public final ElderexPoiPayload parse(JsonParser jsonParser) throws IOException {
    ElderexPoiPayload instance = new ElderexPoiPayload();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass reads a field name, moves onto its value and lets parseField consume it.
    // skipChildren then drops any nested object or array under a key that parseField ignored, so
    // unknown keys never break the loop.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }

    return instance;
  }

  @Override public final void parseField(ElderexPoiPayload instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("description".equals(fieldName)) {
      instance.description = jsonParser.getValueAsString(null);
    } else if ("id".equals(fieldName)) {
      // A missing id leaves the int default 0, and serialize always writes id, so a payload that
      // is parsed and then written gains "id":0.
      instance.id = jsonParser.getValueAsInt();
    } else if ("link".equals(fieldName)) {
      instance.link = jsonParser.getValueAsString(null);
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("poi_tags".equals(fieldName)) {
      // A JSON null or a scalar under poi_tags yields a null array, not an empty one, while null
      // elements inside the array are kept as null entries.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<String> tagList = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          tagList.add(jsonParser.getValueAsString(null));
        }
        instance.poiTags = tagList.toArray(new String[tagList.size()]);
      } else {
        instance.poiTags = null;
      }
    }
  }

  @Override public final void serialize(ElderexPoiPayload object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    if (object.getDescription() != null) {
      jsonGenerator.writeStringField("description", object.getDescription());
    }

    jsonGenerator.writeNumberField("id", object.getId());
    if (object.getLink() != null) {
      jsonGenerator.writeStringField("link", object.getLink());
    }

    if (object.getName() != null) {
      jsonGenerator.writeStringField("name", object.getName());
    }

    String[] poiTags = object.getPoiTags();
    if (poiTags != null) {
      jsonGenerator.writeFieldName("poi_tags");
      jsonGenerator.writeStartArray();
      int length = poiTags.length;
      for (int i = 0; i < length; i++) {
        String tag = poiTags[i];
        // Null entries are skipped, so the tags ["a", null] are written as ["a"].
        if (tag != null) {
          jsonGenerator.writeString(tag);
        }
      }
      jsonGenerator.writeEndArray();
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
