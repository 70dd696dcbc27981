/*
 * Shows one online chapter page by page: it fetches the chapter's page list, records the manga and
 * chapter in the reading history, then downloads or reads from cache each page, decodes it to
 * screen size and hands it to the zoomable view. Turns flow from the touch listener through
 * changePage(boolean), changePage(int), loadImage and decodePage to notifyPageDownloaded, the only
 * place pageIndexLastRead catches up with mPageIndexLoading and progress is saved. Wide pages can
 * be split into two halves kept in the "Cut" cache and tracked per page in mPageCutList. Requests
 * carry TAG, so a page change or destroy cancels them.
 */
package com.misatra.manhua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.misatra.data.Chapter;
import com.misatra.data.Manga;
import com.misatra.manhua.ActivityLixianChapter.ChangePageMode;
import com.misatra.manhua.App.ZoomMode;
import com.misatra.ui.DynamicZoomControl;
import com.misatra.ui.ImageZoomView;
import com.misatra.ui.ZoomState;
import com.misatra.ui.ZoomViewOnTouchListener;
import com.misatra.utils.AppCache;
import com.misatra.utils.AppSQLite;
import com.misatra.utils.AppUtils;
import com.misatra.utils.ImgDownload;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityChapter extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keeps the bundle keys private, so only startActivityChapter builds the intent and only the
	 * activity reads it back.
	 */
	public static final class IntentHandler {
		private static final String BUNDLE_KEY_CHAPTER_DATA = "BUNDLE_KEY_CHAPTER_DATA";
		private static final String BUNDLE_KEY_MANGA_DATA = "BUNDLE_KEY_MANGA_DATA";

		private static Intent getIntent(Context context, Manga manga, Chapter chapter) {
			final Bundle bundle = new Bundle();
			bundle.putSerializable(BUNDLE_KEY_MANGA_DATA, manga);
			bundle.putSerializable(BUNDLE_KEY_CHAPTER_DATA, chapter);
			final Intent i = new Intent(context, ActivityChapter.class);
			i.putExtras(bundle);
			return i;
		}

		/**
		 * Gives null when the entry is absent, which onCreate treats as a reason to finish.
		 */
		protected static Manga getManga(ActivityChapter activity) {
			return (Manga) activity.getIntent().getExtras().getSerializable(BUNDLE_KEY_MANGA_DATA);
		}

		protected static Chapter getChapter(ActivityChapter activity) {
			return (Chapter) activity.getIntent().getExtras().getSerializable(BUNDLE_KEY_CHAPTER_DATA);
		}

		public static void startActivityChapter(Context context, Manga manga, Chapter chapter) {
			context.startActivity(getIntent(context, manga, chapter));
		}
	}

	/**
	 * Routes gestures from the zoom view: a single tap toggles the bars, and onNextPage or
	 * onPrevPage become either a half move on a split page or a whole page turn.
	 */
	private final class PageViewOnTouchListener extends ZoomViewOnTouchListener {
		public PageViewOnTouchListener() {
			super(getApplicationContext());
		}

		@Override
		public boolean onSingleTap() {
			if (mvgTitleBar.isShown()) {
				hideTitleBar();
			} else {
				showTitleBar(true);
			}
			return true;
		}

		@Override
		public void onNextPage() {
			// Nothing to turn before the page list has loaded.
			if (mPageIndexLoading == 0) return;
			// A split page goes from its right half (1) to its left half (2) before the next page.
			if (mPageCutList[mPageIndexLoading - 1] == 1) {
				// The state is flipped before changePart, which loads the bitmap named after the
				// new state.
				mPageCutList[mPageIndexLoading - 1] = 2;
				changePart(true);
			} else {
				changePage(true);
			}
		}

		@Override
		public void onPrevPage() {
			if (mPageIndexLoading == 0) return;
			// Backward mirrors this: from the left half (2) back to the right half (1) of the same
			// page.
			if (mPageCutList[mPageIndexLoading - 1] == 2) {
				mPageCutList[mPageIndexLoading - 1] = 1;
				changePart(false);
			} else {
				changePage(false);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Loaded once the page view is laid out (computeDefaultZoom needs its size), and only once.
		if (hasFocus && !mProcessed) {
			mProcessed = true;
			loadChapter();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logV(this, "onCreate()");
		// Both come from the intent; a missing one ends the activity before any view or listener
		// is set up, which onDestroy detects through mZoomControl.
		mChapter = IntentHandler.getChapter(this);
		mManga = IntentHandler.getManga(this);

		if (mChapter == null || mManga == null) {
			finish();
			return;
		}

		mDB = App.DATABASE;
		// Reopened when closed, since initialPage and notifyPageDownloaded read and write the
		// history.
		if (!mDB.isOpen()) mDB = App.DATABASE.open();
		// The opened chapter becomes the manga's last-read chapter before initialPage stores the
		// manga in the history.
		mManga.lastReadChapterId = mChapter.chapterId;
		mManga.lastReadChapterDisplayname = mChapter.displayname;
		// Points the chapter at the same Manga instance the activity edits, instead of the manga
		// the chapter carried in the extras.
		mChapter.manga = mManga;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(App.getPageOrientation());
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chapter);

		mZoomMode = App.getPageZoomMode();
		mPreloadMaxPages = App.getPreloadPages();
		mCutWideImage = App.getCutWideImage();

		// Lets orientation, zoom mode, preload count and the split setting change while reading;
		// onDestroy unregisters it.
		App.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		mtvTextGoTo = (TextView) findViewById(R.id.mtvTextGoTo);

		mvgTitleBar = (LinearLayout) findViewById(R.id.mvgTitleBar);
		mvgMenuBar = (LinearLayout) findViewById(R.id.mvgMenuBar);
		mvgTitleBar.setVisibility(View.GONE);
		mvgMenuBar.setVisibility(View.GONE);

		mtvTitle = (TextView) findViewById(R.id.mtvTitle);
		mtvTitle.setText(getCustomTitle());

		mvgStatusBar = (LinearLayout) findViewById(R.id.mvgStatusBar);
		mvgStatusBar.setVisibility(View.GONE);

		mtvDownloading = (TextView) findViewById(R.id.mtvDownloading);
		mtvDownloading.setText(String.format(getString(R.string.ui_downloading_page), 0));
		mpbDownload = (ProgressBar) findViewById(R.id.mpbDownload);
		mpbDownload.setProgress(0);

		mZoomControl = new DynamicZoomControl();
		mZoomListener = new PageViewOnTouchListener();
		mZoomListener.setZoomControl(mZoomControl);

		mPageView = (ImageZoomView) findViewById(R.id.mivPage);
		mPageView.setZoomState(mZoomControl.getZoomState());
		mPageView.setOnTouchListener(mZoomListener);
		mZoomControl.setAspectQuotient(mPageView.getAspectQuotient());

		mSeekBar = (SeekBar) findViewById(R.id.msbReadProgress);
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// Seek bar progress is 0-based and pages are 1-based: progress 4 means page 5.
			int pageGoTo;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				pageGoTo = progress + 1;
				mtvTextGoTo.setText(pageGoTo + "/" + mChapter.pageIndexMax);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mIsTouchSeekBar = true;
				mtvTextGoTo.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mIsTouchSeekBar = false;
				mvgMenuBar.setVisibility(View.GONE);
				mtvTextGoTo.setVisibility(View.GONE);
				// A jump is not a turn, so the new page opens without forward or backward
				// alignment, and a split page opens on its right half.
				mChangePageMode = ChangePageMode.NONE;
				changePage(pageGoTo);
			}
		});

		findViewById(R.id.mtvFanhui).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.mtvRefresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshPage();
			}
		});

		findViewById(R.id.mtvBaocuo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mrgErrType.clearCheck();
				mvgReportErr.setVisibility(View.VISIBLE);
			}
		});

		mvgReportErr = (LinearLayout) findViewById(R.id.mvgReportErr);
		mrgErrType = (RadioGroup) findViewById(R.id.mrgErrType);
		findViewById(R.id.mbtnSubmit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reportError();
			}
		});

		findViewById(R.id.mbtnCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mvgReportErr.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.mtvSetting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityChapter.this, ActivityPreference.class));
			}
		});

		// Runs last, once mPageView and mZoomControl exist.
		setupZoomState();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtils.logV(this, "onStart()");
		// CoreService holds offline downloads back while a chapter is read online.
		App.IS_READING = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AppUtils.logV(this, "onRestart()");
		if (!mDB.isOpen()) mDB = App.DATABASE.open();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtils.logV(this, "onStop()");
		App.IS_READING = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.logV(this, "onDestroy()");
		// Cancels the page load and preloads; a pending error report uses another tag and goes on.
		App.getRequestQueue().cancelAll(TAG);
		App.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		mHideTitleBarHandler.removeCallbacks(mHideTitleBarRunnable);
		// Finished in onCreate: no views to tear down.
		if (mZoomControl == null) return;

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		mPageView.setOnTouchListener(null);
		mPageView.setImage(null);
		mZoomControl.getZoomState().deleteObservers();
		mZoomControl = null;
		mZoomListener = null;
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the menu key is handled, toggling the bars as a single tap does; every other key
		// keeps its default behavior.
		if (keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyDown(keyCode, event);
		if (mvgTitleBar.isShown()) {
			hideTitleBar();
		} else {
			showTitleBar(true);
		}
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("iPageOrientation")) {
			setRequestedOrientation(App.getPageOrientation());

		} else if (key.equals("iPageZoomMode")) {
			mZoomMode = App.getPageZoomMode();
			// A zoom mode change recomputes the default zoom for the page on screen: the fling is
			// stopped first and restarted with zero speed after, the same sequence setImage uses.
			mZoomControl.stopFling();
			mZoomControl.getZoomState().setDefaultZoom(computeDefaultZoom(mZoomMode, mPageView));
			mZoomControl.getZoomState().notifyObservers();
			mZoomControl.startFling(0f, 0f);

		} else if (key.equals("iPreloadPages")) {
			// Takes effect at the next page change, since only preloadPages reads it.
			mPreloadMaxPages = App.getPreloadPages();

		} else if (key.equals("bCutWideImage")) {
			// Pages already decoded keep their split; the setting applies from the next decode.
			mCutWideImage = App.getCutWideImage();
		}
	}

	/**
	 * Shows "manga - chapter", then for a split page " - page-part/max", e.g. the right half of
	 * page 3 of 20 gives " - 3-1/20", or else the formatted page count; nothing is added before a
	 * page has been shown.
	 */
	private String getCustomTitle() {
		String title = String.format("%s - %s", mManga.displayname, mChapter.displayname);
		if (mChapter.pageIndexLastRead > 0) {
			// The length check covers a last-read page restored from the database beyond this
			// chapter's page count, and a page list not loaded yet.
			if (mPageCutList != null && mPageCutList.length >= mChapter.pageIndexLastRead) {
				final int part = mPageCutList[mChapter.pageIndexLastRead - 1];
				if (part > 0) {
					return title + " - " + mChapter.pageIndexLastRead + "-" + part + "/" + mChapter.pageIndexMax;
				}
			}
			title += String.format(" - " + getString(R.string.ui_pages_format), mChapter.pageIndexLastRead, mChapter.pageIndexMax);
		}
		return title;
	}

	private static final String TAG = "ActivityChapter";

	/**
	 * Page paths in reading order; null until loaded, and again after a failed load.
	 */
	private String[] mPageUrls;
	/**
	 * Per page: 0 shown whole, 1 right half, 2 left half of a split page; rebuilt for every new
	 * page list.
	 */
	private int[] mPageCutList;
	/**
	 * 1-based index of the page last asked for; 0 before any page, which the touch listener treats
	 * as nothing to turn.
	 */
	private int mPageIndexLoading = 0;
	/**
	 * Direction of the turn in progress, which picks the half and the horizontal alignment of the
	 * next page.
	 */
	private ChangePageMode mChangePageMode = ChangePageMode.NONE;

	private boolean mCutWideImage;
	private int mPreloadMaxPages;
	private AppSQLite mDB;

	private Manga mManga;
	private Chapter mChapter;
	private boolean mProcessed = false;
	/**
	 * The bitmap on screen, recycled when replaced and on destroy.
	 */
	private Bitmap mBitmap;

	private DynamicZoomControl mZoomControl;
	private PageViewOnTouchListener mZoomListener;
	private ImageZoomView mPageView;
	private ProgressBar mpbDownload;
	private TextView mtvTextGoTo;
	private TextView mtvTitle;
	private TextView mtvDownloading;
	private LinearLayout mvgTitleBar;
	private LinearLayout mvgMenuBar;
	private LinearLayout mvgStatusBar;
	private LinearLayout mvgReportErr;
	private RadioGroup mrgErrType;
	private SeekBar mSeekBar;

	/**
	 * While true, the auto-hide leaves mvgMenuBar visible.
	 */
	private boolean mIsTouchSeekBar = false;
	private ZoomMode mZoomMode = ZoomMode.FIT_WIDTH_OR_HEIGHT;

	private final Handler mHideTitleBarHandler = new Handler();
	/**
	 * Posted by showTitleBar; hides the title bar and, unless the seek bar is being dragged, the
	 * menu bar.
	 */
	private final Runnable mHideTitleBarRunnable = new Runnable() {
		@Override
		public void run() {
			if (mvgTitleBar != null) {
				mvgTitleBar.setVisibility(View.GONE);
				if (!mIsTouchSeekBar) mvgMenuBar.setVisibility(View.GONE);
				mHideTitleBarHandler.removeCallbacks(this);
			}
		}
	};

	private void setMessage(String msg) {
		((TextView) findViewById(R.id.mtvMessage)).setText(msg);
	}

	private void loadChapter() {
		// Earlier requests of this screen are cancelled first, so a refresh never delivers two
		// page lists.
		App.getRequestQueue().cancelAll(TAG);
		App.addToRequestQueue(new JsonObjectRequest(mChapter.getUrl(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mPageUrls = mChapter.getPageUrls(response);
				processPageUrls();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logE(this, "Fail to load chapter: " + error.getMessage());
				AppUtils.popupMessage(ActivityChapter.this, "无法加载数据，请检查您的网络连接！");
				// Both outcomes go through processPageUrls; null there shows the processing error.
				mPageUrls = null;
				processPageUrls();
			}
		}), TAG);
	}

	private void processPageUrls() {
		if (mPageUrls == null) {
			setMessage(getString(R.string.ui_error_on_process));
			// No pages: turns and jumps are ignored until a refresh loads the list.
			mChapter.pageIndexMax = 0;
			return;
		}
		if (mPageUrls.length == 0) {
			// An empty list still sets up the arrays: pageIndexMax 0 makes turns return early and
			// changePage(int) ignore every jump.
			setMessage(getString(R.string.ui_no_pages));
		}
		mPageCutList = new int[mPageUrls.length];
		mChapter.pageIndexMax = mPageUrls.length;
		// The seek bar runs from 0 to max-1, one step per page: a 12-page chapter gives max 11.
		mSeekBar.setMax(mChapter.pageIndexMax - 1);
		initialPage();
	}

	private void initialPage() {
		// A chapter already in the history resumes at its stored page; otherwise the page carried
		// in the chapter is used, or page 1 when there is none.
		final boolean inHistory = mDB.getMangaByMangaId(mManga.mangaId, CoreService.MODE_RECENT) != null;
		if (inHistory) {
			final Chapter tempChapter = mDB.getChapterByChapterId(mChapter.chapterId);
			if (tempChapter != null) mChapter.pageIndexLastRead = tempChapter.pageIndexLastRead;
		}

		// The manga is stored only when not yet in the history; updateChapter then keeps its
		// last-read chapter. isFavorite (progress written back) is set only if the insert succeeds.
		AppUtils.logI(this, "Add to History.");
		try {
			mChapter._id = mDB.insertChapter(mChapter);
			mChapter.isFavorite = true;
			if (!inHistory) mManga._id = mDB.insertManga(mManga, CoreService.MODE_RECENT);
			mManga.isRead = true;
		} catch (SQLException e) {
			AppUtils.logE(this, e.getMessage());
		}

		mZoomControl.startFling(0f, 0f);
		// Math.max maps an unread chapter (0) to page 1; a stored value past the end is ignored by
		// changePage(int).
		changePage(Math.max(1, mChapter.pageIndexLastRead));
	}

	private void changePage(int pageIndex) {
		// An out-of-range request only clears the turn direction, so the page on screen stays.
		if (pageIndex > 0 && pageIndex <= mChapter.pageIndexMax) {
			AppUtils.logI(this, String.format("Change to Page %d.", pageIndex));
			mPageIndexLoading = pageIndex;
			mZoomListener.setFlingable(false);
			mSeekBar.setProgress(pageIndex - 1);
			mtvTextGoTo.setText(pageIndex + "/" + mChapter.pageIndexMax);

			// Drops the previous page's download and the preloads; those still missing are asked again.
			App.getRequestQueue().cancelAll(TAG);
			// The page to show is queued before the preloads.
			loadImage(mPageUrls[mPageIndexLoading - 1], false);
			preloadPages();

		} else {
			mChangePageMode = ChangePageMode.NONE;
		}
	}

	/**
	 * Fetches the next mPreloadMaxPages pages not yet in the "Page" cache into it.
	 */
	private void preloadPages() {
		// Covers the pages after the current one: at page 5 with 3 preloads in a 20-page chapter,
		// indexes 5 to 7, which are pages 6 to 8; end stops at the last page.
		final int end = Math.min(mPageIndexLoading + mPreloadMaxPages, mChapter.pageIndexMax);
		for (int i = mPageIndexLoading; i < end; i++) {
			final String path = mPageUrls[i];
			// Cached pages are skipped; a preload only fills the cache and never changes the
			// screen.
			if (AppCache.getCacheFile(path, "Page").exists()) continue;
			App.addToRequestQueue(new ImgDownload(App.getImageServer() + path, new Response.Listener<byte[]>() {
				@Override
				public void onResponse(byte[] response) {
					if (!AppCache.writeCache(response, path, "Page")) AppUtils.logW(this, "Fail to cache " + path);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					AppUtils.logW(this, "Fail to preload " + path + ": " + error.getMessage());
				}
			}), TAG);
		}
	}

	public void loadImage(final String url, final boolean loadPart) {
		// The same file goes to decodePage, so a page that fails to decode is removed from the
		// cache.
		final File file = AppCache.getCacheFile(url, "Page");
		if (file.exists()) {
			decodePage(null, file, loadPart);
			return;
		}

		// The page number is captured for the error message, since mPageIndexLoading may move on
		// before the callback.
		final int page = mPageIndexLoading;
		mtvDownloading.setText(String.format(getString(R.string.ui_downloading_page), page));
		mpbDownload.setProgress(0);
		mvgStatusBar.setVisibility(View.VISIBLE);
		App.addToRequestQueue(new ImgDownload(App.getImageServer() + url, new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				AppCache.writeCache(response, url, "Page");
				// Decodes from the downloaded bytes rather than the file, so a failed cache write
				// does not lose the page.
				decodePage(response, file, loadPart);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.logE(this, "Fail to download page " + page + ": " + error.getMessage());
				// A failed download still goes through notifyPageDownloaded, which shows the error
				// and counts the page as reached, so turns can go past it.
				notifyPageDownloaded(null);
			}
		}), TAG);
	}

	private static Bitmap decode(byte[] data, File file, BitmapFactory.Options options) {
		return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options) : BitmapFactory.decodeFile(file.getPath(), options);
	}

	/**
	 * Decodes a page from data, or from its cache file when data is null, to fit 1.2 times the
	 * screen, and splits a wide page into halves when that setting is on.
	 */
	@SuppressWarnings("deprecation")
	private void decodePage(byte[] data, File file, boolean loadPart) {
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The target is 1.2 times the screen: 1080x1920 gives 1296x2304.
		final int dw = (int) (dm.widthPixels * 1.2f);
		final int dh = (int) (dm.heightPixels * 1.2f);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The first pass reads only the size; the second decodes pixels with the sample size
		// chosen from it.
		options.inJustDecodeBounds = true;
		decode(data, file, options);
		final int bw = options.outWidth;
		final int bh = options.outHeight;
		options.inJustDecodeBounds = false;

		// Only landscape images are split: 1600x1200 is, 1200x1200 is not.
		final boolean cut = mCutWideImage && bw > bh;
		// Only half the width is shown at a time for a split page.
		options.inSampleSize = ActivityLixianChapter.findBestSampleSize(cut ? bw / 2 : bw, bh, dw, dh);
		final Bitmap tempBitmap = decode(data, file, options);
		final int index = mPageIndexLoading - 1;
		if (tempBitmap == null) {
			// A broken page is not kept, so a refresh fetches it again.
			file.delete();
			notifyPageDownloaded(null);
			return;
		}

		if (!cut) {
			mPageCutList[index] = 0;
			Bitmap bitmap = tempBitmap;
			final int imgWidth = tempBitmap.getWidth();
			final int imgHeight = tempBitmap.getHeight();
			// A page larger than the target in both directions is scaled by the larger ratio so it
			// still covers the target: 2000x3000 against 1296x2304 uses max(0.648, 0.768) = 0.768,
			// giving 1536x2304.
			if (imgWidth > dw && imgHeight > dh) {
				final float ratio = Math.max((float) dw / imgWidth, (float) dh / imgHeight);
				bitmap = Bitmap.createScaledBitmap(tempBitmap, (int) (imgWidth * ratio), (int) (imgHeight * ratio), true);
				tempBitmap.recycle();
			}
			notifyPageDownloaded(bitmap);
			return;
		}

		// Each half is half the width plus 3%, so the halves overlap in the middle.
		final int imgWidth = tempBitmap.getWidth() / 2 + (int) (tempBitmap.getWidth() * 0.03);
		// A 1000-pixel-wide bitmap gives halves of 500 + 30 = 530 pixels, the left from 0 and the
		// right from 470.
		final int startPix = tempBitmap.getWidth() - imgWidth;
		final int imgHeight = tempBitmap.getHeight();
		final Matrix matrix = new Matrix();
		// The same covering rule as a whole page, applied to one half.
		if (imgWidth > dw && imgHeight > dh) {
			final float ratio = Math.max((float) dw / imgWidth, (float) dh / imgHeight);
			matrix.postScale(ratio, ratio);
		}
		// Cut state 1 is the right half (bitmap1), 2 the left half (bitmap2); changePart reads
		// "cut" + state back.
		final Bitmap bitmap2 = Bitmap.createBitmap(tempBitmap, 0, 0, imgWidth, imgHeight, matrix, false);
		final Bitmap bitmap1 = Bitmap.createBitmap(tempBitmap, startPix, 0, imgWidth, imgHeight, matrix, false);
		// Both halves go to the "Cut" cache under fixed names, so only the latest split page's
		// halves are kept and changePart can swap them without decoding again.
		AppCache.putBitmap(bitmap1, "cut1", "Cut");
		AppCache.putBitmap(bitmap2, "cut2", "Cut");
		tempBitmap.recycle();

		// A page turned to opens on the half the direction reaches first: backward on the left
		// half, forward and jumps on the right half. With loadPart the caller set the state.
		if (!loadPart) mPageCutList[index] = mChangePageMode == ChangePageMode.PREV ? 2 : 1;
		// The half matching the stored state is the one shown.
		notifyPageDownloaded(mPageCutList[index] == 1 ? bitmap1 : bitmap2);
	}

	public void changePart(boolean nextpart) {
		// Reads the half for the state the listener just set; when the cache no longer has it, the
		// page is decoded again with loadPart so that state is kept.
		final Bitmap bitmap = AppCache.getBitmap("cut" + mPageCutList[mPageIndexLoading - 1], "Cut");
		if (bitmap != null) {
			notifyPageDownloaded(bitmap);
		} else {
			loadImage(mPageUrls[mPageIndexLoading - 1], true);
		}
	}

	private void changePage(boolean nextpage) {
		// Nothing to turn in an empty or failed chapter.
		if (mChapter.pageIndexMax == 0) return;

		// A turn is taken when the last page asked for has been shown, or while it is pending
		// unless it is the first or the last page.
		if (mPageIndexLoading == mChapter.pageIndexLastRead || (mPageIndexLoading > 1 && mPageIndexLoading < mChapter.pageIndexMax)) {
			int pageIndexGoto = mChapter.pageIndexLastRead + (nextpage ? 1 : -1);

			// A pending page counts as current, so repeated taps keep advancing from it.
			if (mPageIndexLoading != mChapter.pageIndexLastRead) {
				mChapter.pageIndexLastRead = mPageIndexLoading;
				pageIndexGoto = mChapter.pageIndexLastRead + (nextpage ? 1 : -1);
				// The title shows the target page while it loads.
				mtvTitle.setText(String.format(getString(R.string.ui_goto_pages_format), pageIndexGoto, mChapter.pageIndexMax));
				hideStatusBar();
				showTitleBar(false);
			}

			// At either end the turn is refused with a message and the bars are shown, leaving the
			// current page in place.
			if (pageIndexGoto < 1) {
				AppUtils.popupMessage(ActivityChapter.this, "这已经是第一页了");
				mZoomControl.startFling(0f, 0f);
				showTitleBar(true);
			} else if (pageIndexGoto > mChapter.pageIndexMax) {
				AppUtils.popupMessage(ActivityChapter.this, "这已经是最后一页了！");
				mZoomControl.startFling(0f, 0f);
				showTitleBar(true);
			} else {
				mChangePageMode = nextpage ? ChangePageMode.NEXT : ChangePageMode.PREV;
				mZoomControl.startFling(0f, 0f);
				changePage(pageIndexGoto);
			}
		}
	}

	/**
	 * Posts one report of the page on screen to Member/Feedback, as CoreService posts the network
	 * test's feedback; its type is the kind chosen, 1 to 4 in the panel's order.
	 */
	private void reportError() {
		// indexOfChild of the checked button gives 0 to 3, so +1 gives 1 to 4; with nothing
		// checked the id is -1, findViewById gives null, indexOfChild gives -1, and type becomes
		// 0.
		final int type = mrgErrType.indexOfChild(findViewById(mrgErrType.getCheckedRadioButtonId())) + 1;
		if (type == 0) {
			AppUtils.popupMessage(this, "请选择错误类型");
			return;
		}
		mvgReportErr.setVisibility(View.GONE);
		final Bundle userData = App.getUserData();
		final JSONObject postData = new JSONObject();
		try {
			postData.put("uid", userData.getInt("uid", 0));
			postData.put("uidMD5", userData.getString("uidMD5"));
			postData.put("msg", String.format("漫画：%s(%s) 章节：%s(%s) 第%d页", mManga.displayname, mManga.mangaId, mChapter.displayname,
					mChapter.chapterId, mPageIndexLoading));
			// Before any page has been asked for, the url is empty.
			postData.put("url", mPageIndexLoading > 0 ? App.getImageServer() + mPageUrls[mPageIndexLoading - 1] : "");
			postData.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Not under TAG: a page turn cancels that tag's requests.
		App.addToRequestQueue(new JsonObjectRequest(Request.Method.POST, App.URL_BASE + "Member/Feedback", postData, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				AppUtils.popupMessage(ActivityChapter.this, "报错已提交，谢谢！");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppUtils.popupMessage(ActivityChapter.this, "报错提交失败，请稍后再试！");
			}
		}), "Report");
	}

	private void refreshPage() {
		setMessage("");
		// Without a page list the whole chapter is fetched again; otherwise the current page, or
		// page 1, is loaded again, and a page whose cache file was removed after a bad decode is
		// downloaded anew.
		if (mPageUrls == null || mPageUrls.length == 0) {
			loadChapter();
		} else {
			changePage(Math.max(1, mPageIndexLoading));
		}
	}

	private void notifyPageDownloaded(Bitmap bitmap) {
		// The previous bitmap is recycled before the new one is shown; a null bitmap leaves an
		// empty view with the error message.
		if (mBitmap != null) mBitmap.recycle();
		mBitmap = bitmap;
		if (bitmap == null) {
			setMessage(String.format(getString(R.string.ui_error_on_page_download), mPageIndexLoading));
		}

		// lastRead reaches the loading page only here; changePage(boolean) relies on it.
		mChapter.pageIndexLastRead = mPageIndexLoading;
		setImage(mBitmap);
		mtvTitle.setText(getCustomTitle());
		showTitleBar(false);
		hideStatusBar();
		mZoomListener.setFlingable(true);

		// Progress is saved only when initialPage created the chapter row.
		if (mChapter.isFavorite) {
			try {
				// An update touching no rows is only logged; reading goes on.
				if (mDB.updateChapter(mChapter) == 0) {
					AppUtils.logE(this, "Fail to update Chapter in History.");
				}
			} catch (SQLException e) {
				AppUtils.logE(this, e.getMessage());
			}
		}
	}

	private void setupZoomState() {
		// A 1x1 placeholder gives the view an image and a zoom state before the first page.
		mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
		mPageView.setImage(mBitmap);
		// Right and top alignment start the view at the image's top right.
		mZoomControl.getZoomState().setAlignX(ZoomState.AlignX.Right);
		mZoomControl.getZoomState().setAlignY(ZoomState.AlignY.Top);
		mZoomControl.getZoomState().setPanX(0f);
		mZoomControl.getZoomState().setPanY(0f);
		mZoomControl.getZoomState().notifyObservers();
	}

	private void setImage(Bitmap bitmap) {
		if (bitmap != null) setMessage("");

		mZoomControl.stopFling();
		mZoomControl.getZoomState().setPanX(0f);
		mZoomControl.getZoomState().setPanY(0f);

		// computeDefaultZoom reads the bitmap from the view, so the image is set first.
		mPageView.setImage(bitmap);
		mZoomControl.getZoomState().setDefaultZoom(computeDefaultZoom(mZoomMode, mPageView));
		mZoomControl.getZoomState().notifyObservers();

		// After a forward turn the page is aligned right, after a backward turn left, each with a
		// half-width pan; jumps keep the current alignment.
		switch (mChangePageMode) {
		case NEXT:
			mZoomControl.getZoomState().setAlignX(ZoomState.AlignX.Right);
			mZoomControl.pan(0.5f, 0f);
			break;
		case PREV:
			mZoomControl.getZoomState().setAlignX(ZoomState.AlignX.Left);
			mZoomControl.pan(-0.5f, 0f);
			break;
		default:
			break;
		}

		mZoomControl.startFling(0f, 0f);
	}

	private float computeDefaultZoom(ZoomMode mode, ImageZoomView view) {
		float zoom = 1f;
		final Bitmap bitmap = view.getImage();

		// With no aspect quotient, a NaN one, a view not laid out, an empty bitmap, or FIT_SCREEN,
		// the zoom stays 1.
		if (view.getAspectQuotient() != null && !Float.isNaN(view.getAspectQuotient().get())
				&& view.getWidth() != 0 && view.getHeight() != 0
				&& bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0 && mode != ZoomMode.FIT_SCREEN) {
			final float aq = view.getAspectQuotient().get();
			if (mode == ZoomMode.FIT_WIDTH_OR_HEIGHT) {
				// Always at least 1: aq 0.5 gives 2, aq 1.5 gives 1.5.
				zoom = aq > 1f ? aq : 1f / aq;
			} else if (mode == ZoomMode.FIT_WIDTH || mode == ZoomMode.FIT_WIDTH_AUTO_SPLIT) {
				// Zooms only when aq is below 1: aq 0.8 gives 1.25, aq 1.2 gives 1.
				zoom = aq < 1f ? 1f / aq : 1f;
				// A wide image much larger than the view is zoomed so about one half fills it.
				if (mode == ZoomMode.FIT_WIDTH_AUTO_SPLIT && bitmap.getWidth() * 1f / view.getWidth() > App.WIDTH_AUTO_SPLIT_THRESHOLD && bitmap.getWidth() > bitmap.getHeight()) {
					// The factor is (2 + margin) / (1 + margin): a margin of 0 doubles the zoom,
					// and larger margins zoom less.
					zoom *= (2f + App.WIDTH_AUTO_SPLIT_MARGIN) / (1f + App.WIDTH_AUTO_SPLIT_MARGIN);
				}
			} else if (mode == ZoomMode.FIT_HEIGHT) {
				// aq 1.5 gives 1.5, aq 0.8 gives 1.
				zoom = aq > 1f ? aq : 1f;
			}
		}
		return zoom;
	}

	private void showTitleBar(boolean showMenu) {
		// Any pending hide is replaced, so the bars stay for a full App.TIME_AUTO_HIDE after the
		// latest show.
		mHideTitleBarHandler.removeCallbacks(mHideTitleBarRunnable);
		mHideTitleBarHandler.postDelayed(mHideTitleBarRunnable, App.TIME_AUTO_HIDE);
		mvgTitleBar.setVisibility(View.VISIBLE);
		// The menu bar opens only on request; the auto-hide closes it too unless the seek bar is
		// held.
		if (showMenu) mvgMenuBar.setVisibility(View.VISIBLE);
		mtvTitle.requestFocus();
	}

	private void hideTitleBar() {
		// Cancels the pending auto-hide so it cannot close bars shown again later.
		mHideTitleBarHandler.removeCallbacks(mHideTitleBarRunnable);
		mvgMenuBar.setVisibility(View.GONE);
		mvgTitleBar.setVisibility(View.GONE);
	}

	private void hideStatusBar() {
		mvgStatusBar.setVisibility(View.GONE);
	}
}
