/*
 * Exercises CoreService and the screens around it against the test host. It covers the image
 * server diagnosis, moving saved comics to a chosen folder, the version prompt and its hold-off
 * times, user data sync and login expiry, and cover downloads. Service work runs on background
 * threads, so each test uses waitFor for an effect that should appear. It uses settle to give
 * answers that must not come enough time to arrive before asserting they did not. Dialogs and
 * screens are started as activities, and their intents are built into real activities to interact
 * with.
 */
package com.misatra.manhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.misatra.data.Manga;
import com.misatra.utils.AppCache;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

public class ServiceTest extends HostTest {

	@Test
	public void networkTestChoosesTheFastestServerAndATappedRow() throws Exception {
		// Binding the service loads the server list. The slow/ entry is then made current so the
		// diagnosis can be seen replacing it with the faster server.
		bindCoreService();
		waitFor(() -> App.getImageServerList().contains("slow/"));
		App.setImageServer(server.base() + "slow/");
		ActivityNetworkTest test = Robolectric.buildActivity(ActivityNetworkTest.class).setup().get();
		test.findViewById(R.id.mtvStart).performClick();
		waitFor(() -> test.findViewById(R.id.mvgServerList).getVisibility() == View.VISIBLE);
		// The diagnosis chooses the faster server and reports its choice as feedback.
		assertEquals(server.base(), App.getImageServer());
		waitFor(() -> server.feedback().stream().anyMatch(m -> m.optString("msg").contains("Select URL:" + server.base() + " PRODUCT")));

		ListView servers = test.findViewById(R.id.mlvServers);
		// Idling lays out the list rows before they are read.
		idle();
		assertEquals(2, servers.getChildCount());
		// Each server was loaded three times without failure. Only the average time varies, so it
		// is matched with a pattern.
		for (int i = 0; i < 2; i++) {
			View row = servers.getChildAt(i);
			assertEquals(i == 0 ? "电信主线" : "网通备用", text(row, R.id.mtvDisplayname));
			assertEquals("加载图片：3次，失败：0次", text(row, R.id.mtvLastRead));
			assertTrue(text(row, R.id.mtvDownload).matches("平均加载时间：\\d+毫秒。"));
		}
		// Tapping a row overrides the automatic choice with that server and its name.
		servers.performItemClick(servers.getChildAt(1), 1, 1);
		assertEquals(server.base() + "slow/", App.getImageServer());
		assertEquals("网通备用", App.getImageServerName());
		assertEquals("已选择图片服务器：网通备用", ShadowToast.getTextOfLatestToast());

		// a second diagnosis shows its progress and its results too
		test.findViewById(R.id.mtvStart).performClick();
		// Starting again hides the list at once, before the new results arrive.
		assertEquals(View.GONE, test.findViewById(R.id.mvgServerList).getVisibility());
		waitFor(() -> test.findViewById(R.id.mvgServerList).getVisibility() == View.VISIBLE);
	}

	@Test
	public void chosenFolderTakesTheComicsAndShowsOnTheMoreTab() throws Exception {
		member(30);
		// A one-file comic under the current save path lets the test see the move take it away
		// from there.
		File page = new File(App.getDataSavePath(), "comic/7/701/001.jpg");
		page.getParentFile().mkdirs();
		Files.write(page.toPath(), new byte[] { 1, 2, 3 });
		File volume = Environment.getExternalStorageDirectory();
		new File(volume, "books").mkdirs();
		shadowOf(app().getSystemService(StorageManager.class))
				.addStorageVolume(new StorageVolumeBuilder("sd", volume, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());

		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		main.get().findViewById(R.id.home_bottom_more_bn).performClick();
		idle();
		main.get().findViewById(R.id.mvgLixianPath).performClick();
		Intent chooser = nextActivity();
		// The main screen is paused and stopped while the chooser is in front, then restarted at
		// the end so its path label refreshes on resume.
		main.pause().stop();
		ActivityChose chose = Robolectric.buildActivity(ActivityChose.class, chooser).setup().get();
		ListView files = chose.findViewById(R.id.mlvFileList);
		// The volume's row text starts with its path and a space. Choosing the volume root itself
		// is refused with a toast.
		pick(files, volume.getPath() + " ");
		chose.findViewById(R.id.mtvOk).performClick();
		assertEquals("不能选择SD卡根目录", ShadowToast.getTextOfLatestToast());
		pick(files, "books");
		chose.findViewById(R.id.mtvOk).performClick();
		// the move runs behind the loading overlay, off the UI thread
		assertEquals(View.VISIBLE, chose.findViewById(R.id.mbgLoading).getVisibility());
		// The wait ends when the chooser finishes after the move.
		waitFor(chose::isFinishing);
		assertEquals(View.GONE, chose.findViewById(R.id.mbgLoading).getVisibility());

		String path = volume.getPath() + "/books";
		assertEquals(path, App.getDataSavePath());
		assertTrue(new File(path, "comic/7/701/001.jpg").exists());
		// The file was moved, not copied: it exists under books and no longer under the old path.
		assertFalse(page.exists());
		main.restart().resume();
		assertEquals(path, ((TextView) main.get().findViewById(R.id.mtvPath)).getText().toString());
	}

	@Test
	public void newVersionPromptShowsTheIntroAndHandsOnTheLink() throws Exception {
		// Binding the service starts a version check whose answer opens the update dialog.
		bindCoreService();
		ActivityCustomDialog dialog = waitForDialog();
		assertEquals("更新说明：\n新版本：修复了阅读时的若干问题。", text(dialog.getWindow().getDecorView(), R.id.mtvMain));
		dialog.findViewById(R.id.mbtnDownload).performClick();
		Intent view = nextActivity();
		// Download starts an ACTION_VIEW on the link from the version answer and closes the
		// dialog.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://apk.comic-host.example/manhua_2.apk", view.getDataString());
		assertTrue(dialog.isFinishing());
	}

	/** Later holds the next check off for 72 hours; never stores 0, which holds it off for good. */
	@Test
	public void laterAndNeverHoldOffTheNextCheck() throws Exception {
		CoreService service = bindCoreService();
		// Later stores the click time in lCheckVersion, so the stored value lies between before
		// and now.
		long before = System.currentTimeMillis();
		waitForDialog().findViewById(R.id.mbtnLater).performClick();
		long later = App.getSharedPreferences().getLong("lCheckVersion", -1);
		assertTrue(later >= before && later <= System.currentTimeMillis());
		// A check within 72 hours of that time opens nothing.
		service.checkVersion();
		settle();
		assertNull(shadowOf(app()).peekNextStartedActivity());

		// Moving the stored time 73 hours back puts it past the 72-hour hold-off, so this check
		// shows the dialog again.
		App.getSharedPreferences().edit().putLong("lCheckVersion", later - 73 * 3600000L).commit();
		service.checkVersion();
		waitForDialog().findViewById(R.id.mbtnNever).performClick();
		// Never stores 0, after which checks open nothing at all.
		assertEquals(0, App.getSharedPreferences().getLong("lCheckVersion", -1));
		service.checkVersion();
		settle();
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	@Test
	public void syncUploadsChangesAndSavesTheServersFavouritesAndHistory() throws Exception {
		member(30);
		Manga added = new Manga("23", "春日来信");
		// List 1 holds favourites and list 2 history, as the checks below show. This local
		// favourite must be uploaded by the sync.
		App.DATABASE.insertManga(added, 1);
		App.setImageServer(server.base());
		ActivityManga manga = ReaderTest.manga("7", "星之彼方");
		ActivityChapter reader = ReaderTest.reader(manga, 0);
		// Reading page 3 of chapter 701 gives the sync a history entry to upload.
		ReaderTest.seek(reader, 3);
		waitFor(() -> ReaderTest.title(reader).endsWith("第3/5页"));
		CoreService service = bindCoreService();
		service.synUserData();
		// Sync has finished once manga 23 comes back in history, which is filled from the server's
		// history.
		waitFor(() -> App.DATABASE.getMangaByMangaId("23", 2) != null);
		assertTrue(server.favorites(5).contains("23"));
		// The server's favourites 7, 12 and 501 are merged with the local 23.
		for (String id : new String[] { "7", "12", "501", "23" }) {
			assertNotNull(id, App.DATABASE.getMangaByMangaId(id, 1));
		}
		long t = server.history(5).getJSONObject("23").getLong("t");
		// The server keeps seconds and the database milliseconds, hence t * 1000.
		assertEquals(t * 1000, App.DATABASE.getMangaByMangaId("23", 2).lastReadTime.getTimeInMillis());
		// the page read goes up, comes back, and the chapter keeps its page count
		assertEquals("3", server.history(5).getJSONObject("7").getString("p"));
		ActivityManga again = ReaderTest.manga("7", "星之彼方");
		ExpandableListView chapters = again.findViewById(R.id.mlvChapterList);
		// The child view is built straight from the adapter, so chapter 0's row is read without
		// layout.
		View row = chapters.getExpandableListAdapter().getChildView(0, 0, false, null, chapters);
		assertEquals("读到：3/5", text(row, R.id.mtvReadTo) + text(row, R.id.mtvPages));
		assertEquals("星之彼方 - 第1话 初遇 - 第3/5页", ReaderTest.title(ReaderTest.reader(again, 0)));

		// a sync within 25 minutes does nothing; the next one, half an hour later, uploads a deletion
		App.DATABASE.deleteManga(added, 1);
		// This sync comes within 25 minutes of the first, so it does nothing and 23 stays on the
		// server.
		service.synUserData();
		settle();
		assertTrue(server.favorites(5).contains("23"));
		// Setting the last sync time half an hour back lets the next sync run and upload the
		// deletion.
		App.getSharedPreferences().edit().putLong("lLastSynUserData", System.currentTimeMillis() - 1800000).commit();
		service.synUserData();
		waitFor(() -> !server.favorites(5).contains("23"));
		assertNull(App.DATABASE.getMangaByMangaId("23", 1));
	}

	/** A login expired here or refused by the server logs the user out. */
	@Test
	public void syncLogsOutAnExpiredOrRefusedLogin() throws Exception {
		CoreService service = bindCoreService();
		// member(-1) gives a login already expired locally. Sync logs the user out at once,
		// without waiting for the server.
		member(-1);
		service.synUserData();
		assertEquals(-1, App.getUserData().getInt("uid"));
		assertEquals("登陆已经过期，请重新登陆！", App.getLoginMsg());

		member(30);
		App.setLoginMsg("");
		Bundle user = App.getUserData();
		// A wrong uidMD5 is refused by the server, and the logout arrives asynchronously.
		user.putString("uidMD5", "0");
		App.setUserData(user);
		service.synUserData();
		waitFor(() -> App.getUserData().getInt("uid") == -1);
		assertEquals("登陆已经过期，请重新登陆！", App.getLoginMsg());
	}

	/** Covers are fetched only while shown; stale ones go; the favourites list shows them. */
	@Test
	public void favouriteCoversAreFetchedOnlyWhenShown() throws Exception {
		App.setImageServer(server.base());
		// With covers hidden, binding the service fetches none and leaves the stale cover in
		// place.
		App.getSharedPreferences().edit().putBoolean("bShowCover", false).commit();
		App.DATABASE.insertManga(new Manga("7", "星之彼方"), 1);
		App.DATABASE.insertManga(new Manga("501", "白夜行者"), 1);
		// Manga 12 is not a favourite here, so its cached cover counts as stale.
		File stale = AppCache.getCacheFile("comic/cover/1/012.jpg", "cover");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), new byte[] { 1 });
		File cover7 = AppCache.getCacheFile("comic/cover/1/007.jpg", "cover");
		File cover501 = AppCache.getCacheFile("comic/cover/2/501.jpg", "cover");
		CoreService service = bindCoreService();
		settle();
		assertTrue(stale.exists());
		assertFalse(cover7.exists());

		App.getSharedPreferences().edit().putBoolean("bShowCover", true).commit();
		// Once covers are shown, startDownloadCover fetches each favourite's cover and removes the
		// stale one.
		service.startDownloadCover();
		waitFor(() -> cover7.exists() && cover501.exists());
		assertFalse(stale.exists());
		Intent intent = new Intent(app(), ActivityFavorite.class).putExtra("mode", 1).putExtra("title", "我的收藏");
		ActivityFavorite list = Robolectric.buildActivity(ActivityFavorite.class, intent).setup().get();
		idle();
		ImageView cover = list.getListView().getChildAt(0).findViewById(R.id.mivCover);
		// The cover image served by the test host is 30 pixels wide.
		assertEquals(30, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		// a row reused for a manga with no cover in the cache shows none
		cover7.delete();
		cover501.delete();
		// Reusing row 0's view for position 1, whose cover is no longer cached, must clear the old
		// drawable.
		list.getListAdapter().getView(1, list.getListView().getChildAt(0), list.getListView());
		assertNull(cover.getDrawable());
	}

	private static ActivityCustomDialog waitForDialog() throws Exception {
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ActivityCustomDialog.class, nextActivity()).setup().get();
	}

	/** Lets answers that should not come have time to come. */
	private static void settle() throws Exception {
		// 100 rounds of 10 ms looper time plus a 5 ms real sleep give background threads about
		// half a second, and run the main-thread callbacks they post.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}

	/** Taps the row whose text starts with the given text. */
	private static void pick(ListView list, String start) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are strings, and the first match is tapped. Idling then lets the chooser
			// refresh its list.
			if (((String) list.getAdapter().getItem(i)).startsWith(start)) {
				list.performItemClick(list.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		// The error names the row text that was not found.
		throw new AssertionError("no row " + start);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
