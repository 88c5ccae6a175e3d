/*
 * Holds one notification's Date, user name, int type, esn and event id, all fixed by the
 * constructor; the esn is an int here, while Event keeps it as a String.
 */
package com.elrimex.enginemanager.classes;

import java.util.Date;

public class EventNotification {
    private Date dateTime;
    private String userName;
    private int type;
    private int esn;
    private int eventId;

    public EventNotification(Date dateTime, String userName, int type, int esn, int eventId){
        this.dateTime = dateTime;
        this.userName = userName;
        this.type = type;
        this.esn = esn;
        this.eventId = eventId;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it also changes this
     * notification's time.
     */
    public Date getDateTime() {
        return dateTime;
    }

    public String getUserName() {
        return userName;
    }

    public int getType() {
        return type;
    }
    public int getEsn() {
        return esn;
    }
    public int getEventId() {
        return eventId;
    }
}
