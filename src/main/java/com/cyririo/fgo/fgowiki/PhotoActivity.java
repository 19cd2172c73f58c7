/*
 * Full-screen image pager that takes an array of image addresses and a mode string from its Intent
 * and shows one ZoomImageView per page. On whichever page is current it offers save, reload,
 * load-original and collect actions. The mode decides how the array is split: the first block
 * holds the page images, and later blocks of the same length hold the matching originals and, in
 * "all" mode, the entries to collect. The adapter tracks the current view and records each page's
 * size text when its image loads. Download progress from the shared Storage is posted back to the
 * main thread into the size label, and onDestroy clears that listener.
 */
package com.cyririo.fgo.fgowiki;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class PhotoActivity extends AppCompatActivity implements View.OnClickListener {

	private TextView tvPointer;
	private TextView tvSize;
	private TextView btnSave;
	private TextView btnReload;
	private TextView btnOriginal;
	private TextView btnCollect;
	private ViewPager viewPager;
	private MyAdapter adapter;
	//带图片数 <- (当前数*2/当前数*3) -> 附加数
	private int offset = 0;
	/**
	 * Number of pages, which is the length of one block of images.
	 */
	private int photoSize = 0;
	/**
	 * Index of the selected page. The page-change listener keeps it in step, and it is used to
	 * find the matching original or collect entry.
	 */
	private int current = 0;

	private String[] images;
	/**
	 * One display string per page, filled by onLoaded as each image finishes loading; entries for
	 * pages not yet loaded stay null.
	 */
	private String[] imageSize;
	/**
	 * Mode passed by the caller. It is compared with "none", "more" and "all" using equals, so it
	 * must not be null.
	 */
	private String with;

	private SwipeBackLayout layout;
	private ImageView[] tips;
	/**
	 * Created with the activity, so posting to it runs label updates on the main thread even when
	 * download callbacks arrive on another thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		setStatusBarColor();
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
		layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swiperback, null);
		layout.attachToActivity(this);
		init();
	}

	private void init() {
		Intent intent = getIntent();
		images = intent.getStringArrayExtra("images");
		with = intent.getStringExtra("with");
		viewPager = (ViewPager) findViewById(R.id.photo_pager);
		btnSave = (TextView) findViewById(R.id.photo_save);
		btnOriginal = (TextView) findViewById(R.id.photo_original);
		tvSize = (TextView) findViewById(R.id.photo_size);
		tvPointer = (TextView) findViewById(R.id.photo_pointer);
		btnCollect = (TextView) findViewById(R.id.photo_collect);
		btnReload = (TextView) findViewById(R.id.photo_reload);
        btnReload.setOnClickListener(this);
        btnCollect.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnOriginal.setOnClickListener(this);
		// Split example: with 9 images in "all" mode, photoSize and offset are both 3, so pages 0
		// to 2 show images[0..2]; page 1's original is images[4] and its collect entry is
		// images[7]. In "more" mode, 6 images give 3 pages with originals at images[3..5]. Any
		// other mode value leaves photoSize at 0, so the pager is empty.
		if(with.equals("none")) {
			photoSize = images.length;
		}
		if(with.equals("more")) {
			photoSize = images.length / 2;
			offset = images.length / 2;
			btnOriginal.setVisibility(View.VISIBLE);
		}
		if(with.equals("all")) {
			photoSize = images.length / 3;
			offset = images.length / 3;
			btnOriginal.setVisibility(View.VISIBLE);
			btnCollect.setVisibility(View.VISIBLE);
		}
		// Created only after photoSize is known, so that each page position has a slot.
		imageSize = new String[photoSize];
		adapter = new MyAdapter();
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}
			@Override
			public void onPageSelected(int i) {
				// The size label shows imageSize for the new page, which is null until that page's
				// onLoaded has run.
				current = i;
				tvSize.setText(imageSize[current]);
				tvPointer.setText(String.format(getResources().getString(R.string.text_photo_pointer), current + 1, photoSize));
			}
			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		String image = "";
		switch (v.getId()) {
			case R.id.photo_save:
				// Save, reload and original all act on the view the adapter last reported as
				// primary. They read its tag, which holds the address that view is currently
				// showing.
				ZoomImageView imageView = (ZoomImageView)adapter.getPrimaryItem();
				String tag = imageView.getTag().toString();
				// The saved name is the current time to the second plus an extension matched to
				// the address: ".png" or ".gif" anywhere in the lowercased tag replaces the
				// default ".jpg".
				String filename = PhotoUtils.getStringToday() + ".jpg";
				if(tag.toLowerCase().contains(".png")) {
					filename = filename.replace(".jpg", ".png");
				}
				if(tag.toLowerCase().contains(".gif")) {
					filename = filename.replace(".jpg", ".gif");
				}
				String path = Storage.shared().copyFile(Storage.shared().getFileName(tag), filename);
				if(path != null) {
					makeToast(getResources().getString(R.string.text_save_success));
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
					sendBroadcast(intent);
				} else {
					makeToast(getResources().getString(R.string.text_save_fail));
				}
				break;
			case R.id.photo_reload:
				ZoomImageView imageView2 = (ZoomImageView)adapter.getPrimaryItem();
				String tag2 = imageView2.getTag().toString();
				// The cached copy under "temp" is deleted first, so that setImageURL downloads the
				// image again instead of reusing it.
				Storage.shared().removeFile(tag2, "temp");
				imageView2.setImageURL(tag2, "temp");
				break;
			case R.id.photo_collect:
				// Collect entries exist only in "all" mode, in the third block at current plus
				// twice offset.
				if(with.equals("all")) {
					image = images[current + offset * 2];
				}
				if(UserInfo.shared().user != null) {
					UserInfo.shared().addImage(image);
					makeToast(getResources().getString(R.string.text_collected));
				} else {
					makeToast(getResources().getString(R.string.text_hint_login));
				}
				break;
			case R.id.photo_original:
				// The original sits one block after the page image. Setting the tag to it makes
				// later save and reload act on the original, and the placeholder shows while it
				// downloads. A new progress listener is registered so that the size label follows
				// this download.
				image = images[current + offset];
				ZoomImageView imageView1 = (ZoomImageView)adapter.getPrimaryItem();
				imageView1.setImageResource(R.drawable.im_holder_black);
				imageView1.setTag(image);
				imageView1.setImageURL(image, "temp");
				Storage.shared().setDownloadListener(new Storage.DownloadListener() {
					@Override
					public void progress(double value, int total) {
						// When total is positive, value is read as a fraction: value 0.456 with
						// total 2048 gives "45.0%" followed by the formatted total in brackets,
						// because Math.floor returns a double. Otherwise value is treated as a
						// byte count and formatted on its own.
						final String finalProgress = total > 0 ?( (Math.floor(value * 100)) + "%" + "(" + FileSizeUtils.FormetFileSize(total) +")") : FileSizeUtils.FormetFileSize((int) value);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								tvSize.setText(finalProgress);
							}
						});
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Pager adapter whose page objects are the ZoomImageViews themselves. That is why
	 * isViewFromObject compares by identity and destroyItem removes the object directly.
	 */
	class MyAdapter extends PagerAdapter {

		/**
		 * Set by setPrimaryItem and read by the click handlers; it is null until the pager first
		 * reports a primary page.
		 */
		private View mCurrentView;

		@Override
		public int getCount() {
			return photoSize;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Pages use only the first block of images; originals and collect entries are reached
			// through offset.
			final String image = images[position];
			final ZoomImageView imageView = new ZoomImageView(PhotoActivity.this, null);
			imageView.setBackgroundColor(getResources().getColor(R.color.colorBlack));
			imageView.setImageURL(image, "temp");
			imageView.setTag(image);
			imageView.setOnDoubleClickLinstener(new ZoomImageView.OnDoubleClickLinstener() {
				@Override
				public void onDoubleClick(float paramFloat) {
					// A zoom factor above 1 after a double tap hides the controls, and a factor of
					// 1 or below shows them again.
					if(paramFloat > 1.0f) {
						hideAllBtn();
					} else {
						showAllBtn();
					}
				}
			});
			imageView.setOnImageLoadedListener(new ZoomImageView.OnImageLoadedLinstener() {
				@Override
				public void onLoaded(String width, String height, String size) {
					String template = getResources().getString(R.string.text_image_size);
					// Stores the text for this position, then refreshes both labels from the
					// pager's current item. The image that just loaded may belong to a
					// neighbouring page that the pager created ahead of time.
					imageSize[position] = String.format(template, width, height, size);
					tvSize.setText(imageSize[viewPager.getCurrentItem()]);
					tvPointer.setText(String.format(getResources().getString(R.string.text_photo_pointer), viewPager.getCurrentItem() + 1, photoSize));
				}
			});
			// Registered each time a page is created, so the most recently created page is the
			// last one to set the Storage listener.
			Storage.shared().setDownloadListener(new Storage.DownloadListener() {
				@Override
				public void progress(double value, int total) {
					final String finalProgress = total > 0 ?( (Math.floor(value * 100)) + "%" + "(" + FileSizeUtils.FormetFileSize(total) +")") : FileSizeUtils.FormetFileSize((int) value);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							tvSize.setText(finalProgress);
						}
					});
				}
			});
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			mCurrentView = (View) object;
		}

		public View getPrimaryItem() {
			return mCurrentView;
		}

	}

	public void hideAllBtn() {
		btnCollect.setVisibility(View.GONE);
		btnOriginal.setVisibility(View.GONE);
		btnReload.setVisibility(View.GONE);
		btnSave.setVisibility(View.GONE);
		tvSize.setVisibility(View.GONE);
	}

	public void showAllBtn() {
		// Restores the same buttons that init made visible for each mode, so buttons hidden by a
		// zoom come back only where the mode allows them.
		if(with.equals("all")) {
			btnCollect.setVisibility(View.VISIBLE);
			btnOriginal.setVisibility(View.VISIBLE);
		}
		if(with.equals("more")) {
			btnOriginal.setVisibility(View.VISIBLE);
		}
		btnReload.setVisibility(View.VISIBLE);
		btnSave.setVisibility(View.VISIBLE);
		tvSize.setVisibility(View.VISIBLE);
	}

	private void makeToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		// Cleared before the activity goes away, so the shared Storage no longer holds a listener
		// that posts into this activity's views.
		Storage.shared().setDownloadListener(null);
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStatusBarColor(){
		// Window.setStatusBarColor exists only from Lollipop onwards, so older versions keep the
		// default status bar.
		if(Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		Window window = getWindow();
		// clear FLAG_TRANSLUCENT_STATUS flag:
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// finally change the color
		window.setStatusBarColor(getResources().getColor(R.color.colorBlack));
	}

	/**
	 * Entry point for other screens. The images array must be laid out in the blocks that with
	 * describes, and any with value other than "none", "more" or "all" yields an empty pager.
	 */
	public static void openActivity(Context cx, String[] images, String with) {
		Intent intent = new Intent(cx, PhotoActivity.class);
		intent.putExtra("images", images);
		intent.putExtra("with", with);
		cx.startActivity(intent);
	}
}
