/*
 * Shows a card stack with four round buttons (nope, bleenk, flirt, undo) plus loading, tutorial
 * and notification overlays. Each button's touch listener plays a scale animation and, on release
 * inside the button, starts an action only when the static in-progress flags allow it: nope and
 * bleenk act on the CardContainer, while flirt and undo go through the host activity's
 * CardSwipingInterface. onAttach requires that interface, and the notification methods also cast
 * the host to MainActivity and write its static fields. The public show and start methods toggle
 * overlay visibility and must be called only after onCreateView has assigned the views.
 */
package com.lanvaren.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvaren.R;
import com.lanvaren.object_repository.CardModel;
import com.lanvaren.object_repository.Orientations;
import com.makeramen.RoundedImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

public class CardSwipeFragment extends Fragment {
    /**
     * Static flags shared with any class that reads them; the touch handlers set one to true when
     * they start an operation and check them to turn later taps into animation only.
     */
    public static boolean bleenkInProgress = false;
    public static boolean nopeInProgress = false;
    public static boolean flirtInProgress = false;
    public static boolean undoInProgress = false;
    public CardContainer cardContainer;
    /**
     * Static references reassigned in every onCreateView, so they point at the views of the most
     * recently created fragment.
     */
    public static RoundedImageView buttonBleenk;
    public static RoundedImageView buttonNope;
    private RoundedImageView flirtButton;
    private RoundedImageView undoButton;
    /**
     * Bounds of the touched button in its parent's coordinates, captured on ACTION_DOWN and used
     * on ACTION_MOVE; one field is shared by all four listeners.
     */
    private Rect rect;
    private FrameLayout overlayTutorial;
    private FrameLayout locationTutorial;
    private FrameLayout swipeOrTapTutorial;
    private TextView okButton;
    private FrameLayout overlay;
    private FrameLayout popOverBlock;
    private TextView userAgeText;
    private TextView whatToDo;
    private TextView userNameText;
    private ProgressWheel cardsLoading;
    public CardSwipingInterface mCallback;
    /**
     * Set when a move leaves the button's bounds; ACTION_UP then cancels the action and resets it,
     * so releasing outside a button does nothing.
     */
    private boolean fingerMovedOutOfBound = false;
    /**
     * Makes the shrink animation play once per exit from the bounds instead of on every
     * ACTION_MOVE event outside them.
     */
    private boolean doneAlready = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_card_swipe, container, false);

        buttonBleenk = (RoundedImageView) v.findViewById(R.id.bleenkButton);
        buttonNope = (RoundedImageView) v.findViewById(R.id.nopeButton);

        buttonBleenk.setBackgroundResource(R.mipmap.bleenk_button_no_border);
        buttonNope.setBackgroundResource(R.mipmap.nope_button_no_border);
        flirtButton = (RoundedImageView) v.findViewById(R.id.flirtButton);
        flirtButton.setBackgroundResource(R.mipmap.home_plus_flirt_trasparent);
        undoButton = (RoundedImageView) v.findViewById(R.id.undoButton);
        undoButton.setBackgroundResource(R.mipmap.home_plus_undo_trasparent);

        cardContainer = (CardContainer) v.findViewById(R.id.cardContainerLayout);
        cardContainer.setOrientation(Orientations.Orientation.Ordered);

        userAgeText = (TextView) v.findViewById(R.id.userAgeText);
        userNameText = (TextView) v.findViewById(R.id.userNameText);

        cardsLoading = (ProgressWheel) v.findViewById(R.id.nearMeLoading);
        cardsLoading.setBarColor(getResources().getColor(R.color.flatRed));
        // The wheel spins from creation; showProgressWheel(false) only hides it.
        cardsLoading.spin();

        overlay = (FrameLayout) v.findViewById(R.id.overlayBG);
        popOverBlock = (FrameLayout) v.findViewById(R.id.popoverBlock);
        okButton = (TextView) v.findViewById(R.id.okButton);
        locationTutorial = (FrameLayout) v.findViewById(R.id.locationTutorial);
        overlayTutorial = (FrameLayout) v.findViewById(R.id.overlayTutorial);
        swipeOrTapTutorial = (FrameLayout) v.findViewById(R.id.swipeOrTapTutorial);

        // Must run after the button and container fields above are assigned, because the listeners
        // are set directly on those references.
        setButtonListeners();

        showProgressWheel(true);

        return v;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Host activities that do not implement CardSwipingInterface fail here at attach time
            // rather than later when a button calls back.
            mCallback = (CardSwipingInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CardSwipingInterface");
        }
    }

    public interface CardSwipingInterface {
        public void alertPurchase(CardModel c);

        public void putUndoRequest();

        public void showToolbarTutorial(boolean value);

        public void showLocationOverlay(boolean value);
    }


    /**
     * All four listeners follow one state machine: DOWN records the button bounds and scales in,
     * MOVE tracks whether the finger left those bounds, and UP runs the action only if it never
     * left, else resets the tracking flags.
     */
    private void setButtonListeners() {
        buttonNope.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both animations are loaded fresh on every touch event, including each MOVE.
                Animation animIn = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.scale);
                Animation animOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.scale_out);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The rect uses parent coordinates while event.getX and getY are relative
                        // to the view, so the MOVE test adds getLeft and getTop. Example: a button
                        // at left 100, right 180 with a touch at x 30 tests 130, inside; x 90
                        // tests 190, outside.
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        if (!fingerMovedOutOfBound)
                            buttonNope.startAnimation(animIn);

                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {//check if we are still in button bounds
                            fingerMovedOutOfBound = true;
                            if (!doneAlready) {
                                buttonNope.startAnimation(animOut);
                                doneAlready = true;
                            }
                        } else {
                            doneAlready = false;
                            fingerMovedOutOfBound = false;
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        if (!fingerMovedOutOfBound) {
                            // The flag is set before calling the container, so a second tap while
                            // this nope or a bleenk is running only plays the animation.
                            if (!nopeInProgress && !bleenkInProgress) {
                                Log.d("CardSwipeFragment", "NOW I CAN DO YOU NOPE OPERATION.");
                                nopeInProgress = true;
                                cardContainer.dislikeCurrentCard();
                                buttonNope.startAnimation(animOut);

                            } else {
                                Log.d("CardSwipeFragment", "operation in progress. ANIMATION ONLY!");
                                buttonNope.startAnimation(animOut);
                            }
                        } else {
                            // Releasing outside the button cancels the action and clears both
                            // flags for the next gesture.
                            fingerMovedOutOfBound = false;
                            doneAlready = false;
                        }
                        break;
                }
                // Returning true consumes every event, so the button keeps receiving MOVE and UP
                // after DOWN.
                return true;
            }
        });

        buttonBleenk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Animation animIn = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.scale);
                Animation animOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.scale_out);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        if (!fingerMovedOutOfBound)
                            buttonBleenk.startAnimation(animIn);

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {//check if we are still in button bounds
                            fingerMovedOutOfBound = true;
                            if (!doneAlready) {
                                buttonBleenk.startAnimation(animOut);
                                doneAlready = true;
                            }
                        } else {
                            doneAlready = false;
                            fingerMovedOutOfBound = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!fingerMovedOutOfBound) {
                            // Same gate as nope: blocked while either a bleenk or a nope is in
                            // progress.
                            if (!bleenkInProgress && !nopeInProgress) {

                                Log.d("CardSwipeFragment", "NOW I CAN DO YOU BLEENK OPERATION.");
                                bleenkInProgress = true;
                                cardContainer.likeCurrentCard();
                                buttonBleenk.startAnimation(animOut);
                            } else {
                                Log.d("CardSwipeFragment", "operation in progress. ANIMATION ONLY!");
                                buttonBleenk.startAnimation(animOut);
                            }
                        } else {
                            doneAlready = false;
                            fingerMovedOutOfBound = false;
                        }
                        break;
                }
                return true;
            }
        });

        flirtButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Animation animIn = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.scale);
                Animation animOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.scale_out);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        if (!fingerMovedOutOfBound)
                            flirtButton.startAnimation(animIn);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {//check if we are still in button bounds
                            fingerMovedOutOfBound = true;
                            if (!doneAlready) {
                                flirtButton.startAnimation(animOut);
                                doneAlready = true;
                            }
                        } else {
                            doneAlready = false;
                            fingerMovedOutOfBound = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!fingerMovedOutOfBound) {
                            // Checks only the bleenk and nope flags; it sets flirtInProgress and
                            // hands the current card to the host's alertPurchase, skipping the
                            // callback when the container has no current card.
                            if (!bleenkInProgress && !nopeInProgress) {
                                Log.d("CardSwipeFragment", "NOW I CAN DO YOU BLEENK OPERATION.");
                                flirtInProgress = true;
                                CardModel c = cardContainer.getCurrentCardModel();
                                if (c != null)
                                    mCallback.alertPurchase(c);
                                flirtButton.startAnimation(animOut);
                            } else {
                                Log.d("CardSwipeFragment", "operation in progress. ANIMATION ONLY!");
                                flirtButton.startAnimation(animOut);
                            }
                        } else {
                            doneAlready = false;
                            fingerMovedOutOfBound = false;
                        }
                        break;
                }
                return true;
            }
        });

        undoButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Animation animIn = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.scale);
                Animation animOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.scale_out);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        if (!fingerMovedOutOfBound)
                            undoButton.startAnimation(animIn);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {//check if we are still in button bounds
                            fingerMovedOutOfBound = true;
                            if (!doneAlready) {
                                undoButton.startAnimation(animOut);
                                doneAlready = true;
                            }
                        } else {
                            doneAlready = false;
                            fingerMovedOutOfBound = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!fingerMovedOutOfBound) {
                            // Undo is the only action also blocked by flirtInProgress; it
                            // delegates to the host through putUndoRequest instead of acting on
                            // the container.
                            if (!bleenkInProgress && !nopeInProgress && !flirtInProgress) {
                                Log.d("CardSwipeFragment", "NOW I CAN DO YOU BLEENK OPERATION.");
                                undoInProgress = true;
                                mCallback.putUndoRequest();
                                undoButton.startAnimation(animOut);
                            } else {
                                Log.d("CardSwipeFragment", "operation in progress. ANIMATION ONLY!");
                                undoButton.startAnimation(animOut);
                            }
                        } else {
                            doneAlready = false;
                            fingerMovedOutOfBound = false;
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden block takes no layout space.
     */
    public void showPopOver(boolean value) {
        if (value)
            popOverBlock.setVisibility(View.VISIBLE);
        else
            popOverBlock.setVisibility(View.GONE);
    }

    public void setInfoOnSwipe(String name, int age) {
        Log.d("SetInfoOnSwipe", "userName: " + name + " - userAge: " + age);
        // An empty name together with age 0 clears both labels; otherwise the age is shown as text
        // and the name trimmed with a trailing comma, so a name with surrounding spaces and age 25
        // becomes "name," and "25". name must not be null, since equals is called on it.
        if (name.equals("") && age == 0) {
            userAgeText.setText("");
            userNameText.setText("");
            Log.d("SetInfosOnSwipe", "I'm inside if statement");
        }
        else {
            userAgeText.setText(age + "");
            userNameText.setText(name.trim() + ",");
        }
    }

    public void showProgressWheel(boolean value) {
        if (value)
            cardsLoading.setVisibility(View.VISIBLE);
        else
            cardsLoading.setVisibility(View.GONE);
    }

    /**
     * true shows the tutorial overlay with its swipe and location hints, makes three buttons
     * non-clickable and clears their borders; false reverses each of these. Both branches report
     * the same value to the host through showToolbarTutorial.
     */
    public void startTutorial(boolean value) {
        if (value) {
            /**
             * Show overlayTutorial and make only it clickable.
             */
            Log.d("starTutorial-CSFragment", "boolean " + value);
            overlayTutorial.setVisibility(View.VISIBLE);
            overlayTutorial.setClickable(true);
            flirtButton.setVisibility(View.VISIBLE);

            buttonBleenk.setClickable(false);
            buttonNope.setClickable(false);
            flirtButton.setClickable(false);

            buttonBleenk.setBorderColor(getResources().getColor(R.color.transparent));
            buttonNope.setBorderColor(getResources().getColor(R.color.transparent));
            flirtButton.setBorderColor(getResources().getColor(R.color.transparent));

            swipeOrTapTutorial.setVisibility(View.VISIBLE);

            // A tap anywhere on the overlay ends the tutorial by re-entering this method with
            // false.
            overlayTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("starTutorial-CSFragment", "clicked overlayTutorial");
                    startTutorial(false);
                }
            });

            locationTutorial.setVisibility(View.VISIBLE);
            mCallback.showToolbarTutorial(value);
        } else {
            Log.d("starTutorial-CSFragment", "boolean " + value);
            overlayTutorial.setVisibility(View.GONE);
            flirtButton.setVisibility(View.VISIBLE);

            buttonBleenk.setClickable(true);
            buttonNope.setClickable(true);
            flirtButton.setClickable(true);

            buttonBleenk.setBorderColor(getResources().getColor(R.color.mainWhite));
            buttonNope.setBorderColor(getResources().getColor(R.color.mainWhite));
            // The flirt button gets a gray border, unlike the white borders of the bleenk and nope
            // buttons.
            flirtButton.setBorderColor(getResources().getColor(R.color.gray_border));

            locationTutorial.setVisibility(View.GONE);
            swipeOrTapTutorial.setVisibility(View.GONE);
            mCallback.showToolbarTutorial(value);
        }
    }

    /**
     * true shows the dim overlay and the pop-over and wires both the overlay and the OK button to
     * close them; false hides both, clears MainActivity.popOverIsOpened, hides MainActivity.bleenk
     * and asks the host to delete the notification, so the host must be a MainActivity.
     */
    public void startLanvarenNotification(boolean value) {
        if (value) {
            overlay.setVisibility(View.VISIBLE);
            showPopOver(true);
            overlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing goes through the false branch, which already hides the views and
                    // updates MainActivity, before the lines after it run.
                    startLanvarenNotification(false);
                    showPopOver(false);
                    MainActivity.popOverIsOpened = false;
                    MainActivity.bleenk.setVisible(false);
                    ((MainActivity) getActivity()).deleteLanvarenNotification();
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    overlay.setVisibility(View.GONE);
                    startLanvarenNotification(false);
                    showPopOver(false);
                    MainActivity.popOverIsOpened = false;
                    MainActivity.bleenk.setVisible(false);
                    ((MainActivity) getActivity()).deleteLanvarenNotification();
                }
            });
        } else {
            overlay.setVisibility(View.GONE);
            showPopOver(false);
            MainActivity.popOverIsOpened = false;
            MainActivity.bleenk.setVisible(false);
            ((MainActivity) getActivity()).deleteLanvarenNotification();
        }
    }

    public void setPopOverBlockInfos(String text) {
        // Looked up from getView() on each call, so the fragment's view must already exist.
        whatToDo = (TextView) getView().findViewById(R.id.whatToDo);
        try {
            whatToDo.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The ...FromEx methods let the host trigger container actions without a button touch; they do
     * not set any of the in-progress flags.
     */
    public void dislikeCurrentCardFromEx() {
        cardContainer.dislikeCurrentCardFromEx();
    }

    public void likeCurrentCardFromEx() {
        cardContainer.likeCurrentCardFromEx();
    }

    public void flirtCurrentCardFromEx() {
        cardContainer.flirtWithCurrentCard();
    }

    public void flirtVisible() {
        flirtButton.setVisibility(View.VISIBLE);
    }

    public void flirtInvisible() {
        // INVISIBLE keeps the button's layout space, so the other buttons do not shift when it
        // hides.
        flirtButton.setVisibility(View.INVISIBLE);
    }

    public void undoVisible() {
        undoButton.setVisibility(View.VISIBLE);
    }

    public void undoInvisible() {
        undoButton.setVisibility(View.INVISIBLE);
    }

}
