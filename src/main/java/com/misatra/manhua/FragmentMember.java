/*
 * Builds the account page from the cached user data bundle and wires its entries to other screens.
 * setMemberData runs when the view is created. It turns the numeric rank into a label, formats the
 * expiry time and sets one click handler per entry. Three entries open the same favorites screen
 * with a different mode and title, and one opens the offline screen. Logout overwrites the cached
 * user data, switches to the login screen and closes the host.
 */
package com.misatra.manhua;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misatra.utils.AppSQLite;
import com.misatra.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class FragmentMember extends Fragment {

	/**
	 * Host activity, taken in onCreate and used by every click handler to start screens.
	 */
	ActivityMain guide;
	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (guide == null)
			guide = (ActivityMain) getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_member, container, false);
		setMemberData(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void setMemberData(View view) {
		// Read once per view creation, so a change to the cached data shows only when the view is
		// built again.
		Bundle userData = App.getUserData();

		/** 用户等级 */
		int userRank = userData.getInt("rank");
		String rankName;
		// Known ranks are 1, 10, 20, 100 and 101. Any other value, including the -1 stored on
		// logout, gets the same label as rank 1.
		switch (userRank) {
		case 1:
			rankName = "普通会员";
			break;
		case 10:
			rankName = "VIP会员";
			break;
		case 20:
			rankName = "工作组";
			break;
		case 100:
			rankName = "管理员";
			break;
		case 101:
			rankName = "超级管理员";
			break;
		default:
			rankName = "普通会员";
			break;
		}

		/** 到期时间 */
		String expireMsg;
		int expTime = userData.getInt("expTime", 0);
		// Zero, missing and negative values take the never-expires branch; the -1 stored on logout
		// lands there.
		if (expTime > 0) {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.US);
			// expTime is in seconds. The cast to long before multiplying keeps the millisecond
			// value from overflowing int, which would happen for any expTime above 2,147,483. A
			// fixed 86,000,000 ms is then added before formatting: expTime 1,000,000 gives
			// 1,000,000,000 + 86,000,000 = 1,086,000,000 ms.
			expireMsg = "到期时间:" + sdf.format((long) expTime * 1000 + 86000000L);
		} else {
			expireMsg = "永不过期";
		}

		// The text is the name with the rank label in parentheses, then the expiry line on a
		// second row.
		String userInfo = userData.getString("userName") + "(" + rankName + ")" + "\n" + expireMsg;
		((TextView) view.findViewById(R.id.mtvUserInfo)).setText(userInfo);

		view.findViewById(R.id.mtvShujia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 组织参数 */
				Bundle bundle = new Bundle();
				// The three favorites entries differ only in the mode constant and the title they
				// put in the bundle.
				bundle.putInt("mode", ActivityFavorite.MODE_FAVORITE);
				bundle.putString("title", "我的收藏");

				Intent intent = new Intent(guide, ActivityFavorite.class);
				intent.putExtras(bundle);
				guide.startActivity(intent);
			}
		});

		view.findViewById(R.id.mtvJilu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 组织参数 */
				Bundle bundle = new Bundle();
				bundle.putInt("mode", ActivityFavorite.MODE_RECENT);
				bundle.putString("title", "阅读记录");

				Intent intent = new Intent(guide, ActivityFavorite.class);
				intent.putExtras(bundle);
				guide.startActivity(intent);
			}
		});

		view.findViewById(R.id.mtvTixing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 组织参数 */
				Bundle bundle = new Bundle();
				bundle.putInt("mode", ActivityFavorite.MODE_REMIND);
				bundle.putString("title", "更新提醒");

				Intent intent = new Intent(guide, ActivityFavorite.class);
				intent.putExtras(bundle);
				guide.startActivity(intent);
			}
		});

		view.findViewById(R.id.mtvLixian).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 组织参数 */
				Bundle bundle = new Bundle();
				bundle.putString("title", "离线漫画");

				// The offline entry passes only a title, no mode.
				Intent intent = new Intent(guide, ActivityLixianManhua.class);
				intent.putExtras(bundle);
				guide.startActivity(intent);
			}
		});

		view.findViewById(R.id.mtvLogout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				/** 清空缓存用户信息 */
				Bundle userData = new Bundle();
				userData.putString("userName", "");
				userData.putString("uidMD5", "");
				userData.putInt("uid", -1);
				userData.putInt("rank", -1);
				userData.putInt("expTime", -1);
				App.setUserData(userData);

				/** 组织参数 */
				Bundle bundle = new Bundle();
				bundle.putString("msg", "注销成功，请重新登录");

				Intent intent = new Intent(guide, ActivityLogin.class);
				intent.putExtras(bundle);

				guide.startActivity(intent);
				// Finishing the host after starting login removes the main screen, so going back
				// from login does not return to this page.
				guide.finish();

			}
		});

	}

	/**
	 * Returns true only when the database call reports a nonzero count; a zero count is logged as
	 * an error and gives false.
	 */
	private boolean clearDb() {
		boolean isClean = false;
		final AppSQLite db = App.DATABASE.open();
		AppUtils.logI(this, "Remove All.");
		int cnt = db.clearDb();
		if (cnt != 0) {
			isClean = true;
			AppUtils.logD(this, "Remove " + cnt + " mangas.");
		} else {
			AppUtils.logE(this, "Remove none.");
		}
		return isClean;
	}
}
