/*
 * A plain pair of a catalog entry's id and shown name, both public and set once by the
 * constructor.
 */
package com.misatra.data;

import java.io.Serializable;

/**
 * A list page of the catalog: genreId is the path fragment after App.URL_BASE, or "GENRE_SEARCH"
 * with the query as displayname.
 */
public class Genre implements Serializable {
	private static final long serialVersionUID = 1L;

	public String genreId;
	public String displayname;

	public Genre(String genreId, String displayname) {
		this.genreId = genreId;
		this.displayname = displayname;
	}
}
