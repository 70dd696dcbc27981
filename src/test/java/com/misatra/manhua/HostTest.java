/*
 * Base class for the Robolectric tests. It starts one ServerStub for the whole JVM and puts its
 * address in the manhua.server system property. Before each test it clears static flags of App and
 * CoreService. It also offers helpers to log a member in, bind CoreService, take the next started
 * Intent and pump the main looper until a condition holds.
 */
package com.misatra.manhua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServerStub;

/**
 * Does the host's part for the job tests: the server stand-in on this machine, manhua.server
 * pointed at it, and CoreService bound as Android would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	/**
	 * Shared by every test class in the JVM; started once and never stopped here.
	 */
	static ServerStub server;

	@BeforeClass
	public static void startServer() {
		// The null check keeps later test classes from starting a second server.
		if (server == null) {
			server = ServerStub.start();
			System.setProperty("manhua.server", server.base());
		}
	}

	@Before
	public void resetStatics() throws Exception {
		// The running flag is private and static, so reflection is used to clear it; otherwise it
		// would carry over from an earlier test's service.
		Field running = CoreService.class.getDeclaredField("mServiceIsRunning");
		running.setAccessible(true);
		running.set(null, false);
		// These static flags also outlive a test, so each test starts with them all false.
		App.IS_PING = App.IS_READING = App.IS_VIEWING = App.IS_LISTING = false;
		CoreService.mIsUpdatingLixianSavePath = false;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, as Volley delivers its answers there. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fails after 10 seconds. Each round advances the looper clock by 10 ms and sleeps 5 ms of
		// real time, which gives the network threads a chance to answer.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}

	/** Creates CoreService and hands its binder to every bindService call. */
	static CoreService bindCoreService() {
		CoreService service = Robolectric.setupService(CoreService.class);
		// Every bindService call for this component name receives this service's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName("com.misatra.manhua", CoreService.class.getName()),
				service.onBind(new Intent()));
		return service;
	}

	/** Logs alice in with her server data; an expTime days from now, negative for an expired login. */
	static void member(int days) {
		Bundle user = new Bundle();
		user.putInt("uid", 5);
		user.putString("uidMD5", ServerStub.uidMD5(5, "alice"));
		user.putString("userName", "alice");
		user.putInt("rank", 10);
		// The value is in seconds since the epoch: days = -1 gives a time one day in the past. The
		// long literal keeps days * 86400 from overflowing before the cast.
		user.putInt("expTime", (int) (System.currentTimeMillis() / 1000 + days * 86400L));
		App.setUserData(user);
	}

	static Intent nextActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
