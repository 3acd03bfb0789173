/*
 * Acts out a merchant app by hand rather than asserting anything. It reads the order from the
 * system property order and builds PaymentActivity. follow then does what Android would do: it
 * builds every activity started for result and pushes it on a stack. When one finishes, it pops
 * that activity and delivers the result to the one below, using the intent that started it. Each
 * pass idles the main looper, prints new toasts, and prints the top screen's texts again whenever
 * they change. The run ends when the stack empties, when the screen stays unchanged for 3 s, or
 * after 60 s.
 */
package com.evlevio.bestpayclientlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: does what a merchant app does. Against the stand-in server the base starts, starts PaymentActivity with
 * the order of -Dorder="PRODUCTNO=...,ORDERID=...,TXNAMOUNT=100,..." (TYPE as int), follows the screens that open and
 * prints what each shows, stops at the first screen that waits for the user, then prints the merchant's result if any.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantRun extends StubServerTestBase {

	@Test
	public void run() throws Exception {
		Intent order = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class);
		// Pairs are split on commas and on the first =, so a value may contain = but not a comma;
		// pieces without = are skipped, and an unset property adds nothing. For example,
		// TYPE=0,ORDERID=A1 gives an int TYPE of 0 and a string ORDERID of A1.
		for (String kv : System.getProperty("order", "").split(",")) {
			String[] p = kv.split("=", 2);
			if (p.length == 2 && "TYPE".equals(p[0].trim())) {
				// Only TYPE is put in as an int; a TYPE that is not a number throws
				// NumberFormatException.
				order.putExtra("TYPE", Integer.parseInt(p[1].trim()));
			} else if (p.length == 2) {
				order.putExtra(p[0].trim(), p[1].trim());
			}
		}
		System.out.println("== merchant starts PaymentActivity with " + order.getExtras());
		follow(Robolectric.buildActivity(PaymentActivity.class, order).setup().get());
	}

	/** Follows started activities and results for up to 60 s; stops when nothing changes for 3 s. */
	private void follow(Activity first) throws Exception {
		// stack and starts move together: starts[i] is the intent that opened stack[i+1], and it
		// is needed to hand that screen's result back.
		List<Activity> stack = new ArrayList<Activity>();
		List<Intent> starts = new ArrayList<Intent>();
		stack.add(first);
		String shown = describe(first);
		System.out.print(shown);
		// Index of the first toast not yet printed; getShownToasts only grows, so each pass prints
		// just the new tail.
		int toasts = 0;
		long end = System.currentTimeMillis() + 60000, quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Activity top = stack.get(stack.size() - 1);
			List<Toast> all = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			for (; toasts < all.size(); toasts++) {
				View v = all.get(toasts).getView();
				// A toast without a custom view is read through ShadowToast's latest text.
				System.out.println("== toast: " + (v == null ? ShadowToast.getTextOfLatestToast() : texts(v, "").trim()));
			}
			IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next != null) {
				// An implicit start, with no component, is printed but not built.
				Class<?> c = next.intent.getComponent() == null ? null : Class.forName(next.intent.getComponent().getClassName());
				System.out.println("== " + top.getClass().getSimpleName() + " starts " + (c == null ? next.intent : c.getSimpleName()));
				if (c != null && Activity.class.isAssignableFrom(c)) {
					// The child is built, pushed and its intent recorded, so the next pass follows
					// it.
					stack.add(Robolectric.buildActivity(c.asSubclass(Activity.class), next.intent).setup().get());
					starts.add(next.intent);
				}
				// Clearing shown makes the next top screen print in full.
				shown = "";
				continue;
			}
			// Starts are handled before finishes, so a screen that starts another and then
			// finishes has its child followed first.
			if (top.isFinishing()) {
				int code = shadowOf(top).getResultCode();
				Intent data = shadowOf(top).getResultIntent();
				System.out.println("== " + top.getClass().getSimpleName() + " finished, result " + code
						+ (data == null || data.getExtras() == null ? "" : " " + data.getExtras()));
				stack.remove(stack.size() - 1);
				if (stack.isEmpty()) {
					// The last activity popped is PaymentActivity, so its code is the merchant's
					// result.
					System.out.println("== merchant result: " + code + (code == Activity.RESULT_CANCELED
							? " (RESULT_CANCELED: the order was paid)" : " (RESULT_OK: not paid)"));
					return;
				}
				// The parent gets the result together with the same intent it used to start the
				// child.
				shadowOf(stack.get(stack.size() - 1)).receiveResult(starts.remove(starts.size() - 1), code, data);
				shown = "";
				continue;
			}
			String now = describe(top);
			if (!now.equals(shown)) {
				System.out.print(now);
				shown = now;
				quiet = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quiet > 3000) {
				System.out.println("== waiting for the user; PaymentActivity has not finished, no result for the merchant yet");
				return;
			}
			Thread.sleep(50);
		}
		System.out.println("== stopped after 60 s");
	}

	private static String describe(Activity a) {
		StringBuilder sb = new StringBuilder("== screen " + a.getClass().getSimpleName() + ":\n");
		sb.append(texts(a.getWindow().getDecorView(), "   "));
		// getShownDialogs lists every dialog shown so far, so only those still showing are
		// included.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				sb.append("   dialog:\n").append(texts(d.getWindow().getDecorView(), "      "));
			}
		}
		return sb.toString();
	}

	/** The visible texts under v, one a line: buttons in [ ], fields as text or hint in { }. */
	private static String texts(View v, String indent) {
		// An invisible view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof ViewGroup) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i), indent));
			}
			return sb.toString();
		}
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			// A field prints its text, or its hint when empty, in braces; an empty field with no
			// hint prints {}.
			return indent + "{" + (e.getText().length() > 0 ? e.getText() : e.getHint() == null ? "" : e.getHint()) + "}\n";
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String t = ((TextView) v).getText().toString();
			// Buttons are TextViews too, so they are caught here and bracketed; an empty TextView
			// prints nothing.
			return indent + (v instanceof Button ? "[" + t + "]" : t) + "\n";
		}
		return "";
	}
}
