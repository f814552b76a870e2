/*
 * Payload holding a bookmark number, an origPage number and a string cls, all package-private.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventBookmark {
    int bookmark;
    int origPage;
    String cls;
    public ChangedEventBookmark(int bookmark, int origPage, String cls){
        this.bookmark = bookmark;
        this.origPage = origPage;
        this.cls = cls;
    }
}
