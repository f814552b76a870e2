/*
 * Payload carrying a boolean filter array; Activity_restaurace posts a seven-entry one.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventFilter {
    public boolean[] filter;
    public ChangedEventFilter(boolean[] filtr){
        this.filter = filtr;
    }
}
