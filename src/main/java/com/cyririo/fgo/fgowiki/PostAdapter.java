/*
 * Binds a list of Post objects to ListView rows for a thread feed, choosing one of five row
 * layouts per item: a promotion row, or a post row with zero, one, two or three cover images.
 * getItemViewType picks the layout from the post's flags and image count. getView inflates or
 * recycles the row through a ViewHolder, fills the covers, and hands the shared fields to
 * processPost. Image views keep their last URL in their tag and are marked selected when loading
 * was skipped during a scroll, so updateItemPics can load them later. Click listeners read the row
 * position stored on the tapped view and pass it, with a numeric type code, to a single
 * OnViewClickListener.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostAdapter extends BaseAdapter {

    /**
     * View type codes returned by getItemViewType. They must stay within 0 to VIEW_COUNT - 1,
     * because ListView uses them as indexes into its per-type recycler pools.
     */
    private static final int POST_ADV = 0;      // 推广贴
    private static final int POST_NONE = 1;     // 没有图片的帖子
    private static final int POST_ONE = 2;      // 带一张图片的帖子
    private static final int POST_TWO = 3;      // 带两张图片的帖子
    private static final int POST_THREE = 4;    // 带三张图片的帖子
    /**
     * Must equal the number of distinct type codes above, five here; a code at or above this value
     * would break view recycling.
     */
    private static final int VIEW_COUNT = 5;

    private LayoutInflater inflater;
    private List<Post> postList;

    /**
     * Prebuilt badge texts created once in the constructor and appended to titles, nicknames and
     * hot comments in processPost, so no bind has to rebuild these spans.
     */
    private SpannableString lv1, lv2, isVote, isHot, isCls, isUp, lv3, lv4, lv5;
    private ForegroundColorSpan fcsRed, fcsPurple;
    /**
     * Label strings shown in place of a count when the post's count is the string "0"; strNums is
     * a format pattern that receives the hot comment's up count.
     */
    private String strUp, strDown, strComment;
    private String strClicks, strNums, strCooma;
    private Drawable drawableUp, drawableDown;
    private int lvc1, lvc2;
    /**
     * checked is the current selection mode set by setChecked. state holds the value checked had
     * before the last setChecked call, which lets processPost tell that the mode has just gone
     * from on to off.
     */
    private boolean checked = false, state = false;
    /**
     * True while the list is scrolling; getView and processPost then skip network image loads and
     * mark the views selected for updateItemPics.
     */
    private boolean isScroll = false;

    private OnViewClickListener onViewClickListener;

    /**
     * Caches a row's child views on the row through setTag, so recycled rows skip findViewById.
     * Fields a layout lacks stay null: imageViewC exists only in the three-cover layout, and only
     * the promotion row fills the adv fields.
     */
    static class ViewHolder {
        boolean isAdv = false;
        TextView threadTitle, threadDesc, nickname, addTime, comments, downNums, upNums, comment, shareTo;
        UrlImageView avatar, advIcon, advImage;
        UrlImageView imageViewA, imageViewB, imageViewC;
        TextView advName, advIntro;
        ImageView checked, seal;
        LinearLayout imageContainer;
    }

    /**
     * Leaves postList null, so getCount reports 0 through its null check; inflater and the
     * prebuilt spans also stay null in this case.
     */
    public PostAdapter() {
    }

    /**
     * Keeps a reference to the given list rather than a copy, so later changes to it show after
     * notifyDataSetChanged. It then builds every reusable span from the context's resources.
     */
    public PostAdapter(List<Post> postList, Context context){
        this.postList = postList;
        inflater = LayoutInflater.from(context);

        RoundSpan span;

        // 限定UP
        this.isUp = new SpannableString(context.getResources().getString(R.string.text_limited_up));
        // Each badge is a RoundSpan built from two colour resources and a number (12 for these
        // tags, 10 for the level tags below), spread over the whole string.
        span = new RoundSpan(context.getResources().getColor(R.color.textRoyalGreen),
                context.getResources().getColor(R.color.textWhite), 12);
        isUp.setSpan(span, 0, isUp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // 经典
        this.isCls = new SpannableString(context.getResources().getString(R.string.text_classic));
        span = new RoundSpan(context.getResources().getColor(R.color.colorRed),
                context.getResources().getColor(R.color.textWhite), 12);
        isCls.setSpan(span, 0, isCls.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // 投票
        this.isVote = new SpannableString(context.getResources().getString(R.string.text_isvote));
        span = new RoundSpan(context.getResources().getColor(R.color.textRoyalBlue),
                context.getResources().getColor(R.color.textWhite), 12);
        isVote.setSpan(span, 0, isVote.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        this.lv1 = new SpannableString(context.getResources().getString(R.string.text_lv1));
        span = new RoundSpan(context.getResources().getColor(R.color.textLight),
                context.getResources().getColor(R.color.textDark), 10);
        lv1.setSpan(span, 0, lv1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        this.lv2 = new SpannableString(context.getResources().getString(R.string.text_lv2));
        span = new RoundSpan(context.getResources().getColor(R.color.textPurple),
                context.getResources().getColor(R.color.textWhite), 10);
        lv2.setSpan(span, 0, lv2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        this.strUp = context.getResources().getString(R.string.text_thumbup);
        this.strDown = context.getString(R.string.text_thumbdown);
        this.strComment = context.getString(R.string.text_comment);
        this.strClicks = context.getResources().getString(R.string.text_clicks);
        this.strNums = context.getResources().getString(R.string.text_upnums);
        this.strCooma = context.getResources().getString(R.string.text_comment_cooma);
        this.drawableUp = context.getResources().getDrawable(R.drawable.ic_icon_thumbup);
        this.drawableDown = context.getResources().getDrawable(R.drawable.ic_icon_thumbdown);
        this.isHot = new SpannableString(context.getResources().getString(R.string.text_hot_comment));
        Drawable drawableHot = inflater.getContext().getResources().getDrawable(R.drawable.ic_icon_fire);
        // The fire icon is scaled to 15 density-independent units square by multiplying by
        // Constants.density, for example 45 pixels at a density of 3.
        drawableHot.setBounds(0, 0, (int) (Constants.density*15), (int) (Constants.density*15));
        ImageSpan imageSpan = new ImageSpan(drawableHot);
        // The image span covers only characters 0 to 2, so the hot-comment string must be at least
        // two characters long or setSpan throws; any characters after those stay as text.
        isHot.setSpan(imageSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // One span instance each, shared by all rows; processPost attaches fcsRed to a fresh
        // SpannableString on every bind.
        fcsRed = new ForegroundColorSpan(context.getResources().getColor(R.color.textRoyalRed));
        fcsPurple = new ForegroundColorSpan(context.getResources().getColor(R.color.textPurple));

    }

    /**
     * Only stores the flag and redraws no rows, so pending images load only when updateItemPics is
     * called for each visible position.
     */
    public void setScroll(boolean scrollState) {
        this.isScroll = scrollState;
    }

    /**
     * Moves the old mode into state before storing the new one. Trace: starting from false/false,
     * setChecked(true) gives state false and checked true; setChecked(false) then gives state true
     * and checked false, which makes processPost restore the share view and hide the check mark.
     */
    public void setChecked(boolean status) {
        this.state = this.checked;
        this.checked = status;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getCount() {
        if (this.postList == null) return 0;
        return this.postList.size();
    }

    @Override
    public Post getItem(int position) {
        return this.postList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift whenever posts are inserted or removed ahead
        // of a row.
        return position;
    }

    /**
     * Promotions always get POST_ADV, and other posts map their image count to a layout. Example:
     * getSize 4 maps to POST_THREE, so only the first three images appear, while 7 or -1 reach the
     * default branch and get POST_NONE.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        Post post = getItem(position);
        if (post.isAdv()) {
            // 推广贴
            viewType = POST_ADV;
        } else {
            // 普通帖
            int size = post.getSize();
            switch (size) {
                default:
                case 0:
                    viewType = POST_NONE;
                    break;
                case 1:
                    viewType = POST_ONE;
                    break;
                case 2:
                    viewType = POST_TWO;
                    break;
                case 3:
                case 4:
                    viewType = POST_THREE;
                    break;
            }
        }

        // No-picture mode turns every non-promotion post into POST_NONE, so the cover layouts and
        // their image loading are skipped; promotion rows keep their images.
        if (Constants.noPicture) {
            // 无图模式下不显示图片
            if (viewType != POST_ADV)
                viewType = POST_NONE;
        }

        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        // Both the item and its type are read here, so the same post drives the layout choice and
        // the binding.
        Post p = getItem(position);
        int layoutId;
        Advertisement.Adv ad;

        switch (getItemViewType(position)) {
            case POST_TWO:
                if (convertView == null) {
                    layoutId = R.layout.listview_threads_two;
                    view = inflater.inflate(layoutId, null);
                    holder = new ViewHolder();
                    holder.avatar = (UrlImageView) view.findViewById(R.id.thread_avatar);
                    holder.imageContainer = (LinearLayout) view.findViewById(R.id.thread_covers);
                    holder.imageViewA = (UrlImageView) view.findViewById(R.id.thread_cover_a);
                    holder.imageViewB = (UrlImageView) view.findViewById(R.id.thread_cover_b);
                    holder.threadDesc = (TextView) view.findViewById(R.id.thread_desc);
                    holder.threadTitle = (TextView) view.findViewById(R.id.thread_title);
                    holder.nickname = (TextView) view.findViewById(R.id.thread_nickname);
                    holder.addTime = (TextView) view.findViewById(R.id.thread_addtime);
                    holder.comments = (TextView) view.findViewById(R.id.thread_comments);
                    holder.comment = (TextView) view.findViewById(R.id.thread_comment);
                    holder.upNums = (TextView) view.findViewById(R.id.thread_ups);
                    holder.downNums = (TextView) view.findViewById(R.id.thread_downs);
                    holder.shareTo = (TextView) view.findViewById(R.id.thread_share);
                    holder.checked = (ImageView) view.findViewById(R.id.thread_checked);
                    holder.seal = (ImageView) view.findViewById(R.id.thread_seal);
                    // Listeners are attached once per inflated row; they find the item through
                    // tags refreshed on every bind, not through a captured position.
                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.avatar.setOnClickListener(avatarClickListener);
                    // The comments view reports type 6 through shareClickListener, and the share
                    // view reports type 3 through commentClickListener.
                    holder.comments.setOnClickListener(shareClickListener);
                    holder.upNums.setOnClickListener(upClickListener);
                    holder.shareTo.setOnClickListener(commentClickListener);
                    holder.imageContainer.setOnClickListener(viewClickListener);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                // Refreshed on every bind so that viewClickListener reports this row's current
                // position after recycling.
                holder.imageContainer.setTag(position);
                String url2 = p.getImg(0, "large");
                // The tag holds the URL last bound to this cover; when it matches, the image
                // already requested is kept and nothing reloads. On a change the old bitmap is
                // cleared first, so the recycled row never shows the previous post's picture.
                if (holder.imageViewA.getTag() == null || !holder.imageViewA.getTag().toString().equals(url2)) {
                    holder.imageViewA.setTag(url2);
                    holder.imageViewA.setImageResource(0);
                    // An empty URL or an active scroll leaves the cover blank and selected, which
                    // is the mark updateItemPics checks before it loads from the tag.
                    if (!url2.isEmpty() && !isScroll) {
                        holder.imageViewA.setImageURL(url2, "temp");
                        holder.imageViewA.setSelected(false);
                    } else {
                        holder.imageViewA.setSelected(true);
                    }
                }
                String url3 = p.getImg(1, "large");
                if (holder.imageViewB.getTag() == null || !holder.imageViewB.getTag().toString().equals(url3)) {
                    holder.imageViewB.setTag(url3);
                    holder.imageViewB.setImageResource(0);
                    if (!url3.isEmpty() && !isScroll) {
                        holder.imageViewB.setImageURL(url3, "temp");
                        holder.imageViewB.setSelected(false);
                    } else {
                        holder.imageViewB.setSelected(true);
                    }
                }

                // 文章内容
                processPost(holder, p, position);
                break;
            case POST_THREE:
                if (convertView == null) {
                    layoutId = R.layout.listview_threads_three;
                    view = inflater.inflate(layoutId, null);
                    holder = new ViewHolder();
                    holder.avatar = (UrlImageView) view.findViewById(R.id.thread_avatar);
                    holder.imageContainer = (LinearLayout) view.findViewById(R.id.thread_covers);
                    holder.imageViewA = (UrlImageView) view.findViewById(R.id.thread_cover_a);
                    holder.imageViewB = (UrlImageView) view.findViewById(R.id.thread_cover_b);
                    holder.imageViewC = (UrlImageView) view.findViewById(R.id.thread_cover_c);
                    holder.threadDesc = (TextView) view.findViewById(R.id.thread_desc);
                    holder.threadTitle = (TextView) view.findViewById(R.id.thread_title);
                    holder.nickname = (TextView) view.findViewById(R.id.thread_nickname);
                    holder.addTime = (TextView) view.findViewById(R.id.thread_addtime);
                    holder.comments = (TextView) view.findViewById(R.id.thread_comments);
                    holder.comment = (TextView) view.findViewById(R.id.thread_comment);
                    holder.upNums = (TextView) view.findViewById(R.id.thread_ups);
                    holder.downNums = (TextView) view.findViewById(R.id.thread_downs);
                    holder.shareTo = (TextView) view.findViewById(R.id.thread_share);
                    holder.checked = (ImageView) view.findViewById(R.id.thread_checked);
                    holder.seal = (ImageView) view.findViewById(R.id.thread_seal);
                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(shareClickListener);
                    holder.upNums.setOnClickListener(upClickListener);
                    holder.shareTo.setOnClickListener(commentClickListener);
                    holder.imageContainer.setOnClickListener(viewClickListener);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                holder.imageContainer.setTag(position);
                // Same tag check as in the two-cover branch, applied to image slots 0, 1 and 2 in
                // turn.
                String url41 = p.getImg(0, "large");
                if (holder.imageViewA.getTag() == null || !holder.imageViewA.getTag().toString().equals(url41)) {
                    holder.imageViewA.setTag(url41);
                    holder.imageViewA.setImageResource(0);
                    if (!url41.isEmpty() && !isScroll) {
                        holder.imageViewA.setImageURL(url41, "temp");
                        holder.imageViewA.setSelected(false);
                    } else {
                        holder.imageViewA.setSelected(true);
                    }
                }
                String url42 = p.getImg(1, "large");
                if (holder.imageViewB.getTag() == null || !holder.imageViewB.getTag().toString().equals(url42)) {
                    holder.imageViewB.setTag(url42);
                    holder.imageViewB.setImageResource(0);
                    if (!url42.isEmpty() && !isScroll) {
                        holder.imageViewB.setImageURL(url42, "temp");
                        holder.imageViewB.setSelected(false);
                    } else {
                        holder.imageViewB.setSelected(true);
                    }
                }
                String url43 = p.getImg(2, "large");
                if (holder.imageViewC.getTag() == null || !holder.imageViewC.getTag().toString().equals(url43)) {
                    holder.imageViewC.setTag(url43);
                    holder.imageViewC.setImageResource(0);
                    if (!url43.isEmpty() && !isScroll) {
                        holder.imageViewC.setImageURL(url43, "temp");
                        holder.imageViewC.setSelected(false);
                    } else {
                        holder.imageViewC.setSelected(true);
                    }
                }

                // 文章内容
                processPost(holder, p, position);
                break;
            case POST_ONE:
                if (convertView == null) {
                    layoutId = R.layout.listview_threads_one;
                    view = inflater.inflate(layoutId, null);
                    holder = new ViewHolder();
                    holder.avatar = (UrlImageView) view.findViewById(R.id.thread_avatar);
                    holder.imageContainer = (LinearLayout) view.findViewById(R.id.thread_covers);
                    holder.imageViewA = (UrlImageView) view.findViewById(R.id.thread_cover_a);
                    holder.threadDesc = (TextView) view.findViewById(R.id.thread_desc);
                    holder.threadTitle = (TextView) view.findViewById(R.id.thread_title);
                    holder.nickname = (TextView) view.findViewById(R.id.thread_nickname);
                    holder.addTime = (TextView) view.findViewById(R.id.thread_addtime);
                    holder.comments = (TextView) view.findViewById(R.id.thread_comments);
                    holder.comment = (TextView) view.findViewById(R.id.thread_comment);
                    holder.upNums = (TextView) view.findViewById(R.id.thread_ups);
                    holder.downNums = (TextView) view.findViewById(R.id.thread_downs);
                    holder.shareTo = (TextView) view.findViewById(R.id.thread_share);
                    holder.checked = (ImageView) view.findViewById(R.id.thread_checked);
                    holder.seal = (ImageView) view.findViewById(R.id.thread_seal);
                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(shareClickListener);
                    holder.upNums.setOnClickListener(upClickListener);
                    holder.shareTo.setOnClickListener(commentClickListener);
                    holder.imageContainer.setOnClickListener(viewClickListener);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                holder.imageContainer.setTag(position);
                String url1 = p.getImg(0, "large");
                if (holder.imageViewA.getTag() == null || !holder.imageViewA.getTag().toString().equals(url1)) {
                    holder.imageViewA.setTag(url1);
                    holder.imageViewA.setImageResource(0);
                    if (!url1.isEmpty() && !isScroll) {
                        holder.imageViewA.setImageURL(url1, "temp");
                        holder.imageViewA.setSelected(false);
                    } else {
                        holder.imageViewA.setSelected(true);
                    }
                }

                // 文章内容
                processPost(holder, p, position);
                break;
            case POST_NONE:
                if (convertView == null) {
                    // The plain layout has no cover views or image container, so only the shared
                    // post fields are looked up and imageContainer stays null.
                    layoutId = R.layout.listview_threads;
                    view = inflater.inflate(layoutId, null);
                    holder = new ViewHolder();
                    holder.avatar = (UrlImageView) view.findViewById(R.id.thread_avatar);
                    holder.threadDesc = (TextView) view.findViewById(R.id.thread_desc);
                    holder.threadTitle = (TextView) view.findViewById(R.id.thread_title);
                    holder.nickname = (TextView) view.findViewById(R.id.thread_nickname);
                    holder.addTime = (TextView) view.findViewById(R.id.thread_addtime);
                    holder.comments = (TextView) view.findViewById(R.id.thread_comments);
                    holder.comment = (TextView) view.findViewById(R.id.thread_comment);
                    holder.upNums = (TextView) view.findViewById(R.id.thread_ups);
                    holder.downNums = (TextView) view.findViewById(R.id.thread_downs);
                    holder.shareTo = (TextView) view.findViewById(R.id.thread_share);
                    holder.checked = (ImageView) view.findViewById(R.id.thread_checked);
                    holder.seal = (ImageView) view.findViewById(R.id.thread_seal);
                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(shareClickListener);
                    holder.upNums.setOnClickListener(upClickListener);
                    holder.shareTo.setOnClickListener(commentClickListener);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                // 文章内容
                processPost(holder, p, position);
                break;
            case POST_ADV:
                // The promotion is looked up by the post's advId before the row is bound; its icon
                // URL, image URL, name and intro fill the row.
                ad = Advertisement.shared().get(p.advId());
                if (convertView == null) {
                    layoutId = R.layout.listview_threads_ads;
                    view = inflater.inflate(layoutId, null);
                    holder = new ViewHolder();
                    // Marks the holder as belonging to a promotion row; none of the post fields
                    // are set on it.
                    holder.isAdv = true;
                    holder.advIcon = (UrlImageView) view.findViewById(R.id.threads_ads_icon);
                    holder.advImage = (UrlImageView) view.findViewById(R.id.threads_ads_image);
                    holder.advName = (TextView) view.findViewById(R.id.threads_ads_name);
                    holder.advIntro = (TextView) view.findViewById(R.id.threads_ads_remark);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // 推广内容
                UrlImageView advIcon = holder.advIcon;
                // Same URL-in-tag check as the covers, but promotion images load at once even
                // while scrolling, and they pass "cover" instead of "temp".
                if (advIcon.getTag() == null || !advIcon.getTag().toString().equals(ad.icon)) {
                    advIcon.setTag(ad.icon);
                    advIcon.setImageURL(ad.icon, "cover");
                }
                UrlImageView advImage = holder.advImage;
                if (advImage.getTag() == null || !advImage.getTag().toString().equals(ad.image)) {
                    advImage.setTag(ad.image);
                    advImage.setImageURL(ad.image, "cover");
                }
                holder.advName.setText(ad.name);
                holder.advIntro.setText(ad.intro);

                break;
        }

        return view;
    }

    /**
     * Fills the fields that every post layout shares: avatar, description, badge title, nickname
     * with level icon, seal, time, counts, selection mode and hot comment. getView calls it from
     * the four post branches after the covers, with the holder already attached to the row.
     */
    private void processPost(ViewHolder holder, Post p, int position) {
        UrlImageView img = holder.avatar;

        // 头像
        String url = p.getAvatar();
        // The position is stored as text in the avatar's content description, which
        // avatarClickListener parses back when the avatar is tapped.
        img.setContentDescription("" + position);
        if (img.getTag() == null || !img.getTag().toString().equals(url)) {
            img.setTag(url);
            img.setImageResource(0);
            // A non-empty URL loads now or, while scrolling, is marked selected for
            // updateItemPics; an empty URL shows the built-in im_blackman drawable instead.
            if (!url.isEmpty()){
                if (!isScroll) {
                    img.setImageURL(url, "avatar");
                    img.setSelected(false);
                } else {
                    // 不加载图片，设置selected，以便在列表停止滚动时加载
                    img.setSelected(true);
                }
            } else {
                img.setImageResource(R.drawable.im_blackman);
            }
        }
        // 文章说明
        holder.threadDesc.setText(p.getDesc());

        // 文章名
        TextView title = holder.threadTitle;
        // The title is rebuilt on every bind: cleared, then the UP, classic and vote badges in
        // that fixed order, each followed by a space, then the title text. Example: a classic vote
        // post reads classic badge, space, vote badge, space, title.
        title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        title.setText("");
        if (p.isUp()) {title.append(isUp); title.append(" ");}
        if (p.isClassic()) {title.append(isCls); title.append(" ");}
        if (p.isVote()) {title.append(isVote); title.append(" ");}
        title.append(p.getTitle());

        // 用户名{等级}{权限}
        TextView nickname = holder.nickname;
        nickname.setTag(position);      // 点击昵称时读取位置
        nickname.setText(p.getNickname());
        nickname.append(" ");   // 加一个空格，为了设置IconId

        // No level icon is appended when the level string is empty or "0". Role "1" uses the icon
        // for "s" whatever the level; otherwise level "3", for example, looks up umo_lv_3.
        String userLevel = p.getLevel();
        if (!userLevel.isEmpty() && !userLevel.equals("0")) {
            if (p.getRole().equals("1")) {
                nickname.append(parseLevel("s"));
            } else {
                nickname.append(parseLevel(userLevel));
            }
        }
        // 印章
        ImageView check = holder.seal;
        String seal = p.getSeal();
        // An empty or "0" seal clears the image. Other values resolve to seal_ plus the value, and
        // an unknown name gives id 0, which also clears the image.
        if (!seal.isEmpty() && !seal.equals("0")) {
            check.setImageResource(getSealResources(seal));
        } else {
            check.setImageResource(0);
        }

        // 添加时间
        TextView addTime = holder.addTime;
        addTime.setText(p.getAddTime());

        // 评论数
        TextView comments = holder.comments;
        // Counts arrive as strings, and only the exact string "0" is replaced by the label; any
        // other value is shown as it is.
        if (p.getComments().equals("0")) {
            comments.setText(strComment);
        } else
            comments.setText(p.getComments());
        comments.setTag(position);

        // 赞数
        TextView upNums = holder.upNums;
        if (p.getUpNums().equals("0")) {
            upNums.setText(strUp);
        } else
            upNums.setText(p.getUpNums());
        upNums.setTag(position);   // 点赞值
        // A recycled count view left selected gets its drawable reset to drawableUp and its
        // selection cleared, so the previous item's state does not carry over.
        if (upNums.isSelected()) {
            upNums.setCompoundDrawablesWithIntrinsicBounds(drawableUp, null, null, null);
            upNums.setSelected(false);
        }

        // 点击数
        TextView downNums = holder.downNums;
        // This view shows the post's click count under the downNums name, with strClicks standing
        // in for "0".
        if (p.getClicks().equals("0")) {
            downNums.setText(strClicks);
        } else
            downNums.setText(p.getClicks());

        // 点击分享并选中
        TextView shareTo = holder.shareTo;
        shareTo.setTag(position);     // 点击进入评论
        ImageView checked = holder.checked;
        // In selection mode the share view is hidden and the check mark shown, and the mark is
        // selected exactly when the post's isChecked is true. Visibility is only set when the
        // current value differs.
        if (this.checked) {
            // 分享
            if (shareTo.getVisibility() == View.VISIBLE) {
                shareTo.setVisibility(View.GONE);
            }
            if (checked.getVisibility() == View.GONE) {
                checked.setVisibility(View.VISIBLE);
            }
            if (p.isChecked())
                checked.setSelected(true);
            else
                checked.setSelected(false);
        } else {
            // Outside selection mode, visibility is restored only while state differs from
            // checked, which holds from a setChecked(false) that follows setChecked(true) until
            // the next setChecked call. Rows bound before selection mode was ever entered keep
            // their layout's own visibility.
            if (state != this.checked) {
                // 分享状态刚刚发生过改变时执行
                if (shareTo.getVisibility() == View.GONE) {
                    shareTo.setVisibility(View.VISIBLE);
                }
                if (checked.getVisibility() == View.VISIBLE) {
                    checked.setVisibility(View.GONE);
                }
            }
        }

        // 评论
        TextView c = holder.comment;
        Comment com = p.getComment();
        // Posts without a hot comment hide the line. Otherwise it is built as the fire-icon text,
        // then the comment's up count formatted through strNums in red at 0.8 size, a space, and
        // the content with line breaks turned into spaces and face codes turned into images.
        if (com == null) {
            c.setVisibility(View.GONE);
        } else {
            c.setVisibility(View.VISIBLE);
            com = p.getComment();
            c.setText(isHot);
            String str = String.format(strNums, com.getUpNums());
            // A new SpannableString is made on every bind, because the red and size spans are
            // attached to this particular text.
            SpannableString sp1 = new SpannableString(str);
            sp1.setSpan(fcsRed, 0, str.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sp1.setSpan(new RelativeSizeSpan(0.8f), 0, str.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            c.append(sp1);
            c.append(" ");
            c.append(parseMessage(com.getContent().replace("\n", " ")));
        }

    }

    /**
     * Rebinds one row in place when only its data changed. The child index is the adapter position
     * minus the first visible position: position 5 with first visible 3 gives child 2. Positions
     * outside the visible range are ignored and are bound normally when they scroll into view.
     */
    public void updateItemView(ListView listView, int pos) {
        int position = pos - listView.getFirstVisiblePosition();
        if (position >= 0 && position < listView.getChildCount()) {
            View view = listView.getChildAt(position);
            getView(pos, view, listView);
        }
    }

    /**
     * Loads the images skipped during scrolling for one visible row, using the URLs kept in the
     * tags. Covers are checked in the order A, B, C, and the method returns at the first cover
     * that is missing or not selected.
     */
    public void updateItemPics(ListView listView, int pos) {
        int first = listView.getFirstVisiblePosition();
        int position = pos - first;
        if (position >= 0 && position < listView.getChildCount()) {
            View view = listView.getChildAt(position);
            UrlImageView img = (UrlImageView) view.findViewById(R.id.thread_avatar);
            // selected 表示滚动时没有加载图片
            if (img != null && img.isSelected() && img.getTag() != null) {
                img.setImageURL(img.getTag().toString(), "avatar");
            }
            UrlImageView coverA = (UrlImageView) view.findViewById(R.id.thread_cover_a);
            // Plain and promotion rows have no thread_cover_a, so processing stops here, after the
            // avatar.
            if (coverA == null) return;
            if (!coverA.isSelected()) return;
            if (coverA.getVisibility() == View.VISIBLE && coverA.getTag() != null)
                coverA.setImageURL(coverA.getTag().toString(), "temp");
            UrlImageView coverB = (UrlImageView) view.findViewById(R.id.thread_cover_b);
            if (!coverB.isSelected()) return;
            if (coverB.getVisibility() == View.VISIBLE && coverB.getTag() != null)
                coverB.setImageURL(coverB.getTag().toString(), "temp");
            UrlImageView coverC = (UrlImageView) view.findViewById(R.id.thread_cover_c);
            if (!coverC.isSelected()) return;
            if (coverC.getVisibility() == View.VISIBLE && coverC.getTag() != null)
                coverC.setImageURL(coverC.getTag().toString(), "temp");
        }
    }

    /**
     * 评论点击监听
     */
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                // Reads the Integer position that processPost stored in the tag and reports type
                // 3; the unboxing cast fails if the tag is not an Integer.
                int position = (int) v.getTag();
                onViewClickListener.onViewClick(v, position, 3);
            }
        }
    };

    /**
     * Serves both the avatar and the nickname and reports type 2 for either.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int position;
                // An image view carries its position in the content description and a text view
                // carries it in the tag; processPost sets both.
                if (v instanceof ImageView) {
                    position = Integer.parseInt(v.getContentDescription().toString());
                } else {
                    position = (int) v.getTag();
                }
                onViewClickListener.onViewClick(v, position, 2);
            }
        }
    };

    /**
     * 图片区域点击监听
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                // getView sets the image container's tag for every cover layout; type 1 marks a
                // tap on the image area.
                int position = (int) v.getTag();
                onViewClickListener.onViewClick(v, position, 1);
            }
        }
    };

    /**
     * Bound to the up count view; reports type 4 with the position from its tag.
     */
    private View.OnClickListener upClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int position = (int) v.getTag();
                onViewClickListener.onViewClick(v, position, 4);
            }
        }
    };


    /**
     * Bound to the comments count view; reports type 6 with the position from its tag.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int position = (int) v.getTag();
                onViewClickListener.onViewClick(v, position, 6);
            }
        }
    };

    /**
     * Reports type 5 with the tag position of whatever view it is attached to.
     */
    private View.OnClickListener downClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int position = (int) v.getTag();
                onViewClickListener.onViewClick(v, position, 5);
            }
        }
    };

    // 获取印章图片资源id
    private int getSealResources(String s) {
        // Resolves seal_ plus the code as a drawable name in the app package. getIdentifier
        // returns 0 when no such drawable exists, and 0 is also returned if the lookup throws.
        int id = 0;
        String name = "seal_" + s;
        try {
            id = inflater.getContext().getResources().getIdentifier(name, "drawable",
                    "com.cyririo.fgo.fgowiki");
        } catch (Exception e){
        }
        return id;
    }

    /**
     * 获取用户等级iconId，为了字符设置
     */
    private SpannableStringBuilder parseLevel(String s) {
        // Returns the level text itself with an ImageSpan over all of it, so the icon replaces
        // those characters on screen. If the drawable is missing, getDrawable throws for id 0, the
        // error is printed and the plain text is returned.
        String name = "umo_lv_" + s;
        SpannableStringBuilder ssb = new SpannableStringBuilder(s);
        try {
            int id = inflater.getContext().getResources().getIdentifier(name,
                    "drawable", "com.cyririo.fgo.fgowiki");
            Drawable drawable = inflater.getContext().getResources().getDrawable(id);
            drawable.setBounds(0, 0,
                    (int) (Constants.density*11), (int) (Constants.density*16));
            if (Constants.nightMode)
                drawable.setAlpha(128 + 2);
            ssb.setSpan(new ImageSpan(drawable), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e){
            e.printStackTrace();
        }
        return ssb;
    }

    /**
     * 判断是否是表情匹配，并作出相应替换
     */
    private SpannableStringBuilder parseMessage(String sb) {
        // Matches codes such as [em_face12]; the brackets are cut off to form the drawable name
        // em_face12.
        String patternStr = "\\[em_face[\\d]+\\]";
        String sbTitle = sb;
        SpannableStringBuilder ssb = new SpannableStringBuilder(sbTitle);
        Pattern pc = Pattern.compile(patternStr);
        Matcher mc = pc.matcher(sbTitle);
        // Each match keeps its characters in the text and gets an ImageSpan over them: in "hi
        // [em_face12]" the span covers 3 to 14. A code with no drawable stays as plain text, and
        // the loop moves on to the next match.
        while (mc.find()) {
            int s = mc.start();
            int e = mc.end();
            String label = mc.group();
            String name = label.substring(1, label.length() - 1);
            try {
                int id = inflater.getContext().getResources().getIdentifier(name,
                        "drawable", "com.cyririo.fgo.fgowiki");
                Drawable drawable = inflater.getContext().getResources().getDrawable(id);
                int size = (int) (Constants.density*15);
                drawable.setBounds(0, 0, size, size);
                if (Constants.nightMode)
                    drawable.setAlpha(128 + 2);
                ImageSpan img = new ImageSpan(drawable);
                ssb.setSpan(img, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return ssb;
    }

    /**
     * Only one listener is held, so setting another replaces it. Null silences every click
     * listener, because each of them checks for null first.
     */
    public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
        this.onViewClickListener = onViewClickListener;
    }

    /**
     * Type codes sent by this adapter: 1 image area, 2 avatar or nickname, 3 share view, 4 up
     * count, 5 from downClickListener, 6 comments count.
     */
    public interface OnViewClickListener {
        void onViewClick(View view, int position, int type);
    }

}
