/*
 * Payload object holding a single string in the public field s.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventMimo {
    public String s;

    public ChangedEventMimo(String s) {
        this.s = s;
    }
}
