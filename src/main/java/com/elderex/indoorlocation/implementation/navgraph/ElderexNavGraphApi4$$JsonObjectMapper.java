/*
 * Reads and writes ElderexNavGraphApi4 graphs in compact form: "vertices" is an array of number
 * arrays and "edges" an array of integer arrays, held as List<Double[]> and List<Integer[]>.
 * parseField turns each inner array into a boxed array, keeping JSON nulls as null entries. parse
 * then starts the graph's AsyncNavGraphBuilder on a new thread, which turns the coordinates and
 * index pairs into linked Vertice objects while parse has already returned. serialize reverses the
 * field mapping, skipping null rows and null numbers.
 */
package com.elderex.indoorlocation.implementation.navgraph;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ElderexNavGraphApi4$$JsonObjectMapper extends JsonMapper<ElderexNavGraphApi4> {

  @Override
  public final ElderexNavGraphApi4 parse(JsonParser jsonParser) throws IOException {
    ElderexNavGraphApi4 instance = new ElderexNavGraphApi4();
    if (jsonParser.getCurrentToken() == null)jsonParser.nextToken();
    // A non-object value is skipped and gives null, and no builder thread is started.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {jsonParser.skipChildren();return null;}
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips a nested value under a key other than "edges" or "vertices"; after those lists it
      // does nothing.
      jsonParser.skipChildren();
    }
    // Finished parsing. Build the graph in another thread.
    new Thread(new ElderexNavGraphApi4.AsyncNavGraphBuilder(instance)).start();
    // Returned before the builder finishes, so verticesMap may not be filled yet; graphFullyReady
    // turns true when it is.
    return instance;
  }

  @Override
  public final void parseField(ElderexNavGraphApi4 instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("edges".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        // For example, "edges": [[0, 1], [1, 2]] becomes two Integer[] rows, {0, 1} and {1, 2}.
        List<Integer[]> collection1 = new ArrayList<Integer[]>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Integer[] item1;
          // A row that is not an array, such as JSON null, is stored as a null entry rather than
          // being skipped.
          if(jsonParser.getCurrentToken() == JsonToken.START_ARRAY){
                List<Integer> innerCollection1 = new ArrayList<Integer>();
                while(jsonParser.nextToken() != JsonToken.END_ARRAY){
                    // JSON null becomes a null element, so [3, null] gives {3, null}; other tokens
                    // convert by Jackson's getValueAsInt, which yields 0 when no int can be read.
                    innerCollection1.add(jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : jsonParser.getValueAsInt());
                }
                // The row keeps every number given, so a row may hold fewer or more than two
                // indexes.
                item1 = innerCollection1.toArray(new Integer[innerCollection1.size()]);
          } else {
                item1 = null;
          }
          collection1.add(item1);
        }
        // A non-array "edges" value sets the list to null.
        instance.edgesVerticesIndexes = collection1;
      } else {
        instance.edgesVerticesIndexes = null;
      }
    } else if ("vertices".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        // For example, "vertices": [[1.5, 2.0]] becomes one Double[] row, {1.5, 2.0}.
        List<Double[]> collection2 = new ArrayList<Double[]>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Double[] item2;
           if(jsonParser.getCurrentToken() == JsonToken.START_ARRAY){
                List<Double> innerCollection2 = new ArrayList<Double>();
                while(jsonParser.nextToken() != JsonToken.END_ARRAY){
                    // JSON null becomes a null element; other values go through getValueAsDouble,
                    // which gives 0.0 when no double can be read.
                    innerCollection2.add(jsonParser.getCurrentToken() == JsonToken.VALUE_NULL ? null : jsonParser.getValueAsDouble());
                }
                item2 = innerCollection2.toArray(new Double[innerCollection2.size()]);
          } else {
              item2 = null;
          }
          collection2.add(item2);
        }
        instance.verticesCoords = collection2;
      } else {
        // A non-array "vertices" value sets the list to null.
        instance.verticesCoords = null;
      }
    }
  }

  @Override
  public final void serialize(ElderexNavGraphApi4 object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    List<Integer[]> lsedgesVerticesIndexes = object.edgesVerticesIndexes;
    if (lsedgesVerticesIndexes != null) {
      jsonGenerator.writeFieldName("edges");
      jsonGenerator.writeStartArray();
      for (Integer[] edge : lsedgesVerticesIndexes) {
        // Null rows are not written, and a null list leaves the key out altogether.
        if (edge != null) {
            jsonGenerator.writeStartArray();
            for(Integer index : edge){
                // Null indexes are omitted rather than written as JSON null, so {0, null} is
                // written as [0].
                if(index != null)jsonGenerator.writeNumber(index);
            }
            jsonGenerator.writeEndArray();
        }
      }
      jsonGenerator.writeEndArray();
    }
    List<Double[]> lsverticesCoords = object.verticesCoords;
    if (lsverticesCoords != null) {
      jsonGenerator.writeFieldName("vertices");
      jsonGenerator.writeStartArray();
      for (Double[] vertice : lsverticesCoords) {
        if (vertice != null) {
            jsonGenerator.writeStartArray();
            for(Double coord : vertice){
                // Null coordinates are omitted in the same way, so {1.5, null} is written as
                // [1.5].
                if(coord != null)jsonGenerator.writeNumber(coord);
            }
            jsonGenerator.writeEndArray();
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
