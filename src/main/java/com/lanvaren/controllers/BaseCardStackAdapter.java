/*
 * Base type for adapters that feed cards to a card stack.
 */
package com.lanvaren.controllers;

import android.widget.BaseAdapter;

public abstract class BaseCardStackAdapter extends BaseAdapter {
}
