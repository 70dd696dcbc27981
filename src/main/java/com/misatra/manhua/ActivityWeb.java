/*
 * Lets other screens show any page inside the app. The caller passes "url" and "title" extras, and
 * onCreate wires four toolbar buttons to the single WebView before loading the URL.
 */
package com.misatra.manhua;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.misatra.utils.AppUtils;

/**
 * A small in-app browser: shows the "url" extra under the "title" extra, with back, forward,
 * refresh and close buttons. Links open in the same view.
 */
public class ActivityWeb extends Activity {

	private WebView wvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logV(this, "onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);

		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");

		((TextView) findViewById(R.id.tvTitle)).setText(title);

		wvContent = (WebView) findViewById(R.id.wvContent);
		// Without a client the platform would hand links to an external browser.
		wvContent.setWebViewClient(new WebViewClient());

		findViewById(R.id.ivHoutui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back and forward do nothing at either end of the history rather than leaving the
				// screen; only the close button finishes.
				if (wvContent.canGoBack())
					wvContent.goBack();
			}
		});

		findViewById(R.id.ivQianjin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wvContent.canGoForward())
					wvContent.goForward();
			}
		});

		findViewById(R.id.ivRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// reload repeats the page currently shown, which may differ from the url extra
				// after navigation.
				wvContent.reload();
			}
		});

		findViewById(R.id.ivFanhui).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Without a "url" extra the view stays blank. A missing "title" leaves the title empty.
		if (url != null) {
			AppUtils.logD(this, "Load " + url);
			wvContent.loadUrl(url);
		}
	}
}
