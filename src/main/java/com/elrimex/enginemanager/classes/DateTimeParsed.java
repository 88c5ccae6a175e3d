/*
 * Splits a Calendar into 12-hour clock parts: the constructor calls parseDateTime once, which
 * fills the hour, minute, day, month, year and am/pm fields, and the getters return them as ints
 * or display strings.
 */
package com.elrimex.enginemanager.classes;

import java.util.Calendar;

public class DateTimeParsed{

    private int month, day, year, hour, minute;
    /**
     * 0 means am and 1 means pm, as set by parseDateTime and read by getAmPmString.
     */
    int amPm;
    private Calendar cal;

    public DateTimeParsed(Calendar cal){
        this.cal = cal;
        parseDateTime();
    }

    /**
     * Maps the 24-hour HOUR_OF_DAY to a 12-hour value: 0 gives 12 am, 12 gives 12 pm, 9 gives 9 am
     * and 15 gives 3 pm. Values are read from cal at call time, so later changes to the Calendar
     * appear only after calling this again.
     */
    public void parseDateTime(){

        if(cal.get(Calendar.HOUR_OF_DAY) == 0){
            hour = 12;
            amPm = 0;
        }else if(cal.get(Calendar.HOUR_OF_DAY) == 12){
            hour = 12;
            amPm = 1;
        }else if(cal.get(Calendar.HOUR_OF_DAY) < 12){
            hour = cal.get(Calendar.HOUR_OF_DAY);
            amPm = 0;
        }else{
            hour = cal.get(Calendar.HOUR_OF_DAY) - 12;
            amPm = 1;
        }

        minute = cal.get(Calendar.MINUTE);
        // Calendar.MONTH is zero-based, so January is stored as 0; no offset is added here or in
        // getMonthInt.
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        year = cal.get(Calendar.YEAR);
    }

    public int getDayInt(){
        return day;
    }
    public int getMonthInt(){
        return month;
    }
    public int getYearInt(){
        return year;
    }
    public int getHourInt(){ return hour; }
    public int getMinuteInt(){
        return minute;
    }
    public int getAmPmInt(){
        return amPm;
    }

    public String getDayString(){
        return Integer.toString(day);
    }
    public String getYearString(){
        return Integer.toString(year);
    }
    public String getHourString(){ return Integer.toString(hour); }
    public String getMinuteString(){

        // Pads single-digit minutes, so 5 becomes "05" and 42 stays "42".
        if(minute < 10){
            return "0" + Integer.toString(minute);
        }else{
            return Integer.toString(minute);
        }
    }
    public String getAmPmString(){
        if(amPm == 0){
            return "am";
        }else{
            return "pm";
        }
    }
}
