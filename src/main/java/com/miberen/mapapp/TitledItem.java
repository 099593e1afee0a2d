/*
 * Abstract base that holds a mutable title and subtitle, both null until set, with final accessors
 * that subclasses cannot override.
 */
package com.miberen.mapapp;

public abstract class TitledItem {

    private String title = null;
    private String subtitle = null;

    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final void setTitle(String s) {
        this.title = s;
    }

    public final void setSubtitle(String s) {
        this.subtitle = s;
    }
}
