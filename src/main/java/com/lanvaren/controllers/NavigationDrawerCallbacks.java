package com.lanvaren.controllers;

/**
 * This interface is implemented by activities that want to receive a callback when navigation drawer items are selected.
 */
public interface NavigationDrawerCallbacks {
    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavigationDrawerItemSelected(int position);
}
