/*
 * Holds one restaurant from the menu list: its distance, name, description, db_name, whether it is
 * open, and its list of class_group categories.
 */
package com.taldaren.mobilrestaurace.listky;

import com.taldaren.mobilrestaurace.class_group;

import java.util.ArrayList;

/**
 * A restaurant of the menu list with its categories of dishes.
 */
public class class_hospoda {
    double dist;
    String name;
    String desc;
    String db_name;
    /**
     * The only field with a setter, so the categories can be replaced after construction; the list
     * is stored as passed.
     */
    ArrayList<class_group> groups;
    /**
     * Fixed at construction and only read through isOpened.
     */
    boolean opened;

    public class_hospoda(double dist, String name, String desc, String db_name, ArrayList<class_group> groups, boolean opened) {
        this.dist = dist;
        this.name = name;
        this.desc = desc;
        this.db_name = db_name;
        this.groups = groups;
        this.opened = opened;
    }

    public ArrayList<class_group> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<class_group> groups) {
        this.groups = groups;
    }

    public boolean isOpened() {
        return opened;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getDb_name() {
        return db_name;
    }

    public double getDist() {
        return dist;
    }
}
