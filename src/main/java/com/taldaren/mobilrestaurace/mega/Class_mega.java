/*
 * Holds one oversized dish as returned by the server: its price, name, description, restaurant
 * name, distance, the restaurant's db_name and a numeric id, with plain getters and setters. The
 * adapter formats the price and distance, builds the image name from the id, and passes db_name on
 * to the restaurant screen.
 */
package com.taldaren.mobilrestaurace.mega;

public class Class_mega {
	private double cena;
	private String name;
	private String description;
    private String hName;
    /**
     * Distance is kept as the received text; the adapter parses it and rounds it for display.
     */
    private String distance;
	private String db_name;
	private int id;
	
	public Class_mega(double cena, String name, String description, String hName, String distance, String db_name, int id){
		this.cena = cena;
		this.name = name;
		this.description = description;
		this.hName = hName;
        this.distance = distance;
		
		this.db_name = db_name;
		this.id = id;
	}

	public double getCena() {
		return cena;
	}
	public void setCena(double cena) {
		this.cena = cena;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
    public String getDescription() {
        return description;
	}
	public void setDescription(String description) {
        this.description = description;
	}
	public String gethName() {
		return hName;
	}
	public void sethName(String hName) {
		this.hName = hName;
	}
    public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
        this.distance = distance;
	}

	public String getDb_name() {
		return db_name;
	}
	public void setDb_name(String db_name) {
		this.db_name = db_name;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
}
