/*
 * Page-number payload; Activity_restaurace posts it with 2 before a filter event.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventPage {
    public int page;
    public ChangedEventPage(int PageTo){
        this.page = PageTo;
    }
}
