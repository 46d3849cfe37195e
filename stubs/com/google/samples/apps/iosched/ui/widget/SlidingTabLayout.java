/*
 * Working replacement for com.google.samples.apps.iosched.ui.widget.SlidingTabLayout (the tab
 * strip class copied from Google's iosched / SlidingTabsBasic samples; not a served package).
 * Written from JalsaVan's call sites only (SS3GamesUpdatedActivity with ViewPagerAdapter):
 * setDistributeEvenly(boolean), setCustomTabColorizer(TabColorizer), setViewPager(ViewPager),
 * and updateText(CharSequence[]), which the sample lacks.
 *
 * A HorizontalScrollView with one TextView tab per page of the ViewPager (titles from the
 * adapter's getPageTitle). Tapping a tab selects its page; page changes move an indicator line
 * under the selected tab, drawn in the colorizer's indicator colour, with dividers between tabs
 * in its divider colour. updateText replaces the tab texts; they may hold HTML such as
 * <font color="#FF0000">3</font>, rendered with android.text.Html.fromHtml.
 */
package com.google.samples.apps.iosched.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Shows one bold TextView tab per adapter page and keeps it in step with the ViewPager:
 * PageListener passes each scroll position to TabStrip, which slides and colour-blends the
 * indicator between neighbouring tabs. Unlike the sample, updateText can replace the titles later
 * with HTML-rendered text.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the colours of the indicator under tab {@code position} and of the divider after it. */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    private final int titleOffset;
    private final TabStrip tabStrip;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private final PageListener pageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** When true every tab gets the same share of the width (and nothing scrolls). */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setColorizer(tabColorizer);
    }

    /** Builds one tab per page of the pager's adapter and follows the pager from now on. */
    public void setViewPager(ViewPager viewPager) {
        // The listener is added rather than set, unlike the sample, so other listeners on the
        // pager keep working; the old pager's listener is removed first.
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(pageListener);
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager == null) return;
        viewPager.addOnPageChangeListener(pageListener);
        populateTabStrip();
    }

    /** Replaces the tab texts, one per tab in order (HTML allowed); extra or missing entries are ignored. */
    public void updateText(CharSequence[] titles) {
        if (titles == null) return;
        int n = Math.min(titles.length, tabStrip.getChildCount());
        for (int i = 0; i < n; i++) {
            View tab = tabStrip.getChildAt(i);
            if (tab instanceof TextView) ((TextView) tab).setText(fromHtml(titles[i]));
        }
    }

    @SuppressWarnings("deprecation")
    private static CharSequence fromHtml(CharSequence text) {
        if (text == null) return "";
        if (Build.VERSION.SDK_INT >= 24) return Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(text.toString());
    }

    /**
     * Unlike the sample's default tab, no selectable-item background and no all-caps are set, so
     * titles keep their case and show no pressed state.
     */
    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setSingleLine(true);
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            if (distributeEvenly) {
                tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            } else {
                tabStrip.addView(tab, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) viewPager.setCurrentItem(position);
                }
            });
        }
        int current = viewPager.getCurrentItem();
        tabStrip.onPageChanged(current, 0f);
        markSelected(current);
    }

    private void markSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) scrollToTab(viewPager.getCurrentItem(), 0);
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) return;
        View selectedChild = tabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) targetScrollX -= titleOffset;
        scrollTo(targetScrollX, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= tabStrip.getChildCount()) return;
            tabStrip.onPageChanged(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        /**
         * The sample only records the state here; this one also snaps the indicator and the scroll
         * to the current page once the pager is idle.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null) {
                int current = viewPager.getCurrentItem();
                tabStrip.onPageChanged(current, 0f);
                scrollToTab(current, 0);
            }
        }

        /**
         * The sample moves the indicator here only when the pager is idle; this one moves it at
         * once and scrolls the strip only when idle.
         */
        @Override
        public void onPageSelected(int position) {
            // While the pager settles, onPageScrolled keeps moving the indicator from here.
            tabStrip.onPageChanged(position, 0f);
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) scrollToTab(position, 0);
            markSelected(position);
        }
    }

    /** The row of tabs; draws the bottom line, the dividers and the selected-tab indicator. */
    private static class TabStrip extends LinearLayout {
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
        /**
         * Fixed black at low alpha, like the bottom border below, where the sample tints its
         * default divider and bottom border from the theme's foreground colour.
         */
        private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;
        private static final int INDICATOR_THICKNESS_DIPS = 3;
        private static final int BOTTOM_BORDER_THICKNESS_DIPS = 1;
        private static final int DIVIDER_THICKNESS_DIPS = 1;
        private static final float DIVIDER_HEIGHT = 0.5f;

        private final int indicatorThickness;
        private final int bottomBorderThickness;
        private final Paint indicatorPaint = new Paint();
        private final Paint bottomBorderPaint = new Paint();
        private final Paint dividerPaint = new Paint();

        private TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            float density = getResources().getDisplayMetrics().density;
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
            bottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
            dividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DIPS * density));
            bottomBorderPaint.setColor(0x26000000);
        }

        void setColorizer(TabColorizer colorizer) {
            this.colorizer = colorizer;
            invalidate();
        }

        int indicatorColor(int position) {
            return colorizer != null ? colorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        int dividerColor(int position) {
            return colorizer != null ? colorizer.getDividerColor(position) : DEFAULT_DIVIDER_COLOR;
        }

        void onPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            int childCount = getChildCount();
            if (childCount > 0 && selectedPosition < childCount) {
                View selectedTitle = getChildAt(selectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = indicatorColor(selectedPosition);
                if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                    int nextColor = indicatorColor(selectedPosition + 1);
                    if (color != nextColor) color = blendColors(nextColor, color, selectionOffset);
                    View nextTitle = getChildAt(selectedPosition + 1);
                    left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
                }
                indicatorPaint.setColor(color);
                canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
            }
            canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

            int separatorTop = (int) ((height - height * DIVIDER_HEIGHT) / 2);
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                dividerPaint.setColor(dividerColor(i));
                canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + height * DIVIDER_HEIGHT,
                        dividerPaint);
            }
        }

        /** Mixes color1 (weight ratio) with color2 (weight 1 - ratio). */
        private static int blendColors(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            float r = Color.red(color1) * ratio + Color.red(color2) * inverse;
            float g = Color.green(color1) * ratio + Color.green(color2) * inverse;
            float b = Color.blue(color1) * ratio + Color.blue(color2) * inverse;
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}
