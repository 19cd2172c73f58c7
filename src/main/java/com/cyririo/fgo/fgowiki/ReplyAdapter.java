/*
 * Binds each Comment in a shared list to a reply row showing the avatar, nickname with owner
 * badge, content with emoji images, time and an optional audio button. Rows report themselves
 * disabled. Instead, the dialog icon, nickname and audio icon carry their row position as a tag
 * and report taps through OnViewClickListener with types 2, 5 and 1. The list is held by
 * reference, so the caller changes it and then calls notifyDataSetChanged.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplyAdapter extends BaseAdapter {

    private List<Comment> commentList;

    private LayoutInflater inflater;

    private OnViewClickListener onViewClickListener;

    public ReplyAdapter() {
    }

    public ReplyAdapter(List<Comment> list, Context cxt) {
        commentList = list;
        inflater = LayoutInflater.from(cxt);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so tapping a row does nothing and only the tagged
        // child views respond.
        return false;
    }

    @Override
    public int getCount() {
        return commentList == null ? 0 : commentList.size();
    }

    @Override
    public Comment getItem(int position) {
        return commentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * getView attaches this to the nickname view, and it reports type 5.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                // The tag is the row position set in getView, and the unboxing cast needs it to be
                // an Integer.
                int index = (int) (v.getTag());
                onViewClickListener.onViewClick(v, index, 5);
            }
        }
    };

    private View.OnClickListener textClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int index = (int) (v.getTag());
                onViewClickListener.onViewClick(v, index, 2);
            }
        }
    };

    private View.OnClickListener audioClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (onViewClickListener != null) {
                int index = (int) (v.getTag());
                onViewClickListener.onViewClick(v, index, 1);
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment rep = getItem(position);
        ViewHolder holder;
        // New rows cache their child views in a ViewHolder, and recycled rows reuse it from the
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_comment_reply, null);
            holder = new ViewHolder();

            holder.audio = (ImageView) convertView.findViewById(R.id.reply_audio);
            holder.dialog = (ImageView) convertView.findViewById(R.id.reply_dialog);
            holder.avatar = (UrlImageView) convertView.findViewById(R.id.reply_avatar);
            holder.content = (TextView) convertView.findViewById(R.id.reply_content);
            holder.nickname = (TextView) convertView.findViewById(R.id.reply_nickname);
            holder.addTime = (TextView) convertView.findViewById(R.id.reply_addtime);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageView dialogView = holder.dialog;
        dialogView.setTag(position);
        dialogView.setOnClickListener(textClickListener);

        UrlImageView avatarView = holder.avatar;
        String url = rep.getAvatar();
        // The avatar's tag records the URL last loaded into this recycled view, so the image
        // reloads only when the URL changes. An empty URL shows the default drawable instead.
        if (avatarView.getTag() == null || !avatarView.getTag().toString().equals(url)) {
            avatarView.setTag(url);
            avatarView.setImageResource(0);
            if (!url.isEmpty()) {
                avatarView.setImageURL(url, "avatar");
            } else {
                avatarView.setImageResource(R.drawable.im_blackman);
            }
        }

        // The owner badge is built for every row but appended only when isLz is true.
        SpannableString spanString = new SpannableString(convertView.getResources()
                .getString(R.string.text_thread_owner));
        RoundSpan roundSpan = new RoundSpan(convertView.getResources().getColor(R.color.textTight), convertView.getResources().getColor(R.color.textDark), 10);
        spanString.setSpan(roundSpan, 0, spanString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        TextView textView_ = holder.content;
        // With an at-name, the text is made of a fixed prefix, the name in blue, a separator, and
        // then the parsed content.
        if (rep.getAtName().isEmpty()) {
            textView_.setText(parseMessage(rep.getContent()), TextView.BufferType.SPANNABLE);
        } else {
            textView_.setText(convertView.getResources().getString(R.string.text_comment_atrep));
            SpannableString spanString2 = new SpannableString(rep.getAtName());
            spanString2.setSpan(
                    new ForegroundColorSpan(convertView.getResources().getColor(R.color.textBlue)),
                    0, rep.getAtName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView_.append(spanString2);
            textView_.append(convertView.getResources().getString(R.string.text_comment_cooma));
            textView_.append(parseMessage(rep.getContent()));

        }

        ImageView view2 = holder.audio;
        // The audio icon's tag and listener are set only when an attachment exists, and a row
        // without one hides the icon.
        if (rep.getAttachment().isEmpty()) {
            view2.setVisibility(View.GONE);
        } else {
            view2.setVisibility(View.VISIBLE);
            view2.setTag(position);
            view2.setOnClickListener(audioClickListener);
        }

        TextView nicknameView = holder.nickname;
        nicknameView.setText(rep.getNickname());
        nicknameView.setTag(position);
        nicknameView.setOnClickListener(avatarClickListener);
        if (rep.isLz()) {
            nicknameView.append(" ");
            nicknameView.append(spanString);
        }

        holder.addTime.setText(rep.getAddTime());
        return convertView;
    }

    public void setOnViewClickListener(OnViewClickListener lis) {
        onViewClickListener = lis;
    }

    public interface OnViewClickListener {
        void onViewClick(View v, int position, int direction);
    }

    static class ViewHolder {
        ImageView audio;
        ImageView dialog;
        UrlImageView avatar;
        TextView content;
        TextView nickname;
        TextView addTime;
    }

    /**
     * Replaces each [em_faceN] token with an ImageSpan of the drawable em_faceN. The image is
     * 20dp, or 50dp when N is above 34, and dimmed in night mode. For example, [em_face40] uses
     * em_face40 at 50dp. Any exception, such as a missing drawable, leaves the token as plain
     * text.
     */
    private SpannableStringBuilder parseMessage(String text) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                text);
        //按指定模式在字符串查找
        String pattern = "\\[em_face[\\d]+\\]";
        Pattern p = Pattern.compile(pattern);
        //创建 matcher 对象
        Matcher m = p.matcher(text);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            String facesStr = m.group();
            // Strips the brackets, leaving the drawable name, for example em_face3.
            String facesparaStr = facesStr.substring(1, facesStr.length() - 1);
            try {
                int imageId = inflater.getContext().getResources()
                        .getIdentifier(facesparaStr, "drawable", "com.cyririo.fgo.fgowiki");
                Drawable d = inflater.getContext().getResources().getDrawable(imageId);
                int width = (int) (20 * Constants.density);
                int isBigFace = Integer.parseInt(facesparaStr.replace("em_face", ""));
                if (isBigFace > 34) {
                    width = (int) (50 * Constants.density);
                }
                d.setBounds(0, 0, width, width);
                if (Constants.nightMode) {
                    d.setAlpha(130);
                }
                spannableStringBuilder.setSpan(new ImageSpan(d), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ignored){
            }
        }
        return spannableStringBuilder;
    }

}
