package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Binds a list of Article entries to list rows using three layouts: an advertisement row, a
 * text-only row and a row with a cover image. getItemViewType chooses the layout. getView inflates
 * a layout only when no recycled view is given, keeps its child views in a ViewHolder stored as
 * the view's tag, and fills them from either the Advertisement entry named by advId or the
 * article's fields. Constants.noPicture switches every non-ad row to the text-only layout.
 */
public class ArticleAdapter extends BaseAdapter {
    private static final int VIEW_COUNT = 3, ARTICLE_ADS = 0, ARTICLE_NONE = 1, ARTICLE_ONE = 2;
    private LayoutInflater inflater = null;
    private List<Article> articleList;

    public ArticleAdapter(List<Article> articleList, Context ctx) {
        this.articleList = articleList;
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * Leaves the list and inflater null; getCount then returns 0, so getView is never reached.
     */
    public ArticleAdapter() { }

    @Override
    public int getItemViewType(int position) {
        Article a = getItem(position);
        // An ad entry gives 0, an empty cover URL gives 1 and any other URL gives 2; the next line
        // then forces 1 for non-ads when noPicture is on.
        int type = a.isAdv() ? ARTICLE_ADS : (a.getCoverUrl().isEmpty() ? ARTICLE_NONE : ARTICLE_ONE);
        type = (Constants.noPicture && type != ARTICLE_ADS) ? ARTICLE_NONE : type;
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover all three type values 0..2, because the list only recycles a view into a row
        // of the same type.
        return VIEW_COUNT;
    }

    @Override
    public int getCount() {
        return articleList == null ? 0 : articleList.size();
    }

    @Override
    public Article getItem(int i) {
        return articleList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Article a = getItem(i);
        ViewHolder holder = null;
        // A recycled view comes from a row of the same type, so its holder matches the layout
        // chosen below.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        }

        int typeCode = getItemViewType(i);
        switch (typeCode) {
            case ARTICLE_ADS:
                Advertisement.Adv adv = Advertisement.shared().get(a.advId());
                if (null == holder) {
                    view = inflater.inflate(R.layout.listview_article_ads, null);
                    holder = new ViewHolder();
                    holder.isAdv = true;
                    holder.advIcon = (UrlImageView) view.findViewById(R.id.article_ads_icon);
                    holder.advImage = (UrlImageView) view.findViewById(R.id.article_ads_image);
                    holder.advName = (TextView) view.findViewById(R.id.article_ads_name);
                    holder.advIntro = (TextView) view.findViewById(R.id.article_ads_remark);
                    view.setTag(holder);
                }
                // 图标
                if (holder.advIcon.getTag() == null || !holder.advIcon.getTag().toString().equals(adv.icon)) {
                    holder.advIcon.setTag(adv.icon);
                    holder.advIcon.setImageURL(adv.icon, "cover");
                }

                // 图片
                if (holder.advImage.getTag() == null || !holder.advImage.getTag().toString().equals(adv.image)) {
                    holder.advImage.setTag(adv.image);
                    holder.advImage.setImageURL(adv.image, "cover");
                }

                holder.advName.setText(adv.name);
                holder.advIntro.setText(adv.intro);
                break;
        case ARTICLE_NONE:
            if(null == holder) {
                view = inflater.inflate(R.layout.listview_article, null);
            }
            break;
        case ARTICLE_ONE:
            if(null == holder) {
                view = inflater.inflate(R.layout.listview_article_one, null);
            }
            break;
        }

        // Holder setup for the text rows. imageView is used only in the cover branch below, which
        // runs under the same conditions that chose the cover layout.
        if (null == holder) {
            holder = new ViewHolder();
            holder.imageView = (UrlImageView) view.findViewById(R.id.article_cover);
            holder.articleTitle = (TextView) view.findViewById(R.id.article_title);
            holder.articleDesc = (TextView) view.findViewById(R.id.article_desc);
            holder.datetime = (TextView) view.findViewById(R.id.datetime);
            holder.commentNums = (TextView) view.findViewById(R.id.comment_nums);
            view.setTag(holder);
        }

        // Ad rows stop here because their holder has none of the article views filled.
        if(holder.isAdv) return view;
        // 封面缩略图
        UrlImageView imageView = holder.imageView;
        TextView articleTitle = holder.articleTitle;
        TextView articleDesc = holder.articleDesc;
        TextView datetime = holder.datetime;
        TextView commentNums = holder.commentNums;

        if(a.getCoverUrl().isEmpty() || (Constants.noPicture)) {
            articleDesc.setText(a.getDesc());
        } else {
            if (imageView.getTag() == null || !imageView.getTag().toString().equals(a.getCoverUrl())) {
                imageView.setTag(a.getCoverUrl());
                // Clears the old picture so a recycled row does not show the previous cover while
                // the new one loads.
                imageView.setImageResource(0);
                imageView.setImageURL(a.getCoverUrl(), "cover");
            }
        }

        articleTitle.setText(a.getTitle());
        datetime.setText(a.getDateTime());
        commentNums.setText(a.getCommentNums());
        return view;
    }

    /**
     * A static nested class, so holders keep no reference to the adapter.
     */
    static class ViewHolder {
        UrlImageView imageView;
        TextView articleTitle, articleDesc, datetime, commentNums;
        UrlImageView advIcon, advImage;
        TextView advName, advIntro;
        boolean isAdv = false;
    }
}
