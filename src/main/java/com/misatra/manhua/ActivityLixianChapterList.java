/*
 * Shows the offline ("Lixian") chapters of one manga, passed in through IntentHandler, as an
 * expandable list whose rows show reading progress and download status. Chapters and reading
 * records come from the shared App.DATABASE, and ChapterListAdapter re-queries the chapter list on
 * every notifyDataSetChanged, so that call is the refresh path used by the timer, the row buttons
 * and the lifecycle callbacks. A TimerThread posts one message per second to the main-thread
 * handler, which refreshes on every fifth, and it runs from onCreate or onStart until onStop
 * clears its flag. While started, the activity is bound to CoreService so that a pause or resume
 * click can call startDownloadTask. A horizontal swipe on a row reveals its panel of pause and
 * delete buttons, and a tap opens the chapter reader.
 */
package com.misatra.manhua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misatra.data.Chapter;
import com.misatra.data.ChapterList;
import com.misatra.data.Manga;
import com.misatra.utils.AppSQLite;
import com.misatra.utils.AppUtils;
import com.misatra.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class ActivityLixianChapterList extends Activity implements View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener {
	protected static final int DIALOG_LOADING_ID = 0;
	protected static final int DIALOG_DOWNLOAD_ID = 1;
	protected static final int DIALOG_PROCESS_ID = 2;
	protected static final int DIALOG_CLOSE_ID = -2;

	protected static final String BUNDLE_KEY_IS_PROCESSED = "BUNDLE_KEY_IS_PROCESSED";
	private static final String BUNDLE_KEY_CHAPTER_LIST = "BUNDLE_KEY_CHAPTER_LIST";

	protected boolean mShowProcessDialog = true;
	protected boolean mProcessed = false;
	protected BaseExpandableListAdapter mListAdapter;

	private Manga mManga;

	/**
	 * Reading records keyed by chapterId, loaded once in onCreate; it stays null if that query
	 * throws, and then every row shows the never-read text.
	 */
	private HashMap<String, Chapter> mFavoriteChapterList;
	
	private AppSQLite mDB;
	private ChapterList mChapterList; // 永远保存最新的章节列表的引用
	private CoreService coreService;

	/**
	 * Runs on the main thread, so the adapter can be touched here; msg.what is the sending
	 * thread's tick count starting at 1, so the list reloads at ticks 5, 10, 15 and so on.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what % 5 == 0) // 设计为5秒
			{
				mListAdapter.notifyDataSetChanged();
			}

			return false;
		}
	});

	private boolean mExit = false;
	private volatile boolean mIsRunningTimerThread = false; // 判断刷新线程是否在运行
	private volatile int mTimerThreadCount = 0;
	private int mChapterGroup = 0;
	private ArrayList<Integer> mChapterGroupIndex = new ArrayList<Integer>();
	private HashMap<Integer, ArrayList> mChapterListIndex = new HashMap<Integer, ArrayList>();

	/**
	 * x and y hold where the current gesture went down; ux and uy hold the latest position,
	 * compared against x and y to tell a tap from a swipe.
	 */
	private float x, y, ux, uy;
	/**
	 * The action panel revealed most recently, so the next ACTION_DOWN can hide it and only one
	 * panel stays open.
	 */
	private LinearLayout curView;
	
	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		// 当与service连接成功是被调用
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 将得到的IBinder强转为CoreService中自定义的CoreBinder
			coreService = ((CoreService.CoreBinder) service).getService();
			coreService.initService();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logV(this, "onCreate()");

		// Defaults to false when there is no saved state or the key is absent.
		mProcessed = getProcessed(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Without a manga nothing below can run, so the activity closes before touching the
		// database or the layout.
		mManga = IntentHandler.getManga(this);
		if (mManga == null) {
			finish();
			return;
		}

		// The database may have been closed elsewhere, so it is reopened before the first query.
		mDB = App.DATABASE;
		if (!mDB.isOpen()) {
			mDB = App.DATABASE.open();
		}

		try {
			// 取出所有已收藏的章节信息，放入HashMap容器里，提升检索速度
			mFavoriteChapterList = mDB.getChaptersByMangaId(mManga.mangaId);
		} catch (SQLException e) {
			AppUtils.logE(this, e.getMessage());
		}
		// The loaded list is also attached to the manga object.
		getChapterList();
		mManga.chapterList = mChapterList;

		// Must precede expandGroup and anything else that uses mListAdapter or the list view,
		// since setupListView sets the content view and assigns the adapter.
		setupListView(new ChapterListAdapter());

		((ExpandableListView) findViewById(R.id.mlvChapterList)).expandGroup(0); // 默认打开
		
		// 开启检查计数定时线程
		if (!mIsRunningTimerThread) {
			// The flag is set before the thread starts, so onStart, which runs right after
			// onCreate, sees it set and does not start a second thread.
			mIsRunningTimerThread = true;
			new Thread(new TimerThread()).start();
		}
	}

	@Override
	protected void onStart() {
		// 开启检查计数定时线程
		if (!mIsRunningTimerThread) {
			mIsRunningTimerThread = true;
			new Thread(new TimerThread()).start();
		}
		
		// The intent names the service by action and package; the connection only fills
		// coreService later, in onServiceConnected.
		Intent intent = new Intent("com.misatra.manhua.CoreService").setPackage("com.misatra.manhua");
		if (bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			AppUtils.logV(this, "bindService()");
		}
		
		super.onStart();
		AppUtils.logV(this, "onStart()");

	}
	
	public class TimerThread implements Runnable {
		/**
		 * Each new thread takes the next number, so a thread created before it sees a mismatch on
		 * its next check and ends.
		 */
		private final int mNumber = ++mTimerThreadCount;

		public void run() {
			int timeCount = 0;
			// The loop runs until onStop clears the flag, or until onStart has started a newer
			// thread. Both are checked only once per second, so the thread can outlive onStop by up
			// to one tick.
			while (mIsRunningTimerThread && mNumber == mTimerThreadCount) {
				try {
					Thread.sleep(1000L);
					Message message = new Message();
					timeCount++;
					message.what = timeCount;
					handler.sendMessage(message); // 每次到了时间，都向主线程发送一条消息
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Only the newest thread clears the flag, so an older thread ending late cannot clear
			// the flag a newer thread depends on.
			if (mNumber == mTimerThreadCount) mIsRunningTimerThread = false;
		}
	}

	/**
	 * All data comes from mChapterList; the overridden notifyDataSetChanged replaces that list
	 * with a fresh database read before the list view redraws.
	 */
	private final class ChapterListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;

		public ChapterListAdapter() {
			mInflater = LayoutInflater.from(ActivityLixianChapterList.this);
		}

		public int getGroupCount() {
			return mChapterList.size();
		}

		public Object getGroup(int groupPosition) {
			return mChapterList.getGroup(groupPosition);
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return mChapterList.getChildrenCount(groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return mChapterList.getAt(groupPosition, childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return true;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			View view = mInflater.inflate(R.layout.list_item_group, null);

			ImageView ivExpanded = (ImageView) view.findViewById(R.id.mivExpanded);

			// The list's own indicator is turned off in setupListView, so this icon is the only
			// expanded or collapsed marker.
			if (!isExpanded) {
				ivExpanded.setImageResource(R.drawable.skin_indicator_unexpanded);
			} else {
				ivExpanded.setImageResource(R.drawable.skin_indicator_expanded);
			}

			// 获取控件，填入数据
			TextView tvDisplayname = (TextView) view.findViewById(R.id.mtvDisplayname);
			String header = getGroup(groupPosition).toString();
			tvDisplayname.setText(header);

			TextView tvNum = (TextView) view.findViewById(R.id.mtvNum);
			tvNum.setText("(" + getChildrenCount(groupPosition) + ")");

			return view;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Get the data item for this position
			final Chapter chapter = (Chapter) getChild(groupPosition, childPosition);

			// Recycled rows keep their ViewHolder in the view tag, so the findViewById lookups and
			// listener wiring happen only when a row is first inflated.
			ViewHolder holder;
			// If convertView passed in is null, that means there is no existing view and we need to
			// inflate from scratch.
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflate view, let convertView point to it, and look up sub views by id.
				convertView = mInflater.inflate(R.layout.list_item_lixian, null);
				holder.mtvDisplayname = (TextView) convertView.findViewById(R.id.mtvDisplayname);
				holder.mtvLastRead = (TextView) convertView.findViewById(R.id.mtvLastRead);
				holder.mvgMore = (LinearLayout) convertView.findViewById(R.id.mvgMore);

				holder.mtvDownload = (TextView) convertView.findViewById(R.id.mtvDownload);
				holder.mbtnPause = (Button) convertView.findViewById(R.id.mbtnPause);
				// Both buttons share the activity's onClick, which tells them apart by view id and
				// gets the chapter from the button tag set below.
				holder.mbtnPause.setOnClickListener(ActivityLixianChapterList.this);
				holder.mbtnDelete = (Button) convertView.findViewById(R.id.mbtnDelete);
				holder.mbtnDelete.setOnClickListener(ActivityLixianChapterList.this);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Populate the data into the template view using the data object
			if (chapter.isPause) {
				holder.mbtnPause.setText(R.string.start);
			} else {
				holder.mbtnPause.setText(R.string.pause);
			}

			if (mFavoriteChapterList != null && mFavoriteChapterList.containsKey(chapter.chapterId)) // 判断是否有索引
			{
				Chapter chapterFav = mFavoriteChapterList.get(chapter.chapterId); // 取出对应的观看记录

				holder.mtvLastRead.setText(getString(R.string.read_to) + chapterFav.pageIndexLastRead + "/" + chapterFav.pageIndexMax);
			} else {
				holder.mtvLastRead.setText(getString(R.string.never_read));
			}

			// A zero page count means the download has not started; otherwise, with pageIndexMax
			// 10, pageDownload 10 shows complete, and pageDownload 3 shows progress 3/10 unless
			// the chapter is paused.
			if (chapter.pageIndexMax == 0) {
				holder.mtvDownload.setText("尚未开始下载");
				holder.mtvDownload.setTextColor(getResources().getColor(R.color.Gray));
			} else if (chapter.pageDownload >= chapter.pageIndexMax) {
				holder.mtvDownload.setText("下载完成");
				holder.mtvDownload.setTextColor(getResources().getColor(R.color.highlight));
			} else {
				holder.mtvDownload.setTextColor(getResources().getColor(R.color.Gray));
				if (chapter.isPause) {
					holder.mtvDownload.setText("已暂停下载");
				} else {
					holder.mtvDownload.setText("下载进度" + chapter.pageDownload + "/" + chapter.pageIndexMax);
				}
			}

			holder.mtvDisplayname.setText(chapter.displayname);
			// The tags are rewritten on every bind because recycled views move between chapters;
			// onClick and onTouch read the chapter back from them.
			holder.mbtnPause.setTag(chapter);
			holder.mbtnDelete.setTag(chapter);
			holder.mvgMore.setTag(chapter);

			// onTouch gets this row's ViewHolder from the row's tag, set when the row was
			// inflated.
			convertView.setOnTouchListener(ActivityLixianChapterList.this);

			// Return the completed view to render on screen
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public void notifyDataSetChanged() {
			try {
				// If the query throws, the previous list is kept and the redraw still happens.
				mChapterList = mDB.getChapterList(mManga);
			} catch (SQLException e) {
				AppUtils.logE(this, e.getMessage());
			}

			super.notifyDataSetChanged();
		}
	}

	final class ViewHolder {
		public TextView mtvDisplayname, mtvLastRead, mtvDownload;
		public LinearLayout mvgMore;
		public Button mbtnPause;
		public Button mbtnDelete;
	}

	/**
	 * Row gesture handling: a movement of more than 20 px in x reveals the row's panel, and an up
	 * event within 5 px of the down point in both axes counts as a tap.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		ViewHolder holder = (ViewHolder) v.getTag();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = event.getX();
			y = event.getY();
			// Any open panel is hidden as a new gesture starts, and returning true makes the row
			// receive the following move and up events.
			if (curView != null && curView.getVisibility() == View.VISIBLE) {
				curView.setVisibility(View.GONE);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			ux = event.getX();
			uy = event.getY();

			// Example: down at x 100 and move to x 125 gives 25, which exceeds 20 and reveals the
			// panel.
			if (Math.abs(x - ux) > 20) {
				holder.mvgMore.setVisibility(View.VISIBLE);
				curView = holder.mvgMore;
			}

			return true;
		case MotionEvent.ACTION_UP:
			ux = event.getX();
			uy = event.getY();

			if (holder.mvgMore != null) {
				// Example: down at (100, 40) and up at (103, 42) differ by 3 and 2, both under 5,
				// so the chapter reader opens for the chapter tagged on the panel.
				if (Math.abs(y - uy) < 5 && Math.abs(x - ux) < 5) {
					Chapter chapter = (Chapter) holder.mvgMore.getTag();

					// 读取章节
					ActivityLixianChapter.IntentHandler.startActivityLixianChapter(ActivityLixianChapterList.this, mManga, chapter);
				} else if (Math.abs(x - ux) > 20) {
					holder.mvgMore.setVisibility(View.VISIBLE);
					curView = holder.mvgMore;
					return true;
				}
			}

			// Gestures that are neither a tap nor a swipe fall through and return false.
			break;
		}

		return false;
	}

	public void onClick(View v) {
		// The clicked button's parent becomes curView, so the next ACTION_DOWN in onTouch hides it
		// if it is visible.
		curView = (LinearLayout) v.getParent();
		
		if (v instanceof Button) {
			Button btn = (Button) v;

			if (v.getId() == R.id.mbtnDelete) {
				final Chapter chapter = (Chapter) btn.getTag();

				// Only the positive button deletes; the negative button reuses this listener and
				// so does nothing beyond closing the dialog.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							delLixianChapter(chapter);
							break;
						}
					}
				};
				new AlertDialog.Builder(this).setMessage("确定要删除离线漫画章节？（会同时删除已下载文件）").setCancelable(true).setPositiveButton(R.string.dialog_ok, listener)
						.setNegativeButton(R.string.dialog_cancel, listener).show();

			} else if (v.getId() == R.id.mbtnPause) {
				final Chapter chapter = (Chapter) btn.getTag();

				// The old state is captured before the toggle: a paused chapter resumes, its
				// button then reads pause, and the message reports that it joined the download
				// queue.
				boolean isPause = chapter.isPause;
				if (modifyDownloadStatus(chapter, !isPause)) {
					chapter.isPause = !isPause;
					btn.setText(isPause ? R.string.pause : R.string.start);

					mListAdapter.notifyDataSetChanged();

					AppUtils.popupMessage(this, isPause ? "章节已经添加到下载队列！" : "已经暂停下载！");
				} else {
					AppUtils.popupMessage(this, "遇到未知错误");
				}
			}
		}
	}

	protected void onRestart() {
		super.onRestart();
		AppUtils.logV(this, "onRestart()");

		// After onStop the database may have been closed, so it is reopened before the reload
		// below queries it.
		if (!mDB.isOpen()) {
			mDB = App.DATABASE.open();
		}

		mListAdapter.notifyDataSetChanged();
	}

	protected void onResume() {
		System.gc();
		super.onResume();
		AppUtils.logV(this, "onResume()");
	}

	protected void onPause() {
		super.onPause();
		AppUtils.logV(this, "onPause()");
	}

	protected void onStop() {
		// The timer thread checks this flag once per second, so it ends within one tick.
		mIsRunningTimerThread = false;

		unbindService(conn); // 释放对service的调用
		
		super.onStop();
		AppUtils.logV(this, "onStop()");
	}

	protected void onDestroy() {
		System.gc();
		mExit = true;
		super.onDestroy();
		AppUtils.logV(this, "onDestroy()");

		// 主动解除监听
		// A screen closed in onCreate for want of its manga has no list.
		ExpandableListView list = (ExpandableListView) findViewById(R.id.mlvChapterList);
		if (list == null) return;
		list.setOnScrollListener(null);
		list.setOnFocusChangeListener(null);
		list.setOnTouchListener(null);
		list.setOnChildClickListener(null);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppUtils.logV(this, "onSaveInstanceState()");

		// The chapter list is saved as a Serializable, and the flag is read back by getProcessed
		// in onCreate.
		outState.putBoolean(BUNDLE_KEY_IS_PROCESSED, mProcessed);
		outState.putSerializable(BUNDLE_KEY_CHAPTER_LIST, mChapterList);
	}

	protected boolean getProcessed(Bundle savedInstanceState) {
		boolean processed = false;

		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_IS_PROCESSED)) {
			processed = savedInstanceState.getBoolean(BUNDLE_KEY_IS_PROCESSED);
		}

		return processed;
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		AppUtils.logV(this, "onRestoreInstanceState()");

		mChapterList = (ChapterList) savedInstanceState.getSerializable(BUNDLE_KEY_CHAPTER_LIST);

		mListAdapter.notifyDataSetChanged();
	}

	public void onFocusChange(View v, boolean hasFocus) {

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public boolean isCompleteDownload(Chapter chapter) {

		return false;
	}

	protected void setNoItemsMessage(String msg) {
		final TextView mtvNoItem = (TextView) findViewById(R.id.mtvNoItems);
		mtvNoItem.setText(msg);
	}

	protected void setNoItemsMessage(int resId) {
		setNoItemsMessage(getString(resId));
	}

	protected void setupListView(BaseExpandableListAdapter adapter) {
		// Replaces the whole content view, so any views looked up before this call are not the
		// ones shown.
		setContentView(R.layout.activity_lixian_chapter_list);

		mListAdapter = adapter;

		ExpandableListView listView = (ExpandableListView) findViewById(R.id.mlvChapterList);
		// Removes the list's built-in group indicator, since getGroupView draws mivExpanded
		// itself.
		listView.setGroupIndicator(null);

		listView.setAdapter(mListAdapter);

		// The empty view appears when the adapter reports no groups, for example when
		// getChapterList fell back to an empty list.
		listView.setEmptyView(findViewById(R.id.mvgEmpty));

		ImageView ivFanhui = (ImageView) findViewById(R.id.mivFanhui);
		ivFanhui.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * If the query throws, mChapterList is left an empty list, so the screen shows its empty view.
	 * The method returns true in every case.
	 */
	private boolean getChapterList() {
		mChapterList = new ChapterList(mManga);

		AppUtils.logI(this, "getChapterList()");

		try {
			mChapterList = mDB.getChapterList(mManga);
		} catch (SQLException e) {
			AppUtils.logE(this, e.getMessage());

			mChapterList = new ChapterList(mManga);
			AppUtils.logI(this, "getChapterList null");
		}

		return true;
	}

	private void delLixianChapter(Chapter chapter) {
		AppUtils.logI(this, "Remove from Lixian.");

		try {
			// On SQLException the method returns before updating counts or deleting files, so the
			// database row and the files are left in place.
			int deleted = mDB.deleteLixianChapter(chapter);

			if (deleted == 0) {
				AppUtils.logE(this, "Remove none.");
			} else {
				AppUtils.logW(this, "Remove " + deleted / 1000 + " chapters.");
			}
		} catch (SQLException e) {
			AppUtils.logE(this, e.getMessage());
			AppUtils.popupMessage(this, "遇到未知错误");
			return;
		}

		// Runs whenever the delete did not throw, including when no row was removed.
		mDB.updateLixianMangaCount(mManga);

		// Example: mangaId 12 and chapterId 345 give the folder <data save path>/comic/12/345,
		// which holds that chapter's downloaded files.
		String path = App.getDataSavePath() + "/comic/" + mManga.mangaId + "/" + chapter.chapterId;
		FileUtils.DeleteFolder(path);
		
		AppUtils.popupMessage(this, "成功删除指定章节");
		
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * coreService is only set once the binding from onStart has connected. A click before that
	 * only stores the status, and the service's timer starts the download later.
	 */
	private boolean modifyDownloadStatus(Chapter chapter, boolean isPause) {
		mDB.updateLixianChapterDownloadStatus(chapter, isPause);
		if (coreService != null) coreService.startDownloadTask();
		
		return true;
	}

	public static final class IntentHandler {
		private static final String BUNDLE_KEY_MANGA_DATA = "BUNDLE_KEY_MANGA_DATA";

		private static Intent getIntent(Context context, Manga manga) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(BUNDLE_KEY_MANGA_DATA, manga);

			// The manga travels as a Serializable extra under BUNDLE_KEY_MANGA_DATA, which
			// getManga reads back in onCreate.
			Intent i = new Intent(context, ActivityLixianChapterList.class);
			i.putExtras(bundle);
			return i;
		}

		protected static Manga getManga(ActivityLixianChapterList activity) {
			// onCreate finishes the activity when this returns null.
			return (Manga) activity.getIntent().getExtras().getSerializable(BUNDLE_KEY_MANGA_DATA);
		}

		public static void startActivityLixianChapterList(Context context, Manga manga) {
			context.startActivity(getIntent(context, manga));
		}
	}

}
