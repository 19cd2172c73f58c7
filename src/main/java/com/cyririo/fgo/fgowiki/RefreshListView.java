/*
 * Adds pull-to-refresh and pull-to-load-more to a list by inflating its own header and footer rows
 * and hiding them with negative padding equal to their measured heights. onTouchEvent moves one
 * shared state value through pull, release and busy stages. It stretches the header's top padding
 * or the footer's bottom padding with the finger, swaps the arrow, spinner and end text, and calls
 * the listener when a pull is released past its edge; completeRefresh must follow to hide the row
 * again. Each move also forwards the raw finger delta to a nested scrolling parent through
 * NestedScrollingChildHelper. onScroll keeps the visible item range and a flag for whether the
 * rows overflow the screen, which the touch code and the listener's scroll callbacks use.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener, NestedScrollingChild {
    private View headerView;
    private int headerViewHeight;
    private ImageView refreshArrow;
    private ProgressBar refreshSpiner;

    private View footerView;
    private int footerViewHeight;
    private ImageView loadmoreArrow;
    private ProgressBar loadmoreSpiner;
    private TextView loadmoreText;

    private RotateAnimation upAnimation;
    private RotateAnimation downAnimation;

    /**
     * Header and footer states share currentState, so only one of them can be active; the six
     * values must stay distinct.
     */
    private final int PULL_REFRESH = 0;
    private final int RELEASE_REFRESH = 1;
    private final int REFRESHING = 2;
    private final int PULL_LOADMORE = 3;
    private final int RELEASE_LOADMORE = 4;
    private final int LOADINGMORE = 5;

    // 列表已全部加载完，不再载入更多项目
    private boolean isFinished = false;
    // 列表有没有足够的项目
    private boolean hasMoreChild = false;

    private OnRefreshListener listener;

    /**
     * downY and upY hold the finger Y where the list first hit its top or bottom edge, and scrollY
     * holds the previous raw screen Y for nested-scroll deltas; all are 0 until set and are reset
     * on ACTION_DOWN and ACTION_UP.
     */
    private int downY;
    private int scrollY;
    private int upY;

    /**
     * Adapter positions of the first and last content rows in view, clamped in onScroll to exclude
     * header and footer rows, and passed to onScrolled.
     */
    private int firstIndex;
    private int lastIndex;

    private int currentState = PULL_REFRESH;
    private int scrollState;

    private Handler mHandler = new Handler();

    /**
     * Reused on every move so dispatchNestedPreScroll needs no new arrays.
     */
    private int[] consumed = new int[2];
    private int [] offsetInWindow = new int[2];
    private NestedScrollingChildHelper childHelper;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshListView(Context context) {
        this(context, null);
    }

    private void init() {
        // The helper must exist before setNestedScrollingEnabled runs, because this class forwards
        // that call to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);

        setOverScrollMode(View.OVER_SCROLL_NEVER);

        this.setOnScrollListener(this);

        initHeaderView();
        initRotateAnimation();
        initFooterView();
    }

    private void initHeaderView() {
        // measure(0, 0) uses UNSPECIFIED specs, giving the natural height; a top padding of minus
        // that height pushes the content out of sight, and the row is added as not selectable.
        headerView = View.inflate(getContext(), R.layout.listview_header, null);

        refreshArrow = (ImageView)(headerView.findViewById(R.id.refresh_arrow));
        refreshSpiner = (ProgressBar)(headerView.findViewById(R.id.refresh_spiner));

        headerView.measure(0, 0);
        headerViewHeight = headerView.getMeasuredHeight();
        headerView.setPadding(0, -headerViewHeight, 0, 0);

        this.addHeaderView(headerView, null, false);
    }

    private void initRotateAnimation() {
        upAnimation = new RotateAnimation(0, -180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        upAnimation.setDuration(300);
        upAnimation.setFillAfter(true);

        downAnimation = new RotateAnimation(-180, -360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        downAnimation.setDuration(300);
        downAnimation.setFillAfter(true);
    }

    private void initFooterView() {
        footerView = View.inflate(getContext(), R.layout.listview_footer, null);

        loadmoreArrow = (ImageView)(footerView.findViewById(R.id.loadmore_arrow));
        loadmoreSpiner = (ProgressBar)(footerView.findViewById(R.id.loadmore_spinner));
        loadmoreText = (TextView)(footerView.findViewById(R.id.loadmore_text));

        footerView.measure(0, 0);
        footerViewHeight = footerView.getMeasuredHeight();
        // Same hiding as the header, using bottom padding.
        footerView.setPadding(0, 0, 0, -footerViewHeight);

        this.addFooterView(footerView, null, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels queued slide steps so the header stops where it is.
                mHandler.removeCallbacksAndMessages(null);

                scrollY = 0;
                downY = 0;
                upY = 0;

                startNestedScroll(ViewCompat.SCROLL_AXIS_HORIZONTAL | ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentState == REFRESHING)
                    break;

                if (!canScrollVertically(-1) && (downY == 0)) {
                    downY = (int)(event.getY());
                }
                if (scrollY == 0) {
                    scrollY = (int)(event.getRawY());
                }
                // rawY is the change since the previous move, negated so a finger moving up gives
                // a positive dy. Example: previous raw Y 500 and now 480 give -20, sent as 20.
                int rawY = (int)(event.getRawY()) - scrollY;
                int moveYValue = (int)(event.getY() - downY);
                rawY = -rawY;
                scrollY = (int)(event.getRawY());
                dispatchNestedPreScroll(0, rawY, consumed, offsetInWindow);

                if (getFirstVisiblePosition() == 0
                        && !canScrollVertically(-1)) {
                    // Padding moves a third as far as the finger and is not capped, so the header
                    // stretches past its height. Example: header height 90 and 300 px of drag give
                    // 100 and padding 10, past 0, so the state becomes RELEASE_REFRESH.
                    moveYValue /= 3;
                    int paddingTop = -headerViewHeight + moveYValue;
                    if (paddingTop > -headerViewHeight
                            && scrollState != SCROLL_STATE_FLING) {
                        headerView.setPadding(0, paddingTop, 0, 0);
                        if (paddingTop >= 0 && currentState == PULL_REFRESH) {
                            currentState = RELEASE_REFRESH;
                            refreshHeaderView();
                        } else if (paddingTop <= 0 && currentState == RELEASE_REFRESH) {
                            currentState = PULL_REFRESH;
                            refreshHeaderView();
                        }

                        if (this.isEnabled()) {
                            // super still sees the move to keep the list's touch tracking in step,
                            // while returning true skips the normal handling at the end.
                            super.onTouchEvent(event);
                        }
                        return true;
                    }
                }

                if (!canScrollVertically(1) && (upY == 0)) {
                    upY = (int)(event.getY());
                }
                int upMoveYValue = (int)(event.getY() - upY);
                // Footer pulls need the last row on screen, no room to scroll down, and more rows
                // than fit, so a short list never shows the footer.
                if (getLastVisiblePosition() == getCount() - 1
                        && !canScrollVertically(1)
                        && hasMoreChild) {
                    // Footer padding follows the finger one to one. Example: footer height 60 and
                    // 80 px of upward movement give upMoveYValue -80 and padding 20, shown as 0
                    // with RELEASE_LOADMORE.
                    int paddingBottom = -footerViewHeight - upMoveYValue;
                    if (paddingBottom > -footerViewHeight
                            && currentState != LOADINGMORE
                            && !isFinished) {
                        footerView.setPadding(0, 0, 0, paddingBottom > 0 ? 0 : paddingBottom);
                        // No prior-state check here, so each move sets the state from the padding
                        // alone, overwriting any header state.
                        if (paddingBottom >= 0) {
                            currentState = RELEASE_LOADMORE;
                            refreshFooterView();
                        } else if (paddingBottom <= 0) {
                            currentState = PULL_LOADMORE;
                            refreshFooterView();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                scrollY = 0;
                downY = 0;
                upY = 0;
                stopNestedScroll();

                // PULL_REFRESH slides the header away; RELEASE_REFRESH pins it fully shown and
                // asks for a refresh; PULL_LOADMORE hides the footer at once and returns to
                // PULL_REFRESH.
                if (currentState == PULL_REFRESH) {
                    smoothToTop();
                } else if (currentState == RELEASE_REFRESH) {
                    headerView.setPadding(0, 0, 0, 0);
                    currentState = REFRESHING;
                    refreshHeaderView();
                    if (listener != null) {
                        listener.onPullRefresh();
                    }
                } else if (currentState == PULL_LOADMORE) {
                    smoothToBottom();
                    currentState = PULL_REFRESH;
                } else if (currentState == RELEASE_LOADMORE) {
                    // The footer keeps the padding the drag left, and setSelection(getCount())
                    // scrolls to the end so the spinner stays in view.
                    currentState = LOADINGMORE;
                    refreshFooterView();
                    setSelection(getCount());
                    if (listener != null) {
                        listener.onLoadingMore();
                    }
                }
                break;
        }
        if (this.isEnabled()) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    private void smoothToRefresh() {
        // Shows the header at full height at once, without animation.
        headerView.setPadding(0, 0, 0, 0);
    }

    private void smoothToTop() {
        // Queues one step per 10 px, 20 ms apart. Example: padding 15 and height 90 give steps 5,
        // -5, down to -95 at 20 to 220 ms; the last is clamped to -90.
        int topMargin = headerView.getPaddingTop();

        int i = 0;
        while (topMargin > -headerViewHeight) {
            topMargin -= 10;
            i += 20;

            final int pt = topMargin;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pt < -headerViewHeight) {
                        headerView.setPadding(0, -headerViewHeight, 0, 0);
                    } else {
                        headerView.setPadding(0, pt, 0, 0);
                    }
                }
            }, i);
        }
    }

    private void smoothToBottom() {
        // Hides the footer at once, without animation.
        footerView.setPadding(0, 0, 0, -footerViewHeight);
    }

    private void refreshHeaderView() {
        switch (currentState) {
            case PULL_REFRESH:
                refreshArrow.startAnimation(downAnimation);
                break;
            case RELEASE_REFRESH:
                refreshArrow.startAnimation(upAnimation);
                break;
            case REFRESHING:
                refreshArrow.clearAnimation();
                refreshArrow.setVisibility(View.GONE);
                refreshSpiner.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void refreshFooterView() {
        // States outside these three leave the footer's views as they are.
        switch (currentState) {
            case PULL_LOADMORE:
                loadmoreArrow.setVisibility(View.VISIBLE);
                loadmoreText.setVisibility(View.GONE);
                loadmoreSpiner.setVisibility(View.GONE);
                break;
            case RELEASE_LOADMORE:
                loadmoreArrow.setVisibility(View.GONE);
                loadmoreText.setVisibility(View.GONE);
                loadmoreSpiner.setVisibility(View.VISIBLE);
                break;
            case LOADINGMORE:
                loadmoreArrow.setVisibility(View.GONE);
                loadmoreText.setVisibility(View.GONE);
                loadmoreSpiner.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setFinish(boolean finish) {
        // Only sets the flag, which stops footer pulls; the footer's look does not change.
        isFinished = finish;
    }

    public void setFinish() {
        // Shows the end text in a fully visible footer and blocks further footer pulls.
        loadmoreArrow.setVisibility(View.GONE);
        loadmoreSpiner.setVisibility(View.GONE);
        loadmoreText.setVisibility(View.VISIBLE);
        footerView.setPadding(0, 0, 0, 0);
        isFinished = true;
    }

    /**
     * Shows the header with its spinner without a touch; currentState is not changed, so
     * completeRefresh takes the header branch unless a load-more is running.
     */
    public void setRefresh() {
        refreshArrow.setVisibility(View.GONE);
        refreshSpiner.setVisibility(View.VISIBLE);
        smoothToRefresh();
    }

    public void clearFinish() {
        // Undoes setFinish() only while the flag is set, hiding the footer again and re-enabling
        // pulls.
        if (isFinished) {
            loadmoreArrow.setVisibility(View.VISIBLE);
            loadmoreSpiner.setVisibility(View.GONE);
            loadmoreText.setVisibility(View.GONE);
            footerView.setPadding(0, 0, 0, -footerViewHeight);
            isFinished = false;
        }
    }

    public void completeRefresh() {
        // The state resets first; if the list was marked finished by then, the footer keeps its
        // end text and padding. Otherwise the footer hides at once, or in the header branch the
        // header slides away with its arrow restored.
        if (currentState == LOADINGMORE) {
            currentState = PULL_REFRESH;
            if (isFinished) {
                return;
            }
            smoothToBottom();
            loadmoreArrow.setVisibility(View.VISIBLE);
            loadmoreSpiner.setVisibility(View.GONE);
            loadmoreText.setVisibility(View.GONE);
        } else {
            smoothToTop();
            currentState = PULL_REFRESH;
            refreshArrow.setVisibility(View.VISIBLE);
            refreshSpiner.setVisibility(View.GONE);
        }
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        listener = onRefreshListener;
    }

    public interface OnRefreshListener {
        void onPullRefresh();
        void onLoadingMore();
        void onScrolled(boolean isload, int startIndex, int lastIndex);
        void onHide();
        void onShow();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (listener == null) {
            return;
        }
        // Touch scrolling and flinging both report true and idle reports false, each with the
        // range from the last onScroll.
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                listener.onScrolled(false, firstIndex, lastIndex);
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
            case SCROLL_STATE_FLING:
                listener.onScrolled(true, firstIndex, lastIndex);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstIndex, int visibleItemCount, int totalItemCount) {
        // Counts include header and footer rows, so the flag is true only when more rows exist
        // than fit on screen.
        hasMoreChild = totalItemCount > visibleItemCount;

        this.firstIndex = firstIndex;
        // lastIndex starts one past the last visible row before clamping. Example: 22 rows with
        // one header and one footer, first 15 and 7 visible give 22, at least 21, so it becomes
        // 20.
        this.lastIndex = firstIndex + visibleItemCount;

        if (this.firstIndex < this.getHeaderViewsCount()) {
            this.firstIndex = this.getHeaderViewsCount();
        }

        if (this.lastIndex >= totalItemCount - this.getFooterViewsCount()) {
            this.lastIndex = totalItemCount - this.getFooterViewsCount() - 1;
        }

        if (listener == null) {
            return;
        }
        // Uses the unclamped parameter, so header rows count; one of the two callbacks fires on
        // every scroll.
        if (firstIndex > 3) {
            listener.onHide();
        } else {
            listener.onShow();
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
