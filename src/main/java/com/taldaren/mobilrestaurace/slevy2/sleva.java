/*
 * Holds one discount as sent by the server. The constructor reads the JSON fields, and the
 * accessors expose them to the list adapter and to activity_slevy, which uses db_name to build its
 * exclude list. address, web, tel, lat, lon and b are never read from the JSON, so they stay null
 * unless a setter or direct assignment fills them.
 */
package com.taldaren.mobilrestaurace.slevy2;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class sleva {

    private int id;
    /**
     * Filled with getInt, so a fractional price in the JSON is truncated to a whole number even
     * though the fields are doubles.
     */
    double cena, cena2;
    int procent;
    /**
     * distance is kept as a string and parsed to a double only when a row is drawn.
     */
    String name, hName, db_name, distance, popis, podminky;
    private String orderFrom, orderTo;
    private String redeemFrom, redeemTo;
    public String address, web;
    String tel;
    public Double lat, lon;

    public Bitmap b;

    public sleva(JSONObject json){
        // All reads share one try block, so the first missing or mistyped key stops the rest.
        // Later fields keep their defaults, 0 or null, and the exception is only printed.
        try {
            this.id = json.getInt("id");
            this.cena = json.getInt("cena");
            this.procent = json.getInt("procent");
            this.cena2 = json.getInt("cena2");
            this.name = json.getString("name");
            this.hName = json.getString("hName");
            this.db_name = json.getString("db_name");
            this.distance = json.getString("distance");
            this.popis = json.getString("description");
            this.podminky = json.getString("podminky");
            // The JSON keys differ from the field names: objednat_* fill the order fields and
            // uplatnit_* fill the redeem fields.
            this.orderFrom = json.getString("objednat_od");
            this.orderTo = json.getString("objednat_do");
            this.redeemFrom = json.getString("uplatnit_od");
            this.redeemTo = json.getString("uplatnit_do");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getB() {
        return b;
    }

    public void setB(Bitmap b) {
        this.b = b;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getCena() {
        return cena;
    }

    public void setCena(double cena) {
        this.cena = cena;
    }

    public int getProcent() {
        return procent;
    }

    public void setProcent(int procent) {
        this.procent = procent;
    }

    public double getCena2() {
        return cena2;
    }

    public void setCena2(double cena2) {
        this.cena2 = cena2;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String gethName() {
        return hName;
    }

    public void sethName(String hName) {
        this.hName = hName;
    }

    /**
     * Identifies the restaurant; activity_slevy quotes this value to build the exclude list and
     * check for repeats.
     */
    public String getDb_name() {
        return db_name;
    }

    public void setDb_name(String db_name) {
        this.db_name = db_name;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getPopis() {
        return popis;
    }

    public void setPopis(String popis) {
        this.popis = popis;
    }

    public String getPodminky() {
        return podminky;
    }

    public void setPodminky(String podminky) {
        this.podminky = podminky;
    }

    public String getRedeemFrom() {
        return redeemFrom;
    }

    public void setRedeemFrom(String redeemFrom) {
        this.redeemFrom = redeemFrom;
    }

    public String getOrderTo() {
        return orderTo;
    }

    public void setOrderTo(String orderTo) {
        this.orderTo = orderTo;
    }

    public String getOrderFrom() {
        return orderFrom;
    }

    public void setOrderFrom(String orderFrom) {
        this.orderFrom = orderFrom;
    }

    public String getRedeemTo() {
        return redeemTo;
    }

    public void setRedeemTo(String redeemTo) {
        this.redeemTo = redeemTo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
