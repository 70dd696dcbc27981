/*
 * Drives the chapter reader end to end under Robolectric against the test host's image server.
 * Each test opens a manga screen through manga, then taps a chapter through reader, which returns
 * only after the first page image has loaded. Pages are then turned by tapping, seeking or
 * changing settings. Page loads finish asynchronously, so every check after a turn first waits on
 * the title, the message or the image size. ServiceTest also calls the static helpers seek, manga,
 * reader and title, so their waiting is part of what both tests rely on.
 */
package com.misatra.manhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.misatra.data.Manga;
import com.misatra.manhua.App.ZoomMode;
import com.misatra.ui.DynamicZoomControl;
import com.misatra.ui.ImageZoomView;
import com.misatra.ui.ZoomState;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends HostTest {

	@Before
	public void imageServer() {
		// App keeps the image server as global state, so it is reset before each test to make
		// every page load reach server.base().
		App.setImageServer(server.base());
	}

	@Test
	public void readOnlineTurnsPagesAndSavesProgress() throws Exception {
		ActivityManga manga = manga("7", "星之彼方");
		ActivityChapter reader = reader(manga, 0);
		ImageZoomView page = (ImageZoomView) reader.findViewById(R.id.mivPage);
		// The first page of chapter 701 is a 60×90 portrait image.
		assertEquals(60, page.getImage().getWidth());
		assertEquals(90, page.getImage().getHeight());

		// A tap on the left sixth of the page turns forward, here from page 1 to page 2.
		tap(page, page.getWidth() / 6f);
		waitFor(() -> title(reader).endsWith("第2/5页"));
		assertEquals("星之彼方 - 第1话 初遇 - 第2/5页", title(reader));

		// Advancing the main looper by App.TIME_AUTO_HIDE lets the delayed hide of the title bar
		// run. A tap in the middle of the page then shows both bars again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.TIME_AUTO_HIDE));
		assertEquals(View.GONE, reader.findViewById(R.id.mvgTitleBar).getVisibility());
		tap(page, page.getWidth() / 2f);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.mvgTitleBar).getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.mvgMenuBar).getVisibility());

		// Progress is read back from the database: lastReadChapterId on the manga and
		// pageIndexLastRead on the chapter, which is 1-based since page 2 was on screen.
		Manga recent = App.DATABASE.getMangas(2, 0, null, null).stream().filter(m -> m.mangaId.equals("7")).findFirst().get();
		assertEquals("701", recent.lastReadChapterId);
		assertEquals(2, App.DATABASE.getChapterByChapterId("701").pageIndexLastRead);
		// Reopening the manga screen shows the resume label built from the saved chapter.
		ActivityManga again = manga("7", "星之彼方");
		assertEquals("续读:第1话 初遇", ((TextView) again.findViewById(R.id.mtvRead)).getText().toString());
	}

	/**
	 * Each zoom mode's default zoom on a portrait and a wide page: read when the reader opens and
	 * on a page turn, and followed when the mode changes on the settings screen the reader opens.
	 */
	@Test
	@Config(qualifiers = "w100dp-h100dp")
	public void zoomModesFitThePageAndFollowTheSetting() throws Exception {
		// The preference is written before the reader opens, so the first default zoom comes from
		// FIT_WIDTH.
		zoomMode(ZoomMode.FIT_WIDTH);
		ActivityManga manga = manga("7", "星之彼方");
		ActivityChapter reader = reader(manga, 1);
		ImageZoomView page = (ImageZoomView) reader.findViewById(R.id.mivPage);
		// FIT_SCREEN's expected zoom of 1 shows that zoom 1 fits the whole image. A portrait page
		// (aq < 1) therefore needs 1/aq to fill the width.
		final float aq = aq(page);
		assertTrue(aq < 1f);
		assertEquals(1 / aq, zoom(reader).getDefaultZoom(), 1e-4f);
		reader.findViewById(R.id.mtvSetting).performClick();
		// The settings click starts ActivityPreference. Building it from that intent gives the
		// screen whose changes the still-open reader must follow.
		ActivityPreference settings = Robolectric.buildActivity(ActivityPreference.class, nextActivity()).setup().get();
		@SuppressWarnings("deprecation")
		ListPreference mode = (ListPreference) settings.findPreference("iPageZoomMode");
		// FIT_WIDTH_OR_HEIGHT, FIT_WIDTH_AUTO_SPLIT, FIT_WIDTH, FIT_HEIGHT, FIT_SCREEN
		checkModes(reader, mode, 1 / aq, 1 / aq, 1 / aq, 1f, 1f);

		// FIT_HEIGHT is chosen before the turn so the checks below see the mode carried over to
		// the next page.
		mode.setValue(String.valueOf(ZoomMode.FIT_HEIGHT.ordinal()));
		tap(page, page.getWidth() / 6f);
		// The next page is a wide 180×90 image, and the wait ends only once it has replaced the
		// portrait page.
		waitFor(() -> page.getImage().getWidth() == 180);
		assertEquals(90, page.getImage().getHeight());
		final float wide = aq(page);
		// The page is also wider than App.WIDTH_AUTO_SPLIT_THRESHOLD times the view width, so
		// FIT_WIDTH_AUTO_SPLIT treats it as a page to split.
		assertTrue(wide > 1f && 180 > App.WIDTH_AUTO_SPLIT_THRESHOLD * page.getWidth());
		assertEquals(wide, zoom(reader).getDefaultZoom(), 1e-4f);
		// A page turned forward opens on its right edge: the pan kept within the image from the right.
		assertEquals(ZoomState.AlignX.Right, zoom(reader).getAlignX());
		assertEquals(0.5f / wide, zoom(reader).getPanX(), 1e-4f);
		// For the wide page, FIT_WIDTH_OR_HEIGHT and FIT_HEIGHT fill the height (zoom wide), while
		// FIT_WIDTH and FIT_SCREEN show it whole (1). FIT_WIDTH_AUTO_SPLIT shows half the page
		// plus the margin: with a margin of 0.1, (2 + 0.1) / (1 + 0.1) ≈ 1.909.
		checkModes(reader, mode, wide, (2 + App.WIDTH_AUTO_SPLIT_MARGIN) / (1 + App.WIDTH_AUTO_SPLIT_MARGIN), 1f, wide, 1f);
	}

	@Test
	public void seekBarJumpsAndAMissingPageShowsItsMessage() throws Exception {
		ActivityManga manga = manga("12", "月下物语");
		ActivityChapter reader = reader(manga, 0);
		TextView message = (TextView) reader.findViewById(R.id.mtvMessage);
		// Chapter 1201 has four pages and page 3 fails to download, so the error string formatted
		// with that page number appears.
		seek(reader, 3);
		waitFor(() -> message.getText().length() > 0);
		assertEquals(reader.getString(R.string.ui_error_on_page_download, 3), message.getText().toString());

		seek(reader, 4);
		waitFor(() -> title(reader).endsWith("第4/4页"));
		// Loading page 4 clears the message, and progress is saved after a seek just as after a
		// tap.
		assertEquals("", message.getText().toString());
		assertEquals(4, App.DATABASE.getChapterByChapterId("1201").pageIndexLastRead);
		ImageZoomView page = (ImageZoomView) reader.findViewById(R.id.mivPage);
		// A forward tap on the last page stays on it and shows a toast instead.
		tap(page, page.getWidth() / 6f);
		assertEquals("这已经是最后一页了！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportSendsOneReportOfThePageOnScreen() throws Exception {
		// Reports need a logged-in member, and the report below carries uid 5.
		member(30);
		ActivityManga manga = manga("7", "星之彼方");
		ActivityChapter reader = reader(manga, 0);
		seek(reader, 2);
		waitFor(() -> title(reader).endsWith("第2/5页"));
		View panel = reader.findViewById(R.id.mvgReportErr);
		reader.findViewById(R.id.mtvBaocuo).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Cancel hides the panel without sending anything, so the feedback count is taken only
		// afterwards.
		reader.findViewById(R.id.mbtnCancel).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		int before = server.feedback().size();
		reader.findViewById(R.id.mtvBaocuo).performClick();
		reader.findViewById(R.id.mbtnSubmit).performClick();
		// Submitting with no error type chosen is refused and leaves the panel open.
		assertEquals("请选择错误类型", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, panel.getVisibility());
		reader.findViewById(R.id.imageError).performClick();
		reader.findViewById(R.id.mbtnSubmit).performClick();
		waitFor(() -> "报错已提交，谢谢！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(before + 1, server.feedback().size());
		JSONObject report = server.feedback().get(before);
		// The message names the manga, the chapter and the page on screen (2 after the seek). The
		// url is that page's image, 002.jpg, under the image server.
		assertEquals("漫画：星之彼方(7) 章节：第1话 初遇(701) 第2页", report.getString("msg"));
		assertEquals(server.base() + "comic/7/701/002.jpg", report.getString("url"));
		// Type 4 is the value the imageError choice sends.
		assertEquals(4, report.getInt("type"));
		assertEquals(5, report.getInt("uid"));
	}

	private static void zoomMode(ZoomMode mode) {
		// commit() writes synchronously, so a reader built right after reads the new mode.
		App.getSharedPreferences().edit().putString("iPageZoomMode", String.valueOf(mode.ordinal())).commit();
	}

	/** Chooses each mode in ordinal order and checks the open reader's default zoom. */
	private static void checkModes(ActivityChapter reader, ListPreference pref, float... expected) throws Exception {
		// expected is indexed by ordinal, so its values must follow ZoomMode's declaration order.
		// Each change must reach App.getPageZoomMode and the open reader without a page turn.
		for (ZoomMode mode : ZoomMode.values()) {
			pref.setValue(String.valueOf(mode.ordinal()));
			assertEquals(mode, App.getPageZoomMode());
			assertEquals(mode.name(), expected[mode.ordinal()], zoom(reader).getDefaultZoom(), 1e-4f);
		}
	}

	/** The image's aspect over the view's. */
	private static float aq(ImageZoomView page) {
		// Example: a 60×90 image in a 100×100 view gives (60/90) / (100/100) ≈ 0.667.
		return (page.getImage().getWidth() / (float) page.getImage().getHeight()) / (page.getWidth() / (float) page.getHeight());
	}

	/** Drags the seek bar to a page as the user does. */
	static void seek(ActivityChapter reader, int pageIndex) {
		SeekBar bar = (SeekBar) reader.findViewById(R.id.msbReadProgress);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		// Progress is zero-based and pages are 1-based, so page 3 is progress 2. The label must
		// already show the target page over max + 1 while the drag is still in progress.
		bar.setProgress(pageIndex - 1);
		assertEquals(pageIndex + "/" + (bar.getMax() + 1), ((TextView) reader.findViewById(R.id.mtvTextGoTo)).getText().toString());
		// Calls follow a real drag's order: start, move, then stop.
		listener.onStopTrackingTouch(bar);
	}

	/** Opens ActivityManga as a list row does and waits for its chapters. */
	static ActivityManga manga(String id, String name) throws Exception {
		// The started intent is captured, and nextActivity hands it to the real activity built
		// next. The wait on mProcessed ends once the chapters are in.
		ActivityManga.IntentHandler.startActivityManga(app(), new Manga(id, name));
		ActivityManga manga = Robolectric.buildActivity(ActivityManga.class, nextActivity()).setup().get();
		waitFor(() -> manga.mProcessed);
		return manga;
	}

	/**
	 * Taps a chapter of the first group, opens the reader it starts, gives it the focus and waits
	 * for its first page.
	 */
	static ActivityChapter reader(ActivityManga manga, int child) throws Exception {
		// The click handler is called directly, with a null view, group 0, and the chapter index
		// as both child and id.
		manga.onChildClick((ExpandableListView) manga.findViewById(R.id.mlvChapterList), null, 0, child, child);
		ActivityChapter reader = Robolectric.buildActivity(ActivityChapter.class, nextActivity()).setup().get();
		reader.onWindowFocusChanged(true);
		ImageZoomView page = (ImageZoomView) reader.findViewById(R.id.mivPage);
		// A width of 1 or less counts as not loaded, so the wait ends only on a real page bitmap.
		waitFor(() -> page.getImage() != null && page.getImage().getWidth() > 1);
		return reader;
	}

	static String title(ActivityChapter reader) {
		return ((TextView) reader.findViewById(R.id.mtvTitle)).getText().toString();
	}

	private static void tap(View view, float x) {
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the view's vertical middle form one tap, and only x
		// decides which zone is hit.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
	}

	private static ZoomState zoom(ActivityChapter reader) throws Exception {
		// Reflection reads the private mZoomControl so the zoom state can be checked; renaming
		// that field breaks these tests.
		Field f = ActivityChapter.class.getDeclaredField("mZoomControl");
		f.setAccessible(true);
		return ((DynamicZoomControl) f.get(reader)).getZoomState();
	}
}
