/*
 * Wraps one writable SQLite database; open() must set it before any other call, because every
 * query goes through mDB. Rows are refreshed by an insert that ignores a conflict on the table's
 * UNIQUE key, followed by an update of the existing row. Offline downloads move through the tables
 * in order: insertLixianChapter queues a chapter, and getUninitLixianChapter hands out one with no
 * page count. updateLixianChapterIndexMax and insertLixianContents then store its pages,
 * getUndownloadContent hands out waiting pages, and updateLixianContentDownload and
 * updateDownloadCount record each result up to the manga. Several deletes pack their row counts
 * into one int.
 */
package com.misatra.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.misatra.data.Chapter;
import com.misatra.data.ChapterList;
import com.misatra.data.ImageContent;
import com.misatra.data.Manga;
import com.misatra.manhua.CoreService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's database. Mangas are stored by mode: favourites (CoreService.MODE_FAVORITE) and
 * reading history (MODE_RECENT); MODE_REMIND lists the favourites that have a new chapter. A
 * favourite is deleted softly, so that synFavor can upload the deletion. Beside them: the chapters
 * read with their progress, and the offline mangas, chapters and page contents.
 */
public class AppSQLite extends SQLiteOpenHelper {
	private static final String DB_NAME = "manhua.db";
	private static final int DB_VERSION = 1;

	private static final String T_MANGA = "manga";
	private static final String T_CHAPTER = "chapter";
	private static final String T_LX_MANGA = "lixian_manga";
	private static final String T_LX_CHAPTER = "lixian_chapter";
	private static final String T_LX_CONTENT = "lixian_content";

	// Content download states
	private static final int CONTENT_WAITING = 0;
	private static final int CONTENT_DONE = 1;
	/**
	 * Set by callers through updateLixianContentDownload; resetDownloadingContent turns it back to
	 * waiting.
	 */
	private static final int CONTENT_DOWNLOADING = 2;

	/**
	 * Null until open() and again after close(); every query dereferences it, so a call outside
	 * that window throws NullPointerException.
	 */
	private SQLiteDatabase mDB;

	public AppSQLite(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE (iMode, sMangaId) lets one manga hold one row per mode, which the
		// insert-then-update in insertManga relies on.
		db.execSQL("CREATE TABLE " + T_MANGA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, iMode INTEGER, sMangaId TEXT, sDisplayname TEXT, sAuthor TEXT,"
				+ " iIsCompleted INTEGER, iChapterCount INTEGER, iHasNewChapter INTEGER, sLatestChapterId TEXT, sLatestChapterDisplayname TEXT,"
				+ " sLastReadChapterId TEXT, sLastReadChapterDisplayname TEXT, iUpdateTime INTEGER, iAddTime INTEGER, iLastReadTime INTEGER,"
				+ " iIsDelete INTEGER DEFAULT 0, iIsUpload INTEGER DEFAULT 0, sSection TEXT, UNIQUE (iMode, sMangaId))");
		// Chapter progress has one row per chapter id, with no mode, so it is shared by every list
		// the manga is in.
		db.execSQL("CREATE TABLE " + T_CHAPTER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sChapterId TEXT UNIQUE, sMangaId TEXT, sDisplayname TEXT,"
				+ " iPageIndexMax INTEGER, iPageIndexLastRead INTEGER)");
		db.execSQL("CREATE TABLE " + T_LX_MANGA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sMangaId TEXT UNIQUE, sDisplayname TEXT, sAuthor TEXT,"
				+ " iChapterCount INTEGER DEFAULT 0, iChapterDownload INTEGER DEFAULT 0, iIsPause INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE " + T_LX_CHAPTER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sChapterId TEXT UNIQUE, sMangaId TEXT, sDisplayname TEXT,"
				+ " iPageIndexMax INTEGER DEFAULT 0, iPageDownload INTEGER DEFAULT 0, iIsPause INTEGER DEFAULT 0)");
		// Page rows have no unique key; insertLixianContents deletes a chapter's pages before
		// writing new ones, so a chapter's pages are not stored twice.
		db.execSQL("CREATE TABLE " + T_LX_CONTENT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sMangaId TEXT, sChapterId TEXT, iIndex INTEGER,"
				+ " sUrl TEXT, sFileName TEXT, iDownload INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean isOpen() {
		return mDB != null && mDB.isOpen();
	}

	public AppSQLite open() {
		mDB = getWritableDatabase();
		return this;
	}

	@Override
	public synchronized void close() {
		super.close();
		mDB = null;
	}

	/**
	 * Binds values as text through String.valueOf: args(2, "15") gives {"2", "15"}, and a null
	 * becomes the text "null", not SQL NULL.
	 */
	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	private int count(String sql, Object... values) {
		Cursor c = mDB.rawQuery(sql, args(values));
		try {
			// Reads column 0 of the first row, or 0 when there is none; it serves both COUNT(*)
			// and reading back an _id.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private static int flag(boolean value) {
		return value ? 1 : 0;
	}

	private static long millis(java.util.Calendar time, long otherwise) {
		return time != null ? time.getTimeInMillis() : otherwise;
	}

	// ------------------------------ Mangas by mode ------------------------------

	/** MODE_REMIND reads the favourites that have a new chapter. */
	private static String modeWhere(int mode) {
		// The mode number is appended to the SQL directly, not bound; only sMangaId and similar
		// values go through args.
		return mode == CoreService.MODE_REMIND ? "iMode = " + CoreService.MODE_FAVORITE + " AND iHasNewChapter = 1" : "iMode = " + mode;
	}

	private ArrayList<Manga> readMangas(Cursor c) {
		ArrayList<Manga> list = new ArrayList<Manga>();
		try {
			while (c.moveToNext()) {
				// The time zone passed is the device's current one, not a stored value; the cursor
				// is closed even if a column is missing.
				Manga manga = Manga.getFavoriteManga(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("sMangaId")),
						c.getString(c.getColumnIndexOrThrow("sDisplayname")), c.getInt(c.getColumnIndexOrThrow("iIsCompleted")) == 1,
						c.getInt(c.getColumnIndexOrThrow("iChapterCount")), c.getInt(c.getColumnIndexOrThrow("iHasNewChapter")) == 1,
						c.getString(c.getColumnIndexOrThrow("sLatestChapterId")), c.getString(c.getColumnIndexOrThrow("sLatestChapterDisplayname")),
						c.getString(c.getColumnIndexOrThrow("sLastReadChapterId")), c.getLong(c.getColumnIndexOrThrow("iUpdateTime")),
						java.util.TimeZone.getDefault().getID(), c.getString(c.getColumnIndexOrThrow("sSection")),
						c.getInt(c.getColumnIndexOrThrow("iIsUpload")) == 1, c.getInt(c.getColumnIndexOrThrow("iIsDelete")) == 1,
						c.getInt(c.getColumnIndexOrThrow("iMode")), c.getString(c.getColumnIndexOrThrow("sLastReadChapterDisplayname")),
						c.getLong(c.getColumnIndexOrThrow("iAddTime")), c.getString(c.getColumnIndexOrThrow("sAuthor")),
						c.getLong(c.getColumnIndexOrThrow("iLastReadTime")));
				list.add(manga);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public ArrayList<Manga> getMangas(int mode, int isDelete, String orderBy, String limit) {
		// isDelete picks live rows (0) or softly deleted ones (1); orderBy and limit are raw SQL
		// fragments, or null for none.
		return readMangas(mDB.query(T_MANGA, null, modeWhere(mode) + " AND iIsDelete = ?", args(isDelete), null, null, orderBy, limit));
	}

	/** A favourite deleted softly counts as absent. */
	public Manga getMangaByMangaId(String mangaId, int mode) {
		ArrayList<Manga> list = readMangas(mDB.query(T_MANGA, null, modeWhere(mode) + " AND iIsDelete = 0 AND sMangaId = ?", args(mangaId), null, null, null));
		return list.isEmpty() ? null : list.get(0);
	}

	/** Mangas of a mode changed after since (ms), soft deletions included. */
	public ArrayList<Manga> getModifiedMangas(int mode, long since) {
		// Rows come oldest change first; a softly deleted favourite qualifies because deleteManga
		// stamps its update time.
		return readMangas(mDB.query(T_MANGA, null, modeWhere(mode) + " AND iUpdateTime > ?", args(since), null, null, "iUpdateTime"));
	}

	/**
	 * Stores a manga in a mode, or refreshes the row it already has there (a softly deleted
	 * favourite comes back). Unset add and update times become now; a history row is read now.
	 */
	public long insertManga(Manga manga, int mode) {
		long now = System.currentTimeMillis();
		ContentValues values = mangaValues(manga);
		values.put("iMode", mode);
		values.put("iAddTime", millis(manga.addTime, now));
		values.put("iUpdateTime", millis(manga.updatedAt, now));
		values.put("iLastReadTime", millis(manga.lastReadTime, mode == CoreService.MODE_RECENT ? now : 0));
		values.put("iIsDelete", 0);
		// CONFLICT_IGNORE gives -1 when the (iMode, sMangaId) row exists; the update then
		// overwrites every field, including add time and iIsDelete.
		long id = mDB.insertWithOnConflict(T_MANGA, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {
			mDB.update(T_MANGA, values, "iMode = ? AND sMangaId = ?", args(mode, manga.mangaId));
			// The update does not return the row id, so it is read back by query.
			id = count("SELECT _id FROM " + T_MANGA + " WHERE iMode = ? AND sMangaId = ?", mode, manga.mangaId);
		}
		return id;
	}

	private static ContentValues mangaValues(Manga manga) {
		ContentValues values = new ContentValues();
		values.put("sMangaId", manga.mangaId);
		values.put("sDisplayname", manga.displayname);
		values.put("sAuthor", manga.author);
		values.put("iIsCompleted", flag(manga.isCompleted));
		values.put("iChapterCount", manga.chapterCount);
		values.put("iHasNewChapter", flag(manga.hasNewChapter));
		values.put("sLatestChapterId", manga.latestChapterId);
		values.put("sLatestChapterDisplayname", manga.latestChapterDisplayname);
		values.put("sLastReadChapterId", manga.lastReadChapterId);
		values.put("sLastReadChapterDisplayname", manga.lastReadChapterDisplayname);
		values.put("iIsUpload", flag(manga.isUpload));
		values.put("sSection", manga.section);
		return values;
	}

	/** Refreshes a stored manga's info; its times change only where the manga has them. */
	public int updateManga(Manga manga, int mode) {
		ContentValues values = mangaValues(manga);
		// iIsDelete comes from the manga, so this call can both mark a row deleted and bring it
		// back.
		values.put("iIsDelete", flag(manga.isDelete));
		if (manga.updatedAt != null) {
			values.put("iUpdateTime", manga.updatedAt.getTimeInMillis());
		}
		if (manga.lastReadTime != null) {
			values.put("iLastReadTime", manga.lastReadTime.getTimeInMillis());
		}
		// No iIsDelete filter here, so softly deleted rows are updated too; with MODE_REMIND only
		// favourites that still have a new chapter match.
		return mDB.update(T_MANGA, values, modeWhere(mode) + " AND sMangaId = ?", args(manga.mangaId));
	}

	/**
	 * A favourite is marked deleted now; a history row goes with its chapters' progress; a
	 * reminder is cleared from its favourite.
	 */
	public int deleteManga(Manga manga, int mode) {
		ContentValues values = new ContentValues();
		switch (mode) {
		case CoreService.MODE_FAVORITE:
			values.put("iIsDelete", 1);
			values.put("iIsUpload", 0);
			values.put("iUpdateTime", System.currentTimeMillis());
			// Clearing iIsUpload and stamping the time makes getModifiedMangas report the
			// deletion; the iIsDelete = 0 filter makes a second delete change nothing and keeps
			// the first time.
			return mDB.update(T_MANGA, values, "iMode = 1 AND iIsDelete = 0 AND sMangaId = ?", args(manga.mangaId));
		case CoreService.MODE_RECENT:
			// Chapter progress is keyed only by manga, so it is removed for the manga whatever
			// list it is in, before its history row goes.
			mDB.delete(T_CHAPTER, "sMangaId = ?", args(manga.mangaId));
			return mDB.delete(T_MANGA, "iMode = 2 AND sMangaId = ?", args(manga.mangaId));
		default:
			// Any other mode, MODE_REMIND included, only clears the new-chapter flag; the
			// favourite itself stays.
			values.put("iHasNewChapter", 0);
			return mDB.update(T_MANGA, values, modeWhere(mode) + " AND sMangaId = ?", args(manga.mangaId));
		}
	}

	/** Empties a list as deleteManga does each row; gives mangas * 1000 + chapters. */
	public int clearManga(int mode) {
		int chapters = 0;
		if (mode == CoreService.MODE_RECENT) {
			// The chapters go first, because the subquery finds them through the history rows
			// about to be deleted; 3 mangas and 40 chapters give 3 * 1000 + 40 = 3040.
			chapters = mDB.delete(T_CHAPTER, "sMangaId IN (SELECT sMangaId FROM " + T_MANGA + " WHERE iMode = 2)", null);
			return mDB.delete(T_MANGA, "iMode = 2", null) * 1000 + chapters;
		}
		int mangas = 0;
		// Other modes go row by row through deleteManga, so favourites are softly deleted with
		// fresh update times; chapters stays 0.
		for (Manga manga : getMangas(mode, 0, null, null)) {
			mangas += deleteManga(manga, mode);
		}
		return mangas * 1000 + chapters;
	}

	/** Removes every manga of every mode; gives how many. */
	public int clearDb() {
		// The "1" clause makes delete report the row count; chapter progress and offline tables
		// are left as they are.
		return mDB.delete(T_MANGA, "1", null);
	}

	// ------------------------------ Chapters read ------------------------------

	private ContentValues chapterValues(Chapter chapter) {
		ContentValues values = new ContentValues();
		values.put("sChapterId", chapter.chapterId);
		// Without a manga, sMangaId is left out: an update keeps the stored id, and an insert
		// leaves it NULL.
		if (chapter.manga != null) {
			values.put("sMangaId", chapter.manga.mangaId);
		}
		values.put("sDisplayname", chapter.displayname);
		values.put("iPageIndexMax", chapter.pageIndexMax);
		values.put("iPageIndexLastRead", chapter.pageIndexLastRead);
		return values;
	}

	public long insertChapter(Chapter chapter) {
		ContentValues values = chapterValues(chapter);
		long id = mDB.insertWithOnConflict(T_CHAPTER, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {
			// A page count of 0 (a synced history row) leaves the count the reader stored.
			if (chapter.pageIndexMax == 0) values.remove("iPageIndexMax");
			mDB.update(T_CHAPTER, values, "sChapterId = ?", args(chapter.chapterId));
			// As in insertManga, the existing row's _id is read back after the update.
			id = count("SELECT _id FROM " + T_CHAPTER + " WHERE sChapterId = ?", chapter.chapterId);
		}
		return id;
	}

	/**
	 * Saves the progress; the manga's history row is then read at this chapter and page (its
	 * section, which synRecent uploads), now.
	 */
	public int updateChapter(Chapter chapter) {
		// The returned count covers only the chapter row; the history update below may match no
		// row if the manga is not in history.
		int rows = mDB.update(T_CHAPTER, chapterValues(chapter), "sChapterId = ?", args(chapter.chapterId));
		if (chapter.manga != null) {
			long now = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put("sLastReadChapterId", chapter.chapterId);
			values.put("sLastReadChapterDisplayname", chapter.displayname);
			// The last read page index is stored as text in sSection.
			values.put("sSection", String.valueOf(chapter.pageIndexLastRead));
			values.put("iLastReadTime", now);
			values.put("iUpdateTime", now);
			mDB.update(T_MANGA, values, "iMode = 2 AND sMangaId = ?", args(chapter.manga.mangaId));
		}
		return rows;
	}

	private ArrayList<Chapter> readChapters(Cursor c, boolean lixian) {
		ArrayList<Chapter> list = new ArrayList<Chapter>();
		try {
			while (c.moveToNext()) {
				Chapter chapter = new Chapter(c.getString(c.getColumnIndexOrThrow("sChapterId")), c.getString(c.getColumnIndexOrThrow("sDisplayname")), null);
				chapter._id = c.getLong(c.getColumnIndexOrThrow("_id"));
				chapter.pageIndexMax = c.getInt(c.getColumnIndexOrThrow("iPageIndexMax"));
				if (lixian) {
					chapter.pageDownload = c.getInt(c.getColumnIndexOrThrow("iPageDownload"));
					chapter.isPause = c.getInt(c.getColumnIndexOrThrow("iIsPause")) == 1;
					// 2 means every page is stored: 20 of 20 gives 2, while 0 pages known (list
					// not fetched yet) gives 1.
					chapter.isDownload = chapter.pageIndexMax > 0 && chapter.pageDownload >= chapter.pageIndexMax ? 2 : 1;
				} else {
					// Reading-progress rows carry iPageIndexLastRead, which the offline table
					// lacks.
					chapter.pageIndexLastRead = c.getInt(c.getColumnIndexOrThrow("iPageIndexLastRead"));
				}
				list.add(chapter);
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static HashMap<String, Chapter> byChapterId(ArrayList<Chapter> chapters) {
		HashMap<String, Chapter> map = new HashMap<String, Chapter>();
		for (Chapter chapter : chapters) {
			// A later chapter with the same id would replace an earlier one; the UNIQUE sChapterId
			// keeps each table to one row per id.
			map.put(chapter.chapterId, chapter);
		}
		return map;
	}

	public Chapter getChapterByChapterId(String chapterId) {
		ArrayList<Chapter> list = readChapters(mDB.query(T_CHAPTER, null, "sChapterId = ?", args(chapterId), null, null, null), false);
		return list.isEmpty() ? null : list.get(0);
	}

	public HashMap<String, Chapter> getChaptersByMangaId(String mangaId) {
		return byChapterId(readChapters(mDB.query(T_CHAPTER, null, "sMangaId = ?", args(mangaId), null, null, null), false));
	}

	// ------------------------------ Offline mangas and chapters ------------------------------

	public long insertLixianChapter(Chapter chapter, Manga manga) {
		ContentValues values = new ContentValues();
		values.put("sChapterId", chapter.chapterId);
		values.put("sMangaId", manga.mangaId);
		values.put("sDisplayname", chapter.displayname);
		// Gives -1 when the chapter is already queued; its page count stays 0 by default, which
		// marks it for getUninitLixianChapter.
		return mDB.insertWithOnConflict(T_LX_CHAPTER, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public int getLixianChapterCount(Manga manga) {
		return count("SELECT COUNT(*) FROM " + T_LX_CHAPTER + " WHERE sMangaId = ?", manga.mangaId);
	}

	private int getCompleteChapterCount(String mangaId) {
		// Uses the same completeness test as readChapters' isDownload of 2.
		return count("SELECT COUNT(*) FROM " + T_LX_CHAPTER + " WHERE sMangaId = ? AND iPageIndexMax > 0 AND iPageDownload >= iPageIndexMax", mangaId);
	}

	/** Stores the offline manga with manga.chapterCount, or refreshes it. */
	public long insertLixianManga(Manga manga) {
		ContentValues values = new ContentValues();
		values.put("sMangaId", manga.mangaId);
		values.put("sDisplayname", manga.displayname);
		values.put("sAuthor", manga.author);
		values.put("iChapterCount", manga.chapterCount);
		// The downloaded count is recomputed from the chapter rows rather than taken from the
		// manga.
		values.put("iChapterDownload", getCompleteChapterCount(manga.mangaId));
		long id = mDB.insertWithOnConflict(T_LX_MANGA, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {
			mDB.update(T_LX_MANGA, values, "sMangaId = ?", args(manga.mangaId));
		}
		// Gives -1 when the row existed and was only refreshed.
		return id;
	}

	/** section is a WHERE clause, or null for every offline manga. */
	public ArrayList<Manga> getLixianMangas(String section, String orderBy) {
		ArrayList<Manga> list = new ArrayList<Manga>();
		// section is used as a raw SQL selection with no bound arguments.
		Cursor c = mDB.query(T_LX_MANGA, null, section, null, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				Manga manga = new Manga(c.getString(c.getColumnIndexOrThrow("sMangaId")), c.getString(c.getColumnIndexOrThrow("sDisplayname")));
				manga._id = c.getLong(c.getColumnIndexOrThrow("_id"));
				manga.author = c.getString(c.getColumnIndexOrThrow("sAuthor"));
				manga.chapterCount = c.getInt(c.getColumnIndexOrThrow("iChapterCount"));
				manga.chapterDownload = c.getInt(c.getColumnIndexOrThrow("iChapterDownload"));
				manga.isPause = c.getInt(c.getColumnIndexOrThrow("iIsPause")) == 1;
				list.add(manga);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Gives mangas * 1000000 + chapters * 1000. */
	public int deleteLixianManga(Manga manga) {
		mDB.delete(T_LX_CONTENT, "sMangaId = ?", args(manga.mangaId));
		int chapters = mDB.delete(T_LX_CHAPTER, "sMangaId = ?", args(manga.mangaId));
		return mDB.delete(T_LX_MANGA, "sMangaId = ?", args(manga.mangaId)) * 1000000 + chapters * 1000;
	}

	/** Gives chapters * 1000 + pages. */
	public int deleteLixianChapter(Chapter chapter) {
		int pages = mDB.delete(T_LX_CONTENT, "sChapterId = ?", args(chapter.chapterId));
		return mDB.delete(T_LX_CHAPTER, "sChapterId = ?", args(chapter.chapterId)) * 1000 + pages;
	}

	public int updateLixianMangaCount(Manga manga) {
		ContentValues values = new ContentValues();
		values.put("iChapterCount", getLixianChapterCount(manga));
		values.put("iChapterDownload", getCompleteChapterCount(manga.mangaId));
		return mDB.update(T_LX_MANGA, values, "sMangaId = ?", args(manga.mangaId));
	}

	/** Pauses or resumes the manga and all its chapters. */
	public int updateLixianMangaDownloadStatus(Manga manga, boolean isPause) {
		ContentValues values = new ContentValues();
		values.put("iIsPause", flag(isPause));
		// Chapters are paused with the manga so each is skipped by the queue queries; the count
		// returned is of manga rows only.
		mDB.update(T_LX_CHAPTER, values, "sMangaId = ?", args(manga.mangaId));
		return mDB.update(T_LX_MANGA, values, "sMangaId = ?", args(manga.mangaId));
	}

	public int updateLixianChapterDownloadStatus(Chapter chapter, boolean isPause) {
		ContentValues values = new ContentValues();
		values.put("iIsPause", flag(isPause));
		return mDB.update(T_LX_CHAPTER, values, "sChapterId = ?", args(chapter.chapterId));
	}

	/** The offline chapters of a manga, in one group. */
	public ChapterList getChapterList(Manga manga) {
		ChapterList list = new ChapterList(manga);
		// Ordered by _id, which is the order the chapters were queued.
		for (Chapter chapter : readChapters(mDB.query(T_LX_CHAPTER, null, "sMangaId = ?", args(manga.mangaId), null, null, "_id"), true)) {
			chapter.manga = manga;
			list.add("离线章节", chapter);
		}
		return list;
	}

	/** The offline chapters of a manga by chapter id; type 0 is every one queued or stored. */
	public HashMap<String, Chapter> getChapterList(Manga manga, int type) {
		return byChapterId(readChapters(mDB.query(T_LX_CHAPTER, null, "sMangaId = ?", args(manga.mangaId), null, null, null), true));
	}

	/** The next offline chapter whose page list is not fetched yet, paused ones left out. */
	public Chapter getUninitLixianChapter() {
		Cursor c = mDB.rawQuery("SELECT c.sChapterId, c.sDisplayname, m.sMangaId, m.sDisplayname, c._id FROM " + T_LX_CHAPTER + " c JOIN " + T_LX_MANGA
				+ " m ON c.sMangaId = m.sMangaId WHERE c.iPageIndexMax = 0 AND c.iIsPause = 0 AND m.iIsPause = 0 ORDER BY c._id LIMIT 1", null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			// The Manga carries only id and display name, enough for insertLixianContents to key
			// the pages.
			Chapter chapter = new Chapter(c.getString(0), c.getString(1), new Manga(c.getString(2), c.getString(3)));
			chapter._id = c.getLong(4);
			return chapter;
		} finally {
			c.close();
		}
	}

	public int updateLixianChapterIndexMax(Chapter chapter) {
		ContentValues values = new ContentValues();
		values.put("iPageIndexMax", chapter.pageIndexMax);
		return mDB.update(T_LX_CHAPTER, values, "sChapterId = ?", args(chapter.chapterId));
	}

	public void insertLixianContents(Chapter chapter, String[] pageUrls) {
		// The transaction replaces the page list as a whole; if any insert throws, endTransaction
		// rolls back and the old pages stay.
		mDB.beginTransaction();
		try {
			mDB.delete(T_LX_CONTENT, "sChapterId = ?", args(chapter.chapterId));
			for (int i = 0; i < pageUrls.length; i++) {
				ContentValues values = new ContentValues();
				// chapter.manga must not be null here.
				values.put("sMangaId", chapter.manga.mangaId);
				values.put("sChapterId", chapter.chapterId);
				// Indexes start at 1: three URLs give pages 1, 2 and 3.
				values.put("iIndex", i + 1);
				values.put("sUrl", pageUrls[i]);
				values.put("iDownload", CONTENT_WAITING);
				mDB.insert(T_LX_CONTENT, null, values);
			}
			mDB.setTransactionSuccessful();
		} finally {
			mDB.endTransaction();
		}
	}

	public int resetDownloadingContent() {
		ContentValues values = new ContentValues();
		values.put("iDownload", CONTENT_WAITING);
		// Every page left marked downloading becomes waiting, so getUndownloadContent offers it
		// again; gives how many.
		return mDB.update(T_LX_CONTENT, values, "iDownload = ?", args(CONTENT_DOWNLOADING));
	}

	private ImageContent readContent(Cursor c) {
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			ImageContent content = new ImageContent();
			// The column order must match the SELECT lists of both callers.
			content._id = c.getLong(0);
			content.mUrl = c.getString(1);
			content.mMangaId = c.getString(2);
			content.mChapterId = c.getString(3);
			return content;
		} finally {
			c.close();
		}
	}

	/** The next waiting page, paused chapters and mangas left out. */
	public ImageContent getUndownloadContent() {
		return readContent(mDB.rawQuery("SELECT p._id, p.sUrl, p.sMangaId, p.sChapterId FROM " + T_LX_CONTENT + " p JOIN " + T_LX_CHAPTER
				+ " c ON p.sChapterId = c.sChapterId JOIN " + T_LX_MANGA + " m ON p.sMangaId = m.sMangaId"
				+ " WHERE p.iDownload = ? AND c.iIsPause = 0 AND m.iIsPause = 0 ORDER BY c._id, p.iIndex LIMIT 1", args(CONTENT_WAITING)));
	}

	public ImageContent getLixianImageContent(long id) {
		return readContent(mDB.rawQuery("SELECT _id, sUrl, sMangaId, sChapterId FROM " + T_LX_CONTENT + " WHERE _id = ?", args(id)));
	}

	public int updateLixianContentDownload(long id, int state, String fileName) {
		ContentValues values = new ContentValues();
		values.put("iDownload", state);
		// A null file name keeps the one already stored.
		if (fileName != null) {
			values.put("sFileName", fileName);
		}
		return mDB.update(T_LX_CONTENT, values, "_id = ?", args(id));
	}

	/** Recounts the chapter's stored pages, then the manga's stored chapters. */
	public void updateDownloadCount(String chapterId) {
		// A correlated count of done pages; the chapter id is bound twice, once for the count and
		// once for the row.
		mDB.execSQL("UPDATE " + T_LX_CHAPTER + " SET iPageDownload = (SELECT COUNT(*) FROM " + T_LX_CONTENT
				+ " WHERE sChapterId = ? AND iDownload = ?) WHERE sChapterId = ?", new Object[] { chapterId, CONTENT_DONE, chapterId });
		Cursor c = mDB.rawQuery("SELECT sMangaId FROM " + T_LX_CHAPTER + " WHERE sChapterId = ?", args(chapterId));
		try {
			// If the chapter row is gone, no manga count is touched.
			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("iChapterDownload", getCompleteChapterCount(c.getString(0)));
				mDB.update(T_LX_MANGA, values, "sMangaId = ?", args(c.getString(0)));
			}
		} finally {
			c.close();
		}
	}

	/** The stored pages' file names in reading order. */
	public String[] getLixianContentFileNames(String chapterId) {
		Cursor c = mDB.rawQuery("SELECT sFileName FROM " + T_LX_CONTENT + " WHERE sChapterId = ? AND iDownload = ? ORDER BY iIndex", args(chapterId, CONTENT_DONE));
		try {
			// Only done pages are listed: with pages 1, 2 and 4 stored, the array holds their
			// three names in that order.
			String[] names = new String[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				names[i] = c.getString(0);
			}
			return names;
		} finally {
			c.close();
		}
	}

	/**
	 * Each favourite's cover, keyed by its file name in the cover cache, with its path on the
	 * image server (covers are in folders of 500, as ActivityFavorite reads them).
	 */
	public HashMap<String, String> getUndownloadCover() {
		HashMap<String, String> covers = new HashMap<String, String>();
		for (Manga manga : getMangas(CoreService.MODE_FAVORITE, 0, null, null)) {
			try {
				int mangaId = Integer.parseInt(manga.mangaId);
				// Manga id 1234 gives folder (1233 / 500) + 1 = 3 and path comic/cover/3/1234.jpg;
				// id 7 gives folder 1 and 007.jpg.
				String path = "comic/cover/" + ((mangaId - 1) / 500 + 1) + "/" + String.format("%03d", mangaId) + ".jpg";
				covers.put(AppCache.getFileName(path), path);
			} catch (NumberFormatException e) {
				AppUtils.logW(this, "No cover for " + manga.mangaId);
			}
		}
		return covers;
	}
}
