/*
 * Reads and writes an ElderexGeoAnchorPair, mapping the JSON keys topLeft and bottomRight onto the
 * fromAnchor and toAnchor fields. parse loops over the object's keys, and parseField hands each
 * anchor value to the nested anchor mapper. serialize writes each anchor as a nested object under
 * the same keys.
 */
package com.elderex.indoorlocation.implementation.coordinates;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ElderexGeoAnchorPair$$JsonObjectMapper extends JsonMapper<ElderexGeoAnchorPair> {

  /**
   * Nested anchors go through the ElderexGeoAnchor mapper, so parsed anchors get their coordinates
   * and point derived.
   */
  private static final JsonMapper<ElderexGeoAnchor> GEO_ANCHOR__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexGeoAnchor.class);

  @Override
  public final ElderexGeoAnchorPair parse(JsonParser jsonParser) throws IOException {
    ElderexGeoAnchorPair instance = new ElderexGeoAnchorPair();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A JSON null or any other non-object value yields null for the whole pair.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Each nested anchor parse leaves the parser on that anchor's closing brace, so this only
      // skips the values of unrecognised keys.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public final void parseField(ElderexGeoAnchorPair instance, String fieldName, JsonParser jsonParser) throws IOException {
    // A key that is absent leaves its anchor null, and a null value makes the nested parse return
    // null.
    if ("topLeft".equals(fieldName)) {
      instance.fromAnchor = GEO_ANCHOR__JSONOBJECTMAPPER.parse(jsonParser);
    } else if ("bottomRight".equals(fieldName)) {
      instance.toAnchor = GEO_ANCHOR__JSONOBJECTMAPPER.parse(jsonParser);
    }
  }

  @Override
  public final void serialize(ElderexGeoAnchorPair object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    // Null anchors are left out rather than written as JSON null, so a round trip keeps them null.
    if (object.fromAnchor != null) {
      jsonGenerator.writeFieldName("topLeft");
      GEO_ANCHOR__JSONOBJECTMAPPER.serialize(object.fromAnchor, jsonGenerator, true);
    }

    if (object.toAnchor != null) {
      jsonGenerator.writeFieldName("bottomRight");
      GEO_ANCHOR__JSONOBJECTMAPPER.serialize(object.toAnchor, jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
