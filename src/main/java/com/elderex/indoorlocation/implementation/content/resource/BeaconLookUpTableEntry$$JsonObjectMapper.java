/*
 * Reads and writes one beacon lookup entry as JSON with two int fields, a string and a boolean.
 * parse passes each key's value to parseField and ignores other keys. serialize always writes the
 * int and boolean fields, and writes map_uuid only when it is non-null.
 */
package com.elderex.indoorlocation.implementation.content.resource;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class BeaconLookUpTableEntry$$JsonObjectMapper extends JsonMapper<BeaconLookUpTableEntry> {
  @Override
  public final BeaconLookUpTableEntry parse(JsonParser jsonParser) throws IOException {
    BeaconLookUpTableEntry object = new BeaconLookUpTableEntry();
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
  public final void parseField(BeaconLookUpTableEntry object, String fieldName, JsonParser jsonParser) throws IOException {
    if ("isRectified".equals(fieldName)) {
        // Keys missing from the JSON keep the no-argument constructor's defaults: false, 0 and
        // null.
        object.isRectified = jsonParser.getValueAsBoolean();
    } else if ("major".equals(fieldName)) {
        // getValueAsInt gives 0 for a JSON null, an object or an array.
        object.major = jsonParser.getValueAsInt();
    } else if ("map_uuid".equals(fieldName)) {
        object.map_uuid = jsonParser.getValueAsString(null);
    } else if ("minor".equals(fieldName)) {
        object.minor = jsonParser.getValueAsInt();
    }
  }

  @Override
  public final void serialize(BeaconLookUpTableEntry object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.writeStartObject();
    }

    // Primitives are written even at their defaults, so after a read and a write all of them
    // appear, with 0 or false where the input had none.
    jsonGenerator.writeBooleanField("isRectified", object.isRectified);
    jsonGenerator.writeNumberField("major", object.major);

    if (object.map_uuid != null) {
      jsonGenerator.writeStringField("map_uuid", object.map_uuid);
    }
    jsonGenerator.writeNumberField("minor", object.minor);
    if (writeStartAndEnd) {
        jsonGenerator.writeEndObject();
    }
  }
}
