/*
 * Holds card models in a list and serves them to an adapter view in reverse order, so position 0
 * is the most recently appended card. Subclasses supply each card's content through getCardView,
 * and getView wraps it in a reusable FrameLayout, optionally inside a white inner frame. Mutators
 * change the list while holding mLock and then call notifyDataSetChanged outside the lock.
 */
package com.lanvaren.controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanvaren.object_repository.CardModel;

import java.util.ArrayList;
import java.util.Collection;

public abstract class CardStackAdapter extends BaseCardStackAdapter {
    /**
     * Guards mData in add, pop, getCardModel, addLast and flush; getCount and getCardWithID read
     * the list without taking it.
     */
    private final Object mLock = new Object();
    private final Context mContext;
    private ArrayList<CardModel> mData;

    public CardStackAdapter(Context context) {
        mContext = context;
        mData = new ArrayList<CardModel>();
    }

    public CardStackAdapter(Context context, Collection<? extends CardModel> collection) {
        mContext = context;
        mData = new ArrayList<CardModel>(collection);
    }

    protected abstract View getCardView(int position, CardModel model, View convertView,
                                        ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views come back with the same nesting built in the first branch, so the else
        // branch can unpack them with getChildAt(0); shouldFillCardBackground must therefore
        // return the same value on every call, or the cast and child lookup hit the wrong layer.
        FrameLayout cardParent = (FrameLayout) convertView;
        if (cardParent == null) {
            cardParent = new FrameLayout(mContext);

            FrameLayout cardWrapper;
            if (shouldFillCardBackground()) {
                // support transparent items
                cardWrapper = new FrameLayout(mContext);
                cardWrapper.setBackgroundColor(Color.WHITE);
                cardParent.addView(cardWrapper);
            } else {
                cardWrapper = cardParent;
            }

            View childView = getCardView(position, getCardModel(position), null, parent);
            cardWrapper.addView(childView);
        } else {
            FrameLayout cardWrapper;
            if (shouldFillCardBackground()) {
                cardWrapper = (FrameLayout) cardParent.getChildAt(0);
            } else {
                cardWrapper = cardParent;
            }

            View childAt = cardWrapper.getChildAt(0);

            // Passes the old card view as convertView; if the subclass returns a different view it
            // replaces the old one in the wrapper, otherwise the reused view stays in place
            // untouched.
            View newChild = getCardView(position, getCardModel(position), childAt, parent);
            if (newChild != childAt) {
                cardWrapper.removeView(childAt);
                cardWrapper.addView(newChild);
            }
        }

        return cardParent;
    }

    /**
     * Indicates whether we should wrap our cards into FrameLayout with a white background.
     * Pass false here to support transparent card backgrounds.
     *
     * @return true if android:background needs to be simulated, false otherwise.
     */
    public boolean shouldFillCardBackground() {
        return true;
    }

    public void add(CardModel obj) {
        synchronized (mLock) {
            mData.add(obj);
        }
        notifyDataSetChanged();
    }


    /**
     * Removes the list's last element, which getCardModel maps to position 0, the top card; the
     * list must not be empty, since the index would be -1.
     */
    public void pop() {
        synchronized (mLock) {
            mData.remove(mData.size() - 1);
        }
        notifyDataSetChanged();
        System.gc();
    }

    @Override
    public Object getItem(int position) {
        return getCardModel(position);
    }

    /**
     * Maps position to list index size - 1 - position: with three cards, position 0 returns index
     * 2, the last appended, and position 2 returns index 0. Returns null on an empty list instead
     * of indexing.
     */
    public CardModel getCardModel(int position) {
        CardModel result;
        synchronized (mLock) {
            if (mData.isEmpty())
                result = null;
            else
                result = mData.get(mData.size() - 1 - position);
        }
        return result;
    }

    @Override
    public int getCount() {
        int size = 0;
        try {
            size = mData.size();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    /**
     * return the context
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Linear scan that returns the first card whose profile id equals Id, or null when none
     * matches.
     */
    public CardModel getCardWithID(int Id) {
        CardModel card = null;
        for (CardModel model : mData) {
            if (model.getProfileId() == Id) {
                card = model;
                break;
            }
        }
        return card;
    }

    /**
     * Inserts at list index 0, which getCardModel maps to the highest position, so the card goes
     * under the rest of the stack rather than on top as with add.
     */
    public void addLast(CardModel obj) {
        synchronized (mLock) {
            if (mData.isEmpty()) {
                mData.add(obj);
            } else {
                mData.add(0, obj);
            }
        }
        notifyDataSetChanged();
    }

    public void flush() {
        synchronized (mLock) {
            if (!mData.isEmpty())
                mData.clear();
        }
        notifyDataSetChanged();
        System.gc();
    }
}
