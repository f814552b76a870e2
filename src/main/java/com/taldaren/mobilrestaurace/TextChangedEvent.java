package com.taldaren.mobilrestaurace;

import java.util.List;

public class TextChangedEvent {
	 
    public  List<class_hospoda> newText;

    /**
     * Keeps the caller's list reference, so later changes to that list show through newText.
     */
    public TextChangedEvent(List<class_hospoda> hospodaList) {    
        this.newText = hospodaList;
    } 
}
