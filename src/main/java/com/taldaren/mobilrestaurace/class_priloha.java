/*
 * Holds a priloha_name, a boxed Double cena and a hmotnost string, all set by the constructor.
 */
package com.taldaren.mobilrestaurace;

public class class_priloha {

	
	
	
	String priloha_name;
	/**
	 * Being boxed, cena may be null, and getCena returns it unchanged.
	 */
	Double cena;
	String hmotnost;
	public class_priloha(String priloha_name, Double cena, String hmotnost) {
		this.priloha_name = priloha_name;
		this.cena = cena;
		this.hmotnost = hmotnost;
	}
	public String getPriloha_name() {
		return priloha_name;
	}
	public void setPriloha_name(String priloha_name) {
		this.priloha_name = priloha_name;
	}
	public Double getCena() {
		return cena;
	}
	public void setCena(Double cena) {
		this.cena = cena;
	}
	public String getHmotnost() {
		return hmotnost;
	}
	public void setHmotnost(String hmotnost) {
		this.hmotnost = hmotnost;
	}
	
	
	
	
	
	
	
}
