/*
 * Wraps a map of engine fields keyed by name, read raw through getField or as display text through
 * getFieldString, which turns missing, empty and zero values into "-". Four date strings are held
 * beside the map and set separately through setters.
 */
package com.elrimex.enginemanager.classes;

import java.io.Serializable;
import java.util.HashMap;

public class Engine implements Serializable {
    /**
     * Serializing an Engine also serializes this map, so the values stored in it must be
     * serializable too.
     */
    private HashMap<String, Object> detailMap;

    /**
     * Not filled from detailMap; null until its setter runs.
     */
    private String updatedAtString;
    private String lastSVString;
    private String leaseStartString;
    private String leaseEndString;

    public Engine(HashMap<String, Object> detailMap){
        this.detailMap = detailMap;
    }

    public Engine(){

    }

    public Object getField(String key){
        return detailMap.get(key);
    }

    /**
     * Picks a branch by whether the value's class name contains "String", "Integer" or "Double":
     * "" gives "-", an Integer 42 gives "42", an Integer 0 gives "-", a Double 2.5 gives "2.5" and
     * 0.0 gives "-". Any other type, such as a Long or Boolean, and a missing key also give "-".
     */
    public String getFieldString(String key){
        if (getField(key) != null) {
            String fieldTypeString = getField(key).getClass().toString();

            // if string field
            if(fieldTypeString.contains("String")) {
                if (!((String) getField(key)).isEmpty()) {
                    return (String) getField(key);
                } else {
                    return "-";
                }
            }
            // if integer field
            else if(fieldTypeString.contains("Integer")) {
                if (((Integer) getField(key)) != 0) {
                    return Integer.toString((Integer) getField(key));
                }else{
                    return "-";
                }
            }
            // if double field
            else if(fieldTypeString.contains("Double")){
                if (((Double) getField(key)) != 0) {
                    return Double.toString((Double) getField(key));
                }else{
                    return "-";
                }
            }
            else{
                return "-";
            }
        } else {
            return "-";
        }
    }

    /**
     * Returns 0 when the key is absent or maps to null; a non-Integer value makes the cast throw
     * ClassCastException.
     */
    public int checkIntForNull(String key){
        if (detailMap.get(key) != null) {
            return (Integer) detailMap.get(key);
        } else {
            return 0;
        }
    }


    public String getUpdatedAtString() {
        return updatedAtString;
    }

    public void setUpdatedAtString(String updatedAtString) {
        this.updatedAtString = updatedAtString;
    }

    public String getLastSVString() {
        return lastSVString;
    }

    public void setLastSVString(String lastSVString) {
        this.lastSVString = lastSVString;
    }

    public String getLeaseStartString() {
        return leaseStartString;
    }

    public void setLeaseStartString(String leaseStartString) {
        this.leaseStartString = leaseStartString;
    }

    public String getLeaseEndString() {
        return leaseEndString;
    }

    public void setLeaseEndString(String leaseEndString) {
        this.leaseEndString = leaseEndString;
    }
}
