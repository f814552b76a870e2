/*
 * Payload wrapping one string in the public field qr.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventQR {
    public String qr;
    public ChangedEventQR(String qr){
        this.qr = qr;
    }
}
