/*
 * Converts ElderexMap to and from JSON with the Jackson streaming parser and generator, under the
 * LoganSquare JsonMapper contract. parse walks the top-level object one field at a time and hands
 * each value to parseField. parseField fills the matching public field and passes nested objects
 * and array elements to the per-type mappers held in static fields. parse then calls
 * onJsonParseComplete so the map can build its derived state. serialize writes the same JSON names
 * back and leaves null references out.
 */
package com.elderex.indoorlocation.implementation.map;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.ElderexSize;
import com.elderex.indoorlocation.implementation.ILBeacon;
import com.elderex.indoorlocation.implementation.ElderexPoi;
import com.elderex.indoorlocation.implementation.ElderexZone;
import com.elderex.indoorlocation.implementation.coordinates.ElderexGeoAnchorPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes ElderexMap as JSON. The JSON names "zones_polygons" and "non_walkable_zones" map
 * to zones and nonWalkableZones, and "anchors" maps to anchorPair.
 */
public final class ElderexMap$$JsonObjectMapper extends JsonMapper<ElderexMap> {
  /**
   * Element mappers are looked up once from the LoganSquare registry when the class loads, and all
   * parse and serialize calls share them.
   */
  private static final JsonMapper<ElderexGeoAnchorPair> GEO_ANCHOR_PAIR_MAPPER = LoganSquare.mapperFor(ElderexGeoAnchorPair.class);
  private static final JsonMapper<ILBeacon> BEACON_MAPPER = LoganSquare.mapperFor(ILBeacon.class);
  private static final JsonMapper<ElderexSize> SIZE_MAPPER = LoganSquare.mapperFor(ElderexSize.class);
  private static final JsonMapper<ElderexPoi> POI_MAPPER = LoganSquare.mapperFor(ElderexPoi.class);
  private static final JsonMapper<ElderexZone> ZONE_MAPPER = LoganSquare.mapperFor(ElderexZone.class);
  

  @Override
  public final ElderexMap parse(JsonParser jsonParser) throws IOException {
    ElderexMap instance = new ElderexMap();
    // A fresh parser has no current token, so advancing once puts it on the first token; a parser
    // already positioned by an outer mapper is used where it stands.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // For anything other than an object, such as JSON null or an array, the children are skipped
    // and the result is null instead of a half-filled map.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each round reads a name, steps onto its value and lets parseField consume it. The
    // skipChildren after it passes over the value of any name parseField ignores, so an unknown
    // object or array does not derail the loop; after a known field the parser already sits on an
    // end token and skipChildren does nothing.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    // The hook runs only after every field is set, because it reads beacons, anchors and pois
    // together.
    instance.onJsonParseComplete();
    return instance;
  }

  @Override
  public final void parseField(ElderexMap instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Names are matched exactly and case-sensitively; a name not listed here leaves its field at
    // the default.
    if ("anchors".equals(fieldName)) {
      instance.anchorPair = GEO_ANCHOR_PAIR_MAPPER.parse(jsonParser);
    } else if ("beacons".equals(fieldName)) {
      // JSON null or any non-array value gives a null list rather than an error;
      // onJsonParseComplete later swaps a null beacon list for an empty one.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<ILBeacon> collection1 = new ArrayList<ILBeacon>();
        // Each element mapper starts on the element's own start token and leaves the parser on its
        // end token, so nextToken moves on to the next element or to the closing bracket.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          ILBeacon item1;
          
          item1 = BEACON_MAPPER.parse(jsonParser);
          
          collection1.add(item1);
        }
        instance.beacons = collection1;
      } else {
        instance.beacons = null;
      }
    } else if ("ext_level".equals(fieldName)) {
      // getValueAsString(null) gives null for JSON null, objects and arrays, and text for scalar
      // values.
      instance.ext_level = jsonParser.getValueAsString(null);
    } else if ("level".equals(fieldName)) {
      // A value that cannot be read as a number gives 0, which is also the value when the field is
      // absent.
      instance.level = jsonParser.getValueAsInt();
    } else if ("map_original_url".equals(fieldName)) {
      instance.map_original_url = jsonParser.getValueAsString(null);
    } else if ("map_size".equals(fieldName)) {
      instance.map_size = SIZE_MAPPER.parse(jsonParser);
    } else if ("non_walkable_zones".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<ElderexZone> collection1 = new ArrayList<ElderexZone>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          ElderexZone item1;
          
          item1 = ZONE_MAPPER.parse(jsonParser);
          
          collection1.add(item1);
        }
        instance.nonWalkableZones = collection1;
      } else {
        instance.nonWalkableZones = null;
      }
    } else if ("pois".equals(fieldName)) {
      // POIs are collected in a list because their count is not known ahead, then copied into the
      // array the field needs; an empty JSON array gives an empty array, not null.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<ElderexPoi> collection2;
        
        collection2 = new ArrayList<ElderexPoi>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          ElderexPoi item2;
          
          item2 = POI_MAPPER.parse(jsonParser);
          
          collection2.add(item2);
        }
        instance.pois = collection2.toArray(new ElderexPoi[collection2.size()]);
      } else {
        instance.pois = null;
      }
    } else if ("proximity_UUID".equals(fieldName)) {
      instance.proximity_UUID = jsonParser.getValueAsString(null);
    } else if ("switchable_to_outdoor".equals(fieldName)) {
      // Any value that does not read as true, JSON null included, gives false.
      instance.switchable_to_outdoor = jsonParser.getValueAsBoolean();
    } else if ("tiles_url_base".equals(fieldName)) {
      instance.tiles_url_base = jsonParser.getValueAsString(null);
    } else if ("zones_polygons".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<ElderexZone> collection1 = new ArrayList<ElderexZone>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          ElderexZone item1;
          
          item1 = ZONE_MAPPER.parse(jsonParser);
          
          collection1.add(item1);
        }
        instance.zones = collection1;
      } else {
        instance.zones = null;
      }
    }
  }

  @Override
  public final void serialize(ElderexMap object, JsonGenerator generator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened.
    if (writeStartAndEnd) {
      generator.writeStartObject();
    }
    // Null references are left out instead of being written as JSON null, so parsing the output
    // leaves those fields at their defaults.
    if (object.anchorPair != null) {
      generator.writeFieldName("anchors");
      GEO_ANCHOR_PAIR_MAPPER.serialize(object.anchorPair, generator, true);
    }
    List<ILBeacon> lbeacons = object.beacons;
    if (lbeacons != null) {
      generator.writeFieldName("beacons");
      generator.writeStartArray();
      // Null elements are dropped, so a list of three with one null is written as a two-element
      // array.
      for (ILBeacon element1 : lbeacons) {
        if (element1 != null) {
          BEACON_MAPPER.serialize(element1, generator, true);
        }
      }
      generator.writeEndArray();
    }
    if (object.ext_level != null) {
      generator.writeStringField("ext_level", object.ext_level);
    }
    // level and switchable_to_outdoor are primitives and are always written; level is read through
    // getLevel.
    generator.writeNumberField("level", object.getLevel());
    if (object.map_original_url != null) {
      generator.writeStringField("map_original_url", object.map_original_url);
    }
    if (object.map_size != null) {
      generator.writeFieldName("map_size");
      SIZE_MAPPER.serialize(object.map_size, generator, true);
    }
    List<ElderexZone> list1 = object.nonWalkableZones;
    if (list1 != null) {
      generator.writeFieldName("non_walkable_zones");
      generator.writeStartArray();
      for (ElderexZone element1 : list1) {
        if (element1 != null) {
          ZONE_MAPPER.serialize(element1, generator, true);
        }
      }
      generator.writeEndArray();
    }
    ElderexPoi[] list2 = object.pois;
    if (list2 != null) {
      generator.writeFieldName("pois");
      generator.writeStartArray();
      for (ElderexPoi element2 : list2) {
        if (element2 != null) {
          POI_MAPPER.serialize(element2, generator, true);
        }
      }
      generator.writeEndArray();
    }
    if (object.proximity_UUID != null) {
      generator.writeStringField("proximity_UUID", object.proximity_UUID);
    }
    generator.writeBooleanField("switchable_to_outdoor", object.switchable_to_outdoor);
    if (object.tiles_url_base != null) {
      generator.writeStringField("tiles_url_base", object.tiles_url_base);
    }
    List<ElderexZone> list3 = object.zones;
    if (list3 != null) {
      generator.writeFieldName("zones_polygons");
      generator.writeStartArray();
      for (ElderexZone element1 : list3) {
        if (element1 != null) {
          ZONE_MAPPER.serialize(element1, generator, true);
        }
      }
      generator.writeEndArray();
    }
    if (writeStartAndEnd) {
      generator.writeEndObject();
    }
  }
}
