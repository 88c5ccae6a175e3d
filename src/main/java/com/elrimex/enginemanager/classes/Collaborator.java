/*
 * Holds one collaborator's id, name, email, list of role ids, an int getsAlerts value and an int
 * company type, all set once by the constructor and only read back afterwards.
 */
package com.elrimex.enginemanager.classes;

import java.util.ArrayList;

public class Collaborator{

    private String name;
    private String email;
    /**
     * The constructor keeps the caller's list itself, not a copy, so later changes to that list
     * show through getAuthRoleIds.
     */
    private ArrayList<Integer> authRoleIds;
    private int getsAlerts;
    private int id;
    private int companyType;

    public Collaborator(int id, String name, ArrayList<Integer> authRoleIds, int getsAlerts, String email, int companyType){
        this.name = name;
        this.authRoleIds = authRoleIds;
        this.getsAlerts = getsAlerts;
        this.id = id;
        this.email = email;
        this.companyType = companyType;
    }

    public String getName(){
        return name;
    }
    public ArrayList<Integer> getAuthRoleIds(){return authRoleIds; }
    public int getsAlerts(){
        return getsAlerts;
    }
    public int getId(){
        return id;
    }
    public String getEmail(){ return email; }
    public int getCompanyType(){ return companyType; }
}
