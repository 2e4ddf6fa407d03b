package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes ElderexZone: "id", "name", "tags" (array of strings), "color" and "shape". The
 * color is written as an ARGB number; on parse it may also be a "#RRGGBB" or "#AARRGGBB" string.
 */
public final class ElderexZone$$JsonObjectMapper extends JsonMapper<ElderexZone> {
  private static final JsonMapper<ElderexShape> SHAPE_MAPPER = LoganSquare.mapperFor(ElderexShape.class);

  @Override
  public final ElderexZone parse(JsonParser jsonParser) throws IOException {
    ElderexZone instance = new ElderexZone();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value other than an object, including JSON null, is skipped and gives null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips the value of an unknown key if it is an object or array.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public final void parseField(ElderexZone instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("color".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.VALUE_STRING && jsonParser.getText().startsWith("#")) {
        instance.color = parseColor(jsonParser.getText().substring(1));
      } else {
        instance.color = jsonParser.getValueAsInt();
      }
    } else if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsInt();
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("shape".equals(fieldName)) {
      instance.shape = SHAPE_MAPPER.parse(jsonParser);
    } else if ("tags".equals(fieldName)) {
      // A non-array value, including null, leaves tags null; getTags then gives an empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection1 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          collection1.add(jsonParser.getValueAsString(null));
        }
        instance.tags = collection1;
      } else {
        instance.tags = null;
      }
    }
  }

  /**
   * The hex digits after "#": RRGGBB gives an opaque color, AARRGGBB keeps its alpha. Text that is
   * not hexadecimal gives 0.
   */
  static int parseColor(String hex) {
    try {
      long value = Long.parseLong(hex, 16);
      if (hex.length() == 6) {
        value |= 0xFF000000L;
      }
      return (int) value;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  @Override
  public final void serialize(ElderexZone object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("color", object.color);
    jsonGenerator.writeNumberField("id", object.id);
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    if (object.shape != null) {
      jsonGenerator.writeFieldName("shape");
      SHAPE_MAPPER.serialize(object.shape, jsonGenerator, true);
    }
    List<String> list1 = object.tags;
    if (list1 != null) {
      jsonGenerator.writeFieldName("tags");
      jsonGenerator.writeStartArray();
      for (String element1 : list1) {
        // Null tags are left out.
        if (element1 != null) {
          jsonGenerator.writeString(element1);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
