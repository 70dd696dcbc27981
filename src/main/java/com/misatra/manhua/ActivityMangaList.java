/*
 * Lists comics by loading a server page instead of building views. onCreate reads the Genre from
 * the intent through IntentHandler, builds the URL with getListUrl and loads it. MangaListClient
 * then intercepts book links and opens ActivityManga with only the book id. onStart and onStop set
 * the shared App.IS_LISTING flag. Other screens open this one through
 * IntentHandler.startActivityMangaList, which packs the Genre as a serializable extra.
 */
package com.misatra.manhua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.misatra.data.Genre;
import com.misatra.data.Manga;
import com.misatra.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the server's HTML list page for one genre (or a search) in a WebView. A link to a book
 * opens ActivityManga; any other link loads in the same view.
 */
public final class ActivityMangaList extends Activity {
	protected final static String TAG = "ActivityMangaList";
	/**
	 * Marker genreId that makes getListUrl build a search URL from the displayname.
	 */
	protected final static String GENRE_SEARCH = "GENRE_SEARCH";

	private Genre mGenre;
	private WebView mwvManhuaList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logV(this, "onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A missing extra gives null. Finishing before setContentView shows nothing.
		mGenre = IntentHandler.getGenre(this);
		if (mGenre == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_manhua_list);

		setTitle(mGenre.displayname);
		((TextView) findViewById(R.id.mtvAppTitle)).setText(mGenre.displayname);

		findViewById(R.id.mivFanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mwvManhuaList = (WebView) findViewById(R.id.mwvManhuaList);
		// Without this client, link clicks would not be checked for book pages.
		mwvManhuaList.setWebViewClient(new MangaListClient());

		String url = getListUrl(mGenre);
		AppUtils.logD(this, "Load " + url);
		mwvManhuaList.loadUrl(url);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtils.logV(this, "onStart()");

		// App.IS_LISTING is true only between onStart and onStop of this screen.
		App.IS_LISTING = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtils.logV(this, "onStop()");

		App.IS_LISTING = false;
	}

	/**
	 * Genre ids are path fragments under App.URL_BASE ("hot", "letters/pinyin/a/", "Author/..").
	 * A search carries the raw query as its displayname.
	 */
	protected static String getListUrl(Genre genre) {
		// A search for "one piece" gives URL_BASE + "Search?key=one+piece". URLEncoder turns
		// spaces into plus signs and non-ASCII text into UTF-8 percent escapes.
		if (GENRE_SEARCH.equals(genre.genreId)) {
			try {
				return App.URL_BASE + "Search?key=" + URLEncoder.encode(genre.displayname, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Other genres append the id unchanged, so "hot" gives URL_BASE + "hot".
		return App.URL_BASE + genre.genreId;
	}

	private final class MangaListClient extends WebViewClient {
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only links that start with the book prefix on URL_BASE are intercepted. For URL_BASE
			// + "Book?bid=42" the bid is "42", which is everything after the prefix.
			String bookUrl = App.URL_BASE + "Book?bid=";
			if (url != null && url.startsWith(bookUrl)) {
				String bid = url.substring(bookUrl.length());
				// The Manga carries only the id; its second argument is null.
				ActivityManga.IntentHandler.startActivityManga(ActivityMangaList.this, new Manga(bid, null));
				// Returning true tells the WebView not to load the link itself.
				return true;
			}
			// 其他链接（如翻页）在本页面中打开
			return false;
		}
	}

	public static final class IntentHandler {
		private static final String BUNDLE_KEY_GENRE_DATA = "BUNDLE_KEY_GENRE_DATA";

		/**
		 * Private, so every start goes through startActivityMangaList and stores the Genre under
		 * the same key.
		 */
		private static Intent getIntent(Context context, Genre genre) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(BUNDLE_KEY_GENRE_DATA, genre);
			Intent i = new Intent(context, ActivityMangaList.class);
			i.putExtras(bundle);

			return i;
		}

		/**
		 * Gives null when the intent has no genre, so onCreate finishes.
		 */
		protected static Genre getGenre(ActivityMangaList activity) {
			Bundle extras = activity.getIntent().getExtras();
			// The cast expects whatever was stored under the key to be a Genre.
			return extras == null ? null : (Genre) extras.getSerializable(BUNDLE_KEY_GENRE_DATA);
		}

		public static void startActivityMangaList(Context context, Genre genre) {
			context.startActivity(getIntent(context, genre));
		}
	}
}
