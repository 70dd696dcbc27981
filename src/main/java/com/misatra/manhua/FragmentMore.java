/*
 * Builds the settings page, where each entry in the inflated layout gets a click handler that
 * opens an in-app web page, an external viewer or another screen. onCreate takes the host
 * activity. onCreateView wires every handler and changes the update label when a stored flag is
 * true. onStart fills in the storage path and image server name. The view is kept in a field so
 * that onStart, which runs after onCreateView, can reach it.
 */
package com.misatra.manhua;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FragmentMore extends Fragment {

	/**
	 * Host activity, set in onCreate and used by all handlers except the settings entry.
	 */
	ActivityMain guide;
	private LayoutInflater inflater;
	public GridView gridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Stored in the view field as well as returned, because onStart reads it later.
		view = inflater.inflate(R.layout.fragment_more, container, false);
		
		view.findViewById(R.id.mtvNotice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 组织参数 */
				Bundle bundle = new Bundle();
				// Server pages follow one pattern: the base URL, a page path, then platform=1 with
				// the app's version name and code, sent with a title to ActivityWeb.
				bundle.putString("url", App.URL_BASE +
						"Index/notice?platform=1&ver=" + App.VERSION_NAME + "&verno=" + App.VERSION_CODE);
				bundle.putString("title", "系统公告和优惠信息");

				Intent intent = new Intent(guide, ActivityWeb.class);
				intent.putExtras(bundle);
				guide.startActivity(intent);
			}
		});
		
		view.findViewById(R.id.mtvBuy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String buyUrl = "http://i.comic-portal.example/Goto/Buy";
				// Unlike the other entries, this hands the address to whatever app handles
				// ACTION_VIEW instead of the in-app web screen.
				guide.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl)));
			}
		});
		
		view.findViewById(R.id.mtvCharge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 组织参数 */
				Bundle bundle = new Bundle();
				// The charge and feedback pages use fixed full addresses instead of App.URL_BASE
				// and carry no version parameters.
				bundle.putString("url", "http://i.comic-portal.example/Charge");
				bundle.putString("title", "账户充值");

				Intent intent = new Intent(guide, ActivityWeb.class);
				intent.putExtras(bundle);
				guide.startActivity(intent);
			}
		});
		
		view.findViewById(R.id.mvgNetworkCheck).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				guide.startActivity(new Intent(guide, ActivityNetworkTest.class));
			}
		});
		
		view.findViewById(R.id.mvgLixianPath).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Choosing the path is left to the host activity.
				guide.showFileChooser();
			}
		});
		
		// The flag defaults to false, so the layout's own label stays unless the flag was stored
		// as true.
		if (App.getSharedPreferences().getBoolean("bHasNewVersion", false)) {
			((TextView) view.findViewById(R.id.mtvChkUpdate)).setText("已有新版本");
		}
		
		view.findViewById(R.id.mtvChkUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString("url", App.URL_BASE +
						"Index/version?platform=1&ver=" + App.VERSION_NAME + "&verno=" + App.VERSION_CODE);
				bundle.putString("title", "检查更新");

				Intent intent = new Intent(guide, ActivityWeb.class);
				intent.putExtras(bundle);
				guide.startActivity(intent);
			}
		});
		
		view.findViewById(R.id.mtvHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 组织参数 */
				Bundle bundle = new Bundle();
				bundle.putString("url", App.URL_BASE +
						"Index/help?platform=1&ver=" + App.VERSION_NAME + "&verno=" + App.VERSION_CODE);
				bundle.putString("title", "帮助中心");

				Intent intent = new Intent(guide, ActivityWeb.class);
				intent.putExtras(bundle);
				guide.startActivity(intent);
			}
		});
		
		view.findViewById(R.id.mtvFeedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 组织参数 */
				Bundle bundle = new Bundle();
				bundle.putString("url", "http://i.comic-portal.example/Androidfeedback.html");
				bundle.putString("title", "意见反馈");

				Intent intent = new Intent(guide, ActivityWeb.class);
				intent.putExtras(bundle);
				guide.startActivity(intent);
			}
		});
		
		view.findViewById(R.id.mtvAbout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 组织参数 */
				Bundle bundle = new Bundle();
				bundle.putString("url", App.URL_BASE +
						"Index/about?platform=1&ver=" + App.VERSION_NAME + "&verno=" + App.VERSION_CODE);
				bundle.putString("title", "关于耽美窝");

				Intent intent = new Intent(guide, ActivityWeb.class);
				intent.putExtras(bundle);
				guide.startActivity(intent);
			}
		});
		
		view.findViewById(R.id.mtvSetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Called on the fragment itself rather than on guide as the other entries are; it
				// opens the preferences screen.
				startActivity(new Intent(guide, ActivityPreference.class));
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (guide == null)
			guide = (ActivityMain) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Set in onCreateView and read in onStart; it stays null until the first view is built.
	 */
	View view;

	/**
	 * Reads the save path and the image server name again on every start, so values changed while
	 * the fragment was stopped show when it returns. It relies on onCreateView having set view
	 * first.
	 */
	@Override
	public void onStart() {
		((TextView) view.findViewById(R.id.mtvPath)).setText(App.getDataSavePath());
		((TextView) view.findViewById(R.id.mtvImgServer)).setText(App.getImageServerName());
		
		super.onStart();
	}

	/**
	 * Returns a new empty list on each call; nothing is added to it.
	 */
	private List<Integer> getData() {
		final List<Integer> list = new ArrayList<Integer>();
	
		return list;
	}

}
