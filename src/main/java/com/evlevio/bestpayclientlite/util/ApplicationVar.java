/*
 * Keeps process-wide account and session state for the app's screens, as the Application subclass.
 * Some values live only in fields (balances, current order, session key, time gap, proxy and alive
 * flags, account info, order bean), so they are lost when the process ends. The others are stored
 * in the default SharedPreferences: setters commit the new value and update the field, and most
 * getters read the preference again on every call and refresh the field. onCreate must run before
 * any stored getter or setter is used, because it creates pref.
 */
package com.evlevio.bestpayclientlite.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.evlevio.bestpayclientlite.bean.AccountInfo;
import com.evlevio.bestpayclientlite.domain.Order;
import com.evlevio.bestpayclientlite.model.OrderQueryBean;

public class ApplicationVar extends Application {

	public static final String ACCOUNTOPEN = "account_open";

	/**
	 * 获取电子钱包开户状态。
	 * 
	 * @return true为电子钱包开户状态，false未开户
	 */
	public boolean isAccountOpen() {
		// Reading the preference on each call means the value survives a process restart. The
		// field only mirrors the last read, and the result is false when the key was never
		// written.
		isAccountOpen = this.pref.getBoolean(ApplicationVar.ACCOUNTOPEN, false);
		return isAccountOpen;
	}

	/**
	 * 设置电子钱包开户状态。
	 * 
	 * @param isAccountOpen
	 *            true为开户，false为未开户
	 */
	public void setAccountOpen(boolean isAccountOpen) {
		// commit() writes synchronously, and its result is ignored. The field is set after the
		// write so the cached copy matches what was stored.
		Editor mEditor = pref.edit();
		mEditor.putBoolean(ApplicationVar.ACCOUNTOPEN, isAccountOpen);
		mEditor.commit();
		this.isAccountOpen = isAccountOpen;
	}

	/** 电子钱包开户状态 */
	private boolean isAccountOpen;

	/**
	 * This value is held in memory only and is 0 until it is set.
	 */
	public void setTimeGap(long timeGap) {
		this.timeGap = timeGap;
	}

	public long getTimeGap() {
		return timeGap;
	}

	/** 服务器和手机时间差 */
	private long timeGap;

	/**
	 * 实名认证状态
	 */
	private String realNameStatus;

	/**
	 * 
	 * @return 返回实名认证状态
	 */
	public String getRealNameStatus() {
		return realNameStatus;
	}

	public void setRealNameStatus(String realNameStatus) {
		this.realNameStatus = realNameStatus;
	}

	/** 电子钱包账户余额 */
	private int bestPayAccountBalance;

	/**
	 * 获取并返回当前电子钱包账户余额
	 * 
	 * @return bestPayAccountBalance
	 */
	public int getBestPayAccountBalance() {
		return bestPayAccountBalance;
	}

	/**
	 * 
	 * 设置当前电子钱包账户余额
	 * 
	 * @param bestPayAccountBalance
	 */
	public void setBestPayAccountBalance(int bestPayAccountBalance) {
		this.bestPayAccountBalance = bestPayAccountBalance;
	}

	/** 积分账户余额 */
	private int pointAccountBalance;

	/**
	 * 获取并返回当前积分账户余额
	 * 
	 * @return pointAccountBalance
	 */
	public int getPointAccountBalance() {
		return pointAccountBalance;
	}

	/**
	 * 设置当前积分账户余额
	 * 
	 * @param pointAccountBalance
	 */
	public void setPointAccountBalance(int pointAccountBalance) {
		this.pointAccountBalance = pointAccountBalance;
	}

	/** 默认使用的APN */
	private int defaultApn;

	/**
	 * 获取默认使用的APN
	 */
	public int getDefaultApn() {
		return defaultApn;
	}

	/**
	 * 设置默认APN
	 */
	public void setDefaultApn(int apn) {
		defaultApn = apn;
	}

	/** 当前订单信息 */
	private Order order;

	/**
	 * 获得订单信息
	 * 
	 * @return order
	 */
	public Order getOrder() {
		return order;
	}

	/**
	 * 设置订单信息
	 * 
	 * @param order
	 */
	public void setOrder(Order order) {
		this.order = order;
	}

	/** 登录令牌 */
	private String loginToken;
	/** 登录令牌key标签 */
	private final String LOGINTOKEN = "bestpay_logintoken";

	public String getLoginToken() {
		// Returns an empty string, not null, when no token has been stored.
		loginToken = pref.getString(LOGINTOKEN, "");
		return loginToken;
	}

	public void setLoginToken(String token) {
		Editor mEditor = pref.edit();
		mEditor.putString(LOGINTOKEN, token);
		mEditor.commit();
		loginToken = token;
	}

	/** 访问地址 */
	private String url;

	public String getUrl() {
		// The default address applies until setUrl stores another one under the same key.
		url = pref.getString("bestpay_url",
				"https://203.0.113.10:7091/MEPF_INF2/httppost");
		return url;
	}

	public void setUrl(String url) {
		Editor mEditor = pref.edit();
		mEditor.putString("bestpay_url", url);
		mEditor.commit();
		this.url = url;
	}

	/** 自动发送短信 */
	private Boolean smsAuto;

	public Boolean getSmsAuto() {
		// The primitive from getBoolean is boxed into the Boolean field and return value.
		smsAuto = pref.getBoolean("smsauto", false);
		return smsAuto;
	}

	public void setSmsAuto(Boolean smsAuto) {
		Editor mEditor = pref.edit();
		// putBoolean takes a primitive, so smsAuto must not be null; unboxing null throws
		// NullPointerException before anything is written.
		mEditor.putBoolean("smsauto", smsAuto);
		mEditor.commit();
		this.smsAuto = smsAuto;
	}

	/** 是否代理 */
	private Boolean isProxy = false;

	/**
	 * This flag is held in memory only, starts as false and returns to false when the process
	 * restarts.
	 */
	public Boolean getIsProxy() {
		return isProxy;
	}

	public void setIsProxy(Boolean isProxy) {
		this.isProxy = isProxy;
	}

	private String logintoken;

	public String getLogintoken() {
		// This getter uses the key "logintoken", not LOGINTOKEN, so the value is stored separately
		// from the token behind getLoginToken and setLoginToken.
		logintoken = pref.getString("logintoken", "");
		return logintoken;
	}

	public void setLogintoken(String logintoken) {
		Editor mEditor = pref.edit();
		mEditor.putString("logintoken", logintoken);
		mEditor.commit();
		this.logintoken = logintoken;
	}

	/** 产品编号 */
	private String productno;
	/** 产品编号key标签 */
	private final String PRODUCTNO = "bestpay_productno";

	public String getProductno() {
		productno = pref.getString(PRODUCTNO, "");
		return productno;
	}

	public void setProductno(String productno) {
		Editor mEditor = pref.edit();
		mEditor.putString(PRODUCTNO, productno);
		mEditor.commit();
		this.productno = productno;
	}

	/** 客户端产品版本编号 */
	private String clientProductno;
	private final String CLIENTPRODUCTNO = "bestpay_client_productno";

	public String getClientProductno() {
		clientProductno = pref.getString(CLIENTPRODUCTNO, "");
		return clientProductno;
	}

	public void setClientProductno(String clientProductno) {
		Editor mEditor = pref.edit();
		mEditor.putString(CLIENTPRODUCTNO, clientProductno);
		mEditor.commit();
		this.clientProductno = clientProductno;
	}

	/**
	 * No field caches this value; every call reads the preference directly and returns an empty
	 * string when the key is unset.
	 */
	public String getBestPayCardRef() {
		return pref.getString("BESTPAYCARD", "");
	}

	/**
	 * Writes only to preferences; there is no field to update.
	 */
	public void SetBestPayCardRef(String cardRef) {
		Editor mEditor = pref.edit();
		mEditor.putString("BESTPAYCARD", cardRef);
		mEditor.commit();
	}

	private String location;
	private final String LOCATION = "bestpay_location";

	public String getLocation() {
		// Unlike the other stored getters, this one returns the cached field once it is non-empty,
		// and reads the preference only while the field is null or empty. setLocation updates
		// both, so they stay in step.
		if (location != null && !location.equals("")) {
			return location;
		} else {
			location = pref.getString(LOCATION, "");
			return location;
		}
	}

	public void setLocation(String location) {
		Editor mEditor = pref.edit();
		mEditor.putString(LOCATION, location);
		mEditor.commit();
		this.location = location;
	}

	/** 本次会话的SessionKey */
	private String sessionkey;
	private final String SESSIONKEY = "bestpay_sessionkey";

	/**
	 * The session key is kept in memory only, is null until set, and is gone after a process
	 * restart.
	 */
	public String getSessionkey() {
		return sessionkey;
	}

	public void setSessionkey(String sessionkey) {
		this.sessionkey = sessionkey;
	}

	/** 密钥ID */
	private String kid;
	private final String KID = "bestpay_kid";

	public String getKid() {
		kid = pref.getString(KID, "");
		return kid;
	}

	public void setKid(String kid) {
		Editor mEditor = pref.edit();
		mEditor.putString(KID, kid);
		mEditor.commit();
		this.kid = kid;
	}

	/** 公钥 */
	private String publickey;
	private final String PUBLICKEY = "bestpay_publickey";

	public String getPublickey() {
		publickey = pref.getString(PUBLICKEY, "");
		return publickey;
	}

	public void setPublickey(String publickey) {
		Editor mEditor = pref.edit();
		mEditor.putString(PUBLICKEY, publickey);
		mEditor.commit();
		this.publickey = publickey;
	}

	/** 密钥模数 */
	private String keymod;
	private final String KEYMOD = "bestpay_keymod";

	public String getKeymod() {
		keymod = pref.getString(KEYMOD, "");
		return keymod;
	}

	public void setKeymod(String keymod) {
		Editor mEditor = pref.edit();
		mEditor.putString(KEYMOD, keymod);
		mEditor.commit();
		this.keymod = keymod;
	}

	/** 登录类型，默认0 */
	private int loginType;
	private final String LOGINTYPE = "bestpay_logintype";

	public int getLoginType() {
		// Returns 0 when no login type has been stored.
		loginType = pref.getInt(LOGINTYPE, 0);
		return loginType;
	}

	public void setLoginType(int loginType) {
		Editor mEditor = pref.edit();
		mEditor.putInt(LOGINTYPE, loginType);
		mEditor.commit();
		this.loginType = loginType;
	}

	/**
	 * The fields from here down are held in memory only, except pref.
	 */
	private OrderQueryBean orderBean = null;
	private QueryAccountInfoListener infoListener = null;
	private AccountInfo mAccountInfo;
	/**
	 * Assigned in onCreate and null before it, so every preference-backed accessor depends on
	 * onCreate having run.
	 */
	private SharedPreferences pref;
	private boolean isAlive = false;

	@Override
	public void onCreate() {
		// pref is created before the crash handler is initialized with this instance, so
		// preference access through this object works by then.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate();
		MyUncaughtExceptionHandler crashHandler = MyUncaughtExceptionHandler
				.getInstance();
		// Passes both the application context and this object to the handler.
		crashHandler.init(getApplicationContext(), this);
	}

	public void setOrderBean(OrderQueryBean bean) {
		orderBean = bean;
	}

	public OrderQueryBean getOrderBean() {
		return orderBean;
	}

	public void setIsAlive(boolean alive) {
		isAlive = alive;
	}

	public boolean getIsAlive() {
		return isAlive;
	}

	public void setAccountInfo(AccountInfo info) {
		mAccountInfo = info;
	}

	public AccountInfo getAccountInfo() {
		return mAccountInfo;
	}

	public void addInfoListener(QueryAccountInfoListener listener) {
		// Holds a single listener: each call replaces the previous one, and passing null clears
		// it.
		infoListener = listener;
	}

	/**
	 * A callback with one method, to be registered through addInfoListener.
	 */
	public interface QueryAccountInfoListener {
		public void ThreadStatusChanged();
	}
}
