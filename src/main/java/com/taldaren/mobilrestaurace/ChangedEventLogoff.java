/*
 * Payload carrying a target page number, stored in page.
 */
package com.taldaren.mobilrestaurace;

public class ChangedEventLogoff {
    public int page;
    public ChangedEventLogoff(int PageTo){
        this.page = PageTo;
    }
}
