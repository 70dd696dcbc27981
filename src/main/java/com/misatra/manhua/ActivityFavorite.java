/*
 * Shows one of three stored manga lists (favorites, recently read, or update reminders), chosen by
 * the "mode" extra, in a list screen with a sort menu, swipe-to-delete rows and tap-to-open rows.
 * Rows come from the static mFavoriteList, which is reloaded from the database with the current
 * mode and mOrderBy each time the adapter's notifyDataSetChanged runs. Sort choices, deletions and
 * clearing all change the database or mOrderBy, then call notifyDataSetChanged so the list is
 * queried again. Touch handling tracks where a gesture started across calls in shared fields, and
 * only one revealed delete button is tracked at a time.
 */
package com.misatra.manhua;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misatra.data.Manga;
import com.misatra.utils.AppCache;
import com.misatra.utils.AppSQLite;
import com.misatra.utils.AppUtils;
import com.misatra.utils.FormatUtils;

import java.util.ArrayList;

/**
 * The activity is also the click listener for every row's delete button and the touch listener for
 * every row view, so those handlers identify the row through the view tags set in getView.
 */
public final class ActivityFavorite extends ListActivity implements OnClickListener, OnTouchListener {
    /**
     * These values are passed straight to the database calls as the list selector, and they pick
     * the default sort, the empty-list message and which time each row shows.
     */
    public static final int		MODE_FAVORITE			= 1;
    public static final int		MODE_RECENT				= 2;
    public static final int		MODE_REMIND				= 3;
    /**
     * Static, so the list outlives this instance and is shared with any other code that reads it;
     * it is replaced, not edited, on each reload.
     */
    public static ArrayList<Manga>	mFavoriteList;

    protected static final String	BUNDLE_KEY_IS_PROCESSED	= "BUNDLE_KEY_IS_PROCESSED";

    protected BaseAdapter			mListAdapter;
    private AppSQLite					mDB;
    /**
     * An SQL ORDER BY fragment handed to getMangas; each sort control overwrites it before the
     * list is reloaded.
     */
    protected String				mOrderBy				= "iLastReadTime DESC";
    private CoreService				coreService;
    private int						mMode;
    private String					mTitle;
    /**
     * Position of the last ACTION_DOWN, kept between onTouch calls so later MOVE and UP events can
     * measure how far the finger travelled.
     */
    private float					x,
            y;
    private float					ux,
            uy;
    /**
     * The delete button revealed most recently, or null; only this one button is hidden by the
     * next press.
     */
    private Button					curDelBtn;

    private boolean					mExit					= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_favorite);

        LinearLayout mvgSortMenu = (LinearLayout) findViewById(R.id.mvgSortMenu);
        mvgSortMenu.setVisibility(View.GONE);

        // The launching intent must carry extras with "title" and "mode"; getExtras() returns null
        // otherwise and the next line would fail.
        final Bundle extras = getIntent().getExtras();
        mTitle = extras.getString("title");

        final TextView mtvTitle = (TextView) findViewById(R.id.mtvTitle);
        mtvTitle.setText(mTitle);
        TextView mtvAddtimeAsc = (TextView) findViewById(R.id.mtvAddtimeAsc);
        // Each sort option sets a fixed ORDER BY and calls resetList, which also closes the sort
        // menu.
        mtvAddtimeAsc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mOrderBy = "iAddTime Asc";
                resetList();
            }

        });
        TextView mtvAddtimeDesc = (TextView) findViewById(R.id.mtvAddtimeDesc);
        mtvAddtimeDesc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mOrderBy = "iAddTime Desc";
                resetList();
            }

        });
        TextView mtvUptimeAsc = (TextView) findViewById(R.id.mtvUptimeAsc);
        mtvUptimeAsc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mOrderBy = "iUpdateTime Asc";
                resetList();
            }

        });
        TextView mtvUptimeDesc = (TextView) findViewById(R.id.mtvUptimeDesc);
        mtvUptimeDesc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mOrderBy = "iUpdateTime Desc";
                resetList();
            }

        });
        TextView mtvNameAsc = (TextView) findViewById(R.id.mtvNameAsc);
        mtvNameAsc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mOrderBy = "sDisplayname Asc";
                resetList();
            }

        });
        TextView mtvNameDesc = (TextView) findViewById(R.id.mtvNameDesc);
        mtvNameDesc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mOrderBy = "sDisplayname Desc";
                resetList();
            }

        });
        // Tapping the background closes the sort menu without changing the order.
        RelativeLayout mvgAll = (RelativeLayout) findViewById(R.id.mvgAll);
        mvgAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LinearLayout mvgSortMenu = (LinearLayout) findViewById(R.id.mvgSortMenu);
                mvgSortMenu.setVisibility(View.GONE);
            }

        });
        ImageView mivFanhui = (ImageView) findViewById(R.id.mivFanhui);
        mivFanhui.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        ImageView mivMenu = (ImageView) findViewById(R.id.mivMenu);
        // The menu icon toggles the sort menu between shown and hidden.
        mivMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (findViewById(R.id.mvgSortMenu).getVisibility() == View.GONE) {
                    findViewById(R.id.mvgSortMenu).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.mvgSortMenu).setVisibility(View.GONE);
                }
            }

        });

        // A mode outside the three constants keeps the field's default order and leaves the
        // empty-list message as the layout defines it.
        mMode = extras.getInt("mode");
        switch (mMode) {
            case MODE_FAVORITE:
                mOrderBy = "iAddTime DESC";
                setNoItemsMessage(R.string.ui_no_favorite_items);
                break;
            case MODE_RECENT:
                mOrderBy = "iLastReadTime DESC";
                setNoItemsMessage(R.string.ui_no_recent_items);
                break;
            case MODE_REMIND:
                mOrderBy = "iUpdateTime DESC";
                setNoItemsMessage(R.string.ui_no_remind_items);
                break;
        }

        // Toggles between newest-first and oldest-first by add time; the adapter's
        // notifyDataSetChanged re-queries with the new order.
        TextView mtvAddtime = (TextView) findViewById(R.id.mtvAddtime);
        mtvAddtime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Any order other than "iAddTime DESC", including a name or update-time sort,
                // switches to "iAddTime DESC" first.
                if (mOrderBy.equals("iAddTime DESC"))
                    mOrderBy = "iAddTime";
                else
                    mOrderBy = "iAddTime DESC";
                mListAdapter.notifyDataSetChanged();
            }
        });
        TextView mtvUpdatetime = (TextView) findViewById(R.id.mtvUpdatetime);
        mtvUpdatetime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (mOrderBy.equals("iLastReadTime DESC"))
                    mOrderBy = "iLastReadTime";
                else
                    mOrderBy = "iLastReadTime DESC";
                mListAdapter.notifyDataSetChanged();
            }
        });
        // Runs once after the first layout pass and does nothing beyond removing itself.
        getListView().getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                getListView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

        });

        // Shares the application-wide database object, reopening it if an earlier screen closed
        // it.
        mDB = App.DATABASE;
        if (!mDB.isOpen()) {
            mDB = App.DATABASE.open();
        }

        // First load uses the order chosen by the mode switch above.
        mFavoriteList = mDB.getMangas(mMode, 0, mOrderBy, null);
        setupListView(new FavoriteListAdapter(this));

    }

    @Override
    protected void onResume() {
        System.gc();
        super.onResume();
        AppUtils.logV(this, "Favorite_onResume()");
        // Reloads from the database on every return to the screen, so changes made on other
        // screens appear.
        mListAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.logV(this, "onPause()");
    }

    @Override
    protected void onStart() {

        // Explicit service intent limited to this app's package; the binding is paired with
        // unbindService in onStop.
        Intent service = new Intent("com.misatra.manhua.CoreService").setPackage("com.misatra.manhua");
        if (bindService(service, conn, Context.BIND_AUTO_CREATE)) {
            AppUtils.logV(this, "bindService()");
        }

        super.onStart();
        AppUtils.logV(this, "onStart()");
    }

    @Override
    protected void onStop() {
        unbindService(conn);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The shared database may have been closed while this screen was stopped, so it is
        // reopened before any reload.
        if (!mDB.isOpen()) {
            mDB = App.DATABASE.open();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches list listeners so the view no longer points back at this activity after
        // destruction.
        final ListView lv = getListView();
        lv.setOnScrollListener(null);
        lv.setOnFocusChangeListener(null);
        lv.setOnTouchListener(null);
        lv.setOnItemClickListener(null);
        lv.setOnItemLongClickListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_favorite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The clear item removes every entry of the current mode, not only the visible rows.
            case R.id.mmiClear:
                clear();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* delete favorite */

    @Override
    public void onClick(View view) {
        // The delete button's tag is set to its row's Manga in getView, so the tag identifies
        // which entry to delete.
        Manga manga = (Manga) view.getTag();
        deleteFav(manga);
    }

    /**
     * Deletes from the current mode's list, then reloads through the adapter so the row
     * disappears.
     */
    private void deleteFav(final Manga manga) {
        mDB.deleteManga(manga, mMode);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    final class ViewHolder {

        public TextView	mtvDisplayname;
        public TextView	mtvAuthor;
        public TextView	mtvCompleted;
        public TextView	mtvNewChapter;
        public TextView	mtvLastChapter;
        public TextView	mtvUpdatedAt;
        public ImageView	mivCover;
        public Button		mbtnDelete;
    }

    /* for swipe-to-delete */

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // The row view's tag is its ViewHolder, set when the row is first inflated.
        final ViewHolder viewHolder = (ViewHolder) v.getTag();
        boolean result = false;
        switch (event.getAction()) {
            // Returning true for ACTION_DOWN makes the row receive the later MOVE and UP events of
            // the same gesture.
            case MotionEvent.ACTION_DOWN: {
                LinearLayout mvgSortMenu = (LinearLayout) findViewById(R.id.mvgSortMenu);
                mvgSortMenu.setVisibility(View.GONE);
                result = true;
                x = event.getX();
                y = event.getY();
                // A press while a delete button is showing hides it; the starting point is still
                // recorded.
                if (null != curDelBtn && curDelBtn.getVisibility() == View.VISIBLE) {
                    curDelBtn.setVisibility(View.GONE);
                    result = true;
                    break;
                }
                break;
            }
            // Reveal is checked on horizontal distance only, so a vertical drag of any length
            // leaves the button hidden.
            case MotionEvent.ACTION_MOVE: {
                result = true;
                ux = event.getX();
                uy = event.getY();
                // A horizontal drag of more than 10 px reveals this row's delete button. It is
                // remembered in curDelBtn so that the next ACTION_DOWN on any row hides it again.
                if (Math.abs(x - ux) > 10) {
                    viewHolder.mbtnDelete.setVisibility(View.VISIBLE);
                    curDelBtn = viewHolder.mbtnDelete;

                    result = true;
                    break;
                } else {
                    result = true;
                }
                break;
            }

            // Decides between a swipe and a tap from the total travel since ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                ux = event.getX();
                uy = event.getY();

                // A row without a delete button can neither reveal one nor open its manga.
                if (null == viewHolder.mbtnDelete) {
                    break;
                }
                // Same 10 px rule as ACTION_MOVE, so a swipe that ends past the threshold keeps
                // the button visible.
                if (Math.abs(x - ux) > 10) {
                    viewHolder.mbtnDelete.setVisibility(View.VISIBLE);
                    curDelBtn = viewHolder.mbtnDelete;

                    result = true;
                    break;
                } else if (Math.abs(y - uy) < 5 && Math.abs(x - ux) < 5) {
                    // A tap is movement under 5 px on both axes, e.g. 3 px across and 2 px down;
                    // travel between 5 and 10 px does nothing. The Manga comes from the delete
                    // button's tag.
                    final Manga manga = (Manga) viewHolder.mbtnDelete.getTag();
                    ActivityManga.IntentHandler.startActivityManga(ActivityFavorite.this, manga);
                }

                break;
        }
        return result;
    }

    /**
     * Sets the text shown by the empty view when the list has no rows.
     */
    protected void setNoItemsMessage(final String msg) {
        final TextView tv = (TextView) findViewById(R.id.mtvNoItems);
        tv.setText(msg);
    }

    protected void setNoItemsMessage(final int resId) {
        setNoItemsMessage(getString(resId));
    }

    /**
     * The empty view replaces the list automatically whenever getCount returns 0.
     */
    protected void setupListView(final BaseAdapter la) {
        mListAdapter = la;
        setListAdapter(mListAdapter);
        final ListView lv = getListView();
        lv.setEmptyView(findViewById(R.id.mvgEmpty));
    }

    private void resetList() {
        LinearLayout mvgSortMenu = (LinearLayout) findViewById(R.id.mvgSortMenu);
        mvgSortMenu.setVisibility(View.GONE);
        // This query is repeated by the adapter's notifyDataSetChanged, which always reloads
        // before redrawing.
        mFavoriteList = mDB.getMangas(mMode, 0, mOrderBy, null);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Reads rows from the static list and binds each one, including the tags and listeners the
     * activity's handlers rely on.
     */
    private final class FavoriteListAdapter extends BaseAdapter {

        private LayoutInflater	mInflater;

        public FavoriteListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A list that was never loaded counts as empty, so the empty view shows.
            return null == mFavoriteList ? 0 : mFavoriteList.size();
        }

        @Override
        public Manga getItem(int position) {
            return mFavoriteList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id is only valid until the next reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Manga manga = getItem(position);

            ViewHolder holder;
            // Inflates and caches child views only when the list has no view to recycle.
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_item_manga, null);
                holder.mivCover = (ImageView) convertView.findViewById(R.id.mivCover);
                holder.mtvDisplayname = (TextView) convertView.findViewById(R.id.mtvDisplayname);
                holder.mtvAuthor = (TextView) convertView.findViewById(R.id.mtvAuthor);
                holder.mtvCompleted = (TextView) convertView.findViewById(R.id.mtvCompleted);
                holder.mtvNewChapter = (TextView) convertView.findViewById(R.id.mtvNewChapter);
                holder.mtvLastChapter = (TextView) convertView.findViewById(R.id.mtvLastChapter);
                holder.mtvUpdatedAt = (TextView) convertView.findViewById(R.id.mtvUpdatedAt);
                holder.mbtnDelete = (Button) convertView.findViewById(R.id.mbtnDelete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The activity handles delete clicks for every row; the button's Manga tag tells it
            // which entry to remove.
            holder.mbtnDelete.setOnClickListener(ActivityFavorite.this);
            // A recycled row must not keep the delete button another row's swipe showed.
            holder.mbtnDelete.setVisibility(View.GONE);

            // mangaId is stored as a string and must parse as an int, or this row throws while
            // binding.
            int mangaId = Integer.parseInt(manga.mangaId);
            // covers are stored in folders of 500
            final int section = (mangaId - 1) / 500 + 1;
            // Pads to at least three digits: id 7 becomes "007" in section 1, while id 1001 stays
            // "1001" in section (1000/500)+1 = 3.
            final String pid = String.format("%03d", mangaId);
            // Covers are read from the local cache only; a missing file leaves the image blank.
            final Bitmap bmp = AppCache.getBitmap("comic/cover/" + section + "/" + pid + ".jpg", "cover");
            if (null != bmp) {
                holder.mivCover.setImageBitmap(bmp);
            } else {
                // Clears a recycled row's old cover when this manga has none cached.
                holder.mivCover.setImageDrawable(null);
            }
            holder.mtvDisplayname.setText(manga.displayname);
            // Empty or null text fields show "-" in the same template so every row keeps the same
            // layout.
            if (TextUtils.isEmpty(manga.author)) {
                holder.mtvAuthor.setText(String.format(getString(R.string.ui_author), "-"));
            } else {
                holder.mtvAuthor.setText(String.format(getString(R.string.ui_author), manga.author));
            }
            if (TextUtils.isEmpty(manga.lastReadChapterDisplayname)) {
                holder.mtvLastChapter.setText(String.format(getString(R.string.ui_last_read), "-"));
            } else {
                holder.mtvLastChapter.setText(String.format(getString(R.string.ui_last_read), manga.lastReadChapterDisplayname));
            }
            if (TextUtils.isEmpty(manga.latestChapterDisplayname)) {
                holder.mtvNewChapter.setText(String.format(getString(R.string.ui_new_chapter), "-"));
            } else {
                holder.mtvNewChapter.setText(String.format(getString(R.string.ui_new_chapter), manga.latestChapterDisplayname));
            }

            holder.mtvCompleted.setText(manga.isCompleted ? getString(R.string.ui_completed) : getString(R.string.ui_uncompleted));

            // The time line shows last-read time in recent and favorite modes, update time in
            // reminder mode; the flags set here mark the objects as belonging to the list being
            // shown.
            switch (mMode) {
                case MODE_RECENT:
                    manga.isRead = true;
                    if (manga.lastReadTime != null) {
                        holder.mtvUpdatedAt.setText(String.format(getString(R.string.ui_last_read_time), FormatUtils.getCountDownDateTime(manga.lastReadTime)));
                    } else {
                        holder.mtvUpdatedAt.setText(String.format(getString(R.string.ui_last_read_time), "-"));
                    }
                    break;
                case MODE_REMIND:
                    if (manga.updatedAt != null) {
                        holder.mtvUpdatedAt.setText(String.format(getString(R.string.ui_update_at), FormatUtils.getCountDownDateTime(manga.updatedAt)));
                    } else {
                        holder.mtvUpdatedAt.setText(String.format(getString(R.string.ui_update_at), "-"));
                    }
                    manga.isFavorite = true;
                    break;
                case MODE_FAVORITE:
                    manga.isFavorite = true;
                    if (manga.lastReadTime != null) {
                        holder.mtvUpdatedAt.setText(String.format(getString(R.string.ui_last_read_time), FormatUtils.getCountDownDateTime(manga.lastReadTime)));
                    } else {
                        holder.mtvUpdatedAt.setText(String.format(getString(R.string.ui_last_read_time), "-"));
                    }
                    break;
            }
            // Stores the row's Manga on the delete button for both onClick and the tap branch of
            // onTouch.
            holder.mbtnDelete.setTag(manga);
            // Set on every bind so recycled rows keep swipe and tap handling.
            convertView.setOnTouchListener(ActivityFavorite.this);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Overridden so every refresh first re-reads the list from the database with the
            // current mode and order.
            AppUtils.logV(this, "notifyDataSetChanged()");
            try {
                // On an SQL error the previous list stays and is redrawn unchanged.
                mFavoriteList = mDB.getMangas(mMode, 0, mOrderBy, null);
            } catch (final SQLException e) {
                AppUtils.logE(this, e.getMessage());
            }
            super.notifyDataSetChanged();
        }

    }

    /**
     * Removes every entry of the current mode and redraws the now-empty list.
     */
    private void clear() {
        AppUtils.logI(this, "Clear Favorite.");
        try {
            // The returned count packs two numbers: thousands are read as mangas and the remainder
            // as chapters.
            final int cleared = mDB.clearManga(mMode);
            if (0 == cleared) {
                AppUtils.logE(this, "Remove none.");
            } else {
                // For example, 2003 is logged as 2 mangas and 3 chapters.
                AppUtils.logW(this, "Remove " + cleared / 1000 + " mangas " + cleared % 1000 + " chapters.");
            }
        } catch (SQLException e) {
            AppUtils.logE(this, e.getMessage());
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Binding callbacks: on connect the binder is cast to CoreService.CoreBinder to obtain the
     * service instance.
     */
    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coreService = ((CoreService.CoreBinder) service).getService();
            AppUtils.logV(this, "onServiceConnected()");
        }
    };

}
