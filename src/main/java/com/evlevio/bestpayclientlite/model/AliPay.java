/*
 * Alipay variant of Pay: pay() rebuilds the request parameters with PAGEID "3" and sends them as a
 * Task with code 1012 on the context activity.
 */
package com.evlevio.bestpayclientlite.model;

import android.os.Bundle;

import com.evlevio.bestpayclientlite.impl.ActivityImpl;
import com.evlevio.bestpayclientlite.impl.Pay;
import com.evlevio.bestpayclientlite.service.Task;

import org.apache.http.message.BasicNameValuePair;

public  class AliPay extends Pay{

	public void pay() {
		setParams();
		// getContext() must be an ActivityImpl, or this cast throws ClassCastException.
		Task task = new Task(1012,(ActivityImpl)getContext(),params);
		task.doTask();
		
	}

	public void setParams() {
		PAGEID = "3";
		// Cleared first so that calling pay() twice does not send duplicate pairs.
		params.clear();
		params.add(new BasicNameValuePair("PRODUCTNO", PRODUCTNO));
		params.add(new BasicNameValuePair("TXNAMOUNT", TXNAMOUNT));
		params.add(new BasicNameValuePair("PARTNERID", PARTNERID));
		params.add(new BasicNameValuePair("ORDERID", ORDERID));
		params.add(new BasicNameValuePair("LOCATION", LOCATION));
		params.add(new BasicNameValuePair("PAGEID", PAGEID));

	}

	public Bundle getError() {
		return null;
	}

}
