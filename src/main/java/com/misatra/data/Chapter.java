/*
 * Holds one chapter's reading and download state, builds the chapter JSON's URL from its manga's
 * id and its own id, and turns that JSON's "pages" array into page paths. The manga must be set
 * before getUrl runs.
 */
package com.misatra.data;

import com.misatra.manhua.App;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chapter implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until a database insert gives a row id; ActivityChapter stores insertChapter's
	 * result here.
	 */
	public long _id = -1;
	public String chapterId;
	public String displayname;
	public Manga manga;
	public int pageIndexMax;
	public int pageIndexLastRead;
	public int pageDownload;
	// 0 not queued, 1 queued, 2 all pages stored
	public int isDownload;
	public boolean isPause;
	public boolean isFavorite;
	// seconds
	public long lastpost;

	public Chapter(String chapterId, String displayname, Manga manga) {
		this.chapterId = chapterId;
		this.displayname = displayname;
		this.manga = manga;
	}

	/** The chapter's JSON on the server. */
	public String getUrl() {
		return App.URL_BASE + "Book/Chapter?bid=" + manga.mangaId + "&cid=" + chapterId;
	}

	/** The page paths relative to the image server, in reading order. */
	public String[] getPageUrls(JSONObject response) {
		// A response without a "pages" array gives no pages, which ActivityChapter shows as an
		// empty chapter.
		JSONArray pages = response.optJSONArray("pages");
		if (pages == null) {
			return new String[0];
		}
		String[] pageUrls = new String[pages.length()];
		for (int i = 0; i < pageUrls.length; i++) {
			pageUrls[i] = pages.optString(i);
		}
		return pageUrls;
	}
}
