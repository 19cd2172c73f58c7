/*
 * Builds the home screen: a banner, a scrollable row of category tabs and a pull-to-refresh
 * article list, all filled from one DataHome loader. init() registers a listener that routes each
 * reply by type: 4 for the banner, 5 for the tabs and 6 for an article page. Search requests from
 * MainActivity, tab taps and list refresh gestures all write query fields into the shared dataHome
 * and call loadData(). Two loading managers switch between loading, empty, retry and content
 * states, one for the whole page and one for the list area only. An update dialog is shown once
 * the other setup has run.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

/**
 * 首页
 */
public class FragmentHome extends BaseFragment {

    private View view;
    private BannerContainer bannerContainer;
    private RelativeLayout listViewContainer;
    private RelativeLayout titleContainer;
    private RefreshListView listView;
    private TabLayout tabNavs;
    private ArticleAdapter articleAdapter;
    private DataHome dataHome;
    private int bannerHeight, navHeight;
    /**
     * onLoading marks a list reload started by a search or a tab tap, so the next article reply
     * scrolls to the top and swaps the list loader back to content; lvInited chooses between
     * building the adapter and refreshing it, and also decides whether a failure shows the
     * full-page retry or only a toast.
     */
    private boolean onLoading = false, lvInited = false, bannerIsOpen = true;
    /**
     * lnrManager covers the whole fragment and offers retry; listLoading covers only the list
     * container and its retry hook does nothing.
     */
    private LnrManager lnrManager, listLoading;
    private Handler mHandler = new Handler();


    /**
     * 初始化
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        listViewContainer = view.findViewById(R.id.listview_container);
        titleContainer = view.findViewById(R.id.home_title_container);
        listView = view.findViewById(R.id.listview_article);
        tabNavs = view.findViewById(R.id.tab_home_cates);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //loading
        RelativeLayout fullLoading = view.findViewById(R.id.fragment_home);
        lnrManager = LnrManager.generate(fullLoading, new LnrListener() {
            @Override
            public void setRetryEvent(View retryLayout) {
                FragmentHome.this.setRetryEvent(retryLayout);
            }
        });
        lnrManager.showLoading();

        listLoading = LnrManager.generate(listViewContainer, new LnrListener() {
            @Override
            public void setRetryEvent(View retryLayout) {

            }
        });
        // The list area starts as content; only searches and tab taps switch it to its loading
        // state.
        listLoading.showContent();

    }

    /**
     * 初始化
     */
    @Override
    public void doInit() {
        // init() must run first because it creates dataHome, which the search listener and later
        // tab clicks write into.
        init();
        doSearch();
        update();
    }

    /**
     * 设置重试按钮事件
     */
    public void setRetryEvent(View retryLayout) {
        retryLayout.findViewById(R.id.id_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying reruns the whole home data load, counting its replies from zero.
                dataHome.tasks = 0;
                dataHome.init();
                lnrManager.showLoading();
            }
        });
    }

    /**
     * 开始
     */
    private void init() {
        dataHome = new DataHome();
        dataHome.setOnFinishListener(new DataHome.OnFinishListener() {
            @Override
            public void onSuccess(int type, int status) {
                // Reply types other than 4, 5 and 6 are ignored.
                switch (type) {
                    case 4:
                        initBanner();
                        break;
                    case 5:
                        initTabs();
                        break;
                    case 6:
                        //data view
                        if (!lvInited) {
                            initData();
                        } else {
                            articleAdapter.notifyDataSetChanged();
                        }

                        //refresh
                        switch (status) {
                            case 2:
                                listView.setFinish();
                                break;
                            case 1:
                                // onLoading is cleared here so the check below does not replace
                                // the empty view with content.
                                onLoading = false;
                                listLoading.showEmpty();
                                break;
                            case 0:
                                listView.clearFinish();
                                break;
                        }
                        // After a tab tap with status 0, for example, onLoading is true, so the
                        // finish state is cleared, the list jumps to row 0 and the content view
                        // returns.
                        if (onLoading) {
                            onLoading = false;
                            listView.setSelection(0);
                            listLoading.showContent();
                        }
                        listView.completeRefresh();
                        break;
                }
            }

            @Override
            public void onFailed(int type, String message, String tip) {
                // A failure before the first article page shows the full-page retry; after that,
                // the current screen stays and the failure is reported as a toast.
                if (!lvInited) {
                    lnrManager.showRetry();
                } else {
                    // Type 0 replaces the server's tip with the generic HTTP error text.
                    if (type == 0) {
                        tip = getResources().getString(R.string.text_http_error);
                    }
                    if (onLoading) {
                        listLoading.showEmpty();
                    }
                    listView.completeRefresh();
                    makeToast(tip);
                }
            }

            @Override
            public void onFinished() {
                // bannerHeight is the title container's height minus the tab strip; a height of 0
                // falls back to 35dp for the tabs and 165dp for the banner.
                navHeight = tabNavs.getHeight();
                bannerHeight = titleContainer.getHeight() - navHeight;
                navHeight = navHeight == 0 ? dp2px(35) : navHeight;
                bannerHeight = bannerHeight == 0 ? dp2px(165) : bannerHeight;
                lnrManager.showContent();
                // The page number is reset to 1 before the loader's init() runs again.
                dataHome.pn = 1;
                dataHome.init();
            }
        });
        dataHome.init();
    }

    /**
     * 软件更新检测
     */
    private void update() {
        // The dialog appears only when both values are set and the version differs from "1.9".
        if (Constants.UPDATE_VERSION != null
                && Constants.UPDATE_URL != null &&!Constants.UPDATE_VERSION.equals("1.9")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final AlertDialog confirm = builder.create();   //创建对话框
            // show() comes before setContentView so the dialog's window is created first, then its
            // default layout is replaced by dialog_confirm; the transparent ColorDrawable lets
            // that layout's own background show.
            confirm.show();
            Window window = confirm.getWindow();
            window.setContentView(R.layout.dialog_confirm);
            window.setBackgroundDrawable(new ColorDrawable(0));
            TextView info = window.findViewById(R.id.confirm_info);
            TextView cancel = window.findViewById(R.id.dialog_cancel);
            TextView ok = window.findViewById(R.id.dialog_ok);

            info.setText(String.format(getResources().getString(R.string.text_version_update), Constants.UPDATE_VERSION));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm.dismiss();
                }
            });

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If startActivity throws, for example when no app handles the VIEW intent,
                    // the error is printed and the dialog still closes.
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(Constants.UPDATE_URL);
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    confirm.dismiss();
                }
            });
        }
    }

    private void doSearch() {
        ((MainActivity) getActivity()).setOnHomeSearchListener(new MainActivity.OnSearchListener() {
            @Override
            public void onSearch(Map<String, String> params) {
                // A missing label keeps the previous one, but wd is overwritten on every search,
                // even with null; pn goes back to 1 so results start at the first page.
                if (params.get("label") != null)
                    dataHome.label = params.get("label");
                onLoading = true;
                listLoading.showLoading();
                dataHome.wd = params.get("wd");
                dataHome.pn = 1;
                dataHome.loadData();
            }

            @Override
            public void onButtonClick(View view) {

            }
        });
    }

    /**
     * banner
     */
    private void initBanner() {
        if (bannerContainer == null) {
            bannerContainer = new BannerContainer(view, dataHome.bannerList);
            bannerContainer.init();
        } else {
            bannerContainer.setData(dataHome.bannerList);
            bannerContainer.init();
        }
    }

    /**
     * nav
     */
    private void initTabs() {
        // Old tabs are removed first so a repeated tabs reply does not add a second set.
        tabNavs.removeAllTabs();
        tabNavs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabNavs.setSelectedTabIndicatorColor(getResources().getColor(R.color.holoBlue));
        tabNavs.setSelectedTabIndicatorHeight(8);

        List<TabNav> nav = dataHome.tabs;
        // An index tab with empty classes and catId is inserted at position 0 of dataHome.tabs
        // itself, shifting every server tab up by one.
        nav.add(0, new TabNav(getResources().getString(R.string.tabs_cates_index), "", ""));
        for (int i = 0; i < nav.size(); i++) {
            TextView customView = (TextView) LayoutInflater.from(view.getContext()).inflate(R.layout.tabview_navs, tabNavs, false);
            TabNav curObj = nav.get(i);
            // The index is stored in the TabNav, which rides on the view tag, so the click handler
            // can find the matching TabLayout tab.
            curObj.setPosition(i);
            customView.setText(curObj.getTitle());
            customView.setTag(curObj);
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabNav tab = (TabNav) v.getTag();
                    TabLayout.Tab curTab = tabNavs.getTabAt(tab.getPosition());
                    curTab.select();

                    // A tap selects its tab, shows the list loader and reloads page 1 filtered by
                    // that tab's classes and catId.
                    onLoading = true;
                    listLoading.showLoading();
                    dataHome.pn = 1;
                    dataHome.classes = tab.getClasses();
                    dataHome.catId = tab.getCatId();
                    dataHome.loadData();
                }
            });

            tabNavs.addTab(tabNavs.newTab().setCustomView(customView));
        }
    }

    /**
     * 数据
     */
    private void initData() {
        articleAdapter = new ArticleAdapter(dataHome.articleList, view.getContext());
        listView.setAdapter(articleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Article article = (Article) listView.getItemAtPosition(position);
                // Advertisement rows show the ad's intro as a toast, looked up by advId, instead
                // of opening an article.
                if (article.isAdv()) {
                    Advertisement.Adv adv = Advertisement.shared().get(article.advId());
                    makeToast(adv.intro);
                } else {
                    ArticleActivity.openActivity(view.getContext(), article.getClasss(), article.getId(), article.getCoverUrl());
                }
            }
        });
        listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onPullRefresh() {
                // A pull refresh reloads from page 1; loading more calls loadData with whatever pn
                // currently holds.
                dataHome.pn = 1;
                dataHome.loadData();
            }

            @Override
            public void onLoadingMore() {
                dataHome.loadData();
            }

            @Override
            public void onShow() {
                // bannerIsOpen only follows the list's show and hide callbacks.
                if (!bannerIsOpen) bannerIsOpen = true;
            }

            @Override
            public void onHide() {
                if (bannerIsOpen) bannerIsOpen = false;
            }

            @Override
            public void onScrolled(boolean isIdle, int firstCurrent, int totalCurrent) {
            }
        });
        lvInited = true;
    }

    private void makeToast(final String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * dp to px
     */
    private int dp2px(int dp) {
        // The cast truncates: at density 2.0, 35dp gives 70px and 165dp gives 330px; at density
        // 1.5, 35dp gives 52px (52.5 cut down).
        return (int) (dp * this.getResources().getDisplayMetrics().density);
    }

    /**
     * if is pad
     */
    public static boolean isPad(Context context) {
        // The mask keeps only the screen-size bits, and the size constants ascend, so large and
        // xlarge screens return true while small and normal return false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
