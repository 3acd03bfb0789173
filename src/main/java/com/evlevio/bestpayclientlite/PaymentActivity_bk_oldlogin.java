/*
 * Runs the payment-method screen for one order: onCreate copies the order from the launching
 * Intent's extras, hides the buttons whose supply-org code is missing, and starts a version-check
 * task (1007), or waits for a network change when an APN switch is pending. Task results return as
 * Messages to the handler, which chains them: the version reply always queues task 1008, a login
 * reply (1001) queues the customer query (1002), and the query result sets isOpen. Button clicks
 * start a child payment activity. Its result is shown in a dialog, and the same code is passed
 * back to this activity's caller before finishing.
 */
package com.evlevio.bestpayclientlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evlevio.bestpayclientlite.domain.Order;
import com.evlevio.bestpayclientlite.impl.ActivityImpl;
import com.evlevio.bestpayclientlite.net.HttpRequest;
import com.evlevio.bestpayclientlite.net.NetworkState;
import com.evlevio.bestpayclientlite.service.PayClientService;
import com.evlevio.bestpayclientlite.service.Task;
import com.evlevio.bestpayclientlite.util.ApplicationVar;
import com.evlevio.bestpayclientlite.util.CommonUtil;
import com.evlevio.bestpayclientlite.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PaymentActivity_bk_oldlogin extends ActivityImpl implements View.OnClickListener {
    private Button pay_bestpay_btn;
    private Button pay_point_btn;
    private Button pay_bank_btn;
    private Button pay_bestpay_card_btn;
    private Button pay_alipay_btn;

    /**
     * Filled from the Intent extras in onCreate and shared through av.setOrder, so later tasks and
     * child activities can read the same order.
     */
    private Order order;


    public SharedPreferences pref;

    /**
     * Whether the account is already open. It starts from the application flag, is set by the 1002
     * reply and by the open-account result, and decides where the bestpay button leads.
     */
    private boolean isOpen;
    /**
     * Request codes passed to startActivityForResult. onActivityResult handles codes 1 and 2 the
     * same way, while code 3 only updates isOpen.
     */
    public static final int requestCodepw = 1;
    public static final int requestCodeWap = 2;
    public static final int requestCodeOpenAccount = 3;

    private TextView mainViewTitle;

    /**
     * Created and started in onCreate and stopped in onDestroy, so its life follows this activity.
     */
    PayClientService clientService;


    /**
     * Registered through setH in onCreate. It receives the result of each Task as a Message, with
     * msg.what set to the task's code and the reply fields in msg.getData().
     */
    Handler han = new MyHandle(
    ) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle;


            switch (msg.what) {


                case 1001:          //电信账户登录返回
                    bundle = msg.getData();
                    // "000000" marks success in every reply handled here. Any other code shows
                    // ERRORMSG and ends the screen with result 5.
                    if ("000000".equals(bundle.getString("ERRORCODE"))) {   //登录成功
                        // The product number the server logged in must equal the one in the order.
                        // On a mismatch the screen ends with result 5 instead of querying the
                        // account.
                        if (bundle.getString("PRODUCTNO").equals(order.getPRODUCTNO())) {
                            // The session values are stored in av before the query is built,
                            // because the params below read PRODUCTNO and LOCATION back from av.
                            av.setProductno(bundle.getString("PRODUCTNO"));
                            av.setLocation(bundle.getString("LOCATION"));
                            av.setKeymod(bundle.getString("KEYMOD"));
                            av.setKid(bundle.getString("KID"));
                            av.setPublickey(bundle.getString("PUBLICEKEY"));
                            av.setSessionkey(bundle.getString("SESSIONKEY"));

                            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            String sdkVersion = android.os.Build.VERSION.SDK;
                            String release = android.os.Build.VERSION.RELEASE;
                            String currentVersion = "1.0.0";
                            // Falls back to the literal "1.0.0" when the package info cannot be
                            // read.
                            try {
                                currentVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName.toString();
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            String phone_model = android.os.Build.MODEL;
                            String system = "android";
                            String model = "xt800";

                            //手机的IMSI号码
                            String imsi = CommonUtil.getImsi(PaymentActivity_bk_oldlogin.this);


                            // The params carry the IMSI, app version, OS name and release, a fixed
                            // model string, and the product number and location. phone_model and
                            // sdkVersion are read but are not added to the request.
                            params.add(new BasicNameValuePair("IMSI", imsi));
                            params.add(new BasicNameValuePair("CURRENTVERSION"
                                    , currentVersion));
                            params.add(new BasicNameValuePair("SYSTEM", system));
                            params.add(new BasicNameValuePair("SYSVERSION", release));
                            params.add(new BasicNameValuePair("PHONE", model));
                            params.add(new BasicNameValuePair("PRODUCTNO", av
                                    .getProductno()));
                            params.add(new BasicNameValuePair("LOCATION", av
                                    .getLocation()));
                            Task task = new Task(1002,
                                    PaymentActivity_bk_oldlogin.this, params);
                            task.doTask();
                        } else {
                            dismissProcessDialog();
                            showAlertDialog(getString(R.string.lite_pay_product_error),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            setResult(5);
                                            finish();
                                        }
                                    });
                        }
                    } else {
                        showAlertDialog(bundle.getString("ERRORMSG"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        setResult(5);
                                        finish();

                                    }
                                });
                    }


                    break;


                case 1002:          //电信客户信息查询
                    bundle = msg.getData();
                    dismissProcessDialog();

                    String errcode = bundle.getString("ERRORCODE");
                    // On success, BALANCE and CREDIT must be decimal integer strings.
                    // Integer.parseInt throws on null or on non-numeric text.
                    if ("000000".equals(errcode)) {
                        av.setBestPayAccountBalance(Integer
                                .parseInt(bundle.getString("BALANCE")));
                        av.setPointAccountBalance(Integer
                                .parseInt(bundle.getString("CREDIT")));

                        isOpen = true;
                    } else if (HttpRequest.ERRORCODE_CTNET.equals(errcode)
                            || HttpRequest.ERRORCODE_NOMATCH.equals(errcode)
                            || HttpRequest.ERRORCODE_NULL.equals(errcode)
                            || "090004".equals(errcode)) {
                        showSetDialog(getString(R.string.lite_pay_querybalance_error) + msg
                                        .getData().getString("ERRORMSG")
                                , getString(R.string.lite_pay_dialog_note)
                                , getString(R.string.lite_pay_dialog_retry)
                                , getString(R.string.lite_pay_dialog_cancel)
                                , new DialogInterface.OnClickListener() { // 点了再试一次
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showProcessDialog(getString(R.string.lite_pay_querybalance_waiting));
                                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                params.add(new BasicNameValuePair("PRODUCTNO", av
                                        .getProductno()));
                                params.add(new BasicNameValuePair("ACCOUNT", "00"));
                                params.add(new BasicNameValuePair("LOCATION", av
                                        .getLocation()));
                                Task task = new Task(1008,
                                        PaymentActivity_bk_oldlogin.this, params);
                                task.doTask();
                            }
                        }, new DialogInterface.OnClickListener() {// 点了取消按钮
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(2);
                                finish();

                            }
                        });
                        isOpen = false;
                    } else {
                        // Any other failure only shows the bundle's error and leaves the screen
                        // open with isOpen false.
                        showBundleErrorMessage(msg.getData());
                        isOpen = false;
                    }

                    break;


                case 1007:           //版本更新
                    bundle = msg.getData();
                    if ("000000".equals(msg.getData().getString("ERRORCODE"))) {
                        // An empty VERSION skips the update check, but the account query below
                        // still runs.
                        if (!"".equals(bundle.getString("VERSION"))) {

                            boolean isUpdate = Util.compareVersion(
                                    PaymentActivity_bk_oldlogin.this, bundle
                                            .getString("VERSION"));
                            // A forced upgrade overrides the comparison. For example, with
                            // FORCEUPGRADE "1", isUpdate becomes true and ISOPTIONAL becomes "0",
                            // so pressing cancel ends the screen with result 2 instead of just
                            // closing the dialog.
                            if ("1".equals(bundle.getString("FORCEUPGRADE"))) {
                                isUpdate = true;
                                bundle.putString("ISOPTIONAL", "0");
                            }
                            if (isUpdate) {
                                dismissProcessDialog();
                                // Copied into final locals so the dialog listeners, which run
                                // later, can read them.
                                final String isOptional = bundle
                                        .getString("ISOPTIONAL");
                                final String url = bundle.getString("URL");
                                showSetDialog(
                                        getString(R.string.lite_pay_checkupdate),
                                        "\u63d0\u793a",
                                        getString(R.string.lite_pay_checkupdate_confirm),
                                        getString(R.string.lite_pay_dialog_cancel),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();

                                                updateClient(url, "bestpay");
                                            }

                                        },
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                if ("0".equals(isOptional)) { // 强制升级

                                                    dialog.dismiss();
                                                    setResult(2);
                                                    finish();
                                                } else {
                                                    dialog.dismiss();
                                                }
                                            }

                                        });
                            }
                        }
                    } else {
                        showBundleErrorMessage(msg.getData());
                    }
                    // Runs whatever the version reply was, success or error, so the 1008 account
                    // query always follows the version check.
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("PRODUCTNO", av
                            .getProductno()));
                    params.add(new BasicNameValuePair("ACCOUNT", "00"));
                    params.add(new BasicNameValuePair("LOCATION", av
                            .getLocation()));
                    Task task = new Task(1008, PaymentActivity_bk_oldlogin.this, params);
                    task.doTask();
                    break;


                case 1009:
                    // arg1 carries an error number. Value 8 queues a fresh login (task 1001)
                    // through PayClientService with the IMSI, and its reply arrives as case 1001.
                    // Any other value is shown with its message and becomes this activity's result
                    // code.
                    int error = msg.arg1;
                    if (error == 8) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("imsi", CommonUtil.getImsi(PaymentActivity_bk_oldlogin.this));
                        PayClientService.addTask(new Task(1001, PaymentActivity_bk_oldlogin.this, map));
                    } else {
                        dismissProcessDialog();
                        final String message = msg.getData().getString("message");
                        // The number is joined to the message with no separator. For example, arg1
                        // 3 and message "timeout" show as "3timeout".
                        showAlertDialog(msg.arg1 + message, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                setResult(error, new Intent());
                                finish();
                            }
                        });
                    }
                    break;

                case 1020:
                    // A network test (task 1019) is only sent while an APN change is pending.
                    if (isnedChangeNet) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("imsi", CommonUtil.getImsi(PaymentActivity_bk_oldlogin.this));
                        Task netTestTask = new Task(1019, PaymentActivity_bk_oldlogin.this, map);
                        netTestTask.doTask();
                    }
                    break;


                case 1022:
                    // changeNetok guards against repeats: the first 1022 message starts the
                    // version check and sets the flag, so later 1022 messages do nothing.
                    if (!changeNetok) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("order", order);
                        Task versionCheckTask = new Task(1007, PaymentActivity_bk_oldlogin.this, map);
                        versionCheckTask.doTask();

                        changeNetok = true;
                    }
                    break;

            }
        }

    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paymentactivity);
        // Must run before any task is started so that results reach han.
        setH(han);

        // The progress dialog stays up until a reply handler dismisses it. For example, case 1002
        // dismisses it, as does case 1007 when an update prompt is shown.
        showProcessDialog(R.string.start_payment);


        pay_bestpay_btn = (Button) findViewById(R.id.payment_bestpay_btn);
        pay_bestpay_btn.setOnClickListener(this);

        pay_point_btn = (Button) findViewById(R.id.payment_point_btn);
        pay_point_btn.setOnClickListener(this);

        pay_bank_btn = (Button) findViewById(R.id.payment_wap_btn);
        pay_bank_btn.setOnClickListener(this);


        pay_bestpay_card_btn = (Button) findViewById(R.id.payment_bestpay_card_btn);
        pay_bestpay_card_btn.setOnClickListener(this);

        pay_alipay_btn = (Button) findViewById(R.id.payment_alipay_btn);
        pay_alipay_btn.setOnClickListener(this);


        // The service is built from av. Queued tasks such as the re-login in case 1009 go through
        // PayClientService.addTask.
        clientService = new PayClientService(av);
        clientService.startService();


        pref = PreferenceManager.getDefaultSharedPreferences(PaymentActivity_bk_oldlogin.this);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A fresh Order is always created, so with no extras every field stays unset and the null
        // checks below hide the first three button groups.
        order = new Order();
        ApplicationVar app = (ApplicationVar) getApplication();
        // Read before the extras so that an account opened earlier in the app is already known
        // when the bestpay button is pressed.
        isOpen = app.isAccountOpen();
        if (bundle != null) {
            order.setPARTNERID(bundle.getString("PARTNERID"));
            order.setPARTNERNAME(bundle.getString("PARTNERNAME"));
            order.setSUPPLYORGCODE1(bundle.getString("SUPPLYORGCODE1"));
            order.setSUPPLYORGCODE2(bundle.getString("SUPPLYORGCODE2"));
            order.setSUPPLYORGCODE3(bundle.getString("SUPPLYORGCODE3"));
            order.setSUPPLYORGCODE4(bundle.getString("SUPPLYORGCODE4"));
            order.setPRODUCTNO(bundle.getString("PRODUCTNO"));
            order.setPARTNERORDERID(bundle.getString("PARTNERORDERID"));
            order.setORDERID(bundle.getString("ORDERID"));
            order.setTXNAMOUNT(bundle.getString("TXNAMOUNT"));
            order.setRATING(bundle.getString("RATING"));
            order.setGOODSNAME(bundle.getString("GOODSNAME"));
            order.setGOODSCOUNT(bundle.getString("GOODSCOUNT"));
            order.setSIG(bundle.getString("SIG"));

            //订单类型
            order.setOrderType(bundle.getInt("TYPE"));
        }

        // An empty or null code hides the matching method. For example, with SUPPLYORGCODE3 empty,
        // both the bank and the alipay buttons are hidden. SUPPLYORGCODE4 is stored but hides no
        // button.
        if ("".equals(order.getSUPPLYORGCODE1()) || order.getSUPPLYORGCODE1() == null) {
            pay_bestpay_btn.setVisibility(View.GONE);
        }

        if ("".equals(order.getSUPPLYORGCODE2()) || order.getSUPPLYORGCODE2() == null) {
            pay_point_btn.setVisibility(View.GONE);
        }

        if ("".equals(order.getSUPPLYORGCODE3()) || order.getSUPPLYORGCODE3() == null) {
            pay_bank_btn.setVisibility(View.GONE);
            pay_alipay_btn.setVisibility(View.GONE);// 支付宝
        }


        // Stored before any task starts, because tasks and child activities may read the order
        // from av.
        av.setOrder(order);


        if (checkNet()) {
            // When no APN change is needed, the version check starts at once. Otherwise a
            // connectivity receiver is registered, and the check starts later through the 1020 and
            // 1022 messages.
            if (!isnedChangeNet) {

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("order", order);
                Task task = new Task(1007, this, map);
                task.doTask();

            } else {
                registerReceiver(mReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

            }
        }


    }

    @Override
    protected void onDestroy() {

        if (clientService != null) {
            clientService.stopService();
        }
        // The default APN is restored, and the receiver unregistered, only when a change was
        // pending and the preferred APN differs from the stored default.
        if (isnedChangeNet && NetworkState.getPreferApnId(PaymentActivity_bk_oldlogin.this) != av.getDefaultApn()) {
            NetworkState.SetDefaultAPN(PaymentActivity_bk_oldlogin.this, av.getDefaultApn());
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payment_bestpay_btn: {
                // If the account is not open, the user is sent to open one first. Its result (code
                // 3) only sets isOpen, and the user must press the button again to pay.
                if (isOpen) {
                    Intent bestPayIntent = new Intent(this, BestPayActivity.class);

                    startActivityForResult(bestPayIntent, requestCodepw);
                } else {
                    Intent openAccount = new Intent(this, Account_TelecomOpen.class);
                    startActivityForResult(openAccount, requestCodeOpenAccount);
                }
                break;
            }
            case R.id.payment_bestpay_card_btn: {
                Intent intent = new Intent(this, BestCardPayActivity.class);
                startActivityForResult(intent, requestCodepw);
                break;
            }
            case R.id.payment_point_btn: {
                Intent intent = new Intent(this, PointPayActivity.class);
                startActivityForResult(intent, requestCodepw);
                break;
            }
            case R.id.payment_wap_btn: {
                Intent intent = new Intent(this, WapBankActivity.class);
                // The bank and alipay screens share request code 2, so their results are handled
                // like a payment result.
                startActivityForResult(intent, requestCodeWap);

                break;
            }
            case R.id.payment_alipay_btn: {
                //跳转支付宝界面
                Intent aliIntent = new Intent(this, AliPayActivity.class);
                startActivityForResult(aliIntent, requestCodeWap);

                break;
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of -999, or a child that returns no Intent, is ignored, so the screen stays
        // open. This also applies to the open-account result.
        if (resultCode == -999 || data == null) {
            return;
        }
        switch (requestCode) {
            case requestCodepw:
            case requestCodeWap:


                String mss = null;
                // Result 0 is shown as success. Any other code shows ERRORMSG followed by
                // ERRORCODE in parentheses, read from the returned extras.
                if (resultCode == 0)
                    mss = "支付成功";
                else {
                    Bundle bundle = data.getExtras();
                    mss = bundle.getString("ERRORMSG") + "(" + bundle.getString("ERRORCODE") + ")";
                }

                // The code is passed unchanged to this activity's caller once the dialog is
                // dismissed.
                final int finalResultCode = resultCode;
                showAlertDialog(mss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(finalResultCode);
                        finish();

                    }
                });

                break;
            case requestCodeOpenAccount:  //开通电信账号返回控制函数
                // Only result 1 marks the account as open. Any other code leaves isOpen as it was.
                if (1 == resultCode) {
                    isOpen = true;
                }
                break;

        }

    }

    protected void onStop() {

        super.onStop();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens a confirm dialog instead of leaving. Confirm finishes with result 2,
        // and cancel just closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showSetDialog(getString(R.string.lite_pay_cancel_confirm)
                    , getString(R.string.lite_pay_dialog_note)
                    , getString(R.string.lite_pay_dialog_ok)
                    , getString(R.string.lite_pay_dialog_cancel)
                    , new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setResult(2, new Intent());
                    finish();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // super.onKeyDown is not called for the back key, so the screen is closed only through
            // the dialog's confirm button.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


}
