/*
 * Holds the order and payment fields of one request, which the caller fills before calling pay().
 * Each subclass's pay() calls send with its task id and extra name/value pairs. send builds the
 * form parameter list and starts a Task on a new thread. The context must be an ActivityImpl and
 * must be set before pay() runs, because send casts it.
 */
package com.evlevio.bestpayclientlite.impl;

import android.content.Context;

import com.evlevio.bestpayclientlite.service.Task;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 一次支付请求：调用方填好字段，pay() 把它作为 service.Task 发出，应答发到 context（ActivityImpl）的 handler。
 */
public abstract class Pay {
	public Context context;
	public String PRODUCTNO;
	public String KID;
	public String TXNAMOUNT;
	public String PARTNERID;
	public String ORDERID;
	public String LOCATION;
	public String PAGEID;
	public String TXNPASSWD;
	public String CARDNO;
	public String AUTHCODE;
	/**
	 * Reused for every call: send clears it first, and the Task copies its entries into its own
	 * list when it is built.
	 */
	protected List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

	public abstract void pay();

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** 订单字段加上 extra 中的键值对，以任务 taskId 发出 */
	protected void send(int taskId, String... extra) {
		params.clear();
		params.add(new BasicNameValuePair("PRODUCTNO", PRODUCTNO));
		params.add(new BasicNameValuePair("KID", KID));
		params.add(new BasicNameValuePair("TXNAMOUNT", TXNAMOUNT));
		params.add(new BasicNameValuePair("PARTNERID", PARTNERID));
		params.add(new BasicNameValuePair("ORDERID", ORDERID));
		params.add(new BasicNameValuePair("LOCATION", LOCATION));
		// Extras are read as name, value pairs; with an odd count the last name is dropped, e.g.
		// three arguments give one pair.
		for (int i = 0; i + 1 < extra.length; i += 2) {
			params.add(new BasicNameValuePair(extra[i], extra[i + 1]));
		}
		// Throws ClassCastException here if the context is not an ActivityImpl.
		new Task(taskId, (ActivityImpl) getContext(), params).doTask();
	}
}
