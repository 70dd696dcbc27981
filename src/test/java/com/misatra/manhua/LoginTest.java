/*
 * Tests login and logout against ServerStub. A successful login stores the user's data in App and
 * opens ActivityMain. Each refused or failed attempt shows its own message. Logout from the main
 * screen sends the user back to the login screen. The login() helper types the credentials, taps
 * the button and pumps the main looper until a new toast appears, because the answer comes back
 * over the network.
 */
package com.misatra.manhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.ServerStub;

public class LoginTest extends HostTest {

	/** Types name and password, taps login and returns the next toast's text. */
	private static String login(ActivityLogin login, String name, String password) throws Exception {
		((EditText) login.findViewById(R.id.metUsername)).setText(name);
		((EditText) login.findViewById(R.id.metPswd)).setText(password);
		// The toast count is read before the click, so the wait notices this attempt's toast even
		// when its text matches the previous one.
		int shown = ShadowToast.shownToastCount();
		login.findViewById(R.id.mbtnLogin).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginStoresUserAndOpensMain() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		assertEquals(login.getString(R.string.msg_login_succeed), login(login, "alice", "alice123"));
		// A successful login finishes the login screen and starts ActivityMain.
		assertTrue(login.isFinishing());
		Bundle user = App.getUserData();
		assertEquals(5, user.getInt("uid"));
		assertEquals(ServerStub.uidMD5(5, "alice"), user.getString("uidMD5"));
		assertEquals("alice", user.getString("userName"));
		assertEquals(10, user.getInt("rank"));
		// The stored expTime is the fixed value the server answers with, so it does not depend on
		// the test clock.
		assertEquals(1577836800, user.getInt("expTime"));

		Intent next = nextActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		assertFalse(main.isFinishing());
		// The main screen starts its user line with the stored name and its membership label.
		assertTrue(((TextView) main.findViewById(R.id.mtvUserInfo)).getText().toString().startsWith("alice(VIP会员)"));
	}

	@Test
	public void loginRefusalsAndMessages() throws Exception {
		// A pending login message is toasted when the login screen opens and is then cleared to
		// the empty string.
		App.setLoginMsg("登录已过期，请重新登录");
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals("", App.getLoginMsg());

		// Each attempt checks one refusal in turn: an empty name, a name that is too short, an
		// empty password, a wrong password, an unknown user and a locked account.
		assertEquals(login.getString(R.string.msg_no_userid), login(login, "", "alice123"));
		assertEquals(login.getString(R.string.msg_userid_too_short), login(login, "a", "alice123"));
		assertEquals(login.getString(R.string.msg_pwd_empty), login(login, "alice", ""));
		assertEquals(login.getString(R.string.msg_pwd_error), login(login, "alice", "wrong"));
		// An unknown user gets the same message as an empty name.
		assertEquals(login.getString(R.string.msg_no_userid), login(login, "nobody", "x"));
		assertEquals(login.getString(R.string.msg_account_locked), login(login, "carol", "carol123"));
		int closedPort;
		// Binding port 0 takes a free port, which is closed again when the try block ends, so
		// connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Pointing URL_BASE at that closed port turns the next login into a connection failure.
		App.URL_BASE = "http://127.0.0.1:" + closedPort + "/";
		assertEquals(login.getString(R.string.msg_cannot_connect_server), login(login, "alice", "alice123"));

		// The uid is still 0, so none of the failed attempts stored a user, and no screen was
		// started.
		assertEquals(0, App.getUserData().getInt("uid"));
		assertFalse(login.isFinishing());
		assertEquals(null, nextActivity());
	}

	@Test
	public void memberInfoAndLogout() throws Exception {
		Bundle user = new Bundle();
		user.putInt("uid", 5);
		user.putString("uidMD5", ServerStub.uidMD5(5, "alice"));
		user.putString("userName", "alice");
		user.putInt("rank", 10);
		user.putInt("expTime", 1907755200); // 2030-06-15 12:00 UTC; shown as the day after
		App.setUserData(user);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The info line gives the name with its label, then the expiry date on a second line.
		assertEquals("alice(VIP会员)\n到期时间:2030年06月16日", ((TextView) main.findViewById(R.id.mtvUserInfo)).getText().toString());

		main.findViewById(R.id.mtvLogout).performClick();
		user = App.getUserData();
		// Logout keeps a user Bundle but sets uid to -1 and empties the name and the hash.
		assertEquals(-1, user.getInt("uid"));
		assertEquals("", user.getString("userName"));
		assertEquals("", user.getString("uidMD5"));
		assertTrue(main.isFinishing());
		Intent next = nextActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(ActivityLogin.class, next).setup();
		// The logout message is toasted by the login screen as it opens, which is why the screen
		// is built before this check.
		assertEquals("注销成功，请重新登录", ShadowToast.getTextOfLatestToast());
	}
}
