package com.taldaren.mobilrestaurace.nekourise;

/**
 * One place on a map, as the server lists it. Latitude and Longitude keep the server's keys,
 * which carry the coordinates the other way round, so a position is new LatLng(getLon(), getLat()).
 */
public class class_marker {
	String db_name;
	String name;
	public int nekourise;
	public int druh;
	double distance;
	double Latitude;
	double Longitude;
	String tel;
	String adr;

	public class_marker(String db_name, String name, int nekourise, int druh, double distance, double Latitude, double Longitude) {
		this.db_name = db_name;
		this.name = name;
		this.nekourise = nekourise;
		this.druh = druh;
		this.distance = distance;
		this.Latitude = Latitude;
		this.Longitude = Longitude;
	}

	public class_marker(String db_name, String name, int nekourise, int druh, double distance, double Latitude, double Longitude, String tel, String adr) {
		this(db_name, name, nekourise, druh, distance, Latitude, Longitude);
		this.tel = tel;
		this.adr = adr;
	}

	public String getDb_name() {
		return db_name;
	}

	public String getName() {
		return name;
	}

	public int getNekourise() {
		return nekourise;
	}

	public int getDruh() {
		return druh;
	}

	public double getDistance() {
		return distance;
	}

	public double getLat() {
		return Latitude;
	}

	public void setLat(double Latitude) {
		this.Latitude = Latitude;
	}

	public double getLon() {
		return Longitude;
	}

	public String getTel() {
		return tel;
	}

	public String getAdr() {
		return adr;
	}
}
