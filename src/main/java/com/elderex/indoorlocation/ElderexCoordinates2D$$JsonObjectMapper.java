package com.elderex.indoorlocation;

import com.bluelinelabs.logansquare.JsonMapper;

// DO NOT EDIT
// Generated code from Json Object Mapper for Jackson. Do not modify!
public final class ElderexCoordinates2D$$JsonObjectMapper extends JsonMapper<ElderexCoordinates2D> {

  @Override
 public ElderexCoordinates2D  parse(  com.fasterxml.jackson.core.JsonParser jsonParser) throws   java.io.IOException  {
   ElderexCoordinates2D  instance = new ElderexCoordinates2D ();
    if ((( jsonParser.getCurrentToken() ) ==  (null) )) {
     jsonParser .nextToken();
   }
    if ((( jsonParser.getCurrentToken() ) !=  ( com.fasterxml.jackson.core.JsonToken.START_OBJECT) )) {
     jsonParser .skipChildren();
     return null;
   }
    while ((( jsonParser.nextToken() ) !=  ( com.fasterxml.jackson.core.JsonToken.END_OBJECT) )) {
     String   fieldName  = jsonParser.getCurrentName() ;
     jsonParser .nextToken();
     parseField(instance, fieldName, jsonParser);
     jsonParser .skipChildren();
   }
   return instance;
 }

  @Override
 public void  parseField(  ElderexCoordinates2D  instance,  String   fieldName,  com.fasterxml.jackson.core.JsonParser jsonParser) throws   java.io.IOException  {
    if ((  "latitude" ) .equals(fieldName)) {
     instance .latitude =  jsonParser .getValueAsDouble();
   }
   else  if ((  "longitude" ) .equals(fieldName)) {
     instance .longitude =  jsonParser .getValueAsDouble();
   }
   else   if ((  "radians" ) .equals(fieldName)) {
     instance .radians =  jsonParser .getValueAsBoolean();
   }
 }

  @Override
 public void  serialize(  ElderexCoordinates2D  object,  com.fasterxml.jackson.core.JsonGenerator  jsonGenerator,  boolean   writeStartAndEnd) throws   java.io.IOException  {
    if ((  writeStartAndEnd ) ) {
     jsonGenerator .writeStartObject();
   }
     jsonGenerator .writeNumberField( "latitude" , object .getLatitude());
     jsonGenerator .writeNumberField( "longitude" , object .getLongitude());
     jsonGenerator .writeBooleanField( "radians" , object .radians);
    if ((  writeStartAndEnd ) ) {
     jsonGenerator .writeEndObject();
   }
 }

}
