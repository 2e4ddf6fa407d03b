/*
 * Reads and writes ElderexMapApi3 as JSON through the LoganSquare mapper API over a Jackson
 * streaming parser and generator. parse walks the object's fields and hands each one to
 * parseField. parseField keeps "navigation_graph" for the ElderexNavGraphApi3 mapper and passes
 * every other name to the ElderexMap mapper. Once the closing brace is reached, the instance's
 * parse-complete hook runs. serialize writes the graph first and then lets the parent mapper
 * append its fields into the same JSON object.
 */
package com.elderex.indoorlocation.implementation.map;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.implementation.navgraph.ElderexNavGraphApi3;

import java.io.IOException;

public final class ElderexMapApi3$$JsonObjectMapper extends JsonMapper<ElderexMapApi3> {
  /**
   * Mapper for the superclass: inherited fields are both parsed and written through it.
   */
  private static final JsonMapper<ElderexMap> parentObjectMapper = LoganSquare.mapperFor(ElderexMap.class);
  private static final JsonMapper<ElderexNavGraphApi3> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_ELDEREXNAVGRAPHAPI3__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexNavGraphApi3.class);

  @Override
  public final ElderexMapApi3 parse(JsonParser jsonParser) throws IOException {
    ElderexMapApi3 instance = new ElderexMapApi3();
    // A fresh parser has read no token yet, so one is pulled first; when this is called for a
    // nested value, the parser already sits on the value's first token.
    if (jsonParser.getCurrentToken() == null)jsonParser.nextToken();
    // Anything but an object (JSON null, a number, an array) is skipped whole and yields null, and
    // the parse-complete hook is not called for it.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {jsonParser.skipChildren();return null;}
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Does nothing when parseField consumed the value fully; when no mapper claimed the field
      // name, it skips over a nested object or array value.
      jsonParser.skipChildren();
    }
    // Runs only after every field is read, so the hook sees the final nav_graph, which stays null
    // when the key was absent.
    instance.onJsonParseComplete();
    return instance;
  }

  @Override
  public final void parseField(ElderexMapApi3 instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("navigation_graph".equals(fieldName)) {
      instance.nav_graph = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_ELDEREXNAVGRAPHAPI3__JSONOBJECTMAPPER.parse(jsonParser);
      return;
    }
    // Any other field name belongs to ElderexMap and goes to its mapper.
    parentObjectMapper.parseField(instance, fieldName, jsonParser);
  }

  @Override
  public final void serialize(ElderexMapApi3 object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.nav_graph != null) {
      jsonGenerator.writeFieldName("navigation_graph");
      COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_ELDEREXNAVGRAPHAPI3__JSONOBJECTMAPPER.serialize(object.nav_graph, jsonGenerator, true);
    }

    // Passing false keeps the parent from opening a second object, so its fields land in the
    // object opened above.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
