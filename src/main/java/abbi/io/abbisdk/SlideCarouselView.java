/*
 * Page carousel built on ViewPager, with one page per widget of a StyleConfig. Swiping can be
 * turned off, right-to-left layout is done by mirroring the view, and optional dot indicators are
 * added to the parent layout on attach. A page change comes either from a swipe settling in
 * onPageScrolled or from a navigate-button broadcast. Each change reports the page left through
 * onSlideClicked, moves currentPage and lastIndex, adds one to the new page's visit count, and
 * calls dispatchPageState. That writes the page back to the host's pageIndex and reports it
 * through onSlideTransferred. The page shown is restored from host.pageIndex on attach and saved
 * on detach.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SlideCarouselView extends ViewPager implements ActionHandler, EventBroadcaster.Listener, ViewPager.OnPageChangeListener {
    /**
     * Weak, so the carousel does not keep its style config alive; dispatchPageState writes the
     * current page into it while it is still reachable.
     */
    public WeakReference<StyleConfig> hostRef;

    public String layoutDirection;
    public Boolean showTabs;
    public Integer indicatorColor;
    public Boolean touchEnabled;
    public TabLayout tabLayout;
    public Integer currentPage;
    /**
     * Visit count per page, indexed by page position.
     */
    public ArrayList<Integer> visitCounts;
    public CtaListener ctaListener;
    public int startPage;
    /**
     * -1 until the first page change, then the page that was left most recently.
     */
    public Integer lastIndex = -1;
    public SlideCarouselView(Context c, String direction, StyleConfig host, CtaListener ctaListener) {
        super(c);
        this.hostRef = new WeakReference<StyleConfig>(host);
        this.layoutDirection = direction;
        this.touchEnabled = host.enableSwipe;
        int pages = 0;
        List<ElementData> data = host.widgets;
        if (data != null) {
            pages = host.widgets.size();
        }
        // One counter per element (at least one, for page 0), all starting at zero; the list index
        // equals the page position.
        visitCounts = new ArrayList<Integer>();
        // One counter per widget, and at least one so that page 0 has a slot even with no widgets;
        // all start at 0.
        for (int i=0; i < Math.max(pages, 1); i++) {
            visitCounts.add(i, 0);
        }
        this.currentPage = 0;

        EventBroadcaster.instance.register(this, "synotor.sdk.NAVIGATE_BUTTON_PRESSED");
        // Page 0 counts as visited once before the first report.
        visitCounts.set(currentPage,1);
        this.showTabs = host.showIndicators;
        if (host.indicatorColor != null) {
            this.indicatorColor = WindowViewUtils.parseColorWithAlpha(host.indicatorColor.trim(),1);
        } else {
            this.indicatorColor = null;
        }
        // Read before dispatchPageState below, because that call overwrites host.pageIndex with
        // currentPage, which is 0 here.
        this.startPage = host.pageIndex;
        if (ctaListener != null) {
            this.setCtaListener(ctaListener);
        }
        dispatchPageState();
    }


    /**
     * Reports the current page with lastIndex and its visit count. The constructor's call reports
     * page 0, lastIndex -1 and count 1.
     */
    public final void dispatchPageState() {
        if (hostRef.get()!=null) {
            hostRef.get().pageIndex = currentPage;
        }
        if (ctaListener != null) {
            this.ctaListener.onSlideTransferred(currentPage,lastIndex,visitCounts.get(currentPage));
        }

    }

    public String getPromotionId() {
        return "";
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setCurrentItem(startPage);
        if ((layoutDirection != null) && layoutDirection.equals("rtl")) {
            setRotationY(180);
        }
        try {
            if (this.showTabs && this.tabLayout == null) {
                RelativeLayout parentLayout = (RelativeLayout) this.getParent();
                TabLayout tabLayout = new TabLayout(this.getContext());
                tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
                tabLayout.setSelectedTabIndicatorHeight(0);

                RelativeLayout.LayoutParams customParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowViewUtils.dpToPx(18));
                customParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                customParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                parentLayout.addView(tabLayout, customParams);
                tabLayout.setupWithViewPager(this, true);
                if ((this.layoutDirection != null) && this.layoutDirection.equals("rtl")) {
                    tabLayout.setRotationY(180);
                }
                this.setTabLayout(tabLayout);
            }
        } catch (Throwable e) {
            SynoTorLog.error(e.getMessage());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Saves the visible page so the next attach returns to it.
        startPage = getCurrentItem();
        super.onDetachedFromWindow();
    }

    /**
     * Gives every dot an 8dp oval with 4dp margins. The selected dot has full alpha and the others
     * 0.4. Both drawables get the same color filter, so only alpha tells them apart. Child 0 of
     * the TabLayout is read as the strip holding the tab views.
     */
    private void setTabLayoutIndicator(int position) {
        try {
            if (this.showTabs) {
                if (this.tabLayout != null) {
                    ShapeDrawable normalShapeDrawable = new ShapeDrawable(new OvalShape());
                    ShapeDrawable selectedShapeDrawable = new ShapeDrawable(new OvalShape());
                    if (indicatorColor != null) {
                        normalShapeDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                        selectedShapeDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
                    }
                    ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                    for (int z = 0; z < vg.getChildCount(); z++) {
                        View tab = vg.getChildAt(z);
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WindowViewUtils.dpToPx(8), WindowViewUtils.dpToPx(8));
                        p.setMargins(WindowViewUtils.dpToPx(4), WindowViewUtils.dpToPx(4), WindowViewUtils.dpToPx(4), WindowViewUtils.dpToPx(4));
                        tab.setLayoutParams(p);
                        if (position == z) {
                            tab.setAlpha(1.0f);
                            tab.setBackground(selectedShapeDrawable);
                        } else {
                            tab.setAlpha(0.4f);
                            tab.setBackground(normalShapeDrawable);
                        }

                    }
                }
            }
        }catch (Exception e) {
            SynoTorLog.error("Cant draw tab layout indicators");
        }
    }

    /**
     * Called before currentPage changes, so the listener gets the page being left and its visit
     * count.
     */
    public final void notifyPageExit() {
        if (this.ctaListener != null) {
            this.ctaListener.onSlideClicked(currentPage,lastIndex,visitCounts.get(currentPage));
        }
    }

    /**
     * Changes only dot alpha and leaves the drawables set by setTabLayoutIndicator in place.
     */
    public final void highlightTab(int position) {

        try {
            if (this.showTabs) {
                if (this.tabLayout != null) {
                    ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                    for (int z = 0; z < vg.getChildCount(); z++) {
                        View tab = vg.getChildAt(z);
                        if (position == z) {
                            tab.setAlpha(1.0f);
                        } else {
                            tab.setAlpha(0.4f);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SynoTorLog.error("Cant update tab layout indicators");
        }
    }

    /**
     * The exit report and the lastIndex update happen at once, but the page move is posted to the
     * main thread. "Previous" in the Slide extra goes back one page; any other value goes forward.
     * currentPage is read back from getCurrentItem, not taken from newSlide, so it holds whatever
     * index the pager accepted. If the bundle has no Slide string, the exception is caught and the
     * page does not move.
     */
    @Override
    public void onBroadcastEvent2(String event, final Bundle bundle) {
        try {
            if (event.equals("synotor.sdk.NAVIGATE_BUTTON_PRESSED") ) {
                notifyPageExit();
                lastIndex = currentPage;
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int newSlide = getCurrentItem() + 1;
                            if (bundle.getString("Slide").equals("Previous")) {
                                newSlide = getCurrentItem() - 1;
                            }
                            setCurrentItem(newSlide);
                            currentPage = getCurrentItem();
                            highlightTab(currentPage);
                            visitCounts.set(currentPage,visitCounts.get(currentPage) + 1);
                            dispatchPageState();
                        } catch (Exception e) {
                            SynoTorLog.error(e.getMessage());
                        }
                    }
                };
                mainHandler.post(myRunnable);


            }
        } catch (Exception e) {
            SynoTorLog.error(e.getMessage());
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent v) {
        // With swiping disabled, both this and onTouchEvent return false, so drags never reach the
        // pager; the navigate broadcast can still change pages.
        if (this.touchEnabled) {
            return super.onInterceptTouchEvent(v);
        } else {
            return false;
        }
    }

    @Override
    public String getCta(){
        return "";
    }



    @Override
    public long getCtaId() {
        return 0;
    }

    /**
     * A move counts only when the scroll rests exactly on a position other than currentPage, with
     * an offset of 0. Example: a swipe from page 0 settles at position 1. Dot 1 is highlighted,
     * page 0's exit is reported, lastIndex becomes 0 and currentPage 1, visitCounts[1] goes from 0
     * to 1, and page 1 is dispatched.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        try {
            if (position != currentPage) {
                if (positionOffset == 0) {
                    highlightTab(position);
                    notifyPageExit();
                    lastIndex = currentPage;
                    currentPage = position;
                    visitCounts.set(currentPage, visitCounts.get(currentPage) + 1);
                    dispatchPageState();
                }
            }
        } catch (Exception e) {
            SynoTorLog.logException(e);

        }
    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.touchEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    public void setCtaListener(CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }


    /**
     * Styles the dots as soon as the indicator is attached, with the first dot selected.
     */
    public void setTabLayout(TabLayout tabLayout) {
        this.tabLayout =  tabLayout;
        setTabLayoutIndicator(0);
    }
}
