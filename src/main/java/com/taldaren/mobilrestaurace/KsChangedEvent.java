/*
 * Payload wrapping one int, stored in the public field ks.
 */
package com.taldaren.mobilrestaurace;

public class KsChangedEvent {
    public int ks;
    public KsChangedEvent(int pc){
        this.ks = pc;
    }
}
