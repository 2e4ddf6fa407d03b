/*
 * Converts between JSON objects and Map instances in both directions using Jackson streaming
 * tokens. parse walks the object's keys one at a time and hands each value to parseField, which
 * matches the key and stores the value. The geo_transform value goes to the shared GeoTransform
 * mapper, and lat_lng_bound is read by hand as a list of number arrays. serialize writes the
 * fields back in alphabetical key order. It leaves out null strings, a null nested object and a
 * null list, while the number and boolean fields are written every time.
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

public final class Map$$JsonObjectMapper extends JsonMapper<Map> {

  /**
   * Looked up once when the class loads and reused for every nested geo_transform value in both
   * parse and serialize.
   */
  private static final JsonMapper<GeoTransform> GEO_TRANSFORM__JSONOBJECTMAPPER = LoganSquare.mapperFor(GeoTransform.class);

  @Override
  public final Map parse(JsonParser jsonParser) throws IOException {
    Map instance = new Map();
    // A parser that has not been advanced yet has no current token, so one step moves it onto the
    // first token of the value.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything other than an object, such as a JSON null or an array, is skipped whole and yields
    // null instead of an empty Map.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name onto its value, so parseField always starts on the value token.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // After a known nested value the parser already sits on its closing token and this does
      // nothing; for an unknown key whose value is an object or array it skips that value so the
      // loop resumes at the next key.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public final void parseField(Map instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown keys match no branch and are ignored. The getValueAs calls coerce rather than fail:
    // a JSON null gives null for the string fields and 0 for the number fields, and a key that
    // never appears keeps the Java default.
    if ("created_at".equals(fieldName)) {
      instance.created_at = jsonParser.getValueAsString(null);
    } else if ("floor_map_configuration".equals(fieldName)) {
      instance.floor_map_configuration = jsonParser.getValueAsString(null);
    } else if ("floor_map_geo_features".equals(fieldName)) {
      instance.floor_map_geo_features = jsonParser.getValueAsString(null);
    } else if ("geo_transform".equals(fieldName)) {
      instance.geo_transform = GEO_TRANSFORM__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("height".equals(fieldName)) {
      instance.height = jsonParser.getValueAsDouble();
    } else if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsInt();
    } else if ("lat_lng_bound".equals(fieldName)) {
      // Expects an array of arrays: for example [[1.5, 2.0], [3.0, 4.0]] becomes a list of two
      // Double[2] rows. Any other token, including null, leaves the field null.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Double[]> collection1 = new ArrayList<Double[]>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Double[] collection1_item;
          // An element that is not itself an array becomes a null row, and JSON nulls inside a row
          // stay null entries rather than turning into 0.
          if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            List<Double> collection1_itemCollection = new ArrayList<Double>();
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
              collection1_itemCollection.add(jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : jsonParser.getValueAsDouble());
            }
            collection1_item = collection1_itemCollection.toArray(new Double[collection1_itemCollection.size()]);
          }
          else {
            collection1_item = null;
          }
          collection1.add(collection1_item);
        }
        instance.lat_lng_bound = collection1;
      }
      else {
        instance.lat_lng_bound = null;
      }
    } else if ("level".equals(fieldName)) {
      instance.level = jsonParser.getValueAsInt();
    } else if ("map_original_url".equals(fieldName)) {
      instance.map_original_url = jsonParser.getValueAsString(null);
    } else if ("rectified_status".equals(fieldName)) {
      instance.rectified_status = jsonParser.getValueAsBoolean();
    } else if ("updated_at".equals(fieldName)) {
      instance.updated_at = jsonParser.getValueAsString(null);
    } else if ("uuid".equals(fieldName)) {
      instance.uuid = jsonParser.getValueAsString(null);
    } else if ("width".equals(fieldName)) {
      instance.width = jsonParser.getValueAsDouble();
    }
  }

  @Override
  public final void serialize(Map object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // A caller that is already writing the enclosing object passes false and writes the braces
    // itself; the nested mapper calls in this file pass true.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    if (object.created_at != null) {
      jsonGenerator.writeStringField("created_at", object.created_at);
    }

    if (object.floor_map_configuration != null) {
      jsonGenerator.writeStringField("floor_map_configuration", object.floor_map_configuration);
    }

    if (object.floor_map_geo_features != null) {
      jsonGenerator.writeStringField("floor_map_geo_features", object.floor_map_geo_features);
    }

    if (object.geo_transform != null) {
      jsonGenerator.writeFieldName("geo_transform");
      // Passing true makes the nested mapper open and close its own object after the field name.
      GEO_TRANSFORM__JSONOBJECTMAPPER.serialize(object.geo_transform, jsonGenerator, true);
    }

    jsonGenerator.writeNumberField("height", object.height);
    jsonGenerator.writeNumberField("id", object.id);

    // Null rows are not written at all and null numbers inside a row are skipped, so such entries
    // do not survive a round trip and the later items move up.
    List<Double[]> lat_lng_bound = object.lat_lng_bound;
    if (lat_lng_bound != null) {
      jsonGenerator.writeFieldName("lat_lng_bound");
      jsonGenerator.writeStartArray();

      for (Double[] lat_lng_boundItem : lat_lng_bound) {
        if (lat_lng_boundItem != null) {
          jsonGenerator.writeStartArray();

          for (Double lat_lng_boundItem_item : lat_lng_boundItem) {
            if (lat_lng_boundItem_item != null) {
              jsonGenerator.writeNumber(lat_lng_boundItem_item);
            }
          }

          jsonGenerator.writeEndArray();
        }
      }

      jsonGenerator.writeEndArray();
    }

    jsonGenerator.writeNumberField("level", object.level);

    if (object.map_original_url != null) {
      jsonGenerator.writeStringField("map_original_url", object.map_original_url);
    }

    jsonGenerator.writeBooleanField("rectified_status", object.rectified_status);

    if (object.updated_at != null) {
      jsonGenerator.writeStringField("updated_at", object.updated_at);
    }

    if (object.uuid != null) {
      jsonGenerator.writeStringField("uuid", object.uuid);
    }

    jsonGenerator.writeNumberField("width", object.width);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
