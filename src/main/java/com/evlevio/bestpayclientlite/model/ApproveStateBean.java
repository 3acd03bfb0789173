/*
 * Immutable record, built once through the ten-argument constructor and read through getters.
 * Every value is kept exactly as the string passed, without parsing, trimming or checks.
 */
package com.evlevio.bestpayclientlite.model;

/**
 * One real-name verification record (the "queryAuthentication.idcard" reply or the caller's
 * "ApproveInfo" bundle). CUSTOMERNO, CUSTOMERGRADE and REQUESTCHANNEL are not kept: nothing reads them.
 */
public class ApproveStateBean {
	private String count;
	private String productNo;
	private String customerName;
	private String checkFlag;
	private String idType;
	private String idNo;
	private String requestTime;

	/**
	 * All ten arguments are strings, so swapping two still compiles; keep the order of the reply's
	 * field list when calling.
	 */
	public ApproveStateBean(String count, String productNo, String customerNo, String customerName,
			String customerGrade, String checkFlag, String idType, String idNo, String requestTime,
			String requestChannel) {
		this.count = count;
		this.productNo = productNo;
		this.customerName = customerName;
		this.checkFlag = checkFlag;
		this.idType = idType;
		this.idNo = idNo;
		this.requestTime = requestTime;
	}

	public String getCount() {
		return count;
	}

	public String getProductNo() {
		return productNo;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getCheckFlag() {
		return checkFlag;
	}

	public String getIdType() {
		return idType;
	}

	public String getIdNo() {
		return idNo;
	}

	public String getRequestTime() {
		return requestTime;
	}
}
