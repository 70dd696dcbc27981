/*
 * Models one manga with its server URL, fields refreshed from the info JSON, and a factory that
 * rebuilds a stored manga from database values. getChapterList both changes this manga and
 * replaces its chapterList, giving each Chapter a back reference to this object. getFavoriteManga
 * maps the stored mode to isFavorite or isRead and millisecond times to Calendars in the stored
 * zone.
 */
package com.misatra.data;

import com.misatra.manhua.App;
import com.misatra.manhua.CoreService;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manga implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until a database insert gives a row id.
	 */
	public long _id = -1;
	public String mangaId;
	public String displayname;
	public String author;
	public boolean isCompleted;
	public int chapterCount;
	public int chapterDownload;
	public boolean hasNewChapter;
	public String latestChapterId;
	public String latestChapterDisplayname;
	public String lastReadChapterId;
	public String lastReadChapterDisplayname;
	public Calendar updatedAt;
	public Calendar addTime;
	public Calendar lastReadTime;
	public boolean isDelete;
	public boolean isUpload;
	public boolean isFavorite;
	public boolean isRead;
	public boolean isPause;
	public String section;
	public int click;
	/**
	 * Kept as the raw string from the info JSON, while Chapter.lastpost is a number.
	 */
	public String lastPost;
	public String details;
	public String cover;
	public ChapterList chapterList;

	public Manga(String mangaId, String displayname) {
		this.mangaId = mangaId;
		this.displayname = displayname;
	}

	/** The manga's JSON on the server. */
	public String getUrl() {
		return App.URL_BASE + "Book/Info?bid=" + mangaId;
	}

	/**
	 * Fills the manga's info, details and cover URL from its JSON and returns its chapters in their
	 * groups.
	 */
	public ChapterList getChapterList(JSONObject response) {
		// Fields read with a fallback keep their current value when the key is missing; the others
		// reset to 0, false or an empty string.
		displayname = response.optString("bookname", displayname);
		author = response.optString("author", author);
		isCompleted = response.optInt("status") == 1;
		click = response.optInt("click");
		lastPost = response.optString("lastpost");
		details = response.optString("intro");
		// The cover path is relative, so the current image server is prepended.
		cover = App.getImageServer() + response.optString("cover");
		latestChapterId = response.optString("upcid", latestChapterId);
		latestChapterDisplayname = response.optString("upchapname", latestChapterDisplayname);
		chapterCount = response.optInt("postnum", chapterCount);

		// A fresh list on every call, so parsing twice never duplicates chapters.
		chapterList = new ChapterList(this);
		JSONArray groups = response.optJSONArray("groups");
		// Without a "groups" array the list stays empty; entries sharing a group name merge into
		// one group through ChapterList.add.
		for (int i = 0; groups != null && i < groups.length(); i++) {
			JSONObject group = groups.optJSONObject(i);
			JSONArray chapters = group.optJSONArray("chapters");
			for (int j = 0; chapters != null && j < chapters.length(); j++) {
				JSONObject item = chapters.optJSONObject(j);
				Chapter chapter = new Chapter(item.optString("cid"), item.optString("name"), this);
				// optLong gives 0 when the key is missing.
				chapter.lastpost = item.optLong("lastpost");
				chapterList.add(group.optString("name"), chapter);
			}
		}
		return chapterList;
	}

	/**
	 * Builds a stored manga; the times are in milliseconds, and 0 leaves that time unset.
	 */
	public static Manga getFavoriteManga(long _id, String mangaId, String displayname, boolean isCompleted, int chapterCount, boolean hasNewChapter,
			String latestChapterId, String latestChapterDisplayname, String lastReadChapterId, long updatedAt, String timeZone, String section,
			boolean isUpload, boolean isDelete, int mode, String lastReadChapterDisplayname, long addTime, String author, long lastReadTime) {
		Manga manga = new Manga(mangaId, displayname);
		manga._id = _id;
		manga.isCompleted = isCompleted;
		manga.chapterCount = chapterCount;
		manga.hasNewChapter = hasNewChapter;
		manga.latestChapterId = latestChapterId;
		manga.latestChapterDisplayname = latestChapterDisplayname;
		manga.lastReadChapterId = lastReadChapterId;
		manga.lastReadChapterDisplayname = lastReadChapterDisplayname;
		manga.section = section;
		manga.isUpload = isUpload;
		manga.isDelete = isDelete;
		// Any mode other than MODE_RECENT counts as a favorite, so exactly one of isFavorite and
		// isRead is true.
		manga.isFavorite = mode != CoreService.MODE_RECENT;
		manga.isRead = mode == CoreService.MODE_RECENT;
		manga.author = author;
		// TimeZone.getTimeZone falls back to GMT for an unknown ID, so a bad stored zone shifts
		// the times rather than failing.
		TimeZone zone = TimeZone.getTimeZone(timeZone);
		manga.updatedAt = toCalendar(updatedAt, zone);
		manga.addTime = toCalendar(addTime, zone);
		manga.lastReadTime = toCalendar(lastReadTime, zone);
		return manga;
	}

	private static Calendar toCalendar(long millis, TimeZone zone) {
		// Negative values count as unset too: -1 gives null, not a Calendar before the epoch.
		if (millis <= 0) {
			return null;
		}
		Calendar calendar = Calendar.getInstance(zone);
		calendar.setTimeInMillis(millis);
		return calendar;
	}
}
