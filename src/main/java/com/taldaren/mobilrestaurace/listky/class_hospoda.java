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
    ArrayList<class_group> gp;
    boolean opened;

    public class_hospoda(double dist, String name, String desc, String db_name, ArrayList<class_group> gp, boolean opened) {
        this.dist = dist;
        this.name = name;
        this.desc = desc;
        this.db_name = db_name;
        this.gp = gp;
        this.opened = opened;
    }

    public ArrayList<class_group> getGp() {
        return gp;
    }

    public void setGp(ArrayList<class_group> gp) {
        this.gp = gp;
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
