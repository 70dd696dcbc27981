/*
 * Ties a page row id to its manga and chapter; _id starts null.
 */
package com.misatra.data;

/**
 * One page of an offline chapter: mUrl is the page path relative to the image server.
 */
public class ImageContent {
	public Long _id;
	public String mUrl;
	public String mMangaId;
	public String mChapterId;
}
