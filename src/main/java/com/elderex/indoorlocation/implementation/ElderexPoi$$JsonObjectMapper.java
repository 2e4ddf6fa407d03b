/*
 * Reads and writes ElderexPoi with Jackson's streaming parser and generator. parse walks the
 * fields of one object and passes each name, positioned on its value, to parseField, which fills
 * the POI field it knows and ignores the rest. serialize writes only non-null fields, so absent
 * fields stay null after a round trip.
 */
package com.elderex.indoorlocation.implementation;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoiPayload;
import com.elderex.indoorlocation.ElderexPoint;

import java.io.IOException;

/**
 * Maps ElderexPoi to and from JSON field by field. Nested values are delegated to the LoganSquare
 * mappers for their types.
 */
public final class ElderexPoi$$JsonObjectMapper extends JsonMapper<ElderexPoi> {
    /**
     * Looked up once when the class loads and shared by all calls.
     */
    private static final JsonMapper<ElderexPoiPayload> COM_ELDEREX_INDOORLOCATION_ELDEREXPOIPAYLOAD__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexPoiPayload.class);
    private static final JsonMapper<ElderexPoint> COM_ELDEREX_INDOORLOCATION_ELDEREXPOINT__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexPoint.class);
    private static final JsonMapper<ElderexCoordinates2D> COM_ELDEREX_INDOORLOCATION_ELDEREXCOORDINATES2D__JSONOBJECTMAPPER = LoganSquare.mapperFor(ElderexCoordinates2D.class);

    @Override
    public ElderexPoi parse(JsonParser jsonParser) throws IOException {
        ElderexPoi poi = new ElderexPoi();
        // At the start of a stream there is no current token yet, so the parser is advanced once.
        if(jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }

        // Input that is not an object, such as a JSON null, an array or a scalar, is skipped and
        // yields null rather than a partly filled POI.
        if(jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        } else {
            while(jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                // Moves from the field name to its value before parseField reads it.
                jsonParser.nextToken();
                this.parseField(poi, fieldName, jsonParser);
                // If an unknown field held an object or array, its contents are skipped so the
                // loop resumes at the next field name; on a scalar this does nothing.
                jsonParser.skipChildren();
            }

            return poi;
        }
    }

    @Override
    public void parseField(ElderexPoi instance, String fieldName, JsonParser jsonParser) throws IOException {
        if("geographicalPosition".equals(fieldName)) {
            instance.setGeographicalPosition(COM_ELDEREX_INDOORLOCATION_ELDEREXCOORDINATES2D__JSONOBJECTMAPPER.parse(jsonParser));
        } else if("payload".equals(fieldName)) {
            instance.payload = COM_ELDEREX_INDOORLOCATION_ELDEREXPOIPAYLOAD__JSONOBJECTMAPPER.parse(jsonParser);
        } else if("position".equals(fieldName)) {
            instance.position = COM_ELDEREX_INDOORLOCATION_ELDEREXPOINT__JSONOBJECTMAPPER.parse(jsonParser);
        } else if("type".equals(fieldName)) {
            // A JSON null or non-string value becomes null through the default argument.
            instance.type = jsonParser.getValueAsString(null);
        }

    }

    @Override
    public void serialize(ElderexPoi object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        // False lets a caller write these fields into an object it has already opened.
        if(writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }

        if(object.getGeographicalPosition() != null) {
            jsonGenerator.writeFieldName("geographicalPosition");
            COM_ELDEREX_INDOORLOCATION_ELDEREXCOORDINATES2D__JSONOBJECTMAPPER.serialize(object.getGeographicalPosition(), jsonGenerator, true);
        }

        if(object.getPayload() != null) {
            jsonGenerator.writeFieldName("payload");
            COM_ELDEREX_INDOORLOCATION_ELDEREXPOIPAYLOAD__JSONOBJECTMAPPER.serialize(object.getPayload(), jsonGenerator, true);
        }

        if(object.getPosition() != null) {
            jsonGenerator.writeFieldName("position");
            COM_ELDEREX_INDOORLOCATION_ELDEREXPOINT__JSONOBJECTMAPPER.serialize(object.getPosition(), jsonGenerator, true);
        }

        if(object.getType() != null) {
            jsonGenerator.writeStringField("type", object.getType());
        }

        if(writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }

    }
}
