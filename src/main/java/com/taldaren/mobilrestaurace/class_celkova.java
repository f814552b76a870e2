/*
 * Holds a name, priloha, an integer cena and a cas string, all set by the constructor and read or
 * replaced through matching accessors that do no checking.
 */
package com.taldaren.mobilrestaurace;

public class class_celkova {
	String name;
	String priloha;
	/**
	 * cena is an int here, while class_objItem and class_listek store cena as a double.
	 */
	int cena;
	String cas;
	
	public class_celkova(String name, String priloha, int cena, String cas){
		this.name = name;
		this.priloha = priloha;
		this.cena = cena;
		this.cas = cas;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getPriloha() {
		return priloha;
	}


	public void setPriloha(String priloha) {
		this.priloha = priloha;
	}


	public int getCena() {
		return cena;
	}


	public void setCena(int cena) {
		this.cena = cena;
	}


	public String getCas() {
		return cas;
	}


	public void setCas(String cas) {
		this.cas = cas;
	}
	
	

}
