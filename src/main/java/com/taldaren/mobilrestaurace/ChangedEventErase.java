/*
 * Payload object carrying one string in the public field s.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventErase {
    public String s;
    public ChangedEventErase(String s){
        this.s = s;
    }
}
