/*
 * Shows the codex as a paged grid, with a category strip and a floating menu for switching
 * category, and a loading, empty or retry overlay run by LnrManager. The view is inflated in
 * onCreateView, and onViewCreated shows the loading overlay. doInit then wires the views, creates
 * the DataCodex and its finish listener, hooks up search and the floating menu, in that order.
 * DataCodex reports back through onSuccess: type 9 rebuilds the category strip and type 8 builds
 * or refreshes the grid. The onLoading flag marks a full reload, and lvInited marks whether the
 * grid adapter exists; together they decide between scrolling to the top, showing the retry
 * screen, or showing a toast.
 */
package com.cyririo.fgo.fgowiki;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

/**
 * 图鉴页面
 *
 */
public class FragmentCodex extends BaseFragment {

    private RefreshGridView gridView;
    private DataCodex dataCodex;
    private LnrManager lnrManager;
    private CodexAdapter codexAdapter;
    private boolean lvInited = false; //标记ListView是否初始化
    /**
     * Set true whenever a full reload starts (first init, retry, search, category change); the
     * next list success clears it, scrolls to the top and shows the content, so load-more pages
     * keep the scroll position.
     */
    private boolean onLoading = false;
    private View view;
    private FloatingMenu floating;
    private View codexCates;
    /**
     * Shared by the delayed reload in onFinished and by the category strip slide steps, so
     * removeCallbacksAndMessages(null) clears pending runnables of both kinds.
     */
    private Handler mHandler = new Handler();
    private View gridViewHeader;
    private View gridViewFooter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because bind, initFloatMenu and initCates find their child views through
        // it later.
        view = inflater.inflate(R.layout.fragment_codex, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout mLayout = (RelativeLayout) view.findViewById(
                R.id.fragment_codex);
        // The listener hands the retry view back so that its button can be wired by setRetryEvent
        // below.
        lnrManager = LnrManager.generate(mLayout, new LnrListener() {
            @Override
            public void setRetryEvent(View retryView) {
                FragmentCodex.this.setRetryEvent(retryView);
            }
        });
        // Stays on the loading overlay until the first list success or failure replaces it.
        lnrManager.showLoading();
    }

    public void setRetryEvent(View retryView) {
        // Retry reruns dataCodex.init and sets onLoading, so the next list success swaps the
        // overlay back to content.
        retryView.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataCodex.init();
                onLoading = true;
                lnrManager.showLoading();
            }
        });
    }

    @Override
    public void doInit() {
        // Order matters: init uses gridView found in bind, and the grid click handler reads
        // floating set in initFloatMenu.
        bind();
        init();
        doSearch();
        initFloatMenu();
    }

    public void bind() {
        codexCates = view.findViewById(R.id.codex_cates_container);
        gridView = (RefreshGridView) view.findViewById(R.id.grid_codex);
        gridViewHeader = view.findViewById(R.id.grid_view_haeder);
        gridViewFooter = view.findViewById(R.id.grid_view_footer);
        gridView.setHeaderView(gridViewHeader);
        gridView.setFooterView(gridViewFooter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A tap while the floating menu is open only closes the menu, so an entry is not
                // opened by accident.
                if (floating.isOpen()) {
                    floating.closeMenu();
                } else {
                    Codex tag = (Codex) gridView.getItemAtPosition(position);
                    // The detail screen gets the entry id together with the category currently
                    // selected in dataCodex.cateId.
                    CodexActivity.openActivity(view.getContext(), tag.getId(), dataCodex.cateId);
                }
            }
        });
    }

    public void init() {
        dataCodex = new DataCodex();
        // Pads get 8 grid columns and dataCodex.ps set to 72 before the first load.
        if (Constants.isPad) {
            gridView.setNumColumns(8);
            dataCodex.ps = 72;
        }
        dataCodex.setOnFinishListener(new DataCodex.OnFinishListener() {
            @Override
            public void onSuccess(int type, int pn) {
                switch (type) {
                    case 9: //分类
                        initCates();
                        break;
                    case 8: //图鉴列表
                        // The first list success creates the adapter and sets lvInited; later
                        // successes only call notifyDataSetChanged on it.
                        if (!lvInited) {
                            initData();
                        } else {
                            codexAdapter.notifyDataSetChanged();
                        }
                        // The pn argument: 1 clears onLoading and shows the empty overlay, which
                        // also skips the content swap below; 2 only shows the no-more toast; other
                        // values change nothing here.
                        switch (pn) {
                            case 1: //无数据
                                onLoading = false;
                                lnrManager.showEmpty();
                                break;
                            case 2:
                                //最后一页
                                makeToast(getResources().getString(R.string.text_nomore));
                                break;
                            default:
                        }
                        // Only full reloads reach this block; for example, after a category tap
                        // the grid jumps to position 0 and the loading overlay gives way to
                        // content.
                        if (onLoading) {
                            onLoading = false;
                            gridView.smoothScrollToPosition(0);
                            lnrManager.showContent();
                        }
                        // Ends the pull-refresh or load-more indicator for every list success,
                        // including empty results.
                        gridView.completeRefresh();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailed(int status, String errno, String error) {
                // A failure before any list has been shown leaves the retry screen. Later failures
                // keep the grid and show a toast instead: the generic HTTP error text when status
                // is 0, otherwise the error string passed in.
                if (!lvInited) {//首次加载
                    lnrManager.showRetry();
                } else {
                    String message;
                    if (status == 0) {
                        message = getResources().getString(R.string.text_http_error);
                    } else {
                        message = error;
                    }
                    gridView.completeRefresh();
                    makeToast(message);
                }
            }

            @Override
            public void onFinished() {
                // After 500 ms the content is shown, pn is reset to 1 and dataCodex.init runs
                // again.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lnrManager.showContent();
                        dataCodex.pn = 1;
                        dataCodex.init();
                    }
                }, 500);

            }
        });
        onLoading = true;
        dataCodex.init();
    }


    private void doSearch() {
        ((MainActivity) getActivity()).
                setOnCodexSearchListener(new MainActivity.OnSearchListener() {
                    @Override
                    public void onSearch(Map<String, String> params) {
                        // ids and wd come straight from the search params, so a missing key sets
                        // null. pn is reset to 1 so the results start from the first call.
                        dataCodex.ids = params.get("ids");
                        dataCodex.wd = params.get("wd");
                        dataCodex.pn = 1;
                        dataCodex.loadData();
                        onLoading = true;
                        lnrManager.showLoading();
                    }

                    @Override
                    public void onButtonClick(View view) {
                        // A selected button means the strip is open and slides up. Otherwise it
                        // slides down. Each step moves the top margin 10 px, 10 ms apart.
                        boolean isCLosed = view.isSelected();
                        final int containerHeight = codexCates.getHeight();
                        if (isCLosed) {
                            int time = 0;
                            // Cancels the steps of an earlier slide so two animations do not
                            // interleave on the same margin.
                            mHandler.removeCallbacksAndMessages(null);
                            int i = 0;
                            // For example, with a height of 35 the steps are -10, -20, -30 and -40
                            // at 10 to 40 ms; the last is clamped to -35. A height of 0 posts no
                            // steps.
                            while (i > -containerHeight) {
                                i -= 10;
                                time += 10;
                                final int pt = i;
                                final int finalTime = time;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                                                codexCates.getLayoutParams();
                                        if (pt <= -containerHeight) {
                                            lp.setMargins(0, -containerHeight, 0, 0);
                                            codexCates.setLayoutParams(lp);
                                        } else {
                                            lp.setMargins(0, pt, 0, 0);
                                            codexCates.setLayoutParams(lp);
                                        }
                                    }
                                }, finalTime);

                            }

                        } else {
                            int time = 0;
                            mHandler.removeCallbacksAndMessages(null);
                            // Runs in reverse from -containerHeight toward 0; for a height of 35
                            // the steps are -25, -15, -5 and 5, and the last is clamped to margin
                            // 0.
                            int i = -containerHeight;
                            while (i < 0) {
                                i += 10;
                                time += 10;
                                final int pt = i;
                                final int finalTime = time;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                                                codexCates.getLayoutParams();
                                        if (pt >= 0) {
                                            lp.setMargins(0, 0, 0, 0);
                                            codexCates.setLayoutParams(lp);
                                        } else {
                                            lp.setMargins(0, pt, 0, 0);
                                            codexCates.setLayoutParams(lp);
                                        }
                                    }
                                }, finalTime);

                            }
                        }
                    }
                });

    }

    private void initFloatMenu() {
        floating = (FloatingMenu) view.findViewById(R.id.codex_floatmenu);
        floating.setOnItemMenuClickListener(new FloatingMenu.OnItemMenuClickListener() {
            @Override
            public void onItemMenuClick(View floating, int position) {
                dataCodex.pn = 1;
                // Menu positions are one higher than indexes in cates, so position 1 selects
                // cates.get(0).
                dataCodex.cateId = dataCodex.cates.get(position - 1).id;
                onLoading = true;
                lnrManager.showLoading();
                dataCodex.loadData();
                // Reports the chosen category to the host callbacks under the key "codex".
                mCallbacks.onItemSelected("codex", dataCodex.cates.get(position - 1).id);
            }

        });
    }

    /**
     * Rebuilds the strip from scratch; removeAllViews keeps a repeated type 9 result from
     * duplicating the items.
     */
    private void initCates() {
        List<DataCodex.Cates> cates = dataCodex.cates;
        DataCodex.Cates tmpCate;
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        LinearLayout categoriesLayout = (LinearLayout) view.findViewById(R.id.codex_cates);
        categoriesLayout.removeAllViews();
        for (int i = 0; i < cates.size(); i++) {
            tmpCate = cates.get(i);
            View categoryLayout = inflater.inflate(R.layout.codex_cates, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 5 dp side margins, converted with dp2px for the screen density.
            layoutParams.setMargins(dp2px(5), 0, dp2px(5), 0);
            UrlImageView ivIcon = (UrlImageView) categoryLayout.findViewById(R.id.cates_icon);
            TextView tvName = (TextView) categoryLayout.findViewById(R.id.cates_name);

            // The icon's tag holds the same URL passed to setImageURL.
            ivIcon.setTag(tmpCate.iconUrl);
            ivIcon.setImageURL(tmpCate.iconUrl, "codex");
            tvName.setText(tmpCate.title);
            // The category object rides on the view's tag, so the one click handler can tell which
            // item was tapped.
            categoryLayout.setTag(tmpCate);
            categoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataCodex.Cates tmpCategory = (DataCodex.Cates) v.getTag();
                    dataCodex.pn = 1;
                    dataCodex.cateId = tmpCategory.id;
                    onLoading = true;
                    lnrManager.showLoading();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                            codexCates.getLayoutParams();
                    // Hides the strip at once with a negative top margin equal to its height, with
                    // no slide animation, then reloads from the first call.
                    lp.setMargins(0, -codexCates.getHeight(), 0, 0);
                    codexCates.setLayoutParams(lp);
                    dataCodex.loadData();
                    mCallbacks.onItemSelected("codex", tmpCategory.id);
                }
            });
            categoriesLayout.addView(categoryLayout, layoutParams);
        }
    }

    private void initData() {
        // The adapter is built over dataCodex.codexList and the context of the fragment view.
        codexAdapter = new CodexAdapter(dataCodex.codexList, view.getContext());
        gridView.setAdapter(codexAdapter);
        gridView.setOnRefreshListener(new RefreshGridView.OnRefreshListener() {
            @Override
            public void onPullRefresh() {
                // Pull refresh resets pn to 1, while load-more calls loadData with pn unchanged.
                dataCodex.pn = 1;
                dataCodex.loadData();
            }


            @Override
            public void onLoadingMore() {
                dataCodex.loadData();
            }
        });
        // From here on, list successes only notify the adapter, and failures show toasts instead
        // of the retry screen.
        lvInited = true;
    }

    private void makeToast(String message) {
        // Short toast on the fragment's context.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    private int dp2px(int dpVal) {
        // The cast truncates: 5 dp at density 2.75 gives 13.75, returned as 13.
        return (int) (dpVal * getResources().getDisplayMetrics().density);

    }
}
