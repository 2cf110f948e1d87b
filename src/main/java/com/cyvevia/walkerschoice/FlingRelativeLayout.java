/*
 * A layout that turns a swipe across its children into a story choice. onInterceptTouchEvent
 * records where the finger went down and takes over the gesture once the finger has moved more
 * than 20 pixels. After that, onTouchEvent receives the lift, asks ChoiceActivity to classify the
 * direction from the down and up points, hands the result to the host activity and logs it in
 * GameState.
 */
package com.cyvevia.walkerschoice;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class FlingRelativeLayout extends RelativeLayout {

    private float downX;
    private float downY;

    public FlingRelativeLayout(Context context) {
        super(context);
    }

    public FlingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public FlingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = MotionEventCompat.getActionMasked(ev);

        Log.d("FlingRelativeLayout", "action: " + action);

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Returning false leaves the down event to the children, so taps still reach them.
                // The coordinates are kept for the distance test and the final direction.
                return false;

            case MotionEvent.ACTION_MOVE: {

                // Intercept once the finger has moved farther than the threshold
                float deltaX = ev.getX() - downX;
                float deltaY = ev.getY() - downY;
                // Squared distances are compared so no square root is needed. For example, dx 12
                // and dy 16 gives 400, which is not above 400, so there is no intercept; dx 15 and
                // dy 16 gives 481, which intercepts.
                float delta2 = deltaX * deltaX + deltaY * deltaY;
                float sensitivity = 20;
                if (delta2 > (sensitivity * sensitivity))
                    return true;
                else
                    return false;
            }
        }
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d("FlingRelativeLayout", "ev action: " + ev.getAction());

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("FlingRelativeLayout", "return false");
            // Returning false on a down event that no child consumed means this view receives no
            // further events from that gesture. The up branch is therefore reached mainly after an
            // intercept.
            return false;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            int direction = ChoiceActivity.getFlingDirection(downX, downY, ev.getX(), ev.getY());
            Log.d("FlingRelativeLayout", "direction: " + direction);
            // The cast requires the host to be a ChoiceActivity; any other host, or a null result
            // from getActivity, throws here.
            ChoiceActivity activity = (ChoiceActivity) getActivity();
            activity.setSwipeDirection(direction, activity);
            // Record the swipe
            GameState.getInstance().logSwipe(direction);
            return true;
        } else {
            Log.d("FlingRelativeLayout", "return false 2");
            return false;
        }
    }

    /**
     * Try to get an Activity instance from this view's context.
     * @return an activity or <code>null</code> if an activity could not be found.
     */
    private Activity getActivity() {

        // Walk the chain of wrapped contexts looking for an Activity
        Context context = getContext() ;
        // Unwraps nested ContextWrappers until an Activity is found; it returns null if the chain
        // ends without one.
        while (context instanceof ContextWrapper)
        {
            if (context instanceof Activity)
            {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext() ;
        }
        return null ;
    }
}
