/*
 * Tests the more tab of ActivityMain. Each web entry opens ActivityWeb with its own title and URL.
 * The buy entry hands its link to the system instead. Settings chosen on ActivityPreference must
 * reach App's getters. For each web entry, the started Intent is captured and the activity is
 * built to read its title and the WebView's last URL. Pages on ServerStub are also requested to
 * check that they answer 200.
 */
package com.misatra.manhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MoreTest extends HostTest {

	/**
	 * Logs a member in, opens the main screen and switches to the more tab, idling so the tab is
	 * laid out before its entries are clicked.
	 */
	private static ActivityMain moreTab() {
		member(30);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.home_bottom_more_bn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void moreTabOpensWebPages() throws Exception {
		ActivityMain main = moreTab();
		// Server pages carry the platform, version name and version code as query parameters; the
		// two external links carry none.
		String query = "?platform=1&ver=" + App.VERSION_NAME + "&verno=" + App.VERSION_CODE;
		// Each row holds the entry's view id, the expected URL and the expected title.
		Object[][] entries = {
				{ R.id.mtvNotice, server.base() + "Index/notice" + query, "系统公告和优惠信息" },
				{ R.id.mtvCharge, "http://i.comic-portal.example/Charge", "账户充值" },
				{ R.id.mtvChkUpdate, server.base() + "Index/version" + query, "检查更新" },
				{ R.id.mtvHelp, server.base() + "Index/help" + query, "帮助中心" },
				{ R.id.mtvFeedback, "http://i.comic-portal.example/Androidfeedback.html", "意见反馈" },
				{ R.id.mtvAbout, server.base() + "Index/about" + query, "关于耽美窝" } };
		for (Object[] entry : entries) {
			String url = (String) entry[1];
			main.findViewById((Integer) entry[0]).performClick();
			Intent next = nextActivity();
			assertEquals(ActivityWeb.class.getName(), next.getComponent().getClassName());
			ActivityWeb web = Robolectric.buildActivity(ActivityWeb.class, next).setup().get();
			assertEquals(entry[2], ((TextView) web.findViewById(R.id.tvTitle)).getText().toString());
			assertEquals(url, shadowOf((WebView) web.findViewById(R.id.wvContent)).getLastLoadedUrl());
			// Only pages on ServerStub are requested; external hosts are never contacted.
			if (url.startsWith(server.base())) {
				HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
				// The URL is the assertion message, so a failure names the page.
				assertEquals(url, 200, page.getResponseCode());
				page.disconnect();
			}
		}

		main.findViewById(R.id.mtvBuy).performClick();
		Intent buy = nextActivity();
		// The buy entry leaves the app with an ACTION_VIEW Intent instead of opening ActivityWeb.
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("http://i.comic-portal.example/Goto/Buy", buy.getDataString());
	}

	/** Taps the preference row with this key on the settings screen. */
	private static void tap(ActivityPreference settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The instanceof check skips adapter items that are not preferences; only the
			// Preference with the matching key is clicked.
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				// A fresh view for that position is passed, and the click goes through the list's
				// normal item-click handling.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key not on the screen fails the test and names the key.
		throw new AssertionError("no preference " + key);
	}

	/** Taps a list preference, then the dialog's item at this index. */
	private static void choose(ActivityPreference settings, String key, int index) {
		tap(settings, key);
		// A list preference opens an AlertDialog, and the most recent dialog is taken to be that
		// one.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The item's index also serves as its id.
		items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsChangesReachAppGetters() throws Exception {
		ActivityMain main = moreTab();
		main.findViewById(R.id.mtvSetting).performClick();
		Intent next = nextActivity();
		assertEquals(ActivityPreference.class.getName(), next.getComponent().getClassName());
		ActivityPreference settings = Robolectric.buildActivity(ActivityPreference.class, next).setup().get();
		// These are the defaults before anything is changed.
		assertEquals(2, App.getPageOrientation());
		assertEquals(App.ZoomMode.FIT_WIDTH_OR_HEIGHT, App.getPageZoomMode());
		assertEquals(2, App.getPreloadPages());
		assertFalse(App.getCutWideImage());
		assertFalse(App.getAlwaysDownload());
		assertEquals(2, App.getMaxDownloadThread());

		// Indexes are positions in each dialog. For example, index 3 of the zoom list gives
		// FIT_HEIGHT, and index 4 of the preload list gives 5 pages.
		choose(settings, "iPageOrientation", 2);
		choose(settings, "iPageZoomMode", 3);
		choose(settings, "iPreloadPages", 4);
		choose(settings, "iLixianThread", 3);
		// Tapping a check box preference turns it from false to true.
		tap(settings, "bCutWideImage");
		tap(settings, "bAllwaysDownload");
		// The getters report the new values right away, without the screen being closed.
		assertEquals(0, App.getPageOrientation());
		assertEquals(App.ZoomMode.FIT_HEIGHT, App.getPageZoomMode());
		assertEquals(5, App.getPreloadPages());
		assertTrue(App.getCutWideImage());
		assertTrue(App.getAlwaysDownload());
		assertEquals(4, App.getMaxDownloadThread());
	}
}
