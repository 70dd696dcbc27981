/*
 * Lists the manga records returned by mDB.getLixianMangas in a ListActivity. Users can sort and
 * search the list, pause or resume downloads, and delete a record together with its files.
 * mSection and mOrderBy hold the filter and order for every reload, and the adapter's
 * notifyDataSetChanged re-reads the list from the database, so each refresh goes through that
 * query. A sideways swipe on a row reveals its button panel and a short tap opens the chapter
 * list; the buttons find their manga through Manga objects stored as view tags. While the activity
 * is started, a TimerThread posts a message each second and the handler refreshes the list on
 * every sixtieth one, and onStart binds CoreService so status changes can notify it.
 */
package com.misatra.manhua;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.misatra.data.Manga;
import com.misatra.utils.AppSQLite;
import com.misatra.utils.AppUtils;
import com.misatra.utils.FileUtils;
import com.misatra.utils.FormatUtils;

import java.util.ArrayList;

public final class ActivityLixianManhua extends ListActivity implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Created while the activity is constructed on the UI thread, so handleMessage runs there even
     * though the messages come from TimerThread.
     */
    Handler handler = new Handler(new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            // msg.what counts up from 1 in each timer thread, so the list is re-read only on
            // messages 60, 120 and so on, about once a minute; returning false lets the Handler's
            // own handleMessage run too.
            if (msg.what % 60 == 0)
            {
                mListAdapter.notifyDataSetChanged();
            }
            return false;
        }
    });

    /**
     * Order clause passed to getLixianMangas on every reload; the sort buttons and a successful
     * search set it.
     */
    protected String mOrderBy = "_id DESC";
    /**
     * Filter passed along with mOrderBy: null after any sort button, a LIKE condition after a
     * non-empty search.
     */
    protected String mSection = null;
    protected BaseAdapter mListAdapter;

    private int mMode;
    private boolean mExit = false;
    private ArrayList<Manga> mMangaList;
    /**
     * Shared with TimerThread: cleared in onStop to end its loop, and checked before a thread is
     * started so onCreate followed by onStart starts only one.
     */
    private volatile boolean mIsRunningTimerThread = false;
    /**
     * Incremented by each new TimerThread; a thread keeps looping only while its own number equals
     * this value.
     */
    private volatile int mTimerThreadCount = 0;
    /**
     * Null until onServiceConnected; modifyDownloadStatus checks it before asking the service to
     * start downloading.
     */
    private CoreService coreService;
    private AppSQLite mDB;
    /**
     * Touch start (x, y) and latest (ux, uy) coordinates that onTouch compares to tell a swipe
     * from a tap.
     */
    private float x, y, ux, uy;
    /**
     * The row button panel last opened by a swipe or clicked in, hidden on the next touch down or
     * after a button click.
     */
    private LinearLayout curView;
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_lixian);

        findViewById(R.id.mvgSortMenu).setVisibility(View.GONE);
        findViewById(R.id.metSearch).setVisibility(View.GONE);

        // Each sort button clears the search filter, sets the order and reloads through resetList,
        // which also hides the sort menu.
        findViewById(R.id.mtvAddtimeAsc).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSection = null;
                mOrderBy = "_id Asc";
                resetList();
            }
        });

        findViewById(R.id.mtvAddtimeDesc).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSection = null;
                mOrderBy = "_id Desc";
                resetList();
            }
        });

        findViewById(R.id.mtvPauseDesc).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSection = null;
                mOrderBy = "iIsPause Desc";
                resetList();
            }
        });

        // mvgAll hides both the sort menu and the search field and changes no list state.
        findViewById(R.id.mvgAll).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.mvgSortMenu).setVisibility(View.GONE);
                findViewById(R.id.metSearch).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.mivFanhui).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Toggles the sort menu and always hides the search field, so at most one of the two is
        // visible.
        findViewById(R.id.mivMenu).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.metSearch).setVisibility(View.GONE);
                if (findViewById(R.id.mvgSortMenu).getVisibility() == View.GONE)
                    findViewById(R.id.mvgSortMenu).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.mvgSortMenu).setVisibility(View.GONE);
            }
        });

        // Search takes two taps: the first shows the field, the second either hides an empty field
        // or applies its text as a filter.
        findViewById(R.id.mivSearch).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                findViewById(R.id.mvgSortMenu).setVisibility(View.GONE);
                if (findViewById(R.id.metSearch).getVisibility() == View.GONE)
                {
                    findViewById(R.id.metSearch).setVisibility(View.VISIBLE);
                }
                else
                {
                    String searchText = ((EditText) findViewById(R.id.metSearch)).getText().toString();
                    if (TextUtils.isEmpty(searchText))
                    {
                        findViewById(R.id.metSearch).setVisibility(View.GONE);
                    }
                    else
                    {
                        // Escape single quotes so the text stays inside the SQL literal
                        String escaped = searchText.replace("'", "''");
                        // Matches the text anywhere in the display name or the author; e.g. O'Neil
                        // becomes sDisplayname LIKE '%O''Neil%' OR sAuthor LIKE '%O''Neil%'. The
                        // order then resets to newest first.
                        mSection = "sDisplayname LIKE '%" + escaped + "%'" + " OR " + "sAuthor LIKE '%" + escaped + "%'";
                        ((EditText) findViewById(R.id.metSearch)).setText("");
                        findViewById(R.id.metSearch).setVisibility(View.GONE);
                        mOrderBy = "_id Desc";
                        resetList();
                    }
                }
            }
        });

        setNoItemsMessage(R.string.ui_no_items);

        // Runs once: it removes itself at the first layout pass and does nothing else.
        getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // The shared App.DATABASE is reopened if it is closed; onRestart repeats the same check.
        mDB = App.DATABASE;
        if (!mDB.isOpen())
        {
            mDB = App.DATABASE.open();
        }

        // Must run before the adapter is set, since getCount and getView read mMangaList.
        initMangaList();

        setupListView(new LixianListAdapter(this));

        // The flag is false on a new instance, so this starts the first timer thread; the onStart
        // that follows sees it set and starts none.
        if (!mIsRunningTimerThread)
        {
            mIsRunningTimerThread = true;
            new Thread(new TimerThread()).start();
        }
    }

    @Override
    protected void onResume()
    {
        System.gc();
        super.onResume();
        AppUtils.logV(this, "Favorite_onResume()");
        // The adapter's notifyDataSetChanged re-queries the database, so returning to this screen
        // shows current download progress.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppUtils.logV(this, "onPause()");
    }

    @Override
    protected void onStart()
    {

        // After onStop has cleared the flag, a new thread is started; its higher number makes any
        // older thread still sleeping exit without touching the flag.
        if (!mIsRunningTimerThread)
        {
            mIsRunningTimerThread = true;
            new Thread(new TimerThread()).start();
        }

        initMangaList();
        // Binds by action and package; conn receives the service instance once connected, and
        // onStop unbinds it.
        Intent intent = new Intent("com.misatra.manhua.CoreService").setPackage("com.misatra.manhua");
        if (this.bindService(intent, conn, Context.BIND_AUTO_CREATE))
            AppUtils.logV(this, "bindService()");
        super.onStart();
        AppUtils.logV(this, "onStart()");
    }

    @Override
    protected void onStop()
    {
        // The timer loop stops at its next check, within about a second; the unbind pairs with the
        // bind made in onStart.
        mIsRunningTimerThread = false;
        this.unbindService(conn);
        super.onStop();
    }

    ServiceConnection conn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Until this runs coreService is null, and modifyDownloadStatus only stores the new
            // status.
            coreService = ((CoreService.CoreBinder) service).getService();
            AppUtils.logV(this, "onServiceConnected()");
            coreService.initService();
        }
    };

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (!mDB.isOpen())
        {
            mDB = App.DATABASE.open();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Both row buttons sit inside the row's panel, so that parent is hidden at the end
        // whichever button was pressed.
        curView = (LinearLayout) v.getParent();
        if (v instanceof Button)
        {
            final Button b = (Button) v;
            if (v.getId() == R.id.mbtnDelete)
            {
                final Manga manga = (Manga) b.getTag();
                // One listener serves both dialog buttons; only the positive button deletes.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                delLixianManhua(manga);
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage("确定要删除离线漫画？（会同时删除已下载文件）").setCancelable(true)
                        .setPositiveButton(R.string.dialog_ok, dialogListener)
                        .setNegativeButton(R.string.dialog_cancel, dialogListener).show();
            }
            else if (v.getId() == R.id.mbtnPause)
            {
                Manga m = (Manga) b.getTag();
                // The old state is kept because both the new label and the message depend on it.
                boolean wasPause = m.isPause;
                // coreService is set only in onServiceConnected; before that only the status is
                // stored. This always returns true.
                if (modifyDownloadStatus(m, !wasPause))
                {
                    m.isPause = !wasPause;
                    // The label names the next action: a manga that was paused is now downloading,
                    // so it shows the pause label.
                    b.setText(wasPause ? R.string.pause : R.string.start);
                    // This reloads the list from the database, so the row shows the stored status.
                    mListAdapter.notifyDataSetChanged();

                    AppUtils.popupMessage(this, wasPause ? "漫画已经添加到下载队列！" : "已经暂停下载！");
                }
                else
                {
                    AppUtils.popupMessage(this, "遇到未知错误！");
                }
            }
        }
        curView.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean flag = false;
        // Each row view carries its ViewHolder as its tag, set in getView.
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        switch (event.getAction())
        {
            // Returning true on down lets the row receive the later move and up events of the same
            // gesture.
            case MotionEvent.ACTION_DOWN:
                findViewById(R.id.mvgSortMenu).setVisibility(View.GONE);
                findViewById(R.id.metSearch).setVisibility(View.GONE);
                x = event.getX();
                y = event.getY();

                // A touch down on any row closes a panel left open on any row.
                if (curView != null && curView.getVisibility() == View.VISIBLE)
                {
                    curView.setVisibility(View.GONE);
                    flag = true;
                }
                else
                {
                    flag = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                ux = event.getX();
                uy = event.getY();
                // More than 20 pixels sideways counts as a swipe and opens this row's panel, e.g.
                // x going from 100 to 125.
                if (Math.abs(x - ux) > 20)
                {
                    viewHolder.mvgMore.setVisibility(View.VISIBLE);
                    curView = viewHolder.mvgMore;
                    flag = true;
                }
                else
                {
                    flag = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                ux = event.getX();
                uy = event.getY();
                if (viewHolder.mvgMore != null)
                {
                    if (Math.abs(x - ux) > 20)
                    {
                        viewHolder.mvgMore.setVisibility(View.VISIBLE);
                        curView = viewHolder.mvgMore;
                        flag = true;
                    }
                    else if (Math.abs(y - uy) < 5 && Math.abs(x - ux) < 5)
                    {
                        // A tap means less than 5 pixels of movement on both axes, e.g. down at
                        // (100, 50) and up at (103, 52); a move between 5 and 20 pixels does
                        // neither.
                        Manga manga = (Manga) viewHolder.mvgMore.getTag();
                        ActivityLixianChapterList.IntentHandler.startActivityLixianChapterList(this, manga);
                    }
                }
                break;
            default:
                break;
        }
        // True for every down and move; for up, only when a swipe opened the panel.
        return flag;
    }

    // -----------------------------------------------------------------------------------
    // Protected Methods
    // -----------------------------------------------------------------------------------
    protected void setNoItemsMessage(String text)
    {
        ((TextView) findViewById(R.id.mtvNoItems)).setText(text);
    }

    /**
     * Resolves the string resource and shows it as the empty-list text.
     */
    protected void setNoItemsMessage(int resId)
    {
        setNoItemsMessage(getString(resId));
    }

    protected void setupListView(BaseAdapter adapter)
    {
        mListAdapter = adapter;
        setListAdapter(mListAdapter);
        ListView list = getListView();
        // The ListView shows mvgEmpty whenever getCount returns 0, which includes a null list.
        list.setEmptyView(this.findViewById(R.id.mvgEmpty));
    }

    // -----------------------------------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------------------------------
    private Dialog createExitConfirmDialog()
    {

        // Builds a non-cancelable dialog whose OK sets mExit and finishes the activity and whose
        // cancel only closes it; the caller must show it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dialog_confirm_to_exit).setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                mExit = true;
                ActivityLixianManhua.this.finish();
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    private void initMangaList()
    {
        // Records with chapterCount 0 are removed from the database along with their image folder
        // under the data save path; mMangaList still holds them until the next reload, such as the
        // one done when the adapter is notified.
        mMangaList = mDB.getLixianMangas(mSection, mOrderBy);
        if (null == mMangaList || mMangaList.size() == 0)
        {
            return;
        }
        for (int i = 0; i < mMangaList.size(); i++)
        {
            Manga manga = mMangaList.get(i);
            if (manga.chapterCount == 0)
            {
                mDB.deleteLixianManga(manga);
                String photoPath = App.getDataSavePath() + "/comic/" + manga.mangaId;
                FileUtils.DeleteFolder(photoPath);
            }
        }
    }

    private void delLixianManhua(Manga manga)
    {
        AppUtils.logI(this, "Remove from Lixian.");
        try
        {
            // The count packs mangas and chapters as decimal groups, e.g. 1002000 is logged as 1
            // manga and 2 chapters.
            final int count = mDB.deleteLixianManga(manga);
            if (0 == count)
            {
                AppUtils.logE(this, "Remove none.");
            }
            else
            {
                AppUtils.logW(this, "Remove " + (count / 1000000) + " mangas " + ((count / 1000) % 1000) + " chapters.");
            }
        }
        catch (SQLException e)
        {
            AppUtils.logE(this, e.getMessage());
            AppUtils.popupMessage(this, "遇到未知错误！");
            return;
        }
        AppUtils.logE(this, "AppCache.wipeFileForImages(" + manga.mangaId + ");");
        // The files are removed even if the database delete removed nothing; a failed delete keeps
        // them.
        String photoPath = App.getDataSavePath() + "/comic/" + manga.mangaId;
        FileUtils.DeleteFolder(photoPath);
        // Reloads the list so the deleted record disappears.
        mListAdapter.notifyDataSetChanged();
    }

    private boolean modifyDownloadStatus(Manga manga, boolean down)
    {
        // down receives the new isPause value: pausing a running manga passes true.
        mDB.updateLixianMangaDownloadStatus(manga, down);
        // The new status is stored before the service, once bound, is asked to start its download
        // task. Until then the service's timer starts it.
        if (coreService != null) coreService.startDownloadTask();
        return true;
    }

    private void resetList()
    {
        findViewById(R.id.mvgSortMenu).setVisibility(View.GONE);
        // The adapter's notifyDataSetChanged reads the list again with the same filter and order.
        mMangaList = mDB.getLixianMangas(mSection, mOrderBy);
        mListAdapter.notifyDataSetChanged();
    }

    // -----------------------------------------------------------------------------------
    // Classes
    // -----------------------------------------------------------------------------------
    private final class LixianListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public LixianListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            // A null list from the database reads as empty, which shows the empty view.
            return mMangaList == null ? 0 : mMangaList.size();
        }

        public Manga getItem(int position)
        {
            return mMangaList.get(position);
        }

        public long getItemId(int position)
        {
            // Ids are list positions, not database ids, so they change after a resort or search.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are rebound on every refresh, so every value below is set each time; a recycled
            // row would otherwise keep the previous manga's text and tags.
            final Manga manga = getItem(position);
            ViewHolder holder;
            if (convertView == null)
            {
                /*
                 * A non-null convertView is a recycled row layout; in that case
                 * only its contents are updated instead of inflating a new row.
                 */
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_lixian, null);
                holder.mtvDisplayname = (TextView) convertView.findViewById(R.id.mtvDisplayname);
                holder.mtvLastRead = (TextView) convertView.findViewById(R.id.mtvLastRead);
                holder.mvgMore = (LinearLayout) convertView.findViewById(R.id.mvgMore);
                holder.mbtnPause = ((Button) convertView.findViewById(R.id.mbtnPause));
                holder.mbtnPause.setOnClickListener(ActivityLixianManhua.this);
                holder.mtvDownload = ((TextView) convertView.findViewById(R.id.mtvDownload));
                holder.mbtnDelete = ((Button) convertView.findViewById(R.id.mbtnDelete));
                holder.mbtnDelete.setOnClickListener(ActivityLixianManhua.this);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mtvDisplayname.setText("[" + manga.author + "]" + manga.displayname);
            if (manga.isPause)
            {
                holder.mbtnPause.setText(R.string.start);
            }
            else
            {
                holder.mbtnPause.setText(R.string.pause);
            }

            // The last-read time comes from a second lookup of the same mangaId in the recent
            // mode, done once per row bind; without a record or a time, a dash is shown.
            Manga m = mDB.getMangaByMangaId(manga.mangaId, CoreService.MODE_RECENT);
            if (null != m && null != m.lastReadTime)
            {
                holder.mtvLastRead.setText(String.format(getString(R.string.ui_last_read_time), FormatUtils.getCountDownDateTime(m.lastReadTime)));
            }
            else
            {
                holder.mtvLastRead.setText(String.format(getString(R.string.ui_last_read_time), "-"));
            }

            // Complete when downloaded chapters reach the count, e.g. 12 of 12; 5 of 12 shows
            // progress 5/12 in gray.
            if (manga.chapterCount <= manga.chapterDownload)
            {
                holder.mtvDownload.setText("下载完成");
                holder.mtvDownload.setTextColor(getResources().getColor(R.color.highlight));
            }
            else
            {
                holder.mtvDownload.setText("下载进度" + manga.chapterDownload + "/" + manga.chapterCount);
                holder.mtvDownload.setTextColor(getResources().getColor(R.color.Gray));
            }
            // These tags are how onClick and onTouch find the manga behind a button or a tap.
            holder.mbtnPause.setTag(manga);
            holder.mbtnDelete.setTag(manga);
            holder.mvgMore.setTag(manga);
            convertView.setOnTouchListener(ActivityLixianManhua.this);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged()
        {
            try
            {
                // Every notify re-reads the list; on a database error the previous list stays and
                // the views are still refreshed.
                mMangaList = mDB.getLixianMangas(mSection, mOrderBy);
            }
            catch (SQLException e)
            {
                AppUtils.logE(this, e.getMessage());
            }
            super.notifyDataSetChanged();
        }
    }

    /**
     * This posts one message per second to the handler while mIsRunningTimerThread is true and it
     * is the newest timer thread.
     */
    public class TimerThread implements Runnable
    {
        /**
         * Set when the object is created, which happens on the UI thread in onCreate or onStart,
         * before the thread starts.
         */
        private final int mNumber = ++mTimerThreadCount;

        @Override
        public void run()
        {
            int i = 0;
            // The loop ends only after onStop clears the flag or onStart starts a newer thread, at
            // the next check after the current one-second sleep.
            while (mIsRunningTimerThread && mNumber == mTimerThreadCount)
            {
                try
                {
                    Thread.sleep(1000);
                    Message message = new Message();
                    // what counts 1, 2, 3 within this thread, which the handler uses to pick every
                    // sixtieth tick.
                    message.what = ++i;
                    handler.sendMessage(message);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // Only the newest thread clears the flag, so an older thread that ends late cannot
            // stop a newer one.
            if (mNumber == mTimerThreadCount) mIsRunningTimerThread = false;
        }
    }

    /**
     * Caches a row's child views so getView looks them up only when it inflates the row.
     */
    final class ViewHolder
    {
        public Button mbtnDelete;
        public Button mbtnPause;
        public TextView mtvDisplayname;
        public TextView mtvLastRead;
        public TextView mtvDownload;
        public LinearLayout mvgMore;
    }
}
