/*
 * Carries one integer page count; the constructor copies its argument into the public field
 * page_count.
 */
package com.taldaren.mobilrestaurace;

public class PageChangedEvent {
	 
    public int page_count;

    public PageChangedEvent(int pc) {     
        page_count = pc;
    } 
}
