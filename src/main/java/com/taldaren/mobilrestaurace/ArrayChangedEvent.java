/*
 * Payload object wrapping a string array as one event.
 */
package com.taldaren.mobilrestaurace;

public class ArrayChangedEvent {
    public String[] s;
    public ArrayChangedEvent(String[] s){
        this.s = s;
    }
}
