/*
 * Reads and writes a shape as JSON made of a "type" string and a "coordinates" list of number
 * rows, and after reading it also builds the shape's points and matching x and y arrays from those
 * rows. parse walks the object's keys and hands each value to parseField, which fills only those
 * two JSON fields; the points are derived once the whole object has been read. serialize writes
 * only coordinates and type, so points and the x and y arrays never appear in the output.
 */
package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.ElderexPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ElderexShape$$JsonObjectMapper extends JsonMapper<ElderexShape> {
  @Override
  public final ElderexShape parse(JsonParser jsonParser) throws IOException {
    ElderexShape object = new ElderexShape();
    // A parser that has not been read yet has no current token, so it is moved onto the first one;
    // a nested call already sits on the value's first token.
    if (jsonParser.getCurrentToken() == null) {
        jsonParser.nextToken();
    }
    // Anything but an object, such as a JSON null or a number, is skipped whole and gives null, so
    // no points or arrays are built.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
        jsonParser.skipChildren();
        return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String key = jsonParser.getCurrentName();
        jsonParser.nextToken();
        parseField(object, key, jsonParser);
        // After parseField the parser is on a value's last token; for an unknown key whose value
        // is an object or array this skips the rest of it, and for a scalar or an already closed
        // array it does nothing.
        jsonParser.skipChildren();
    }

	// Runs after every key is read, so key order in the JSON does not matter. Each row gives a
	// point from its first two values. For example, [[2,3.5],[4,1]] gives x {2,4} and y {3.5,1}.
	// Without coordinates there are no points, and a row without two numbers gives none.
	object.points = new ArrayList<ElderexPoint>();		
	if (object.coordinates != null) {
		for( Double[] i : object.coordinates){
			if (i != null && i.length >= 2 && i[0] != null && i[1] != null) {
				object.points.add(new ElderexPoint(i[0], i[1]));
			}
		}
	}
	
	// Both arrays get one entry per kept point, so index i of xCoordinates and of yCoordinates
	// belongs to the same point; with no points they are empty, not null.
	object.xCoordinates =new double[object.points.size()];
	for(int i=0; i<object.points.size();i++){
		object.xCoordinates[i] = object.points.get(i).x;
	}
	object.yCoordinates =new double[object.points.size()];
	for(int i=0; i<object.points.size();i++){
		object.yCoordinates[i] = object.points.get(i).y;
	}

	return object;

  }

  @Override
  public final void parseField(ElderexShape object, String fieldName, JsonParser jsonParser) throws IOException {
    if ("coordinates".equals(fieldName)) {
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<Double[]> collection1;
            collection1 = new ArrayList<Double[]>();
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                Double[] item1;
                // A row that is not an array, such as a number or null, is stored as a null entry,
                // which the point step then skips.
                if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                    List<Double> collection2;
                    collection2 = new ArrayList<Double>();
                    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                        Double item2;
                        if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
                            item2 = null;
                        } else {
                            item2 = Double.valueOf(jsonParser.getValueAsDouble());
                        }
                        collection2.add(item2);
                    }
                    item1 = collection2.toArray(new Double[collection2.size()]);
                } else {
                    item1 = null;
                }
                collection1.add(item1);
            }
            object.coordinates = collection1;
        } else {
            object.coordinates = null;
        }
    } else if ("type".equals(fieldName)) {
        object.type = jsonParser.getValueAsString(null);
    }
  }

  @Override
  public final void serialize(ElderexShape object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.writeStartObject();
    }

    List<Double[]> collection1 = object.coordinates;
    if (collection1 != null) {
      jsonGenerator.writeFieldName("coordinates");
      jsonGenerator.writeStartArray();
      for (Double[] item1 : collection1) {
          // Null rows and null numbers are dropped on writing, so a row read as [null, 3] is
          // written back as [3].
          if (item1 != null) {
            jsonGenerator.writeStartArray();
            for (Double item2 : item1) {
                if (item2 != null) {
                  jsonGenerator.writeNumber(item2.doubleValue());
                }
            }
            jsonGenerator.writeEndArray();
          }
      }
      jsonGenerator.writeEndArray();
    }

    if (object.type != null) {
      jsonGenerator.writeStringField("type", object.type);
    }
    if (writeStartAndEnd) {
        jsonGenerator.writeEndObject();
    }
  }
}
