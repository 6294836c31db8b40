/*
 * Shows the date coupons from a shared AllCoupons object. It fills a header text and icon and an
 * expandable list with one group per non-null coupon, or shows a no-coupon image when the list is
 * null or empty. On view creation it reads ChatActivity.allCouponsContainer directly if set;
 * otherwise it asks the host activity through DateFragmentInterface, which onAttach binds, and the
 * host is expected to call setAllCouponsData back with the data. setAllCouponsData feeds
 * extractCoupons, which builds the adapter input, and setHeaderText, which fills the header views.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.auxiliary_components.Utils;
import com.lanvaren.object_repository.AllCoupons;
import com.lanvaren.object_repository.Coupon;
import com.lanvaren.object_repository.DateCoupon;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DateFragment extends Fragment {
    private RoundedImageView locationIcon;
    private TextView whatToDo;
    private ExpandableListView expandableListView;
    private LinearLayout noCouponLayout;
    private LinearLayout noCouponImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_date, container, false);
        whatToDo = (TextView) rootView.findViewById(R.id.whatToDo);
        locationIcon = (RoundedImageView) rootView.findViewById(R.id.locationIcon);

        expandableListView = (ExpandableListView) rootView.findViewById(R.id.dateExpandListView);
        noCouponLayout = (LinearLayout) rootView.findViewById(R.id.noCouponLayout);
        noCouponImage = (LinearLayout) rootView.findViewById(R.id.noCouponImage);
        // A null shared container means coupons are not loaded yet. mCallback is already set here
        // because onAttach runs before onCreateView.
        if (ChatActivity.allCouponsContainer == null) {
            mCallback.getCoupons(this);
        } else {
            setAllCouponsData(ChatActivity.allCouponsContainer);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (DateFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DateFragmentInterface");
        }
    }

    // Container Activity must implement this interface

    public interface DateFragmentInterface {
        void getCoupons(DateFragment dateFragment);
    }

    /**
     * Assigned only in onAttach; onCreateView calls it without a null check.
     */
    public DateFragment.DateFragmentInterface mCallback;

    public void setAllCouponsData(AllCoupons allCouponsContainer) {
        Log.d(this.getClass().getSimpleName(), "setAllCouponsData: " + (allCouponsContainer != null));
        // A null container is ignored silently, while a container without a date coupon gets a
        // short toast and leaves the views as they were.
        if (allCouponsContainer != null) {
            DateCoupon dateCoupon = allCouponsContainer.getDateCoupon();
            if (dateCoupon != null) {
                extractCoupons(dateCoupon.getCoupons());
                setHeaderText(dateCoupon.getText(), dateCoupon.getImage());
            } else {
                Toast.makeText(getActivity(), "No Date Coupon", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void extractCoupons(ArrayList<Coupon> arrayCoupons) {
        List<String> headerList = new ArrayList<>();
        // Keys are each coupon's index in the source list, not its position in headerList. With
        // coupons [A, null, C], headerList holds the header images of A and C at positions 0 and
        // 1, while the keys are 0 and 2.
        HashMap<Integer, Coupon> couponHashMap = new HashMap<>();
        if (arrayCoupons != null && !arrayCoupons.isEmpty()) {
            for (int i = 0; i <= arrayCoupons.size() - 1; i++) {
                if (arrayCoupons.get(i) != null) {
                    headerList.add(arrayCoupons.get(i).getHeaderImage());
                    couponHashMap.put(i, arrayCoupons.get(i));
                }
            }
            Log.d(this.getClass().getSimpleName(), "extractCoupons: header -- " + headerList.size());
            Log.d(this.getClass().getSimpleName(), "extractCoupons: content -- " + couponHashMap.size());
            setAdapterAndStart(headerList, couponHashMap);
        } else {
            // if there is no coupons
            if (expandableListView != null && noCouponLayout != null && noCouponImage != null) {
                expandableListView.setVisibility(View.GONE);
                noCouponLayout.setVisibility(View.VISIBLE);
                // set No Coupon background image
                Bitmap b = ImageUtility.sampleMyBitmapFromResource(getResources(), R.mipmap.no_coupon,
                        ImageUtility.dpToPx(getActivity(), 350), ImageUtility.dpToPx(getActivity(), 350));
                ImageUtility.setBackground(getResources(), noCouponImage, b);
            }

        }
    }

    /**
     * Unlike the empty branch of extractCoupons, this does not null-check expandableListView, so
     * it relies on onCreateView having run first.
     */
    private void setAdapterAndStart(List<String> headerList, HashMap<Integer, Coupon> couponHashMap) {
        ExpandListViewCoupon expandListViewCoupon = new ExpandListViewCoupon(getActivity(), headerList, couponHashMap);
        // setting list adapter
        expandableListView.setAdapter(expandListViewCoupon);
        // if we got 1 coupon it will be expanded.
        if (headerList.size() == 1) {
            expandableListView.expandGroup(0);
        }
    }

    private void setHeaderText(String headerText, String headerIconURL) {
        if (whatToDo != null && locationIcon != null) {
            String text;
            if (headerText != null) {
                // A '#' in the text routes it through Utils.elaborateRedText, and the result is
                // rendered as HTML; other text is shown as is. A null text leaves whatever
                // whatToDo showed before.
                if (headerText.contains("#")) {
                    text = Utils.elaborateRedText(headerText);
                    whatToDo.setText(Html.fromHtml(text));
                } else {
                    text = headerText;
                    whatToDo.setText(text);
                }
            }
            if (headerIconURL != null && !headerIconURL.isEmpty()) {
                // RGB_565 stores two bytes per pixel with no alpha, and onlyScaleDown keeps an
                // image smaller than the 45dp square target from being enlarged. A null or empty
                // URL leaves the icon as it was.
                Picasso.with(getActivity())
                        .load(headerIconURL)
                        .noFade()
                        .config(Bitmap.Config.RGB_565)
                        .resize(ImageUtility.dpToPx(getActivity(), 45), ImageUtility.dpToPx(getActivity(), 45))
                        .onlyScaleDown()
                        .into(locationIcon);
            }
        }
    }
}
