/*
 * Robolectric tests of the catalogue tab. A genre row and the search box each open
 * ActivityMangaList, whose WebView loads a page from ServerStub. The test also fetches that page
 * over plain HTTP to check which mangas it lists. Links in the page go through the WebView's
 * client, which either starts ActivityManga or leaves navigation in the list. Every test starts
 * from catalogs(), which logs a member in and switches ActivityMain to the catalogue tab.
 */
package com.misatra.manhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CatalogTest extends HostTest {

	@Test
	public void genreRowListsItsMangasAndAMangaLinkOpensTheManga() throws Exception {
		ListView list = catalogs().findViewById(R.id.mlvCatalogs);
		// The fifth row, at index 4, must carry this genre name, so a change in the catalogue
		// order breaks the test.
		TextView row = list.getChildAt(4).findViewById(R.id.mtvDisplayname);
		assertEquals("完结漫画", row.getText().toString());
		list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));

		// A click only records an Intent with Robolectric, so the next screen is built by hand
		// from the captured Intent.
		ActivityMangaList mangaList = Robolectric.buildActivity(ActivityMangaList.class, nextActivity()).setup().get();
		assertEquals("完结漫画", ((TextView) mangaList.findViewById(R.id.mtvAppTitle)).getText().toString());
		WebView web = mangaList.findViewById(R.id.mwvManhuaList);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(App.URL_BASE + "wanjie", url);
		// Robolectric's WebView renders nothing, so the page is requested directly to check which
		// mangas the genre holds and which it leaves out.
		String page = fetch(url);
		assertTrue(page, page.contains("<a href=\"" + App.URL_BASE + "Book?bid=7\">星之彼方</a>"));
		assertTrue(page, page.contains("春日来信") && page.contains("海边的约定"));
		assertFalse(page, page.contains("月下物语"));

		// A true result means the client took the manga link itself and started ActivityManga,
		// instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, App.URL_BASE + "Book?bid=7"));
		ActivityManga manga = Robolectric.buildActivity(ActivityManga.class, nextActivity()).setup().get();
		// The title comes from the server through Volley, so the main looper is pumped until it
		// appears.
		waitFor(() -> "星之彼方".equals(((TextView) manga.findViewById(R.id.mtvAppTitle)).getText().toString()));
	}

	@Test
	public void searchListsTheMangasWhoseNameOrAuthorMatch() throws Exception {
		ActivityMain main = catalogs();
		((EditText) main.findViewById(R.id.metSearch)).setText("白");
		main.findViewById(R.id.mbtnSearch).performClick();

		ActivityMangaList mangaList = Robolectric.buildActivity(ActivityMangaList.class, nextActivity()).setup().get();
		assertEquals("白", ((TextView) mangaList.findViewById(R.id.mtvAppTitle)).getText().toString());
		String url = shadowOf((WebView) mangaList.findViewById(R.id.mwvManhuaList)).getLastLoadedUrl();
		// The query is URL-encoded as UTF-8 in the address the WebView loads.
		assertEquals(App.URL_BASE + "Search?key=" + URLEncoder.encode("白", "UTF-8"), url);
		String page = fetch(url);
		// 白夜行者 by its name, 春日来信 by its author 白石
		assertTrue(page, page.contains("白夜行者") && page.contains("春日来信"));
		assertFalse(page, page.contains("星之彼方") || page.contains("7号房间"));
	}

	@Test
	public void searchBoxStartsOnlyForAQueryAndOtherLinksStayInTheList() throws Exception {
		ActivityMain main = catalogs();
		EditText search = main.findViewById(R.id.metSearch);
		// With an empty box, neither the button nor the Enter key starts a screen.
		main.findViewById(R.id.mbtnSearch).performClick();
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertNull(nextActivity());

		search.setText("林木");
		// Only the release of Enter submits; the key press alone starts nothing.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertNull(nextActivity());
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Intent next = nextActivity();
		// Exactly one screen is started for the search, not one per key event.
		assertNull(nextActivity());
		ActivityMangaList mangaList = Robolectric.buildActivity(ActivityMangaList.class, next).setup().get();
		WebView web = mangaList.findViewById(R.id.mwvManhuaList);
		assertEquals(App.URL_BASE + "Search?key=" + URLEncoder.encode("林木", "UTF-8"), shadowOf(web).getLastLoadedUrl());

		// For a link that is not a manga, false lets the WebView load it in place, and no activity
		// is started.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, App.URL_BASE + "hot"));
		assertNull(nextActivity());
	}

	private static ActivityMain catalogs() {
		// The member's login is set to run out 30 days from now before the main screen is built.
		member(30);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.home_bottom_catalog_bn).performClick();
		// Runs the pending main-looper work so the tab switch and the list rows are done before
		// the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Reads the whole body as UTF-8; for an error status HttpURLConnection throws from
	 * getInputStream, which fails the calling test. MangaTest uses this as well.
	 */
	static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
