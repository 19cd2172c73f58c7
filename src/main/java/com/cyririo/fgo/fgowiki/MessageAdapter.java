/*
 * Binds a list of chat messages into the rows of a ListView, and turns face tags in the message
 * text into inline images. Each row's layout holds a left and a right version of every part.
 * getView shows one side and hides the other, depending on whether the message is the user's own.
 * Clickable parts store their row position as a view tag. One of three shared click listeners
 * reads that tag back and forwards it, with a type code, to the registered OnViewClickListener.
 * updateItemView rebinds a single visible row in place by calling getView with the row's existing
 * view, so no full refresh is needed.
 */
package com.cyririo.fgo.fgowiki;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageAdapter extends BaseAdapter {
    /**
     * Callback for clicks on parts of a row: type 1 comes from the system message text, 2 from the
     * image container and 3 from the audio icon, and pos is the row position stored in the clicked
     * view's tag.
     */
    public interface OnViewClickListener {
        public void onViewClick(View view, int pos, int type);
    }
    private OnViewClickListener onViewClickListener;
    private List<Message> messageList;
    private LayoutInflater inflater;
    /**
     * Each of the three listeners is shared by all rows and is told apart only by the type code it
     * passes. The position comes from the tag set in getView, so the tag must be set before the
     * listener is attached. Clicks are dropped while no OnViewClickListener is registered.
     */
    private View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onViewClickListener != null) {
                @SuppressWarnings("ResourceType")
                int pos = (int) view.getTag();
                onViewClickListener.onViewClick(view, pos, 1);
            }
        }
    };
    private View.OnClickListener imaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onViewClickListener != null) {
                @SuppressWarnings("ResourceType")
                int pos = (int) view.getTag();
                onViewClickListener.onViewClick(view, pos, 2);
            }
        }
    };
    private View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onViewClickListener != null) {
                @SuppressWarnings("ResourceType")
                int pos = (int) view.getTag();
                onViewClickListener.onViewClick(view, pos, 3);
            }
        }
    };
    public MessageAdapter() {
    }
    public MessageAdapter(List<Message> messageList, Context context) {
        this.messageList = messageList;
        inflater = LayoutInflater.from(context);
    }
    /**
     * Every row reports itself as disabled, so the ListView does not select or click whole rows.
     * All interaction goes through the listeners on the inner views.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter built by the no-argument constructor shows
        // no rows.
        return messageList == null ? 0 : messageList.size();
    }
    @Override
    public Message getItem(int position) {
        return messageList.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an item if the list is reordered.
        return position;
    }
    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Inflates a row, or reuses the recycled one, and sets every part to match the message. A
        // recycled row keeps whatever state the previous message left behind. For that reason each
        // branch below must set visibility, text and listeners for its side, and the other side is
        // simply hidden.
        final Message innerMsg = getItem(position);
        final ViewHolder holder;
        // The view lookups run once per inflated row. The holder travels in the row's tag, so
        // recycled rows skip all the findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_message, null);
            holder = new ViewHolder();
            holder.messageLeft = ((RelativeLayout) convertView.findViewById(R.id.message_left));
            holder.messageRight = ((RelativeLayout) convertView.findViewById(R.id.message_right));
            holder.avatarLeft = ((UrlImageView) convertView.findViewById(R.id.message_avatar_left));
            holder.avatarRight = ((UrlImageView) convertView.findViewById(R.id.message_avatar_right));
            holder.systemMsgLeft = ((RelativeLayout) convertView.findViewById(R.id.message_system_left));
            holder.systemMsgRight = ((RelativeLayout) convertView.findViewById(R.id.message_system_right));
            holder.imaLeft = ((UrlImageView) convertView.findViewById(R.id.message_ima_left));
            holder.imaRight = ((UrlImageView) convertView.findViewById(R.id.message_ima_right));
            holder.imacLeft = ((RelativeLayout) convertView.findViewById(R.id.message_imac_left));
            holder.imacRight = ((RelativeLayout) convertView.findViewById(R.id.message_imac_right));
            holder.audioLeft = ((ImageView) convertView.findViewById(R.id.message_audio_left));
            holder.audioRight = ((ImageView) convertView.findViewById(R.id.message_audio_right));
            holder.messageTextLeft = ((TextView) convertView.findViewById(R.id.message_text_left));
            holder.messageTextRight = ((TextView) convertView.findViewById(R.id.message_text_right));
            holder.systemTitleLeft = ((TextView) convertView.findViewById(R.id.message_system_left_title));
            holder.systemTitleRight = ((TextView) convertView.findViewById(R.id.message_system_right_title));
            holder.systemTextLeft = ((TextView) convertView.findViewById(R.id.message_system_left_content));
            holder.systemTextRight = ((TextView) convertView.findViewById(R.id.message_system_right_content));
            holder.addTime = ((TextView) convertView.findViewById(R.id.message_time));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RelativeLayout messageLeft = holder.messageLeft;
        final RelativeLayout messageRight = holder.messageRight;
        final RelativeLayout systemMsgLeft = holder.systemMsgLeft;
        final RelativeLayout systemMsgRight = holder.systemMsgRight;
        final UrlImageView avatarLeft = holder.avatarLeft;
        final UrlImageView avatarRight = holder.avatarRight;
        final RelativeLayout imacLeft = holder.imacLeft;
        final RelativeLayout imacRight = holder.imacRight;
        final UrlImageView imaLeft = holder.imaLeft;
        final UrlImageView imaRight = holder.imaRight;
        final ImageView audioLeft = holder.audioLeft;
        final ImageView audioRight = holder.audioRight;
        final TextView messageTextLeft = holder.messageTextLeft;
        final TextView messageTextRight = holder.messageTextRight;
        final TextView systemTitleLeft = holder.systemTitleLeft;
        final TextView systemTitleRight = holder.systemTitleRight;
        final TextView systemTextLeft = holder.systemTextLeft;
        final TextView systemTextRight = holder.systemTextRight;
        final TextView addTime = holder.addTime;
        // Own messages use the right-hand views; all others use the left-hand branch below, which
        // mirrors this one.
        if (innerMsg.isMe) {
            if (messageLeft.getVisibility() == View.VISIBLE) {
                messageLeft.setVisibility(View.GONE);
            }
            if (messageRight.getVisibility() == View.GONE) {
                messageRight.setVisibility(View.VISIBLE);
            }
            final String avatar = innerMsg.avatar;
            // The avatar view's tag caches the URL it last loaded, so a recycled row with the same
            // avatar is not reloaded. When the URL changes, the default image is set first so the
            // previous sender's picture is never shown while the new one loads. An empty URL keeps
            // the default image.
            if (avatarRight.getTag() == null || !avatarRight.getTag().toString().equals(avatar)) {
                avatarRight.setTag(avatar);
                avatarRight.setImageResource(R.drawable.im_blackman);
                if (!avatar.isEmpty())
                    avatarRight.setImageURL(avatar, "avatar");
            }
            // A system message fills the title and content views and blanks the normal bubble
            // text. Its content view gets the position tag and the text listener, reported as type
            // 1.
            if (innerMsg.classes.equals("system")) {
                // A single space rather than an empty string is written, so the bubble text view
                // is not left holding the previous message.
                messageTextRight.setText(" ");
                audioRight.setVisibility(View.GONE);
                if (systemMsgRight.getVisibility() == View.GONE) {
                    systemMsgRight.setVisibility(View.VISIBLE);
                }
                systemTitleRight.setText(innerMsg.nickname);
                // Content may contain the two characters backslash and n; these are turned into
                // real line breaks before face tags are parsed.
                systemTextRight.setText(parseMessage(innerMsg.content.replace("\\n", "\n")));
                systemTextRight.setTag(position);
                systemTextRight.setOnClickListener(textClickListener);
            } else {
                if (systemMsgRight.getVisibility() == View.VISIBLE) {
                    systemMsgRight.setVisibility(View.GONE);
                }
                messageTextRight.setText(parseMessage(innerMsg.content.replace("\\n", "\n")));
                // A non-empty attachment shows the audio icon, and clicking it reports type 3.
                // Without an attachment the icon is hidden and its old listener is left in place
                // but cannot be reached.
                if (innerMsg.attachment.isEmpty()) {
                    audioRight.setVisibility(View.GONE);
                } else {
                    audioRight.setVisibility(View.VISIBLE);
                    audioRight.setTag(position);
                    audioRight.setOnClickListener(audioClickListener);
                }
            }
            // A null image URL hides the image container. An empty but non-null URL still shows
            // the container, holding the placeholder image.
            if (innerMsg.imaUrl != null) {
                if (imacRight.getVisibility() == View.GONE) {
                    imacRight.setVisibility(View.VISIBLE);
                }
                // The same tag caching as the avatar applies here, with a placeholder shown until
                // the remote image replaces it.
                if (imaRight.getTag() == null || (!imaRight.getTag().toString().equals(innerMsg.imaUrl))) {
                    imaRight.setTag(innerMsg.imaUrl);
                    imaRight.setImageResource(R.drawable.im_holder_medium);
                    if (!innerMsg.imaUrl.isEmpty()) {
                        imaRight.setImageURL(innerMsg.imaUrl, "temp");
                    }
                }
                // The image is clickable (type 2) only when there is a real URL. Clearing the
                // listener stops a recycled row from forwarding clicks for an empty image.
                if (!innerMsg.imaUrl.isEmpty()) {
                    imacRight.setTag(position);
                    imacRight.setOnClickListener(imaClickListener);
                } else {
                    imacRight.setOnClickListener(null);
                }
            } else {
                if (imacRight.getVisibility() == View.VISIBLE) {
                    imacRight.setVisibility(View.GONE);
                }
            }
        } else {
            // Mirror of the own-message branch, using the left-hand views.
            if (messageLeft.getVisibility() == View.GONE) {
                messageLeft.setVisibility(View.VISIBLE);
            }
            if (messageRight.getVisibility() == View.VISIBLE) {
                messageRight.setVisibility(View.GONE);
            }
            final String avatar = innerMsg.avatar;
            if (avatarLeft.getTag() == null || (!avatarLeft.getTag().toString().equals(avatar))) {
                avatarLeft.setTag(avatar);
                avatarLeft.setImageResource(R.drawable.im_blackman);
                if (!avatar.isEmpty())
                    avatarLeft.setImageURL(avatar, "avatar");
            }
            if (innerMsg.classes.equals("system")) {
                messageTextLeft.setText(" ");
                audioLeft.setVisibility(View.GONE);
                if (systemMsgLeft.getVisibility() == View.GONE) {
                    systemMsgLeft.setVisibility(View.VISIBLE);
                }
                systemTitleLeft.setText(innerMsg.nickname);
                systemTextLeft.setText(parseMessage(innerMsg.content.replace("\\n", "\n")));
                systemTextLeft.setTag(position);
                systemTextLeft.setOnClickListener(textClickListener);
            } else {
                if (systemMsgLeft.getVisibility() == View.VISIBLE) {
                    systemMsgLeft.setVisibility(View.GONE);
                }
                messageTextLeft.setText(parseMessage(innerMsg.content.replace("\\n", "\n")));
                if (innerMsg.attachment.isEmpty()) {
                    audioLeft.setVisibility(View.GONE);
                } else {
                    audioLeft.setVisibility(View.VISIBLE);
                    audioLeft.setTag(position);
                    audioLeft.setOnClickListener(audioClickListener);
                }
            }
            if (innerMsg.imaUrl != null) {
                if (imacLeft.getVisibility() == View.GONE) {
                    imacLeft.setVisibility(View.VISIBLE);
                }
                if (imaLeft.getTag() == null || (!imaLeft.getTag().toString().equals(innerMsg.imaUrl))) {
                    imaLeft.setTag(innerMsg.imaUrl);
                    imaLeft.setImageResource(R.drawable.im_holder_medium);
                    if (!innerMsg.imaUrl.isEmpty()) {
                        imaLeft.setImageURL(innerMsg.imaUrl, "temp");
                    }
                }
                if (!innerMsg.imaUrl.isEmpty()) {
                    imacLeft.setTag(position);
                    imacLeft.setOnClickListener(imaClickListener);
                } else {
                    imacLeft.setOnClickListener(null);
                }
            } else {
                if (imacLeft.getVisibility() == View.VISIBLE) {
                    imacLeft.setVisibility(View.GONE);
                }
            }
        }
        // The time is set for both sides because there is only one shared time view.
        addTime.setText(innerMsg.addTime);
        return convertView;
    }
    /**
     * Caches the row's child views, once per inflated row, in the same layout order that getView
     * uses.
     */
    static class ViewHolder {
        RelativeLayout messageLeft;
        RelativeLayout messageRight;
        RelativeLayout systemMsgRight;
        RelativeLayout systemMsgLeft;
        UrlImageView avatarLeft;
        UrlImageView avatarRight;
        RelativeLayout imacLeft;
        RelativeLayout imacRight;
        UrlImageView imaLeft;
        UrlImageView imaRight;
        ImageView audioLeft;
        ImageView audioRight;
        TextView messageTextLeft;
        TextView messageTextRight;
        TextView systemTitleLeft;
        TextView systemTitleRight;
        TextView systemTextLeft;
        TextView systemTextRight;
        TextView addTime;
    }
    /**
     * Only rows currently on screen have a child view. The child index is the position minus the
     * first visible position. For example, with rows 10 to 15 visible, position 13 maps to child
     * 3. Positions off screen are ignored and are bound normally when they scroll into view.
     */
    public void updateItemView(ListView listView, int position) {
        int indexFirstVisibleItem = listView.getFirstVisiblePosition();
        int indexLastVisibleItem = listView.getLastVisiblePosition();
        if (position >= indexFirstVisibleItem && position <= indexLastVisibleItem) {
            int child = position - indexFirstVisibleItem;
            if (child >= 0 && child < listView.getChildCount()) {
                getView(position, listView.getChildAt(child), listView);
            }
        }
    }
    public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
        this.onViewClickListener = onViewClickListener;
    }
    /**
     * Finds each tag of the form [em_face] followed by digits and places an ImageSpan with the
     * drawable resource of the same name over it. For example, "hi [em_face12]" keeps its text,
     * but the tag is drawn as the drawable em_face12.
     */
    private SpannableStringBuilder parseMessage(String text) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        Pattern pattern = Pattern.compile("\\[em_face[\\d]+\\]");
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            String faceName = m.group();
            int resId;
            // The brackets are stripped, so "[em_face12]" becomes the resource name "em_face12".
            faceName = faceName.substring(1, faceName.length()-1);
            // If anything fails for a tag, such as a missing resource, that tag is skipped and
            // stays as plain text. Later tags are still processed.
            try {
                resId = inflater.getContext().getResources().getIdentifier(faceName, "drawable", "com.cyririo.fgo.fgowiki");
                Drawable drawable = inflater.getContext().getResources().getDrawable(resId);
                int size = (int) (Constants.density * 20);
                // Faces numbered up to 34 are drawn at 20 density units, and higher numbers at 50.
                // For example, em_face12 gets 20 × density pixels and em_face40 gets 50 × density.
                if (Integer.parseInt(faceName.replace("em_face", "")) > 34) {
                    size = (int) (Constants.density * 50);
                }
                drawable.setBounds(0, 0, size, size);
                ImageSpan span = new ImageSpan(drawable);
                ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception ignored) {
            }
        }
        return ssb;
    }
}
