/*
 * Reads and writes ElderexMapApi4 as JSON in the same way as the API 3 map mapper, but the
 * "navigation_graph" value goes through the ElderexNavGraphApi4 mapper. parse loops over the
 * object's fields via parseField and then calls the instance's parse-complete hook. serialize
 * emits the graph and then asks the ElderexMap mapper to add the inherited fields without opening
 * an object of its own.
 */
package com.elderex.indoorlocation.implementation.map;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.implementation.navgraph.ElderexNavGraphApi4;

import java.io.IOException;

public final class ElderexMapApi4$$JsonObjectMapper extends JsonMapper<ElderexMapApi4> {
  /**
   * Handles every field this class does not declare, both when reading and when writing.
   */
  private static final JsonMapper<ElderexMap> parentObjectMapper = LoganSquare.mapperFor(ElderexMap.class);
  private static final JsonMapper<ElderexNavGraphApi4> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_ELDEREXNAVGRAPHAPI4__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexNavGraphApi4.class);

  @Override
  public final ElderexMapApi4 parse(JsonParser jsonParser) throws IOException {
    ElderexMapApi4 instance = new ElderexMapApi4();
    // Pulls the first token only when the parser has not started; nested calls arrive already
    // positioned on the value.
    if (jsonParser.getCurrentToken() == null)jsonParser.nextToken();
    // A non-object value is skipped and gives null without running onJsonParseComplete.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {jsonParser.skipChildren();return null;}
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any object or array left unread because its field name matched nothing; otherwise
      // this has no effect.
      jsonParser.skipChildren();
    }
    // The hook runs after the closing brace, so nav_graph is final by then.
    instance.onJsonParseComplete();
    return instance;
  }

  @Override
  public final void parseField(ElderexMapApi4 instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("navigation_graph".equals(fieldName)) {
      instance.nav_graph = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_ELDEREXNAVGRAPHAPI4__JSONOBJECTMAPPER.parse(jsonParser);
      return;
    }
    // Fields other than navigation_graph are handled by the ElderexMap mapper.
    parentObjectMapper.parseField(instance, fieldName, jsonParser);
  }

  @Override
  public final void serialize(ElderexMapApi4 object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.nav_graph != null) {
      jsonGenerator.writeFieldName("navigation_graph");
      COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_ELDEREXNAVGRAPHAPI4__JSONOBJECTMAPPER.serialize(object.nav_graph, jsonGenerator, true);
    }

    // false makes the parent write only its fields, inside the object opened above.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
