/*
 * Holds the order fields copied from the launching intent's extras, through plain getters and
 * setters with no checks, so any string field may be null or empty. The payment screen validates
 * them itself and stores the whole object for later steps; because it is Serializable it can
 * travel in a Bundle through putSerializable to the next activity.
 */
package com.evlevio.bestpayclientlite.domain;

import java.io.Serializable;

/** The merchant's order being paid (amounts in fen); orderType 1 = recharge of the own account. */
public class Order implements Serializable {

	/**
	 * Fixed so that an order written with putSerializable reads back as the same class when the
	 * Bundle is restored.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All fields start null; the payment screen treats a null or empty SUPPLYORGCODE value the
	 * same way and hides the matching buttons.
	 */
	private String PARTNERID, PARTNERNAME, SUPPLYORGCODE1, SUPPLYORGCODE2, SUPPLYORGCODE3, SUPPLYORGCODE4, PRODUCTNO, PARTNERORDERID, ORDERID, TXNAMOUNT, RATING, GOODSNAME, GOODSCOUNT, SIG;
	/**
	 * Stays 0 when the TYPE extra is missing, since Bundle.getInt returns 0; the union-pay path
	 * treats every value except 1 as a payment.
	 */
	private int orderType;

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public String getPARTNERID() {
		return PARTNERID;
	}

	public void setPARTNERID(String partnerid) {
		PARTNERID = partnerid;
	}

	public void setPARTNERNAME(String partnername) {
		PARTNERNAME = partnername;
	}

	public String getSUPPLYORGCODE1() {
		return SUPPLYORGCODE1;
	}

	public void setSUPPLYORGCODE1(String supplyorgcode1) {
		SUPPLYORGCODE1 = supplyorgcode1;
	}

	public String getSUPPLYORGCODE2() {
		return SUPPLYORGCODE2;
	}

	public void setSUPPLYORGCODE2(String supplyorgcode2) {
		SUPPLYORGCODE2 = supplyorgcode2;
	}

	public String getSUPPLYORGCODE3() {
		return SUPPLYORGCODE3;
	}

	public void setSUPPLYORGCODE3(String supplyorgcode3) {
		SUPPLYORGCODE3 = supplyorgcode3;
	}

	public String getSUPPLYORGCODE4() {
		return SUPPLYORGCODE4;
	}

	public void setSUPPLYORGCODE4(String supplyorgcode4) {
		SUPPLYORGCODE4 = supplyorgcode4;
	}

	public String getPRODUCTNO() {
		return PRODUCTNO;
	}

	public void setPRODUCTNO(String productno) {
		PRODUCTNO = productno;
	}

	public String getPARTNERORDERID() {
		return PARTNERORDERID;
	}

	public void setPARTNERORDERID(String partnerorderid) {
		PARTNERORDERID = partnerorderid;
	}

	public String getORDERID() {
		return ORDERID;
	}

	public void setORDERID(String orderid) {
		ORDERID = orderid;
	}

	public String getTXNAMOUNT() {
		return TXNAMOUNT;
	}

	public void setTXNAMOUNT(String txnamount) {
		TXNAMOUNT = txnamount;
	}

	public void setRATING(String rating) {
		RATING = rating;
	}

	public String getGOODSNAME() {
		return GOODSNAME;
	}

	public void setGOODSNAME(String goodsname) {
		GOODSNAME = goodsname;
	}

	public void setGOODSCOUNT(String goodscount) {
		GOODSCOUNT = goodscount;
	}

	public void setSIG(String sig) {
		SIG = sig;
	}
}
