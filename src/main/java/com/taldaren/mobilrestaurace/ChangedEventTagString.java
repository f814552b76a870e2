/*
 * Packs a tag and a string into a two-entry array, with the tag at index 0 and the string at index
 * 1.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventTagString {
    public String[] string = new String[2];
    public ChangedEventTagString(String TAG, String string){
        this.string[0] = TAG;
        this.string[1] = string;
    }
}
