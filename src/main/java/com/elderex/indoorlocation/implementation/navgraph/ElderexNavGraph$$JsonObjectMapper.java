/*
 * Converts ElderexNavGraph to and from JSON with Jackson's streaming parser and generator. Only
 * the "edges" and "vertices" arrays are read and written, and each element is handed to the Edge
 * or Vertice mapper looked up from LoganSquare. parse walks the fields of one object and sends
 * each to parseField, while serialize writes the same two arrays back.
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

public final class ElderexNavGraph$$JsonObjectMapper extends JsonMapper<ElderexNavGraph> {
	/**
	 * Looked up once when the class is initialised and reused for every element.
	 */
	private static final JsonMapper<Edge> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_EDGE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Edge.class);
	private static final JsonMapper<Vertice> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_VERTICE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Vertice.class);

  @Override
  public ElderexNavGraph parse(JsonParser jsonParser) throws IOException {
    ElderexNavGraph instance = new ElderexNavGraph();
    // A fresh parser has no current token yet, so it is moved to the first one. A nested call
    // already sits on START_OBJECT and is left in place.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value that is not an object, including JSON null, gives null, and its contents are
    // skipped so the parser stays in line.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name to its value before parseField looks at the token.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // skipChildren moves past a whole object or array value that parseField did not read, so
      // unknown fields are ignored.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(ElderexNavGraph instance, String fieldName, JsonParser jsonParser) throws IOException {
    // A non-array value, such as null, sets the list to null rather than leaving the empty list
    // the constructor made. Field names other than these two are ignored.
    if ("edges".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Edge> edgeList = new ArrayList<Edge>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Edge edge = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_EDGE__JSONOBJECTMAPPER.parse(jsonParser);
          edgeList.add(edge);
        }
        instance.edges = edgeList;
      } else {
        instance.edges = null;
      }
    } else if ("vertices".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Vertice> verticeList = new ArrayList<Vertice>();
        while  (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Vertice vertice = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_VERTICE__JSONOBJECTMAPPER.parse(jsonParser);
          verticeList.add(vertice);
        }
        instance.vertices = verticeList;
      } else {
        instance.vertices = null;
      }
    }
  }

  @Override
  public void serialize(ElderexNavGraph object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<Edge> edges = object.edges;
    if (edges != null) {
      jsonGenerator.writeFieldName("edges");
      jsonGenerator.writeStartArray();
      for (Edge edge : edges) {
        if (edge != null) {
          COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_NAVGRAPH_EDGE__JSONOBJECTMAPPER.serialize(edge, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    List<Vertice> vertices = object.vertices;
    if (vertices != null) {
      jsonGenerator.writeFieldName("vertices");
      jsonGenerator.writeStartArray();
      for (Vertice vertice : vertices) {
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
