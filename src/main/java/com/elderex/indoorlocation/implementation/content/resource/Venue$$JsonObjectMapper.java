/*
 * Converts Venue to and from JSON with the streaming parser and generator. Each key's value goes
 * to parseField. The maps under u_maps are read and written one by one, in array order, by the Map
 * mapper, which is looked up once from LoganSquare and kept in a static field.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps Venue to and from a JSON object. Keys not listed in parseField are skipped.
 */
public final class Venue$$JsonObjectMapper extends JsonMapper<Venue> {
  /**
   * Resolved when the class loads; Map here is the content resource class of this package, not
   * java.util.Map.
   */
  private static final JsonMapper<Map> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_MAP__JSONOBJECTMAPPER = LoganSquare.mapperFor(Map.class);

  @Override
  public final Venue parse(JsonParser jsonParser) throws IOException {
    Venue object = new Venue();
    if (jsonParser.getCurrentToken() == null) {
        jsonParser.nextToken();
    }
    // A non-object value, including JSON null, is skipped and gives null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
        jsonParser.skipChildren();
        return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String key = jsonParser.getCurrentName();
        jsonParser.nextToken();
        parseField(object, key, jsonParser);
        // Skips a nested object or array left under an unknown key; after a known key the parser
        // already sits on the value's last token, so nothing more is skipped.
        jsonParser.skipChildren();
    }
    return object;
  }

  @Override
  public final void parseField(Venue object, String fieldName, JsonParser jsonParser) throws IOException {
    if ("id".equals(fieldName)) {
        object.id = jsonParser.getValueAsInt();
    } else if ("u_maps".equals(fieldName)) {
        // Any non-array value, including null, leaves u_maps null, while [] gives an empty list.
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<Map> collection1;
            collection1 = new ArrayList<Map>();
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                Map item1;
                // The Map mapper returns null for a non-object element, and that null is still
                // added, so [null, {...}] gives a list of two with a null first.
                item1 = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_MAP__JSONOBJECTMAPPER.parse(jsonParser);
                collection1.add(item1);
            }
            object.u_maps = collection1;
        } else {
            object.u_maps = null;
        }
    } else if ("updated_at".equals(fieldName)) {
        // Kept as text: a non-string scalar such as a number is turned into its text, and JSON
        // null gives null.
        object.updated_at = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public final void serialize(Venue object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.writeStartObject();
    }

    // id is always written, 0 included, while u_maps and updated_at are left out when null.
    jsonGenerator.writeNumberField("id", object.id);

    List<Map> collection1 = object.u_maps;
    if (collection1 != null) {
      jsonGenerator.writeFieldName("u_maps");
      jsonGenerator.writeStartArray();
      for (Map item1 : collection1) {
          // Null maps are skipped, so the written array can be shorter than the list.
          if (item1 != null) {
            COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_MAP__JSONOBJECTMAPPER.serialize(item1, jsonGenerator, true);
          }
      }
      jsonGenerator.writeEndArray();
    }

    if (object.updated_at != null) {
      jsonGenerator.writeStringField("updated_at", object.updated_at);
    }
    if (writeStartAndEnd) {
        jsonGenerator.writeEndObject();
    }
  }
}
