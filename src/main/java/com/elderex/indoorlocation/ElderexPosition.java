package com.elderex.indoorlocation;

/**
 * Object describing the user position.
 * The object gathers two different position representations:
 * - @cartesianCoordinates : the position representation based on cartesian coordinates
 * - @geographicalCoordinates : the position representation based on geographical coordinates
 */
public class ElderexPosition {

    //non-static scope variables
    private ElderexPoint cartesianCoordinates; //instance of ElderexPoint class
    private ElderexCoordinates2D geographicalCoordinates; //instance of ElderexCoordinates2D class
    private int level; //id of the current level
    private String externalLevelId; //external level id

    /**
     * Stores the arguments as given without checks, so either coordinate form may be null. level
     * and externalLevelId are two separate identifiers for the same floor.
     */
    public ElderexPosition(ElderexPoint cart, ElderexCoordinates2D geo, int level, String externalLevelId){
        this.cartesianCoordinates = cart;
        this.geographicalCoordinates = geo;
        this.level = level;
        this.externalLevelId = externalLevelId;



    }
    public ElderexPoint getCartesianCoordinates(){
        return this.cartesianCoordinates;
    }

    public ElderexCoordinates2D getGeographicalCoordinates(){
        return this.geographicalCoordinates;
    }

    public int getLevel(){return this.level;}

    public String getExternalLevelId() {
        return externalLevelId;
    }
}
