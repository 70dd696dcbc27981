/*
 * Groups a manga's chapters by group name in first-seen order, keeping each group's chapters in
 * insertion order, plus a second index by chapterId for direct lookup. Positions passed to
 * getGroup, getChildrenCount and getAt index those lists directly, so an out-of-range value
 * throws.
 */
package com.misatra.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chapters of a manga in named groups, as the ExpandableListViews show them.
 */
public class ChapterList implements Serializable {
	private static final long serialVersionUID = 1L;

	public Manga manga;
	private final ArrayList<String> mGroups = new ArrayList<String>();
	private final ArrayList<ArrayList<Chapter>> mChildren = new ArrayList<ArrayList<Chapter>>();
	private final HashMap<String, Chapter> mChapList = new HashMap<String, Chapter>();

	public ChapterList(Manga manga) {
		this.manga = manga;
	}

	public void add(String group, Chapter chapter) {
		// indexOf is a linear scan over the group names; a new name appends both a name and an
		// empty child list, which keeps mGroups and mChildren aligned by index.
		int index = mGroups.indexOf(group);
		if (index < 0) {
			mGroups.add(group);
			mChildren.add(new ArrayList<Chapter>());
			index = mGroups.size() - 1;
		}
		mChildren.get(index).add(chapter);
		// A repeated chapterId stays in every group list it was added to, but the map keeps only
		// the last one.
		mChapList.put(chapter.chapterId, chapter);
	}

	public int size() {
		return mGroups.size();
	}

	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	public int getChildrenCount(int groupPosition) {
		return mChildren.get(groupPosition).size();
	}

	public Chapter getAt(int groupPosition, int childPosition) {
		return mChildren.get(groupPosition).get(childPosition);
	}

	public Chapter get(String chapterId) {
		return mChapList.get(chapterId);
	}

	public HashMap<String, Chapter> getChapList() {
		return mChapList;
	}
}
