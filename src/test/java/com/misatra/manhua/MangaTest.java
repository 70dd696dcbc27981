/*
 * Tests ActivityManga against ServerStub. It covers the loaded info, the cover address and the
 * chapter group, plus the related, comment and download entries. It also covers the favourite
 * toggle, the network-failure message, and how the screen copes with going to the background,
 * rotation and a start with no manga. Screens are opened through ActivityManga.IntentHandler and
 * built from the captured Intent. loaded() then waits on the main looper until the author line is
 * filled in, which marks the server's answer as applied.
 */
package com.misatra.manhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.misatra.data.Manga;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MangaTest extends HostTest {

	@Test
	public void mangaShowsInfoCoverChaptersAndOpensItsRows() throws Exception {
		ActivityManga manga = loaded("7");
		assertEquals("作者：林木", text(manga, R.id.mtvAuthor));
		assertEquals("已完结", text(manga, R.id.mtvCompleted));
		assertEquals("点击：120", text(manga, R.id.mtvClick));
		assertEquals("最新章节：第2话 重逢", text(manga, R.id.mtvNewChapter));
		// The cover URL is built on App.getImageServer() followed by the path the server gives for
		// manga 7.
		assertEquals(App.getImageServer() + "comic/cover/1/007.jpg", ((NetworkImageView) manga.findViewById(R.id.mnivCover)).getImageURL());

		ExpandableListView list = manga.findViewById(R.id.mlvChapterList);
		ExpandableListAdapter chapters = list.getExpandableListAdapter();
		assertEquals(1, chapters.getGroupCount());
		assertEquals("单话", chapters.getGroup(0));
		// The single group is expanded when the data loads.
		assertTrue(list.isGroupExpanded(0));
		TextView old = chapters.getChildView(0, 0, false, null, list).findViewById(R.id.mtvDisplayname);
		// Child views are requested straight from the adapter. The second child, passed
		// isLastChild true, is the newest chapter and should be drawn in red.
		TextView recent = chapters.getChildView(0, 1, true, null, list).findViewById(R.id.mtvDisplayname);
		assertEquals("第1话 初遇", old.getText().toString());
		assertEquals("第2话 重逢", recent.getText().toString());
		int red = manga.getResources().getColor(R.color.Red);
		assertEquals(red, recent.getCurrentTextColor());
		assertNotEquals(red, old.getCurrentTextColor());
		// Passing the red row back as convertView checks that a reused view is reset to black
		// instead of keeping the red.
		TextView reused = chapters.getChildView(0, 0, false, (View) recent.getParent(), list).findViewById(R.id.mtvDisplayname);
		assertEquals(manga.getResources().getColor(R.color.Black), reused.getCurrentTextColor());

		manga.findViewById(R.id.mvgRelated).performClick();
		ActivityMangaList related = Robolectric.buildActivity(ActivityMangaList.class, nextActivity()).setup().get();
		assertEquals("林木", text(related, R.id.mtvAppTitle));
		assertEquals(App.URL_BASE + "Author/林木", shadowOf((android.webkit.WebView) related.findViewById(R.id.mwvManhuaList)).getLastLoadedUrl());
		// The direct request encodes the author as UTF-8 in its path; the list for this author
		// holds both of its mangas and not the third one.
		String page = CatalogTest.fetch(App.URL_BASE + "Author/" + URLEncoder.encode("林木", "UTF-8"));
		assertTrue(page, page.contains("星之彼方") && page.contains("月下物语"));
		assertFalse(page, page.contains("春日来信"));

		manga.findViewById(R.id.mvgComment).performClick();
		Intent web = nextActivity();
		assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
		assertEquals("漫画评论", web.getStringExtra("title"));
		// The comment page gets both the id and the UTF-8-encoded name as query parameters.
		assertEquals(App.URL_BASE + "Pinglun?bid=7&bookname=" + URLEncoder.encode("星之彼方", "UTF-8"), web.getStringExtra("url"));
		assertTrue(CatalogTest.fetch(web.getStringExtra("url")).contains("星之彼方（7）暂无评论"));

		manga.findViewById(R.id.mvgDownload).performClick();
		// The download entry only opens ActivityLixianAdd; what it queues is tested in
		// OfflineTest.
		assertEquals(ActivityLixianAdd.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void stowButtonAddsThenRemovesTheFavourite() throws Exception {
		ActivityManga manga = loaded("7");
		// stowIcon compares drawable resource ids, not images.
		assertEquals(R.drawable.icon_manhuainfo_collect, stowIcon(manga));
		manga.findViewById(R.id.mvgStow).performClick();
		assertEquals("收藏成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.icon_manhuainfo_collected, stowIcon(manga));
		// Stowing saves the favourite under mode 1, with the name and author loaded from the
		// server.
		Manga stored = App.DATABASE.getMangaByMangaId("7", 1);
		assertEquals("星之彼方", stored.displayname);
		assertEquals("林木", stored.author);

		// Opened again, the manga shows as collected and a tap removes it.
		ActivityManga again = loaded("7");
		assertEquals(R.drawable.icon_manhuainfo_collected, stowIcon(again));
		again.findViewById(R.id.mvgStow).performClick();
		assertEquals("删除收藏成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.icon_manhuainfo_collect, stowIcon(again));
		// The second tap deletes the mode-1 row.
		assertNull(App.DATABASE.getMangaByMangaId("7", 1));
	}

	@Test
	public void unreachableServerOrUnknownMangaShowsTheNetworkMessage() throws Exception {
		String message = "无法加载数据，请检查您的网络连接！";
		// An id the server does not know and a server that cannot be reached end in the same
		// toast.
		open("999");
		waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));

		// Resetting the toasts means the second wait sees only the new toast, not the one left
		// over from the first case.
		ShadowToast.reset();
		// URL_BASE is pointed at port 1 on the local machine, so the request cannot reach a
		// server.
		App.URL_BASE = "http://127.0.0.1:1/";
		ActivityManga manga = open("7");
		waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		// With no data, the title stays at the screen's default heading.
		assertEquals("漫画详情", text(manga, R.id.mtvAppTitle));
	}

	/** Home while loading, then back; a rotation once loaded; a start without a manga. */
	@Test
	public void mangaComesBackAfterHomeOrRotationAndClosesWithoutAManga() throws Exception {
		// URL_BASE is given the slow/ prefix so the request is still running while the screen goes
		// to the background and comes back.
		App.URL_BASE = server.base() + "slow/";
		ActivityManga.IntentHandler.startActivityManga(app(), new Manga("7", null));
		ActivityController<ActivityManga> controller = Robolectric.buildActivity(ActivityManga.class, nextActivity()).setup();
		// This is the lifecycle of leaving with Home and returning; the answer must still be
		// applied after the resume.
		controller.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
		waitFor(() -> text(controller.get(), R.id.mtvAuthor).startsWith("作者："));

		// recreate() destroys and rebuilds the activity as a rotation does. The new instance must
		// already show the data, and its loading view must be gone.
		ActivityManga rotated = controller.recreate().get();
		assertEquals(View.GONE, rotated.findViewById(R.id.mbgLoading).getVisibility());
		assertEquals("作者：林木", text(rotated, R.id.mtvAuthor));
		assertEquals(App.getImageServer() + "comic/cover/1/007.jpg", ((NetworkImageView) rotated.findViewById(R.id.mnivCover)).getImageURL());
		// The adapter field is read directly to count the two chapters in the single group.
		assertEquals(2, rotated.mListAdapter.getChildrenCount(0));

		Intent empty = new Intent(app(), ActivityManga.class).putExtras(new Bundle());
		// An Intent whose extras hold no manga makes the screen finish itself; destroy() must
		// still run through.
		assertTrue(Robolectric.buildActivity(ActivityManga.class, empty).setup().destroy().get().isFinishing());
	}

	private static ActivityManga open(String mangaId) {
		// Only the id is set, since the name comes from the server.
		ActivityManga.IntentHandler.startActivityManga(app(), new Manga(mangaId, null));
		return Robolectric.buildActivity(ActivityManga.class, nextActivity()).setup().get();
	}

	private static ActivityManga loaded(String mangaId) throws InterruptedException {
		ActivityManga manga = open(mangaId);
		// The author line is filled in only after the server's data is applied, so it marks the
		// end of loading.
		waitFor(() -> text(manga, R.id.mtvAuthor).startsWith("作者："));
		return manga;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int stowIcon(ActivityManga manga) {
		// getCreatedFromResId gives the resource the drawable was built from, so the collected and
		// not-collected icons can be told apart.
		return shadowOf(((ImageView) manga.findViewById(R.id.mivStow)).getDrawable()).getCreatedFromResId();
	}
}
