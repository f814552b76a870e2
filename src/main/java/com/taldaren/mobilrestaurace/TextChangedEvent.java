package com.taldaren.mobilrestaurace;

import java.util.List;

public class TextChangedEvent {
	 
    public  List<class_hospoda> hospodaList;

    /**
     * Keeps the caller's list reference, so later changes to that list show through hospodaList.
     */
    public TextChangedEvent(List<class_hospoda> hospodaList) {    
        this.hospodaList = hospodaList;
    } 
}
