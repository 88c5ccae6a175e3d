/*
 * Holds one part's number, serial number and description with its integer values: a limit,
 * remaining cycles for build and for value, new and build prices, a value, a description order and
 * separate build and value part ids. Everything is set in one constructor and read back through
 * getters.
 */
package com.elrimex.enginemanager.classes;

public class Part{

    private String partNumber, serialNumber, description;
    /**
     * All amounts are int, so prices and values are whole numbers with no fraction and cannot
     * exceed Integer.MAX_VALUE.
     */
    private int limit, cyclesRemainingBuild, cyclesRemainingValue, priceNew, priceBuild, descriptionOrder, value;
    private int buildPartId, valuePartId;

    /**
     * The argument order differs from the field declaration order: descriptionOrder and both ids come
     * before value and the prices. Callers must match this signature by position.
     */
    public Part(String partNumber, String serialNumber, String description, int descriptionOrder, int buildPartId, int valuePartId,
                int value, int priceNew, int priceBuild, int limit, int cyclesRemainingBuild, int cyclesRemainingValue){
        this.description = description;
        this.partNumber = partNumber;
        this.serialNumber = serialNumber;
        this.description = description;
        this.limit = limit;
        this.cyclesRemainingBuild = cyclesRemainingBuild;
        this.cyclesRemainingValue = cyclesRemainingValue;
        this.priceNew = priceNew;
        this.priceBuild = priceBuild;
        this.descriptionOrder = descriptionOrder;
        this.value = value;
        this.buildPartId = buildPartId;
        this.valuePartId = valuePartId;
    }
    public String getDescription(){
        return description;
    }
    /**
     * Returned as given; no sorting by it happens here.
     */
    public int getDescriptionOrder(){ return descriptionOrder; }
    public int getValue(){ return value; }
    /**
     * The build and value ids are stored independently; neither is checked against the other.
     */
    public int getBuildPartId(){ return buildPartId; }
    public int getValuePartId(){ return valuePartId; }
    public String getPartNumber(){
        return partNumber;
    }
    public String getSerialNumber(){
        return serialNumber;
    }
    public int getLimit(){
        return limit;
    }
    public int getCyclesRemainingBuild(){
        return cyclesRemainingBuild;
    }
    public int getCyclesRemainingValue(){
        return cyclesRemainingValue;
    }
    public int getPriceNew(){ return priceNew; }
    public int getPriceBuild(){ return priceBuild; }

}
