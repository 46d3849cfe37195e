/*
 * Working replacement for com.baoyz.widget.PullRefreshLayout (baoyz's "PullRefreshLayout"
 * library, not served here). Written from JalsaVan's call sites only: used in layouts (the
 * constructors (Context) and (Context, AttributeSet)) around one scrolling child;
 * setOnRefreshListener(OnRefreshListener{onRefresh()}), setRefreshing(boolean), and the
 * ordinary View methods (postDelayed, findViewById ...).
 *
 * Pull to refresh for real: the child fills this layout; a downward drag that starts while the
 * child cannot scroll up (child.canScrollVertically(-1) is false) pulls the child down; released
 * past the threshold it enters the refreshing state and calls onRefresh(); setRefreshing(false)
 * lets the child slide back. A plain circular indicator is drawn in the gap above the child.
 */
package com.baoyz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class PullRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int INVALID_POINTER = -1;
    private static final long ANIMATION_MS = 200;

    private final int touchSlop;
    /** How far (px) the child must be pulled down for a release to refresh. */
    private final int refreshThreshold;
    /** Where (px) the child rests while refreshing. */
    private final int refreshOffset;
    /** The farthest (px) the child can be pulled. */
    private final int maxDragDistance;

    private OnRefreshListener listener;
    private boolean refreshing;

    private boolean beingDragged;
    private int activePointerId = INVALID_POINTER;
    private float initialDownY;
    private float initialMotionY;

    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF indicatorRect = new RectF();
    private final float indicatorRadius;
    private long refreshStartedAt;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshThreshold = Math.round(64 * density);
        refreshOffset = Math.round(48 * density);
        maxDragDistance = Math.round(120 * density);
        indicatorRadius = 10 * density;
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(3 * density);
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows or ends the refreshing state; does not call onRefresh() (only a pull does). */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        beingDragged = false;
        if (refreshing) {
            refreshStartedAt = System.currentTimeMillis();
            animateOffsetTo(refreshOffset);
        } else {
            animateOffsetTo(0);
        }
        invalidate();
    }

    /** Whether the layout is in the refreshing state. */
    public boolean isRefreshing() {
        return refreshing;
    }

    // ----- layout -----

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) return child;
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hPad = getPaddingLeft() + getPaddingRight();
        int vPad = getPaddingTop() + getPaddingBottom();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View target = getTarget();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // wrap_content: take the child's size within what we are offered
            int cw = 0, ch = 0;
            if (target != null) {
                LayoutParams lp = target.getLayoutParams();
                target.measure(getChildMeasureSpec(widthMeasureSpec, hPad, lp.width),
                        getChildMeasureSpec(heightMeasureSpec, vPad, lp.height));
                cw = target.getMeasuredWidth();
                ch = target.getMeasuredHeight();
            }
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
                width = resolveSize(Math.max(cw + hPad, getSuggestedMinimumWidth()), widthMeasureSpec);
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
                height = resolveSize(Math.max(ch + vPad, getSuggestedMinimumHeight()), heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
        int childW = MeasureSpec.makeMeasureSpec(Math.max(0, width - hPad), MeasureSpec.EXACTLY);
        int childH = MeasureSpec.makeMeasureSpec(Math.max(0, height - vPad), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) child.measure(childW, childH);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = (r - l) - getPaddingRight();
        int bottom = (b - t) - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) child.layout(left, top, right, bottom);
        }
    }

    // ----- touch -----

    private boolean canChildScrollUp() {
        View target = getTarget();
        return target != null && target.canScrollVertically(-1);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // The child asks this while it starts scrolling; at its top a downward pull stays ours,
        // but the request still goes on to our parents (e.g. a ViewPager around us).
        if (disallowIntercept && !canChildScrollUp() && !refreshing) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || getTarget() == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                initialDownY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (activePointerId == INVALID_POINTER) return false;
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) return false;
                startDragIfNeeded(ev.getY(index));
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                activePointerId = INVALID_POINTER;
                break;
            default:
                break;
        }
        return beingDragged;
    }

    private void startDragIfNeeded(float y) {
        if (!beingDragged && y - initialDownY > touchSlop && !canChildScrollUp()) {
            beingDragged = true;
            initialMotionY = initialDownY + touchSlop;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || getTarget() == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                initialDownY = ev.getY();
                beingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) return false;
                float y = ev.getY(index);
                startDragIfNeeded(y);
                if (beingDragged) {
                    float offset = (y - initialMotionY) * DRAG_RATE;
                    setOffset(Math.max(0f, Math.min(offset, maxDragDistance)));
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = ev.getActionIndex();
                // keep the pull where it is, continue with the new finger
                float current = currentOffset();
                activePointerId = ev.getPointerId(index);
                initialMotionY = ev.getY(index) - current / DRAG_RATE;
                initialDownY = initialMotionY - touchSlop;
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                return true;
            case MotionEvent.ACTION_UP: {
                boolean wasDragged = beingDragged;
                beingDragged = false;
                activePointerId = INVALID_POINTER;
                if (wasDragged) finishDrag(currentOffset());
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                activePointerId = INVALID_POINTER;
                animateOffsetTo(0);
                return false;
            default:
                return true;
        }
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int index = ev.getActionIndex();
        if (ev.getPointerId(index) == activePointerId) {
            int newIndex = index == 0 ? 1 : 0;
            if (newIndex < ev.getPointerCount()) {
                float current = currentOffset();
                activePointerId = ev.getPointerId(newIndex);
                initialMotionY = ev.getY(newIndex) - current / DRAG_RATE;
                initialDownY = initialMotionY - touchSlop;
            }
        }
    }

    private void finishDrag(float offset) {
        if (offset >= refreshThreshold) {
            refreshing = true;
            refreshStartedAt = System.currentTimeMillis();
            animateOffsetTo(refreshOffset);
            invalidate();
            if (listener != null) listener.onRefresh();
        } else {
            animateOffsetTo(0);
        }
    }

    // ----- offset of the child and the indicator -----

    private float currentOffset() {
        View target = getTarget();
        return target == null ? 0f : target.getTranslationY();
    }

    private void setOffset(float offset) {
        View target = getTarget();
        if (target == null) return;
        target.animate().cancel();
        target.setTranslationY(offset);
        invalidate();
    }

    private void animateOffsetTo(float offset) {
        View target = getTarget();
        if (target == null) return;
        target.animate().cancel();
        if (target.getTranslationY() == offset) return;
        target.animate().translationY(offset).setDuration(ANIMATION_MS)
                .setUpdateListener(a -> invalidate());
    }

    /**
     * The refresh indicator here is a single arc in a fixed colour drawn straight on the canvas.
     * The library's own PullRefreshLayout instead draws it with a selectable refresh style and
     * settable colours.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float offset = currentOffset();
        if (offset <= 0f && !refreshing) return;
        float cx = getWidth() / 2f;
        float cy = getPaddingTop() + Math.max(offset, indicatorRadius * 2) / 2f;
        indicatorRect.set(cx - indicatorRadius, cy - indicatorRadius, cx + indicatorRadius, cy + indicatorRadius);
        if (refreshing) {
            float start = ((System.currentTimeMillis() - refreshStartedAt) % 1000L) * 0.36f;
            canvas.drawArc(indicatorRect, start, 270f, false, indicatorPaint);
            postInvalidateOnAnimation();
        } else {
            float sweep = Math.min(1f, offset / refreshThreshold) * 300f;
            canvas.drawArc(indicatorRect, -90f, sweep, false, indicatorPaint);
        }
    }
}
