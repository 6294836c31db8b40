/*
 * Builds the view for each card in a card stack. A layout is inflated only when no recycled view
 * is given, and its ImageView is kept in a ViewHolder stored as the view's tag. A placeholder is
 * chosen from the card's gender, and the profile picture is loaded with Picasso into the card's
 * image.
 */
package com.lanvaren.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvaren.R;
import com.lanvaren.auxiliary_components.ImageUtility;
import com.lanvaren.object_repository.CardModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public final class SimpleCardStackAdapter extends CardStackAdapter {

	/**
	 * Caches the image lookup so a recycled view needs no findViewById call.
	 */
	static class ViewHolder {
		ImageView imageView;
	}

	private Context context;
    /**
     * Kept between calls, so a card with no gender uses the placeholder chosen for the previous
     * card.
     */
    private int placeholder = R.mipmap.man_placeholder;

    public SimpleCardStackAdapter(Context mContext) {
		super(mContext);
		context = mContext;
	}

	@Override
	public View getCardView(int position, CardModel model, View convertView,
			ViewGroup parent) {

		ViewHolder viewHolder;
		View view = convertView;
		if (convertView == null) {

			view = LayoutInflater.from(getContext()).inflate(
					R.layout.std_card_inner, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
			// A recycled view still shows the previous card's picture, which this card's replaces.
			viewHolder.imageView.setImageDrawable(null);
		}

		// "M" selects the man placeholder, and any other non-null gender selects the woman
		// placeholder.
		if(model.getUserGender()!=null) {
            if (model.getUserGender().equals("M")) {
                placeholder = R.mipmap.man_placeholder;
            } else {
                placeholder = R.mipmap.woman_placeholder;
            }
        }

		if (model.getProfilePicURL() != null) {
			Picasso picasso = Picasso.with(context);
            picasso.setLoggingEnabled(false);
            // The image loads only into an empty view, as a recycled one is made above. A view that
            // still shows a drawable has any pending request cancelled and keeps its image.
            if (viewHolder.imageView.getDrawable() == null) {

                // RGB_565 uses two bytes per pixel. Large pictures are only scaled down to fit 376
                // by 470 dp, keeping their aspect ratio. The view stays empty while loading and
                // shows the placeholder on error.
                picasso.load(model.getProfilePicURL()).noFade().config(Bitmap.Config.RGB_565)
                        .resize(ImageUtility.dpToPx(context, 376), ImageUtility.dpToPx(context, 470))
                        .onlyScaleDown().centerInside().noPlaceholder().error(placeholder)
                        .into(viewHolder.imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.d(getClass().getSimpleName(), "Picasso Success!");
                            }

                            @Override
                            public void onError() {
                                Log.e(getClass().getSimpleName(), "Picasso Error!");
                            }
                        });
            } else {
                picasso.cancelRequest(viewHolder.imageView);
            }
		}

		return view;

	}
}
