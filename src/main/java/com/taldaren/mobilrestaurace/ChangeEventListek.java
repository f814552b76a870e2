/*
 * Payload object carrying a list of class_objItem values as one event.
 */
package com.taldaren.mobilrestaurace;

import java.util.ArrayList;

public class ChangeEventListek {
    public ArrayList<class_objItem> al;

    public ChangeEventListek(ArrayList<class_objItem> al) {
        this.al = al;
    }
}
