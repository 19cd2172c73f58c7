package com.cyririo.fgo.fgowiki;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a paged image banner inside a given view, with one image page and one indicator dot per
 * banner entry and a title that follows the selected page. Construct it with the root view and
 * list, optionally replace the list with setData, then call init() to build the pages and dots.
 * next() and the page listener use the lists that init() creates, so they need it to run first,
 * and setData only takes effect at the next init(). Tapping an image opens WebviewActivity with
 * that banner's class, id and logo URL.
 */
public class BannerContainer implements ViewPager.OnPageChangeListener {
    private ViewPager banners;
    private LinearLayout bannerPointer;
    private TextView bannerTitle;
    private View view;
    private List<DataHome.Banner> bannerList;
    private ArrayList<ImageView> imageViewList;
    private int preSelectedPosition = 0;

    public BannerContainer(View view, List<DataHome.Banner> bannerList) {
        this.bannerList = bannerList;
        this.view = view;
    }

    public void setData(List<DataHome.Banner> bannerList) {
        this.bannerList = bannerList;
    }

    /**
     * Wraps to the start: with three banners, item 2 advances to 3, which is at least 3, so it
     * becomes 0.
     */
    public void next() {
        int next = banners.getCurrentItem()+1;
        if(next>=imageViewList.size()) next = 0;
        banners.setCurrentItem(next);
    }

    public void init() {
        this.banners = (ViewPager) this.view.findViewById(R.id.banners);
        // Clearing old pages and dots lets init() run again without stacking duplicates.
        this.banners.removeAllViews();

        this.bannerPointer = (LinearLayout) this.view.findViewById(R.id.banner_pointer);
        this.bannerPointer.removeAllViews();

        this.bannerTitle = (TextView) this.view.findViewById(R.id.banner_title);
        this.imageViewList = new ArrayList<>();
        UrlImageView img;
        for(int i=0; i<this.bannerList.size(); i++) {
            img = new UrlImageView(this.view.getContext());
            img.setBackgroundColor(view.getResources().getColor(R.color.colorLight));
            img.setImageURL(this.bannerList.get(i).logoUrl, "cover");
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The click handler reads this tag back as the list index, so it must stay an Integer.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DataHome.Banner banner = bannerList.get((int) view.getTag());
                    WebviewActivity.openActivity(BannerContainer.this.view.getContext(), banner.itemClass, banner.itemId, banner.logoUrl);
                }
            });
           this.imageViewList.add(img);

            View point = new View(this.view.getContext());
            point.setBackgroundResource(R.drawable.ic_icon_point);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
            // Dots are 20 by 20 px, with a 15 px gap before each dot except the first.
            if (i != 0) layoutParams.leftMargin = 15;

            // Every dot starts half transparent; only the selected one is raised to full opacity.
            point.setAlpha(0.5f);
            this.bannerPointer.addView(point, layoutParams);
        }

        // An empty banner list has no child 0, so the first dot and title are only set when present.
        if (!this.bannerList.isEmpty()) {
            this.bannerPointer.getChildAt(0).setAlpha(1.0f);
            this.bannerTitle.setText(this.bannerList.get(0).title);
        }
        // Reset because the rebuilt dots start with index 0 selected.
        preSelectedPosition = 0;
        this.banners.setAdapter(new bannerAdapter());
        // Removing first keeps repeated init() calls from registering this listener more than
        // once.
        this.banners.removeOnPageChangeListener(this);
        this.banners.addOnPageChangeListener(this);
        this.banners.setCurrentItem(0);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int select) {
        // getCount equals the list size, so select is already in range and the modulo leaves it
        // unchanged.
        int currentPosition = select % imageViewList.size();
        this.bannerTitle.setText(this.bannerList.get(currentPosition).title);
        // Dims the previously selected dot before lighting the new one, so exactly one dot is at
        // full opacity.
        this.bannerPointer.getChildAt(preSelectedPosition).setAlpha(0.5f);
        this.bannerPointer.getChildAt(currentPosition).setAlpha(1.0f);
        preSelectedPosition = currentPosition;
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    class bannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same modulo mapping as onPageSelected; positions never exceed the list size
            // here.
            position = position % imageViewList.size();
            ImageView v = imageViewList.get(position);
            // Replaces the CENTER_CROP set in init(), so pages stretch to fill the pager.
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The same ImageView objects are added again in instantiateItem, and a view can only
            // be added while it has no parent, so it must be detached here.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages serve as their own keys, so a view matches only the identical object.
            return view == object;
        }
    }
}
