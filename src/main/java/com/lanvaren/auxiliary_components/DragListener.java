/*
 * Lets a user reorder six picture slots by dragging one picture onto another. On drag start it
 * records which slot the dragged ImageView came from. On drag enter it records which slot the
 * pointer is over. On drop it either restores the dragged picture or asks the owning
 * ProfileEditFragment to swap the two slots. The recorded positions are per-listener state,
 * carried from one event to the next within a single drag.
 */
package com.lanvaren.auxiliary_components;

import android.content.res.Resources;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvaren.R;
import com.lanvaren.controllers.ProfileEditFragment;

public class DragListener implements View.OnDragListener {

	/**
	 * Slot index 0 to 5 of the dragged picture; the constructor value is replaced at every
	 * DRAG_STARTED.
	 */
	private int imgPosition;
	private Resources resources;
	/**
	 * Resource id of the ImageView inside the hovered container, or -1 when the pointer last
	 * entered a view that is not one of the six containers.
	 */
	private int dropContainer = -1;
	/**
	 * Slot index of the hovered container, set together with dropContainer and -1 in the same
	 * cases.
	 */
	private int dropPosition  = -1;
	private ProfileEditFragment fragment;

	public DragListener(Resources resources, ProfileEditFragment fragment, int imgPosition) {
		this.imgPosition 		= imgPosition;
		this.resources 			= resources;
		this.fragment 			= fragment;
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {

		switch (event.getAction()) {

		// Every view with a listener receives DRAG_STARTED, so each listener reads the source slot
		// from the parent container of the dragged ImageView passed as local state.
		case DragEvent.ACTION_DRAG_STARTED:
			Log.d("Drag", "i'm in started!!");

			ImageView startingView = (ImageView) event.getLocalState();			
			LinearLayout startingContainer = (LinearLayout) startingView.getParent();	
			imgPosition = startingContainer.getId();
			
			switch(imgPosition){
			case R.id.dropContainer0:
				Log.d("DragEntered", "case 0 - imgPosition "+ imgPosition);
				imgPosition = 0;
				break;
			case R.id.dropContainer5:
				Log.d("DragEntered", "case 5 - imgPosition "+ imgPosition);
				imgPosition = 5;
				break;
			case R.id.dropContainer4:
				Log.d("DragEntered", "case 4 - imgPosition "+ imgPosition);
				imgPosition = 4;
				break;
			case R.id.dropContainer1:
				Log.d("DragEntered", "case 1 - imgPosition "+ imgPosition);
				imgPosition = 1;
				break;
			case R.id.dropContainer2:
				Log.d("DragEntered", "case 2 - imgPosition "+ imgPosition);
				imgPosition = 2;
				break;
			case R.id.dropContainer3:
				Log.d("DragEntered", "case 3 - imgPosition "+ imgPosition);
				imgPosition = 3;
				break;
			}

			Log.d("Drag", "imgPosition initial "+ imgPosition);
			
			break;
		// Only the view under the pointer gets DRAG_ENTERED, and v is that view; e.g. entering
		// dropContainer3 sets dropContainer to picture3 and dropPosition to 3.
		case DragEvent.ACTION_DRAG_ENTERED: 
			int containerId = ((LinearLayout) v).getId();

			switch(containerId){
			case R.id.dropContainer0:
				Log.d("DragEntered", "case 0 - dropPosition "+ dropPosition);
				dropContainer = R.id.picture0;
				dropPosition = 0;
				break;
			case R.id.dropContainer5:
				Log.d("DragEntered", "case 5 - dropContainer "+ dropContainer);
				dropContainer = R.id.picture5;
				dropPosition = 5;
				break;
			case R.id.dropContainer4:
				Log.d("DragEntered", "case 4 - dropPosition "+ dropPosition);
				dropContainer = R.id.picture4;
				dropPosition = 4;
				break;
			case R.id.dropContainer1:
				Log.d("DragEntered", "case 1 - dropPosition "+ dropPosition);
				dropContainer = R.id.picture1;
				dropPosition = 1;
				break;
			case R.id.dropContainer2:
				Log.d("DragEntered", "case 2 - dropPosition "+ dropPosition);
				dropContainer = R.id.picture2;
				dropPosition = 2;
				break;
			case R.id.dropContainer3:
				Log.d("DragEntered", "case 3 - dropPosition "+ dropPosition);
				dropContainer = R.id.picture3;
				dropPosition = 3;
				break;
			// Any other view clears both values, so a later drop here counts as a miss.
			default:
				Log.d("DragEntered", "Wrong place :/");
				dropContainer = -1;
				dropPosition  = -1;
			}
			break;

		case DragEvent.ACTION_DRAG_EXITED:        
			Log.d("DragExited", ""+event.getResult());
			break;

		// DROP reaches the listener of the view under the pointer, which uses the target recorded
		// by its own DRAG_ENTERED.
		case DragEvent.ACTION_DROP:
			ImageView view         = (ImageView) event.getLocalState();
			Log.d("ActionDrop", "view id " + resources.getResourceName(view.getId()));
			LinearLayout viewContainer = (LinearLayout) view.getParent();
			/*viewContainer is the 'LinearLayout' holding the dragged picture*/
			Log.d("ActionDrop", "viewContainer id " + resources.getResourceName(viewContainer.getId()));


			// On a miss the dragged picture becomes opaque and visible again in place.
			if(dropPosition == -1 || dropContainer == -1) {
				/*Animation for missed target*/
				view.animate().alpha(1.0f);
				view.setVisibility(View.VISIBLE);
				Log.d("ActionDrop", "Wrong drop!");
			}else {
				/*dropContainer is the ID of the picture inside the target container*/
				LinearLayout container = (LinearLayout) v;
				Log.d("ActionDrop", "container id " + resources.getResourceName(container.getId()));

				ImageView view2 = (ImageView) container.findViewById(dropContainer);
				Log.d("ActionDrop", "view2 id " + resources.getResourceName(view2.getId()));

				// Equal ids mean the picture was dropped back onto its own slot, so only
				// visibility is restored.
				if (view.getId() != view2.getId()) {
					/*swap the two pictures*/
					view.animate().alpha(0.0f);  //pic1
					view2.animate().alpha(0.0f);  //pic2
					Log.d("ActionDrop", "Different ids... swapping their drawables");
					Log.d("ActionDrop", "imgPosition & dropPosition  -- "+ imgPosition +" "+ dropPosition);
					// The fragment marks both slots as loading and then swaps them; e.g. dragging
					// from slot 1 onto slot 4 calls swapImages(1, 4).
					if(fragment != null && imgPosition != -1 && dropPosition != -1) {
						fragment.loadingPicture(imgPosition);
						fragment.loadingPicture(dropPosition);
						fragment.swapImages(imgPosition, dropPosition);
						view.setVisibility(View.VISIBLE);
						view2.setVisibility(View.VISIBLE);
					}
				}else {
					view.setVisibility(View.VISIBLE);
					view2.setVisibility(View.VISIBLE);
					Log.d("ActionDrop", "Ignoring... equal ids");
				}
			}

			break;

		// This listener always returns true from DROP, so getResult is false only when the picture
		// was released outside every listening view; the picture is then shown again.
		case DragEvent.ACTION_DRAG_ENDED:

			if (!event.getResult()) {
				ImageView imgToAnimate = (ImageView) event.getLocalState();
				imgToAnimate.animate().alpha(1.0f);
				imgToAnimate.setVisibility(View.VISIBLE);
				imgToAnimate.invalidate(); 
				/*A view must be set visible after an unsuccessfully drop has occurred*/
				Log.d("ActionDrop", "Wrong drop!");
			}

		}

		// Returning true, above all from DRAG_STARTED, keeps this view receiving the rest of the
		// drag's events.
		return true;
	}

}
