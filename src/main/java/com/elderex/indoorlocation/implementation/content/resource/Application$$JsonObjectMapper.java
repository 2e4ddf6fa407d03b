/*
 * Reads and writes an application record as JSON: six string fields and a "u_venues" list whose
 * elements are read and written by the Venue mapper. parse walks the object's keys and passes each
 * value to parseField, which matches the key by name and ignores any other key. serialize writes
 * each field only when it is non-null.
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

public final class Application$$JsonObjectMapper extends JsonMapper<Application> {
  /**
   * Looked up once when this class loads, then shared by parse and serialize for every venue
   * element.
   */
  private static final JsonMapper<Venue> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_VENUE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Venue.class);

  @Override
  public final Application parse(JsonParser jsonParser) throws IOException {
    Application object = new Application();
    // A parser that has not been read yet is moved onto its first token; a nested call already
    // sits on the object's start.
    if (jsonParser.getCurrentToken() == null) {
        jsonParser.nextToken();
    }
    // Input that is not an object is skipped and gives null, not an empty Application.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
        jsonParser.skipChildren();
        return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String key = jsonParser.getCurrentName();
        jsonParser.nextToken();
        parseField(object, key, jsonParser);
        // For an unknown key with an object or array value, this skips past the value's end so the
        // loop reads the next key; after values that parseField has consumed it does nothing.
        jsonParser.skipChildren();
    }
    return object;
  }

  @Override
  public final void parseField(Application object, String fieldName, JsonParser jsonParser) throws IOException {
    if ("anti_hacking_protocol".equals(fieldName)) {
        // With a null default, a JSON number or boolean is stored as its text, while a JSON null,
        // object or array gives null.
        object.anti_hacking_protocol = jsonParser.getValueAsString(null);
    } else if ("namespace_uid".equals(fieldName)) {
        object.namespace_uid = jsonParser.getValueAsString(null);
    } else if ("normal_proximity_uuid".equals(fieldName)) {
        object.normal_proximity_uuid = jsonParser.getValueAsString(null);
    } else if ("secure_proximity_uuid".equals(fieldName)) {
        object.secure_proximity_uuid = jsonParser.getValueAsString(null);
    } else if ("service_proximity_uuid".equals(fieldName)) {
        object.service_proximity_uuid = jsonParser.getValueAsString(null);
    } else if ("u_venues".equals(fieldName)) {
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<Venue> collection1;
            collection1 = new ArrayList<Venue>();
            // Each element is handed to the Venue mapper and its result is added, null included,
            // so the list keeps one entry per JSON element.
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                Venue item1;
                item1 = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_VENUE__JSONOBJECTMAPPER.parse(jsonParser);
                collection1.add(item1);
            }
            object.u_venues = collection1;
        } else {
            // A u_venues value that is not an array, such as null, leaves the list null, and
            // serialize then omits the key.
            object.u_venues = null;
        }
    } else if ("verification_key".equals(fieldName)) {
        object.verification_key = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public final void serialize(Application object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.writeStartObject();
    }

    if (object.anti_hacking_protocol != null) {
      jsonGenerator.writeStringField("anti_hacking_protocol", object.anti_hacking_protocol);
    }

    if (object.namespace_uid != null) {
      jsonGenerator.writeStringField("namespace_uid", object.namespace_uid);
    }

    if (object.normal_proximity_uuid != null) {
      jsonGenerator.writeStringField("normal_proximity_uuid", object.normal_proximity_uuid);
    }

    if (object.secure_proximity_uuid != null) {
      jsonGenerator.writeStringField("secure_proximity_uuid", object.secure_proximity_uuid);
    }

    if (object.service_proximity_uuid != null) {
      jsonGenerator.writeStringField("service_proximity_uuid", object.service_proximity_uuid);
    }

    List<Venue> collection1 = object.u_venues;
    if (collection1 != null) {
      jsonGenerator.writeFieldName("u_venues");
      jsonGenerator.writeStartArray();
      for (Venue item1 : collection1) {
          // Null venues are not written, so a list read with nulls is written back shorter.
          if (item1 != null) {
            COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_VENUE__JSONOBJECTMAPPER.serialize(item1, jsonGenerator, true);
          }
      }
      jsonGenerator.writeEndArray();
    }

    if (object.verification_key != null) {
      jsonGenerator.writeStringField("verification_key", object.verification_key);
    }
    if (writeStartAndEnd) {
        jsonGenerator.writeEndObject();
    }
  }
}
