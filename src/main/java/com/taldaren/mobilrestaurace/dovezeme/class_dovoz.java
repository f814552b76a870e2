/*
 * Holds one record of text and numeric fields with plain getters and setters, and orders records
 * for sorting by rozsireny first and then by the numeric value of the distance string. The
 * constructor sets navic to 0.0 and leaves rozsireny, max_distance and cena_km null, so rozsireny
 * must be set through its setter on every record before any sort or compareTo call.
 */
package com.taldaren.mobilrestaurace.dovezeme;

public class class_dovoz implements Comparable<class_dovoz> {

	
	String hName;
	/**
	 * Kept as text; compareTo parses it with Double.parseDouble, so it must hold a number such as
	 * "2.5", or sorting throws NumberFormatException.
	 */
	String distance;
	String Druh;
	Double minimal;
	Double dovoz;
	String doba;
	String otevreno;
	String tel;
	String adresses;
	String db_name;
	Double navic;
	Double obal;
	Boolean rozsireny;
	Double max_distance;
	Double cena_km;
	
	public class_dovoz(String hName,String distance,String Druh,Double minimal,Double dovoz,
	String doba,String otevreno,String tel,String adresses,String db_name,Double obal) {
		super();
		this.hName = hName;
		this.distance = distance;
		this.Druh = Druh;
		this.minimal = minimal;
		this.dovoz = dovoz;
		this.doba=doba;
		this.otevreno=otevreno;
		this.tel=tel;
		this.adresses=adresses;
		this.db_name=db_name;
		// Starts at zero rather than coming from a constructor argument; only setNavic changes it
		// afterwards.
		this.navic=0.0;
		this.obal=obal;
	}

	public Double getNavic() {
		return navic;
	}

	public void setNavic(Double navic) {
		this.navic = navic;
	}

	public Double getObal() {
		return obal;
	}

	public void setObal(Double obal) {
		this.obal = obal;
	}

	public Boolean getRozsireny() {
		return rozsireny;
	}

	public void setRozsireny(Boolean rozsireny) {
		this.rozsireny = rozsireny;
	}

	public Double getMax_distance() {
		return max_distance;
	}

	public void setMax_distance(Double max_distance) {
		this.max_distance = max_distance;
	}

	public Double getCena_km() {
		return cena_km;
	}

	public void setCena_km(Double cena_km) {
		this.cena_km = cena_km;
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

	public String getDruh() {
		return Druh;
	}

	public void setDruh(String druh) {
		Druh = druh;
	}

	public Double getMinimal() {
		return minimal;
	}

	public void setMinimal(Double minimal) {
		this.minimal = minimal;
	}

	public Double getDovoz() {
		return dovoz;
	}

	public void setDovoz(Double dovoz) {
		this.dovoz = dovoz;
	}

	public String getDoba() {
		return doba;
	}

	public void setDoba(String doba) {
		this.doba = doba;
	}

	public String getOtevreno() {
		return otevreno;
	}

	public void setOtevreno(String otevreno) {
		this.otevreno = otevreno;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAdresses() {
		return adresses;
	}

	public void setAdresses(String adresses) {
		this.adresses = adresses;
	}

	public String getDb_name() {
		return db_name;
	}

	public void setDb_name(String db_name) {
		this.db_name = db_name;
	}
	
	@Override
	public int compareTo(class_dovoz d1) {
		// Boolean.compareTo puts false before true, so a record with rozsireny false and distance
		// "5" sorts ahead of one with true and "1".
		int compare = rozsireny.compareTo(d1.getRozsireny());
        // Parsed before the tie check, so a non-numeric distance throws even when rozsireny alone
        // would decide the order.
        Double db1 = Double.parseDouble(distance);
        if(compare == 0){
        	return db1.compareTo(Double.parseDouble(d1.getDistance()));
        }
        return compare;
    }
	
}
