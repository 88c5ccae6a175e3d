/*
 * Holds one event's type, esn, airport, resolved value, fleet event id and updatedAt time, all
 * fixed by its only constructor.
 */
package com.elrimex.enginemanager.classes;

public class Event {
    private String eventType;
    private String esn;
    private String airport;
    private int resolved;
    /**
     * The 0 initializer is always replaced, since the only constructor assigns this field.
     */
    private int fleetEventId = 0;
    private int updatedAt;

    public Event(String eventType, String esn, String airport, int resolved, int fleetEventId, int updatedAt){
        this.eventType = eventType;
        this.esn = esn;
        this.airport = airport;
        this.resolved = resolved;
        this.fleetEventId = fleetEventId;
        this.updatedAt = updatedAt;
    }
    public String getEventType(){
        return eventType;
    }
    public String getEsn(){
        return esn;
    }
    public String getAirport(){
        return airport;
    }
    /**
     * Returns the stored int as is, not a boolean; callers must compare it themselves.
     */
    public int isResolved(){
        return resolved;
    }
    public int getFleetEventId(){
        return fleetEventId;
    }
    public int getUpdatedAt(){ return updatedAt; }
}
