package com.lanvaren.object_repository;

import android.graphics.drawable.Drawable;

/**
 * One row of the navigation drawer: its label and icon.
 */
public class NavigationItem {

    String text;

    Drawable drawable;

    public NavigationItem(String text, Drawable drawable) {
        this.text = text;
        this.drawable = drawable;
    }

    public String getText() {
        return this.text;
    }

    public Drawable getDrawable() {
        return this.drawable;
    }
}
