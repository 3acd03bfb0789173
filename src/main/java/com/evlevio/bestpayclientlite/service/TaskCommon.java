/*
 * Static shortcuts that build a Task for a fixed id and start it at once. Each returns
 * immediately, and the reply arrives later on the activity's handler with the what given by that
 * task's table row.
 */
package com.evlevio.bestpayclientlite.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.evlevio.bestpayclientlite.impl.ActivityImpl;

/** Starts the common tasks; replies as in Task's table. */
public class TaskCommon {

	public static void TaskQueryBalance(ActivityImpl act) {
		new Task(1008, act).doTask();
	}

	public static void TaskCheckUpadate(ActivityImpl act) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Passing the order makes the task take PRODUCTNO from the order rather than from the
		// session.
		map.put("order", act.av.getOrder());
		new Task(1007, act, map).doTask();
	}

	public static void TaskNewLogin(ActivityImpl act) {
		new Task(1023, act).doTask();
	}

	public static void TaskTest(ActivityImpl act) {
		new Task(1019, act).doTask();
	}

	public static void TaskGetSmsCode(String productno, ActivityImpl act) {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("PRODUCTNO", productno));
		// A caller list replaces the row's default fields, so every needed field is listed here;
		// LOCATION is sent as an empty string.
		list.add(new BasicNameValuePair("LOCATION", ""));
		new Task(1024, act, list).doTask();
	}

	public static void TaskSmsCodeLogin(String productno, String authcode, ActivityImpl act) {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		// "01" is the same value Task gives TYPE in its default field lists.
		list.add(new BasicNameValuePair("TYPE", "01"));
		list.add(new BasicNameValuePair("PRODUCTNO", productno));
		list.add(new BasicNameValuePair("AUTHCODE", authcode));
		new Task(1025, act, list).doTask();
	}
}
