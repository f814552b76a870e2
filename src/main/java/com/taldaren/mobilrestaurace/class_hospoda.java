/*
 * Describes one venue through name, SSID, address, description, bitmap, distance, db_name and
 * seven boolean feature flags. The flags live in a fixed array of seven whose slot order is set
 * identically by the constructor and setParams. Instances compare by distance, so sorting a list
 * of them orders it from the smallest distance upward.
 */
package com.taldaren.mobilrestaurace;

import android.graphics.Bitmap;

public class class_hospoda implements Comparable<class_hospoda>{
	private String name;
	/**
	 * Slot order: 0 cisnik, 1 burger, 2 pizza, 3 dovoz, 4 poledni, 5 goldomat, 6 znamka; getParams
	 * returns this same array, so writes through it change the object.
	 */
	boolean[] params = new boolean[7];
	private String db_name;
	private String adress;
	private  String description;
	private  Bitmap bm;
	Double dist;
	public String SSID;

	public class_hospoda(String name, String SSID, String adress, String description, Bitmap bitmapa, double dist, String db_name, boolean cisnik, boolean burger, boolean pizza, boolean dovoz, boolean poledni, boolean goldomat, boolean znamka){
		this.name = name;
		this.adress = adress;
		this.description = description;
		this.setBm(bitmapa);
		this.dist = dist;
		this.db_name = db_name;
		params[0] = cisnik;
		params[1] = burger;
		params[2] = pizza;
		params[3] = dovoz;
		params[4] = poledni;
		params[5] = goldomat;
		params[6] = znamka;
		this.SSID = SSID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean[] getParams() {
		return params;
	}
	public void setParams(boolean cisnik, boolean burger, boolean pizza, boolean dovoz, boolean poledni, boolean goldomat, boolean znamka) {
		this.params[0] = cisnik;
		this.params[1] = burger;
		this.params[2] = pizza;
		this.params[3] = dovoz;
		this.params[4] = poledni;
		this.params[5] = goldomat;
		this.params[6] = znamka;
	}
	public String getAdress() {
		return adress;
	}
	public void setAdress(String adress) {
		this.adress = adress;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Bitmap getBm() {
		return bm;
	}
	public void setBm(Bitmap bm) {
		this.bm = bm;
	}
	
	public double getDist() {
		return dist;
	}
	public void setDist(double dist) {
		this.dist = dist;
	}
	
	/**
	 * Uses Double.toString, so a distance of 1.5 gives "1.5" and 2 gives "2.0".
	 */
	public String getDistString() {
		return dist.toString();
	}
	
	// Orders by distance, nearest first
	@Override
	public int compareTo(class_hospoda emplyoee) {
		   double compareSalary = emplyoee.getDist();
		   // Example: this dist 1.2 against another 3.4 returns -1, equal distances return 0; if
		   // either is NaN both tests fail and 1 is returned.
		   return dist < compareSalary ? -1 : dist == compareSalary ? 0 : 1;
			  }
	public String getDb_name() {
		return db_name;
	}
	public void setDb_name(String db_name) {
		this.db_name = db_name;
	}
	public String getSSID() {
		return SSID;
	}
	public void setSSID(String sSID) {
		SSID = sSID;
	}
	
}
