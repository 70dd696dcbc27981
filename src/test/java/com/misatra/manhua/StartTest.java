package com.misatra.manhua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends HostTest {

	@Test
	public void loggedOutStartOpensLoginAndServiceStoresImageServers() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertTrue(main.isFinishing());
		Intent login = nextActivity();
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());

		// getNextStartedService takes the oldest recorded startService intent, so this proves that
		// the start asked for CoreService.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(CoreService.class.getName(), service.getComponent().getClassName());
		CoreService first = bindCoreService();
		waitFor(() -> App.getImageServerList().startsWith(server.base()));
		assertEquals(server.base(), App.getImageServer());

		// created again by the system in the same process, the service starts its work again
		first.onDestroy();
		// Clearing the list first makes the next wait prove that the second service fetched it
		// again, rather than passing on the value left by the first.
		App.setImageServerList("");
		bindCoreService();
		waitFor(() -> App.getImageServerList().startsWith(server.base()));
	}

	@Test
	public void memberSeesTheTabs() throws Exception {
		member(30);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertTrue(((TextView) main.findViewById(R.id.mtvUserInfo)).getText().toString().startsWith("alice(VIP会员)"));
		main.findViewById(R.id.home_bottom_catalog_bn).performClick();
		// idle() runs the main-looper tasks queued by the click, so the new tab's views exist
		// before they are looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.mlvCatalogs) != null);
		main.findViewById(R.id.home_bottom_more_bn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(App.getDataSavePath(), ((TextView) main.findViewById(R.id.mtvPath)).getText().toString());
	}
}
