/*
 * A swipeable pager whose first page is a content view and whose later pages are action views,
 * over a translucent black background that shifts as the user swipes. The private adapter holds
 * both views and maps page 0 to the content view and page i to action view i-1. The pager's public
 * methods forward to the adapter and add one to action indices. Each scroll callback stores the
 * position and offset, then updateTransparency blends the alphas of the two pages being crossed.
 * Content or action changes call notifyDataSetChanged, and because the adapter reports every page
 * as POSITION_NONE, all pages are rebuilt.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActionViewPager extends ViewPager {

    /**
     * Page index and fraction toward the next page, as last reported by onPageScrolled; together
     * they set the background alpha.
     */
    private int pagePosition;
    private float pageOffset;
    /**
     * Background alpha bounds on the 0-255 scale: alpha1 applies to the content page and missing
     * pages, and alpha2 is reached by an action view with weight 1.
     */
    private int alpha1 = 30;
    private int alpha2 = 140;

    public ActionViewPager(final Context context) {
        super(context);
        init();
    }

    public ActionViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Keeps up to ten pages on each side attached, so action views are not torn down and
        // rebuilt while swiping.
        setOffscreenPageLimit(10);
        setAdapter(new ActionPagerAdapter(this));
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        // 20dp page gap in pixels, for example 40px at density 2.
        int dp20 = (int) (20 * getResources().getDisplayMetrics().density);
        setPageMargin(dp20);

        pagePosition = 0;
        pageOffset = 0;
        // Sets the starting background from page 0 before any scroll callback has arrived.
        updateTransparency();
    }

    /**
     * Blends linearly from the current page's alpha toward the next page's by the scroll offset;
     * with 30 and 85 at offset 0.4 the result is 30 + 55*0.4 = 52.
     */
    public void updateTransparency() {
        int pageAlpha = getAlphaForView(pagePosition);
        int nextPageAlpha = getAlphaForView(pagePosition + 1);
        int alpha = (int) (pageAlpha + (nextPageAlpha - pageAlpha) * pageOffset);
        setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }

    /**
     * Places a page between alpha1 and alpha2 by the action view's weight, so 30, 140 and weight
     * 0.5 give 85. The content page, and positions past the last action view (where getPageAt
     * returns null), fall back to alpha1.
     */
    private int getAlphaForView(int pagePosition) {
        int alpha;
        View view = getPagerAdapter().getPageAt(pagePosition);
        if (view instanceof ActionView) {
            float viewWeight = ((ActionView) view).getAlphaOffset();
            alpha = (int) (alpha1 + (alpha2 - alpha1) * viewWeight);
        } else {
            alpha = alpha1;
        }
        return alpha;
    }

    @Override
    protected void onPageScrolled(final int position, final float offset, final int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        pageOffset = offset;
        pagePosition = position;
        updateTransparency();
    }

    /**
     * Matches by identity, so only the exact instance held in the adapter's list is scrolled to
     * and clicked; a view that is not in the list does nothing.
     */
    public void clickActionView(final ActionView actionView) {
        for (int i = 0; i < getPagerAdapter().getActionViews().size(); i++) {
            if (getPagerAdapter().getActionViews().get(i) == actionView) {
                showActionView(i);
                actionView.click();
            }
        }
    }

    public void showActionView(final ActionView actionView) {
        for (int i = 0; i < getPagerAdapter().getActionViews().size(); i++) {
            if (getPagerAdapter().getActionViews().get(i) == actionView) {
                showActionView(i);
            }
        }
    }

    /**
     * Action index 0 is page 1 because page 0 is always the content view.
     */
    public void showActionView(final int index) {
        setCurrentItem(index + 1);
    }

    public void showContentView() {
        setCurrentItem(0);
    }

    public void setActionViews(final ActionView... views) {
        setActionViews(Arrays.asList(views));
    }

    /**
     * Gives each view a reference to this pager before the adapter stores the list and rebuilds
     * its pages.
     */
    public void setActionViews(final List<? extends ActionView> views) {
        for (final View view : views) {
            if (view instanceof ActionView) {
                ((ActionView) view).setActionViewPager(this);
            }
        }
        getPagerAdapter().setActionViews(views);
    }

    /**
     * Takes fractions from 0 to 1 and scales them to 0-255, so 0.5 becomes 127; the new bounds
     * only show at the next updateTransparency call.
     */
    public void setBackgroundAlpha(final float alpha1, final float alpha2) {
        this.alpha1 = (int) (alpha1 * 0xFF);
        this.alpha2 = (int) (alpha2 * 0xFF);
    }

    public void setContentView(final View view) {
        getPagerAdapter().setContentView(view);
    }

    public View getContentView() {
        return getPagerAdapter().getContentView();
    }

    public List<? extends ActionView> getActionViews() {
        return getPagerAdapter().getActionViews();
    }

    private ActionPagerAdapter getPagerAdapter() {
        return (ActionPagerAdapter) getAdapter();
    }

    private static class ActionPagerAdapter extends PagerAdapter {

        private View contentView;
        private final Context context;
        private final ViewPager pager;
        private List<? extends ActionView> actionViews;

        public ActionPagerAdapter(final ViewPager pager) {
            this.pager = pager;
            this.context = pager.getContext();
            contentView = new View(context);
            actionViews = new ArrayList<ActionView>();
        }

        /**
         * Setting the same view again skips the rebuild.
         */
        public void setContentView(final View view) {
            if (view != contentView) {
                contentView = view;
                notifyDataSetChanged();
            }
        }

        public View getContentView() {
            return contentView;
        }

        public List<? extends ActionView> getActionViews() {
            return actionViews;
        }

        public void setActionViews(final List<? extends ActionView> actionViews) {
            this.actionViews = actionViews;
            notifyDataSetChanged();
        }

        /**
         * Returns null past the last action view instead of throwing; getAlphaForView relies on
         * this when the last page has no next page.
         */
        public View getPageAt(final int position) {
            View result;
            if (position == 0) {
                result = contentView;
            } else {
                int index = position - 1;
                if (index >= actionViews.size()) {
                    result = null;
                } else {
                    result = actionViews.get(index);
                }
            }
            return result;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return "";
        }

        @Override
        public void startUpdate(final ViewGroup container) {
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            super.setPrimaryItem(container, position, object);
        }

        /**
         * The page object is the view itself, which isViewFromObject matches with equals and
         * destroyItem removes.
         */
        @Override
        public Object instantiateItem(final ViewGroup collection, final int position) {
            View view;
            if (position == 0) {
                collection.addView(contentView, 0);
                view = contentView;
            } else {
                view = actionViews.get(position - 1);
                collection.addView(view, 0);
            }

            return view;
        }

        @Override
        public void destroyItem(final ViewGroup collection, final int position, final Object view) {
            collection.removeView((View) view);
        }

        @Override
        public void finishUpdate(final ViewGroup container) {
        }

        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getCount() {
            return actionViews.size() + 1;
        }

        /**
         * POSITION_NONE makes each notifyDataSetChanged remove and re-instantiate every page, so
         * replaced content or action views appear.
         */
        @Override
        public int getItemPosition(final Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view.equals(object);
        }

    }
}
