/*
 * Shows the drive coupons from the shared AllCoupons object as a header text, a header icon and an
 * expandable list with one group per non-null coupon. onCreateView uses
 * ChatActivity.allCouponsContainer when it is already set. Otherwise it asks the host activity,
 * bound in onAttach through DriveFragmentInterface, to fetch coupons and pass them back to
 * setAllCouponsData. That method hands the coupon list to extractCoupons, which builds and
 * attaches the adapter, and the text and image URL to setHeaderText.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.auxiliary_components.Utils;
import com.lanvaren.object_repository.AllCoupons;
import com.lanvaren.object_repository.Coupon;
import com.lanvaren.object_repository.DriveCoupon;
import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DriveFragment extends Fragment {
    private RoundedImageView locationIcon;
    private TextView whatToDo;
    private ExpandableListView expandableListView;
    /**
     * Set only in onAttach, which runs before onCreateView reads it.
     */
    public DriveFragmentInterface mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drive, container, false);
        locationIcon = (RoundedImageView) rootView.findViewById(R.id.locationIcon);
        whatToDo = (TextView) rootView.findViewById(R.id.whatToDo);
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.driveExpandListView);
        // A null shared container means nothing is cached, so the request goes to the host. A
        // non-null one is used at once, without a new request.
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
            mCallback = (DriveFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DriveFragmentInterface");
        }
    }

    // Container Activity must implement this interface

    public interface DriveFragmentInterface {
        void getCoupons(DriveFragment driveFragment);
    }

    public void setAllCouponsData(AllCoupons allCouponsContainer) {
        Log.d(this.getClass().getSimpleName(), "setAllCouponsData: " + (allCouponsContainer != null));
        // A null container is ignored; a container with no drive coupon shows a toast and leaves
        // the views as they were.
        if (allCouponsContainer != null) {
            DriveCoupon driveCoupon = allCouponsContainer.getDriveCoupon();
            if (driveCoupon != null) {
                extractCoupons(driveCoupon.getCoupons());
                Log.d(this.getClass().getSimpleName(), "setAllCouponsData: " + driveCoupon.getText());
                setHeaderText(driveCoupon.getText(), driveCoupon.getImage());
            } else {
                Toast.makeText(getActivity(), "No Drive Coupon", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void extractCoupons(ArrayList<Coupon> arrayCoupons) {
        List<String> headerList = new ArrayList<>();
        // Keys keep each coupon's index in the source list, so a null entry leaves a gap: [A,
        // null, C] gives two headers and keys 0 and 2.
        HashMap<Integer, Coupon> couponHashMap = new HashMap<>();
        // Only a null list is rejected with a toast. An empty list still gets an adapter with zero
        // groups, since this fragment holds no no-coupon view.
        if (arrayCoupons != null) {
            for (int i = 0; i <= arrayCoupons.size() - 1; i++) {
                if (arrayCoupons.get(i) != null) {
                    headerList.add(arrayCoupons.get(i).getHeaderImage());
                    couponHashMap.put(i, arrayCoupons.get(i));
                }
            }
            Log.d(this.getClass().getSimpleName(), "extractCoupons: header -- " + headerList.size());
            Log.d(this.getClass().getSimpleName(), "extractCoupons: content -- " + couponHashMap.size());
            // expandableListView is not null-checked here, so this path needs onCreateView to have
            // run first.
            ExpandListViewCoupon expandListViewCoupon = new ExpandListViewCoupon(getActivity(), headerList, couponHashMap);
            // setting list adapter
            expandableListView.setAdapter(expandListViewCoupon);
            // if we got 1 coupon it will be expanded.
            if (headerList.size() == 1) {
                expandableListView.expandGroup(0);
            }
        } else {
            Toast.makeText(getActivity(), "Cannot extract coupons.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setHeaderText(String headerText, String headerIconURL) {
        if (whatToDo != null && locationIcon != null) {
            String text;
            if (headerText != null) {
                // Text containing '#' goes through Utils.elaborateRedText and is rendered as HTML.
                // Other text is set as plain text, and a null text leaves the view unchanged.
                if (headerText.contains("#")) {
                    text = Utils.elaborateRedText(headerText);
                    whatToDo.setText(Html.fromHtml(text));
                } else {
                    text = headerText;
                    whatToDo.setText(text);
                }
            }
            // A null or empty URL is skipped here, as Picasso.load rejects an empty one.
            if (headerIconURL != null && !headerIconURL.isEmpty()) {
                // Loaded without the fade-in, as two-byte RGB_565 pixels with no alpha, and
                // resized to a 45dp square that onlyScaleDown applies only when the image is
                // larger.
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
