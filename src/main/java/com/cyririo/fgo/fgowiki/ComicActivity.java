/*
 * Shows one comic volume as a swipeable page of images and moves between volumes. onCreate calls
 * init, which wires the buttons and starts dataArticle.loadComic for the "vol" extra. The first
 * TASK_COMIC_VOLS success fills images and calls initComic, which builds the ViewPager adapter and
 * its page and touch listeners. Later loads, from the prev/next buttons or from swiping past the
 * first or last page, replace images in place and jump back to page 0. The save button copies the
 * cached file of the page now shown.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ComicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the loaded volume (vol, with prev/next ids where "0" means there is none) and its
     * image list comics, both read after each load.
     */
    private DataArticle dataArticle;
    private ViewPager viewPager;
    private TextView btnSave, btnBack, btnPrev, btnNext, tvPointer, tvDownload;
    private String[] images;
    private String strPointer, strDownload;
    private ComicAdapter adapter;
    /**
     * False until the first volume arrives; onSuccess uses it to choose between building the pager
     * and refreshing it.
     */
    private boolean comicInited = false;
    /**
     * Zero-based index of the selected page, kept by onPageSelected and used for the pointer text
     * and the edge-swipe checks.
     */
    private int current = 0;
    /**
     * Download progress text is posted through this handler, so the setText runs on the thread
     * that created the activity; onDestroy drops pending posts.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comic);
        setStatusBarColor();
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        // Format filled with a 1-based page number and the total, e.g. current 2 of 10 images
        // gives the arguments 3 and 10.
        strPointer = getResources().getString(R.string.text_photo_pointer);
        strDownload = getResources().getString(R.string.text_downloading);
        init();
    }

    public void init() {
        Intent intent = getIntent();
        intent.getStringExtra("comic");
        String vol = intent.getStringExtra("vol");
        viewPager = (ViewPager) findViewById(R.id.comic_pager);
        btnSave = (TextView) findViewById(R.id.comic_save);
        btnBack = (TextView) findViewById(R.id.comic_back);
        btnPrev = (TextView) findViewById(R.id.comic_prev);
        btnNext = (TextView) findViewById(R.id.comic_next);
        tvDownload = (TextView) findViewById(R.id.comic_download);
        tvPointer = (TextView) findViewById(R.id.comic_pointer);
        btnSave.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        dataArticle = new DataArticle();
        dataArticle.setOnFinishListener(new DataArticle.OnFinishListener() {
            @Override
            public void onSuccess(int offset, int code) {
                if (offset == Constants.TASK_COMIC_VOLS) {
                    // Only TASK_COMIC_VOLS results are handled. Each one replaces the whole image
                    // list with the newly loaded volume, except a later volume with no images.
                    String[] loaded = dataArticle.comics.toArray(new String[dataArticle.comics.size()]);
                    // initComic reads images and dataArticle.vol, so both must be set before it
                    // runs.
                    if (!comicInited) {
                        images = loaded;
                        initComic();
                    } else {
                        // A later volume with no images keeps the current pages on screen and only
                        // shows the no-more toast.
                        if (loaded.length > 0) {
                            images = loaded;
                            btnBack.setText(dataArticle.vol.name + " " + dataArticle.vol.title);
                            tvPointer.setText(String.format(strPointer, current + 1, images.length));
                            // Because getItemPosition returns POSITION_NONE, this rebuilds every
                            // page view so they show the new URLs.
                            adapter.notifyDataSetChanged();
                            viewPager.setCurrentItem(0, false);
                        } else {
                            makeToast(getResources().getString(R.string.text_nomore));
                        }
                    }
                }
            }

            @Override
            public void onFailed(int offset, String code, String message) {
                // Hides the progress label that was made visible when the load started.
                tvDownload.setVisibility(View.GONE);
                makeToast(message);
            }

            @Override
            public void onFinished() {

            }
        });
        dataArticle.loadComic(vol);
    }

    /**
     * Swipe ends: startX is taken at ACTION_DOWN in dispatchTouchEvent, endX at ACTION_UP in the
     * pager's touch listener, and their difference decides an edge swipe.
     */
    float startX;
    float endX;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Super runs first so the pager and buttons still get every event; the activity then
        // reports the event as consumed.
        super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = (int) event.getX();
        }
        return true;
    }

    public void initComic() {
        adapter = new ComicAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                current = position;
                tvPointer.setText(String.format(strPointer, current + 1, images.length));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Returns false so the ViewPager still handles the gesture itself; this listener only
        // watches for swipes beyond the ends.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    endX = event.getX();
                    // On the last page, a leftward swipe of at least a quarter of the screen loads
                    // the next volume, e.g. screenWidth 1080 gives 270 px, and startX 900 to endX
                    // 500 is 400, so it loads.
                    if (current + 1 == images.length &&
                            (startX - endX) > 0 && (startX - endX) >= Constants.screenWidth / 4) {
                        if (dataArticle.vol != null && !dataArticle.vol.next.equals("0")) {
                            tvDownload.setVisibility(View.VISIBLE);
                            tvDownload.setText(strDownload);
                            dataArticle.loadComic(dataArticle.vol.next);
                        } else {
                            makeToast(getResources().getString(R.string.text_nomore));
                        }
                    }
                    // Mirror case: on the first page, a rightward swipe of the same length loads
                    // the previous volume.
                    if (current == 0 &&
                            (endX - startX) > 0 && (endX - startX) >= Constants.screenWidth / 4) {
                        if (dataArticle.vol != null && !dataArticle.vol.prev.equals("0")) {
                            tvDownload.setVisibility(View.VISIBLE);
                            tvDownload.setText(strDownload);
                            dataArticle.loadComic(dataArticle.vol.prev);
                        } else {
                            makeToast(getResources().getString(R.string.text_nomore));
                        }
                    }
                }
                return false;
            }
        });

        // The title comes from the volume loaded before this call.
        btnBack.setText(dataArticle.vol.name + " " + dataArticle.vol.title);
        tvPointer.setText(String.format(strPointer, current + 1, images.length));
        comicInited = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comic_back:
                finish();
                break;
            case R.id.comic_prev:
                // Same load as the edge swipe, with an extra null check on the id.
                if (dataArticle.vol != null && dataArticle.vol.prev != null && !dataArticle.vol.prev.equals("0")) {
                    tvDownload.setVisibility(View.VISIBLE);
                    tvDownload.setText(strDownload);
                    dataArticle.loadComic(dataArticle.vol.prev);
                } else {
                    makeToast(getResources().getString(R.string.text_nomore));
                }
                break;
            case R.id.comic_next:
                if (dataArticle.vol != null && dataArticle.vol.next != null && !dataArticle.vol.next.equals("0")) {
                    tvDownload.setVisibility(View.VISIBLE);
                    tvDownload.setText(strDownload);
                    dataArticle.loadComic(dataArticle.vol.next);
                } else {
                    makeToast(getResources().getString(R.string.text_nomore));
                }
                break;
            case R.id.comic_save:
                // Nothing to save until the adapter exists and has reported a primary page.
                if (adapter == null || adapter.getPrimaryItem() == null) {
                    break;
                }
                // The tag holds the image URL set in instantiateItem; the file is named from
                // PhotoUtils.getStringToday with .jpg, switched to .png when the URL contains
                // ".png" in any case.
                String src = adapter.getPrimaryItem().getTag().toString();
                String name = PhotoUtils.getStringToday() + ".jpg";
                if (src.toLowerCase().contains(".png")) {
                    name = name.replace(".jpg", ".png");
                }
                // Maps the URL to its cached file name, then copies that file; copyFile's null
                // return is treated as failure.
                src = Storage.shared().getFileName(src);
                String savePath = Storage.shared().copyFile(src, name);
                if (savePath != null) {
                    makeToast(getResources().getString(R.string.text_save_success));
                    // Asks the media scanner to index the copied file so other apps can see it.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath)));
                } else {
                    makeToast(getResources().getString(R.string.text_save_fail));
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs with the fade_in/hold transition set in onCreate.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // The adapter registers a download listener on the shared Storage that writes into this
        // activity's views, so it is cleared here along with queued progress posts.
        Storage.shared().setDownloadListener(null);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Launches the viewer; only the "vol" extra decides which volume init loads.
     */
    public static void openActivity(Context context, String comic, String vol) {
        Intent intent = new Intent(context, ComicActivity.class);
        intent.putExtra("comic", comic);
        intent.putExtra("vol", vol);
        context.startActivity(intent);
    }

    /**
     * One ZoomImageView page per URL in images, the array read live so a replaced array changes
     * the page count after notifyDataSetChanged.
     */
    class ComicAdapter extends PagerAdapter {
        private View mCurrentView;

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ZoomImageView imageView = new ZoomImageView(ComicActivity.this, null);
            String src = images[position];
            imageView.setBackgroundResource(0);
            imageView.setImageURL(src, Constants.DIR_BASES);
            imageView.setTag(src);
            imageView.setOnImageLoadedListener(new ZoomImageView.OnImageLoadedLinstener() {
                @Override
                public void onLoaded(String URL, String dir, String fileName) {
                    tvDownload.setVisibility(View.GONE);
                }
            });
            // Storage holds a single download listener, so each new page replaces it; every one
            // routes progress into tvDownload.
            Storage.shared().setDownloadListener(new Storage.DownloadListener() {
                @Override
                public void progress(final double progress, int totalSize) {
                    final String progressText;
                    if (totalSize > 0) {
                        // progress is taken as a fraction when the size is known, e.g. 0.456 of
                        // 2,000,000 bytes gives "45.0%" plus the formatted size, since Math.floor
                        // returns a double; otherwise progress is shown as a size.
                        progressText = Math.floor(progress * 100) + "%"
                                + "(" + FileSizeUtils.FormetFileSize(totalSize) + ")";
                    } else {
                        progressText = FileSizeUtils.FormetFileSize((int) progress);
                    }
                    mHandler.post(new Runnable() {
                        public void run() {
                            tvDownload.setText(progressText);
                        }
                    });
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the page on screen so the save button knows which image to copy.
            mCurrentView = (View) object;
        }

        public View getPrimaryItem() {
            return mCurrentView;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes the pager discard every page on notifyDataSetChanged, needed when a new volume
            // replaces images.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself.
            return view == object;
        }
    }
}
