/*
 * Adds pull-to-refresh and pull-to-load-more to a grid whose header and footer views are supplied
 * by the caller, laid out in a RelativeLayout and hidden by negative margins equal to their
 * measured heights. onTouchEvent moves one shared state value through pull, release and busy
 * stages. It moves the header's top margin or the footer's bottom margin with the finger, and
 * swaps the arrow and spinner through refreshHeaderView and refreshFooterView. On release it
 * either slides the view back with Handler-posted steps or enters the busy state and calls the
 * listener; completeRefresh must then be called to hide the view again. setHeaderView and
 * setFooterView must run before any touch, because the drag paths read their fields and layout
 * params.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class RefreshGridView extends GridView implements AbsListView.OnScrollListener {
	private View headerView;
	private int headerViewHeight;
	private ImageView refreshArrow;
	private ProgressBar refreshSpiner;

	private RotateAnimation upAnimation;
	private RotateAnimation downAnimation;

	/**
	 * Header states and footer states share currentState, so only one of the two can be active at
	 * a time; the values 0 to 5 must stay distinct.
	 */
	private final int PULL_REFRESH = 0;
	private final int RELEASE_REFRESH = 1;
	private final int REFRESHING = 2;

	private View footerView;
	private int footerViewHeight;
	private ImageView loadmoreArrow;
	private ProgressBar loadmoreSpiner;

	private final int PULL_LOADMORE = 3;
	private final int RELEASE_LOADMORE = 4;
	private final int LOADINGMORE = 5;

	private OnRefreshListener listener;

	/**
	 * Finger Y at the moment the grid first could not scroll further up; 0 means not yet captured,
	 * so the pull distance counts from that point rather than from the first touch. upY does the
	 * same for the bottom edge.
	 */
	private int downY;
	private int upY;

	private int currentState = PULL_REFRESH;
	/**
	 * Last value from onScrollStateChanged; header and footer drags are ignored while it is
	 * SCROLL_STATE_FLING.
	 */
	private int scrollState;


	/**
	 * Runs the stepped slide-back animations; clearing its queue stops a slide midway.
	 */
	private Handler mHandler = new Handler();

	public RefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RefreshGridView(Context context) {
		this(context, null);
	}

	private void init() {
		this.setOverScrollMode(View.OVER_SCROLL_NEVER);

		this.setOnScrollListener(this);

		initRotateAnimation();
	}

	public void setHeaderView(View headerView) {
		this.headerView = headerView;

		refreshArrow = (ImageView)(headerView.findViewById(R.id.refresh_arrow_gv));
		refreshSpiner = (ProgressBar)(this.headerView.findViewById(R.id.refresh_spiner_gv));

		// measure(0, 0) passes UNSPECIFIED specs, so this is the view's natural height, later used
		// as the negative margin that hides it.
		this.headerView.measure(0, 0);
		headerViewHeight = this.headerView.getMeasuredHeight();
	}

	private void initRotateAnimation() {
		// The arrow turns half a turn about its centre when a pull passes the release point;
		// fillAfter keeps it turned, and downAnimation goes on from -180 to -360 so it ends facing
		// the way it started.
		upAnimation = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		upAnimation.setDuration(300);
		upAnimation.setFillAfter(true);

		downAnimation = new RotateAnimation(-180, -360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		downAnimation.setDuration(300);
		downAnimation.setFillAfter(true);
	}

	public void setFooterView(View footerView) {
		this.footerView = footerView;

		loadmoreArrow = (ImageView)(footerView.findViewById(R.id.loadmore_arrow_gv));
		loadmoreSpiner = (ProgressBar)(this.footerView.findViewById(R.id.loadmore_spinner_gv));

		this.footerView.measure(0, 0);
		footerViewHeight = this.footerView.getMeasuredHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = 0;
				upY = 0;

				break;
			case MotionEvent.ACTION_MOVE:
				// Each move cancels pending slide steps so they do not fight the finger's
				// position.
				mHandler.removeCallbacksAndMessages(null);

				if (currentState == REFRESHING)
					break;

				// Captured once per gesture, since ACTION_DOWN and ACTION_UP reset downY to 0.
				if (!canScrollVertically(-1) && (downY == 0)) {
					downY = (int)(event.getY());
				}
				int moveYValue = (int)(event.getY() - downY);
				// The margin moves half as far as the finger. Example: header height 100 and a
				// finger 260 px below downY give moveYValue 130 and topMargin 30, so the margin is
				// capped at 0 and the state becomes RELEASE_REFRESH.
				moveYValue /= 2;
				if (getFirstVisiblePosition() == 0
						&& !canScrollVertically(-1)) {
					int topMargin = -headerViewHeight + moveYValue;
					if (topMargin > -headerViewHeight
							&& currentState != LOADINGMORE
							&& scrollState != SCROLL_STATE_FLING) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)headerView.getLayoutParams();
						layoutParams.setMargins(0, topMargin > 0 ? 0 : topMargin, 0, 0);
						headerView.setLayoutParams(layoutParams);
						// Crossing 0 flips between pull and release and replays the arrow
						// animation; the state checks make each flip happen once.
						if (topMargin >= 0 && currentState == PULL_REFRESH) {
							currentState = RELEASE_REFRESH;
							refreshHeaderView();
						} else if (topMargin <= 0 && currentState == RELEASE_REFRESH) {
							currentState = PULL_REFRESH;
							refreshHeaderView();
						}

						if (this.isEnabled()) {
							// super still sees the move so the grid's own touch tracking stays in
							// step, while returning true skips the normal handling at the end.
							super.onTouchEvent(event);
						}
						return true;
					}
				}

				if (!canScrollVertically(1) && (upY == 0)) {
					upY = (int)(event.getY());
				}
				int upMoveYValue = (int)(event.getY() - upY);
				upMoveYValue /= 2;
				if (getLastVisiblePosition() == getCount() - 1
						&& !canScrollVertically(1)) {
					// Upward finger movement makes upMoveYValue negative, so bottomMargin grows
					// from -footerViewHeight toward 0.
					int bottomMargin = -footerViewHeight - upMoveYValue;
					if (bottomMargin > -footerViewHeight
							&& currentState != LOADINGMORE
							&& scrollState != SCROLL_STATE_FLING) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)footerView.getLayoutParams();
						layoutParams.setMargins(0, 0, 0, bottomMargin > 0 ? 0 : bottomMargin);
						footerView.setLayoutParams(layoutParams);
						if (bottomMargin >= 0 && currentState == PULL_LOADMORE) {
							currentState = RELEASE_LOADMORE;
							refreshFooterView();
						} else if (bottomMargin <= 0) {
							currentState = PULL_LOADMORE;
							refreshFooterView();
						}
					}
				}

				break;
			case MotionEvent.ACTION_UP:
				downY = 0;
				upY = 0;
				// PULL_REFRESH slides the header back; RELEASE_REFRESH pins it fully shown and
				// asks for a refresh. PULL_LOADMORE hides the footer and returns to PULL_REFRESH,
				// while RELEASE_LOADMORE pins the footer, scrolls to the end so it stays in view,
				// and asks for more items.
				if (currentState == PULL_REFRESH) {
					smoothToTop();
				} else if (currentState == RELEASE_REFRESH) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)headerView.getLayoutParams();
					layoutParams.setMargins(0, 0, 0, 0);
					headerView.setLayoutParams(layoutParams);
					currentState = REFRESHING;
					refreshHeaderView();
					if (listener != null) {
						listener.onPullRefresh();
					}
				} else if (currentState == PULL_LOADMORE) {
					smoothToBottom();
					currentState = PULL_REFRESH;
				} else if (currentState == RELEASE_LOADMORE) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)footerView.getLayoutParams();
					layoutParams.setMargins(0, 0, 0, 0);
					footerView.setLayoutParams(layoutParams);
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

	private void smoothToTop() {
		// Queues one step per 10 px, each 10 ms after the last, down to -headerViewHeight.
		// Example: margin 0 and height 95 queue ten steps from -10 to -100 at 10 to 100 ms; the
		// last is below -95 and is clamped to -95.
		int topMargin = ((RelativeLayout.LayoutParams)(headerView.getLayoutParams())).topMargin;

		int i = 0;
		while (topMargin > -headerViewHeight) {
			topMargin -= 10;
			++i;

			final int pt = topMargin;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams layoutParams =
							(RelativeLayout.LayoutParams)headerView.getLayoutParams();
					if (pt < -headerViewHeight) {
						layoutParams.setMargins(0, -headerViewHeight, 0, 0);
						headerView.setLayoutParams(layoutParams);
					} else {
						layoutParams.setMargins(0, pt, 0, 0);
						headerView.setLayoutParams(layoutParams);
					}
				}
			}, 10 * i);
		}
	}

	private void smoothToBottom() {
		// Same stepping as smoothToTop, applied to the footer's bottom margin.
		int bottomMargin = ((RelativeLayout.LayoutParams)(footerView.getLayoutParams())).bottomMargin;

		int i = 0;
		while (bottomMargin > -footerViewHeight) {
			bottomMargin -= 10;
			++i;

			final int pt = bottomMargin;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams layoutParams =
							(RelativeLayout.LayoutParams)footerView.getLayoutParams();
					if (pt < -footerViewHeight) {
						layoutParams.setMargins(0, 0, 0, -footerViewHeight);
						footerView.setLayoutParams(layoutParams);
					} else {
						layoutParams.setMargins(0, 0, 0, pt);
						footerView.setLayoutParams(layoutParams);
					}
				}
			}, 10 * i);
		}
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
		switch (currentState) {
			// default covers PULL_LOADMORE and also the header states, showing the arrow.
			default:
				loadmoreArrow.setVisibility(View.VISIBLE);
				loadmoreSpiner.setVisibility(View.GONE);
				break;
			case RELEASE_LOADMORE:
				loadmoreArrow.setVisibility(View.GONE);
				loadmoreSpiner.setVisibility(View.VISIBLE);
				break;
			case LOADINGMORE:
				loadmoreArrow.setVisibility(View.GONE);
				loadmoreSpiner.setVisibility(View.VISIBLE);
				break;
		}
	}

	public void completeRefresh() {
		// Hides whichever view is busy, the footer when loading more and otherwise the header;
		// both paths reset the shared state to PULL_REFRESH and show the arrow again.
		if (currentState == LOADINGMORE) {
			smoothToBottom();
			currentState = PULL_REFRESH;
			loadmoreArrow.setVisibility(View.VISIBLE);
			loadmoreSpiner.setVisibility(View.GONE);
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
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
}
