/*
 * Holds one deal. The constructor fills the prices, percent, names, texts and the order and redeem
 * dates. tel can be set later through setTel, while address, web, lat, lon and b are public fields
 * that the constructor leaves unset and code that has them assigns directly.
 */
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
	/**
	 * Kept as text as received, not as a number, so it cannot be used for sorting by value without
	 * parsing.
	 */
	String distance;
	String popis;
	String podminky;
	String orderFrom, orderTo, redeemFrom, redeemTo;
	public String tel;
	public String address;
	public String web;
	/**
	 * Boxed Double, so both stay null until assigned; unboxing them before then throws.
	 */
	public Double lat, lon;
	public Bitmap b;

	/**
	 * tel, address, web, lat, lon and b are not parameters and start as null.
	 */
	public Class_sleva(int id, double cena, int procent, double cena2, String name, String hName, String db_name, String distance,
			String popis, String podminky, String orderFrom, String orderTo, String redeemFrom, String redeemTo) {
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
		this.orderFrom = orderFrom;
		this.orderTo = orderTo;
		this.redeemFrom = redeemFrom;
		this.redeemTo = redeemTo;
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

	public String getOrderFrom() {
		return orderFrom;
	}

	public String getOrderTo() {
		return orderTo;
	}

	public String getRedeemFrom() {
		return redeemFrom;
	}

	public String getRedeemTo() {
		return redeemTo;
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
