/*
 * Payload wrapping one string, kept in the public field s.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventCastObjednavka {
    public String s;
    public ChangedEventCastObjednavka(String string){
        this.s = string;
    }
}
