/*
 * Feeds an article list view that mixes four row kinds: articles with a cover, articles without
 * one, in-house ads looked up by id, and express ads from the openadsdk SDK. getItemViewType picks
 * the kind for each position. getView inflates the matching layout once, caches its child views in
 * a ViewHolder kept as the view's tag, and binds the item's data on every call. For SDK ads it
 * also attaches a dislike dialog that can remove the row, and a download listener that is kept per
 * holder in a weak map.
 */
package com.cyririo.fgo.fgowiki.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.cyririo.fgo.fgowiki.Constants;
import com.cyririo.fgo.fgowiki.R;
import com.cyririo.fgo.fgowiki.bean.Article;
import com.cyririo.fgo.fgowiki.bean.ArticleHomeBean;
import com.cyririo.fgo.fgowiki.data.Advertisement;
import com.cyririo.fgo.fgowiki.widget.TTDislikeDialog;
import com.cyririo.fgo.fgowiki.widget.UrlImageView;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ArticleAdapter extends BaseAdapter {
    /**
     * Must equal the number of type constants below, since the list keeps one recycle pool per
     * type and the values 0 to 3 index those pools.
     */
    private static final int VIEW_COUNT = 4;
    private static final int ARTICLE_ADS = 0;
    private static final int ARTICLE_NONE = 1;
    private static final int ARTICLE_ONE = 2;
    private static final int ARTICLE_TT_ADS = 3;
    private List<ArticleHomeBean> articleList;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Remembers the newest download listener given to each holder; weak keys let holders that are
     * no longer referenced drop out of the map.
     */
    private Map<ViewHolder, TTAppDownloadListener> mTTAppDownloadListenerMap = new WeakHashMap<>();

    public ArticleAdapter() {
    }

    public ArticleAdapter(List<ArticleHomeBean> articleList, Context context) {
        this.articleList = articleList;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        ArticleHomeBean articleHomeBean = getItem(position);
        // For example, a non-ad article with a cover URL becomes ARTICLE_ONE, but with
        // Constants.noPicture set it drops back to ARTICLE_NONE; in-house ads keep their own
        // layout either way.
        int type = ARTICLE_NONE;

        if (!articleHomeBean.getIsTTAd()) {
            Article article = articleHomeBean.getArticle();
            if (article.isAdv()) {
                type = ARTICLE_ADS;
            } else if (article.getCoverUrl().isEmpty()) {
                type = ARTICLE_NONE;
            } else {
                type = ARTICLE_ONE;
            }
            if (Constants.noPicture && type != ARTICLE_ADS) {
                type = ARTICLE_NONE;
            }
        } else {
            type = ARTICLE_TT_ADS;
        }

        return type;
    }

    @Override
    public int getCount() {
        // With no list the view shows zero rows.
        if (articleList == null) {
            return 0;
        }

        return articleList.size();
    }

    /**
     * Returns the very list the adapter reads from, so changes made through it only appear after
     * notifyDataSetChanged.
     */
    public List<ArticleHomeBean> getData() {
        return articleList;
    }

    @Override
    public ArticleHomeBean getItem(int i) {
        return articleList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not follow an item when rows are removed or
        // reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ArticleHomeBean ahb = getItem(i);
        ViewHolder viewHolder;

        // A row is built only when the list offers no recycled view; views are pooled per type, so
        // a recycled view already carries a holder filled for this position's type.
        if (view == null) {
            viewHolder = new ViewHolder();
            int type = getItemViewType(i);

            switch (type) {
                case ARTICLE_ADS:
                    view = inflater.inflate(R.layout.listview_article_ads, null);
                    viewHolder.advIcon = (UrlImageView) view.findViewById(R.id.article_ads_icon);
                    viewHolder.advImage = (UrlImageView) view.findViewById(R.id.article_ads_image);
                    viewHolder.advName = (TextView) view.findViewById(R.id.article_ads_name);
                    viewHolder.advIntro = (TextView) view.findViewById(R.id.article_ads_remark);
                    break;

                // No break here: ARTICLE_ONE inflates the cover layout and falls through to share
                // the child lookups with ARTICLE_NONE, whose null check then skips its own
                // inflate.
                case ARTICLE_ONE:
                    view = inflater.inflate(R.layout.listview_article_one, null);

                case ARTICLE_NONE:
                    if (view == null) {
                        view = inflater.inflate(R.layout.listview_article, null);
                    }

                    viewHolder.imageView = view.findViewById(R.id.article_cover);
                    viewHolder.articleTitle = view.findViewById(R.id.article_title);
                    viewHolder.articleDesc = view.findViewById(R.id.article_desc);
                    viewHolder.datetime = view.findViewById(R.id.datetime);
                    viewHolder.commentNums = view.findViewById(R.id.comment_nums);
                    break;

                case ARTICLE_TT_ADS:
                    view = inflater.inflate(R.layout.listview_article_tt_ad, null);
                    viewHolder.fl_ad_express = view.findViewById(R.id.fl_ad_express);
                    break;
            }

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Binding runs for new and recycled rows alike.
        int type = getItemViewType(i);

        switch (type) {
            case ARTICLE_ADS:
                Article article = ahb.getArticle();
                Advertisement ad = Advertisement.shared();
                Advertisement.Adv advData = ad.get(article.advId());
                // The URL kept in the image view's tag lets a row rebound to the same ad skip
                // starting the same image load again.
                if (viewHolder.advIcon.getTag() == null || !viewHolder.advIcon.getTag().toString().equals(advData.icon)) {
                    viewHolder.advIcon.setTag(advData.icon);
                    viewHolder.advIcon.setImageURL(advData.icon, "cover");
                }
                if (viewHolder.advImage.getTag() == null || !viewHolder.advImage.getTag().toString().equals(advData.image)) {
                    viewHolder.advImage.setTag(advData.image);
                    viewHolder.advImage.setImageURL(advData.image, "cover");
                }
                viewHolder.advName.setText(advData.name);
                viewHolder.advIntro.setText(advData.intro);
                break;

            case ARTICLE_ONE:
            case ARTICLE_NONE:
                Article article2 = ahb.getArticle();
                // Without a cover, or with pictures switched off, the row shows the description
                // text; otherwise it loads the cover image.
                if (article2.getCoverUrl().isEmpty() || Constants.noPicture) {
                    viewHolder.articleDesc.setText(article2.getDesc());
                } else {
                    if (viewHolder.imageView.getTag() == null || !viewHolder.imageView.getTag().toString().equals(article2.getCoverUrl())) {
                        viewHolder.imageView.setTag(article2.getCoverUrl());
                        // Clearing the image first keeps a recycled row from showing the previous
                        // article's cover while the new one loads.
                        viewHolder.imageView.setImageResource(0);
                        viewHolder.imageView.setImageURL(article2.getCoverUrl(), "cover");
                    }
                }
                viewHolder.articleTitle.setText(article2.getTitle());
                viewHolder.datetime.setText(article2.getDateTime());
                viewHolder.commentNums.setText(article2.getCommentNums());
                break;

            case ARTICLE_TT_ADS:
                TTNativeExpressAd ad1 = ahb.getAd();
                // An SDK ad row whose ad is missing is returned with nothing bound.
                if (ad1 == null) {
                    return view;
                }
                List<FilterWord> words = ad1.getFilterWords();
                if (words != null && !words.isEmpty()) {
                    // The dialog is offered only when the ad supplies reasons to choose from.
                    TTDislikeDialog dislikeDialog = new TTDislikeDialog(this.context, words);
                    dislikeDialog.setOnDislikeItemClick(new TTDislikeDialog.OnDislikeItemClick() {
                        @Override
                        public void onItemClick(FilterWord filterWord) {
                            // Choosing a reason drops the list entry at the position this row was
                            // bound for, then refreshes the list.
                            articleList.remove(i);
                            notifyDataSetChanged();
                        }
                    });
                    ad1.setDislikeDialog(dislikeDialog);
                }
                // Rebinding replaces the listener stored for this holder, which makes any earlier
                // listener for it inert.
                bindDownloadListener(viewHolder, ad1);
                // A view can belong to only one parent, and adding one that already has a parent
                // throws. The ad view is detached from any other parent before it is moved in.
                if (viewHolder.fl_ad_express != null && ad1.getExpressAdView() != null
                        && ad1.getExpressAdView().getParent() != viewHolder.fl_ad_express) {
                    if (ad1.getExpressAdView().getParent() instanceof ViewGroup) {
                        ((ViewGroup) ad1.getExpressAdView().getParent()).removeView(ad1.getExpressAdView());
                    }
                    // The container is emptied so it holds only the current ad view.
                    viewHolder.fl_ad_express.removeAllViews();
                    viewHolder.fl_ad_express.addView(ad1.getExpressAdView());
                }
                break;
        }

        return view;
    }

    private void bindDownloadListener(ViewHolder adViewHolder, TTNativeExpressAd ad) {
        // Every callback first checks isValid, so a listener left on an ad whose row has since
        // been rebound to another ad stays silent.
        TTAppDownloadListener downloadListener = new TTAppDownloadListener() {
            // Makes the in-progress message be logged once per listener rather than on every
            // progress update.
            private boolean mHasShowDownloadActive = false;

            @Override
            public void onIdle() {
                if (!isValid()) {
                    return;
                }
                Log.e("bindDownloadListener", "点击广告开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                    Log.e("bindDownloadListener", appName + " 下载中，点击暂停");
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }
                Log.e("bindDownloadListener", appName + " 下载暂停");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }
                Log.e("bindDownloadListener", appName + " 下载失败，重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (!isValid()) {
                    return;
                }
                Log.e("bindDownloadListener", appName + " 安装完成，点击打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }
                Log.e("bindDownloadListener", appName + " 下载成功，点击安装");
            }

            private boolean isValid() {
                // True only while this listener is still the one stored for its holder.
                return mTTAppDownloadListenerMap.get(adViewHolder) == this;
            }
        };

        ad.setDownloadListener(downloadListener);
        mTTAppDownloadListenerMap.put(adViewHolder, downloadListener);
    }

    /**
     * Holds the child views of one row; only the fields for that row's type are filled, and the
     * rest stay null.
     */
    static class ViewHolder {
        UrlImageView imageView;
        TextView articleTitle;
        TextView articleDesc;
        TextView datetime;
        TextView commentNums;

        UrlImageView advIcon;
        UrlImageView advImage;
        TextView advName;
        TextView advIntro;

        FrameLayout fl_ad_express;

    }
}
