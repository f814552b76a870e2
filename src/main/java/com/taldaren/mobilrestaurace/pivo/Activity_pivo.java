package com.taldaren.mobilrestaurace.pivo;

import com.taldaren.mobilrestaurace.slevy.Slevy;

/**
 * PIVO ZA 15.cz: the beer offers near the position, listed and opened as Slevy lists its deals.
 */
public class Activity_pivo extends Slevy {

	@Override
	protected String getServiceName() {return "pivo";}

	@Override
	protected String getListPath() {return "client/pivo/getPivo.php";}
}
