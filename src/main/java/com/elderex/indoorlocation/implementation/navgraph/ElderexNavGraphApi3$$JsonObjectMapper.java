/*
 * Reads and writes ElderexNavGraphApi3 graphs whose vertices and edges are JSON objects, each list
 * parsed element by element with the Vertice and Edge mappers. parse fills the two lists and then
 * starts a new thread running the graph's AsyncNavGraphBuilder, returning at once. The caller may
 * therefore receive the instance before its vertex map and edge links exist. serialize writes back
 * only the two lists and skips null elements.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ElderexNavGraphApi3$$JsonObjectMapper extends JsonMapper<ElderexNavGraphApi3> {
  private static final JsonMapper<Edge> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_EDGE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Edge.class);
  private static final JsonMapper<Vertice> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_VERTICE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Vertice.class);

  @Override
  public final ElderexNavGraphApi3 parse(JsonParser jsonParser) throws IOException {
    ElderexNavGraphApi3 instance = new ElderexNavGraphApi3();
    if (jsonParser.getCurrentToken() == null)jsonParser.nextToken();
    // A non-object value is skipped whole and returns null, and no builder thread is started for
    // it.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {jsonParser.skipChildren();return null;}
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips a nested value under an unrecognised key; after a list has been read fully it does
      // nothing.
      jsonParser.skipChildren();
    }
    // Finished parsing. Build the graph in another thread.
    new Thread(new ElderexNavGraphApi3.AsyncNavGraphBuilder(instance)).start();
    // The graph may still be under construction here; its graphFullyReady flag turns true only
    // when the builder thread finishes.
    return instance;
  }

  @Override
  public final void parseField(ElderexNavGraphApi3 instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("edges".equals(fieldName)) {
      // A non-array value, such as JSON null, sets the list to null.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<Edge> collection1 = new ArrayList<Edge>();
        // Each element is passed to the Edge mapper with the parser on its first token; a
        // non-object element comes back null and is stored as a null entry.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Edge item1;
          item1 = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_EDGE__JSONOBJECTMAPPER.parse(jsonParser);
          collection1.add(item1);
        }
        instance.edges = collection1;
      } else {
        instance.edges = null;
      }
    } else if ("vertices".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        List<Vertice> collection2 = new ArrayList<Vertice>();
        // The same scheme as edges: each array element becomes one Vertice, or a null entry for
        // non-objects.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Vertice item2;
          item2 = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_VERTICE__JSONOBJECTMAPPER.parse(jsonParser);
          collection2.add(item2);
        }
        instance.vertices = collection2;
      } else {
        instance.vertices = null;
      }
    }
  }

  @Override
  public final void serialize(ElderexNavGraphApi3 object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<Edge> lslocaledges = object.edges;
    // A null list leaves the "edges" key out entirely, while an empty list writes "edges": [].
    if (lslocaledges != null) {
      jsonGenerator.writeFieldName("edges");
      jsonGenerator.writeStartArray();
      for (Edge edge : lslocaledges) {
        // Null entries are dropped, so a list holding one edge and one null writes a one-element
        // array.
        if (edge != null) {
          COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_EDGE__JSONOBJECTMAPPER.serialize(edge, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    List<Vertice> lslocalvertices = object.vertices;
    // Like edges, a null vertex list omits the key and null elements are not written.
    if (lslocalvertices != null) {
      jsonGenerator.writeFieldName("vertices");
      jsonGenerator.writeStartArray();
      for (Vertice vertice : lslocalvertices) {
        if (vertice != null) {
          COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_VERTICE__JSONOBJECTMAPPER.serialize(vertice, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
