/*
 * Builds a paged emoji keyboard for an EditText. Drawables named em_face1 to em_face58 are looked
 * up and split into grid pages of up to 20 emojis plus a backspace cell, shown in a ViewPager
 * above a row of page dots. Tapping an emoji inserts its bracketed name into the text, with an
 * ImageSpan drawing the picture over it; backspace removes a whole bracketed emoji or one
 * character. The constructor's steps must run in order: the emoji list sets the page count, which
 * sets how many grids and dots are made.
 */
package com.cyririo.fgo.fgowiki.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyririo.fgo.fgowiki.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiAdapter extends PagerAdapter {

    private List<Integer> emojiList = new ArrayList<>();
    private List<GridView> mGridViewList = new ArrayList<>();
    private EditText mMessageEditText;
    private Context mContext;
    /**
     * Maps each drawable id back to its resource name, which becomes the inserted text.
     */
    private SparseArray<String> mSparseArray = new SparseArray<>();
    private LinearLayout mPointContain;
    private ViewPager mEmojiViewPager;
    private List<View> pointViewList = new ArrayList<>();
    /**
     * Set by computeGridView; initPoint and each page's cell count depend on it.
     */
    private int totalPage;

    public EmojiAdapter(Context context, EditText editText, ViewPager emojiViewPager, LinearLayout pointContain) {
        this.mContext = context;
        this.mMessageEditText = editText;
        this.mEmojiViewPager = emojiViewPager;
        this.mPointContain = pointContain;
        initEmoji();
        computeGridView();
        initPoint();
        // Keeps the highlighted dot in step with the page shown.
        mEmojiViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < pointViewList.size(); i++) {
                    if (position == i) {
                        pointViewList.get(i).setBackgroundResource(R.drawable.ic_icon_dot_on);
                    } else {
                        pointViewList.get(i).setBackgroundResource(R.drawable.ic_icon_dot);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initPoint() {
        // One dot per page, 10 dp square with an 8 dp gap, the first highlighted because the pager
        // starts on page 0.
        for (int i = 0; i < totalPage; i++) {
            View view = new View(mContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = dp2px(8);
            layoutParams.width = dp2px(10);
            layoutParams.height = dp2px(10);
            if (i == 0) {
                view.setBackgroundResource(R.drawable.ic_icon_dot_on);
            } else {
                view.setBackgroundResource(R.drawable.ic_icon_dot);
            }
            view.setLayoutParams(layoutParams);
            mPointContain.addView(view);
            pointViewList.add(view);
        }
    }

    private void initEmoji() {
        for (int i = 1; i <= 58; i++) {
            String emojiName = "em_face" + i;
            // The id is found by name at run time, and list order follows the number in the name.
            int id = getDrawableId(emojiName);
            mSparseArray.put(id, emojiName);
            emojiList.add(id);
        }
    }

    private void computeGridView() {
        // Pages hold 20 emojis, and adding 0.5 before the cast rounds: 58 / 20 = 2.9, plus 0.5 is
        // 3.4, giving 3 pages.
        totalPage = (int) (emojiList.size() / (19.0f + 1) + 0.5f);
        for (int i = 0; i < totalPage; i++) {
            GridView gridView = (GridView) View.inflate(mContext, R.layout.emoji_gridview, null);
            // Each grid gets its own adapter that knows its page number.
            gridView.setAdapter(new EmojiGridViewAdapter(i));
            mGridViewList.add(gridView);
        }
    }

    @Override
    public int getCount() {
        if (mGridViewList != null && mGridViewList.size() > 0) {
            return mGridViewList.size();
        } else {
            return 0;
        }

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pages are built up front, so this only attaches the prebuilt grid; isViewFromObject
        // compares identity because the returned object is that same view.
        container.addView(mGridViewList.get(position));
        return mGridViewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mGridViewList.get(position));
    }

    class EmojiGridViewAdapter extends BaseAdapter {
        private static final int VIEW_COUNT = 2;
        private static final int EMOJI_PAOPAO = 0;
        private static final int EMOJI_PANDA = 1;
        /**
         * Cell i on this page stands for emoji index currentPage * 20 + i.
         */
        int currentPage = 0;

        public EmojiGridViewAdapter(int currentPage) {
            this.currentPage = currentPage;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            int index = currentPage * 20 + position;
            // Emoji indexes 34 to 53 use a different cell layout, and with two view types the grid
            // never hands a cell of one layout to the other.
            if (index >= 34 && index <= 53) {
                return EMOJI_PANDA;
            }
            return EMOJI_PAOPAO;
        }

        @Override
        public int getCount() {
            if (currentPage == totalPage - 1) {
                // Full pages have 21 cells, 20 emojis and backspace; on the last of 3 pages, 58 -
                // 2 * 20 + 1 = 19 cells, with emojis at indexes 40 to 57 and backspace at 58.
                return emojiList.size() - (totalPage - 1) * 20 + 1;
            }
            return 20 + 1;
        }

        @Override
        public Object getItem(int i) {
            return emojiList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            int type = getItemViewType(i);

            // Recycled cells come from the pool of the same type, so their tag holds a holder for
            // the matching layout.
            switch (type) {
                case EMOJI_PANDA: // panda
                    if (convertView != null) {
                        viewHolder = (ViewHolder) convertView.getTag();
                    } else {
                        viewHolder = new ViewHolder();
                        convertView = View.inflate(mContext, R.layout.emoji_item_panda, null);
                        viewHolder.mEmj = (ImageView) convertView.findViewById(R.id.iv_panda);
                        convertView.setTag(viewHolder);
                    }
                    break;
                case EMOJI_PAOPAO: //paopao
                    if (convertView != null) {
                        viewHolder = (ViewHolder) convertView.getTag();
                    } else {
                        viewHolder = new ViewHolder();
                        convertView = View.inflate(mContext, R.layout.emoji_item, null);
                        viewHolder.mEmj = (ImageView) convertView.findViewById(R.id.iv_emj);
                        convertView.setTag(viewHolder);
                    }
                    break;
            }

            // Final because the click listener captures it.
            final int emojiIndex = currentPage * 20 + i;

            ImageView mEmj = viewHolder.mEmj;
            // the last cell of each page is the backspace key
            if (emojiIndex == currentPage * 20 + 20 || emojiIndex == 58) {
                mEmj.setImageResource(R.drawable.ic_icon_backspace);
            } else {
                mEmj.setImageResource(emojiList.get(emojiIndex));
            }

            mEmj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeats the backspace test so the tap matches the icon shown in the cell.
                    if (currentPage * 20 + 20 == emojiIndex || emojiIndex == 58) {
                        doDelete();
                    } else {
                        // For example, index 0 inserts "[em_face1]".
                        String s = "[" + mSparseArray.get(emojiList.get(emojiIndex)) + "]";
                        putEmojiToEditText(s, emojiIndex);
                    }
                }
            });

            return convertView;
        }
    }

    private int getDrawableId(String name) {
        return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
    }

    private void doDelete() {
        int selectionStart = mMessageEditText.getSelectionStart();
        // With the cursor at the start there is nothing before it to delete.
        if (selectionStart > 0) {
            String tempStr = mMessageEditText.getText().toString();
            if (!TextUtils.isEmpty(tempStr)) {
                String substring1 = tempStr.substring(0, selectionStart);
                String substring = substring1.substring(selectionStart - 1);
                // If the character before the cursor closes a bracket, the text back to the
                // nearest '[' is checked against the emoji pattern; "hi[em_face3]" with the cursor
                // at 12 finds '[' at 2 and deletes 2 to 12 in one step.
                if ("]".equals(substring)) {
                    int start = substring1.lastIndexOf("[");
                    if (start != -1) {
                        CharSequence s = substring1.subSequence(start, selectionStart);
                        if (s.toString().matches("\\[em_face\\d+\\]")) {
                            mMessageEditText.getEditableText().delete(start, selectionStart);
                            return;
                        }
                    }
                }
                // Otherwise only the one character before the cursor goes, since substring1's
                // length equals selectionStart.
                mMessageEditText.getEditableText().delete(substring1.length() - 1, selectionStart);
            }
        }
    }

    private void putEmojiToEditText(String s, int emojiIndex) {
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        Drawable drawable = mContext.getResources().getDrawable(emojiList.get(emojiIndex));
        Paint tp = new TextPaint();
        tp.set(mMessageEditText.getPaint());
        // Sizing the picture to the ascent-to-descent height makes it about as tall as a line of
        // the field's text.
        int size = (int) (tp.descent() - tp.ascent());
        drawable.setBounds(0, 0, size, size);
        ImageSpan span = new ImageSpan(drawable);
        // The span covers the whole bracketed name, so the text keeps the name while the field
        // shows the picture.
        builder.setSpan(span, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Editable text = mMessageEditText.getText();
        int insertIndex = mMessageEditText.getSelectionEnd();
        // Inserts at the selection end, or appends when the cursor is at the end of the text.
        if (insertIndex < text.length()) {
            text.insert(insertIndex, builder);
        } else {
            text.append(builder);
        }
    }

    static class ViewHolder {
        ImageView mEmj;
    }

    private int dp2px(int dp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        // The cast truncates: 10 dp at density 2.75 is 27.5, giving 27 px.
        return (int) (dp * density);
    }
}
