/*
 * Represents one menu entry or category with name, description, price, weight string, image URL,
 * three Boolean flags, db_name, id and a ks count. The three constructors differ in whether id and
 * db_name are given and where iKuchyn sits among the arguments. No constructor sets ks, so it
 * starts at 0 and changes only through setKs or plusKs.
 */
package com.taldaren.mobilrestaurace;

public class class_listek {

	
	private String name;
	private String description;
	private double cena;
	private String hmotnost;
	private String img_url;
	/**
	 * These are boxed Booleans returned as given, so a null passed to a constructor comes back
	 * null, and unboxing it in a condition throws NullPointerException.
	 */
	private Boolean isCategory, maPrilohu, iKuchyn;
	private String db_name;
	private int id;
	private int ks;

	/**
	 * Without id and db_name arguments, id stays 0 and db_name stays null.
	 */
	public class_listek(String name, String description,double cena,String hmotnost, String url, 
			Boolean isCategory, Boolean maPrilohu, Boolean iKuchyn){
		
		this.name = name;
		this.description = description;
		this.cena = cena;
		this.hmotnost = hmotnost;
		this.img_url = url;
		this.isCategory = isCategory;
		this.maPrilohu = maPrilohu;
		this.iKuchyn= iKuchyn;
	}
	
	/**
	 * Here iKuchyn comes last, after id and db_name; the next constructor has the same ten
	 * parameters in a different type order, so overload resolution tells them apart.
	 */
	public class_listek(String name, String description,double cena,String hmotnost, String url, Boolean isCategory,
			Boolean maPrilohu,	int id, String db_name, Boolean iKuchyn){
		
		this.name = name;
		this.description = description;
		this.cena = cena;
		this.hmotnost = hmotnost;
		this.img_url = url;
		this.isCategory = isCategory;
		this.maPrilohu = maPrilohu;
		this.iKuchyn = iKuchyn;
		this.id = id;
		this.db_name = db_name;
	}
	
	public class_listek(String name, String description,double cena,String hmotnost, String url, 
			Boolean isCategory, Boolean maPrilohu, Boolean iKuchyn, int id, String db_name){
		
		this.name = name;
		this.description = description;
		this.cena = cena;
		this.hmotnost = hmotnost;
		this.img_url = url;
		this.isCategory = isCategory;
		this.maPrilohu = maPrilohu;
		this.iKuchyn= iKuchyn;
		this.id = id;
		this.db_name = db_name;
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

	/**
	 * Returns the value passed as url to a constructor; no setter exists for it.
	 */
	public String getUrl(){
		return img_url;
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
	
	public double getCena() {
		return cena;
	}
	
	public void setCena(double cena) {
		this.cena = cena;
	}
	
	public String getHmotnost() {
		return hmotnost;
	}
	
	public void setHmotnost(String hmotnost) {
		this.hmotnost = hmotnost;
	}
	
	public int getKs() {
		return ks;
	}
	
	public void setKs(int ks) {
		this.ks = ks;
	}
	
	/**
	 * Adds to the current count rather than replacing it: ks 2 plus 3 gives 5, and a negative
	 * argument lowers it.
	 */
	public void plusKs(int ks) {
		this.ks = this.ks + ks;
	}
	
	/**
	 * Returns Boolean, not boolean, so the result may be null.
	 */
	public Boolean isCategory() {
		return isCategory;
	}
	
	public void setIsCategory(Boolean isCategory) {
		this.isCategory = isCategory;
	}
	
	public Boolean getMaPrilohu() {
		return maPrilohu;
	}
	
	public void setMaPrilohu(Boolean maPrilohu) {
		this.maPrilohu = maPrilohu;
	}
	
	public Boolean get_iKuchyn() {
		return iKuchyn;
	}
	
	public void set_iKuchyn(Boolean iKuchyn) {
		this.iKuchyn = iKuchyn;
	}
	
}
