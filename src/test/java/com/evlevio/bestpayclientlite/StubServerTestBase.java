/*
 * Shared setup and steps for Robolectric tests that talk to StubServer over HTTP. One server runs
 * for each test class. Before each test, the app's bestpay_server preference is pointed at it,
 * every created activity is recorded, and a platform flag is turned off so LoginActivity's
 * embedded screens can start. After each test the flag is restored, and the test waits until the
 * app's timers, services, AsyncTasks and threads are done, so nothing they post lands in the next
 * test. The static helpers act like a user (typing, pressing dialog buttons, logging in by token
 * or SMS code), poll the main looper with waitFor because requests run on other threads, and take
 * started intents from the shadow application.
 */
package com.evlevio.bestpayclientlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.service.PayClientService;
import com.evlevio.bestpayclientlite.util.ApplicationVar;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import stubserver.StubServer;

/** Starts the server's stand-in for a test class and points the app at it before each test; the steps tests share. */
public abstract class StubServerTestBase {
	/**
	 * The phone number every test logs in and pays with; the server keeps its balance, points and
	 * SMS codes.
	 */
	protected static final String NO = "18900000001";
	/**
	 * Static, so the class-level methods and the static helpers all share one server per test
	 * class.
	 */
	protected static StubServer server;
	/**
	 * The original flags object, put back after each test.
	 */
	private Object platformFlags;
	/**
	 * Threads alive before the test; appThreadRunning counts a thread that is new and has no stack
	 * as belonging to the app.
	 */
	private Set<Thread> threadsBefore;
	/**
	 * Every activity created in this test; appWorkLeft scans them for timers and services to stop.
	 */
	private final List<Activity> opened = new ArrayList<Activity>();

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
		// Taken before any screen exists, so threads the test starts can be told apart from runner
		// threads.
		threadsBefore = Thread.getAllStackTraces().keySet();
		av().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) { opened.add(a); }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle state) {}
			public void onActivityDestroyed(Activity a) {}
		});
		// commit, not apply, so the URL is stored before the first screen reads it.
		PreferenceManager.getDefaultSharedPreferences(av()).edit().putString("bestpay_server", server.url()).commit();
		// LoginActivity's LocalActivityManager starts its screens through ActivityThread, whose SDK-sandbox check
		// (on by a platform flag) asks a package manager Robolectric does not provide: turn the flag off
		platformFlags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		// The fake wraps the current flags, and only the sandbox flag is overridden.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl((FeatureFlags) platformFlags);
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	@After
	public void restoreFlags() throws Exception {
		// Restored first, so the flag is back even if the wait below fails.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", platformFlags);
		// what the test's screens still run (requests, timers, PaymentActivityReal's task worker) ends and posts
		// in this test, not in the next one's setup
		waitFor(() -> !appWorkLeft());
	}

	/**
	 * Walks each recorded activity's classes up to Activity, so fields declared in the app's base
	 * classes are found too, then cancels every Timer and stops every PayClientService it holds.
	 * It does this on every poll of waitFor, then reports whether any work remains.
	 */
	private boolean appWorkLeft() throws Exception {
		for (Activity a : opened)
			for (Class<?> c = a.getClass(); c != Activity.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields()) {
					f.setAccessible(true);
					Object v = f.get(a);
					if (v instanceof Timer)
						((Timer) v).cancel();
					else if (v instanceof PayClientService)
						((PayClientService) v).stopService();
				}
		FutureTask<Void> queued = new FutureTask<Void>(() -> null); // AsyncTasks post their end after leaving app code
		// A no-op queued on SERIAL_EXECUTOR runs only after every task queued before it, so
		// waiting for it drains the app's AsyncTasks; the wait gives up after 10 s.
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		queued.get(10, TimeUnit.SECONDS);
		// Threads are checked both before and after the looper runs, because running posts may
		// start new work.
		boolean running = appThreadRunning();
		shadowOf(Looper.getMainLooper()).idle();
		return running || appThreadRunning();
	}

	/** Whether another thread is now in the app's code, or was started in this test and is not yet in any code. */
	private boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// A thread with an empty stack that was not there before counts as started in this
			// test but not yet running code.
			boolean app = t.getValue().length == 0 && !threadsBefore.contains(t.getKey());
			for (StackTraceElement e : t.getValue())
				app |= e.getClassName().startsWith("com.evlevio.bestpayclientlite.");
			// The test thread always has frames in that package (the tests live there), so it is
			// excluded.
			if (app && t.getKey() != Thread.currentThread())
				return true;
		}
		return false;
	}

	/** Runs the main looper until the condition holds (the app's requests run on their own threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 15 s, idling the looper before each check so callbacks
		// posted from background threads have run.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("condition not met in time");
	}

	protected static ApplicationVar av() {
		return (ApplicationVar) RuntimeEnvironment.getApplication();
	}

	protected static String str(int id) {
		return av().getString(id);
	}

	/** A merchant's order of 15 yuan, every pay method on, for that screen; orderId may be null. */
	protected static Intent order(Class<?> screen, String no, String orderId) {
		// TYPE is an int extra, unlike the rest.
		Intent i = new Intent(av(), screen).putExtra("TYPE", 0);
		String[] kv = { "PRODUCTNO", no, "ORDERID", orderId, "PARTNERORDERID", "P1", "TXNAMOUNT", "1500",
				"PARTNERID", "M01", "PARTNERNAME", "Shop", "GOODSNAME", "Book", "GOODSCOUNT", "1", "RATING", "0", "SIG", "",
				"SUPPLYORGCODE1", "1", "SUPPLYORGCODE2", "1", "SUPPLYORGCODE3", "1", "SUPPLYORGCODE4", "1111111111111111" };
		// Pairs are read two at a time, so the array must have an even length; a null orderId
		// still puts an ORDERID extra, with a null value.
		for (int k = 0; k < kv.length; k += 2)
			i.putExtra(kv[k], kv[k + 1]);
		return i;
	}

	/** The pay method screen PaymentActivity opens for an order of NO, who logged in before (saved token). */
	protected static PaymentActivityReal payScreen(String orderId) throws Exception {
		// the token TelecomLogin keeps after an SMS login (LoginTest covers how it gets there)
		post("method=sendauthcode.login&PRODUCTNO=" + NO);
		// The code just requested is read back from the server and exchanged for a login token.
		JSONObject r = new JSONObject(post("method=login.ac&PRODUCTNO=" + NO + "&AUTHCODE=" + server.lastSmsCode(NO)));
		// The token, number and location are saved under the keys TelecomLogin reads to offer
		// token login.
		PreferenceManager.getDefaultSharedPreferences(av()).edit().putString("bestpay_logintoken", r.getString("LOGINTOKEN"))
				.putString("bestpay_productno_token", NO).putString("bestpay_location_token", r.getString("LOCATION")).commit();
		PaymentActivityReal real = Robolectric.buildActivity(PaymentActivityReal.class,
				order(PaymentActivityReal.class, NO, orderId)).setup().get();
		// auto-login, then the balance query, which closes the screen's loading dialog
		waitFor(() -> real.av.getLoginType() > 0 && !real.processDialog.isShowing());
		return real;
	}

	/** Logs in on LoginActivity as TelecomLogin does for the order's number: by the token an earlier login kept, or
	 *  by SMS code. Returns the screen it goes on to, or null. */
	protected static Intent login(String no) throws Exception {
		av().setProductno(no); // as PaymentActivity's update check leaves it
		LoginActivity parent = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TelecomLogin t = (TelecomLogin) parent.getLocalActivityManager().getCurrentActivity();
		// A visible login_token panel means a saved token exists, so token login is pressed;
		// otherwise the SMS path runs.
		if (t.findViewById(R.id.login_token).getVisibility() == View.VISIBLE) {
			t.findViewById(R.id.token_login).performClick();
		} else {
			askCode(t, no);
			typeCode(t, server.lastSmsCode(no));
		}
		waitFor(t::isFinishing); // (Robolectric leaves out the host's finishFromChild)
		// The next screen is taken from TelecomLogin's own shadow; null if it started none.
		return shadowOf(t).getNextStartedActivity();
	}

	/** On TelecomLogin: asks for the code (sendauthcode.login), which saves the number, and lets the 60 s wait for
	 *  the SMS run out (the screen's own timer task, ticked at once): the code panel opens. */
	protected static void askCode(TelecomLogin t, String no) throws Exception {
		// The previous code, so the wait below can tell that a new one was issued.
		String old = server.lastSmsCode(no);
		t.findViewById(R.id.login_button).performClick();
		// Waits both for a new code on the server and for the number to be saved under C_Save,
		// which the code request does.
		waitFor(() -> !Objects.equals(old, server.lastSmsCode(no))
				&& no.equals(PreferenceManager.getDefaultSharedPreferences(av()).getString("C_Save", "")));
		// Sixty direct runs of MyTask play out the 60 s countdown at once instead of waiting for
		// the real timer.
		for (int k = 0; k < 60; k++)
			t.new MyTask().run();
		waitFor(() -> t.findViewById(R.id.sms_verify).getVisibility() == View.VISIBLE);
	}

	/** Types the code in the panel and presses "next" (login.ac). */
	protected static void typeCode(TelecomLogin t, String code) {
		type(t, R.id.sms_verify_edit, code);
		// The button's tag reads next only once the code panel is up, so askCode must have run
		// first.
		assertEquals("next", t.findViewById(R.id.login_button).getTag());
		t.findViewById(R.id.login_button).performClick();
	}

	/** Types into an EditText or an EditText_Clear. */
	protected static void type(Activity a, int id, String s) {
		// For an EditText_Clear, the inner field is found by payment_content_edit.
		View v = a.findViewById(id);
		((EditText) (v instanceof EditText ? v : v.findViewById(R.id.payment_content_edit))).setText(s);
	}

	/** Waits until the app starts this screen (class name) or action, and takes that intent. */
	protected static Intent started(String what) throws Exception {
		ShadowApplication app = shadowOf(av());
		waitFor(() -> {
			// Matches either the intent's action or its component class name, so the same helper
			// waits for a screen or for an action such as ACTION_CALL.
			Intent i = app.peekNextStartedActivity();
			return i != null && (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()));
		});
		// Taken only after the wait, so the intent is the one just matched.
		Intent i = app.getNextStartedActivity();
		app.clearNextStartedActivities(); // so later waits see only what comes after
		return i;
	}

	/** Posts a form to the stand-in, as the app's requests do. */
	protected static String post(String form) throws Exception {
		// A plain POST with the form as body; an error status from the server surfaces as an
		// IOException from getInputStream.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** An address on this machine whose port refuses connections. */
	protected static String refusedUrl() throws Exception {
		// Binding to port 0 takes a free port, and closing it leaves a port nothing listens on, so
		// connections are refused unless something else takes the port in the meantime.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		return "http://127.0.0.1:" + closed.getLocalPort() + "/x";
	}

	/** What the phone's browser does on the pay page. */
	protected static String get(String url) throws Exception {
		// A plain GET that returns the body as UTF-8 text.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The message of the dialog while it shows ("" otherwise). */
	protected static String message(Dialog d) {
		// Empty when the dialog is null, not showing, or has no R.id.message view.
		TextView m = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.message);
		return m == null ? "" : m.getText().toString();
	}

	/** All text of the latest dialog while it shows ("" otherwise). */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is read, and only while it shows.
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
	}

	private static String texts(View v) {
		// Each TextView's text on its own line, then its children's, depth first; buttons are
		// included.
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
			s += texts(((ViewGroup) v).getChildAt(k));
		return s;
	}

	/** Clicks the latest dialog's shown button of this label (CustomDialog places its buttons by device). */
	protected static void press(int label) {
		// Only the latest dialog is searched; a missing button fails with its label.
		Button b = button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str(label));
		assertNotNull("no button " + str(label), b);
		b.performClick();
		// The looper is idled so the click's effects, such as a screen finishing, are visible to
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button button(View v, String label) {
		// A hidden button with the same label is skipped; the first shown match in tree order
		// wins.
		if (v instanceof Button && label.contentEquals(((Button) v).getText()) && v.isShown())
			return (Button) v;
		Button b = null;
		// The search stops at the first child subtree that yields a match.
		for (int k = 0; b == null && v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
			b = button(((ViewGroup) v).getChildAt(k), label);
		return b;
	}
}
