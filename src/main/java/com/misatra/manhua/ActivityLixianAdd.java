/*
 * Lets the user pick chapters of one manga to queue for offline download, colouring each chapter
 * row by its download state. The manga and its chapter list arrive as serialized intent extras
 * built by the nested IntentHandler. onCreate reads them, builds the expandable list and loads the
 * chapters already recorded in the database so that rows can be coloured. A tap on an unqueued
 * chapter, or the download-all button, writes chapter and manga rows through the shared
 * App.DATABASE and then asks the bound CoreService to start downloading. The service is bound in
 * onStart and unbound in onStop.
 */
package com.misatra.manhua;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;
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

import com.misatra.data.Chapter;
import com.misatra.data.ChapterList;
import com.misatra.data.Manga;
import com.misatra.utils.AppSQLite;
import com.misatra.utils.AppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * The activity is its own focus, touch and child-click listener for the chapter list, but only the
 * child-click handler acts; the other two leave events to the list.
 */
public final class ActivityLixianAdd extends Activity implements
        OnFocusChangeListener, OnTouchListener, OnChildClickListener {

    /**
     * Same key string that IntentHandler uses for its extra; here it names the chapter list saved
     * when instance state is saved.
     */
    private static final String BUNDLE_KEY_CHAPTER_LIST = "BUNDLE_KEY_CHAPTER_LIST";
    protected static final String BUNDLE_KEY_IS_PROCESSED = "BUNDLE_KEY_IS_PROCESSED";
    protected static final int DIALOG_CLOSE_ID = -2;
    protected static final int DIALOG_DOWNLOAD_ID = 1;
    protected static final int DIALOG_LOADING_ID = 0;
    protected static final int DIALOG_PROCESS_ID = 2;
    /**
     * Set by onServiceConnected and null until the first bind completes, so every call on it is
     * null-checked.
     */
    private CoreService coreService;
    /**
     * The adapter reads this field on every call, so replacing it, as onRestoreInstanceState does,
     * changes what is drawn after the next notify.
     */
    private ChapterList mChapterList;
    private AppSQLite mDB;
    /**
     * Chapters already in the offline tables, keyed by chapterId. It is null when the query
     * failed, and getChildView then leaves each chapter's own isDownload flag unchanged.
     */
    private HashMap<String, Chapter> mDownloadedChapterList;
    protected BaseExpandableListAdapter mListAdapter;
    private Manga mManga;
    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        /* 连接会话 */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the binder that CoreService returns; initService runs again
            // on every connection.
            coreService = ((CoreService.CoreBinder) service).getService();
            coreService.initService();
        }
    };
   

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logV(this, "onCreate()");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // If either extra is missing, the screen ends before any view or database use, so later
        // methods can assume both are set.
        mChapterList = IntentHandler.getChapterList(this);
        mManga = IntentHandler.getManga(this);
        if (mChapterList == null || mManga == null) {
            finish();
            return;
        }
        // Reuses the app-wide database handle and reopens it if it has been closed.
        mDB = App.DATABASE;
        if (!mDB.isOpen()) {
            mDB = App.DATABASE.open();
        }
        // Links the received list to the manga object before the manga is passed to the database
        // calls.
        mManga.chapterList = mChapterList;
        setContentView(R.layout.activity_lixian_add);
        setupListView(new ChapterListAdapter());
        // Loads the download records before the first draw, because getChildView colours rows from
        // them.
        getDownloadedChapterList();
        ((ExpandableListView)findViewById(R.id.mlvChapterList)).expandGroup(0);
        // The loading overlay is hidden only after the list and the records are ready.
        findViewById(R.id.mvgLoading).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        // Action plus explicit package so the bind resolves to this app's own service; newer
        // Android releases reject implicit service intents.
        Intent intent = new Intent("com.misatra.manhua.CoreService")
                .setPackage("com.misatra.manhua");
        // BIND_AUTO_CREATE starts the service if it is not running. A false result only skips the
        // log, and coreService keeps its previous value.
        if (this.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            AppUtils.logV(this, "bindService()");
        }
        super.onStart();
        AppUtils.logV(this, "onStart()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtils.logV(this, "onRestart()");
        // The database may have been closed while the screen was stopped. The refresh redraws rows
        // whose state may have changed in the meantime.
        if (!mDB.isOpen()) { mDB = App.DATABASE.open();}
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        // Only a request; the runtime may ignore it.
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
        // Pairs with the bind in onStart, so each start/stop cycle holds one connection.
        this.unbindService(conn);
        super.onStop();
        AppUtils.logV(this, "onStop()");
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
        AppUtils.logV(this, "onDestroy()");

        // Listeners registered in setupListView are cleared here so the list no longer holds this
        // activity. A screen closed in onCreate for want of its extras has no list.
        ExpandableListView list = (ExpandableListView) findViewById(R.id.mlvChapterList);
        if (list == null) return;
        list.setOnScrollListener(null);
        list.setOnFocusChangeListener(null);
        list.setOnTouchListener(null);
        list.setOnChildClickListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppUtils.logV(this, "onSaveInstanceState()");
        // Only the chapter list is saved. On recreation the manga is read again from the intent in
        // onCreate.
        outState.putSerializable(BUNDLE_KEY_CHAPTER_LIST, mChapterList);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppUtils.logV(this, "onRestoreInstanceState()");
        // Runs after onCreate and replaces the list read from the intent, using the key the save
        // above wrote.
        mChapterList = (ChapterList) savedInstanceState
                .getSerializable(BUNDLE_KEY_CHAPTER_LIST);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    /**
     * Returning false leaves the touch to the list's own scrolling and clicks.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        // isDownload is 0 for not queued, 1 for queued or in progress and 2 for complete, as set
        // here and in getChildView.
        Chapter chapter = mChapterList.getAt(groupPosition, childPosition);
        switch (chapter.isDownload) {
        case 0:
            findViewById(R.id.mvgLoading).setVisibility(View.VISIBLE);
            // Set before the database calls so the refresh at the end draws the row as queued.
            chapter.isDownload = 1;
            this.mDB.insertLixianChapter(chapter, mManga);
            // The count is read after the chapter insert, so it includes this chapter: 3 queued
            // before the tap gives 4. The manga row is then written with that count.
            mManga.chapterCount = mDB.getLixianChapterCount(mManga);
            this.mDB.insertLixianManga(mManga);
            findViewById(R.id.mvgLoading).setVisibility(View.GONE);
            AppUtils.popupMessage(this, "下载任务添加成功！");
            // coreService is only assigned once onServiceConnected has run after the bind in
            // onStart. Before that the chapter waits in the database for the service's timer.
            if (coreService != null) coreService.startDownloadTask();
            break;
        // Repeat taps on a queued or finished chapter only show a message and change no data.
        case 1:
            AppUtils.popupMessage(this, "章节正在下载");
            break;
        case 2:
            AppUtils.popupMessage(this, "章节已经下载");
            break;
        }
        // Redraws so the new flag shows; returning false lets the list apply its default click
        // handling.
        mListAdapter.notifyDataSetChanged();
        return false;
    }

    protected void setNoItemsMessage(String msg) {
        ((TextView) findViewById(R.id.mtvNoItems)).setText(msg);
    }

    /**
     * Resolves the string resource and delegates to the String form.
     */
    protected void setNoItemsMessage(int resId) {
        setNoItemsMessage(getString(resId));
    }

    /**
     * Sets the layout, installs the adapter and wires the list, the download-all button and the
     * back button. Views looked up later in the class come from the layout set here.
     */
    protected void setupListView(
            final BaseExpandableListAdapter adapter) {
        setContentView(R.layout.activity_lixian_add);
        mListAdapter = adapter;
        ExpandableListView list = (ExpandableListView) findViewById(R.id.mlvChapterList);
        // Removes the default arrow, because getGroupView draws its own expanded or collapsed
        // icon.
        list.setGroupIndicator(null);
        list.setAdapter(mListAdapter);
        // The mvgEmpty view is shown in place of the list whenever the adapter reports no groups.
        list.setEmptyView(findViewById(R.id.mvgEmpty));
        // A transparent cache hint stops the list from painting a solid colour behind rows while
        // scrolling.
        list.setCacheColorHint(0);
        list.setOnFocusChangeListener(this);
        list.setOnTouchListener(this);
        list.setOnChildClickListener(this);
        TextView tvDownloadAll = (TextView)findViewById(R.id.mtvDownloadAll);
        tvDownloadAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.mvgLoading).setVisibility(View.VISIBLE);
                // Walks every chapter in the map, not only the open group, and queues those whose
                // flag is 0. The flags are left as they are, and the screen finishes at the end.
                HashMap<String, Chapter> chapList = mChapterList.getChapList();
                for (Iterator<Entry<String, Chapter>> iter = chapList
                        .entrySet().iterator(); iter.hasNext();) {
                    Entry<String, Chapter> entry = iter.next();
                    Chapter chapter = entry.getValue();
                    if (chapter.isDownload == 0) {
                        mDB.insertLixianChapter(chapter, mManga);
                    }
                }
                // As in onChildClick, the count is taken after all inserts, so a single manga
                // write covers the whole batch.
                mManga.chapterCount = mDB.getLixianChapterCount(mManga);
                mDB.insertLixianManga(mManga);
                findViewById(R.id.mvgLoading).setVisibility(View.GONE);
                AppUtils.popupMessage(ActivityLixianAdd.this, "下载任务添加成功！");
                if (coreService != null) coreService.startDownloadTask();
                ActivityLixianAdd.this.finish();
            }
            
        });
        ImageView ivFanhui = (ImageView)findViewById(R.id.mivFanhui);
        ivFanhui.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityLixianAdd.this.finish();
            }
            
        });
    }

  

    /**
     * Fills mDownloadedChapterList from the database for this manga. A SQLException is logged and
     * leaves the map null, and the method returns true on both paths.
     */
    private boolean getDownloadedChapterList() {
        AppUtils.logI(this, "getDownloadedChapterList()");
        try {
            mDownloadedChapterList = mDB.getChapterList(mManga,
                    0);
        } catch (SQLException e) {
            AppUtils.logE(this, e.getMessage());
            mDownloadedChapterList = null;
        }
        return true;
    }

    /**
     * Adapter over mChapterList. Positions serve as ids, chapter rows are recycled through a
     * ViewHolder, and group rows are inflated fresh on every call.
     */
    private final class ChapterListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;

        public ChapterListAdapter() {
            mInflater = LayoutInflater.from(ActivityLixianAdd.this);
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
            // Group and child ids are their positions, so the stable ids reported below hold only
            // while the list keeps its order.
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

       
        /**
         * Holds the two views looked up in each chapter row so that recycled rows skip
         * findViewById.
         */
        final class ViewHolder {
            public TextView mtvDisplayname;
            public LinearLayout mvgReadTo;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            // convertView is ignored, so each group row is inflated anew.
            View view =  mInflater.inflate(R.layout.list_item_group, null);
            ImageView ivExpanded = (ImageView) view
                    .findViewById(R.id.mivExpanded);
            if (!isExpanded) {
                ivExpanded
                        .setImageResource(R.drawable.skin_indicator_unexpanded);
            } else {
                ivExpanded
                        .setImageResource(R.drawable.skin_indicator_expanded);
            }
            TextView tv = (TextView) view.findViewById(R.id.mtvDisplayname);
            tv.setText(this.getGroup(groupPosition).toString());
            TextView tvNum = (TextView) view.findViewById(R.id.mtvNum);
            // Shows the chapter count in brackets, e.g. "(12)" for a group of twelve chapters.
            tvNum.setText("(" + this.getChildrenCount(groupPosition) + ")");
            return view;
        }


        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            Chapter chapter = (Chapter) this.getChild(groupPosition,
                    childPosition);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_chapter, null);
                holder.mtvDisplayname = (TextView) convertView
                        .findViewById(R.id.mtvDisplayname);
                holder.mvgReadTo = (LinearLayout) convertView
                        .findViewById(R.id.mvgReadTo);
                // The read-to section is hidden once, when the row is created; recycled rows keep
                // that state.
                holder.mvgReadTo.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Derives state from the download record: pageIndexMax 20 with pageDownload 20 gives
            // 2; pageDownload 12 gives 1; pageIndexMax 0 gives 1 whatever pageDownload is.
            // Chapters without a record keep their own flag, so a chapter queued by a tap stays at
            // 1.
            if (mDownloadedChapterList != null && mDownloadedChapterList.containsKey(chapter.chapterId)) {
                Chapter lxChapter = mDownloadedChapterList.get(chapter.chapterId);
                if (lxChapter.pageIndexMax > 0 && lxChapter.pageDownload >= lxChapter.pageIndexMax)
                    chapter.isDownload = 2;
                else 
                    chapter.isDownload = 1;
            }
            // Each state sets its own background: white when not queued, orange while queued and
            // light gray when complete. Because every branch sets a colour, a recycled row does
            // not keep the previous chapter's colour for values 0 to 2.
            switch(chapter.isDownload) {
            case 0:
                convertView.setBackgroundColor(getResources().getColor(R.color.White));
                break;
            case 1:
                convertView.setBackgroundColor(getResources().getColor(R.color.Orange_alt));
                break;
            case 2:
                convertView.setBackgroundColor(getResources().getColor(R.color.Light_gray));
                break;
            }
            holder.mtvDisplayname.setText(chapter.displayname);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition,
                int childPosition) {
            return true;
        }
        
        /**
         * Only forwards to the base class.
         */
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }

    /**
     * Builds and reads this activity's intent extras, keeping the key strings in one place so
     * sender and receiver match.
     */
    public static final class IntentHandler {
        private static final String BUNDLE_KEY_CHAPTER_LIST = "BUNDLE_KEY_CHAPTER_LIST";
        private static final String BUNDLE_KEY_MANGA_DATA = "BUNDLE_KEY_MANGA_DATA";

        /**
         * Both objects go in as Serializable extras, and the intent names this activity
         * explicitly.
         */
        private static Intent getIntent(Context context, Manga manga,
                ChapterList chapterList) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_KEY_CHAPTER_LIST, chapterList);
            bundle.putSerializable(BUNDLE_KEY_MANGA_DATA, manga);
            Intent i = new Intent(context, ActivityLixianAdd.class);
            i.putExtras(bundle);
            return i;
        }

        /**
         * Returns null when the key is absent, which onCreate treats as a reason to close.
         */
        protected static Manga getManga(ActivityLixianAdd activity) {
            return (Manga) activity.getIntent().getExtras()
                    .getSerializable(BUNDLE_KEY_MANGA_DATA);
        }

        protected static ChapterList getChapterList(
                ActivityLixianAdd activity) {
            return (ChapterList) activity.getIntent().getExtras()
                    .getSerializable(BUNDLE_KEY_CHAPTER_LIST);
        }

        /**
         * Entry point for other screens: pass the manga and the chapters to offer for download.
         */
        public static void startActivityLixianAdd(
                Context context, Manga manga, ChapterList chapterList) {
            context.startActivity(getIntent(context, manga, chapterList));
        }
    }
}
