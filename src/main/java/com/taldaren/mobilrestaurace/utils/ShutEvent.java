/*
 * An event object that carries a single string value.
 */
package com.taldaren.mobilrestaurace.utils;

public class ShutEvent {

    public String s;

    public ShutEvent(String s){
        this.s = s;
    }
}
