/*
 * Builds the chat emoji picker as a ViewPager of prebuilt grid pages and writes taps into the
 * message EditText. Faces are split into pages of twenty plus a delete key, with one indicator dot
 * per page kept in step with the selected page. A face tap inserts its "[em_faceN]" tag, drawn as
 * a text-sized image. The delete key removes a whole tag or one character before the cursor.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面表情适配器
 */
public class EmojiAdapter extends PagerAdapter {

    private Context mContext;                   //上下文对象
    /**
     * Drawable ids in face order; an absolute index (page * 20 + slot) reads this list directly.
     */
    private List<Integer> emojiList = new ArrayList<>();   //表情包列表
    /**
     * Derived from the emoji list and needed by the dots, the page sizes and the delete-key test.
     */
    private int totalPage;      //总页数
    private EditText mMessageEditText;       //输入框editText
    private ViewPager mEmojiViewPager;
    private LinearLayout mPointContain;
    private List<GridView> mGridViewList = new ArrayList<>();
    /**
     * Maps a drawable id back to its resource name, which becomes the text of the inserted tag.
     */
    private SparseArray<String> mSparseArray = new SparseArray<>();
    /**
     * Index-aligned with the pages, so the dot at the selected page's index is the one lit.
     */
    private List<View> pointViewList = new ArrayList<>();

    static class ViewHolder {
        ImageView mEmj;
    }

    /**
     * The init order matters: the page count comes from the emoji list, and the dots come from the
     * page count.
     */
    public EmojiAdapter(Context context, EditText mMessageEditText,
                        ViewPager mEmojiViewPager, LinearLayout mPointContain) {
        this.mContext = context;
        this.mMessageEditText = mMessageEditText;
        this.mEmojiViewPager = mEmojiViewPager;
        this.mPointContain = mPointContain;
        // 初始化表情包
        initEmoji();
        //计算GridView
        computeGridView();
        //初始化viewpager 的滑动点
        initPoint();
        mEmojiViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //当滑动状态改变时调用
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            //当前页面被滑动时调用
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // 当新的页面被选中时调用
            @Override
            public void onPageSelected(int arg0) {
                // 当某页被选中,改变对应的点的背景色,
                for (int i = 0; i < pointViewList.size(); i++) {
                    // Lights the selected dot and resets every other one, so no earlier dot stays
                    // lit.
                    if(arg0==i) {
                        pointViewList.get(i).setBackgroundResource(R.drawable.ic_icon_dot_on);
                    }else {
                        pointViewList.get(i).setBackgroundResource(R.drawable.ic_icon_dot);
                    }
                }
            }
        });
    }

    /**
     * 初始化viewpager 的滑动点
     */
    private void initPoint() {
        // Adds one 10dp dot with an 8dp right gap per page; only the first is lit because the
        // pager starts on page 0.
        for (int i = 0; i < totalPage; i++) {
            View view1 = new View(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = dp2px(8); // 单位是dip(设备独立像素)，后面都是这样
            params.width = dp2px(10);
            params.height = dp2px(10);
            // 第一个点要亮
            if (i == 0) {
                view1.setBackgroundResource(R.drawable.ic_icon_dot_on);
            } else {
                view1.setBackgroundResource(R.drawable.ic_icon_dot);
            }
            view1.setLayoutParams(params);
            mPointContain.addView(view1);
            pointViewList.add(view1);
        }
    }

    /**
     * 初始化表情包
     */
    private void initEmoji() {
        // Loads em_face1 to em_face58 by resource name; the hard-coded 58 in getView marks the
        // last delete key and depends on this bound.
        for (int i = 1; i <= 58; i++) {
            //将表情对应的int值和String值存到数组中
            String placeholder = "em_face" + i;
            // getIdentifier returns 0 for a missing name, and such ids would share one key in the
            // sparse array.
            int drawableId = getDrawableId(placeholder);
            mSparseArray.put(drawableId, placeholder);
            emojiList.add(drawableId);
        }
    }

    /**
     * 计算一个viewpager容纳多少表情
     */
    private void computeGridView() {
        float temp = emojiList.size() / 20f;
        // Rounds to the nearest whole page count: 58 / 20 = 2.9, plus 0.5 is 3.4, truncated to 3
        // pages.
        totalPage = (int) (temp + 0.5f);
        for (int i = 0; i < totalPage; i++) {
            final int currentPage = i;
            GridView mGridView = (GridView) View.inflate(mContext,
                    R.layout.emoji_gridview, null);
            mGridView.setAdapter(new EmojiGridViewAdapter(currentPage));
            mGridViewList.add(mGridView);
        }
    }

    /**
     * 实现GridView的适配器, 适配每一页显示的表情
     */
    class EmojiGridViewAdapter extends BaseAdapter {

        /**
         * getViewTypeCount reports these two types so a row is only recycled into a slot of the
         * same layout.
         */
        private static final int VIEW_COUNT = 2;
        private static final int EMOJI_PAOPAO = 0;
        private static final int EMOJI_PANDA = 1;
        int currentPage = 0;

        public EmojiGridViewAdapter(int currentPage) {
            this.currentPage = currentPage;
        }

        @Override
        public int getItemViewType(int position) {
            // Absolute indices 34 to 53 use the panda layout, from page 1 slot 14 (20 + 14 = 34)
            // through page 2 slot 13 (40 + 13 = 53).
            int index = currentPage * 20 + position;
            if (index >= 34 && index <= 53) {
                return EMOJI_PANDA;
            } else {
                return EMOJI_PAOPAO;
            }
        }

        /**
         * 每页20个表情加一个删除键, 最后一页按剩余的表情数量计算
         */
        @Override
        public int getCount() {

            // The last page holds the leftover faces plus the delete key: 58 - 2 * 20 + 1 = 19
            // slots, with faces in slots 0 to 17 and the delete key in slot 18; full pages have
            // twenty faces and the key in slot 20.
            if (currentPage == (totalPage - 1)) {
                return (emojiList.size() - (totalPage - 1) * 20 + 1);
            } else {
                return 21;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_COUNT;
        }

        @Override
        public Object getItem(int position) {
            return emojiList.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            ViewHolder holder = null;
            switch (viewType) {
                // Any unknown type falls through to the default layout.
                default:
                case EMOJI_PAOPAO:
                    if (convertView == null) {
                        holder = new ViewHolder();
                        convertView = View.inflate(mContext, R.layout.emoji_item, null);
                        holder.mEmj = (ImageView) convertView.findViewById(R.id.iv_emj);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    break;
                case EMOJI_PANDA:
                    if (convertView == null) {
                        holder = new ViewHolder();
                        convertView = View.inflate(mContext, R.layout.emoji_item_panda, null);
                        holder.mEmj = (ImageView) convertView.findViewById(R.id.iv_panda);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    break;
            }

            // The delete key is slot 20 on a full page or absolute index 58 (page 2, slot 18: 40 +
            // 18); the click handler repeats this test, so both must change together.
            final int absolutePosition = currentPage * 20 + position;
            ImageView mEmj = holder.mEmj;
            //删除键显示退格图标
            if (absolutePosition == (currentPage * 20 + 20) || absolutePosition == 58) {
                mEmj.setImageResource(R.drawable.ic_icon_backspace);
            } else {
                mEmj.setImageResource(emojiList.get(absolutePosition));
            }
            //添加表情点击事件
            mEmj.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentPage * 20 + 20 == absolutePosition || absolutePosition == 58) {
                        //删除表情
                        doDelete();
                    } else {
                        //添加表情
                        String emojiTag = "[" + mSparseArray.get(emojiList.get(absolutePosition)) + "]";
                        // Builds the bracketed tag from the resource name, e.g. "[em_face7]".
                        putEmojiToEditText(emojiTag, absolutePosition);
                    }
                }
            });

            return convertView;
        }
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {

        // instantiateItem returns the page view itself as its key, so identity is the test.
        return arg0 == arg1;
    }

    @Override
    public int getCount() {

        // 总的页数
        if(mGridViewList!=null && mGridViewList.size()>0) {
            return mGridViewList.size();
        }else {
            return 0;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Only detaches the grid; it stays cached and is re-added when the page returns.
        container.removeView(mGridViewList.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        container.addView(mGridViewList.get(position));
        return mGridViewList.get(position);
    }

    /**
     * 聊天输入框做删除操作
     *
     * @point 光标前是表情时删除整个表情, 否则删除一个字符
     * @point 让删除键做退格键用
     */
    private void doDelete() {
        int selectionStart = mMessageEditText.getSelectionStart();//获取鼠标焦点位置
        // Nothing happens at the start of the text or when there is no cursor, where the position
        // is negative.
        if (selectionStart > 0) {
            String body = mMessageEditText.getText().toString();
            if (!TextUtils.isEmpty(body)) {
                String tempStr = body.substring(0, selectionStart);
                // If the character before the cursor is "]", the text from the last "[" up to the
                // cursor is removed as one unit, but only when it is exactly one "[em_faceN]" tag;
                // otherwise only the one character before the cursor is removed.
                if ("]".equals(tempStr.substring(selectionStart - 1))) {
                    int start = tempStr.lastIndexOf("[");//获取最后一个表情的位置
                    if (start != -1) {
                        String tempText = tempStr.subSequence(start, selectionStart).toString();
                        // For "hi[em_face3]" with the cursor at 12, the last "[" is at 2 and all
                        // ten tag characters go; for "a[b]" only the "]" is removed.
                        if (tempText.matches("\\[em_face\\d+\\]")) {
                            //可能删除的是一个表情
                            mMessageEditText.getEditableText().delete(start, selectionStart);
                        } else {
                            mMessageEditText.getEditableText().delete(selectionStart - 1, selectionStart);
                        }
                    } else {
                        mMessageEditText.getEditableText().delete(selectionStart - 1, selectionStart);
                    }
                } else {
                    // tempStr holds selectionStart characters, so this removes just the character
                    // before the cursor.
                    mMessageEditText.getEditableText().delete(tempStr.length() - 1, selectionStart);
                }
            }
        }
    }

    /**
     * 将对应的表情字符添加到编辑框中并显示图片、
     *
     * @param emoj
     * @param index
     */
    private void putEmojiToEditText(String emoj, int index) {
        //把对应表情字符转化成表情
        SpannableStringBuilder spannable = new SpannableStringBuilder(emoj);
        Drawable drawable = mContext.getResources().getDrawable(emojiList.get(index));

        // 设置图片大小与文本一致
        TextPaint paint = new TextPaint();
        paint.set(mMessageEditText.getPaint());
        // Makes a square one font line tall: ascent -30 and descent 8 give 38px.
        int size = (int) (paint.descent() - paint.ascent());
        drawable.setBounds(0, 0, size, size);

        // 经过以上设置，一个刚好与文本等大小的Drawable就生成了
        ImageSpan span = new ImageSpan(drawable);
        // The span covers the whole tag, so the tag text stays in the Editable, where doDelete
        // matches it, while it is drawn as one image.
        spannable.setSpan(span, 0, emoj.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Editable editable = mMessageEditText.getText();
        int selectionEnd = mMessageEditText.getSelectionEnd();
        // At or past the end the image is appended; otherwise it is inserted at the cursor.
        if (selectionEnd >= editable.length()) {
            editable.append(spannable);
        } else {
            editable.insert(selectionEnd, spannable);
        }
    }

    //通过资源名获取drawable的ID
    private int getDrawableId(String placeholder) {
        return mContext.getResources().getIdentifier(placeholder, "drawable", mContext.getPackageName());
    }

    private int dp2px(int dp) {
        // Multiplies by screen density and truncates: 10dp at density 1.5 is 15px, and 3dp is 4px.
        return (int) (dp * mContext.getResources().getDisplayMetrics().density);
    }
}
