package com.evlevio.bestpayclientlite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import stubserver.StubServer;

/** Starts the server's stand-in for a test class and points the app at it before each test. */
public abstract class StubServerTestBase {
	protected static StubServer server;
	private Object platformFlags;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("bestpay_server", server.url()).commit();
		// LoginActivity's LocalActivityManager starts its screens through ActivityThread, whose SDK-sandbox check
		// (on by a platform flag) asks a package manager Robolectric does not provide: turn the flag off
		platformFlags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl((FeatureFlags) platformFlags);
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	@After
	public void restoreFlags() {
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", platformFlags);
	}

	/** Runs the main looper until the condition holds (the app's requests run on their own threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("condition not met in time");
	}
}
