package com.evlevio.bestpayclientlite.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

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
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends StubServerTestBase {
	private final ApplicationVar av = av();

	@Test
	public void requestsGoToStandInAlsoAfterPaymentScreenResetUrl() throws Exception {
		PaymentActivityReal screen = screen("13800000001", null);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		press(R.string.sure); // "order id missing" -> finish()
		assertTrue(screen.isFinishing());
		assertTrue(Util.getUrl(av).startsWith("https://203.0.113.10"));

		JSONObject keys = send(new ParamsList().CheckUpdatePluginParams(av, "13800000001", "", "01", "1.0"));
		for (String pw : new String[] { "abc124", "abc123" }) { // as OthersLogin sends login.pw
			List<NameValuePair> p = Util.getJsonHttpParams(av, "login.pw", "", "");
			p.add(new BasicNameValuePair("PRODUCTNO", "13800000001"));
			p.add(new BasicNameValuePair("LOGINPASSWORD", new PinkeyEncrypt().encryptLoginPwd(pw, "",
					keys.getString("PUBLICEKEY"), keys.getString("KEYMOD"))));
			p.add(new BasicNameValuePair("KID", keys.getString("KID")));
			JSONObject r = send(p);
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
		PaymentActivityReal screen = screen(NO, "N2");
		waitFor(() -> "01".equals(av.getKid())); // update check answered by the stand-in
		av.setSessionkey("0123456789ABCDEF0123456789ABCDEF");
		av.setLoginType(1);
		TaskCommon.TaskQueryBalance(screen);
		started(LoginActivity.class.getName());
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
		String[][] cases = { { "http://127.0.0.1:" + html.getAddress().getPort() + "/x", av.getString(R.string.response_null) },
				{ refusedUrl(), av.getString(R.string.conntect_time_out) } };
		try {
			for (String[] c : cases) {
				PreferenceManager.getDefaultSharedPreferences(av).edit().putString("bestpay_server", c[0]).commit();
				// the entry screen (CheckUpdateThread): three tries, then its timeout dialog
				Robolectric.buildActivity(PaymentActivity.class, order(PaymentActivity.class, NO, "N3")).setup();
				waitFor(() -> dialogText().contains(str(R.string.timeout_note)));
				// the method screen (Task 1007): update-check error text + reason, with retry
				screen(NO, "N3");
				waitFor(() -> dialogText().contains(str(R.string.check_updata_failed) + c[1]));
				assertTrue(dialogText().contains(str(R.string.lite_pay_dialog_retry)));
			}
		} finally {
			html.stop(0);
		}
	}

	// without an APN provider the ids are -1 (callers then insert an APN / take the SMS path)
	@Test
	public void unreadableApnProviderGivesMinusOne() {
		assertEquals(-1, NetworkState.getPreferApnId(av));
		assertEquals(-1, NetworkState.getApnId_ctwap(av));
		NetworkState.SetDefaultAPN(av, 5);
		assertNotNull(NetworkState.getCtType(av));
	}

	private static PaymentActivityReal screen(String no, String orderId) {
		return Robolectric.buildActivity(PaymentActivityReal.class, order(PaymentActivityReal.class, no, orderId)).setup().get();
	}

	private JSONObject send(List<NameValuePair> p) throws Exception {
		return new JSONObject(HttpRequest.httpRequest(Util.getUrl(av), p, av));
	}
}
