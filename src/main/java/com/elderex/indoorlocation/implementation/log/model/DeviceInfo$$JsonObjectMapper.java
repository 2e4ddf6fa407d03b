/*
 * Converts DeviceInfo to and from JSON with Jackson streaming calls on behalf of LoganSquare.
 * parse reads one object and hands each key, with the parser sitting on its value, to parseField.
 * parseField sets the matching field and ignores unknown keys. serialize writes the string fields
 * only when they are non-null, and always writes the int.
 */
package com.elderex.indoorlocation.implementation.log.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class DeviceInfo$$JsonObjectMapper extends JsonMapper<DeviceInfo> {
  @Override
  public final DeviceInfo parse(com.fasterxml.jackson.core.JsonParser jsonParser) throws IOException {
    // The no-argument constructor fills every field from the running device's Build values. So any
    // key missing from the JSON keeps this device's data instead of staying null.
    DeviceInfo instance = new DeviceInfo();
    // A fresh parser has no current token yet, while a nested call arrives already positioned on
    // START_OBJECT.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // skipChildren steps over any object or array value that parseField left unread, such as an
      // unknown key holding a nested object. That way the loop's next token is always the next
      // key.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public final void parseField(DeviceInfo instance, String fieldName, com.fasterxml.jackson.core.JsonParser jsonParser) throws IOException {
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
  public final void serialize(DeviceInfo object, com.fasterxml.jackson.core.JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened itself.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.model != null) {
      jsonGenerator.writeStringField("model", object.model);
    }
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
