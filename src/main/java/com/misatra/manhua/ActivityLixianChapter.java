/*
 * Shows the pages of a chapter stored on the device in a zoomable view, one image at a time. The
 * manga and chapter arrive as serialized intent extras. On first window focus the page file names
 * are read from the local database, the chapter is stored as read, and the saved page (or page 1)
 * opens. Each page is decoded from a file under the data save path and downsampled to roughly
 * screen size. When wide-image cutting is on, a landscape page is split into right and left halves
 * kept in the bitmap cache. Touch turns, the seek bar and refresh all reach changePage(int), and
 * each shown page updates the stored progress.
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.misatra.data.Chapter;
import com.misatra.data.Manga;
import com.misatra.manhua.App.ZoomMode;
import com.misatra.ui.DynamicZoomControl;
import com.misatra.ui.ImageZoomView;
import com.misatra.ui.ZoomState;
import com.misatra.ui.ZoomViewOnTouchListener;
import com.misatra.utils.AppCache;
import com.misatra.utils.AppSQLite;
import com.misatra.utils.AppUtils;
import com.misatra.utils.FileUtils;

import java.io.File;

/**
 * Registers itself as a shared-preference listener in onCreate, so orientation, zoom mode, preload
 * count and wide-image cutting follow the settings while the screen is open.
 */
public final class ActivityLixianChapter extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Direction of the turn that led to the current page. loadImage uses it to pick which half of
	 * a split page shows first, and setImage uses it to pick the edge to align to. NONE is used
	 * for seek-bar jumps and for the first page.
	 */
	public enum ChangePageMode {
		NONE, NEXT, PREV
	}

	/**
	 * Both readers call getExtras() without a null check, so they rely on the intent having been
	 * built by getIntent here.
	 */
	public static final class IntentHandler {
		private static final String BUNDLE_KEY_CHAPTER_DATA = "BUNDLE_KEY_CHAPTER_DATA";
		private static final String BUNDLE_KEY_MANGA_DATA = "BUNDLE_KEY_MANGA_DATA";

		private static Intent getIntent(Context context, Manga manga, Chapter chapter, String[] pageUrls) {
			final Bundle bundle = new Bundle();
			bundle.putSerializable(BUNDLE_KEY_MANGA_DATA, manga);
			bundle.putSerializable(BUNDLE_KEY_CHAPTER_DATA, chapter);
			final Intent i = new Intent(context, ActivityLixianChapter.class);
			i.putExtras(bundle);
			return i;
		}

		protected static Manga getManga(ActivityLixianChapter activity) {
			return (Manga) activity.getIntent().getExtras().getSerializable(BUNDLE_KEY_MANGA_DATA);
		}
		
		protected static Chapter getChapter(ActivityLixianChapter activity) {
			return (Chapter) activity.getIntent().getExtras().getSerializable(BUNDLE_KEY_CHAPTER_DATA);
		}

		public static void startActivityLixianChapter(Context context,Manga manga, Chapter chapter) {
			context.startActivity(getIntent(context, manga, chapter, null));
		}
	}
	
    /**
     * Snapshot of the reading state returned from onRetainNonConfigurationInstance. Its page
     * indexes are 1-based, like those of the activity.
     */
    private static final class Configuration {

        private Manga manga;
        private Chapter chapter;

        private int mPageIndexMax;
        private int mPageIndexCurrent;
        private int mPageIndexLoading;
    	private String[] mPageUrls;
    	private int[]  mPageCutList;
		private boolean mProcessed;
		private boolean mIsFavorite;
		private int mvgTitleBarVisibility;

    }
    
    /**
     * Turns gestures on the page view into title-bar toggles and into page or half-page turns.
     */
    private final class PageViewOnTouchListener extends ZoomViewOnTouchListener {
        public PageViewOnTouchListener() {
            super(getApplicationContext());
        }

        @Override
        public boolean onSingleTap() {
            // Uses isShown, so a tap while the bar is visible hides the bar and the menu together
            // and cancels the pending auto-hide.
            if (mvgTitleBar.isShown()){
            	hideTitleBar();
            } else {
            	showTitleBar(true);
            }
            return true;
        }

        @Override
        public void onNextPage() {
        	// Within a split page, forward goes from the right half (state 1) to the left half
        	// (state 2) before leaving the page. The state is set before changePart, which picks
        	// the half from it. With no page loaded, as in an empty chapter, the turn goes to
        	// changePage, which ignores it.
        	if (mPageIndexLoading > 0 && mPageCutList[mPageIndexLoading - 1]==1){
        		mPageCutList[mPageIndexLoading - 1] = 2;
        		changePart(true);
        	} else {
        		changePage(true);
        	}
        }

        /**
         * Mirror of onNextPage: backward goes from the left half (state 2) back to the right half
         * (state 1) of the same page before turning to the previous page.
         */
        @Override
        public void onPrevPage() {
        	if (mPageIndexLoading > 0 && mPageCutList[mPageIndexLoading - 1]==2){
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
		// By the time the window has focus, the page view has been laid out, so computeDefaultZoom
		// sees non-zero sizes; in onCreate they would still be 0 and the zoom would fall back to
		// 1. The chapter is loaded on the first focus only, so later focus changes keep the page.
		if (hasFocus && !mProcessed) loadChapter();
	}
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logV(this, "onCreate()");
		mChapter = IntentHandler.getChapter(this);
		mManga = IntentHandler.getManga(this);
		
		// Without both objects nothing can be shown, so the screen closes before any view is set
		// up.
		if (mChapter == null || mManga == null) {
			finish();
			return;
		}
		
		mDB = App.DATABASE;
		// Reopens the shared database when it is no longer open and keeps the handle that open()
		// returns.
		if (!mDB.isOpen()) mDB = App.DATABASE.open();
		// Marks this chapter as the manga's last read one and links the chapter to its manga
		// before initialPage stores both.
		mManga.lastReadChapterId = mChapter.chapterId;
		mChapter.manga = mManga;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(App.getPageOrientation());
		// The no-title feature has to be requested before setContentView, as the framework
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chapter);

		// These settings are cached in fields; onSharedPreferenceChanged refreshes them once the
		// listener is registered below.
		mZoomMode = App.getPageZoomMode();
		mPreloadMaxPages = App.getPreloadPages();
		mCutWideImage = App.getCutWideImage();

		App.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		mtvTextGoTo = (TextView) findViewById(R.id.mtvTextGoTo);

		mvgTitleBar = (LinearLayout) findViewById(R.id.mvgTitleBar);
		mvgMenuBar = (LinearLayout) findViewById(R.id.mvgMenuBar);
		// Both bars start hidden. showTitleBar reveals them and schedules their auto-hide.
		mvgTitleBar.setVisibility(View.GONE);
		mvgMenuBar.setVisibility(View.GONE);

		mtvTitle = (TextView) findViewById(R.id.mtvTitle);
		mtvTitle.setText(getCustomTitle());

		mvgStatusBar = (LinearLayout) findViewById(R.id.mvgStatusBar);
		mvgStatusBar.setVisibility(View.GONE);

		mtvDownloading = (TextView) findViewById(R.id.mtvDownloading);
		mtvDownloading.setText(String.format(getString(R.string.ui_downloading_page), 0));
		mtvDownloaded = (TextView) findViewById(R.id.mtvDownloaded);
		mpbDownload = (ProgressBar) findViewById(R.id.mpbDownload);
		mpbDownload.setProgress(0);

		// The zoom control owns the ZoomState the view draws from, and the touch listener drives
		// the control. The view's aspect quotient is shared with the control.
		mZoomControl = new DynamicZoomControl();
		mZoomListener = new PageViewOnTouchListener();
		mZoomListener.setZoomControl(mZoomControl);

		mPageView = (ImageZoomView) findViewById(R.id.mivPage);
		mPageView.setZoomState(mZoomControl.getZoomState());
		mPageView.setOnTouchListener(mZoomListener);
		mZoomControl.setAspectQuotient(mPageView.getAspectQuotient());

		mSeekBar = (SeekBar) findViewById(R.id.msbReadProgress);
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// The seek bar is 0-based while pages are 1-based. Progress 0 is page 1, and
			// setMax(pageIndexMax - 1) in processPageUrls makes the last position the last page:
			// for 20 pages, progress 19 shows 20/20. onProgressChanged also runs for the
			// setProgress calls in changePage, so pageGoTo follows the loaded page, not only the
			// user's drag.
			int pageGoTo;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				pageGoTo = progress + 1;
				mtvTextGoTo.setText(pageGoTo + "/" + mChapter.pageIndexMax);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While the thumb is held, the auto-hide runnable leaves the menu bar up.
				mIsTouchSeekBar = true;
				mtvTextGoTo.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mIsTouchSeekBar = false;
				mvgMenuBar.setVisibility(View.GONE);
				mtvTextGoTo.setVisibility(View.GONE);
				// A jump has no direction, so the target page opens with its right half shown and
				// without edge alignment.
				mChangePageMode = ChangePageMode.NONE;
				changePage(pageGoTo);
			}
		});
		
		final TextView mtvFanhui = (TextView)findViewById(R.id.mtvFanhui);
		mtvFanhui.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final TextView mtvRefresh = (TextView)findViewById(R.id.mtvRefresh);
		mtvRefresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshPage();
			}
		});
		
		final TextView mtvBaocuo = (TextView)findViewById(R.id.mtvBaocuo);
		mtvBaocuo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Error reporting is not offered for offline pages; the button only shows a
				// message.
				AppUtils.popupMessage(ActivityLixianChapter.this, "离线阅读页不支持报错功能");
			}
		});
		
		final TextView mtvSetting = (TextView)findViewById(R.id.mtvSetting);
		mtvSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityLixianChapter.this, ActivityPreference.class));
			}
		});

		// Gives the view and the zoom state an image and an alignment before the first page is
		// decoded.
		setupZoomState();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtils.logV(this, "onStart()");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AppUtils.logV(this, "onStart()");
		// Reopens the database if it is no longer open when the screen comes back.
		if (!mDB.isOpen()) mDB = App.DATABASE.open();

	}

	@Override
	protected void onResume() {
		System.gc();
		super.onResume();
		AppUtils.logV(this, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppUtils.logV(this, "onPause()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtils.logV(this, "onStop()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.logV(this, "onDestroy()");

		// mBitmap is the bitmap the page view shows; it is recycled on teardown.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		App.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Drops the pending auto-hide so the runnable does not run after destruction.
		mHideTitleBarHandler.removeCallbacks(mHideTitleBarRunnable);
		// A screen closed in onCreate for want of its extras has no views to tear down.
		if (mtvTitle == null) return;
		mtvTitle.setOnClickListener(null);
		mPageView.setOnTouchListener(null);
		mPageView.setImage(null);
		// Detaches every observer of the zoom state before the control and listener are dropped.
		mZoomControl.getZoomState().deleteObservers();
		mZoomControl = null;
		mZoomListener = null;

		System.gc();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppUtils.logV(this, "onSaveInstanceState()");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		AppUtils.logV(this, "onRestoreInstanceState()");

		mpbDownload.setProgress(0);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		AppUtils.logV(this, "onRetainNonConfigurationInstance()");

		// mPageIndexCurrent takes the chapter's last-read page, which notifyPageDownloaded sets
		// after each page is shown. isFavorite and pageIndexMax are read from the chapter, which
		// initialPage and processPageUrls keep current.
		final Configuration conf = new Configuration();
		conf.chapter = mChapter;
		conf.manga = mManga;
		conf.mProcessed = mProcessed;
		conf.mIsFavorite = mChapter.isFavorite;
		conf.mPageUrls = mPageUrls;
		conf.mPageCutList = mPageCutList;
		conf.mPageIndexMax = mChapter.pageIndexMax;
		conf.mPageIndexCurrent = mChapter.pageIndexLastRead;
		conf.mPageIndexLoading = mPageIndexLoading;
		conf.mvgTitleBarVisibility = mvgTitleBar.getVisibility();
		return conf;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The menu key toggles the title and menu bars; every other key goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mvgTitleBar.isShown()) {
				hideTitleBar();
			} else {
				showTitleBar(true);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each key mirrors one App getter. A zoom-mode change also checks the matching menu item
		// when those items are set, and it recomputes the default zoom for the image already
		// shown.
		if (key.equals("iPageOrientation")) {
			setRequestedOrientation(App.getPageOrientation());

		} else if (key.equals("iPageZoomMode")) {
			mZoomMode = App.getPageZoomMode();
			if (mmiZoomFitWidthAutoSplit != null) {
				switch (mZoomMode) {
				case FIT_WIDTH_OR_HEIGHT:
					mmiZoomFitWidthOrHeight.setChecked(true);
					break;
				case FIT_WIDTH_AUTO_SPLIT:
					mmiZoomFitWidthAutoSplit.setChecked(true);
					break;
				case FIT_WIDTH:
					mmiZoomFitWidth.setChecked(true);
					break;
				case FIT_HEIGHT:
					mmiZoomFitHeight.setChecked(true);
					break;
				case FIT_SCREEN:
					mmiZoomFitScreen.setChecked(true);
					break;
				default:
					break;
				}
			}
			// Fling is stopped before the default zoom changes and restarted with zero velocity
			// after observers are notified, as setImage does.
			mZoomControl.stopFling();
			mZoomControl.getZoomState().setDefaultZoom(computeDefaultZoom(mZoomMode, mPageView));
			mZoomControl.getZoomState().notifyObservers();
			mZoomControl.startFling(0f, 0f);

		} else if (key.equals("iPreloadPages")) {
			mPreloadMaxPages = App.getPreloadPages();

		} else if (key.equals("bCutWideImage")) {
			mCutWideImage = App.getCutWideImage();
		}
	}
	
	/**
	 * Builds "manga - chapter" and appends progress only once a page has been read. A split page
	 * shows as page-part/max: page 5 of 20 showing its left half gives " - 5-2/20". Otherwise the
	 * localized pages format is used. The length check keeps the 1-based index inside
	 * mPageCutList, which stays null until loadChapter gets a list.
	 */
	private String getCustomTitle() {
		String title = String.format("%s - %s", mManga.displayname, mChapter.displayname);
		if (mChapter.pageIndexLastRead > 0) {
			if (mPageCutList!=null && mPageCutList.length>=mChapter.pageIndexLastRead){
				final int part = mPageCutList[mChapter.pageIndexLastRead-1];
				if (part>0) {
					title+=" - " + mChapter.pageIndexLastRead + "-"+ part + "/" + mChapter.pageIndexMax;
					return title;
				}
			}
			title += String.format(" - " + getString(R.string.ui_pages_format), mChapter.pageIndexLastRead,mChapter.pageIndexMax);
		}
		return title;
	}

	/**
	 * Page file names relative to the chapter's folder, in page order; index i holds page i + 1.
	 */
	private String[] mPageUrls;
	private String mCurrentPageUrl;

	/**
	 * 1-based index of the page last requested. 0 means no page has been requested yet, which the
	 * touch handlers and refreshPage test for.
	 */
	private int mPageIndexLoading = 0;
	private ChangePageMode mChangePageMode = ChangePageMode.NONE;

	/**
	 * Read when the screen opens, and again when the preference changes while this screen is listening.
	 */
	private boolean mCutWideImage;
	private int mPreloadMaxPages;
	private AppSQLite mDB;

	private Manga mManga;
	private Chapter mChapter;
	/**
	 * Set once a page list is read. Until then, each gain of window focus calls loadChapter again.
	 */
	private boolean mProcessed = false;
	private Bitmap mBitmap;
	
	private DynamicZoomControl mZoomControl;
	private PageViewOnTouchListener mZoomListener;
	private ImageZoomView mPageView;
	private ProgressBar mpbDownload;
	private TextView mtvTextGoTo;
	private TextView mtvTitle;
	private TextView mtvDownloading;
	private TextView mtvDownloaded;
	private LinearLayout mvgTitleBar;
	private LinearLayout mvgMenuBar;
	private LinearLayout mvgStatusBar;
	private SeekBar mSeekBar;

	/**
	 * Per-page split state indexed by page - 1. The value is 0 until the page is shown split, 1
	 * while its right half is shown and 2 while its left half is shown. loadChapter creates it
	 * with one zeroed slot per page.
	 */
	private int[] mPageCutList;

	private MenuItem mmiZoomFitWidthOrHeight;
	private MenuItem mmiZoomFitWidthAutoSplit;
	private MenuItem mmiZoomFitWidth;
	private MenuItem mmiZoomFitHeight;
	private MenuItem mmiZoomFitScreen;

	private boolean mIsTouchSeekBar = false;
	private ZoomMode mZoomMode = ZoomMode.FIT_WIDTH_OR_HEIGHT;

	private boolean mDead = false;


	/**
	 * Created during construction on the UI thread, so the auto-hide runnable runs on that thread.
	 */
	private final Handler mHideTitleBarHandler = new Handler();
	private final Runnable mHideTitleBarRunnable = new Runnable() {
		@Override
		public void run() {
			if (mvgTitleBar != null) {
				mvgTitleBar.setVisibility(View.GONE);
				// The menu bar stays up while the seek bar is being dragged; only the title bar
				// hides then.
				if (!mIsTouchSeekBar) mvgMenuBar.setVisibility(View.GONE);
				mHideTitleBarHandler.removeCallbacks(this);
			}
		}
	};

	private void setMessage(String msg){
		((TextView)findViewById(R.id.mtvMessage)).setText(msg);
	}
	
	/**
	 * A null list leaves the chapter with zero pages, so changePage(boolean) returns early.
	 * mProcessed stays false, so the next focus or a refresh tries again.
	 */
	private void loadChapter() {
		mPageUrls = mDB.getLixianContentFileNames(mChapter.chapterId);
		if (mPageUrls==null){
			setMessage(getString(R.string.ui_error_on_process));
			mChapter.pageIndexMax = 0;
		} else {
			mPageCutList = new int[mPageUrls.length];
			processPageUrls();
		}
	}

	private void processPageUrls() {
		// An empty list still marks the chapter processed. initialPage then asks for page 1, which
		// changePage rejects because pageIndexMax is 0, so only the message shows.
		if (mPageUrls.length == 0) {
			setMessage(getString(R.string.ui_no_pages));
		}
		mChapter.pageIndexMax = mPageUrls.length;
		mSeekBar.setMax(mChapter.pageIndexMax - 1);
		mProcessed = true;
		initialPage();
	}

	private void initialPage() {
		// If the manga is already in the recent list, the saved chapter row may hold a page to
		// resume from.
		Manga tempManga = mDB.getMangaByMangaId(mManga.mangaId, CoreService.MODE_RECENT);
		if (tempManga != null) {
			mManga.isRead = true;
			final Chapter tempChapter = mDB.getChapterByChapterId(mChapter.chapterId);
			if (tempChapter!=null) mChapter.pageIndexLastRead = tempChapter.pageIndexLastRead;
		} else {
			mManga.isRead = false;
		}

		// The chapter is inserted in both branches, and a manga not yet in the recent list is
		// inserted as well. A failed insert is only logged, and isFavorite is then not set here.
		if (mManga.isRead) {
			AppUtils.logI(this, "Add to Favorite(Chapter).");
			try {
				long id = mDB.insertChapter(mChapter);
				mChapter._id = id;
				mChapter.isFavorite = true;
				AppUtils.logD(this, "Add as ID " + id + ".");
			} catch (SQLException e) {
				AppUtils.logE(this, e.getMessage());
			}

		} else {
			AppUtils.logI(this, "Add to Favorite(mManga).");
			try {
				long id = mDB.insertChapter(mChapter);
				mChapter._id = id;
				mChapter.isFavorite = true;
				AppUtils.logD(this, "Add as ID " + id + ".");
				id = mDB.insertManga(mManga, CoreService.MODE_RECENT);
				mManga._id = id;
				mManga.isRead = true;
			} catch (SQLException e) {
				AppUtils.logE(this, e.getMessage());
			}
		}

		mZoomControl.startFling(0f, 0f);
		// Resumes at the saved page, or at page 1 when the saved value is 0.
		changePage(Math.max(1, mChapter.pageIndexLastRead));
	}

	/**
	 * Accepts only 1..pageIndexMax; any other value changes nothing but clears the turn direction.
	 * Requests queued under this screen's tag are cancelled, then loadImage decodes the page from
	 * disk on the calling thread.
	 */
	private void changePage(int pageIndex) {
		if (pageIndex > 0 && pageIndex <= mChapter.pageIndexMax) {
			AppUtils.logI(this, String.format("Change to Page %d.", pageIndex));
			mPageIndexLoading = pageIndex;
			// Flinging stays off until notifyPageDownloaded turns it back on after the page is
			// shown.
			mZoomListener.setFlingable(false);
			mSeekBar.setProgress(pageIndex - 1);
			mtvTextGoTo.setText(pageIndex + "/" + mChapter.pageIndexMax);

			mCurrentPageUrl = mPageUrls[mPageIndexLoading - 1];
			App.getRequestQueue().cancelAll(TAG);
			loadImage(mPageUrls[mPageIndexLoading - 1], false);

		} else {
			mChangePageMode = ChangePageMode.NONE;
		}
	}
	
	/**
	 * The target size is 1.2 times the screen in pixels: a 1080x1920 display gives 1296x2304.
	 * density is fixed at 1, so it does not change the result.
	 */
	public void loadImage(String url, boolean loadPart) {
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final float density = 1f;
		final int dw = (int) (dm.widthPixels * density * 1.2f);
		final int dh = (int) (dm.heightPixels * density * 1.2f);

		int bw, bh;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The first pass reads only the size. For an unreadable file the sizes come back as -1,
		// the landscape test fails, and the second decode returns null, which is handled below.
		options.inJustDecodeBounds = true;
		final File file = new File(App.getDataSavePath(), "comic/"+mManga.mangaId+"/"+mChapter.chapterId + "/" + url);
		BitmapFactory.decodeFile(file.getPath(), options);
		bw = options.outWidth;
		bh = options.outHeight;
		
		options.inJustDecodeBounds = false;
		
		// Only landscape images are split, and only when cutting is on. The sample size is chosen
		// for one half: a 6000x5000 page is measured as 3000x5000, giving ratios 2.31 and 2.17 and
		// a sample size of 2.
		if (mCutWideImage && bw > bh) {
			options.inSampleSize = findBestSampleSize(bw / 2, bh, dw, dh);
			final Bitmap tempBitmap = BitmapFactory.decodeFile(file.getPath(), options);
			if (tempBitmap == null){
				// The unreadable file goes to FileUtils.DeleteFolder and the popup asks for a new
				// download. notifyPageDownloaded(null) then shows the page-error message in place
				// of an image.
				FileUtils.DeleteFolder(file.getPath());
				AppUtils.popupMessage(ActivityLixianChapter.this, "离线漫画图片可能被删除或者无法解码，请重新下载");
				notifyPageDownloaded(null);
				
			} else {
			// Each half is a little over half the width, width/2 plus 3 %, so the halves overlap
			// at the middle. For a 2000-pixel decoded width, each half is 1000 + 60 = 1060 pixels
			// wide, and the right half starts at x = 940.
			final int imgWidth = tempBitmap.getWidth() / 2 + (int) (tempBitmap.getWidth() * 0.03);
			final int startPix = tempBitmap.getWidth() - imgWidth;
			final int imgHeight = tempBitmap.getHeight();
				final Matrix matrix = new Matrix();
				matrix.postScale(1.0f, 1.0f);

				// A half larger than the target on both sides is scaled by the larger of the two
				// ratios. This keeps both sides at or above the target, with one side matching it.
				if (tempBitmap != null && imgWidth > dw && imgHeight > dh) {
					final float ratio = Math.max((float) dw / imgWidth, (float) dh / imgHeight);
					matrix.postScale(ratio, ratio);
				}
			
			// bitmap2 is the left part (from x = 0) and bitmap1 the right part, matching cut
			// states 2 and 1. Both go to the cache as cut2 and cut1, so changePart can switch
			// halves without decoding again.
			final Bitmap bitmap2 = Bitmap.createBitmap(tempBitmap, 0, 0, imgWidth, imgHeight, matrix, false);
			final Bitmap bitmap1 = Bitmap.createBitmap(tempBitmap, startPix, 0, imgWidth, imgHeight, matrix, false);
			AppCache.putBitmap(bitmap1, "cut1", "Cut");
			AppCache.putBitmap(bitmap2, "cut2", "Cut");
			
			// Each half covers only part of the source, so both are separate bitmaps and the
			// source can be recycled.
			tempBitmap.recycle();

			// loadPart comes from changePart on a cache miss. The state the touch listener already
			// set picks the half.
			if (loadPart) {
				if (mPageCutList[mPageIndexLoading - 1] == 1) {
					notifyPageDownloaded(bitmap1);
				} else {
					notifyPageDownloaded(bitmap2);
				}

			} else {
				switch (mChangePageMode) {
				case NEXT:
					// 往后翻页时先显示右半边
					mPageCutList[mPageIndexLoading - 1] = 1;
					notifyPageDownloaded(bitmap1);
					break;
				case PREV:
					// 往前翻页时先显示左半边
					mPageCutList[mPageIndexLoading - 1] = 2;
					notifyPageDownloaded(bitmap2);
					break;

				// A jump or the first page shows the right half first, the same as a forward turn.
				default:
					mPageCutList[mPageIndexLoading - 1] = 1;
					notifyPageDownloaded(bitmap1);
					break;
				}
			}
			}
			
		} else {
			// Same sampling rule applied to the full size: a 3000x5000 page gives ratios 2.31 and
			// 2.17, so the sample size is 2 and the decode is 1500x2500.
			options.inSampleSize = findBestSampleSize(bw, bh, dw, dh);
			final Bitmap tempBitmap = BitmapFactory.decodeFile(file.getPath(), options);
			if (tempBitmap == null){
				FileUtils.DeleteFolder(file.getPath());
				AppUtils.popupMessage(ActivityLixianChapter.this, "离线漫画图片可能被删除或者无法解码，请重新下载");
				notifyPageDownloaded(null);
				
			} else {
			
			int imgWidth = tempBitmap.getWidth();
			int imgHeight = tempBitmap.getHeight();
			final Bitmap bitmap;

			// Continuing the example, 1500x2500 exceeds 1296x2304 on both sides. The ratio is
			// max(0.864, 0.922) = 0.922, so the page is scaled to 1382x2304.
			if (tempBitmap != null && imgWidth > dw && imgHeight > dh) {
				final float ratio = Math.max((float) dw / imgWidth, (float) dh / imgHeight);
				
				imgWidth = (int) (imgWidth*ratio);
				imgHeight = (int) (imgHeight*ratio);
				bitmap = Bitmap.createScaledBitmap(tempBitmap, imgWidth, imgHeight, true);
				
				// The decoded bitmap is recycled only when a scaled copy replaces it; otherwise it
				// is shown directly.
				tempBitmap.recycle();
			} else {
				bitmap = tempBitmap;
			}
			notifyPageDownloaded(bitmap);
			}
		}

	}
	
	/**
	 * Shows the half named by the current page's cut state from the cache. On a miss it decodes
	 * the page again with loadPart, so the same state picks the half. Callers have already checked
	 * that a page is loaded and have set its state.
	 */
	public void changePart(boolean nextpart) {
		final Bitmap bitmap = AppCache.getBitmap("cut" + mPageCutList[mPageIndexLoading - 1], "Cut");
		if (bitmap != null) {
			notifyPageDownloaded(bitmap);
		} else {
			loadImage(mPageUrls[mPageIndexLoading - 1], true);
		}
	}


	/**
	 * Turns one page from the page last shown. It acts when the requested page matches the
	 * last-read one, or when the requested page lies strictly inside the chapter.
	 */
	private void changePage(boolean nextpage) {
		if (mChapter.pageIndexMax == 0) return;

		// When the two indexes differ, the turn counts from mPageIndexLoading. That index is
		// copied into pageIndexLastRead, and the title shows the target page.
		if (mPageIndexLoading == mChapter.pageIndexLastRead || (mPageIndexLoading > 1 && mPageIndexLoading < mChapter.pageIndexMax)) {
			int pageIndexGoto = mChapter.pageIndexLastRead + (nextpage ? 1 : -1);

			if (mPageIndexLoading != mChapter.pageIndexLastRead) {
				mChapter.pageIndexLastRead = mPageIndexLoading;
				pageIndexGoto = mChapter.pageIndexLastRead + (nextpage ? 1 : -1);
				mtvTitle.setText(String.format(getString(R.string.ui_goto_pages_format), pageIndexGoto, mChapter.pageIndexMax));
				hideStatusBar();
				showTitleBar(false);
			}

			// Example: on page 1, a backward turn gives 0. The first-page popup shows, along with
			// the bar and menu, and nothing loads. On page 5 of 20, a forward turn gives 6.
			if (pageIndexGoto < 1) {
				AppUtils.popupMessage(ActivityLixianChapter.this, "这已经是第一页了");
				mZoomControl.startFling(0f, 0f);
				showTitleBar(true);
			} else if (pageIndexGoto > mChapter.pageIndexMax) {
				AppUtils.popupMessage(ActivityLixianChapter.this, "这已经是最后一页了！");
				mZoomControl.startFling(0f, 0f);
				showTitleBar(true);

			} else {
				// The direction is set before changePage(int), so loadImage picks the half and
				// setImage picks the edge for the new page.
				mChangePageMode = nextpage ? ChangePageMode.NEXT : ChangePageMode.PREV;
				mZoomControl.startFling(0f, 0f);
				changePage(pageIndexGoto);
			}
		}
	}

	/**
	 * With no page list it reloads the list from the database. With a list but no page requested,
	 * it opens page 1. Otherwise it decodes the current page again as a fresh open, so the cut
	 * state is reset from mChangePageMode.
	 */
	private void refreshPage() {
		setMessage("");
		if (mPageUrls==null || mPageUrls.length==0){
			loadChapter();
		} else if (mPageIndexLoading == 0) {
			changePage(1);
		} else {
			loadImage(mPageUrls[mPageIndexLoading - 1], false);
		}
	}

	/**
	 * Every decoded page or cached half ends here. It recycles the previous bitmap, shows the new
	 * one, records the page as last read, refreshes the title, turns fling back on and writes
	 * progress.
	 */
	private void notifyPageDownloaded(Bitmap bitmap) {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (bitmap != null) {
			try {
				mBitmap = bitmap;
			} catch (OutOfMemoryError e) {
				AppUtils.logE(this, "Out of Memory: " + e.getMessage());
				AppUtils.popupMessage(App.CONTEXT, R.string.popup_out_of_memory);
				setMessage(getString(R.string.ui_error_out_of_memory));
				mDead = true;

				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}

				setImage(mBitmap);
				mvgTitleBar.setVisibility(View.VISIBLE);
				mPageView.setOnTouchListener(null);
				return;
			}
			if (mBitmap == null) {
				AppUtils.logE(this, "Invalid bitmap.");
				setMessage(getString(R.string.ui_error_invalid_image));
				showTitleBar(true);
			}

		} else {
			// A null bitmap leaves the view empty and shows the page-error message with the page
			// number. The page still counts as last read below.
			setMessage(String.format(getString(R.string.ui_error_on_page_download), mPageIndexLoading));
		}

		mChapter.pageIndexLastRead = mPageIndexLoading;
		setImage(mBitmap);
		mtvTitle.setText(getCustomTitle());
		showTitleBar(false);
		hideStatusBar();
		mZoomListener.setFlingable(true);

		// Progress is written back only when initialPage managed to insert the chapter.
		if (mChapter.isFavorite) {
			AppUtils.logI(this, "Update Chapter in Favorite.");
			try {
				// A result of 0 from updateChapter is logged as a failed update.
				if (mDB.updateChapter(mChapter)==0){
					AppUtils.logE(this, "Fail to update Chapter in Favorite.");
				}
			} catch (SQLException e) {
				AppUtils.logE(this, e.getMessage());
			}

		}
	}

	/**
	 * Installs a 1x1 ARGB_4444 placeholder as mBitmap, so the first notifyPageDownloaded recycles
	 * it. Alignment goes to the right and top edges, with both pans at 0.
	 */
	private void setupZoomState() {
		if (mBitmap != null) mBitmap.recycle();
		mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
		mPageView.setImage(mBitmap);
		mZoomControl.getZoomState().setAlignX(ZoomState.AlignX.Right);
		mZoomControl.getZoomState().setAlignY(ZoomState.AlignY.Top);
		mZoomControl.getZoomState().setPanX(0f);
		mZoomControl.getZoomState().setPanY(0f);
		mZoomControl.getZoomState().notifyObservers();
	}

	/**
	 * Pans are reset and the default zoom is recomputed for the new image before observers are
	 * notified. A forward turn then aligns right and pans by 0.5, and a backward turn aligns left
	 * and pans by -0.5. A zero-velocity fling follows in every case.
	 */
	private void setImage(Bitmap bitmap) {
    	if (bitmap!=null) setMessage("");

		mZoomControl.stopFling();
		mZoomControl.getZoomState().setPanX(0f);
		mZoomControl.getZoomState().setPanY(0f);

		mPageView.setImage(bitmap);
		mZoomControl.getZoomState().setDefaultZoom(computeDefaultZoom(mZoomMode, mPageView));
		mZoomControl.getZoomState().notifyObservers();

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

	/**
	 * Returns 1 unless the aspect quotient is a number, the view has a size and it holds a
	 * non-empty bitmap. FIT_WIDTH_OR_HEIGHT takes aq or 1/aq, whichever is at least 1, so aq 0.8
	 * gives 1.25. FIT_WIDTH takes 1/aq below 1 and 1 otherwise, and FIT_HEIGHT takes aq above 1
	 * and 1 otherwise.
	 */
	private float computeDefaultZoom(ZoomMode mode, ImageZoomView view) {
		float zoom = 1f;
		final Bitmap bitmap = view.getImage();

		if (view.getAspectQuotient() != null && !Float.isNaN(view.getAspectQuotient().get())) {
			if (view != null && view.getWidth() != 0 && view.getHeight() != 0) {
				if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
					if (mode == ZoomMode.FIT_SCREEN) {
						zoom = 1f;
					} else {
						final float aq = view.getAspectQuotient().get();
						if (mode == ZoomMode.FIT_WIDTH_OR_HEIGHT) {
							zoom = aq > 1f ? aq : 1f / aq;
						} else if (mode == ZoomMode.FIT_WIDTH || mode == ZoomMode.FIT_WIDTH_AUTO_SPLIT) {
							zoom = aq < 1f ? 1f / aq : 1f;

							// wide images much larger than the view are zoomed further
							// so that only one half is shown
							if (mode == ZoomMode.FIT_WIDTH_AUTO_SPLIT && bitmap.getWidth() * 1f / view.getWidth() > App.WIDTH_AUTO_SPLIT_THRESHOLD && bitmap.getWidth() > bitmap.getHeight()) {

								// With margin m the factor is (2 + m) / (1 + m). For a margin of
								// 0.1 that is 2.1 / 1.1, about 1.91.
								zoom *= (2f + App.WIDTH_AUTO_SPLIT_MARGIN) / (1f + App.WIDTH_AUTO_SPLIT_MARGIN);
							}
						} else if (mode == ZoomMode.FIT_HEIGHT) {
							zoom = aq > 1f ? aq : 1f;
						}
					}
				}
			}
		}
		return zoom;
	}

	/**
	 * Restarts the auto-hide timer on each call, so the bar hides App.TIME_AUTO_HIDE after the
	 * last show. showMenu also reveals the menu bar, which hideTitleBar and the runnable hide
	 * again.
	 */
	private void showTitleBar(boolean showMenu) {
		mHideTitleBarHandler.removeCallbacks(mHideTitleBarRunnable);
		mHideTitleBarHandler.postDelayed(mHideTitleBarRunnable, App.TIME_AUTO_HIDE);
		mvgTitleBar.setVisibility(View.VISIBLE);
		if (showMenu) mvgMenuBar.setVisibility(View.VISIBLE);
		mtvTitle.requestFocus();
	}

	private void hideTitleBar() {
		mHideTitleBarHandler.removeCallbacks(mHideTitleBarRunnable);
		mvgMenuBar.setVisibility(View.GONE);
		mvgTitleBar.setVisibility(View.GONE);
	}

	private void hideStatusBar() {
		mvgStatusBar.setVisibility(View.GONE);
	}


	/**
	 * Tag of this screen's request-queue entries; changePage(int) cancels all of them before each
	 * page decode.
	 */
	private static final String TAG = "ActivityLixianChapter";

	/**
	 * Returns the largest power of two not above the smaller of the two ratios, and at least 1.
	 * Using the smaller ratio keeps both decoded sides at or above the target. Example: 4000x3000
	 * against 1296x2304 gives ratios 3.09 and 1.30, so n stays 1, because halving would drop the
	 * height below its target.
	 */
	static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
		final double wr = (double) actualWidth / desiredWidth;
		final double hr = (double) actualHeight / desiredHeight;
		final double ratio = Math.min(wr, hr);
		float n = 1.0f;
		while ((n * 2) <= ratio) {
			n *= 2;
		}

		return (int) n;
	}

}
