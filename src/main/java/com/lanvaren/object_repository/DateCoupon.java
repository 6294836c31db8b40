package com.lanvaren.object_repository;

import java.util.ArrayList;

/**
 * The "date" section of a match's coupons: a header icon, the header text (with #marked# words)
 * and its coupons. All null until set.
 */
public class DateCoupon {

    String image;

    String text;

    ArrayList<Coupon> coupons;

    public String getImage() {
        return this.image;
    }

    public void setImage(String value) {
        this.image = value;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public ArrayList<Coupon> getCoupons() {
        return this.coupons;
    }

    public void setCoupons(ArrayList<Coupon> value) {
        this.coupons = value;
    }
}
