package com.taldaren.mobilrestaurace.slevy;

import android.graphics.Bitmap;

/**
 * One deal: its prices and discount, its restaurant, texts and the dates to order and redeem it.
 */
public class Class_sleva {
	int id;
	double cena;
	int procent;
	double cena2;
	public String name;
	String hName;
	String db_name;
	String distance;
	String popis;
	String podminky;
	String d1, d2, d3, d4;
	public String tel;
	public String address;
	public String web;
	public Double lat, lon;
	public Bitmap b;

	public Class_sleva(int id, double cena, int procent, double cena2, String name, String hName, String db_name, String distance,
			String popis, String podminky, String d1, String d2, String d3, String d4) {
		this.id = id;
		this.cena = cena;
		this.procent = procent;
		this.cena2 = cena2;
		this.name = name;
		this.hName = hName;
		this.db_name = db_name;
		this.distance = distance;
		this.popis = popis;
		this.podminky = podminky;
		this.d1 = d1;
		this.d2 = d2;
		this.d3 = d3;
		this.d4 = d4;
	}

	public int getId() {
		return id;
	}

	public double getCena() {
		return cena;
	}

	public int getProcent() {
		return procent;
	}

	public double getCena2() {
		return cena2;
	}

	public String getName() {
		return name;
	}

	public String gethName() {
		return hName;
	}

	public String getDb_name() {
		return db_name;
	}

	public String getDistance() {
		return distance;
	}

	public String getPopis() {
		return popis;
	}

	public String getPodminky() {
		return podminky;
	}

	public String getD1() {
		return d1;
	}

	public String getD2() {
		return d2;
	}

	public String getD3() {
		return d3;
	}

	public String getD4() {
		return d4;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public Bitmap getB() {
		return b;
	}
}
