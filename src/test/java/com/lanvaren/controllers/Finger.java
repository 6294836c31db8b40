package com.lanvaren.controllers;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvaren.host.Host;

/** What a finger does on the main screen: a tap where a view has its own touch handling, and a swipe of the top card. */
final class Finger {

    private Finger() {
    }

    /** Down and up inside the view (the card buttons answer touches, not clicks). */
    static void tap(View view) {
        long at = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
    }

    /** A quick horizontal swipe from the middle of the card stack: right (> 0) likes, left nopes. */
    static void swipe(View cards, int direction) {
        long at = SystemClock.uptimeMillis();
        float x = cards.getWidth() / 2f, y = cards.getHeight() / 2f;
        float step = Math.signum(direction) * cards.getWidth() / 8f;
        cards.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            cards.dispatchTouchEvent(MotionEvent.obtain(at, at + 10 * i, MotionEvent.ACTION_MOVE, x + step * i, y, 0));
        }
        cards.dispatchTouchEvent(MotionEvent.obtain(at, at + 40, MotionEvent.ACTION_UP, x + step * 3, y, 0));
        Host.settle();
    }
}
