/*
 * Gate and shell of the logged-in app. onCreate starts the background service, sends a user with
 * no stored uid to the login screen, and otherwise wires three buttons that each put a new
 * fragment into the container. The uid check reads App.getUserData, which ActivityLogin fills
 * after a successful login.
 */
package com.misatra.manhua;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.misatra.utils.AppUtils;

/**
 * The home screen: three bottom tabs (member, catalogs, more) that swap a fragment into
 * R.id.fragment. It starts CoreService and sends a logged-out user to ActivityLogin.
 */
public class ActivityMain extends FragmentActivity implements View.OnClickListener {
	private static final int FILE_SELECT_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logV(this, "onCreate()");

		// 后台服务负责离线下载和数据同步
		startService(new Intent(this, CoreService.class));

		// Without a logged-in user there is nothing to show here; the same path as the logout in
		// FragmentMember, so Back from the login screen cannot come back.
		if (App.getUserData().getInt("uid", 0) <= 0) {
			startActivity(new Intent(this, ActivityLogin.class));
			finish();
			return;
		}

		// This point is reached only with a stored uid above 0. A uid that was never stored reads
		// as 0.
		setContentView(R.layout.activity_main);

		findViewById(R.id.home_bottom_home_bn).setOnClickListener(this);
		findViewById(R.id.home_bottom_catalog_bn).setOnClickListener(this);
		findViewById(R.id.home_bottom_more_bn).setOnClickListener(this);

		// After a restore the fragment manager brings back the fragment that was shown.
		if (savedInstanceState == null) {
			showFragment(new FragmentMember());
		}
	}


	@Override
	public void onClick(View v) {
		// Each click builds a new fragment and replaces the current one. A tab therefore keeps no
		// state across switches, even when the same tab is tapped again.
		switch (v.getId()) {
		case R.id.home_bottom_home_bn:
			showFragment(new FragmentMember());
			break;
		case R.id.home_bottom_catalog_bn:
			showFragment(new FragmentCatalogs());
			break;
		case R.id.home_bottom_more_bn:
			showFragment(new FragmentMore());
			break;
		default:
			break;
		}
	}

	private void showFragment(Fragment fragment) {
		// replace removes whatever fragment the container holds. commit schedules the change on
		// the main thread rather than running it at once.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
	}

	/**
	 * Opens the folder chooser for the offline save path. ActivityChose stores the new path
	 * itself, and FragmentMore shows it again in its onStart.
	 */
	public void showFileChooser() {
		startActivityForResult(new Intent(this, ActivityChose.class), FILE_SELECT_CODE);
	}
}
