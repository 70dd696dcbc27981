/*
 * Keeps Genre entries in insertion order and reads them back by position; a duplicate id is added
 * again, and a bad position throws.
 */
package com.misatra.data;

import java.util.ArrayList;

public class GenreList {
	private final ArrayList<Genre> mGenres = new ArrayList<Genre>();

	public void add(String genreId, String displayname) {
		mGenres.add(new Genre(genreId, displayname));
	}

	public Genre getAt(int position) {
		return mGenres.get(position);
	}

	public String getDisplayname(int position) {
		return mGenres.get(position).displayname;
	}

	public int size() {
		return mGenres.size();
	}
}
