/*
 * Holds one comment: the sender's name and email, an int timestamp, the message text, an int user
 * type and the isMe and isNotification booleans, all fixed by the constructor.
 */
package com.elrimex.enginemanager.classes;

public class Comment {
    private String name;
    private int dateTime;
    private String message;
    private int userType;
    private boolean isMe;
    private boolean isNotification;
    private String email;

    /**
     * Argument order is name, email, dateTime, message, userType, isMe, isNotification; callers
     * must match it by position, since the two Strings, the ints and the two booleans can each be
     * swapped without a compile error.
     */
    public Comment(String name, String email, int dateTime, String message, int userType, boolean isMe, boolean isNotification){
        this.name = name;
        this.email = email;
        this.dateTime = dateTime;
        this.message = message;
        this.userType = userType;
        this.isMe = isMe;
        this.isNotification = isNotification;
    }
    public String getName(){ return name; }

    public int getDateTime(){ return dateTime; }

    public String getMessage(){ return message; }

    public int getUserType(){ return userType; }

    public boolean isMe(){ return isMe; }

    public boolean isNotification(){ return isNotification; }

}
