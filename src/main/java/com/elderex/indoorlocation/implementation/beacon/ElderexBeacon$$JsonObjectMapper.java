/*
 * Converts a beacon's map configuration to and from JSON with LoganSquare's Jackson-based
 * streaming API. parse walks one JSON object, hands each field to parseField, and then derives
 * position from the two coordinates. serialize writes the same five numeric fields back. Scan data
 * such as RSSI, MAC or name is neither read nor written.
 */
package com.elderex.indoorlocation.implementation.beacon;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elderex.indoorlocation.ElderexPoint;

import java.io.IOException;

public final class ElderexBeacon$$JsonObjectMapper extends JsonMapper<ElderexBeacon> {

    @Override
    public final ElderexBeacon parse(JsonParser jsonParser) throws IOException {
        ElderexBeacon instance = new ElderexBeacon();
        // A fresh parser has no current token yet, so it advances once before checking for the
        // opening brace.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // Anything other than an object, such as a bare number or an array, is skipped whole and
        // yields null instead of a beacon.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // Skips any nested object or array under a field that parseField ignored, so the loop
            // resumes at the next field name; for a scalar value it does nothing.
            jsonParser.skipChildren();
        }
        // The JSON carries no position field, so position is built here after every field is read;
        // a missing pos_x or pos_y leaves 0.0.
        instance.position = new ElderexPoint(instance.pos_x, instance.pos_y);

        return instance;
    }

    @Override
    public final void parseField(ElderexBeacon instance, String fieldName, JsonParser jsonParser) throws IOException {
        // Field names not matched below fall through and are ignored.
        if ("calibration".equals(fieldName)) {
            instance.calibration = jsonParser.getValueAsDouble();
        } else if ("major".equals(fieldName)) {
            instance.setMajor(jsonParser.getValueAsInt());
        } else if ("minor".equals(fieldName)) {
            instance.minor = jsonParser.getValueAsInt();
        } else if ("pos_x".equals(fieldName)) {
            instance.pos_x = jsonParser.getValueAsDouble();
        } else if ("pos_y".equals(fieldName)) {
            instance.pos_y = jsonParser.getValueAsDouble();
        }
    }

    @Override
    public final void serialize(ElderexBeacon object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeNumberField("calibration", object.calibration);
        jsonGenerator.writeNumberField("major", object.major);
        jsonGenerator.writeNumberField("minor", object.minor);
        jsonGenerator.writeNumberField("pos_x", object.pos_x);
        jsonGenerator.writeNumberField("pos_y", object.pos_y);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
