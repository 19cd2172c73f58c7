/*
 * Shows one novel section as swipeable, screen-sized text pages and moves to the neighbouring
 * section when the reader swipes past either end. Loading starts in init with the volume id from
 * the intent; DataArticle reports back through its listener, which stores vol and section, splits
 * the text into pages with processText, and then either builds the pager once in initNovel or
 * refreshes the existing one. dispatchTouchEvent records where each touch starts and the pager's
 * touch listener compares that with where it ends. A tap on a page shows or hides the top bar.
 */
package com.cyririo.fgo.fgowiki;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NovelActivity extends BaseActivity implements View.OnClickListener {
	private ViewPager viewPager;
	private TextView btnBack;

	private DataArticle dataArticle;
	private DataArticle.Vol vol;
	private DataArticle.Section section;

	private List<String> pages;
	/**
	 * Index of the page on screen; onPageSelected sets it, and the pointer text and the swipe
	 * checks read it.
	 */
	private int current = 0;
	private NovelAdapter adapter;
	private RelativeLayout novelTop;
	/**
	 * False until initNovel has run once; after that each loaded section reuses the same adapter
	 * and listeners.
	 */
	private boolean novelInited = false;

	/**
	 * startX is set on every ACTION_DOWN in dispatchTouchEvent and endX on the pager's ACTION_UP;
	 * their difference decides a section change.
	 */
	float startX, endX;
	private TextView tvPointer;
	private TextView novelTitle;
	/**
	 * Format string that takes the 1-based page number and the page count.
	 */
	private String strPointer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novel);
		setStatusBarColor();
		overridePendingTransition(R.anim.fade_in, R.anim.hold);

		init();
	}

	public void init() {
		Intent intent = getIntent();
		String strVolId = intent.getStringExtra("vol");
		strPointer = getResources().getString(R.string.text_photo_pointer);

		viewPager = (ViewPager) findViewById(R.id.novel_pager);
		novelTop = (RelativeLayout) findViewById(R.id.novel_top);

		novelTitle = (TextView) findViewById(R.id.novel_title);
		btnBack = (TextView) findViewById(R.id.novel_back);
		tvPointer = (TextView) findViewById(R.id.novel_pointer);

		btnBack.setOnClickListener(this);

		dataArticle = new DataArticle();
		dataArticle.setOnFinishListener(new DataArticle.OnFinishListener() {
			@Override
			public void onSuccess(int flag, int value) {
				// 69: novel content loaded
				if (flag == 69) {
					vol = dataArticle.vol;
					section = dataArticle.section;
					// Pages must be rebuilt before either branch below, because both read
					// pages.size().
					processText();
					if(!novelInited)
						initNovel();
					else if (section != null) {
						novelTitle.setText(vol.name+" "+section.title);
						tvPointer.setText(String.format(strPointer, current + 1, pages.size()));
						// getItemPosition returns POSITION_NONE, so this destroys every old page
						// view and builds the new section's pages; the pager then jumps to page 0
						// without animation.
						adapter.notifyDataSetChanged();
						viewPager.setCurrentItem(0, false);
					}else {
						makeToast(getResources().getString(R.string.text_nomore));
					}

				}
			}

			@Override
			public void onFailed(int flag, String errString, String errString2) {
			}

			@Override
			public void onFinished() {
			}
		});
		// The first load uses the volume id from the intent; the result arrives in onSuccess
		// above.
		dataArticle.loadNovel(strVolId, "");

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event goes to the normal dispatch first, so the pager and its listeners still see
		// it, and true is then returned whatever they did.
		super.dispatchTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int left = (int) event.getX();
			startX = left;
		}
		return true;
	}

	public void initNovel() {
		adapter = new NovelAdapter();
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				current = position;
				tvPointer.setText(String.format(strPointer, current + 1, pages.size()));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					endX = motionEvent.getX();

					// swipe left on the last page: load the next section
					if (current + 1 == pages.size() && startX - endX > 0 && startX - endX >= Constants.screenWidth / 4) {

						// A neighbour id of "0" is treated as having no section, which shows the
						// no-more toast. For example, with a 1080 px screen the threshold is 270
						// px, so a swipe from x=900 to x=500 (400 px) on the last page loads the
						// next section.
						if (section != null && !section.next.equals("0"))
							dataArticle.loadNovel(vol.id, section.next);
						else {
							makeToast(getResources().getString(R.string.text_nomore));
						}

					}

					// swipe right on the first page: load the previous section
					if (current == 0 && endX - startX > 0 && endX - startX >= Constants.screenWidth / 4) {

						if (section != null && !section.prev.equals("0"))
							dataArticle.loadNovel(vol.id, section.prev);
						else {
							makeToast(getResources().getString(R.string.text_nomore));
						}

					}
				}
				// Returning false leaves the event to the pager so normal page scrolling still
				// works.
				return false;
			}
		});
		// Runs only on the first successful load, so section must already be set here.
		novelTitle.setText(vol.name+" "+section.title);
		tvPointer.setText(String.format(strPointer, current + 1, pages.size()));
		novelInited = true;
	}

	/**
	 * Builds one TextView for each string in pages; the views are not reused.
	 */
	class NovelAdapter extends PagerAdapter {

		private View mCurrentView;

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			TextView tv = new TextView(NovelActivity.this);
			tv.setText(pages.get(position));
			tv.setTextSize(16);
			// Night mode clears the drawable background and uses a flat colour; day mode uses the
			// paper-style drawable.
			if (Constants.nightMode) {
				tv.setBackgroundResource(0);

				tv.setBackgroundColor(getResources().getColor(R.color.textWhite));
			} else
				tv.setBackgroundResource(R.drawable.im_novel_back);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (novelTop.getVisibility() == View.VISIBLE)
						novelTop.setVisibility(View.GONE);
					else
						novelTop.setVisibility(View.VISIBLE);
				}
			});
			tv.setTextColor(getResources().getColor(R.color.textDark));
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// The bottom padding is larger than the other sides.
			tv.setPadding(dp2px(10), dp2px(10), dp2px(10), dp2px(25));

			container.addView(tv, param);

			return tv;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Keeps the view the pager treats as current so getPrimaryItem can return it.
			mCurrentView = (View) object;
		}

		public View getPrimaryItem() {
			return mCurrentView;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.novel_back:
			finish();
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.fade_out);
	}

	/**
	 * Puts both extras on the intent, but init reads only "vol".
	 */
	public static void openActivity(Context packageContext, String novelId, String volId) {
		Intent intent = new Intent(packageContext, NovelActivity.class);
		intent.putExtra("novel", novelId);
		intent.putExtra("vol", volId);
		packageContext.startActivity(intent);
	}

	@SuppressLint("NewApi")
	@Override
	public void setStatusBarColor() {

		// Setting the status bar colour needs API 21, so older devices keep the default bar.
		if (Build.VERSION.SDK_INT < 21) {
			return;
		}
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(getResources().getColor(R.color.colorBlack));
	}

	// Splits the section text into pages sized to the screen
	private void processText() {
		pages = new ArrayList<>();
		String content = cleanHtml(section.content);
		String strTest = getResources().getString(R.string.text_example);
		Paint mPaint = new Paint();
		Rect bounds = new Rect();
		mPaint.setTextSize(sp2px(16));
		mPaint.getTextBounds(strTest, 0, strTest.length(), bounds);
		int width = bounds.width();
		int lenOfLine = width / strTest.length();
		int height = bounds.height();
		int pageHeight = height + dp2px(3);
		int line = (Constants.screenHeight - dp2px(70)) / pageHeight;
		int len = (Constants.screenWidth - dp2px(10)) / lenOfLine;
		int page = line * (len-1);
		int n = 0, nn = 0;
		String strPage = "";
		for (int i = 0; i < content.length(); i++) {
			String str = content.substring(i, i + 1);
			// A newline counts as a whole line (len characters) because the rest of that line
			// stays blank.
			if (str.equals("\n")) {
				n+= len;
				nn += len;
			} else {
				n++;
				nn++;
			}
			
			strPage += str;
			
			// n counts characters in the current line and nn in the current page; a page closes
			// only at a line end once the budget is reached.
			if (nn >= page && n >= len){
				pages.add(strPage);
				strPage = "";
				nn = 0;
				n = 0;
			}
			

			// Starts a new line count once the line is full.
			if (n >= len) {
				n = 0;
			}

		}

		// Whatever text remains after the last full page becomes the final, shorter page.
		if (!strPage.isEmpty())
			pages.add(strPage);


	}

	public List<String> getStrList(String inputString, int length) {
		// Rounds up, so 25 characters with length 10 give 3 pieces: 0-10, 10-20 and 20-25.
		int size = inputString.length() / length;
		if (inputString.length() % length != 0) {
			size += 1;
		}
		return getStrList(inputString, length, size);
	}

	@SuppressLint("NewApi")
	public List<String> getStrList(String inputString, int length, int size) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			int startIndex = i * length;
			int endIndex = startIndex + length;
			list.add(substring(inputString, startIndex, endIndex));
		}
		return list;
	}

	/**
	 * Clamps the end to the string length; a start beyond the length returns null, and a start
	 * equal to it returns "".
	 */
	public String substring(String str, int f, int t) {
		if (f > str.length())
			return null;
		return t > str.length() ? str.substring(f, str.length()) : str.substring(f, t);
	}

	private String cleanHtml(String str) {
		// Replaces each tag with a newline, so "<p>a</p>" becomes "\na\n", and processText then
		// counts each of those as a full line.
		Pattern pattern = Pattern.compile("<[^>]+>", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(str);
		str = matcher.replaceAll("\n");
		return str;
	}
}
