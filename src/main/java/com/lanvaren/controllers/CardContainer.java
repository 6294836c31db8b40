/*
 * Shows adapter items as a stack of up to four overlapping cards, with the last child drawn on
 * top. The top card is dismissed by dragging and flinging it, by the like, dislike and flirt
 * calls, or at once by the FromEx calls. Touch passes from onInterceptTouchEvent, which takes over
 * once a move passes the touch slop, to onTouchEvent, which drags and tilts the card, tints its
 * image and scales the two action buttons; a GestureDetector in front of both catches flings and
 * taps. Each dismissal path notifies the listener of adapter item 0, removes the card view,
 * refills the stack with ensureFull and makes the new last child mTopCard, while
 * CardSwipeFragment's in-progress flags and the static scale flags with startingValue carry state
 * between calls.
 */
package com.lanvaren.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.lanvaren.R;
import com.lanvaren.manager.AnalyticsLanvaren;
import com.lanvaren.object_repository.CardModel;
import com.lanvaren.object_repository.Orientations;

import java.util.Locale;
import java.util.Random;

/**
 * Children are ordered bottom to top: ensureFull inserts at index 0, so index getChildCount() - 1
 * is the card in front. Only that card is moved to a hardware layer; the cards below stay on
 * software layers.
 */
public class CardContainer extends AdapterView<ListAdapter> {

    /**
     * Used twice: as the standard deviation of the random tilt in getDisorderedRotation, and as
     * the tilt that onMeasure shrinks children to allow for. PI/64 radians is about 2.81 degrees.
     */
    private static final double DISORDERED_MAX_ROTATION_RADIANS = Math.PI / 64;
    /**
     * Marks mActivePointerId when no pointer is tracked; a finished drag resets it to this value.
     */
    public static final int INVALID_POINTER_ID = -1;
    /**
     * Static, so every CardContainer shares them: which action button currently holds a
     * drag-driven scale animation. After any move at most one of the two is true, and ACTION_UP or
     * the fling reset animations set it back to false.
     */
    static boolean bleenkButtonIsScaledIn = false;
    static boolean nopeButtonIsScaledIn = false;

    /**
     * Read from CardSwipeFragment's static fields on each ACTION_DOWN handled by onTouchEvent, and
     * null before the first one.
     */
    public ImageView buttonNope, buttonBleenk;

    private Orientations.Orientation mOrientation;
    private int mGravity;
    /**
     * The card that receives touches and gets dismissed: the last child, or null. A qualifying
     * fling moves it to the card below before the exit animation runs, or to null if only one card
     * was left.
     */
    private View mTopCard;
    private boolean mDragging;
    /**
     * Pointer position at the previous handled event, used to turn absolute positions into
     * per-event deltas.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * The x of the ACTION_DOWN in onTouchEvent. The tint in ACTION_MOVE is measured from here, not
     * from the previous event.
     */
    private float lastTouchImage;
    /**
     * Pixels a move must exceed before it counts as a drag; it comes from ViewConfiguration, so it
     * scales with screen density.
     */
    private int mTouchSlop;
    /**
     * Minimum fling velocity in pixels per second; onFling requires three times this value.
     */
    private int mFlingSlop;
    /**
     * Adapter position ensureFull inflates next. It only grows, except that clearStack and
     * setAdapter set it back to 0.
     */
    private int mNextAdapterPosition;
    /**
     * Adapter count captured in setAdapter. It is -1 until an adapter is set, and later data
     * changes do not update it.
     */
    private int mNumberOfCards = -1;
    private GestureDetector mGestureDetector;
    /**
     * onChanged rebuilds the stack from adapter position 0, so a drag or dismissal in flight loses
     * its card. onInvalidated only empties the stack.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            Log.d(getClass().getSimpleName(), "onChanged");
            clearStack();
            ensureFull();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            Log.d(getClass().getSimpleName(), "onInvalidated");
            clearStack();
        }
    };
    private ListAdapter mListAdapter;
    private final Random mRandom = new Random();
    /**
     * boundsRect, childRect and mMatrix are scratch objects reused by layout, hit tests and pivot
     * mapping, so these passes allocate none of them.
     */
    private final Rect boundsRect = new Rect();
    private final Rect childRect = new Rect();
    private final Matrix mMatrix = new Matrix();
    /**
     * Upper limit on stacked children; ensureFull fills up to this count.
     */
    private int mMaxVisible = 4;
    public boolean isUndoActiveTEST = false;
    /**
     * Side of the most recent dismissal; animateUndoCard starts the returning card off that side
     * of the screen.
     */
    private boolean lastCardWasLiked = false;

    /**
     * Scale that the next button ScaleAnimation starts from. Each move sets it to the target just
     * animated to, so the 50 ms animations chain without jumps. It returns to 1 whenever a button
     * is reset.
     */
    private float startingValue = 1;
    float targetValue;

    /**
     * Set only by likeCurrentCard; cardModelForPossibleUndo is set when that like animation ends.
     */
    private View viewForPossibleUndo;
    private CardModel cardModelForPossibleUndo;

    /**
     * Built from code, so there are no XML attributes: Ordered orientation and centered gravity
     * are set directly, then init reads the ViewConfiguration values.
     */
    public CardContainer(Context context) {
        super(context);
        setOrientation(Orientations.Orientation.Ordered);
        setGravity(Gravity.CENTER);
        init();
    }

    /**
     * Inflated from XML: gravity and orientation come from attributes, defaulting to center and
     * index 1.
     */
    public CardContainer(Context context, AttributeSet attr) {
        super(context, attr);
        initFromXml(attr);
        init();
    }

    public CardContainer(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initFromXml(attr);
        init();
    }

    /**
     * Must run in every constructor. Both touch methods call mGestureDetector without a null
     * check, and the slop fields stay zero until set here.
     */
    private void init() {
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mFlingSlop = configuration.getScaledMinimumFlingVelocity();
        mTouchSlop = configuration.getScaledTouchSlop();
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    private void initFromXml(AttributeSet attr) {
        final TypedArray array = getContext().obtainStyledAttributes(attr, R.styleable.CardContainer);
        // attribute index 0: gravity, 1: orientation
        setGravity(array.getInteger(R.styleable.CardContainer_android_gravity, Gravity.CENTER));
        // Orientation is stored as an integer attribute and mapped through
        // Orientations.Orientation.fromIndex; when the attribute is absent the value read is 1.
        final int valueForOrientation = array.getInteger(R.styleable.CardContainer_orientation, 1);
        setOrientation(Orientations.Orientation.fromIndex(valueForOrientation));
        // A TypedArray must be recycled once its values are read.
        array.recycle();
    }

    @Override
    public ListAdapter getAdapter() {
        return mListAdapter;
    }

    /**
     * Swaps adapters. The old adapter is unregistered so its changes stop rebuilding this stack,
     * the stack is emptied, and ensureFull inflates from position 0. The argument must be non-null
     * because it is dereferenced when the observer is registered. The new top card moves to a
     * hardware layer because it is the card that moves.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mListAdapter != null) {
            mListAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        clearStack();
        mTopCard = null;
        mListAdapter = adapter;
        mNextAdapterPosition = 0;
        adapter.registerDataSetObserver(mDataSetObserver);
        ensureFull();

        if (getChildCount() != 0) {
            mTopCard = getChildAt(getChildCount() - 1);
            mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Captured once here; later adapter changes leave it unchanged.
        mNumberOfCards = getAdapter().getCount();

        requestLayout();
    }

    /**
     * Inflates adapter views from mNextAdapterPosition until the adapter runs out or mMaxVisible
     * children exist; passing null as convertView means no view is reused. Each view goes in at
     * index 0, beneath the existing cards. With ten items and an empty stack, positions 0 to 3 are
     * added and the children end up ordered 3, 2, 1, 0, so position 0 is on top.
     */
    private void ensureFull() {
        while (mNextAdapterPosition < mListAdapter.getCount() && getChildCount() < mMaxVisible) {
            final View view = mListAdapter.getView(mNextAdapterPosition, null, this);
            // Cards below the top stay on software layers; callers move only the top card to a
            // hardware layer.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (mOrientation == Orientations.Orientation.Disordered) {
                view.setRotation(getDisorderedRotation());
            }
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // addViewInLayout skips the layout request that addView would make, so requestLayout
            // is called explicitly after it.
            addViewInLayout(view, 0, lp, false);
            requestLayout();
            mNextAdapterPosition++;
        }
    }

    /**
     * Removes every card view, rewinds to adapter position 0 and clears the top card, so touches
     * are ignored until the stack is refilled.
     */
    private void clearStack() {
        removeAllViewsInLayout();
        mNextAdapterPosition = 0;
        mTopCard = null;
    }

    public Orientations.Orientation getOrientation() {
        return mOrientation;
    }

    /**
     * Rejects null and does nothing when the orientation is unchanged, so existing tilts are
     * redrawn only on a real switch. Switching to Disordered gives each child a new random angle;
     * any other orientation straightens them all.
     */
    public void setOrientation(Orientations.Orientation orientation) {
        if (orientation == null) {
            throw new NullPointerException("Orientation may not be null");
        }
        if (mOrientation != orientation) {
            mOrientation = orientation;

            if (orientation == Orientations.Orientation.Disordered) {
                for (int i = 0; i < getChildCount(); i++) {
                    final View child = getChildAt(i);
                    child.setRotation(getDisorderedRotation());
                }
            } else {
                for (int i = 0; i < getChildCount(); i++) {
                    final View child = getChildAt(i);
                    child.setRotation(0f);
                }
            }

            requestLayout();
        }
    }

    /**
     * Returns degrees: a Gaussian sample times PI/64 radians, converted. A sample of 1 gives about
     * 2.81 degrees and a sample of -2 about -5.63. The Gaussian is unbounded, so rare samples go
     * beyond the constant.
     */
    private float getDisorderedRotation() {
        return (float) Math.toDegrees(mRandom.nextGaussian() * DISORDERED_MAX_ROTATION_RADIANS);
    }

    /**
     * Measures the container by the default View rule, then gives each child an AT_MOST spec of
     * the padded inner area, so cards may be smaller than that area but not larger.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int requestedWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int requestedHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        int childWidth;
        int childHeight;

        // In Disordered mode the bound shrinks so that a card tilted by a = PI/64 still fits.
        // Solving w cos a + h sin a = R1 and w sin a + h cos a = R2 gives the two formulas below.
        // For a 1000 by 1600 inner area, R1 = 1000 and R2 = 1600, which gives a width near 924 and
        // a height near 1556.
        if (mOrientation == Orientations.Orientation.Disordered) {
            final int R1;
            final int R2;
            // The shorter side always feeds childWidth and the longer side childHeight, even when
            // the container is wider than it is tall.
            if (requestedWidth >= requestedHeight) {
                R1 = requestedHeight;
                R2 = requestedWidth;
            } else {
                R1 = requestedWidth;
                R2 = requestedHeight;
            }
            childWidth = (int) ((R1 * Math.cos(DISORDERED_MAX_ROTATION_RADIANS) - R2 * Math.sin(DISORDERED_MAX_ROTATION_RADIANS)) / Math.cos(2 * DISORDERED_MAX_ROTATION_RADIANS));
            childHeight = (int) ((R2 * Math.cos(DISORDERED_MAX_ROTATION_RADIANS) - R1 * Math.sin(DISORDERED_MAX_ROTATION_RADIANS)) / Math.cos(2 * DISORDERED_MAX_ROTATION_RADIANS));
        } else {
            childWidth = requestedWidth;
            childHeight = requestedHeight;
        }

        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            assert child != null;
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    /**
     * Each child is placed by mGravity inside the full view size, not the padded area, so all
     * cards sit at the same spot and overlap into a stack.
     */
    @Override
    protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);

        for (int i = 0; i < getChildCount(); i++) {
            // Reset on every pass because onFling also overwrites boundsRect; Gravity.apply writes
            // only into childRect.
            boundsRect.set(0, 0, this.getWidth(), this.getHeight());
            final View view = getChildAt(i);
            final int w = view.getMeasuredWidth();
            final int h = view.getMeasuredHeight();
            Gravity.apply(mGravity, w, h, boundsRect, childRect);
            view.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
        }
    }

    /**
     * Handles the gesture once this view owns it, and consumes nothing when there is no top card.
     * A fling the GestureDetector consumes returns before the switch below, so a qualifying fling
     * skips the snap-back on ACTION_UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (mTopCard == null) {
            return false;
        }

        if (mGestureDetector.onTouchEvent(motionEvent)) {
            return true;
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A down outside the top card's hit rect is refused, so the rest of that gesture
                // is not delivered here.
                mTopCard.getHitRect(childRect);

                final int pointerIndex = motionEvent.getActionIndex();
                final float x = motionEvent.getX(pointerIndex);
                final float y = motionEvent.getY(pointerIndex);

                if (!childRect.contains((int) x, (int) y)) {
                    return false;
                }

                mLastTouchX = x;
                lastTouchImage = mLastTouchX;
                mLastTouchY = y;
                mActivePointerId = motionEvent.getPointerId(pointerIndex);

                // Sets the pivot where the finger touched. The point is mapped back through the
                // inverse of the card's current transform into its own untransformed coordinates,
                // so the card turns around the finger while dragging instead of around its center.
                final float[] point = new float[2];

                point[0] = x - mTopCard.getLeft();
                point[1] = y - mTopCard.getTop();

                mTopCard.getMatrix().invert(mMatrix);
                mMatrix.mapPoints(point);
                mTopCard.setPivotX(point[0]);
                mTopCard.setPivotY(point[1]);

                // The action buttons are read from CardSwipeFragment on each down, so the scaling
                // code below animates the buttons currently on screen.
                buttonNope = CardSwipeFragment.buttonNope;
                buttonBleenk = CardSwipeFragment.buttonBleenk;

                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                // Positions come from the pointer that started the drag, found by its id because
                // pointer indices can shift when other fingers touch.
                final int pointerIndex = motionEvent.findPointerIndex(mActivePointerId);
                final float x = motionEvent.getX(pointerIndex);
                final float y = motionEvent.getY(pointerIndex);
                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;

                // Get device's current screen size
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                // The display width, not this view's width, scales both the tint percentage and
                // the button scale percentage.
                Display display = wm.getDefaultDisplay();
                final Point size = new Point();
                display.getSize(size);
                int displayWidth = size.x;

                int halfWidthScreen = displayWidth / 2;

                // AxisX is half the card width, and updatedPosition is AxisX plus the finger's
                // horizontal offset since the down. Comparing the two only tests whether the
                // finger is right of, at, or left of where it went down.
                float AxisX = mTopCard.getWidth() / 2;
                int fingerOffset = (int) (x - lastTouchImage);
                float updatedPosition = AxisX + (x - lastTouchImage);

                //This is for Like (::드래그 해서간느 곳이 좋아요인 경우 ::)
                if (updatedPosition >= AxisX) {
                    // Tint strength for a move right: the offset times 100, integer-divided by
                    // half the screen, capped at 100, then scaled to 0..255 and written as two hex
                    // digits that become the color's alpha prefix. On a 1080 px display, a 270 px
                    // move gives 50, then 127.5, rounded to 128, which is 80 in hex.
                    int percentageInt = Math.round((fingerOffset * 100) / halfWidthScreen);

                    if (percentageInt > 100) {
                        percentageInt = 100;
                    }

                    float f = percentageInt / 100.0F * 255.0F;
                    String percentGreenHEX = Integer.toString(Math.round(f), 16);

                    //fix HEX color codes fro 0-9
                    if (percentGreenHEX.length() == 1) {

                        // Integer.toString with radix 16 drops leading zeros, so a value of 5
                        // would give a one-character alpha and a seven-digit color; padding turns
                        // it into 05.
                        percentGreenHEX = "0" + percentGreenHEX;

                    }

                    // A card without an image view or drawable raises NullPointerException, and a
                    // malformed color string raises IllegalArgumentException. Both are logged and
                    // the move continues without a tint.
                    try {

                        ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(Color.parseColor("#" + percentGreenHEX + "0A900F"), PorterDuff.Mode.OVERLAY);

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        Log.e(getClass().getSimpleName(), "ACTION_MOVE: " + percentGreenHEX);

                    }

                    //This is for Nope (::드래그 해서간느 곳이 싫어요인 경우 ::)
                } else if (updatedPosition <= AxisX) {
                    // Tint for a move left is 100 minus the card-relative position as a percentage
                    // of half the screen. With a card 800 px wide (AxisX 400), a 200 px move left
                    // puts updatedPosition at 200; on a 1080 px display that is 100 * 200 / 540,
                    // about 37, so the tint is 63. A negative result gives a signed hex string,
                    // which lands in the IllegalArgumentException branch.
                    int percentageInt = 100 - Math.round((100 * updatedPosition) / (displayWidth / 2));

                    if (percentageInt > 100) {
                        percentageInt = 100;
                    }

                    float f = (percentageInt / 100.0F) * 255.0F;
                    String percentRedHEX = Integer.toString(Math.round(f), 16);

                    //fix HEX color codes fro 0-9
                    if (percentRedHEX.length() == 1) {

                        percentRedHEX = "0" + percentRedHEX;

                    }

                    try {

                        ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(Color.parseColor("#" + percentRedHEX + "C20023"), PorterDuff.Mode.OVERLAY);

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        Log.e(getClass().getSimpleName(), "ACTION_MOVE: " + percentRedHEX);

                    }

                }

                //General stuff for initiating drag on card
                if (!mDragging) {
                    // The card stays still until either delta passes the slop. The early returns
                    // do not update mLastTouchX and mLastTouchY, so the deltas are measured from
                    // the down point, and a slow move still starts a drag once its total passes
                    // the slop.
                    if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                        mDragging = true;
                    }
                }

                if (!mDragging) {
                    return true;
                }

                // Translation accumulates per event. Rotation in degrees is the translation
                // divided by half the container width, so a card moved 540 px in a 1080 px wide
                // container turns 1 degree.
                mTopCard.setTranslationX(mTopCard.getTranslationX() + dx);
                mTopCard.setTranslationY(mTopCard.getTranslationY() + dy);
                mTopCard.setRotation(1f * mTopCard.getTranslationX() / (getWidth() / 2f));

                //so we know hwich button to scale up using interpolator
                if ((mTopCard.getTranslationX() + dx) <= 0) {
                    // Crossing over from the other side puts that button back to its size, and
                    // this one grows from 1.
                    if (bleenkButtonIsScaledIn) {
                        // When the card crosses left after the other button was scaled, that
                        // button's animation is cleared, which returns it to full size, and this
                        // button's scale starts again from 1.
                        buttonBleenk.clearAnimation();
                        startingValue = 1F;
                    }
                    nopeButtonIsScaledIn = true;
                    bleenkButtonIsScaledIn = false;

                    //"percentageInt" is a base number out of 100% to calculate the scaleX/Y value, depending on user's swipe for the top card
                    int percentageInt = Math.abs(Math.round((100 * (mTopCard.getTranslationX() + dx)) / (displayWidth / 2)));
                    // The scale percentage is the card's horizontal offset as a share of half the
                    // display width, made positive and capped at 100.
                    if (percentageInt > 100) {
                        percentageInt = 100;
                    }

                    // The step per percent is formatted to three decimals in Locale.ENGLISH and
                    // parsed back, with any comma first swapped for a dot because Float.parseFloat
                    // accepts only a dot. With that rounded step s, an offset of 40 percent
                    // targets a scale of 1 + 40s.
                    String format = "%.3f"; //forcing 3 decimals

                    float percentOfScreen = 0.0025F;
                    if(String.format(Locale.ENGLISH, format, percentOfScreen).contains(",")){
                        percentOfScreen = Float.parseFloat(String.format(Locale.ENGLISH, format, percentOfScreen).replace(",", "."));

                    } else {
                        percentOfScreen = Float.parseFloat(String.format(Locale.ENGLISH, format, percentOfScreen));

                    }

                    targetValue = 1 + (percentageInt * percentOfScreen);

                    // Each move starts a new 50 ms scale, centered on the button, from the
                    // previous target to the new one. fillAfter keeps the button at the end scale
                    // once the animation stops.
                    ScaleAnimation scale = new ScaleAnimation(startingValue, targetValue, startingValue, targetValue, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scale.setDuration(50);
                    scale.setFillAfter(true);
                    scale.setInterpolator(new LinearInterpolator());
                    buttonNope.startAnimation(scale);
                    startingValue = targetValue;
                } else if ((mTopCard.getTranslationX() + dx) > 0) {
                    if (nopeButtonIsScaledIn) {
                        buttonNope.clearAnimation();
                        startingValue = 1F;
                    }
                    bleenkButtonIsScaledIn = true;
                    nopeButtonIsScaledIn = false;

                    int percentageInt = Math.round((100 * (mTopCard.getTranslationX() + dx)) / (displayWidth / 2));
                    if (percentageInt > 100) {
                        percentageInt = 100;
                    }

                    String format = "%.3f"; //forcing 3 decimals

                    float percentOfScreen = 0.0025F;
                    if(String.format(Locale.ENGLISH, format, percentOfScreen).contains(",")){
                        percentOfScreen = Float.parseFloat(String.format(Locale.ENGLISH, format, percentOfScreen).replace(",", "."));

                    } else {
                        percentOfScreen = Float.parseFloat(String.format(Locale.ENGLISH, format, percentOfScreen));

                    }
                    targetValue = 1 + (percentageInt * percentOfScreen);

                    ScaleAnimation scale = new ScaleAnimation(startingValue, targetValue, startingValue, targetValue, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scale.setDuration(50);
                    scale.setFillAfter(true);
                    scale.setInterpolator(new LinearInterpolator());
                    buttonBleenk.startAnimation(scale);
                    startingValue = targetValue;
                }


                // Stored only after a real drag step, so the next delta is measured from this
                // event.
                mLastTouchX = x;
                mLastTouchY = y;
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // Releasing the card clears the tint, animates whichever button was scaled from
                // its current size back to 1, clears its flag and resets startingValue.
                try {
                    ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(null);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (nopeButtonIsScaledIn) {
                    ScaleAnimation scale = new ScaleAnimation(startingValue, 1, startingValue, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scale.setDuration(50);
                    scale.setFillAfter(true);
                    scale.setInterpolator(new LinearInterpolator());
                    buttonNope.startAnimation(scale);
                    startingValue = 1F;
                    nopeButtonIsScaledIn = false;
                } else if (bleenkButtonIsScaledIn) {
                    ScaleAnimation scale = new ScaleAnimation(startingValue, 1, startingValue, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scale.setDuration(50);
                    scale.setFillAfter(true);
                    scale.setInterpolator(new LinearInterpolator());
                    buttonBleenk.startAnimation(scale);
                    startingValue = 1F;
                    bleenkButtonIsScaledIn = false;
                }
            }
            // continues with the card reset below
            case MotionEvent.ACTION_CANCEL: {
                // If no drag started, the card never moved, so there is nothing to reset.
                // Otherwise the card springs back with an overshoot to its rest position and
                // angle, and the pivot returns to the center it had before dragging moved it to
                // the finger.
                if (!mDragging) {
                    return true;
                }

                mDragging = false;
                mActivePointerId = INVALID_POINTER_ID;

                final ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                        mTopCard,
                        PropertyValuesHolder.ofFloat("translationX", 0f),
                        PropertyValuesHolder.ofFloat("translationY", 0f),
                        PropertyValuesHolder.ofFloat("rotation", 0f),
                        PropertyValuesHolder.ofFloat("pivotX", mTopCard.getWidth() / 2f),
                        PropertyValuesHolder.ofFloat("pivotY", mTopCard.getHeight() / 2f)
                ).setDuration(250);
                animator.setInterpolator(new OvershootInterpolator());
                animator.start();

                return true;
            }

            // When the tracked finger lifts while another stays down, tracking moves to the other
            // of the first two pointers and the last position is reset to it. Without this, the
            // next delta would jump by the distance between the fingers.
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = motionEvent.getActionIndex();
                final int pointerId = motionEvent.getPointerId(pointerIndex);

                if (pointerId == mActivePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = motionEvent.getX(newPointerIndex);
                    mLastTouchY = motionEvent.getY(newPointerIndex);
                    mActivePointerId = motionEvent.getPointerId(newPointerIndex);
                }
                return true;
            }
        }

        return true;
    }


    /**
     * Lets children receive touches until the finger moves more than the slop from a down on the
     * top card, then returns true so the rest of the gesture goes to onTouchEvent. Because
     * mLastTouchX and mLastTouchY still hold the down position, the first move there already
     * exceeds the slop and the drag starts at once.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (mTopCard == null) {
            return false;
        }

        if (mGestureDetector.onTouchEvent(motionEvent)) {
            return true;
        }

        boolean shouldHandle = false;

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mTopCard.getHitRect(childRect);

                final int pointerIndex = motionEvent.getActionIndex();
                final float x = motionEvent.getX(pointerIndex);
                final float y = motionEvent.getY(pointerIndex);

                if (childRect.contains((int) x, (int) y)) {
                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = motionEvent.getPointerId(pointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = motionEvent.findPointerIndex(mActivePointerId);
                final float x = motionEvent.getX(pointerIndex);
                final float y = motionEvent.getY(pointerIndex);

                // The pivot is also set here because, after the intercept, onTouchEvent may
                // receive no ACTION_DOWN for this gesture.
                if (Math.abs(x - mLastTouchX) > mTouchSlop || Math.abs(y - mLastTouchY) > mTouchSlop) {
                    final float[] point = new float[2];

                    point[0] = x - mTopCard.getLeft();
                    point[1] = y - mTopCard.getTop();

                    mTopCard.getMatrix().invert(mMatrix);
                    mMatrix.mapPoints(point);
                    mTopCard.setPivotX(point[0]);
                    mTopCard.setPivotY(point[1]);
                    shouldHandle = true;
                }
                break;
            }
        }

        return shouldHandle;
    }

    @Override
    public View getSelectedView() {
        return mTopCard;
    }

    @Override
    public void setSelection(int i) {
    }

    public int getGravity() {
        return mGravity;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    /**
     * Dismisses the top card from the button path and does nothing when the stack is empty. It
     * tints the card with the flatRed color, then over 250 ms fades it to 0.75 alpha and moves it
     * to a fixed absolute position, turning it 1 degree with the sign of velocityX (here -1). When
     * the animation ends, the listener is notified, the view is removed, the stack is refilled,
     * nopeInProgress is cleared and an analytics event is logged.
     */
    public void dislikeCurrentCard() {
        // Fixed values stand in for what a fling would compute; x and y are absolute positions
        // passed to ViewPropertyAnimator.x and y.
        float targetX = -1504.0894F;
        float targetY = 791.1016F;
        float velocityX = -3874.4263f;

        if (mTopCard != null) {
            try {
                ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(getResources().getColor(R.color.flatRed), PorterDuff.Mode.OVERLAY);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            lastCardWasLiked = false;

            mTopCard.animate()
                    .setDuration(250)
                    .alpha(0.75F)
                    .setInterpolator(new OvershootInterpolator(1F))
                    .x(targetX)
                    .y(targetY)
                    .rotation(Math.copySign(1, velocityX))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(null);
                            } catch (NullPointerException e) {
                                try {
                                    e.printStackTrace();
                                } catch (NullPointerException ex) {
                                    ex.printStackTrace();
                                    return;
                                }
                            }

                            // Adapter item 0 is taken as the card being dismissed, whichever
                            // adapter position the view was inflated from.
                            CardModel cardModel = null;

                            try {
                                cardModel = (CardModel) getAdapter().getItem(0);

                                if (cardModel != null) {
                                    if (cardModel.getOnCardDimissedListener() != null) {
                                        cardModel.getOnCardDimissedListener().onDislike(cardModel);
                                    }
                                }

                                // The view is removed before refilling so ensureFull has room for
                                // one more card, which it inserts at the bottom. The new last
                                // child then becomes the top card on a hardware layer.
                                removeViewInLayout(mTopCard);
                                ensureFull();
                                if (getChildCount() != 0) {
                                    mTopCard = getChildAt(getChildCount() - 1);
                                    mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                }

                                //Enable button after animation is finished
                                CardSwipeFragment.nopeInProgress = false;
                                Log.d("CardContainer", "Does nope is in progress anymore? " + CardSwipeFragment.nopeInProgress);

                                // Each completed button dislike is logged with the home, dislike
                                // and button label strings.
                                AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();

                                analyticsLanvaren.trakerEventLabel(getContext().getApplicationContext(),
                                        getContext().getApplicationContext().getString(R.string.home_analytics),
                                        getContext().getApplicationContext().getString(R.string.dislike_analytics),
                                        getContext().getApplicationContext().getString(R.string.button_analytics));

                            } catch (NullPointerException e) {
                                e.printStackTrace();

                            }

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // onAnimationEnd follows a cancel too, and completes the dismissal once.
                        }
                    });
        }
    }

    /**
     * Right-hand twin of dislikeCurrentCard: it uses a fixed parsed tint color, the onLike
     * callback, the bleenk analytics label and bleenkInProgress. It also keeps the view, and at
     * the end the card model, for a possible undo.
     */
    public void likeCurrentCard() {
        float targetX = 1788.1362F;
        float targetY = 333.7395F;
        float velocityX = 3874.4263f;

        if (mTopCard != null) {
            try {
                ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(Color.parseColor("#0A900F"), PorterDuff.Mode.OVERLAY);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // The view is stored before the animation; it stays referenced here after
            // removeViewInLayout takes it out of the stack.
            viewForPossibleUndo = mTopCard;
            lastCardWasLiked = true;

            mTopCard.animate()
                    .setDuration(250)
                    .alpha(0.75F)
                    .setInterpolator(new OvershootInterpolator(1F))
                    .x(targetX)
                    .y(targetY)
                    .rotation(Math.copySign(1, velocityX))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(null);
                            } catch (NullPointerException e) {
                                try {
                                    e.printStackTrace();
                                } catch (NullPointerException ex) {
                                    ex.printStackTrace();
                                    return;
                                }
                            }

                            try {
                                CardModel cardModel = (CardModel) getAdapter().getItem(0);

                                if (cardModel != null) {

                                    cardModelForPossibleUndo = cardModel;

                                    if (cardModel.getOnCardDimissedListener() != null) {
                                        cardModel.getOnCardDimissedListener().onLike(cardModel);
                                    }
                                }

                                removeViewInLayout(mTopCard);
                                ensureFull();
                                if (getChildCount() != 0) {
                                    mTopCard = getChildAt(getChildCount() - 1);
                                    mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                }

                                //Enable button after animation is finished
                                CardSwipeFragment.bleenkInProgress = false;
                                Log.d("CardContainer", "Does bleenk is in progress anymore? " + CardSwipeFragment.bleenkInProgress);

                                AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();

                                analyticsLanvaren.trakerEventLabel(getContext().getApplicationContext(),
                                        getContext().getApplicationContext().getString(R.string.home_analytics),
                                        getContext().getApplicationContext().getString(R.string.bleenk_analytics),
                                        getContext().getApplicationContext().getString(R.string.button_analytics));
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // onAnimationEnd follows a cancel too, and completes the dismissal once.
                        }
                    });
        }

    }

    /**
     * Slides the current top card in from off screen on the side of the last dismissal. It starts
     * one screen width plus 50 px out (to the right after a like, to the left after a dislike) and
     * 300 px down, and moves to translation 0 over 450 ms. On a 1080 px wide screen it starts at
     * 1130 or -1130. If reading the display metrics throws, the 3000 px default is used. The
     * animation's end clears undoInProgress.
     */
    private void animateUndoCard() {
        if (mTopCard != null) {
            int undoStartX = 3000;
            int undoStartY = 300;

            try {
                DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();

                undoStartX = metrics.widthPixels + 50;

                if (!lastCardWasLiked) {
                    undoStartX = -undoStartX;
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            final ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                    mTopCard,
                    PropertyValuesHolder.ofFloat("translationX", undoStartX, 0f),
                    PropertyValuesHolder.ofFloat("translationY", undoStartY, 0f)
            ).setDuration(450);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    CardSwipeFragment.undoInProgress = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    /**
     * Reselects the last child as the top card and animates it in. It adds no view itself, so the
     * card to bring back must already be the last child when this runs.
     */
    public void undoCardModel() {
        Log.d(getClass().getSimpleName(), "undoCardMOdel: i'm here");
        if (getChildCount() != 0) {
            mTopCard = getChildAt(getChildCount() - 1);
            mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        }
        animateUndoCard();
    }

    /**
     * Dismisses the top card at once, without animation or tint, and runs the same dislike
     * notification, removal, refill, flag reset and analytics as the animated path. Its adapter
     * and listener calls sit outside any try block, so their exceptions reach the caller.
     */
    public void dislikeCurrentCardFromEx() {
        if (mTopCard != null) {
            lastCardWasLiked = false;

            CardModel cardModel = null;

            cardModel = (CardModel) getAdapter().getItem(0);

            if (cardModel != null) {
                if (cardModel.getOnCardDimissedListener() != null) {
                    cardModel.getOnCardDimissedListener().onDislike(cardModel);
                }
            }

            removeViewInLayout(mTopCard);
            ensureFull();
            if (getChildCount() != 0) {
                mTopCard = getChildAt(getChildCount() - 1);
                mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            CardSwipeFragment.nopeInProgress = false;
            Log.d("CardContainer", "Does nope is in progress anymore? " + CardSwipeFragment.nopeInProgress);

            AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();

            analyticsLanvaren.trakerEventLabel(getContext().getApplicationContext(),
                    getContext().getApplicationContext().getString(R.string.home_analytics),
                    getContext().getApplicationContext().getString(R.string.dislike_analytics),
                    getContext().getApplicationContext().getString(R.string.button_analytics));
        }
    }

    /**
     * Immediate version of likeCurrentCard: it notifies onLike and clears bleenkInProgress, but
     * unlike the animated like it leaves the undo references untouched.
     */
    public void likeCurrentCardFromEx() {
        if (mTopCard != null) {

            lastCardWasLiked = true;


            CardModel cardModel = null;
            cardModel = (CardModel) getAdapter().getItem(0);

            if (cardModel != null) {

                if (cardModel.getOnCardDimissedListener() != null) {
                    cardModel.getOnCardDimissedListener().onLike(cardModel);
                }
            }

            removeViewInLayout(mTopCard);
            ensureFull();
            if (getChildCount() != 0) {
                mTopCard = getChildAt(getChildCount() - 1);
                mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            CardSwipeFragment.bleenkInProgress = false;
            Log.d("CardContainer", "Does bleenk is in progress anymore? " + CardSwipeFragment.bleenkInProgress);

            AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();

            analyticsLanvaren.trakerEventLabel(getContext().getApplicationContext(),
                    getContext().getApplicationContext().getString(R.string.home_analytics),
                    getContext().getApplicationContext().getString(R.string.bleenk_analytics),
                    getContext().getApplicationContext().getString(R.string.button_analytics));

        }

    }

    /**
     * Tints the top card's image just before a fling animation: the flatGreen resource for a
     * positive velocity, flatRed for zero or negative. The filter is cleared first so the new one
     * replaces the drag tint.
     */
    private void checkColorOverlayBeforeAnimation(float velocityX) {
        if (velocityX > 0) {
            try {
                ImageView imageView = (ImageView) mTopCard.findViewById(R.id.image);
                if (imageView != null) {
                    imageView.getDrawable().setColorFilter(null);
                    ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(getResources().getColor(R.color.flatGreen), PorterDuff.Mode.OVERLAY);

                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ImageView imageView = (ImageView) mTopCard.findViewById(R.id.image);
                if (imageView != null) {
                    imageView.getDrawable().setColorFilter(null);
                    ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(getResources().getColor(R.color.flatRed), PorterDuff.Mode.OVERLAY);

                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the nope button to scale 1 after a fling over 250 ms, always starting from 1.2
     * whatever scale the drag left it at. It also clears the shared scale state so the next drag
     * starts from 1.
     */
    private void nopeResetAnimation() {
        ScaleAnimation scale = new ScaleAnimation(1.2F, 1, 1.2F, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(250);
        scale.setFillAfter(true);
        scale.setInterpolator(new LinearInterpolator());
        buttonNope.startAnimation(scale);
        startingValue = 1F;
        nopeButtonIsScaledIn = false;

    }

    /**
     * Same reset for the bleenk button, starting from 1.2 and clearing its flag.
     */
    private void bleenkResetAnimation() {
        ScaleAnimation scale = new ScaleAnimation(1.2F, 1, 1.2F, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(250);
        scale.setFillAfter(true);
        scale.setInterpolator(new LinearInterpolator());
        buttonBleenk.startAnimation(scale);
        startingValue = 1F;
        bleenkButtonIsScaledIn = false;

    }

    /**
     * Shows a short toast and clears flirtInProgress so the flirt button can be pressed again; the
     * card stays in place.
     */
    public void flirtWithCurentCard() {
        Toast.makeText(getContext(), "Not implemented yet. Sorry.", Toast.LENGTH_SHORT).show();
        CardSwipeFragment.flirtInProgress = false;
    }

    /**
     * Animates the top card out like likeCurrentCard, with the same target and tint. At the end it
     * calls onFlirt, records no analytics, leaves lastCardWasLiked and the undo references
     * untouched, and clears flirtInProgress.
     */
    public void flirtWithCurrentCard() {
        float targetX = 1788.1362F;
        float targetY = 333.7395F;
        float velocityX = 3874.4263f;

        if (mTopCard != null) {
            try {
                ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(Color.parseColor("#0A900F"), PorterDuff.Mode.OVERLAY);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            mTopCard.animate()
                    .setDuration(250)
                    .alpha(0.75F)
                    .setInterpolator(new OvershootInterpolator(1F))
                    .x(targetX)
                    .y(targetY)
                    .rotation(Math.copySign(1, velocityX))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                ((ImageView) mTopCard.findViewById(R.id.image)).getDrawable().setColorFilter(null);
                            } catch (NullPointerException e) {
                                try {
                                    e.printStackTrace();
                                } catch (NullPointerException ex) {
                                    ex.printStackTrace();
                                    return;
                                }
                            }

                            try {
                                CardModel cardModel = (CardModel) getAdapter().getItem(0);

                                if (cardModel != null) {
                                    if (cardModel.getOnCardDimissedListener() != null) {
                                        cardModel.getOnCardDimissedListener().onFlirt(cardModel);
                                    }
                                }

                                removeViewInLayout(mTopCard);
                                ensureFull();
                                if (getChildCount() != 0) {
                                    mTopCard = getChildAt(getChildCount() - 1);
                                    mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                }

                                CardSwipeFragment.flirtInProgress = false;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // onAnimationEnd follows a cancel too, and completes the dismissal once.
                        }
                    });
        }
    }

    /**
     * Shows a short toast and clears undoInProgress; the stack is not changed.
     */
    public void undoCard() {
        Toast.makeText(getContext(), "Not implemented yet. Sorry.", Toast.LENGTH_SHORT).show();
        CardSwipeFragment.undoInProgress = false;
    }

    /**
     * Returns adapter item 0 as the current card, or null when no adapter is set, in which case
     * the NullPointerException is logged.
     */
    public CardModel getCurrentCardModel() {
        CardModel cardModel = null;
        try {
            cardModel = (CardModel) getAdapter().getItem(0);
        } catch (NullPointerException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        return cardModel;
    }

    /**
     * Sees each event before the switch in both touch methods; when it returns true, handling of
     * that event ends there.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * On a confirmed single tap, passes the top card to the long-click listener of the item 0
         * card model. A missing adapter, model or listener is skipped through the caught
         * NullPointerException.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            CardModel cardModel = null;
            try {
                cardModel = (CardModel) getAdapter().getItem(0);

                if (cardModel.getOnLongClickListener() != null) {
                    cardModel.getOnLongClickListener().onLongClick(mTopCard);
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            return super.onSingleTapConfirmed(e);
        }

        /**
         * Treats a fling as a dismissal only when three conditions hold: the horizontal distance
         * between the down and up events exceeds five times the touch slop, horizontal speed beats
         * vertical speed, and horizontal speed exceeds three times the minimum fling velocity.
         * With a slop of 24 px and a minimum of 150 px/s, that means more than 120 px and more
         * than 450 px/s. Otherwise it returns false and onTouchEvent springs the card back.
         */
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velX, float velY) {
            Log.d("Fling", "Fling with " + velX + ", " + velY);

            // Held in a local because mTopCard moves to the next card before the exit animation
            // ends.
            final View topCard = mTopCard;

            float dx = motionEvent2.getX() - motionEvent.getX();
            Log.d("Fling", "(Math.abs(dx) " + Math.abs(dx) + " - mTouchSlop " + (mTouchSlop * 10) + " - (Math.abs(velocityX) " + (Math.abs(velX)) + " - Math.abs(velocityY)) " + Math.abs(velY) + " - Math.abs(velocityX) " + Math.abs(velX) + " - mFlingSlop * 15 " + mFlingSlop * 15);
            Log.d("Fling", "" + (Math.abs(dx) > (mTouchSlop * 10)));
            Log.d("Fling", "" + (Math.abs(velX) > Math.abs(velY)));
            Log.d("Fling", "" + (Math.abs(velX) > mFlingSlop * 3));

            if (Math.abs(dx) > mTouchSlop * 5 && Math.abs(velX) > Math.abs(velY) && Math.abs(velX) > mFlingSlop * 3) {
                // The target starts at the card's position and steps by a tenth of the velocity
                // until its top-left corner leaves the view's bounds, widened by the card size
                // plus 100 px. At 3000 by 500 px/s, each step is 300 px right and 50 px down.
                float targetX = topCard.getX();
                float targetY = topCard.getY();
                boundsRect.set(0 - topCard.getWidth() - 100, 0 - topCard.getHeight() - 100, getWidth() + 100, getHeight() + 100);

                // move the target along the fling direction until it is off screen
                while (boundsRect.contains((int) targetX, (int) targetY)) {
                    targetX += velX / 10;
                    targetY += velY / 10;
                }

                checkColorOverlayBeforeAnimation(velX);

                // The card below is promoted now so a new drag can begin during the exit
                // animation. With one card left, getChildAt returns null and touches are ignored
                // until the stack is refilled.
                mTopCard = getChildAt(getChildCount() - 2);
                if (mTopCard != null) {
                    mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                final float finalTargetX = targetX;
                // The sign of the final x decides the side: negative counts as a dislike, zero or
                // positive as a like. The same value picks the callback at the end.
                if (finalTargetX < 0) {
                    nopeResetAnimation();
                } else {
                    bleenkResetAnimation();
                }

                topCard.animate()
                        .setDuration(250)
                        .alpha(0.75F)
                        .setInterpolator(new OvershootInterpolator(1F))
                        .x(targetX)
                        .y(targetY)
                        .rotation(Math.copySign(1, velX))
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                try {
                                    ((ImageView) topCard.findViewById(R.id.image)).getDrawable().setColorFilter(null);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }

                                CardModel cardModel = (CardModel) getAdapter().getItem(0);

                                // A null card model or listener skips the notification, the
                                // analytics and the lastCardWasLiked update, but the view is still
                                // removed and the stack refilled.
                                try {
                                    if (cardModel.getOnCardDimissedListener() != null) {
                                        if (finalTargetX < 0) {
                                            lastCardWasLiked = false;

                                            cardModel.getOnCardDimissedListener().onDislike(cardModel);
                                            AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();

                                            analyticsLanvaren.trakerEventLabel(getContext().getApplicationContext(),
                                                    getContext().getApplicationContext().getString(R.string.home_analytics),
                                                    getContext().getApplicationContext().getString(R.string.dislike_analytics),
                                                    getContext().getApplicationContext().getString(R.string.swipe_analytics));

                                        } else {
                                            lastCardWasLiked = true;

                                            cardModel.getOnCardDimissedListener().onLike(cardModel);
                                            AnalyticsLanvaren analyticsLanvaren = new AnalyticsLanvaren();

                                            analyticsLanvaren.trakerEventLabel(getContext().getApplicationContext(),
                                                    getContext().getApplicationContext().getString(R.string.home_analytics),
                                                    getContext().getApplicationContext().getString(R.string.bleenk_analytics),
                                                    getContext().getApplicationContext().getString(R.string.swipe_analytics));

                                        }
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }

                                // Removes the flung card by its captured reference, then refills
                                // the stack and recomputes the top card from the last child.
                                removeViewInLayout(topCard);
                                Log.d("TopCard Animate", "I'm calling ensurefull()");

                                ensureFull();
                                if (getChildCount() != 0) {
                                    mTopCard = getChildAt(getChildCount() - 1);
                                    mTopCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // onAnimationEnd follows a cancel too, and completes the dismissal once.
                            }
                        });
                // Consuming the fling keeps onTouchEvent from running its ACTION_UP snap-back for
                // this gesture.
                return true;
            }
            return false;
        }
    }

    /**
     * Layout parameters with an extra viewType, which only the four-argument constructor sets; the
     * others leave it 0. Cards added by ensureFull use FrameLayout.LayoutParams instead.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        int viewType;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(int w, int h, int viewType) {
            super(w, h);
            this.viewType = viewType;
        }
    }

}
