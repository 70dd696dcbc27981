/*
 * Shows one manga's details and its chapters in an expandable list, fetching the chapter data as
 * JSON through the shared Volley queue and merging it with local database state. onCreate reads
 * the Manga from the launching Intent and fills its favorite and recent flags from the database
 * through initManga. It then builds the list in setupListView and calls loadManhua unless an
 * earlier instance already finished a load. The response handler replaces mChapterList, queries
 * downloaded chapters, fills the header through setManhuaData and refreshes the adapter, whose
 * notifyDataSetChanged rereads reading progress. mProcessed records a finished load and is saved
 * across recreation; it decides whether onCreate and onRestart request again or the saved data is
 * redrawn.
 */
package com.misatra.manhua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.misatra.data.Chapter;
import com.misatra.data.ChapterList;
import com.misatra.data.Genre;
import com.misatra.data.Manga;
import com.misatra.utils.AppSQLite;
import com.misatra.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself in setupListView as the list's focus, touch and child-click listener; the focus
 * and touch handlers do nothing, and onTouch returns false so it never consumes events.
 */
public final class ActivityManga extends Activity implements OnFocusChangeListener, OnTouchListener, OnChildClickListener {
	/**
	 * Saved-state key for mProcessed, read back by getProcessed before onCreate decides whether to
	 * request chapters.
	 */
	protected final static String BUNDLE_KEY_IS_PROCESSED = "BUNDLE_KEY_IS_PROCESSED";
	protected final static int DIALOG_DOWNLOAD_ID = 1;
	protected final static int DIALOG_PROCESS_ID = 2;
	protected final static String TAG = "ActivityManga";
	// Chapters posted within the last week (in seconds) are shown as new
	protected final static long NEW_CHAPTER_SINCE = System.currentTimeMillis() / 1000 - (7 * 24 * 60 * 60);
	
	private final static String BUNDLE_KEY_CHAPTER_LIST = "BUNDLE_KEY_CHAPTER_LIST";
	
	/**
	 * Becomes true once a JSON response has been turned into mChapterList; a request error resets
	 * it to false so onRestart tries again.
	 */
	protected boolean mProcessed = false;
	
	private Manga mManga;
	/**
	 * Replaced wholesale by each response, error or restored state; the adapter reads this field
	 * on every call, so a new list shows after notifyDataSetChanged.
	 */
	private ChapterList mChapterList = new ChapterList(mManga);
	protected BaseExpandableListAdapter mListAdapter;
	
	/**
	 * Chapters with saved reading progress, keyed by chapterId; stays null unless the manga is a
	 * favorite or was read.
	 */
	private HashMap<String, Chapter> mFavoriteChapterList;
	/**
	 * Locally downloaded chapters keyed by chapterId; null before a load or restore finishes, or
	 * after a failed query, and then no row gets download colors from it.
	 */
	private HashMap<String, Chapter> mDownloadedChapterList;
	
	private AppSQLite mDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.logV(this, "onCreate()");
		
		// Read first so the load decision at the end of onCreate knows whether a restored instance
		// already holds chapter data.
		mProcessed = getProcessed(savedInstanceState);
		
		// Has to come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mManga = IntentHandler.getManga(this);
		// Without a manga in the Intent nothing can be shown, so the activity closes before any
		// layout is set.
		if (mManga == null) {
			finish();
			return;
		}
		
		// Each database use in this class first checks isOpen and, if closed, replaces the field
		// with what App.DATABASE.open returns.
		mDB = App.DATABASE;
		if (!mDB.isOpen())
			mDB = App.DATABASE.open();
		
		// Must run before setManhuaData and the first adapter draw, since it sets isFavorite,
		// isRead and the last-read chapter that both display.
		initManga();
		
		setContentView(R.layout.activity_manhua);
		setCustomTitle(mManga.displayname);
		
		// Installs the adapter while mChapterList is still empty, so the list shows only its
		// header until a response or restored state arrives.
		setupListView(new ChapterListAdapter());
		
		if (!mProcessed) {
			loadManhua();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AppUtils.logV(this, "onStart()");
		
		// Global flag that is true while this screen is visible and is cleared again in onStop.
		App.IS_VIEWING = true;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		AppUtils.logV(this, "onRestart()");
		
		if (!mDB.isOpen())
			mDB = App.DATABASE.open();
		
		// A load that onSaveInstanceState cancelled on the way out starts again.
		if (!mProcessed)
			loadManhua();
		
		// Goes through the adapter's override, which rereads progress from the database, so pages
		// read in a chapter screen show on return.
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		System.gc();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppUtils.logV(this, "onStop()");
		
		App.IS_VIEWING = false;
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
		AppUtils.logV(this, "onDestroy()");
		
		// Drops any pending chapter request tagged with TAG so its listener does not run against a
		// destroyed activity's views.
		App.getRequestQueue().cancelAll(TAG);
		
		ExpandableListView list = (ExpandableListView) findViewById(R.id.mlvChapterList);
		// There is no list when onCreate finished without a manga, before setting a layout.
		if (list == null)
			return;
		// Clears the listeners that point back at this activity.
		list.setOnScrollListener(null);
		list.setOnFocusChangeListener(null);
		list.setOnTouchListener(null);
		list.setOnItemClickListener(null);
		list.setOnItemLongClickListener(null);
		list.setOnChildClickListener(null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppUtils.logV(this, "onSaveInstanceState()");
		
		// A load still in flight is cancelled here, so mProcessed is saved as false and a
		// restarted or recreated instance requests again.
		App.getRequestQueue().cancelAll(TAG);
		
		outState.putBoolean(BUNDLE_KEY_IS_PROCESSED, mProcessed);
		// The chapter list and favorite progress are serialized so a recreated instance can redraw
		// without a network request.
		outState.putSerializable(BUNDLE_KEY_CHAPTER_LIST, mChapterList);
		outState.putSerializable("mFavoriteChapterList", mFavoriteChapterList);
	}

	/**
	 * Returns false for a fresh start or for a bundle without the key, which makes onCreate
	 * request the chapters.
	 */
	protected boolean getProcessed(Bundle savedInstanceState) {
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(BUNDLE_KEY_IS_PROCESSED)) {
			return savedInstanceState.getBoolean(BUNDLE_KEY_IS_PROCESSED);
		} else {
			return false;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		AppUtils.logV(this, "onRestoreInstanceState()");
		
		// Runs after onCreate, which has already used mProcessed from this same bundle to decide
		// whether to load.
		mChapterList = (ChapterList) savedInstanceState.getSerializable(BUNDLE_KEY_CHAPTER_LIST);
		mFavoriteChapterList = (HashMap<String, Chapter>) savedInstanceState.getSerializable("mFavoriteChapterList");
		// A restored list skips loadManhua, so what its answer set is set here from the manga
		// saved with the list.
		if (mProcessed) {
			mManga = mChapterList.manga;
			NetworkImageView nivCover = (NetworkImageView) findViewById(R.id.mnivCover);
			nivCover.setDefaultImageResId(R.drawable.url_image_loading);
			nivCover.setErrorImageResId(R.drawable.url_image_failed);
			nivCover.setImageUrl(mManga.cover, App.getImageLoader());
			try {
				// Downloaded state is not saved with the instance, so it is queried again; on
				// failure the field keeps its earlier value, null in a new instance.
				mDownloadedChapterList = mDB.getChapterList(mManga, 0);
			} catch (SQLException e) {
				AppUtils.logE(this, e.getMessage());
			}
			// Hides the loading overlays that the response handler of loadManhua would otherwise
			// hide.
			findViewById(R.id.mvgLoading).setVisibility(View.GONE);
			findViewById(R.id.mbgLoading).setVisibility(View.GONE);
			setManhuaData();
		}
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		return false;
	}

	// Menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Positions are resolved against the current mChapterList. A chapter with isDownload 2,
		// which getChildView sets for a fully downloaded chapter, opens in the offline reader; any
		// other value opens the online reader.
		Chapter chapter = mChapterList.getAt(groupPosition, childPosition);
		if (chapter.isDownload == 2)
			ActivityLixianChapter.IntentHandler.startActivityLixianChapter(this, mManga, chapter);
		else
			ActivityChapter.IntentHandler.startActivityChapter(this, mManga, chapter);
		
		return false;
	}
	
	/**
	 * Falls back to the app name when the manga's display name is null or empty.
	 */
	protected void setCustomTitle(String string) {
		String str = this.getString(R.string.app_name);
		if (!TextUtils.isEmpty(string))
			str = string;
		this.setTitle(str);
	}

	/**
	 * The message appears as a popup rather than in the list's empty view.
	 */
	protected void setNoItemsMessage(String msg) {
		AppUtils.popupMessage(this, msg);
	}

	protected void setNoItemsMessage(int resId) {
		setNoItemsMessage(getString(resId));
	}
	
	/**
	 * Fills the header from mManga and wires its click handlers; it needs the inflated list
	 * header, so it runs only after a response or a restore.
	 */
	protected void setManhuaData() {
		
		TextView tvAppTitle = (TextView) findViewById(R.id.mtvAppTitle);
		tvAppTitle.setText(mManga.displayname);
		
		TextView tvAuthor = (TextView) findViewById(R.id.mtvAuthor);
		tvAuthor.setText(String.format(getString(R.string.ui_author), mManga.author));
		
		TextView tvCompleted = (TextView) findViewById(R.id.mtvCompleted);
		tvCompleted.setText(mManga.isCompleted ? getString(R.string.ui_completed) : getString(R.string.ui_uncompleted));
		
		TextView tvClick = (TextView) findViewById(R.id.mtvClick);
		tvClick.setText(String.format(getString(R.string.ui_click), mManga.click));
		
		TextView tvLastPost = (TextView) findViewById(R.id.mtvLastPost);
		tvLastPost.setText(String.format(getString(R.string.ui_last_post), mManga.lastPost));
		
		TextView tvNewChapter = (TextView) findViewById(R.id.mtvNewChapter);
		tvNewChapter.setText(String.format(getString(R.string.ui_new_chapter), mManga.latestChapterDisplayname));
		
		if (mManga.isFavorite && !mManga.isDelete) {
			ImageView ivStow = (ImageView) findViewById(R.id.mivStow);
			ivStow.setImageResource(R.drawable.icon_manhuainfo_collected);
		}
		
		TextView tvDes = (TextView) findViewById(R.id.mtvDes);
		tvDes.setText(mManga.details);
		// The tag holds the expanded state as "0" or "1"; each click toggles between 2 visible
		// lines and 100 and swaps the arrow icon.
		tvDes.setTag("0");
		tvDes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tvDes = (TextView) findViewById(R.id.mtvDes);
				ImageView tvMore = (ImageView) findViewById(R.id.mivMore);
				
				int isMore = Integer.parseInt(tvDes.getTag().toString());
				if (isMore == 0) {
					tvDes.setMaxLines(100);
					tvDes.setTag("1");
					tvMore.setImageResource(R.drawable.arrow_up_n);
				} else {
					tvDes.setMaxLines(2);
					tvDes.setTag("0");
					tvMore.setImageResource(R.drawable.arrow_down_n);
				}
			}
		});
		
		LinearLayout vgStow = (LinearLayout) findViewById(R.id.mvgStow);
		vgStow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flags change before the database call so the stored row carries them; on failure
				// they are set back so the object matches the unchanged icon.
				if (!mManga.isFavorite) {
					mManga.isDelete = false;
					mManga.isFavorite = true;
					mManga.updatedAt = null;
					mManga.addTime = null;
					if (modifiedFavorite(mManga, true)) {
						AppUtils.popupMessage(ActivityManga.this, "收藏成功！");
						((ImageView) findViewById(R.id.mivStow)).setImageResource(R.drawable.icon_manhuainfo_collected);
					} else {
						mManga.isDelete = true;
						mManga.isFavorite = false;
						AppUtils.popupMessage(ActivityManga.this, "神秘原因导致了添加失败！");
					}
				} else {
					mManga.isDelete = true;
					mManga.isFavorite = false;
					if (modifiedFavorite(mManga, false)) {
						AppUtils.popupMessage(ActivityManga.this, "删除收藏成功！");
						((ImageView) findViewById(R.id.mivStow)).setImageResource(R.drawable.icon_manhuainfo_collect);
					} else {
						mManga.isDelete = false;
						mManga.isFavorite = true;
						AppUtils.popupMessage(ActivityManga.this, "神秘原因导致了删除失败！");
					}
				}

			}
		});
		
		// The label prefers the last-read chapter's name over the generic continue-reading text.
		if (!TextUtils.isEmpty(mManga.lastReadChapterId)) {
			((TextView) findViewById(R.id.mtvRead)).setText("继续阅读");
			if (!TextUtils.isEmpty(mManga.lastReadChapterDisplayname)) {
				((TextView) findViewById(R.id.mtvRead)).setText("续读:" + mManga.lastReadChapterDisplayname);
			}
		}
		
		TextView tvRead = (TextView) findViewById(R.id.mtvRead);
		tvRead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts from the first chapter of the first group; when a last-read id exists,
				// the chapter is instead looked up by that id in mChapterList.
				Chapter chapter = mChapterList.getAt(0, 0);
				if (!TextUtils.isEmpty(mManga.lastReadChapterId))
					chapter = mChapterList.get(mManga.lastReadChapterId);
					
				ActivityChapter.IntentHandler.startActivityChapter(ActivityManga.this, mManga, chapter);
			}
		});
		
		LinearLayout vgRelated = (LinearLayout) findViewById(R.id.mvgRelated);
		vgRelated.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens a manga list for the author, passing a genre whose path is "Author/"
				// followed by the author name.
				Genre genre = new Genre("Author/" + mManga.author, mManga.author);
				ActivityMangaList.IntentHandler.startActivityMangaList(ActivityManga.this, genre);
			}
		});
		
		LinearLayout vgComment = (LinearLayout) findViewById(R.id.mvgComment);
		vgComment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				try {
					// The display name is URL-encoded as UTF-8 so spaces and non-ASCII titles fit
					// in the query string; every Java platform supports UTF-8.
					bundle.putString("url", App.URL_BASE + "Pinglun?bid=" + mManga.mangaId + "&bookname=" + URLEncoder.encode(mManga.displayname, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				bundle.putString("title", "漫画评论");
				Intent i = new Intent(ActivityManga.this, ActivityWeb.class);
				i.putExtras(bundle);
				ActivityManga.this.startActivity(i);
			}
		});
		
		LinearLayout vgDownload = (LinearLayout) findViewById(R.id.mvgDownload);
		vgDownload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands the whole current chapter list to the download picker.
				ActivityLixianAdd.IntentHandler.startActivityLixianAdd(ActivityManga.this, mManga, mChapterList);
			}
		});
		
		ImageView ivFanhui = (ImageView) findViewById(R.id.mivFanhui);
		ivFanhui.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityManga.this.finish();
			}
		});
	}
	
	/**
	 * The header is added before setAdapter, the order older Android versions require for
	 * addHeaderView.
	 */
	protected void setupListView(BaseExpandableListAdapter adapter) {
		setContentView(R.layout.activity_manhua);
		mListAdapter = adapter;
		
		ExpandableListView list = (ExpandableListView) findViewById(R.id.mlvChapterList);
		View listHeader = LayoutInflater.from(this).inflate(R.layout.list_header_manhua, null);
		list.addHeaderView(listHeader);
		
		list.setGroupIndicator(null);
		list.setAdapter(mListAdapter);
		
		// The empty view shows while the adapter reports no groups.
		list.setEmptyView(findViewById(R.id.mvgEmpty));
		
		list.setOnFocusChangeListener(this);
		list.setOnTouchListener(this);
		list.setOnChildClickListener(this);
	}

	/**
	 * Reads the outer mChapterList, mFavoriteChapterList and mDownloadedChapterList fields live on
	 * each call, so replacing them and calling notifyDataSetChanged is all a refresh needs.
	 */
	private final class ChapterListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(ActivityManga.this);
	
		public ChapterListAdapter() {

		}
	
		@Override
		public int getGroupCount() {
			return mChapterList.size();
		}
	
		@Override
		public Object getGroup(int groupPosition) {
			return mChapterList.getGroup(groupPosition);
		}
	
		@Override
		public long getGroupId(int groupPosition) {
			// Ids are the positions themselves.
			return groupPosition;
		}
	
		@Override
		public int getChildrenCount(int groupPosition) {
			return mChapterList.getChildrenCount(groupPosition);
		}
	
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChapterList.getAt(groupPosition, childPosition);
		}
	
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
	
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// A fresh group row is inflated on every call. It shows the group name, an expanded or
			// collapsed indicator and the child count, e.g. "(12)".
			convertView = mInflater.inflate(R.layout.list_item_group, null);
			ImageView ivExpanded = (ImageView) convertView.findViewById(R.id.mivExpanded);
			if (!isExpanded) {
				ivExpanded.setImageResource(R.drawable.skin_indicator_unexpanded);
			} else {
				ivExpanded.setImageResource(R.drawable.skin_indicator_expanded);
			}
			TextView tvDisplayname = (TextView) convertView.findViewById(R.id.mtvDisplayname);
			tvDisplayname.setText(getGroup(groupPosition).toString());
			
			TextView tvNum = (TextView) convertView.findViewById(R.id.mtvNum);
			tvNum.setText("(" + getChildrenCount(groupPosition) + ")");
			
			return convertView;
		}
	
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			Chapter chapter = (Chapter) getChild(groupPosition, childPosition);
			
			// Saved progress is copied onto the list's own chapter object, so it stays there and
			// goes into the serialized chapter list.
			if (mFavoriteChapterList != null && mFavoriteChapterList.containsKey(chapter.chapterId)) {
				Chapter chapterFav = mFavoriteChapterList.get(chapter.chapterId);
				chapter._id = chapterFav._id;
				chapter.pageIndexMax = chapterFav.pageIndexMax;
				chapter.pageIndexLastRead = chapterFav.pageIndexLastRead;
				chapter.isFavorite = true;
			}
			
			// Reused rows carry their holder in the view tag; only new rows start with the
			// progress group hidden.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_chapter, null);
				holder.tvDisplayname = (TextView) convertView.findViewById(R.id.mtvDisplayname);
				holder.mtvReadTo = (TextView) convertView.findViewById(R.id.mtvReadTo);
				holder.mtvPages = (TextView) convertView.findViewById(R.id.mtvPages);
				holder.mvgReadTo = (LinearLayout) convertView.findViewById(R.id.mvgReadTo);
				holder.mvgReadTo.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A downloaded chapter counts as complete (2) when pageIndexMax is positive and
			// pageDownload has reached it, e.g. 20 of 20; 15 of 20, or a max of 0, gives partial
			// (1).
			if (mDownloadedChapterList != null && mDownloadedChapterList.containsKey(chapter.chapterId)) {
				Chapter lxChapter = mDownloadedChapterList.get(chapter.chapterId);
				if (lxChapter.pageIndexMax > 0 && lxChapter.pageDownload >= lxChapter.pageIndexMax)
					chapter.isDownload = 2;
				else
					chapter.isDownload = 1;
			}
			
			// 0 is white, 1 orange and 2 green; any other value leaves the background a recycled
			// row already had.
			switch (chapter.isDownload) {
			case 0:
				convertView.setBackgroundColor(getResources().getColor(R.color.White));
				break;
			case 1:
				convertView.setBackgroundColor(getResources().getColor(R.color.Orange_alt));
				break;
			case 2:
				convertView.setBackgroundColor(getResources().getColor(R.color.Green_alt));
				break;
			default:
				break;
			}
			
			holder.tvDisplayname.setText(chapter.displayname);
			
			// Progress such as "5/20" shows only for chapters with saved progress, and only when
			// the manga is a favorite or was read; otherwise the row's progress visibility is left
			// as it was.
			if (mManga.isFavorite || mManga.isRead) {
				if (chapter.isFavorite) {
					holder.mtvPages.setText(chapter.pageIndexLastRead + "/" + chapter.pageIndexMax);
					holder.mvgReadTo.setVisibility(View.VISIBLE);
				} else
					holder.mvgReadTo.setVisibility(View.GONE);
			}
			
			// lastpost is compared in seconds with the week-old cutoff, which is fixed once when
			// the class loads rather than per screen.
			if (chapter.lastpost > NEW_CHAPTER_SINCE) {
				holder.tvDisplayname.setTextColor(getResources().getColor(R.color.Red));
			} else {
				holder.tvDisplayname.setTextColor(getResources().getColor(R.color.Black));
			}
	
			return convertView;
		}
	
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Also used from onRestart and onRestoreInstanceState: expands the first group, if there is
		 * one yet, and reloads saved progress before the list redraws.
		 */
		@Override
		public void notifyDataSetChanged() {
			ExpandableListView list = (ExpandableListView) findViewById(R.id.mlvChapterList);
			if (getGroupCount() > 0)
				list.expandGroup(0);

			if (mManga.isFavorite || mManga.isRead) {
				try {
					if (!mDB.isOpen())
						mDB = App.DATABASE.open();
					// Replaces the whole map, so progress saved by a chapter screen is picked up;
					// an SQLException leaves the previous map in place.
					mFavoriteChapterList = mDB.getChaptersByMangaId(mManga.mangaId);
				} catch (SQLException e) {
					AppUtils.logE(this, e.getMessage());
				}
			}
			
			// Runs last so the redraw sees the expanded group and the refreshed progress map.
			super.notifyDataSetChanged();
		}
	
		final class ViewHolder {
			public TextView tvDisplayname;
			public TextView mtvReadTo;
			public TextView mtvPages;
			public LinearLayout mvgReadTo;
		}
	}
	
	/**
	 * Merges two stored records into mManga: a favorite record sets isFavorite, the sync flags and
	 * the last-read chapter, then a recent record sets isRead and overwrites the last-read
	 * chapter, so the recent entry wins when both exist.
	 */
	private boolean initManga() {
		boolean modified = false;
		if (!mDB.isOpen())
			mDB = App.DATABASE.open();
			
		Manga tempManga = mDB.getMangaByMangaId(mManga.mangaId, CoreService.MODE_FAVORITE);
		if (tempManga != null) {
			mManga.isFavorite = true;
			mManga.hasNewChapter = tempManga.hasNewChapter;
			mManga.isUpload = tempManga.isUpload;
			mManga.isDelete = tempManga.isDelete;
			mManga.lastReadChapterId = tempManga.lastReadChapterId;
			mManga.lastReadChapterDisplayname = tempManga.lastReadChapterDisplayname;
		}

		if (!mDB.isOpen())
			mDB = App.DATABASE.open();
			
		tempManga = mDB.getMangaByMangaId(mManga.mangaId, CoreService.MODE_RECENT);
		if (tempManga != null) {
			mManga.isRead = true;
			mManga.lastReadChapterId = tempManga.lastReadChapterId;
			mManga.lastReadChapterDisplayname = tempManga.lastReadChapterDisplayname;
		}
		
		if (mManga.isFavorite || mManga.isRead) {
			try {
				if (!mDB.isOpen())
					mDB = App.DATABASE.open();
				// Progress is queried only when at least one of the two records exists.
				mFavoriteChapterList = mDB.getChaptersByMangaId(mManga.mangaId);
					
			} catch (SQLException e) {
				AppUtils.logE(this, e.getMessage());
			}
		}
		
		return modified;
	}
	
	/**
	 * Reports success once the insert or delete returns without an SQLException; the row id or
	 * delete count is only logged, so deleting 0 rows still counts as success.
	 */
	private boolean modifiedFavorite(Manga manga, boolean add) {
		boolean modified = false;
		
		if (add) {
			AppUtils.logI(this, "Add to Favorite.");
			try {
				if (!mDB.isOpen())
					mDB = App.DATABASE.open();
				
				long id = mDB.insertManga(manga, CoreService.MODE_FAVORITE);
				modified = true;
				
				AppUtils.logD(this, "Add as ID " + id + ".");
			} catch (SQLException e) {
				AppUtils.logE(this, e.getMessage());
			}
		} else {
			AppUtils.logI(this, "Del a Favorite.");
			try {
				if (!mDB.isOpen())
					mDB = App.DATABASE.open();
				
				int delNum = mDB.deleteManga(manga, CoreService.MODE_FAVORITE);
				modified = true;
				
				AppUtils.logD(this, "Del " + delNum + "Manga.");
			} catch (SQLException e) {
				AppUtils.logE(this, e.getMessage());
			}
		}
		
		return modified;
	}
	
	private void loadManhua() {
		// Volley sends this as a GET because the body is null; the request is tagged with TAG so
		// onSaveInstanceState and onDestroy can cancel it.
		JsonObjectRequest jsonObjRequest = new JsonObjectRequest(mManga.getUrl(), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// The parsed list replaces the old one before anything redraws, and mProcessed
				// marks the load as finished.
				mChapterList = mManga.getChapterList(response);
				mProcessed = true;
				
				AppUtils.logD(this, response.toString());
				
				// For a favorite, the stored row is rewritten from mManga; an update that touches
				// 0 rows is only logged.
				if (mManga.isFavorite) {
					try {
						AppUtils.logI(this, "Update Manga in Favorite.");
						if (!mDB.isOpen())
							mDB = App.DATABASE.open();
						
						if (mDB.updateManga(mManga, CoreService.MODE_FAVORITE) == 0)
							AppUtils.logE(this, "Fail to update Manga in Favorite.");
					} catch (SQLException e) {
						AppUtils.logE(this, e.getMessage());
					}
				}
				
				NetworkImageView nivCover = (NetworkImageView) findViewById(R.id.mnivCover);
				nivCover.setDefaultImageResId(R.drawable.url_image_loading);
				nivCover.setErrorImageResId(R.drawable.url_image_failed);
				nivCover.setImageUrl(mManga.cover, App.getImageLoader());
				
				try {
					// A failed query sets the map to null, so no row gets download colors from it.
					mDownloadedChapterList = mDB.getChapterList(mManga, 0);
				} catch (SQLException e) {
					AppUtils.logE(this, e.getMessage());
					mDownloadedChapterList = null;
				}
				
				findViewById(R.id.mlvChapterList).setVisibility(View.VISIBLE);
				findViewById(R.id.mvgLoading).setVisibility(View.GONE);
				findViewById(R.id.mbgLoading).setVisibility(View.GONE);
				
				// The header fills first, then the adapter refresh expands group 0 and rereads
				// progress.
				setManhuaData();
				
				mListAdapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// An error empties the list and clears mProcessed, so the next onRestart sends the
				// request again.
				mChapterList = new ChapterList(mManga);
				mProcessed = false;
				
				setNoItemsMessage(getString(R.string.ui_error_on_process));
				AppUtils.popupMessage(ActivityManga.this, "无法加载数据，请检查您的网络连接！");
				AppUtils.logE(this, error.getMessage());
			}
		});
		
		App.addToRequestQueue(jsonObjRequest, TAG);
	}
	
	public static final class IntentHandler {
		private static final String BUNDLE_KEY_MANGA_DATA = "BUNDLE_KEY_MANGA_DATA";
		/**
		 * The manga travels as a Serializable extra under a key that only this class writes and
		 * reads.
		 */
		private static Intent getIntent(Context context, Manga manga) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(BUNDLE_KEY_MANGA_DATA, manga);
			Intent i = new Intent(context, ActivityManga.class);
			i.putExtras(bundle);
			
			return i;
		}
		
		protected static Manga getManga(ActivityManga activity) {
			return (Manga) activity.getIntent().getExtras().getSerializable(BUNDLE_KEY_MANGA_DATA);
		}
		
		public static void startActivityManga(Context context, Manga manga) {
			context.startActivity(getIntent(context, manga));
		}
	}
}
