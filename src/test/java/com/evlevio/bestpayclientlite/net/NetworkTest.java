package com.evlevio.bestpayclientlite.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.LoginActivity;
import com.evlevio.bestpayclientlite.PaymentActivity;
import com.evlevio.bestpayclientlite.PaymentActivityReal;
import com.evlevio.bestpayclientlite.R;
import com.evlevio.bestpayclientlite.StubServerTestBase;
import com.evlevio.bestpayclientlite.service.TaskCommon;
import com.evlevio.bestpayclientlite.service.UpdateClientThread;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.ParamsList;
import com.evlevio.bestpayclientlite.util.Util;
import com.huateng.encrypt.PinkeyEncrypt;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends StubServerTestBase {
	private final ApplicationVar av = (ApplicationVar) RuntimeEnvironment.getApplication();

	@Test
	public void requestsGoToStandInAlsoAfterPaymentScreenResetUrl() throws Exception {
		PaymentActivityReal screen = screen("PRODUCTNO", "13800000001", "PARTNERORDERID", "P1", "TXNAMOUNT", "100");
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		click(ShadowDialog.getLatestDialog(), av.getString(R.string.sure)); // "order id missing" -> finish()
		assertTrue(screen.isFinishing());
		assertTrue(Util.getUrl(av).startsWith("https://203.0.113.10"));

		JSONObject keys = post(new ParamsList().CheckUpdatePluginParams(av, "13800000001", "", "01", "1.0"));
		for (String pw : new String[] { "abc124", "abc123" }) { // as OthersLogin sends login.pw
			List<NameValuePair> p = Util.getJsonHttpParams(av, "login.pw", "", "");
			p.add(new BasicNameValuePair("PRODUCTNO", "13800000001"));
			p.add(new BasicNameValuePair("LOGINPASSWORD", new PinkeyEncrypt().encryptLoginPwd(pw, "",
					keys.getString("PUBLICEKEY"), keys.getString("KEYMOD"))));
			p.add(new BasicNameValuePair("KID", keys.getString("KID")));
			JSONObject r = post(p);
			assertEquals(pw, pw.equals("abc123") ? "000000" : "010002", r.getString("ERRORCODE"));
		}
		// the UnionPay plugin download UPPay names (an outside host) comes from the stand-in too
		final List<Message> got = new ArrayList<Message>();
		new UpdateClientThread(av, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got.add(Message.obtain(m));
			}
		}, "http://downloads.example/download/bestpay/UPPayPlugin_v1.0.7_20121203_Android_Common.apk", "UPPayPlugin").run();
		shadowOf(Looper.getMainLooper()).idle();
		Message last = got.get(got.size() - 1);
		assertEquals(901002, last.what);
		assertTrue(new File((String) last.obj).length() > 0);
	}

	@Test
	public void sessionNeverIssuedSendsUserToLogin() throws Exception {
		PaymentActivityReal screen = screen("PRODUCTNO", "18900000001", "ORDERID", "N2", "PARTNERORDERID", "P2",
				"TXNAMOUNT", "100");
		waitFor(() -> "01".equals(av.getKid())); // update check answered by the stand-in
		av.setSessionkey("0123456789ABCDEF0123456789ABCDEF");
		av.setLoginType(1);
		TaskCommon.TaskQueryBalance(screen);
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, av.getLoginType());
	}

	@Test
	public void unreadableReplyAndRefusedConnectionEndInRetryDialogs() throws Exception {
		HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		html.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 6);
			ex.getResponseBody().write("<html>".getBytes());
			ex.close();
		});
		html.start();
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		String[][] cases = { { "http://127.0.0.1:" + html.getAddress().getPort() + "/x", av.getString(R.string.response_null) },
				{ "http://127.0.0.1:" + closed.getLocalPort() + "/x", av.getString(R.string.conntect_time_out) } };
		try {
			for (String[] c : cases) {
				PreferenceManager.getDefaultSharedPreferences(av).edit().putString("bestpay_server", c[0]).commit();
				// the entry screen (CheckUpdateThread_2): three tries, then its timeout dialog
				Intent in = order("PRODUCTNO", "18900000001", "ORDERID", "N3", "PARTNERORDERID", "P3", "TXNAMOUNT", "1");
				in.setClass(av, PaymentActivity.class);
				Robolectric.buildActivity(PaymentActivity.class, in).setup();
				waitFor(() -> shown(av.getString(R.string.timeout_note)));
				// the method screen (Task 1007): update-check error text + reason, with retry
				screen("PRODUCTNO", "18900000001", "ORDERID", "N3", "PARTNERORDERID", "P3", "TXNAMOUNT", "1");
				waitFor(() -> shown(av.getString(R.string.check_updata_failed) + c[1]));
				assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
						.contains(av.getString(R.string.lite_pay_dialog_retry)));
			}
		} finally {
			html.stop(0);
		}
	}

	private PaymentActivityReal screen(String... kv) {
		return Robolectric.buildActivity(PaymentActivityReal.class, order(kv)).setup().get();
	}

	private Intent order(String... kv) {
		Intent in = new Intent(av, PaymentActivityReal.class);
		for (int i = 0; i < kv.length; i += 2) {
			in.putExtra(kv[i], kv[i + 1]);
		}
		return in.putExtra("PARTNERID", "M1").putExtra("SUPPLYORGCODE1", "1").putExtra("SUPPLYORGCODE4", "11111");
	}

	private JSONObject post(List<NameValuePair> p) throws Exception {
		return new JSONObject(HttpRequest.httpRequest(Util.getUrl(av), p, av));
	}

	private static boolean shown(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
	}

	private static String texts(View v) {
		if (v instanceof ViewGroup) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
			return sb.toString();
		}
		return v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
	}

	private static void click(Dialog d, String label) {
		for (View v : d.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}
}
