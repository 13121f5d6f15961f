package com.albenia.soundrecorder;

import java.io.Serializable;

/**
 * One recording in the list: its full path, its length in whole seconds, the date it was last
 * modified, and whether its card is expanded.
 */
public class MyRecord implements Serializable {

    private String name;
    private int size;
    private String dateAdded;
    private boolean expanded;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
