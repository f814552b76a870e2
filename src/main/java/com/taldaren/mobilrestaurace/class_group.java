/*
 * Pairs a group name with a list of class_listek children, an id and an expanded flag.
 */
package com.taldaren.mobilrestaurace;

import java.util.ArrayList;
import java.util.List;

public class class_group {
    public String name;
    /**
     * children starts as an empty list, so callers can add to it at once without a null check.
     */
    public List<class_listek> children = new ArrayList<class_listek>();
    public int id;
    /**
     * expanded defaults to false until setExpanded is called.
     */
    public boolean expanded;
    public class_group(String name) {
        this.name = name;
    }

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
