/*
 * Payload object wrapping a single string, stored as given in s.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventCapture {
    public String s;
    public ChangedEventCapture(String s){
        this.s = s;
    }
}
