/*
 * Holds only an int id.
 */
package com.fenrorex.universal.entity.language;

/**
 * Stand-in for the host app's language entity: only the id the plug-in reads and sets.
 */
public class Language {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
