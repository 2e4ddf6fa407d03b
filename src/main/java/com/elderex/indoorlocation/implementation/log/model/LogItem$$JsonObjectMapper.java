/*
 * Converts LogItem to and from JSON for LoganSquare. The nested device_info object and each
 * position_history element are handed to the mappers LoganSquare supplies for the logger package's
 * DeviceInfo and PositionLog. parse walks one object key by key through parseField. serialize
 * writes the string fields, the device object and the position array, leaving out any field that
 * is null.
 */
package com.elderex.indoorlocation.implementation.log.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.logger.DeviceInfo;
import com.elderex.indoorlocation.logger.PositionLog;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LogItem$$JsonObjectMapper extends JsonMapper<LogItem> {
  /**
   * Both nested mappers are resolved once, at class initialization, and shared by parseField and
   * serialize.
   */
  private static final JsonMapper<PositionLog> COM_ELDEREX_INDOORLOCATION_LOGGER_POSITIONLOG__JSONOBJECTMAPPER = LoganSquare.mapperFor(PositionLog.class);
  private static final JsonMapper<DeviceInfo> COM_ELDEREX_INDOORLOCATION_LOGGER_DEVICEINFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(DeviceInfo.class);
  
  @Override
  public final LogItem parse(com.fasterxml.jackson.core.JsonParser jsonParser) throws IOException {
    // The no-argument LogItem constructor sets nothing, so every key absent from the JSON leaves
    // its field null.
    LogItem instance = new LogItem();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Input that is not an object, such as an array or a bare string, is skipped and yields null
    // rather than an exception.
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
  public final void parseField(LogItem instance, String fieldName, com.fasterxml.jackson.core.JsonParser jsonParser) throws IOException {
    if ("app_namespace".equals(fieldName)) {
      instance.app_namespace = jsonParser.getValueAsString(null);
    } else if ("device_info".equals(fieldName)) {
      // The nested mapper starts from the value token that is already current. A JSON null here
      // makes it return null, so device_info stays null.
      instance.device_info = COM_ELDEREX_INDOORLOCATION_LOGGER_DEVICEINFO__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("il_sdk_ver".equals(fieldName)) {
      instance.il_sdk_ver = jsonParser.getValueAsString(null);
    } else if ("map_uuid".equals(fieldName)) {
      instance.map_uuid = jsonParser.getValueAsString(null);
    } else if ("position_history".equals(fieldName)) {
      // Any non-array value, including JSON null, sets the list to null instead of failing. An
      // empty array gives an empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        java.util.ArrayList<PositionLog> positions = new java.util.ArrayList<PositionLog>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // Each element is parsed starting from its own token, so a null or non-object element is
          // added as null. For example, [{...}, null] gives a two-element list whose second entry
          // is null.
          PositionLog position = COM_ELDEREX_INDOORLOCATION_LOGGER_POSITIONLOG__JSONOBJECTMAPPER.parse(jsonParser);
          positions.add(position);
        }
        instance.position_history = positions;
      } else {
        instance.position_history = null;
      }
    } else if ("timestamp".equals(fieldName)) {
      instance.timestamp = jsonParser.getValueAsString(null);
    } else if ("user_uuid".equals(fieldName)) {
      instance.user_uuid = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public final void serialize(LogItem object, com.fasterxml.jackson.core.JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.app_namespace != null) {
      jsonGenerator.writeStringField("app_namespace", object.app_namespace);
    }
    if (object.device_info != null) {
      jsonGenerator.writeFieldName("device_info");
      COM_ELDEREX_INDOORLOCATION_LOGGER_DEVICEINFO__JSONOBJECTMAPPER.serialize(object.device_info, jsonGenerator, true);
    }
    if (object.il_sdk_ver != null) {
      jsonGenerator.writeStringField("il_sdk_ver", object.il_sdk_ver);
    }
    if (object.map_uuid != null) {
      jsonGenerator.writeStringField("map_uuid", object.map_uuid);
    }
    java.util.List<PositionLog> positionHistory = object.position_history;
    if (positionHistory != null) {
      jsonGenerator.writeFieldName("position_history");
      jsonGenerator.writeStartArray();
      for (PositionLog position : positionHistory) {
        // Null entries are skipped on output. A list read from [{...}, null] is therefore written
        // back as a one-element array.
        if (position != null) {
          COM_ELDEREX_INDOORLOCATION_LOGGER_POSITIONLOG__JSONOBJECTMAPPER.serialize(position, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.timestamp != null) {
      jsonGenerator.writeStringField("timestamp", object.timestamp);
    }
    if (object.user_uuid != null) {
      jsonGenerator.writeStringField("user_uuid", object.user_uuid);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
