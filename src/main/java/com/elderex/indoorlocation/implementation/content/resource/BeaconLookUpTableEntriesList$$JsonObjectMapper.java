/*
 * Reads and writes a wrapper object whose only field, "beaconLookUpTableEntriesList", is a list of
 * lookup entries, each handled by the entry mapper. parse steps through the object's keys and
 * hands each value to parseField, which fills the list and ignores any other key. serialize writes
 * the list only when it is non-null.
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

public final class BeaconLookUpTableEntriesList$$JsonObjectMapper extends JsonMapper<BeaconLookUpTableEntriesList> {
  private static final JsonMapper<BeaconLookUpTableEntry> COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_BEACONLOOKUPTABLEENTRY__JSONOBJECTMAPPER = LoganSquare.mapperFor(BeaconLookUpTableEntry.class);

  @Override
  public final BeaconLookUpTableEntriesList parse(JsonParser jsonParser) throws IOException {
    BeaconLookUpTableEntriesList object = new BeaconLookUpTableEntriesList();
    // Moves onto the first token when reading starts from a parser that has not been read yet.
    if (jsonParser.getCurrentToken() == null) {
        jsonParser.nextToken();
    }
    // A top-level value that is not an object is skipped and gives null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
        jsonParser.skipChildren();
        return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String key = jsonParser.getCurrentName();
        jsonParser.nextToken();
        parseField(object, key, jsonParser);
        // Skips the body of an unknown key's object or array value so the loop lands on the next
        // key.
        jsonParser.skipChildren();
    }
    return object;
  }

  @Override
  public final void parseField(BeaconLookUpTableEntriesList object, String fieldName, JsonParser jsonParser) throws IOException {
    if ("beaconLookUpTableEntriesList".equals(fieldName)) {
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<BeaconLookUpTableEntry> collection1;
            collection1 = new ArrayList<BeaconLookUpTableEntry>();
            // Each array element is parsed by the entry mapper and added as returned, null
            // included.
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                BeaconLookUpTableEntry item1;
                item1 = COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_BEACONLOOKUPTABLEENTRY__JSONOBJECTMAPPER.parse(jsonParser);
                collection1.add(item1);
            }
            object.beaconLookUpTableEntriesList = collection1;
        } else {
            // A non-array value, such as JSON null, leaves the list null, and serialize then omits
            // the key.
            object.beaconLookUpTableEntriesList = null;
        }
    }
  }

  @Override
  public final void serialize(BeaconLookUpTableEntriesList object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
        jsonGenerator.writeStartObject();
    }

    List<BeaconLookUpTableEntry> collection1 = object.beaconLookUpTableEntriesList;
    if (collection1 != null) {
      jsonGenerator.writeFieldName("beaconLookUpTableEntriesList");
      jsonGenerator.writeStartArray();
      for (BeaconLookUpTableEntry item1 : collection1) {
          // Null entries are not written, so the output array can be shorter than the list.
          if (item1 != null) {
            COM_ELDEREX_INDOORLOCATION_IMPLEMENTATION_CONTENT_RESOURCE_BEACONLOOKUPTABLEENTRY__JSONOBJECTMAPPER.serialize(item1, jsonGenerator, true);
          }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
        jsonGenerator.writeEndObject();
    }
  }
}
