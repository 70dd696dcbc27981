/*
 * Tests ActivityFavorite in its three lists, each reached from an entry on ActivityMain's member
 * tab: favourites (stored under mode 1), reading history (mode 2) and update reminders. Rows are
 * written straight into App.DATABASE. open() then builds the list from the Intent the entry
 * started, with CoreService bound. The assertions read the visible rows and the database after
 * sort choices, swipes, taps and the clear menu item.
 */
package com.misatra.manhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.misatra.data.Chapter;
import com.misatra.data.Manga;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * The tall screen lets every row be laid out as a child of the ListView, which names() and
 * getChildAt rely on.
 */
@Config(qualifiers = "h1000dp")
public class FavoriteListTest extends HostTest {
	/**
	 * The list screen built by the latest open() call, read by the assertions and the text helper.
	 */
	private ActivityFavorite list;

	@Test
	public void favouritesSortSwipeDeleteOpenAndClear() throws Exception {
		favourite("7", "星之彼方", 2, false);
		favourite("12", "月下物语", 3, false);
		favourite("501", "白夜行者", 1, false);
		ListView lv = open(R.id.mtvShujia);
		assertEquals("我的收藏", text(list, R.id.mtvTitle));
		// By default the newest addition comes first: the three were added 1, 2 and 3 days ago.
		assertEquals(Arrays.asList("白夜行者", "星之彼方", "月下物语"), names(lv));

		list.findViewById(R.id.mivMenu).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.mvgSortMenu).getVisibility());
		list.findViewById(R.id.mtvNameAsc).performClick();
		// Idling lets the re-sorted list lay out its rows again before names() reads them.
		idle();
		assertEquals(Arrays.asList("星之彼方", "月下物语", "白夜行者"), names(lv));

		View row = lv.getChildAt(0);
		// The press and the move are at x = 100 and the lift is at 160, a 60-pixel drag to the
		// right that reveals the row's delete button.
		touch(row, 100, 160);
		View delete = row.findViewById(R.id.mbtnDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		idle();
		assertEquals(Arrays.asList("月下物语", "白夜行者"), names(lv));
		// The delete removes the favourite from the database, not just from the screen.
		assertNull(App.DATABASE.getMangaByMangaId("7", 1));
		// The row now in first place shows no delete button.
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.mbtnDelete).getVisibility());

		// Press, move and lift all at x = 100 make a tap with no drag, which opens the manga
		// instead of revealing delete.
		touch(lv.getChildAt(1), 100, 100);
		ActivityManga manga = Robolectric.buildActivity(ActivityManga.class, nextActivity()).setup().get();
		assertEquals("白夜行者", manga.getTitle().toString());
		// loaded before the list is cleared, as the manga screen covers the list meanwhile
		waitFor(() -> text(manga, R.id.mtvAuthor).startsWith("作者："));

		// The clear item is reached by filling a RoboMenu with the activity's menu and selecting
		// the item directly.
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(R.id.mmiClear));
		idle();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.mvgEmpty).getVisibility());
		assertEquals(list.getString(R.string.ui_no_favorite_items), text(list, R.id.mtvNoItems));
		// No favourites are left under mode 1, so clearing emptied the stored rows as well as the
		// list.
		assertTrue(App.DATABASE.getMangas(1, 0, null, null).isEmpty());
	}

	/** Recent rows are the history; reminders are favourites with a new chapter, and clearing one keeps the favourite. */
	@Test
	public void recentAndReminderListsAndTheirEmptyMessages() throws Exception {
		Manga read = new Manga("23", "春日来信");
		// Mode 2 puts the manga in the history. Its chapter is inserted too, so the test can show
		// that clearing removes chapters.
		App.DATABASE.insertManga(read, 2);
		App.DATABASE.insertChapter(new Chapter("2301", "第1卷", read));
		ListView lv = open(R.id.mtvJilu);
		assertEquals("阅读记录", text(list, R.id.mtvTitle));
		assertEquals(Arrays.asList("春日来信"), names(lv));
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(R.id.mmiClear));
		idle();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(list.getString(R.string.ui_no_recent_items), text(list, R.id.mtvNoItems));
		// Clearing the history also deletes its chapter rows.
		assertNull(App.DATABASE.getChapterByChapterId("2301"));

		favourite("7", "星之彼方", 2, true);
		favourite("12", "月下物语", 3, false);
		lv = open(R.id.mtvTixing);
		assertEquals("更新提醒", text(list, R.id.mtvTitle));
		// Only the favourite with hasNewChapter set is listed as a reminder.
		assertEquals(Arrays.asList("星之彼方"), names(lv));
		View row = lv.getChildAt(0);
		touch(row, 100, 160);
		row.findViewById(R.id.mbtnDelete).performClick();
		idle();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(list.getString(R.string.ui_no_remind_items), text(list, R.id.mtvNoItems));
		// The lookup must still find the favourite, or this line throws; only its flag has been
		// cleared.
		assertFalse(App.DATABASE.getMangaByMangaId("7", 1).hasNewChapter);
	}

	/**
	 * Stores a favourite whose addTime is whole days in the past; for example, daysAgo = 2
	 * subtracts 172,800,000 ms. The long literal keeps the product from overflowing int.
	 */
	private static void favourite(String id, String name, int daysAgo, boolean hasNew) {
		Manga manga = new Manga(id, name);
		manga.hasNewChapter = hasNew;
		manga.addTime = java.util.Calendar.getInstance();
		manga.addTime.setTimeInMillis(System.currentTimeMillis() - daysAgo * 86400000L);
		App.DATABASE.insertManga(manga, 1);
	}

	/** Opens the list from the member tab's entry. */
	private ListView open(int entry) {
		member(30);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The entry starts ActivityFavorite with an Intent; it is captured here and the screen is
		// built from it by hand.
		main.findViewById(entry).performClick();
		android.content.Intent intent = nextActivity();
		// The service is bound first, so any bindService call the list makes receives its binder.
		bindCoreService();
		list = Robolectric.buildActivity(ActivityFavorite.class, intent).setup().get();
		// Idling lets the list load its rows and lay them out.
		idle();
		return list.getListView();
	}

	/** Presses a row at x = 100, moves to x = move and lifts at x = up. */
	private static void touch(View row, float move, float up) {
		// All three events share downTime 0 and y = 10, with event times of 0, 10 and 20 ms.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, move, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, up, 10, 0));
	}

	private static List<String> names(ListView lv) {
		List<String> names = new ArrayList<String>();
		// Only rows that are laid out count, which the class's tall screen setting ensures here.
		for (int i = 0; i < lv.getChildCount(); i++) {
			names.add(((TextView) lv.getChildAt(i).findViewById(R.id.mtvDisplayname)).getText().toString());
		}
		return names;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
