package com.quavarix.t9.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports horizontal swipes across it. It takes over a touch only once the
 * finger has moved sideways past the touch slop, so taps and long presses still reach the child
 * under the finger.
 */
public class SwipeLinearLayout extends LinearLayout {

    public interface OnSwipeListener {
        void onSwipeLeft();

        void onSwipeRight();
    }

    private final int touchSlop;
    private OnSwipeListener onSwipeListener;
    private float downX, downY;

    public SwipeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        onSwipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSideways(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && onSwipeListener != null && isSideways(ev)) {
            if (ev.getX() < downX) {
                onSwipeListener.onSwipeLeft();
            } else {
                onSwipeListener.onSwipeRight();
            }
        }
        return true;
    }

    /** Whether the finger has moved past the touch slop, more sideways than up or down. */
    private boolean isSideways(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }
}
