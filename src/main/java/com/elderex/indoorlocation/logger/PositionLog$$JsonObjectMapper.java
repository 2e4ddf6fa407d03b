/*
 * LoganSquare mapper that reads and writes PositionLog as JSON through Jackson's streaming parser
 * and generator. parse loops over the object's fields and dispatches each one by name to
 * parseField. serialize emits the fields in alphabetical order and skips null references. The
 * nested device_info object is handed to the DeviceInfo mapper, and zones is converted by hand
 * between a JSON number array and an int[].
 */
package com.elderex.indoorlocation.logger;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class PositionLog$$JsonObjectMapper extends JsonMapper<PositionLog> {
  /**
   * Looked up once when this class loads, then shared by every parse and serialize call.
   */
  private static final JsonMapper<DeviceInfo> DEVICE_INFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(DeviceInfo.class);

  @Override
  public final PositionLog parse(JsonParser jsonParser) throws IOException {
    PositionLog instance = new PositionLog();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A document that is not a JSON object is skipped and gives null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass starts on a field-name token, and one step moves to its value. skipChildren then
    // jumps past any object or array that parseField did not consume, for example the list value
    // of an unknown key.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public final void parseField(PositionLog instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("app_namespace".equals(fieldName)) {
      instance.app_namespace = jsonParser.getValueAsString(null);
    } else if ("device_info".equals(fieldName)) {
      // The DeviceInfo mapper starts from the current START_OBJECT token and returns null for a
      // JSON null, so device_info can end up null.
      instance.device_info = DEVICE_INFO__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("il_sdk_ver".equals(fieldName)) {
      instance.il_sdk_ver = jsonParser.getValueAsString(null);
    } else if ("lat".equals(fieldName)) {
      instance.lat = jsonParser.getValueAsDouble();
    } else if ("lon".equals(fieldName)) {
      instance.lon = jsonParser.getValueAsDouble();
    } else if ("map_uuid".equals(fieldName)) {
      instance.map_uuid = jsonParser.getValueAsString(null);
    } else if ("origin".equals(fieldName)) {
      // origin holds whatever the PositionLog constructor received as quality.
      instance.origin = jsonParser.getValueAsInt();
    } else if ("timestamp".equals(fieldName)) {
      instance.timestamp = jsonParser.getValueAsString(null);
    } else if ("user_name".equals(fieldName)) {
      instance.user_name = jsonParser.getValueAsString(null);
    } else if ("user_uuid".equals(fieldName)) {
      instance.user_uuid = jsonParser.getValueAsString(null);
    } else if ("zones".equals(fieldName)) {
      // A value that is not an array, including JSON null or a bare number, sets zones to null
      // rather than to an empty array.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Integer> zoneList = new ArrayList<Integer>();
        // Elements are read with getValueAsInt, so an element that cannot be converted becomes 0.
        // For example, [3, 7] gives an int[] of 3 and 7.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          zoneList.add(jsonParser.getValueAsInt());
        }
        int[] zoneArray = new int[zoneList.size()];
        int index = 0;
        for (int value : zoneList) {
          zoneArray[index++] = value;
        }
        instance.zones = zoneArray;
      } else {
        instance.zones = null;
      }
    }
  }

  @Override
  public final void serialize(PositionLog object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.app_namespace != null) {
      jsonGenerator.writeStringField("app_namespace", object.app_namespace);
    }
    if (object.device_info != null) {
      jsonGenerator.writeFieldName("device_info");
      DEVICE_INFO__JSONOBJECTMAPPER.serialize(object.device_info, jsonGenerator, true);
    }
    if (object.il_sdk_ver != null) {
      jsonGenerator.writeStringField("il_sdk_ver", object.il_sdk_ver);
    }
    // lat, lon and origin are primitives and are always written, so a log built with the
    // no-argument constructor still emits 0 for each of them.
    jsonGenerator.writeNumberField("lat", object.lat);
    jsonGenerator.writeNumberField("lon", object.lon);
    if (object.map_uuid != null) {
      jsonGenerator.writeStringField("map_uuid", object.map_uuid);
    }
    jsonGenerator.writeNumberField("origin", object.origin);
    if (object.timestamp != null) {
      jsonGenerator.writeStringField("timestamp", object.timestamp);
    }
    if (object.user_name != null) {
      jsonGenerator.writeStringField("user_name", object.user_name);
    }
    if (object.user_uuid != null) {
      jsonGenerator.writeStringField("user_uuid", object.user_uuid);
    }
    // An empty int[] is written as [] and a null zones is left out entirely, so parsing turns
    // these back into an empty array and null respectively.
    int[] zones = object.zones;
    if (zones != null) {
      jsonGenerator.writeFieldName("zones");
      jsonGenerator.writeStartArray();
      for (int zone : zones) {
        jsonGenerator.writeNumber(zone);
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
