/*
 * Displays a promotion's steps as a scrollable grid of cells and turns taps on those cells into
 * step selection callbacks. The constructor calls setupPromotion, which builds a
 * DecisionTreeLayout and an ElementGridAdapter from the promotion. setupRecycler then rebuilds the
 * RecyclerView inside contentLayout, either on its own or wrapped in a SwipeRefreshLayout, and
 * runs again after the first layout change seen through onLayoutReady. onPointSelected maps a grid
 * point to a StepElement and decides whether to report a repeat selection to the listener or a new
 * one through onCellEvent. It then rebinds only the changed adapter positions. Subclasses supply
 * getLayoutMode and onCellEvent.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.sideViews.graph.WMFixedGridLayoutManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;

public abstract class PromotionView2 extends BaseView implements StepBadgeView.OnPointClickListener {
    public PromotionListener listener;
    public WMPromotionObject mPromotion;
    public DecisionTreeLayout mGrid;
    public ElementGridAdapter mAdapter;
    public StepElement selectedCell;
    public RecyclerView recyclerView;
    /**
     * Passed to the adapter; in onPointSelected it also decides whether tapping a selected step of
     * certain types again clears that step instead of reopening it.
     */
    public boolean interactive;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Running vertical scroll position in pixels: setupRecycler sets its start value, each scroll
     * adds its dy, and the result is compared with a threshold to report visibility.
     */
    public int scrollOffset;
    /**
     * Time and position of the last ACTION_DOWN on the grid, used on ACTION_UP to tell a short tap
     * from a drag.
     */
    public long touchDownTime;
    public Point touchDownPoint;

    public PromotionView2(Context context, WMPromotionObject promotion, PromotionListener listener, boolean interactive) {
        super(context, listener);
        this.listener = listener;
        this.interactive = interactive;
        // titleView comes from the base view; when it is absent the name is not shown.
        if (titleView != null) {
            // Set promotion name
            titleView.setText(promotion.mName);
        }

        // preload images
        ImageCache.getInstance().loadImage(BubbleAssetKeys.splitOutlinedPath, null);
        // Each load passes no target, so these calls display nothing here.
        ImageCache.getInstance().loadImage(BubbleAssetKeys.wtAutoStepPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.wtCapturePendingStepPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.wtExtraStepPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.wtPopupStepPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.wtRecaptureStepPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.wtWaitforStepPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.wtStepPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.wtWdataStepPath, null);
        ImageCache.getInstance().loadImage(BubbleAssetKeys.gotoStepPath, null);

        // The grid built here is rebuilt by setupRecycler after the first layout change, once
        // contentLayout has its size.
        setupPromotion(context, promotion);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupPromotion(Context context, WMPromotionObject promotion) {
        try {
            mPromotion = promotion;
            // The promotion must be a WMPromotion; any other type throws ClassCastException,
            // which is logged, and mGrid and mAdapter keep their earlier values.
            WMPromotion steps = (WMPromotion) promotion;
            // The last argument is true when the promotion has no events data. The same emptiness
            // check decides whether setupRecycler wraps the grid in a SwipeRefreshLayout.
            mGrid = new DecisionTreeLayout(steps.stepsById, steps.initialStepId, getLayoutMode(), steps.mPromotionEventsData.isEmpty());
            // The current step is marked as selected before the adapter first binds any cells.
            mGrid.setSelectedId(steps.currentStepId);
            // The adapter reads mGrid and gets this view as the receiver of its point taps.
            mAdapter = new ElementGridAdapter(context, mGrid, this, interactive);

            // Rebuilds the RecyclerView with the new grid and adapter, first clearing whatever
            // contentLayout held.
            setupRecycler(context);
        } catch (Exception e){
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Does nothing without contentLayout. The label is always added, but an image is loaded only
     * for recognised non-zero mCls values. For value 2 the label is hidden, and for value 1 a step
     * counter is placed below the image.
     */
    public final void addConnectedHeader(Context context, WMPromotionObject connectedTo) {
        if (contentLayout != null) {
            ImageView headerImage = new ImageView(context);
            // The id lets the step counter label be positioned BELOW this image.
            headerImage.setId(nextViewId++);

            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    WindowViewUtils.dpToPx(160),
                    WindowViewUtils.dpToPx(160));
            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            imageParams.topMargin = WindowViewUtils.dpToPx(100);
            // Index 0 keeps the image under a step grid that setupPromotion has already added.
            contentLayout.addView(headerImage, 0, imageParams);

            TextView connectedLabel = new TextView(context);
            connectedLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            connectedLabel.setTextColor(Color.parseColor("#01b768"));
            connectedLabel.setTextSize(14.f);
            connectedLabel.setText(String.format("CONNECTED CAMPAIGN:\n%s", connectedTo.mName));
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            titleParams.topMargin = WindowViewUtils.dpToPx(6);
            contentLayout.addView(connectedLabel, titleParams);

            // An mCls of 0 leaves just the label and an empty image view.
            int cls = connectedTo.mCls;
            if (cls != 0) {
                String headerImagePath;

                // mCls holds the type ordinal plus one, 0 when unset
                switch (cls - 1) {
                    case 5:
                    case 7:
                        headerImagePath = BubbleAssetKeys.connectedSurveyBgPath;
                        break;
                    case 2:
                        loadImage(BubbleAssetKeys.connectedSwtBgPath, headerImage);
                        // hide the campaign name for SWT
                        connectedLabel.setVisibility(GONE);
                        // Returning here skips the shared loadImage call after the switch, so the
                        // image is not loaded twice.
                        return;
                    case 0:
                        headerImagePath = BubbleAssetKeys.connectedShoutoutBgPath;
                        break;
                    case 6:
                        headerImagePath = BubbleAssetKeys.connectedLauncherBgPath;
                        break;
                    case 1:
                        // This class value must come with a WMPromotion, since the cast is not
                        // checked.
                        WMPromotion steps = (WMPromotion) connectedTo;

                        loadImage(BubbleAssetKeys.connectedWtBgPath, headerImage);

                        TextView stepCounterLabel = new TextView(context);
                        // currentStepId is shown one-based: with currentStepId 2 and 5 steps the
                        // label reads STEP 3 of 5.
                        stepCounterLabel.setText(String.format("STEP %d of %d", steps.currentStepId + 1, steps.getStepCount()));
                        stepCounterLabel.setTextColor(Color.parseColor("#202225"));
                        stepCounterLabel.setTextSize(15.f);
                        stepCounterLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                        RelativeLayout.LayoutParams stepLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, WindowViewUtils.dpToPx(24));
                        stepLabelParams.addRule(RelativeLayout.BELOW, headerImage.getId());
                        stepLabelParams.topMargin = WindowViewUtils.dpToPx(24);
                        contentLayout.addView(stepCounterLabel, stepLabelParams);
                        return;
                    default:
                        // Unrecognised values keep the label and leave the image empty.
                        return;
                }

                loadImage(headerImagePath, headerImage);
            }
        }
    }

    /**
     * Rebuilds the grid view from scratch on each call. It clears contentLayout, creates a
     * RecyclerView bound to mAdapter with the grid's column count, and adds it, or its
     * SwipeRefreshLayout wrapper, pulled up by the header height. Any exception is logged and
     * leaves whatever was added so far.
     */
    public final void setupRecycler(Context context) {
        try {
            // Clearing first stops repeated calls, from setupPromotion and from the layout
            // listener, from stacking several grids.
            clearViews();

        if (mPromotion == null) {
            return;
        }
        WMFixedGridLayoutManager gridLayoutManager = new WMFixedGridLayoutManager();

        if (mGrid != null) {
            // The manager takes the grid's column count, so its rows match the cells array.
            gridLayoutManager.columns = mGrid.columns;
            gridLayoutManager.requestLayout();
        }

        recyclerView = new RecyclerView(context);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);
        recyclerView.setLayoutManager(gridLayoutManager);
        // This is the only decoration added, which lets setConnectedPromotion read it back at
        // index 0.
        recyclerView.addItemDecoration(new ConnectorLineDecoration(mPromotion != null ? mPromotion.mCampaignRevisionId : ""));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Set initial scroll Y offset
            scrollOffset = WindowViewUtils.dpToPx(getLayoutMode() == 0 ? 40 : 0);

            // These params are used as they are only outside layout mode 0. In mode 0 they first
            // hold the RecyclerView inside the wrapper and are then replaced.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);


            // rv is the view that goes into contentLayout: the RecyclerView itself, or the
            // SwipeRefreshLayout holding it once that wrapper is built.
            View rv = recyclerView;
            int headerHeight;
            // Only show the option for remote revision information if there is information to show
            if (getLayoutMode() == 0) {
                boolean showRevision = !mPromotion.mPromotionEventsData.isEmpty();
                if (showRevision) {
                    try {
                        refreshLayout = new SwipeRefreshLayout(context);
                        refreshLayout.addView(recyclerView, layoutParams);
                        try {
                            // Reads the private mCircleView field by reflection and makes it
                            // transparent, so pulling down shows no spinner. If the field is
                            // missing, the error is logged and the indicator keeps its look.
                            Class<?> refreshLayoutClass = refreshLayout.getClass();
                            Field circleViewField = refreshLayoutClass.getDeclaredField("mCircleView");
                            circleViewField.setAccessible(true);
                            ImageView circleView = (ImageView) circleViewField.get(refreshLayout);
                            circleView.setAlpha(0.0f);
                        } catch (Exception e) {
                            SynoTorLog.error(e.getMessage());
                        }
                        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                // Re-checked because clearViews can set refreshLayout to null
                                // before this callback runs.
                                if (refreshLayout != null) {
                                    try {
                                        // The animation sets a -30 dp top margin on the wrapper.
                                        // The layout is then stopped and disabled, so the pull
                                        // works once per built grid.
                                        RefreshAnimation animation = new RefreshAnimation(PromotionView2.this);
                                        animation.setDuration(200);
                                        refreshLayout.setAnimation(animation);
                                        refreshLayout.setRefreshing(false);
                                        refreshLayout.setEnabled(false);
                                    } catch (Exception e){
                                        SynoTorLog.error(e.getMessage());
                                    }
                                }
                            }
                        });
                        rv = refreshLayout;
                    } catch (Throwable e) {
                        SynoTorLog.error("failed to show revision id " + e.getMessage());
                    }
                }
                // Fresh params are needed because the earlier object now belongs to the
                // RecyclerView inside the wrapper.
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                headerHeight = WindowViewUtils.dpToPx(70);

            } else {
                headerHeight = WindowViewUtils.dpToPx(108);
            }


            // The negative top margin pulls the grid up under the header, by 70 dp in mode 0 and
            // by 108 dp otherwise.
            layoutParams.topMargin = -headerHeight;
            if (contentLayout != null) contentLayout.addView(rv, layoutParams);

            if (recyclerView != null && mGrid != null) {
                Point screenSize = WindowViewUtils.getScreenSize();
                // Each column gets 152 dp. If dpToPx turns 1 dp into 3 px on a 1080 px wide
                // screen, 2 columns need 912 px, under 928.8, so each side gets (928 - 912) / 2 =
                // 8 px. With 3 columns, 1368 px exceeds the limit and the padding falls back to 15
                // dp.
                int idealSize = WindowViewUtils.dpToPx(mGrid.columns * 152);
                float maxScreenWidth = screenSize.x * 0.86f;

                // Center the grid when it is narrower than the available width
                int padding;
                if (idealSize < maxScreenWidth) {
                    padding = ((int) maxScreenWidth - idealSize) / 2;
                } else {
                    padding = WindowViewUtils.dpToPx(15);
                }
                recyclerView.setPadding(padding, 0, padding, 0);
            }

            // Setup a touch listener for clearing selection when tapping on empty area
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownTime = System.currentTimeMillis();
                        touchDownPoint = new Point((int) event.getX(), (int) event.getY());
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A tap counts only when down and up are under 500 ms apart and moved less
                        // than 100 px on each axis. A null point then clears the selection.
                        long deltaMs = System.currentTimeMillis() - touchDownTime;
                        final int THRESHOLD = 100;

                        // Only pass event if user touch down/up within range and short time
                        if (deltaMs < 500 &&
                                touchDownPoint != null && Math.abs((int) event.getX() - touchDownPoint.x) < THRESHOLD &&
                                Math.abs((int) event.getY() - touchDownPoint.y) < THRESHOLD) {
                            onPointSelected(null);
                        }
                    }
                    return false;
                }
            });


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // update the new Y axis delta to find relative position
                scrollOffset += dy;
                // Calculate the desired offset
                int desiredOffset = WindowViewUtils.dpToPx(getLayoutMode() == 0 ? 80 : 0);
                // Visibility turns true once scrollOffset passes 80 dp in mode 0, or 0 in other
                // modes. For example, in mode 0 scrolling down 50 dp from the starting 40 dp
                // reaches 90 dp and reports true.
                onVisibilityChanged(scrollOffset > desiredOffset);
            }
        });
        } catch (Exception e){
            SynoTorLog.error(e.getMessage());
        }
    }

    /**
     * Does nothing for null. Otherwise it clears the grid. For mCls 2 it rebuilds the grid from
     * the connected promotion and adds its header and title; for other non-zero values it adds
     * only the header; for 0 the content stays empty.
     */
    public void setConnectedPromotion(WMPromotionObject connectedTo) {
        if (connectedTo == null) {
            return;
        }
        clearViews();

        int cls = connectedTo.mCls;
        if (cls != 0) {
            switch (cls - 1) {
                case 2: // setup the layout as the connected promotion
                    // setupPromotion calls setupRecycler, which clears contentLayout, so the
                    // header must be added after it.
                    setupPromotion(getContext(), connectedTo);
                    addConnectedHeader(getContext(), connectedTo);

                    if (recyclerView != null && recyclerView.getItemDecorationCount() > 0) {
                        // Index 0 is the ConnectorLineDecoration that setupRecycler adds.
                        ConnectorLineDecoration decoration = (ConnectorLineDecoration) recyclerView.getItemDecorationAt(0);
                        String title = connectedTo.mName;
                        TextPaint paint = new TextPaint();
                        paint.setAntiAlias(true);
                        paint.setTextSize(WindowViewUtils.dpToPx(14));
                        paint.setColor(Color.parseColor("#01b768"));
                        // The layout width is the measured text width, so the title is laid out at
                        // its natural width.
                        int titleWidth = (int) paint.measureText(title);
                        decoration.titleLayout = new StaticLayout(title, paint, titleWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        recyclerView.setBackgroundColor(Color.TRANSPARENT);
                    }

                    break;
                default:
                    addConnectedHeader(getContext(), connectedTo);
                    break;
            }
        }
    }


    /**
     * Uses notifyDataSetChanged instead of the changed positions that updateSelection returns, so
     * every cell rebinds. selectedCell is reset even without a grid.
     */
    @Override
    public void clearSelection() {
        super.clearSelection();
        if (mGrid != null && mAdapter != null) {
            mGrid.updateSelection((Point) null);
            mAdapter.notifyDataSetChanged();
        }
        selectedCell = null;

    }

    // We load each image to another image target.
    public final void loadImage(String path, ImageView view) {
        // ImageCache hands the loaded bitmap to the target, which sets it on the view.
        BitmapTarget target = new BitmapTarget(view);
        ImageCache.getInstance().loadImage(path, target);
    }

    public interface PromotionListener extends BaseView.MenuListener {
        void onStepSelected(Integer step);
        void onStepCleared(Integer step);
    }

    /**
     * In layout mode 0 the grid gets the revision pull-down, a 40 dp starting scroll offset, a 70
     * dp header pull-up and an 80 dp visibility threshold. Other values use no pull-down, 0, 108
     * and 0.
     */
    public abstract int getLayoutMode();

    /**
     * The listener removes itself on the first layout change, so this path rebuilds the grid only
     * once.
     */
    @Override
    public void onLayoutReady() {
        super.onLayoutReady();

        if (contentLayout != null) {
            // Build the grid once the container has been laid out
            contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (contentLayout != null) {
                        contentLayout.removeOnLayoutChangeListener(this);
                    }
                    setupRecycler(getContext());
                }
            });
        }
    }

    @Override
    public void onPointSelected(Point point) {
        if (mGrid != null) {

            StepElement selection = null;
            BaseModel[][] cells = mGrid.cells;
            // Points outside the grid or on non-step cells give no selection. cells is indexed
            // [x][y], column first.
            if (cells != null && point != null &&
                    point.x < mGrid.columns && point.y < mGrid.rows &&
                    cells[point.x][point.y] instanceof StepElement) {

                selection = (StepElement) cells[point.x][point.y];
            }

            // A selection that isn't repeatable clears the selection
            if (selection != null && !selection.isEnabled) {
                selection = null;
                point = null;
            }

            if (selection != null) {
                // Tapping the already selected cell again goes to the listener instead of
                // onCellEvent.
                if (selection == selectedCell) {
                    // Repeat selected step
                    if (listener != null) {
                        if (selectedCell.isVisible) {
                            // The value in width decides the outcome. With interactive set, 6, 0
                            // and 1 hide the menu and clear the step; any other value shows the
                            // menu and selects the step again.
                            int task = selectedCell.width;
                            boolean isMenuItem = task == 6 ||
                                    task == 0 ||
                                    task == 1;
                            if (isMenuItem && interactive) {
                                setMenuVisible(false);
                                // we clear the selected step
                                listener.onStepCleared(selectedCell.priority);
                            } else {
                                setMenuVisible(true);
                                // we want to reopen the selected step - select it
                                listener.onStepSelected(selectedCell.priority);
                            }
                        } else {
                            // A step that is not visible is always reopened, whatever its width
                            // value.
                            setMenuVisible(true);
                            // we want to reopen the selected step - select it
                            listener.onStepSelected(selectedCell.priority);
                        }
                    }
                } else {
                    // Callback for new cell selection
                    onCellEvent(selection.maxDisplays, selection.name);
                }
            } else {
                // An empty tap reports -1 and no name.
                onCellEvent(-1, null);
            }

            // Stored after the comparison above, so the next tap on the same cell counts as a
            // repeat.
            selectedCell = selection;

            // Only the adapter positions that updateSelection reports as changed are rebound.
            HashSet<Integer> changed = mGrid.updateSelection(point);

            if (mAdapter != null) {
                for (Integer position : changed) {
                    mAdapter.notifyItemRangeChanged(position, 1);
                }
            }
        }
    }

    public abstract void onCellEvent(int maxDisplays, String name);

    /**
     * Posts to the main looper, so the grid and adapter change on the main thread. The cell is
     * selected by id and all cells rebind before the scroll.
     */
    public void scrollToCell(final Integer cellId) {
        if (cellId == null) {
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mGrid != null && mAdapter != null) {
                        mGrid.setSelectedId(cellId);
                        mAdapter.notifyDataSetChanged();
                        HashMap<Integer, Point> positions = mGrid.positions;
                        Point cellPoint;
                        if (positions != null) {
                            cellPoint = positions.get(cellId);
                        } else {
                            cellPoint = null;
                        }

                        if (cellPoint != null) {
                            if (recyclerView != null && mGrid != null) {
                                // Positions run row by row: a cell at x 1, y 2 in a 3-column grid
                                // is at 2 * 3 + 1 = 7.
                                int adapterPosition = cellPoint.y * mGrid.columns + cellPoint.x;
                                recyclerView.smoothScrollToPosition(adapterPosition);
                            }
                        }
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Nulling the view fields makes callbacks that check them, such as onRefresh, do nothing for a
     * discarded grid.
     */
    public final void clearViews() {
        if (contentLayout != null && contentLayout.getChildCount() > 0) {
            contentLayout.removeAllViews();
        }
        recyclerView = null;
        refreshLayout = null;
    }

}
