/*
 * Holds a short engine record of id, esn, location and an updated-at display string; only the
 * updated-at string can change after construction, through its setter. Its fields are an int and
 * Strings, so default Java serialization covers it.
 */
package com.elrimex.enginemanager.classes;

import java.io.Serializable;

public class EngineSimple implements Serializable{
    private int id;
    private String esn;
    private String updatedAtString;
    private String location;

    /**
     * Location comes before updatedAtString here, unlike the field order; both are Strings, so
     * swapping them still compiles.
     */
    public EngineSimple(int id, String esn, String location, String updatedAtString){
        this.id = id;
        this.esn = esn;
        this.location = location;
        this.updatedAtString = updatedAtString;
    }

    public int getId() { return id; }
    public String getEsn() {
        return esn;
    }
    public String getLocation(){
        return location;
    }
    public String getUpdatedAtString() {
        return updatedAtString;
    }
    public void setUpdatedAtString(String updatedAtString) {
        this.updatedAtString = updatedAtString;
    }

}
