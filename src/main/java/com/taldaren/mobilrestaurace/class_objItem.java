/*
 * Holds a name, a double cena, a priloha with its own prilohaCena, and a CisnikKuchyn flag, all
 * set by the constructor and changed through plain accessors without validation.
 */
package com.taldaren.mobilrestaurace;

public class class_objItem {

	String name;
	double cena;
	String priloha;
	/**
	 * Kept apart from cena; nothing in this class adds the two, so any total is computed
	 * elsewhere.
	 */
	double prilohaCena;
	boolean CisnikKuchyn;


	
	public class_objItem(String name, double cena,String priloha, double prilohaCena,boolean CisnikKuchyn){
		this.name = name;
		this.cena = cena;
		this.priloha = priloha;
		this.prilohaCena = prilohaCena;
		this.CisnikKuchyn = CisnikKuchyn;	

	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getCena() {
		return cena;
	}

	public void setCena(double cena) {
		this.cena = cena;
	}

	public String getPriloha() {
		return priloha;
	}

	public void setPriloha(String priloha) {
		this.priloha = priloha;
	}

	public double getPrilohaCena() {
		return prilohaCena;
	}

	public void setPrilohaCena(double prilohaCena) {
		this.prilohaCena = prilohaCena;
	}


	public boolean getCisnikKuchyn() {
		return CisnikKuchyn;
	}

	public void setCisnikKuchyn(boolean cisnikKuchyn) {
		CisnikKuchyn = cisnikKuchyn;
	}
}
