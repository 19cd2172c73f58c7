/*
 * Binds a list of Comment objects to ListView rows, choosing one of four row layouts from each
 * comment's getSize() value and reusing inflated rows through a cached ViewHolder. getView fills
 * the row's image slots, then processComment fills the parts every layout shares: avatar, inline
 * replies, title header, up count, content with emoticon images, nickname with level icon, seal,
 * floor and time, audio icon and check mark. Clickable child views carry the row position in a tag
 * (or, for the avatar, in the content description), and shared listeners forward clicks to one
 * OnViewClickListener with a fixed code per view. While setScroll(true) is in effect, network
 * image fetches are skipped and the views are marked selected; updateItemPics later loads them.
 * setChecked switches a check-mark mode whose previous value is kept so rows can hide their marks
 * once.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentAdapter extends BaseAdapter {

    /**
     * Caches the child views of one inflated row so findViewById runs only when the row is
     * created. imageContainer and imageViewA to imageViewC stay null in layouts that do not
     * contain them, so only the getView branch for the matching view type reads them.
     */
    static class ViewHolder {
        ImageView audio, dialog, checked, seal;
        UrlImageView avatar, imageViewA, imageViewB, imageViewC;
        LinearLayout imageContainer, commentContainer, commentSubs;
        RelativeLayout commentItem;
        TextView commentTitle, content, nickname, addTime, comments, floor;
    }
    /**
     * pos is the adapter position taken from the clicked view. which is 1 for the image strip, 2
     * for the dialog icon, 3 for the more-replies text or reply list, 4 for the title, 5 for the
     * avatar or nickname, 6 for the floor view and 7 for the audio icon.
     */
    public interface OnViewClickListener {
        public void onViewClick(View v, int pos, int which);
    }

    /**
     * View type ids must lie in 0 to VIEW_COUNT - 1, because ListView uses them as indexes into
     * its recycle bins. Each value also selects the layout inflated in getView.
     */
    private static final int COMMENT_NONE = 0;
    private static final int COMMENT_ONE = 1;
    private static final int COMMENT_TWO = 2;
    private static final int COMMENT_THREE = 3;
    private static final int VIEW_COUNT = 4;


    /**
     * Stored as given, not copied. getCount and getItem read it directly, so the caller's list
     * must stay in step with what the ListView was last told.
     */
    private List<Comment> commentList;
    private LayoutInflater inflater;

    private OnViewClickListener onViewClickListener;

    /**
     * Loaded once in the constructor. strComments and strFloor are format patterns for
     * String.format. strSeprator must be at least one character long, because processComment spans
     * its first character.
     */
    private String strComments, strFloor, strZan, strCooma, strRep, strSeprator;
    /**
     * checked is the current check-mark mode and state is the value it had before the last
     * setChecked call. isScroll defers image fetches while true.
     */
    private boolean checked = false, state = false, isScroll = false;
    private int colorDark;
    private Drawable drawableZan;
    /**
     * Each is a single span instance, attached to every reply nickname or reply time this adapter
     * builds.
     */
    private ForegroundColorSpan fcsGray, fcsPurple;
    /**
     * Built once with a RoundSpan over the whole string and appended after the nickname of every
     * comment whose isLz() is true.
     */
    private SpannableString isLz;

    /**
     * Leaves commentList null, so getCount returns 0. The inflater and all resource fields stay
     * null.
     */
    public CommentAdapter() { super(); }

    /**
     * Every string, color, span and drawable used during binding is resolved here, once, so
     * getView does no resource lookups apart from the name-based drawable lookups.
     */
    public CommentAdapter (List<Comment> list, Context ctx) {
        commentList = list;
        inflater = LayoutInflater.from(ctx);

        isLz = new SpannableString(ctx.getResources().getString(R.string.text_thread_owner));
        RoundSpan blueSpan = new RoundSpan(ctx.getResources().getColor(R.color.textTight), ctx.getResources().getColor(R.color.textDark), 10);
        isLz.setSpan(blueSpan, 0, isLz.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        colorDark = ctx.getResources().getColor(R.color.textDark);
        fcsPurple = new ForegroundColorSpan(ctx.getResources().getColor(R.color.textPurple));
        strCooma = ctx.getResources().getString(R.string.text_comment_cooma);
        strRep = ctx.getResources().getString(R.string.text_comment_atrep);

        fcsGray =  new ForegroundColorSpan(ctx.getResources().getColor(R.color.textLightGray));
        strComments =  ctx.getResources().getString(R.string.text_more_comments);
        strFloor = ctx.getResources().getString(R.string.text_comment_floor);
        strZan = ctx.getResources().getString(R.string.text_zan);
        strSeprator = ctx.getResources().getString(R.string.text_seprator);
        drawableZan = ctx.getResources().getDrawable(R.drawable.ic_icon_zan);
    }

    /**
     * While true, binding clears image views and marks them selected instead of fetching. After
     * setting it back to false, updateItemPics loads what was deferred for a visible row.
     */
    public void setScroll(boolean scroll) {
        isScroll = scroll;
    }

    /**
     * Shifts the old mode into state before storing the new one. For example, setChecked(true)
     * then setChecked(false) leaves state = true and checked = false, so processComment hides
     * visible check marks. A further setChecked(false) makes state = false, and that hiding no
     * longer runs.
     */
    public void setChecked(boolean b) {
        state = checked;
        checked = b;
    }

    /**
     * Only comments with a title are enabled, so the ListView treats other rows as not clickable
     * or selectable as whole rows. Their child views still get their own click listeners.
     */
    @Override
    public boolean isEnabled(int position) {
        Comment comment = getItem(position);
        return comment.getItemTitle() != null;
    }

    /**
     * Returning false makes the ListView consult isEnabled for each position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    /**
     * getSize() 0 maps to COMMENT_NONE, 1 to COMMENT_ONE, 2 to COMMENT_TWO, 3 or 4 to
     * COMMENT_THREE, and any other value to COMMENT_NONE. For example, 4 yields 3, the three-image
     * layout showing images 0 to 2. When Constants.noPicture is set, every row is type 0
     * regardless of size.
     */
    @Override
    public int getItemViewType(int position) {
        Comment comment = getItem(position);
        int vt = 0;
        switch (comment.getSize()) {
            case 0:
                vt = COMMENT_NONE;
                break;
            case 1:
                vt = COMMENT_ONE;
                break;
            case 2:
                vt = COMMENT_TWO;
                break;
            case 3:
            case 4:
                vt = COMMENT_THREE;
                break;
            default:
                vt = COMMENT_NONE;
                break;
        }
        if (Constants.noPicture) vt = 0;
        return vt;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView never calls getItem on it.
        return commentList == null ? 0 : commentList.size();
    }

    @Override
    public Comment getItem(int position) {
        // There is no bounds check. position must be below getCount, or the list's own exception
        // is thrown.
        return commentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        final Comment comment = getItem(position);
        int vt = getItemViewType(position);
        switch (vt) {
            case COMMENT_NONE:
                if (convertView == null) {
                    v = inflater.inflate(R.layout.listview_comment, null);
                    holder = new ViewHolder();
                    holder.audio = (ImageView) v.findViewById(R.id.comment_audio);
                    holder.dialog = (ImageView) v.findViewById(R.id.comment_dialog);
                    holder.avatar = (UrlImageView) v.findViewById(R.id.comment_avatar);
                    holder.commentContainer = (LinearLayout) v.findViewById(R.id.comment_container);
                    holder.commentSubs = (LinearLayout) v.findViewById(R.id.comment_subs);
                    holder.commentItem = (RelativeLayout) v.findViewById(R.id.comment_item);
                    holder.commentTitle = (TextView) v.findViewById(R.id.comment_title);
                    holder.content = (TextView) v.findViewById(R.id.comment_content);
                    holder.nickname = (TextView) v.findViewById(R.id.comment_nickname);
                    holder.addTime = (TextView) v.findViewById(R.id.comment_addtime);
                    holder.comments = (TextView) v.findViewById(R.id.comment_comments);
                    holder.floor = (TextView) v.findViewById(R.id.comment_floor);
                    holder.checked = (ImageView) v.findViewById(R.id.comment_checked);
                    holder.seal = (ImageView) v.findViewById(R.id.comment_seal);


                    // Listeners are attached only once per inflated row. They read the position
                    // from tags that each bind refreshes, so a recycled row reports its current
                    // position. The avatar reads its content description instead, because its tag
                    // holds the avatar URL.
                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(moreClickListener);
                    holder.commentTitle.setOnClickListener(titleClickListener);
                    holder.dialog.setOnClickListener(textClickListener);
                    holder.floor.setOnClickListener(upClickListener);
                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.commentSubs.setOnClickListener(moreClickListener);
                    holder.audio.setOnClickListener(audioClickListener);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                processComment(holder, comment, position);
                break;
            case COMMENT_ONE:
                if (convertView == null) {
                    v = inflater.inflate(R.layout.listview_comment_one, null);
                    holder = new ViewHolder();
                    holder.audio = (ImageView) v.findViewById(R.id.comment_audio);
                    holder.dialog = (ImageView) v.findViewById(R.id.comment_dialog);
                    holder.avatar = (UrlImageView) v.findViewById(R.id.comment_avatar);
                    holder.imageContainer = (LinearLayout) v.findViewById(R.id.comment_imgs);
                    holder.imageViewA = (UrlImageView) v.findViewById(R.id.comment_img_a);
                    holder.commentContainer = (LinearLayout) v.findViewById(R.id.comment_container);
                    holder.commentSubs = (LinearLayout) v.findViewById(R.id.comment_subs);
                    holder.commentItem = (RelativeLayout) v.findViewById(R.id.comment_item);
                    holder.commentTitle = (TextView) v.findViewById(R.id.comment_title);
                    holder.content = (TextView) v.findViewById(R.id.comment_content);
                    holder.nickname = (TextView) v.findViewById(R.id.comment_nickname);
                    holder.addTime = (TextView) v.findViewById(R.id.comment_addtime);
                    holder.comments = (TextView) v.findViewById(R.id.comment_comments);
                    holder.floor = (TextView) v.findViewById(R.id.comment_floor);
                    holder.checked = (ImageView) v.findViewById(R.id.comment_checked);
                    holder.seal = (ImageView) v.findViewById(R.id.comment_seal);


                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(moreClickListener);
                    holder.commentTitle.setOnClickListener(titleClickListener);
                    holder.dialog.setOnClickListener(textClickListener);
                    holder.floor.setOnClickListener(upClickListener);
                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.imageContainer.setOnClickListener(imageClickListener);
                    holder.commentSubs.setOnClickListener(moreClickListener);
                    holder.audio.setOnClickListener(audioClickListener);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                LinearLayout imageContainer = holder.imageContainer;
                UrlImageView ivA = holder.imageViewA;
                // Read by imageClickListener to report this row's position.
                imageContainer.setTag(position);
                String picUrl = comment.getImg(0, "large");
                // The tag holds the URL last bound to this view, so rebinding the same comment
                // keeps the loaded image. On a change, the view is cleared. It is then fetched
                // unless the URL is empty or scrolling is active; in those two cases it is marked
                // selected, which updateItemPics uses as its pending flag.
                if (ivA.getTag() == null || !ivA.getTag().toString().equals(picUrl)) {
                    ivA.setTag(picUrl);
                    ivA.setImageResource(0);
                    if (!picUrl.isEmpty() && !isScroll) {
                        ivA.setImageURL(picUrl, "temp");
                        ivA.setSelected(false);
                    } else {
                        ivA.setSelected(true);
                    }
                }
                processComment(holder, comment, position);
                break;
            case COMMENT_TWO:
                if (convertView == null) {
                    v = inflater.inflate(R.layout.listview_comment_two, null);
                    holder = new ViewHolder();
                    holder.audio = (ImageView) v.findViewById(R.id.comment_audio);
                    holder.dialog = (ImageView) v.findViewById(R.id.comment_dialog);
                    holder.avatar = (UrlImageView) v.findViewById(R.id.comment_avatar);
                    holder.imageContainer = (LinearLayout) v.findViewById(R.id.comment_imgs);
                    holder.imageViewA = (UrlImageView) v.findViewById(R.id.comment_img_a);
                    holder.imageViewB = (UrlImageView) v.findViewById(R.id.comment_img_b);
                    holder.commentContainer = (LinearLayout) v.findViewById(R.id.comment_container);
                    holder.commentSubs = (LinearLayout) v.findViewById(R.id.comment_subs);
                    holder.commentItem = (RelativeLayout) v.findViewById(R.id.comment_item);
                    holder.commentTitle = (TextView) v.findViewById(R.id.comment_title);
                    holder.content = (TextView) v.findViewById(R.id.comment_content);
                    holder.nickname = (TextView) v.findViewById(R.id.comment_nickname);
                    holder.addTime = (TextView) v.findViewById(R.id.comment_addtime);
                    holder.comments = (TextView) v.findViewById(R.id.comment_comments);
                    holder.floor = (TextView) v.findViewById(R.id.comment_floor);
                    holder.checked = (ImageView) v.findViewById(R.id.comment_checked);
                    holder.seal = (ImageView) v.findViewById(R.id.comment_seal);


                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(moreClickListener);
                    holder.commentTitle.setOnClickListener(titleClickListener);
                    holder.dialog.setOnClickListener(textClickListener);
                    holder.floor.setOnClickListener(upClickListener);
                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.imageContainer.setOnClickListener(imageClickListener);
                    holder.commentSubs.setOnClickListener(moreClickListener);
                    holder.audio.setOnClickListener(audioClickListener);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                imageContainer = holder.imageContainer;
                ivA = holder.imageViewA;
                UrlImageView ivB = holder.imageViewB;


                imageContainer.setTag(position);

                // The first image slot, handled with the same URL-tag rule as in the one-image
                // layout.
                picUrl = comment.getImg(0, "large");
                if (ivA.getTag() == null || !ivA.getTag().toString().equals(picUrl)) {
                    ivA.setTag(picUrl);
                    ivA.setImageResource(0);
                    if (!picUrl.isEmpty() && !isScroll) {
                        ivA.setImageURL(picUrl, "temp");
                        ivA.setSelected(false);
                    } else {
                        ivA.setSelected(true);
                    }
                }

                // The second image slot, using index 1 of the comment's large images.
                picUrl = comment.getImg(1, "large");
                if (ivB.getTag() == null || !ivB.getTag().toString().equals(picUrl)) {
                    ivB.setTag(picUrl);
                    ivB.setImageResource(0);
                    if (!picUrl.isEmpty() && !isScroll) {
                        ivB.setImageURL(picUrl, "temp");
                        ivB.setSelected(false);
                    } else {
                        ivB.setSelected(true);
                    }
                }
                processComment(holder, comment, position);
                break;
            case COMMENT_THREE:
                if (convertView == null) {
                    v = inflater.inflate(R.layout.listview_comment_three, null);
                    holder = new ViewHolder();
                    holder.audio = (ImageView) v.findViewById(R.id.comment_audio);
                    holder.dialog = (ImageView) v.findViewById(R.id.comment_dialog);
                    holder.avatar = (UrlImageView) v.findViewById(R.id.comment_avatar);
                    holder.imageContainer = (LinearLayout) v.findViewById(R.id.comment_imgs);
                    holder.imageViewA = (UrlImageView) v.findViewById(R.id.comment_img_a);
                    holder.imageViewB = (UrlImageView) v.findViewById(R.id.comment_img_b);
                    holder.imageViewC = (UrlImageView) v.findViewById(R.id.comment_img_c);
                    holder.commentContainer = (LinearLayout) v.findViewById(R.id.comment_container);
                    holder.commentSubs = (LinearLayout) v.findViewById(R.id.comment_subs);
                    holder.commentItem = (RelativeLayout) v.findViewById(R.id.comment_item);
                    holder.commentTitle = (TextView) v.findViewById(R.id.comment_title);
                    holder.content = (TextView) v.findViewById(R.id.comment_content);
                    holder.nickname = (TextView) v.findViewById(R.id.comment_nickname);
                    holder.addTime = (TextView) v.findViewById(R.id.comment_addtime);
                    holder.comments = (TextView) v.findViewById(R.id.comment_comments);
                    holder.floor = (TextView) v.findViewById(R.id.comment_floor);
                    holder.checked = (ImageView) v.findViewById(R.id.comment_checked);
                    holder.seal = (ImageView) v.findViewById(R.id.comment_seal);


                    holder.avatar.setOnClickListener(avatarClickListener);
                    holder.comments.setOnClickListener(moreClickListener);
                    holder.commentTitle.setOnClickListener(titleClickListener);
                    holder.dialog.setOnClickListener(textClickListener);
                    holder.floor.setOnClickListener(upClickListener);
                    holder.nickname.setOnClickListener(avatarClickListener);
                    holder.imageContainer.setOnClickListener(imageClickListener);
                    holder.commentSubs.setOnClickListener(moreClickListener);
                    holder.audio.setOnClickListener(audioClickListener);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                imageContainer = holder.imageContainer;
                ivA = holder.imageViewA;
                ivB = holder.imageViewB;
                UrlImageView ivC = holder.imageViewC;


                imageContainer.setTag(position);

                // The first of three slots. A getSize() of 4 also lands here, and only indexes 0
                // to 2 are shown.
                picUrl = comment.getImg(0, "large");
                if (ivA.getTag() == null || !ivA.getTag().toString().equals(picUrl)) {
                    ivA.setTag(picUrl);
                    ivA.setImageResource(0);
                    if (!picUrl.isEmpty() && !isScroll) {
                        ivA.setImageURL(picUrl, "temp");
                        ivA.setSelected(false);
                    } else {
                        ivA.setSelected(true);
                    }
                }

                // The second slot of the three-image layout.
                picUrl = comment.getImg(1, "large");
                if (ivB.getTag() == null || !ivB.getTag().toString().equals(picUrl)) {
                    ivB.setTag(picUrl);
                    ivB.setImageResource(0);
                    if (!picUrl.isEmpty() && !isScroll) {
                        ivB.setImageURL(picUrl, "temp");
                        ivB.setSelected(false);
                    } else {
                        ivB.setSelected(true);
                    }
                }

                // The third slot, index 2.
                picUrl = comment.getImg(2, "large");
                if (ivC.getTag() == null || !ivC.getTag().toString().equals(picUrl)) {
                    ivC.setTag(picUrl);
                    ivC.setImageResource(0);
                    if (!picUrl.isEmpty() && !isScroll) {
                        ivC.setImageURL(picUrl, "temp");
                        ivC.setSelected(false);
                    } else {
                        ivC.setSelected(true);
                    }
                }
                processComment(holder, comment, position);
                break;
            // Not reached, since getItemViewType only returns 0 to 3. v would remain the passed
            // convertView.
            default:
                break;
        }


        return v;
    }


    /**
     * Fills the parts of a row that all four layouts share. It must run on every bind, because
     * each recycled row still holds the previous comment's text, visibility, tags and selection
     * states.
     */
    private void processComment(ViewHolder holder, Comment comment, final int position) {
        UrlImageView ivAvatar = holder.avatar;
        String avatarUrl = comment.getAvatar();
        // The avatar is refetched only when its URL differs from the one in the tag. The content
        // description holding the position is updated on every bind. An empty URL shows the
        // default drawable and triggers no fetch.
        ivAvatar.setContentDescription(position + "");
        if (ivAvatar.getTag() == null || !ivAvatar.getTag().toString().equals(avatarUrl)) {
            ivAvatar.setTag(avatarUrl);
            ivAvatar.setImageResource(0);
            if (!avatarUrl.isEmpty()) {
                // Deferred while scrolling. The selected state tells updateItemPics that this
                // avatar still needs its fetch from the URL kept in the tag.
                if (!isScroll) {
                    ivAvatar.setImageURL(avatarUrl, "avatar");
                    ivAvatar.setSelected(false);
                } else {
                    ivAvatar.setSelected(true);
                }
            } else {
                ivAvatar.setImageResource(R.drawable.im_blackman);
            }
        }

        LinearLayout commentContainer = holder.commentContainer;
        LinearLayout commentSubs = holder.commentSubs;

        // Hidden first, so that a row recycled from a comment with replies shows none when this
        // comment has zero. The old reply views are only removed when new ones are added.
        commentContainer.setVisibility(View.GONE);
        int subsN = comment.getSubsSize();
        if (subsN > 0) {
            commentContainer.setVisibility(View.VISIBLE);
            commentSubs.removeAllViews();
            // Each reply becomes a new TextView: the purple nickname, then either strCooma or "
            // strRep atName" (the atName in purple) followed by strCooma, then the content with
            // emoticon spans, two spaces and the time in gray at 0.8 size. For example, nickname
            // "A" replying to "B" reads "A strRep B" + strCooma + content + "  " + time.
            for (int i = 0; i < subsN; ++i) {
                Comment c = comment.getSubs(i);
                TextView tv = new TextView(inflater.getContext());
                tv.setTextSize(14);
                tv.setTextColor(colorDark);
                SpannableString ss = new SpannableString(c.getNickname());
                // The shared fcsPurple instance, reused for every reply nickname.
                ss.setSpan(fcsPurple, 0, c.getNickname().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                tv.setText(ss);
                if (c.getAtName().isEmpty()) {
                    tv.append(strCooma);
                } else {
                    tv.append(" ");
                    tv.append(strRep);
                    tv.append(" ");
                    SpannableString ss2 = new SpannableString(c.getAtName());
                    // A fresh span is built for each at-name, unlike the nickname, which uses the
                    // shared fcsPurple.
                    ss2.setSpan(
                            new ForegroundColorSpan(inflater.getContext().getResources().getColor(R.color.textPurple)),
                            0, c.getAtName().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv.append(ss2);
                    tv.append(strCooma);
                }
                tv.append(parseMessage(c.getContent()));
                ss = new SpannableString(c.getAddTime());
                ss.setSpan(fcsGray, 0, c.getAddTime().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(0.8f), 0, c.getAddTime().length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                tv.append("  ");
                tv.append(ss);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A 2 dp gap below each reply, scaled by Constants.density.
                lp.bottomMargin = (int) (2 * Constants.density);
                commentSubs.addView(tv, lp);

                // Lets moreClickListener report this row when the reply list is tapped. The value
                // is the same on every pass of the loop.
                commentSubs.setTag(position);
            }

        }
        TextView nSubs = holder.comments;
        nSubs.setVisibility(View.GONE);
        // only the first five replies are shown inline
        int more = comment.subNums - 5;
        if (more > 0) {
            nSubs.setVisibility(View.VISIBLE);
            nSubs.setTag(position);
            nSubs.setText(String.format(strComments, more + ""));
        }


        RelativeLayout commentItem = holder.commentItem;
        // Same condition as isEnabled: only titled comments show the header, and its tag feeds
        // titleClickListener.
        if (comment.getItemTitle() != null) {
            commentItem.setVisibility(View.VISIBLE);
            TextView tvTitle = holder.commentTitle;
            tvTitle.setText(comment.getItemTitle());
            tvTitle.setTag(position);
        } else {
            commentItem.setVisibility(View.GONE);
        }
        // Read by textClickListener when the dialog icon is tapped.
        holder.dialog.setTag(position);

        TextView floor = holder.floor;
        // A count of exactly "0" shows the strZan text instead of the number. Any other string is
        // shown as it is.
        if (comment.getUpNums().equals("0")) {
            floor.setText(strZan);
        } else {
            floor.setText(comment.getUpNums());
        }
        floor.setTag(position);
        // A floor view left in the selected state gets the drawableZan icon put back on its left
        // and its selection cleared, so the rebound row starts unselected.
        if (floor.isSelected()) {
            floor.setCompoundDrawablesWithIntrinsicBounds(drawableZan, null, null, null);
            floor.setSelected(false);
        }

        TextView tvContent = holder.content;
        tvContent.setText(parseMessage(comment.getContent()), TextView.BufferType.SPANNABLE);
        // The content is selectable only outside check-mark mode.
        if (checked) {
            tvContent.setTextIsSelectable(false);
        } else {
            tvContent.setTextIsSelectable(true);
        }

        TextView tvName = holder.nickname;
        tvName.setText(comment.getNickname());
        tvName.append(" ");
        // An empty level or "0" adds no icon. Otherwise role "1" always uses the "s" icon. For
        // example, level "3" with role "1" appends umo_lv_s, and with any other role appends
        // umo_lv_3.
        String rk = comment.getLevel();
        if (!rk.isEmpty() && !rk.equals("0")) {
            if (comment.getRole().equals("1")) {
                tvName.append(parseLevel("s"));
            } else {
                tvName.append(parseLevel(rk));
            }
        }
        // avatarClickListener reads this tag, because the nickname is not an ImageView.
        tvName.setTag(position);
        if (comment.isLz()) {
            tvName.append(" ");
            tvName.append(isLz);
        }

        ImageView ivChecked = holder.checked;
        ImageView IvSeal = holder.seal;
        String seal = comment.getSeal();
        // Any value other than empty or "0" is looked up as drawable seal_<value>. An unknown name
        // resolves to 0, which, like the else branch, clears the image.
        if (!seal.isEmpty() && !seal.equals("0")) {
            IvSeal.setImageResource(getSealResources(seal));
        } else {
            IvSeal.setImageResource(0);
        }

        TextView addTime = holder.addTime;
        // Only the first character of the separator is scaled to 0.8, so strSeprator must not be
        // empty or setSpan throws.
        SpannableString ssh = new SpannableString(strSeprator);
        ssh.setSpan(new RelativeSizeSpan(0.8f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The floor number is formatted into strFloor, followed by two spaces, the separator, two
        // spaces and the add time.
        addTime.setText(String.format(strFloor, comment.getFloor()));
        addTime.append("  ");
        addTime.append(ssh);
        addTime.append("  ");
        addTime.append(comment.getAddTime());

        ImageView audio = holder.audio;
        audio.setTag(position);
        // The audio icon shows only when the comment has an attachment. Its tag feeds
        // audioClickListener either way.
        if (comment.getAttachment().isEmpty()) {
            audio.setVisibility(View.GONE);
        } else {
            audio.setVisibility(View.VISIBLE);
        }

        // In check-mark mode, every row shows the mark, selected according to the comment's own
        // isChecked flag. Outside it, marks are hidden only when the mode has just changed (state
        // != checked). A row recycled later after that keeps whatever visibility it had.
        if (checked) {
            if (ivChecked.getVisibility() == View.GONE) {
                ivChecked.setVisibility(View.VISIBLE);
            }
            if (comment.isChecked()) {
                ivChecked.setSelected(true);
            } else {
                ivChecked.setSelected(false);
            }
        } else if (state != checked && ivChecked.getVisibility() == View.VISIBLE) {
            ivChecked.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds one row without a full notifyDataSetChanged. The child index is the position minus
     * the first visible position; for example, first visible 10 and index 12 give child 2. Rows
     * off screen are skipped, and the existing child is passed as convertView so its holder is
     * reused. The returned view is not needed.
     */
    public void updateItemView(ListView listView, int index) {
        int visiblePosition = listView.getFirstVisiblePosition();
        int offset = index - visiblePosition;
        if (offset >= 0 && offset < listView.getChildCount()) {
            View v = listView.getChildAt(offset);
            getView(index, v, listView);
        }
    }

    /**
     * Loads images that were deferred while scrolling, for a row still on screen. The avatar is
     * fetched if it is marked selected and has a URL tag. Images A, B and C are then tried in that
     * order, and the method returns at the first one that is absent or not selected. For example,
     * a row whose A image already loaded never reaches B or C.
     */
    public void updateItemPics(ListView listView, int position) {
        int first = listView.getFirstVisiblePosition();
        final int index = position - first;
        if (index >= 0 && index < listView.getChildCount()) {
            View v = listView.getChildAt(index);
            UrlImageView iv = (UrlImageView) v.findViewById(R.id.comment_avatar);
            // The tag holds the avatar URL stored during binding.
            if (iv != null && iv.isSelected() && iv.getTag() != null) {
                iv.setImageURL(iv.getTag().toString(), "avatar");
            }

            iv = (UrlImageView) v.findViewById(R.id.comment_img_a);
            // Rows of the no-image layout have no comment_img_a, so they end here.
            if (iv == null || !iv.isSelected()) return ;
            if (iv.getVisibility() == View.VISIBLE && iv.getTag() != null) {
                iv.setImageURL(iv.getTag().toString(), "temp");
            }

            iv = (UrlImageView) v.findViewById(R.id.comment_img_b);
            // Reached only when A was pending, so the row uses at least the one-image layout.
            if (!iv.isSelected()) return ;
            if (iv.getVisibility() == View.VISIBLE && iv.getTag() != null) {
                iv.setImageURL(iv.getTag().toString(), "temp");
            }

            iv = (UrlImageView) v.findViewById(R.id.comment_img_c);
            // The third slot, reached only when A and B were both pending.
            if (!iv.isSelected()) return ;
            if (iv.getVisibility() == View.VISIBLE && iv.getTag() != null) {
                iv.setImageURL(iv.getTag().toString(), "temp");
            }
        }
    }

    /**
     * Code 7. Like the other listeners below, it does nothing without a registered callback and
     * unboxes the Integer position set during binding.
     */
    private View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int pos = (int) v.getTag();
                onViewClickListener.onViewClick(v, pos, 7);
            }
        }
    };

    /**
     * Code 6, from the floor view.
     */
    private View.OnClickListener upClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int pos = (int) v.getTag();
                onViewClickListener.onViewClick(v, pos, 6);
            }
        }
    };

    /**
     * Code 5, shared by the avatar and the nickname. The avatar's position comes from its content
     * description, because its tag holds the URL. The nickname uses its Integer tag.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int pos;
                if (v instanceof ImageView)
                    pos = Integer.parseInt(v.getContentDescription().toString());
                else
                    pos = (int) v.getTag();
                onViewClickListener.onViewClick(v, pos, 5);
            }
        }
    };

    /**
     * Code 4, from the title header, which is tagged only when the comment has a title.
     */
    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int pos = (int) (v.getTag());
                onViewClickListener.onViewClick(v, pos, 4);
            }
        }
    };

    /**
     * Code 3, shared by the more-replies text and the reply list container.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int pos = (int) (v.getTag());
                onViewClickListener.onViewClick(v, pos, 3);
            }
        }
    };

    /**
     * Code 2, from the dialog icon.
     */
    private View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int pos = (int) (v.getTag());
                onViewClickListener.onViewClick(v, pos, 2);
            }
        }
    };

    /**
     * Code 1, from the image strip container, which exists only in the image layouts.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int pos = (int) (v.getTag());
                onViewClickListener.onViewClick(v, pos, 1);
            }
        }
    };

    /**
     * Passing null turns off every click forwarding, since each listener checks for null first.
     */
    public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
        this.onViewClickListener = onViewClickListener;
    }

    /**
     * Resolves drawable seal_<seal> by name in the app package. getIdentifier yields 0 for an
     * unknown name, and any exception also gives 0. Either way the seal image is cleared.
     */
    private int getSealResources(String seal) {
        String name = "seal_" + seal;
        int resId;
        try {
            resId = inflater.getContext().getResources().getIdentifier(name, "drawable", "com.cyririo.fgo.fgowiki");
        } catch (Exception e) {
            resId = 0;
        }
        return resId;
    }

    /**
     * The text is the level string itself, fully covered by an ImageSpan of drawable
     * umo_lv_<string> sized 11 by 16 dp. In night mode it is drawn at alpha 130 of 255. If the
     * lookup or loading fails, the stack trace is printed and the plain level text is returned.
     * For example, "s" yields umo_lv_s.
     */
    private SpannableStringBuilder parseLevel(String string) {
        String name = "umo_lv_" + string;
        SpannableStringBuilder ssb = new SpannableStringBuilder(string);
        try {
            int resId = inflater.getContext().getResources().getIdentifier(name, "drawable", "com.cyririo.fgo.fgowiki");
            Drawable drawable = inflater.getContext().getResources().getDrawable(resId);
            drawable.setBounds(0, 0, (int) (11 * Constants.density), (int) (16 * Constants.density));
            if (Constants.nightMode) {
                drawable.setAlpha(130);
            }
            ImageSpan imageSpan = new ImageSpan(drawable);
            ssb.setSpan(imageSpan, 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ssb;
    }



    /**
     * Each [em_faceN] token is replaced visually by an ImageSpan of the drawable em_faceN, while
     * the text itself stays unchanged. For example, in "hi[em_face3]" the span covers characters 2
     * to 12 with em_face3 at 20 dp square. A token with N above 34 is drawn at 50 dp instead. If
     * the drawable is missing, the failure is logged and that token stays visible as plain text.
     */
    private SpannableStringBuilder parseMessage(String string) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(string);
        Pattern p = Pattern.compile("\\[em_face[\\d]+\\]");
        Matcher m = p.matcher(string);
        while (m.find()){
            int start = m.start();
            int end = m.end();
            String name = m.group();
            // Drops the surrounding brackets, so "[em_face3]" becomes the drawable name
            // "em_face3".
            name = name.substring(1, name.length()-1);
            try {
                int resID = inflater.getContext().getResources().getIdentifier(name, "drawable",
                        "com.cyririo.fgo.fgowiki");
                Drawable drawable = inflater.getContext().getResources().getDrawable(resID);
                int dw = (int) (20 * Constants.density);
                // The digits left after removing "em_face" pick the size. The pattern guarantees
                // at least one digit, but a very long digit run would make parseInt throw, and
                // that token is left as text.
                if (Integer.parseInt(name.replace("em_face", "")) > 34) dw = (int) (50 * Constants.density);
                drawable.setBounds(0, 0, dw, dw);
                if (Constants.nightMode) {
                    drawable.setAlpha(130);
                }
                ImageSpan imageSpan = new ImageSpan(drawable);
                ssb.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ssb;
    }

}
