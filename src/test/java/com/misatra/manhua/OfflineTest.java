/*
 * Tests offline downloading from start to finish. ActivityLixianAdd queues chapters, and
 * CoreService fetches their pages from ServerStub into comic/<manga>/<chapter> under
 * App.getDataSavePath(). It tracks them in the lixian_manga, lixian_chapter and lixian_content
 * tables. ActivityLixianManhua, ActivityLixianChapterList and ActivityLixianChapter then list,
 * pause, delete and read them. Results are checked three ways: files on disk through files(), raw
 * SQL through query() and the visible rows through rows(). Downloads run on other threads and post
 * back to the main looper, so waitFor and settle pump the looper with real sleeps between rounds.
 */
package com.misatra.manhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.misatra.data.Chapter;
import com.misatra.data.ChapterList;
import com.misatra.data.Manga;
import com.misatra.ui.ImageZoomView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 10 to 13: queueing offline downloads, the offline library, its chapters and the offline
 * reader, with the rules they rest on (the expiry check, missing pages, the delete counts).
 */
public class OfflineTest extends HostTest {

	@Test
	public void queueOneChapterThenAllFromTheMangaPage() throws Exception {
		member(30);
		bindCoreService();
		// The image server list arrives after the service binds; the wait ensures pages will be
		// fetched from ServerStub.
		waitFor(() -> App.getImageServerList().startsWith(server.base()));
		ActivityManga.IntentHandler.startActivityManga(app(), new Manga("7", "星之彼方"));
		ActivityController<ActivityManga> manga = Robolectric.buildActivity(ActivityManga.class, nextActivity()).setup();
		// The chapter list becomes visible once the manga data has loaded, so the download entry
		// has chapters to pass on.
		waitFor(() -> manga.get().findViewById(R.id.mlvChapterList).getVisibility() == View.VISIBLE);
		manga.get().findViewById(R.id.mvgDownload).performClick();
		Intent intent = nextActivity();
		// The manga screen is paused and stopped, as it would be behind the add screen.
		manga.pause().stop();
		ActivityLixianAdd add = Robolectric.buildActivity(ActivityLixianAdd.class, intent).setup().get();

		// Flat position 1 is the first chapter, just below the first group's header.
		clickRow(add, 1);
		assertEquals("下载任务添加成功！", ShadowToast.getTextOfLatestToast());
		// The wait ends once chapter 701 has 5 page files on disk.
		waitFor(() -> files("7", "701") == 5);
		// Queueing one chapter adds only that chapter; 702 has no row yet.
		assertEquals("0", query("SELECT COUNT(*) FROM lixian_chapter WHERE sChapterId = '702'"));
		add.findViewById(R.id.mtvDownloadAll).performClick();
		// Download all queues the remaining chapter and closes the add screen.
		assertTrue(add.isFinishing());
		waitFor(() -> files("7", "702") == 4);
		assertTrue(new File(App.getDataSavePath(), "comic/7/702/002.jpg").length() > 0);
		// The manga row counts chapters queued and chapters completed; "2 2" means both are done.
		waitFor(() -> query("SELECT iChapterCount, iChapterDownload FROM lixian_manga").equals("2 2"));
		// For each chapter, the page total and the downloaded count match; for example, 701 has 5
		// of 5.
		assertEquals("701 5 5;702 4 4", query("SELECT sChapterId, iPageIndexMax, iPageDownload FROM lixian_chapter ORDER BY sChapterId"));
	}

	@Test
	public void expiredLoginQueuesButFetchesNothing() throws Exception {
		// The login ran out one day ago.
		member(-1);
		bindCoreService();
		clickRow(add("7"), 1);
		// Queueing still works, but a toast warns about the expired login.
		assertEquals("登陆已经过期！请重新登陆！", ShadowToast.getTextOfLatestToast());
		// settle gives any download thread time to run, so the empty results below show that
		// nothing was fetched.
		settle();
		// The chapter row exists with iPageIndexMax 0, because its page list was never fetched.
		assertEquals("701 0", query("SELECT sChapterId, iPageIndexMax FROM lixian_chapter"));
		assertEquals("0", query("SELECT COUNT(*) FROM lixian_content"));
		assertFalse(new File(App.getDataSavePath(), "comic/7").exists());
		// The reader on that chapter, which has no pages yet, turns nothing.
		ActivityLixianChapter.IntentHandler.startActivityLixianChapter(app(), new Manga("7", "星之彼方"), new Chapter("701", "第1话 初遇", null));
		// The reader is given window focus, as a shown screen would have.
		ActivityLixianChapter reader = Robolectric.buildActivity(ActivityLixianChapter.class, nextActivity()).setup().windowFocusChanged(true).get();
		turn(reader.findViewById(R.id.mivPage));
		// With no pages, a turn leaves the no-pictures message in place.
		assertEquals("本章没有图片", ((TextView) reader.findViewById(R.id.mtvMessage)).getText().toString());
	}

	@Test
	public void screensOpenedWithoutTheirExtrasCloseCleanly() {
		// The add screen gets a manga but no chapter list.
		Intent noList = new Intent().putExtra("BUNDLE_KEY_MANGA_DATA", new Manga("7", "星之彼方"));
		assertTrue(Robolectric.buildActivity(ActivityLixianAdd.class, noList).create().destroy().get().isFinishing());
		// The chapter list and the reader get only an unrelated extra. Each screen must finish
		// itself in onCreate, and destroy() must then run through.
		assertTrue(Robolectric.buildActivity(ActivityLixianChapterList.class, new Intent().putExtra("page", 1)).create().destroy().get().isFinishing());
		assertTrue(Robolectric.buildActivity(ActivityLixianChapter.class, new Intent().putExtra("page", 1)).create().destroy().get().isFinishing());
	}

	@Test
	public void queueAndPauseBeforeTheServiceConnects() throws Exception {
		// Declaring the service unbindable keeps every bindService call from connecting, so the
		// screens have to queue work with no service.
		shadowOf(app()).declareActionUnbindable("com.misatra.manhua.CoreService");
		clickRow(add("7"), 1);
		assertEquals("下载任务添加成功！", ShadowToast.getTextOfLatestToast());
		add("23").findViewById(R.id.mtvDownloadAll).performClick();
		ActivityLixianManhua lib = Robolectric.buildActivity(ActivityLixianManhua.class).setup().get();
		// Rows are in add-time order, newest first. Each shows the author, the name and the
		// chapters done out of those queued.
		assertEquals("[白石]春日来信 下载进度0/2;[林木]星之彼方 下载进度0/1", rows(lib.getListView()));
		// The second row is manga 7.
		lib.getListView().getChildAt(1).findViewById(R.id.mbtnPause).performClick();
		assertEquals("已经暂停下载！", ShadowToast.getTextOfLatestToast());
		tap(lib.getListView().getChildAt(1));
		ActivityLixianChapterList chapters = Robolectric.buildActivity(ActivityLixianChapterList.class, next(ActivityLixianChapterList.class)).setup().get();
		row(chapters.findViewById(R.id.mlvChapterList), "第1话 初遇").findViewById(R.id.mbtnPause).performClick();
		assertEquals("章节已经添加到下载队列！", ShadowToast.getTextOfLatestToast());
		// Pausing the manga set its flag, while resuming one chapter cleared only that chapter's
		// flag, hence "1 0".
		assertEquals("1 0", query("SELECT m.iIsPause, c.iIsPause FROM lixian_manga m JOIN lixian_chapter c ON c.sMangaId = m.sMangaId WHERE m.sMangaId = '7'"));
	}

	/** A page missing on the image server counts as done; one that could not be saved is fetched on the next round. */
	@Test
	public void missingPageCountsAsDoneSoTheChapterCompletes() throws Exception {
		member(30);
		CoreService service = bindCoreService();
		waitFor(() -> App.getImageServerList().startsWith(server.base()));
		String path = App.getDataSavePath();
		// A plain file named after the save path plus .txt becomes the save path, so saving pages
		// beneath it fails.
		File notAFolder = new File(path + ".txt");
		notAFolder.getParentFile().mkdirs();
		notAFolder.createNewFile();
		App.setDataSavePath(notAFolder.getPath());
		clickRow(add("12"), 1);
		// The storage-error toast shows that the first round could not save its pages.
		waitFor(() -> "SD卡错误，图片保存失败".equals(ShadowToast.getTextOfLatestToast()));
		App.setDataSavePath(path);
		// With the path put back, starting the task again fetches the pages in a new round.
		service.startDownloadTask();
		// All 4 pages count as downloaded, even though only 3 files are saved.
		waitFor(() -> query("SELECT iPageDownload FROM lixian_chapter").equals("4"));
		// Saved pages record their file name. The page the image server lacks records 404.err
		// instead and has no file.
		assertEquals("/001.jpg;/002.jpg;404.err;/004.jpg", query("SELECT sFileName FROM lixian_content ORDER BY iIndex"));
		assertEquals(3, files("12", "1201"));
		// The chapter is complete, so the manga counts 1 chapter of 1.
		assertEquals("1 1", query("SELECT iChapterCount, iChapterDownload FROM lixian_manga"));
	}

	@Test
	public void libraryListsSortsSearchesPausesAndDeletes() throws Exception {
		// Queued while the login has expired, so nothing is fetched until the library resumes them.
		member(-1);
		// The downloads are queued while the login has expired; the login is renewed before the
		// library opens, so resumed downloads can fetch.
		bindCoreService();
		clickRow(add("7"), 1);
		add("23").findViewById(R.id.mtvDownloadAll).performClick();
		member(30);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.mtvLixian).performClick();
		// next() skips any other started Intents until it reaches the library's.
		ActivityLixianManhua lib = Robolectric.buildActivity(ActivityLixianManhua.class, next(ActivityLixianManhua.class)).setup().get();
		ViewGroup list = lib.getListView();
		assertEquals("[白石]春日来信 下载进度0/2;[林木]星之彼方 下载进度0/1", rows(list));

		// Oldest first puts manga 7, which was queued first, at the top.
		lib.findViewById(R.id.mtvAddtimeAsc).performClick();
		assertEquals("[林木]星之彼方 下载进度0/1;[白石]春日来信 下载进度0/2", rows(list));
		TextView pause = list.getChildAt(1).findViewById(R.id.mbtnPause);
		// Pausing the second row, manga 23, leaves only manga 7 to download, and its button then
		// reads as start.
		pause.performClick();
		assertEquals("已经暂停下载！", ShadowToast.getTextOfLatestToast());
		assertEquals("开始", pause.getText().toString());
		waitFor(() -> files("7", "701") == 5);
		settle();
		// Manga 7 finished and time has passed, yet manga 23 has no folder, so the pause held.
		assertFalse(new File(App.getDataSavePath(), "comic/23").exists());
		lib.findViewById(R.id.mtvPauseDesc).performClick();
		// Sorting on the pause state lists the paused manga 23 first, and manga 7 now shows as
		// complete.
		assertEquals("[白石]春日来信 下载进度0/2;[林木]星之彼方 下载完成", rows(list));
		list.getChildAt(0).findViewById(R.id.mbtnPause).performClick();
		assertEquals("漫画已经添加到下载队列！", ShadowToast.getTextOfLatestToast());
		// Resuming manga 23 fetches both its chapters, 6 pages each.
		waitFor(() -> files("23", "2301") == 6 && files("23", "2302") == 6);

		// The search matches the author as well as the name.
		search(lib, "白石");
		assertEquals("[白石]春日来信 下载完成", rows(list));
		search(lib, "星之");
		assertEquals("[林木]星之彼方 下载完成", rows(list));
		lib.findViewById(R.id.mtvAddtimeDesc).performClick();
		// Choosing a sort shows both rows again, so the search filter does not stay applied.
		assertEquals("[白石]春日来信 下载完成;[林木]星之彼方 下载完成", rows(list));
		list.getChildAt(0).findViewById(R.id.mbtnDelete).performClick();
		// The delete takes effect only when the dialog is confirmed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("[林木]星之彼方 下载完成", rows(list));
		// logged() looks for the removal counts at the end of a message logged under the manhua
		// tag.
		assertTrue(logged("Remove 1 mangas 2 chapters."));
		assertFalse(new File(App.getDataSavePath(), "comic/23").exists());
		// Only manga 7 is left, with chapter 701. The three-way join gives one row per page, and
		// COUNT gives 5.
		assertEquals("7 701 5", query("SELECT m.sMangaId, c.sChapterId, COUNT(p._id) FROM lixian_manga m JOIN lixian_chapter c ON c.sMangaId = m.sMangaId JOIN lixian_content p ON p.sChapterId = c.sChapterId"));
	}

	@Test
	public void chapterListShowsProgressPausesDeletesAndOpensTheReader() throws Exception {
		// Queued while the login has expired, so nothing is fetched until a chapter is resumed.
		member(-1);
		// The whole manga is queued while the login has expired, and the login is renewed before
		// anything is resumed.
		bindCoreService();
		add("12").findViewById(R.id.mtvDownloadAll).performClick();
		member(30);
		// alice has read 1201 online to page 2.
		Chapter read = new Chapter("1201", "第1话 书店", new Manga("12", "月下物语"));
		// A history row for 1201 last read at page 2 of 4; the chapter list shows this as reading
		// progress.
		read.pageIndexLastRead = 2;
		read.pageIndexMax = 4;
		App.DATABASE.insertChapter(read);
		ActivityLixianManhua lib = Robolectric.buildActivity(ActivityLixianManhua.class).setup().get();
		tap(lib.getListView().getChildAt(0));
		ActivityLixianChapterList chapters = Robolectric.buildActivity(ActivityLixianChapterList.class, next(ActivityLixianChapterList.class)).setup().get();
		ViewGroup list = chapters.findViewById(R.id.mlvChapterList);
		String rows = rows(list);
		// Each row joins the name, the download state and the reading state; contains() is used so
		// the order of rows is not asserted.
		for (String row : new String[] { "第1话 书店 尚未开始下载 读到：2/4", "第2话 旧信 尚未开始下载 尚未阅读", "番外 月夜 尚未开始下载 尚未阅读" }) {
			assertTrue(rows, rows.contains(row));
		}

		TextView pause = row(list, "第2话 旧信").findViewById(R.id.mbtnPause);
		// Pausing 1202 lets 1201 (3 pages) and 1251 (2 pages) finish, while 1202 gets no files
		// even after settling.
		pause.performClick();
		assertEquals("已经暂停下载！", ShadowToast.getTextOfLatestToast());
		assertEquals("开始", pause.getText().toString());
		waitFor(() -> files("12", "1201") == 3 && files("12", "1251") == 2);
		settle();
		assertEquals(0, files("12", "1202"));
		pause.performClick();
		assertEquals("章节已经添加到下载队列！", ShadowToast.getTextOfLatestToast());
		// Resuming queues 1202 again, and its 3 pages arrive.
		waitFor(() -> files("12", "1202") == 3);
		rows = rows(list);
		assertTrue(rows, rows.contains("第1话 书店 下载完成 读到：2/4") && rows.contains("番外 月夜 下载完成 尚未阅读"));

		row(list, "第2话 旧信").findViewById(R.id.mbtnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(rows(list).contains("旧信"));
		assertEquals("成功删除指定章节", ShadowToast.getTextOfLatestToast());
		// The chapter delete logs its own count.
		assertTrue(logged("Remove 1 chapters."));
		assertFalse(new File(App.getDataSavePath(), "comic/12/1202").exists());
		assertEquals("0", query("SELECT COUNT(*) FROM lixian_content WHERE sChapterId = '1202'"));
		// Without 1202, the manga row counts 2 chapters, both done.
		assertEquals("2 2", query("SELECT iChapterCount, iChapterDownload FROM lixian_manga"));

		tap(row(list, "番外 月夜"));
		Intent reader = nextActivity();
		assertEquals(ActivityLixianChapter.class.getName(), reader.getComponent().getClassName());
		// The reader receives the chapter through the BUNDLE_KEY_CHAPTER_DATA extra.
		assertEquals("1251", ((Chapter) reader.getSerializableExtra("BUNDLE_KEY_CHAPTER_DATA")).chapterId);
	}

	@Test
	public void mangaLeftWithoutChaptersLeavesTheLibraryWithItsFolder() throws Exception {
		member(30);
		bindCoreService();
		waitFor(() -> App.getImageServerList().startsWith(server.base()));
		clickRow(add("7"), 1);
		waitFor(() -> files("7", "701") == 5);
		ActivityController<ActivityLixianManhua> lib = Robolectric.buildActivity(ActivityLixianManhua.class).setup();
		settle();
		// The manga's row is tapped, then the library is paused and stopped behind the chapter
		// list.
		tap(lib.get().getListView().getChildAt(0));
		lib.pause().stop();
		ActivityController<ActivityLixianChapterList> chapters = Robolectric.buildActivity(ActivityLixianChapterList.class, next(ActivityLixianChapterList.class)).setup();
		ViewGroup list = chapters.get().findViewById(R.id.mlvChapterList);
		settle();
		row(list, "第1话 初遇").findViewById(R.id.mbtnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("", rows(list));
		assertEquals("0 0", query("SELECT iChapterCount, iChapterDownload FROM lixian_manga"));
		// While the chapter list is open, the manga row and its folder remain, with both counts at
		// zero.
		assertTrue(new File(App.getDataSavePath(), "comic/7").exists());

		chapters.pause().stop().destroy();
		// Returning to the library removes the manga that has no chapters, together with its row
		// and its folder.
		lib.restart().resume();
		assertEquals("", rows(lib.get().getListView()));
		assertEquals("0", query("SELECT COUNT(*) FROM lixian_manga"));
		assertFalse(new File(App.getDataSavePath(), "comic/7").exists());
	}

	@Test
	public void readerSplitsTheWidePageZoomsSeeksAndSavesProgress() throws Exception {
		member(30);
		bindCoreService();
		waitFor(() -> App.getImageServerList().startsWith(server.base()));
		// Flat position 2 is chapter 702, which has 4 pages.
		clickRow(add("7"), 2);
		waitFor(() -> files("7", "702") == 4);
		// Wide pages are to be split in half; this is written to the preferences before the reader
		// opens.
		App.getSharedPreferences().edit().putBoolean("bCutWideImage", true).commit();
		Manga manga = App.DATABASE.getLixianMangas(null, null).get(0);
		ActivityLixianChapter.IntentHandler.startActivityLixianChapter(app(), manga, App.DATABASE.getChapterList(manga).get("702"));
		ActivityLixianChapter reader = Robolectric.buildActivity(ActivityLixianChapter.class, nextActivity()).setup().windowFocusChanged(true).get();
		TextView title = reader.findViewById(R.id.mtvTitle);
		ImageZoomView page = reader.findViewById(R.id.mivPage);
		settle();
		assertEquals("星之彼方 - 第2话 重逢 - 第1/4页", title.getText().toString());
		// Page 1 is 60 pixels wide and is shown whole.
		assertEquals(60, page.getImage().getWidth());

		turn(page);
		// Page 2 is wide, so the turn shows its first half, titled 2-1.
		assertEquals("星之彼方 - 第2话 重逢 - 2-1/4", title.getText().toString());
		assertEquals(95, page.getImage().getWidth());
		assertEquals(90, page.getImage().getHeight());
		// The width drawn under the starting zoom mode, kept to compare against after the mode
		// changes.
		float fitHeight = drawnWidth(page);
		reader.findViewById(R.id.mtvSetting).performClick();
		assertEquals(ActivityPreference.class.getName(), nextActivity().getComponent().getClassName());
		// The zoom mode is changed in the preferences while the reader is open. The shown page
		// must then be drawn as wide as the view, within a pixel, where before it was more than
		// 1.2 times the view's width.
		App.getSharedPreferences().edit().putString("iPageZoomMode", "2").commit();
		assertEquals(page.getWidth(), drawnWidth(page), 1f);
		assertTrue(fitHeight > page.getWidth() * 1.2f);
		turn(page);
		assertEquals("星之彼方 - 第2话 重逢 - 2-2/4", title.getText().toString());
		// The notification shade taking and giving back the focus leaves the page as it is.
		reader.onWindowFocusChanged(false);
		reader.onWindowFocusChanged(true);
		settle();
		assertEquals("星之彼方 - 第2话 重逢 - 2-2/4", title.getText().toString());

		SeekBar seek = reader.findViewById(R.id.msbReadProgress);
		// Progress counts from zero, so 3 is page 4 of 4.
		seek(seek, 3);
		assertEquals("星之彼方 - 第2话 重逢 - 第4/4页", title.getText().toString());
		assertEquals(4, App.DATABASE.getChapterByChapterId("702").pageIndexLastRead);
		// Seeking saves the last page read on the chapter row and the last chapter read on the
		// manga's history row.
		assertEquals("702", App.DATABASE.getMangaByMangaId("7", CoreService.MODE_RECENT).lastReadChapterId);
		// Page 2 was left on its left half; a jump or a forward turn onto it opens its right half.
		seek(seek, 1);
		assertEquals("星之彼方 - 第2话 重逢 - 2-1/4", title.getText().toString());
		turn(page);
		// From 2-1, a turn reaches 2-2. Seeking to page 1 and turning forward then lands on 2-1
		// again, and one more turn reaches 2-2.
		seek(seek, 0);
		turn(page);
		assertEquals("星之彼方 - 第2话 重逢 - 2-1/4", title.getText().toString());
		turn(page);
		assertEquals("星之彼方 - 第2话 重逢 - 2-2/4", title.getText().toString());
	}

	private static void seek(SeekBar seek, int progress) throws InterruptedException {
		// The listener sees a whole drag: the start, the new progress, then the stop.
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		seek.setProgress(progress);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		settle();
	}

	/** A tap in the page's left third, which turns forward. */
	private static void turn(View page) throws InterruptedException {
		// A sixth of the width is the middle of the left third.
		float x = page.getWidth() / 6f;
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 100, 0));
		settle();
	}

	/** How wide the page view draws its image. */
	private static float drawnWidth(View page) {
		float[] width = new float[1];
		// A Canvas subclass records the destination width of the drawBitmap call instead of
		// drawing anything; if that call never happens, the result is 0.
		page.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				width[0] = dst.width();
			}
		});
		return width[0];
	}

	/** A touch down and up in place on a row. */
	private static void tap(View row) {
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static View row(ViewGroup list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.mtvDisplayname);
			if (name.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static boolean logged(String message) {
		// Only the end of each message is matched, so any prefix before ": " does not matter.
		return ShadowLog.getLogsForTag("manhua").stream().anyMatch(log -> log.msg.endsWith(": " + message));
	}

	private static void search(ActivityLixianManhua lib, String text) {
		// The search icon is clicked before and after the text is set: first to show the box, then
		// to run the search.
		lib.findViewById(R.id.mivSearch).performClick();
		((EditText) lib.findViewById(R.id.metSearch)).setText(text);
		lib.findViewById(R.id.mivSearch).performClick();
	}

	/** The rows' names and download texts, laid out as shown. */
	private static String rows(ViewGroup list) throws InterruptedException {
		// settle first, so pending updates are laid out. Rows without a download text, such as
		// group headers, are skipped.
		settle();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.mtvDisplayname);
			TextView download = list.getChildAt(i).findViewById(R.id.mtvDownload);
			TextView read = list.getChildAt(i).findViewById(R.id.mtvLastRead);
			if (download != null) {
				s.append(s.length() == 0 ? "" : ";").append(name.getText()).append(' ').append(download.getText());
				// In the expandable chapter list, each row also adds its reading state.
				s.append(list instanceof ExpandableListView ? " " + read.getText() : "");
			}
		}
		return s.toString();
	}

	private static Intent next(Class<?> activity) {
		// Drains started Intents until one names the given class. Any before it are discarded, and
		// null means none matched.
		for (Intent i = nextActivity(); i != null; i = nextActivity()) {
			if (i.getComponent().getClassName().equals(activity.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Opens the add screen for a manga with its chapter list from the stand-in. */
	private static ActivityLixianAdd add(String bid) throws Exception {
		Manga manga = new Manga(bid, null);
		// Reads the manga's JSON from its own URL and builds the chapter list the add screen
		// requires.
		try (InputStream in = new URL(manga.getUrl()).openStream()) {
			ChapterList list = manga.getChapterList(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			ActivityLixianAdd.IntentHandler.startActivityLixianAdd(app(), manga, list);
		}
		return Robolectric.buildActivity(ActivityLixianAdd.class, nextActivity()).setup().get();
	}

	/** Clicks a row of the add screen's list by its flat position (0 is the first group's header). */
	private static void clickRow(ActivityLixianAdd add, int position) {
		ExpandableListView list = add.findViewById(R.id.mlvChapterList);
		// Only rows that are laid out can be clicked; the position is also passed as the item id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static int files(String bid, String cid) {
		// list() gives null when the folder does not exist, which counts as 0.
		String[] names = new File(App.getDataSavePath(), "comic/" + bid + "/" + cid).list();
		return names == null ? 0 : names.length;
	}

	/** Cells joined by spaces, rows by semicolons. */
	private static String query(String sql) {
		StringBuilder s = new StringBuilder();
		// Cells are read as strings, so counts come back as text such as "0".
		try (Cursor c = App.DATABASE.getReadableDatabase().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// For example, two rows of two cells give "701 5;702 4".
					s.append(i == 0 ? (s.length() == 0 ? "" : ";") : " ").append(c.getString(i));
				}
			}
		}
		return s.toString();
	}

	/** Lets the main looper and the network run for a while. */
	private static void settle() throws InterruptedException {
		// 30 rounds, each advancing the looper by 20 ms and sleeping 10 ms, give the network
		// threads at least 300 ms of real time.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}
}
