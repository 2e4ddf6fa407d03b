/*
 * LoganSquare mapper that converts DeviceInfo to and from JSON through Jackson's streaming API.
 * parse creates a DeviceInfo, walks the object's fields and passes each one to parseField, which
 * fills the matching property by its JSON name. serialize writes the same names back. Because new
 * DeviceInfo() already fills every property from the running device, any field missing from the
 * JSON keeps the local device's value rather than the sender's.
 */
package com.elderex.indoorlocation.logger;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class DeviceInfo$$JsonObjectMapper extends JsonMapper<DeviceInfo> {
  @Override
  public final DeviceInfo parse(JsonParser jsonParser) throws IOException {
    DeviceInfo instance = new DeviceInfo();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Input that is not a JSON object, such as null or an array, is skipped and yields null
    // instead of an instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Steps from the field name to its value. After parseField, skipChildren jumps past any
      // nested object or array that was left unread, such as the value of an unknown key.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public final void parseField(DeviceInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown names fall through and change nothing. A JSON null makes getValueAsString return
    // null, which overwrites the device default.
    if ("model".equals(fieldName)) {
      instance.model = jsonParser.getValueAsString(null);
    } else if ("system_api_id".equals(fieldName)) {
      instance.system_api_id = jsonParser.getValueAsInt();
    } else if ("system_build_number".equals(fieldName)) {
      instance.system_build_number = jsonParser.getValueAsString(null);
    } else if ("system_name".equals(fieldName)) {
      instance.system_name = jsonParser.getValueAsString(null);
    } else if ("system_version".equals(fieldName)) {
      instance.system_version = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public final void serialize(DeviceInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.model != null) {
      jsonGenerator.writeStringField("model", object.model);
    }
    // system_api_id is a primitive and is always written, while string fields are left out when
    // null.
    jsonGenerator.writeNumberField("system_api_id", object.system_api_id);
    if (object.system_build_number != null) {
      jsonGenerator.writeStringField("system_build_number", object.system_build_number);
    }
    if (object.system_name != null) {
      jsonGenerator.writeStringField("system_name", object.system_name);
    }
    if (object.system_version != null) {
      jsonGenerator.writeStringField("system_version", object.system_version);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
