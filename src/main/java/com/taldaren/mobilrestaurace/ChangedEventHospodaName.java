/*
 * Payload object wrapping one string, held in the public field s.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventHospodaName {
    public String s;
    public ChangedEventHospodaName(String s) {
        this.s = s;
    }
}
