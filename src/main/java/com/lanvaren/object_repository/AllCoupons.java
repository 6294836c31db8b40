/*
 * Holds one DateCoupon and one DriveCoupon side by side; both are null until set, and nothing
 * links or checks them.
 */
package com.lanvaren.object_repository;

public class AllCoupons {

    private DateCoupon dateCoupon;

    private DriveCoupon driveCoupon;

    public AllCoupons(){}

    public void setDateCoupon(DateCoupon dateCoupon_){
        dateCoupon = dateCoupon_;
    }

    public void setDriveCoupon(DriveCoupon driveCoupon_){
        driveCoupon = driveCoupon_;
    }

    public DateCoupon getDateCoupon(){
        return dateCoupon;
    }

    public DriveCoupon getDriveCoupon(){
        return driveCoupon;
    }


}
