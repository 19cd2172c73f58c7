/*
 * Binds a list of PostBean entries to ListView rows, choosing among six row layouts: SDK express
 * ads, in-house ads, and posts with no, one, two or three cover images. getView inflates a row or
 * reuses one, caches its child views in a ViewHolder kept as the row tag, loads cover images, and
 * passes the shared post fields to processPost. Styled badges, labels and drawables are built once
 * in the constructor and reused on every bind. Row clicks go through one OnViewClickListener with
 * the row position and a numeric action code. The isScroll flag defers image downloads, and
 * updateItemPics fills the deferred images in later.
 */
package com.cyririo.fgo.fgowiki.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.cyririo.fgo.fgowiki.Constants;
import com.cyririo.fgo.fgowiki.R;
import com.cyririo.fgo.fgowiki.bean.Comment;
import com.cyririo.fgo.fgowiki.bean.Post;
import com.cyririo.fgo.fgowiki.bean.PostBean;
import com.cyririo.fgo.fgowiki.data.Advertisement;
import com.cyririo.fgo.fgowiki.widget.RoundSpan;
import com.cyririo.fgo.fgowiki.widget.TTDislikeDialog;
import com.cyririo.fgo.fgowiki.widget.UrlImageView;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the caller's list by reference rather than copying it. Removals made here, such as the ad
 * dislike path, change the caller's list, and the caller must call notifyDataSetChanged after its
 * own changes.
 */
public class PostAdapter extends BaseAdapter {
    private Context context;
    private List<PostBean> postList;
    private LayoutInflater inflater;
    /**
     * Title badges prepared once in the constructor; each has a RoundSpan over its whole text, and
     * processPost appends them to a row's title in a fixed order.
     */
    private SpannableString isUp;
    private SpannableString isCls;
    private SpannableString isVote;
    private SpannableString lv1;
    private SpannableString lv2;
    private SpannableString lv3;
    private SpannableString lv4;
    private SpannableString lv5;
    /**
     * Labels shown in place of a counter whose value is the string "0"; strNums is a format
     * pattern filled with a hot comment's up count.
     */
    private String strUp, strDown, strComment, strClicks, strNums, strCooma;
    /**
     * The thumb-up icon is put back on the up counter when a reused row is found still selected.
     */
    private Drawable drawableUp, drawableDown;
    /**
     * Hot-comment prefix whose first two characters are drawn as a fire icon.
     */
    private SpannableString isHot;
    private ForegroundColorSpan fcsRed, fcsPurple;

    /**
     * Values returned by getItemViewType; they must stay between 0 and VIEW_COUNT - 1, because
     * ListView keeps its recycled views in one bin per type.
     */
    private static final int POST_ADV = 0;
    private static final int POST_NONE = 1;
    private static final int POST_ONE = 2;
    private static final int POST_TWO = 3;
    private static final int POST_THREE = 4;
    private static final int POST_TT_AD = 5;
    private static final int VIEW_COUNT = 6;
    private int lvc1, lvc2;
    /**
     * checked turns selection mode on for every row; state holds the value before the last
     * setChecked call, so processPost can detect a switch from on to off.
     */
    private boolean checked = false;
    private boolean state = false;
    /**
     * While true, image binds record the URL in the view tag and mark the view selected instead of
     * downloading; updateItemPics later loads views marked this way.
     */
    private boolean isScroll = false;

    /**
     * Latest download listener for each ad row holder. ViewHolder does not override equals, so
     * keys compare by identity. A listener left over from an earlier bind of a recycled holder no
     * longer matches the entry and ignores its callbacks.
     */
    private Map<ViewHolder, TTAppDownloadListener> mTTAppDownloadListenerMap = new WeakHashMap<>();

    /**
     * viewType here is an action code, not an adapter view type: 1 for the cover container, 2 for
     * avatar or nickname, 3 for the shareTo view, 4 for the up counter and 6 for the comment-count
     * view.
     */
    public interface OnViewClickListener {
        void onViewClick(View view, int position, int viewType);
    }

    private OnViewClickListener onViewClickListener;

    /**
     * Leaves the list, context and inflater null; getCount then reports 0, so a ListView never
     * asks this adapter for a row.
     */
    public PostAdapter() {
    }

    /**
     * Every span, string and drawable used during binding is created here once, so no row bind
     * needs to read resources except the name-based lookups for seals, level badges and faces.
     */
    public PostAdapter(List<PostBean> data, Context context) {
        this.context = context;
        this.postList = data;

        inflater = LayoutInflater.from(context);

        isUp = new SpannableString(context.getResources().getString(R.string.text_limited_up));
        // The title badges pass 12 as the RoundSpan's third argument, while the level badges below
        // pass 10; each span covers the whole string, from 0 to its length.
        RoundSpan rs = new RoundSpan(context.getResources().getColor(R.color.textRoyalGreen),
                context.getResources().getColor(R.color.textWhite), 12);
        isUp.setSpan(rs, 0, isUp.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        isCls = new SpannableString(context.getResources().getString(R.string.text_classic));
        rs = new RoundSpan(context.getResources().getColor(R.color.colorRed),
                context.getResources().getColor(R.color.textWhite), 12);
        isCls.setSpan(rs, 0, isCls.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        isVote = new SpannableString(context.getResources().getString(R.string.text_isvote));
        rs = new RoundSpan(context.getResources().getColor(R.color.textRoyalBlue),
                context.getResources().getColor(R.color.textWhite), 12);
        isVote.setSpan(rs, 0, isVote.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        lv1 = new SpannableString(context.getResources().getString(R.string.text_lv1));
        rs = new RoundSpan(context.getResources().getColor(R.color.textLight),
                context.getResources().getColor(R.color.textDark), 10);
        lv1.setSpan(rs, 0, lv1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        lv2 = new SpannableString(context.getResources().getString(R.string.text_lv2));
        rs = new RoundSpan(context.getResources().getColor(R.color.textPurple),
                context.getResources().getColor(R.color.textWhite), 10);
        lv2.setSpan(rs, 0, lv2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        strUp = context.getResources().getString(R.string.text_thumbup);
        strDown = context.getString(R.string.text_thumbdown);
        strComment = context.getString(R.string.text_comment);
        strClicks = context.getResources().getString(R.string.text_clicks);
        strNums = context.getResources().getString(R.string.text_upnums);
        strCooma = context.getResources().getString(R.string.text_comment_cooma);

        drawableUp = context.getResources().getDrawable(R.drawable.ic_icon_thumbup);
        drawableDown = context.getResources().getDrawable(R.drawable.ic_icon_thumbdown);


        // The ImageSpan covers characters 0 to 2, so this string resource needs at least two
        // characters, or setSpan throws IndexOutOfBoundsException.
        isHot = new SpannableString(context.getResources().getString(R.string.text_hot_comment));
        Drawable d = inflater.getContext().getResources().getDrawable( R.drawable.ic_icon_fire );
        // The fire icon is 15 dp square; with Constants.density at 3.0, it is 45 pixels per side.
        int dp = (int) (15 * Constants.density);
        d.setBounds(0,0, dp, dp );
        ImageSpan span = new ImageSpan(d);
        isHot.setSpan(span,0,2,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // fcsRed is created once and set on every hot-comment count string built in processPost.
        fcsRed = new ForegroundColorSpan(context.getResources().getColor(R.color.textRoyalRed));
        fcsPurple = new ForegroundColorSpan(context.getResources().getColor(R.color.textPurple));
    }

    /**
     * Affects only binds made after the change. After setting the flag back to false, call
     * updateItemPics for each visible row to load the images that were skipped.
     */
    public void setScroll(boolean s) {
        this.isScroll = s;
    }

    /**
     * Saves the old mode in state before storing the new one. After setChecked(true) then
     * setChecked(false), state is true and checked is false, so rebinding rows brings their share
     * buttons back. A second setChecked(false) makes state false again. Rows redraw only after
     * notifyDataSetChanged or updateItemView.
     */
    public void setChecked(boolean checked) {
        state = this.checked;
        this.checked = checked;
    }

    public int getCount() {
        // A null list counts as empty, which is the case after the no-argument constructor.
        return postList == null ? 0 : postList.size();
    }

    @Override
    public PostBean getItem(int i) {
        // Has no bounds check of its own; positions outside the list throw from List.get, and
        // getItemViewType and getView call this first.
        return postList.get(i);
    }

    public List<PostBean> getData() {
        return postList;
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes for every later item when an entry is
        // removed.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        PostBean item = getItem(position);
        
        // SDK ad entries are tested before getPost is read, so an ad bean does not need to carry a
        // post.
        if (item.getIsTTAd()) {
            return POST_TT_AD;
        }

        Post post = item.getPost();
        if (post.isAdv()) {
            return POST_ADV;
        }
        // Picture count maps to layouts: 1 to POST_ONE, 2 to POST_TWO, 3 or 4 to POST_THREE, which
        // shows only the first three pictures, and any other count, including 0, to POST_NONE.
        int size = post.getSize();

        int r;
        switch (size) {
            case 1:
                r = POST_ONE;
                break;
            case 2:
                r = POST_TWO;
                break;
            case 3:
            case 4:
                r = POST_THREE;
                break;
            default:
                r = POST_NONE;
        }

        // With Constants.noPicture set, every picture layout falls back to the text-only row;
        // in-house ads have already returned above, so they keep their own layout.
        if (Constants.noPicture && r != POST_ADV) {
            r = POST_NONE;
        }

        return r;
    }

    /**
     * Reuses convertView through its tag. ListView recycles views by the type from
     * getItemViewType, so a reused view was inflated by the same case and holds a matching
     * ViewHolder. Each case fills its holder and wires click listeners only on first inflation,
     * then rebinds data on every call. updateItemView also calls this with a live on-screen child
     * to refresh it in place.
     */
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        PostBean adPosiBean = getItem(position);
        Post post = adPosiBean.getPost();

        ViewHolder holder = null;
        int vt = getItemViewType(position);

        switch (vt) {
            case POST_TT_AD:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_article_tt_ad, null);
                    holder = new ViewHolder();
                    holder.fl_ad_express = (FrameLayout) convertView.findViewById(R.id.fl_ad_express);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // processPostAd returns without touching the frame when the bean carries no ad.
                processPostAd(holder, adPosiBean.getAd(), position);
                break;
            case POST_NONE:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_threads, null);
                    holder = new ViewHolder();

                    holder.avatar = (UrlImageView) convertView.findViewById(R.id.thread_avatar);
                    holder.threadDesc = (TextView) convertView.findViewById(R.id.thread_desc);
                    holder.threadTitle = (TextView) convertView.findViewById(R.id.thread_title);
                    holder.nickname = (TextView) convertView.findViewById(R.id.thread_nickname);
                    holder.addTime = (TextView) convertView.findViewById(R.id.thread_addtime);
                    holder.comments = (TextView) convertView.findViewById(R.id.thread_comments);
                    holder.comment = (TextView) convertView.findViewById(R.id.thread_comment);
                    holder.upNums = (TextView) convertView.findViewById(R.id.thread_ups);
                    holder.downNums = (TextView) convertView.findViewById(R.id.thread_downs);
                    holder.shareTo = (TextView) convertView.findViewById(R.id.thread_share);
                    holder.checked = (ImageView) convertView.findViewById(R.id.thread_checked);
                    holder.seal = (ImageView) convertView.findViewById(R.id.thread_seal);

                    // Listeners are attached once per inflated view; they find the current row
                    // through tags that processPost rewrites on every bind, so a recycled row
                    // reports its new position.
                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(shareClickListener);
                    holder.upNums.setOnClickListener(upClickListener);
                    holder.shareTo.setOnClickListener(commentClickListener);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                processPost(holder, post, position);
                break;
            case POST_ONE:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_threads_one, null);
                    holder = new ViewHolder();

                    holder.avatar = (UrlImageView) convertView.findViewById(R.id.thread_avatar);
                    holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.thread_covers);
                    holder.imageViewA = (UrlImageView) convertView.findViewById(R.id.thread_cover_a);
                    holder.threadDesc = (TextView) convertView.findViewById(R.id.thread_desc);
                    holder.threadTitle = (TextView) convertView.findViewById(R.id.thread_title);
                    holder.nickname = (TextView) convertView.findViewById(R.id.thread_nickname);
                    holder.addTime = (TextView) convertView.findViewById(R.id.thread_addtime);
                    holder.comments = (TextView) convertView.findViewById(R.id.thread_comments);
                    holder.comment = (TextView) convertView.findViewById(R.id.thread_comment);
                    holder.upNums = (TextView) convertView.findViewById(R.id.thread_ups);
                    holder.downNums = (TextView) convertView.findViewById(R.id.thread_downs);
                    holder.shareTo = (TextView) convertView.findViewById(R.id.thread_share);
                    holder.checked = (ImageView) convertView.findViewById(R.id.thread_checked);
                    holder.seal = (ImageView) convertView.findViewById(R.id.thread_seal);

                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(shareClickListener);
                    holder.upNums.setOnClickListener(upClickListener);
                    holder.shareTo.setOnClickListener(commentClickListener);
                    holder.imageContainer.setOnClickListener(viewClickListener);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                LinearLayout imgContainer = holder.imageContainer;
                UrlImageView iv = holder.imageViewA;
                // The container tag holds the row position for viewClickListener and is reset on
                // each bind, because a recycled row may now show another position.
                imgContainer.setTag(position);
                // getImg must return a non-null string, since isEmpty is called on it.
                String pic = post.getImg(0, "large");

                // The tag holds the URL last assigned, so a rebind with the same URL, as from
                // updateItemView, keeps the loaded picture. A new URL clears the view first, so
                // the previous post's picture never shows under this one. selected true marks a
                // deferred picture, for an empty URL or while scrolling, and is what
                // updateItemPics checks.
                if (iv.getTag() == null || !iv.getTag().toString().equals(pic)) {
                    iv.setTag(pic);
                    iv.setImageResource(0);
                    if (!pic.isEmpty() && !isScroll) {
                        iv.setImageURL(pic, "temp");
                        iv.setSelected(false);
                    } else {
                        iv.setSelected(true);
                    }
                }

                processPost(holder, post, position);
                break;
            case POST_TWO:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_threads_two, null);
                    holder = new ViewHolder();

                    holder.avatar = convertView.findViewById(R.id.thread_avatar);
                    holder.imageContainer = convertView.findViewById(R.id.thread_covers);
                    holder.imageViewA = (UrlImageView) convertView.findViewById(R.id.thread_cover_a);
                    holder.imageViewB = (UrlImageView) convertView.findViewById(R.id.thread_cover_b);
                    holder.threadDesc = (TextView) convertView.findViewById(R.id.thread_desc);
                    holder.threadTitle = (TextView) convertView.findViewById(R.id.thread_title);
                    holder.nickname = (TextView) convertView.findViewById(R.id.thread_nickname);
                    holder.addTime = (TextView) convertView.findViewById(R.id.thread_addtime);
                    holder.comments = (TextView) convertView.findViewById(R.id.thread_comments);
                    holder.comment = (TextView) convertView.findViewById(R.id.thread_comment);
                    holder.upNums = (TextView) convertView.findViewById(R.id.thread_ups);
                    holder.downNums = (TextView) convertView.findViewById(R.id.thread_downs);
                    holder.shareTo = (TextView) convertView.findViewById(R.id.thread_share);
                    holder.checked = (ImageView) convertView.findViewById(R.id.thread_checked);
                    holder.seal = (ImageView) convertView.findViewById(R.id.thread_seal);

                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(shareClickListener);
                    holder.upNums.setOnClickListener(upClickListener);
                    holder.shareTo.setOnClickListener(commentClickListener);
                    holder.imageContainer.setOnClickListener(viewClickListener);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                LinearLayout llc = holder.imageContainer;
                UrlImageView cv = holder.imageViewA;
                UrlImageView cv2 = holder.imageViewB;
                llc.setTag(position);
                String img = post.getImg(0, "large");

                // Same URL-tag check as the one-cover row, applied to each cover on its own, so
                // one cover can reload while the other is kept.
                if (cv.getTag() == null || !cv.getTag().toString().equals(img)) {
                    cv.setTag(img);
                    cv.setImageResource(0);
                    if (!img.isEmpty() && !isScroll) {
                        cv.setImageURL(img, "temp");
                        cv.setSelected(false);
                    } else {
                        cv.setSelected(true);
                    }
                }

                String img1 = post.getImg(1, "large");

                if (cv2.getTag() == null || !cv2.getTag().toString().equals(img1)) {
                    cv2.setTag(img1);
                    cv2.setImageResource(0);
                    if (!img1.isEmpty() && !isScroll) {
                        cv2.setImageURL(img1, "temp");
                        cv2.setSelected(false);
                    } else {
                        cv2.setSelected(true);
                    }
                }

                processPost(holder, post, position);
                break;
            case POST_THREE:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_threads_three, null);
                    holder = new ViewHolder();

                    holder.avatar = convertView.findViewById(R.id.thread_avatar);
                    holder.imageContainer = convertView.findViewById(R.id.thread_covers);
                    holder.imageViewA = (UrlImageView) convertView.findViewById(R.id.thread_cover_a);
                    holder.imageViewB = (UrlImageView) convertView.findViewById(R.id.thread_cover_b);
                    holder.imageViewC = (UrlImageView) convertView.findViewById(R.id.thread_cover_c);
                    holder.threadDesc = (TextView) convertView.findViewById(R.id.thread_desc);
                    holder.threadTitle = (TextView) convertView.findViewById(R.id.thread_title);
                    holder.nickname = (TextView) convertView.findViewById(R.id.thread_nickname);
                    holder.addTime = (TextView) convertView.findViewById(R.id.thread_addtime);
                    holder.comments = (TextView) convertView.findViewById(R.id.thread_comments);
                    holder.comment = (TextView) convertView.findViewById(R.id.thread_comment);
                    holder.upNums = (TextView) convertView.findViewById(R.id.thread_ups);
                    holder.downNums = (TextView) convertView.findViewById(R.id.thread_downs);
                    holder.shareTo = (TextView) convertView.findViewById(R.id.thread_share);
                    holder.checked = (ImageView) convertView.findViewById(R.id.thread_checked);
                    holder.seal = (ImageView) convertView.findViewById(R.id.thread_seal);

                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(shareClickListener);
                    holder.upNums.setOnClickListener(upClickListener);
                    holder.shareTo.setOnClickListener(commentClickListener);
                    holder.imageContainer.setOnClickListener(viewClickListener);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                LinearLayout llc2 = holder.imageContainer;
                UrlImageView cv6 = holder.imageViewA;
                UrlImageView cv7 = holder.imageViewB;
                UrlImageView cv8 = holder.imageViewC;
                llc2.setTag(position);
                String img6 = post.getImg(0, "large");

                // The three-cover row repeats the check for indices 0, 1 and 2; for a four-picture
                // post, index 3 is never read.
                if (cv6.getTag() == null || !cv6.getTag().toString().equals(img6)) {
                    cv6.setTag(img6);
                    cv6.setImageResource(0);
                    if (!img6.isEmpty() && !isScroll) {
                        cv6.setImageURL(img6, "temp");
                        cv6.setSelected(false);
                    } else {
                        cv6.setSelected(true);
                    }
                }

                String img7 = post.getImg(1, "large");

                if (cv7.getTag() == null || !cv7.getTag().toString().equals(img7)) {
                    cv7.setTag(img7);
                    cv7.setImageResource(0);
                    if (!img7.isEmpty() && !isScroll) {
                        cv7.setImageURL(img7, "temp");
                        cv7.setSelected(false);
                    } else {
                        cv7.setSelected(true);
                    }
                }

                String img8 = post.getImg(2, "large");

                if (cv8.getTag() == null || !cv8.getTag().toString().equals(img8)) {
                    cv8.setTag(img8);
                    cv8.setImageResource(0);
                    if (!img8.isEmpty() && !isScroll) {
                        cv8.setImageURL(img8, "temp");
                        cv8.setSelected(false);
                    } else {
                        cv8.setSelected(true);
                    }
                }

                processPost(holder, post, position);
                break;
            case POST_ADV:
                // In-house ad content comes from the shared Advertisement registry by the post's
                // ad id; adv must be non-null, since its fields are read without a check.
                Advertisement advertisement = Advertisement.shared();
                Advertisement.Adv adv = advertisement.get(post.advId());

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_threads_ads, null);
                    holder = new ViewHolder();
                    holder.isAdv = true;

                    holder.advIcon = convertView.findViewById(R.id.threads_ads_icon);
                    holder.advImage = convertView.findViewById(R.id.threads_ads_image);
                    holder.advName = (TextView) convertView.findViewById(R.id.threads_ads_name);
                    holder.advIntro = (TextView) convertView.findViewById(R.id.threads_ads_remark);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                UrlImageView advIcon = holder.advIcon;
                // Unlike post covers, ad images load whatever isScroll is and are not cleared
                // first; the URL tag check alone prevents a refetch on every bind.
                if (advIcon.getTag() == null || !advIcon.getTag().toString().equals(adv.icon)) {
                    advIcon.setTag(adv.icon);
                    advIcon.setImageURL(adv.icon, "cover");
                }

                UrlImageView advImage = holder.advImage;
                if (advImage.getTag() == null || !advImage.getTag().toString().equals(adv.image)) {
                    advImage.setTag(adv.image);
                    advImage.setImageURL(adv.image, "cover");
                }

                TextView advName = holder.advName;
                advName.setText(adv.name);

                TextView advRemark = holder.advIntro;
                advRemark.setText(adv.intro);
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Binds what the four post layouts share: avatar, title with badges, nickname with level
     * badge, seal, counters, selection mark and hot comment. It reads holder fields that only
     * those layouts fill, so it must not get an ad holder. Most views are set or cleared on each
     * call, because the holder may have shown another post.
     */
    private void processPost(ViewHolder holder, Post post, int position) {
        UrlImageView avatar = holder.avatar;
        String pic = post.getAvatar();

        // The avatar's tag carries its URL, so the row position is stored in the content
        // description instead, on every bind; avatarClickListener reads it from there for
        // ImageViews.
        avatar.setContentDescription(position + "");
        // An empty avatar URL shows the bundled placeholder right away, even while scrolling; a
        // non-empty URL is deferred while scrolling and marked selected for updateItemPics.
        if (avatar.getTag() == null || !avatar.getTag().toString().equals(pic)) {
            avatar.setTag(pic);
            avatar.setImageResource(0);
            if (!pic.isEmpty()) {
                if (!isScroll) {
                    avatar.setImageURL(pic, "avatar");
                    avatar.setSelected(false);
                } else {
                    avatar.setSelected(true);
                }
            } else {
                avatar.setImageResource(R.drawable.im_blackman);
            }
        }

        TextView thread_desc = holder.threadDesc;
        thread_desc.setText(post.getDesc());

        TextView thread_title = holder.threadTitle;
        thread_title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The title is emptied before appending, so badges from the previous post on a recycled
        // row do not carry over; each badge is followed by one space before the title text.
        thread_title.setText("");
        if (post.isUp()) {
            thread_title.append(isUp);
            thread_title.append(" ");
        }
        if (post.isClassic()) {
            thread_title.append(isCls);
            thread_title.append(" ");
        }
        if (post.isVote()) {
            thread_title.append(isVote);
            thread_title.append(" ");
        }
        thread_title.append(post.getTitle());

        TextView nickname = holder.nickname;
        // The nickname's tag carries the position for avatarClickListener's TextView branch.
        nickname.setTag(position);
        nickname.setText(post.getNickname());
        nickname.append(" ");
        String postLevel = post.getLevel();
        // A level of "" or "0" shows no badge; role "1" uses the "s" badge in place of the number,
        // so level 5 with role 1 draws umo_lv_s. getLevel and getRole must be non-null.
        if (!postLevel.isEmpty() && !postLevel.equals("0")) {
            if (post.getRole().equals("1")) {
                nickname.append(parseLevel("s"));
            } else {
                nickname.append(parseLevel(postLevel));
            }
        }

        ImageView seal = holder.seal;
        String s = post.getSeal();
        // A seal value such as "2" resolves drawable seal_2 by name. An unknown name resolves to
        // 0, and setImageResource(0) clears the view, just like the no-seal branch.
        if (!s.isEmpty() && !s.equals("0")) {
            int sealId = getSealResources(s);
            seal.setImageResource(sealId);
        } else {
            seal.setImageResource(0);
        }

        TextView addTime = holder.addTime;
        addTime.setText(post.getAddTime());

        TextView comments = holder.comments;
        String lang = post.getComments();
        // A count of "0" shows the label text instead of a number; any other string is shown as
        // given. The tag feeds shareClickListener.
        if (lang.equals("0"))
            comments.setText(strComment);
        else
            comments.setText(post.getComments());
        comments.setTag(position);

        TextView upnums = holder.upNums;
        if (post.getUpNums().equals("0"))
            upnums.setText(strUp);
        else
            upnums.setText(post.getUpNums());
        upnums.setTag(position);
        // Only the up counter is reset this way. If the view was left selected, its icon goes back
        // to drawableUp and it is unselected, so a recycled row starts without highlight.
        if (upnums.isSelected()) {
            upnums.setCompoundDrawablesWithIntrinsicBounds(drawableUp, null, null, null);
            upnums.setSelected(false);
        }

        TextView downnums = holder.downNums;
        // The down view shows the click count, falling back to strClicks for "0"; it gets no
        // position tag and no listener.
        if (post.getClicks().equals("0"))
            downnums.setText(strClicks);
        else
            downnums.setText(post.getClicks());

        TextView share = holder.shareTo;
        share.setTag(position);

        ImageView checkView = holder.checked;
        // In selection mode the share button gives way to a check mark whose selected state
        // follows post.isChecked(). Outside it, the views are restored only while state differs
        // from checked, which is right after a switch from on to off.
        if (this.checked) {
            if (share.getVisibility() == View.VISIBLE) {
                share.setVisibility(View.GONE);
            }
            if (checkView.getVisibility() == View.GONE) {
                checkView.setVisibility(View.VISIBLE);
            }
            if (post.isChecked()) {
                checkView.setSelected(true);
            } else {
                checkView.setSelected(false);
            }
        } else {
            if (state != this.checked) {
                if (share.getVisibility() == View.GONE) {
                    share.setVisibility(View.VISIBLE);
                }
                if (checkView.getVisibility() == View.VISIBLE) {
                    checkView.setVisibility(View.GONE);
                }
            }
        }

        TextView commentView = holder.comment;
        // A null comment hides the line; otherwise the text is the fire prefix, the up count
        // formatted with strNums in red at 80% size, a space, then the body with newlines
        // flattened to spaces and face codes turned into images.
        if (post.getComment() == null) {
            commentView.setVisibility(View.GONE);
        } else {
            commentView.setVisibility(View.VISIBLE);

            Comment c = post.getComment();

            commentView.setText(isHot);

            // String.format here uses the device's default locale, and c.getContent must be
            // non-null for the replace below.
            String str = String.format(strNums, c.getUpNums());
            SpannableString s2 = new SpannableString(str);
            s2.setSpan(fcsRed, 0, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            s2.setSpan(new RelativeSizeSpan(0.8f), 0, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            commentView.append(s2);

            commentView.append(" ");
            commentView.append(parseMessage(c.getContent().replace("\n", " ")));
        }
    }

    /**
     * Returns at once for a null ad. Only an ad with filter words gets a dislike dialog, and
     * picking any word removes the bean at this row's bind position from the shared list and
     * refreshes. Every call then binds a fresh download listener before attaching the express
     * view.
     */
    private void processPostAd(final ViewHolder holder, TTNativeExpressAd ttAd, final int position) {
        if(ttAd==null) {
            return;
        }

        List<FilterWord> words = ttAd.getFilterWords();
        if (words == null || words.isEmpty()) {
            //do nothing
        } else {
            TTDislikeDialog dialog = new TTDislikeDialog(context, words);

            dialog.setOnDislikeItemClick(new TTDislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterword) {
                    postList.remove(position);
                    notifyDataSetChanged();
                }
            });

            ttAd.setDislikeDialog(dialog);
        }

        bindDownloadListener(holder, ttAd);

        // The express view is added only when it has no parent, since Android throws when adding a
        // view that already has one. If it is still attached elsewhere, this frame keeps its
        // current content.
        if (holder.fl_ad_express != null && ttAd.getExpressAdView() != null && ttAd.getExpressAdView().getParent() == null) {
            holder.fl_ad_express.removeAllViews();
            holder.fl_ad_express.addView(ttAd.getExpressAdView());
        }
    }

    // 将下载监听器与 ViewHolder 关联，只有当前关联的监听器才会响应回调
    private void bindDownloadListener(ViewHolder adViewHolder, TTNativeExpressAd ad) {
        // Every bind creates a new listener; its callbacks only log, and each returns at once
        // unless this listener is still the one mapped to the holder.
        TTAppDownloadListener mDownloadListener = new TTAppDownloadListener() {
            private boolean mHasShowDownloadActive = false;//防止重复提示下载中

            @Override
            public void onIdle() {
                if (!isValid())
                    return;
                Log.e("bindDownloadListener","点击广告开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid())
                    return;
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                    Log.e("bindDownloadListener",appName+" 下载中，点击暂停");
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid())
                    return;
                Log.e("bindDownloadListener",appName+" 下载暂停");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid())
                    return;
                Log.e("bindDownloadListener",appName+" 下载失败，重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (!isValid())
                    return;
                Log.e("bindDownloadListener",appName+" 安装完成，点击打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (!isValid())
                    return;
                Log.e("bindDownloadListener",appName+" 下载成功，点击安装");
            }

            // Uses an identity comparison with the map entry, so a listener from an earlier bind
            // of the same holder returns false once the holder is bound again.
            private boolean isValid() {
                return mTTAppDownloadListenerMap.get(adViewHolder) == this;
            }
        };
        ad.setDownloadListener(mDownloadListener);
        // put replaces any previous listener for this holder, which is what makes the older
        // listener's isValid fail from now on.
        mTTAppDownloadListenerMap.put(adViewHolder, mDownloadListener);
    }

    /**
     * Rebinds one row in place if it is on screen: position 12 with first visible position 10 maps
     * to child 2. Positions whose child index is negative or past the child count are skipped,
     * since those rows are bound when they scroll in. The live child is passed as convertView, so
     * only the data changes; the returned view is unused.
     */
    public void updateItemView(ListView listView, int position) {
        int firstPosi = listView.getFirstVisiblePosition();
        int childPosi = position - firstPosi;
        if (childPosi >= 0 && childPosi < listView.getChildCount())
            getView(position, listView.getChildAt(childPosi), listView);
    }

    /**
     * Loads images deferred while scrolling for one visible row, using the same child-index
     * mapping as updateItemView. The avatar reloads from its tagged URL if selected. The covers
     * are then taken in order a, b, c. The method returns when cover a is absent, as in text-only
     * and ad layouts, or when any cover it reaches is not selected.
     */
    public void updateItemPics(ListView listView, int position) {
        int firstPosi = listView.getFirstVisiblePosition();
        int childPosi = position - firstPosi;
        if (childPosi >= 0 && childPosi < listView.getChildCount()) {
            View parent = listView.getChildAt(childPosi);

            UrlImageView av = (UrlImageView) parent.findViewById(R.id.thread_avatar);
            if (av != null && av.isSelected() && av.getTag() != null) {
                av.setImageURL(av.getTag().toString(), "avatar");
            }
            UrlImageView pc1 = (UrlImageView) parent.findViewById(R.id.thread_cover_a);
            if(pc1 == null) {
                return;
            }
            if(!pc1.isSelected()) {
                return;
            }
            // A selected cover with a tag reloads from the URL stored in that tag during getView.
            if (pc1.getVisibility() == View.VISIBLE && pc1.getTag() != null) {
                pc1.setImageURL(pc1.getTag().toString(), "temp");
            }

            UrlImageView pc2 = (UrlImageView) parent.findViewById(R.id.thread_cover_b);
            if(!pc2.isSelected()) {
                return;
            }
            if (pc2.getVisibility() == View.VISIBLE && pc2.getTag() != null)
                pc2.setImageURL(pc2.getTag().toString(), "temp");

            UrlImageView pc3 = (UrlImageView) parent.findViewById(R.id.thread_cover_c);
            if(!pc3.isSelected()) {
                return;
            }
            if (pc3.getVisibility() == View.VISIBLE && pc3.getTag() != null)
                pc3.setImageURL(pc3.getTag().toString(), "temp");
        }
    }

    /**
     * Replaces the single receiver; while none is set, every row click is ignored.
     */
    public void setOnViewClickListener(OnViewClickListener listener) {
        this.onViewClickListener = listener;
    }

    /**
     * Each listener below casts the clicked view's tag to an int position, so the tag must be an
     * Integer set during binding; this one reports code 3 and is attached to the shareTo view.
     */
    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PostAdapter.this.onViewClickListener != null) {
                int position = (int) v.getTag();
                PostAdapter.this.onViewClickListener.onViewClick(v, position, 3);
            }
        }
    };
    /**
     * Reports code 2 for both avatar and nickname, so the receiver can tell them apart only
     * through the view argument.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = 0;
            if (PostAdapter.this.onViewClickListener != null) {
                if (v instanceof ImageView)
                    position = Integer.parseInt(v.getContentDescription().toString());
                else
                    position = (int) v.getTag();
                PostAdapter.this.onViewClickListener.onViewClick(v, position, 2);
            }
        }
    };
    /**
     * Attached to the cover container, whose tag getView sets to the row position; reports code 1.
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PostAdapter.this.onViewClickListener != null) {
                int position = (int) v.getTag();
                PostAdapter.this.onViewClickListener.onViewClick(v, position, 1);
            }
        }
    };
    /**
     * Attached to the up counter; reports code 4.
     */
    private View.OnClickListener upClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PostAdapter.this.onViewClickListener != null) {
                int position = (int) v.getTag();
                PostAdapter.this.onViewClickListener.onViewClick(v, position, 4);
            }
        }
    };
    private View.OnClickListener downClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PostAdapter.this.onViewClickListener != null) {
                int position = (int) v.getTag();
                PostAdapter.this.onViewClickListener.onViewClick(v, position, 5);
            }
        }
    };

    /**
     * Attached to the comment-count view; reports code 6.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PostAdapter.this.onViewClickListener != null) {
                int position = (int) v.getTag();
                PostAdapter.this.onViewClickListener.onViewClick(v, position, 6);
            }
        }
    };

    /**
     * Looks up drawable seal_<value> by name in the app package. getIdentifier returns 0 when
     * there is no match and the catch also yields 0, which processPost passes to setImageResource
     * to show nothing.
     */
    private int getSealResources(String i) {
        String name = "seal_" + i;
        int id = 0;
        try {
            id = inflater.getContext().getResources().getIdentifier(name, "drawable", "com.cyririo.fgo.fgowiki");
        } catch (Exception e) {
            id = 0;
        }
        return id;
    }

    /**
     * Returns the level text with one ImageSpan over all of it, so the badge image takes the
     * text's place. The image is 11 by 16 dp, which is 33 by 48 pixels at density 3, and alpha 130
     * out of 255 in night mode. If umo_lv_<level> does not exist, getDrawable(0) throws
     * Resources.NotFoundException, which is caught, and the plain level text is returned.
     */
    private SpannableStringBuilder parseLevel(String level) {
        String name = "umo_lv_" + level;
        SpannableStringBuilder sb = new SpannableStringBuilder(level);
        try {
            int id = inflater.getContext().getResources().getIdentifier(name, "drawable", "com.cyririo.fgo.fgowiki");
            Drawable d = inflater.getContext().getResources().getDrawable(id);
            d.setBounds(0, 0, (int) (11 * Constants.density), (int) (16 * Constants.density));
            if (Constants.nightMode) {
                d.setAlpha(130);
            }
            ImageSpan span = new ImageSpan(d);
            sb.setSpan(span, 0, level.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb;
    }

    /**
     * Replaces each token matching the pattern, such as [em_face3] at 0 to 10, with the drawable
     * named by the text between the brackets, em_face3, at 15 dp square. Match offsets taken from
     * msg fit sb because the builder's text is never edited. An unknown face name throws in
     * getDrawable and is caught, so that token stays as plain text while later tokens are still
     * handled.
     */
    private SpannableStringBuilder parseMessage(String msg) {
        SpannableStringBuilder sb = new SpannableStringBuilder(msg);
        Pattern p = Pattern.compile("\\[em_face[\\d]+\\]");
        Matcher m = p.matcher(msg);
        while (m.find()) {
            int s = m.start();
            int e = m.end();
            String str = m.group();
            String facc = str.substring(1, str.length() - 1);
            try {
                int id = inflater.getContext().getResources().getIdentifier(facc, "drawable", "com.cyririo.fgo.fgowiki");
                Drawable d = inflater.getContext().getResources().getDrawable(id);
                int size = (int) (15 * Constants.density);
                d.setBounds(0, 0, size, size);
                if (Constants.nightMode) {
                    d.setAlpha(130);
                }
                ImageSpan span = new ImageSpan(d);
                sb.setSpan(span, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return sb;
    }

    /**
     * Cached child views for one row; fields outside that row's layout stay null. Instances also
     * serve as identity keys in mTTAppDownloadListenerMap.
     */
    static class ViewHolder {
        boolean isAdv = false;
        UrlImageView advIcon;
        UrlImageView advImage;
        TextView advName;
        TextView advIntro;
        UrlImageView avatar;
        UrlImageView imageViewA;
        UrlImageView imageViewB;
        UrlImageView imageViewC;
        TextView nickname;
        TextView addTime;
        TextView comments;
        TextView comment;
        TextView upNums;
        TextView downNums;
        TextView threadTitle;
        TextView threadDesc;
        TextView shareTo;
        ImageView seal;
        ImageView checked;
        LinearLayout imageContainer;
        FrameLayout fl_ad_express;
    }
}
