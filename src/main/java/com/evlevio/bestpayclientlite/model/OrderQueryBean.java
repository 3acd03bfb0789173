/*
 * Holds one order record, built either from a JSON object in an order-list reply or from a Bundle
 * of signed order fields. The JSON path fills the public display fields and replaces anything
 * missing with "未知" or zero amounts, and getTransBreans applies it to a whole array. The Bundle
 * path fills the private fields that checkSig concatenates and verifies against sig, using the RSA
 * public key loaded from the Context.
 */
package com.evlevio.bestpayclientlite.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.evlevio.bestpayclientlite.util.RSACipher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderQueryBean {
	private String partnerid;
	private String partnername;
	private String supplyorgcode1;
	private String supplyorgcode2;
	private String supplyorgcode3;
	private String supplyorgcode4;
	private String productno;
	/**
	 * Holds the same PRODUCTNO value as productno, but this copy is the one included in the signed
	 * string.
	 */
	private String orderProductNo;
	private String partnerorderid;
	public String orderid;
	/**
	 * Raw TXNAMOUNT from the Bundle constructor, and part of the signed string; txnamount below is
	 * the display value derived from JSON.
	 */
	private String txnameount;
	private String rating;
	public String goodsname;
	private String goodscount;
	private String sig;
	public	String acceptdate;
	public	String accepttime;
	public	String txnamount;
	/**
	 * Unformatted TXNAMOUNT string from JSON, defaulting to "0" when empty.
	 */
	public	String pointAmount;
	public	String txntype;
	public	String txnchannel;
	public	String merchantname;
	public	String account;
	public	String txndscpt;
	public	String orderstate;

	
	
	// 提供本类对象给Activity 校验
	public Boolean checkSig(Context context) throws Exception{
		// The public key is loaded before verifying.
		RSACipher.setPublicKey(context);
		// Joins nine fields with no separator in a fixed order, so changing the order or the set
		// of fields changes the string checked against sig. Null fields become the text "null",
		// while a missing PRODUCTNO becomes "" because the Bundle constructor replaces it.
		String checkStr = getPartnerid()+getPartnername()+getOrderProductNo()+getPartnerorderid()+getOrderid()+getTxnameount()+getRating()+getGoodsname()+getGoodscount();
		System.out.println("3==================================");
		return RSACipher.verify(checkStr, getSig());
	}
	public OrderQueryBean() {

	}
	public  OrderQueryBean(JSONObject data) {
        try {
        	// getString throws JSONException on the first missing key, so every field after it
        	// stays null until the finally block fills it.
        	orderid = data.getString("ORDERID");//订单ID
        	acceptdate = data.getString("ACCEPTDATE");//订单时间
        	accepttime = data.getString("ACCEPTTIME");//订单时间
        	// TXNAMOUNT is read as a number, divided by 100 and shown with two decimals; for
        	// example, 12345 becomes "123.45". A non-numeric value throws and leaves txnamount
        	// null.
        	txnamount = String.format("%.2f", data.getDouble("TXNAMOUNT")/100);//交易金额
        	pointAmount=data.getString("TXNAMOUNT");//交易金额
        	txntype = data.getString("TXNTYPE");//订单类型
        	txnchannel = data.getString("TXNCHANNEL");//渠道
        	merchantname = data.getString("MERCHANTNAME");//商户名
        	account = data.getString("ACCOUNT");//账户
        	goodsname = data.getString("GOODSNAME");//商品名称
        	txndscpt = data.getString("TXNDSCPT");//描述
        	orderstate = data.getString("ORDERSTAT");//订单状态
		} catch (JSONException e) {
			e.printStackTrace();
		}finally{
			// Runs even after an exception, so each display field ends up non-empty: text fields
			// become "未知", txnamount becomes "0.00" and pointAmount becomes "0".
			if(TextUtils.isEmpty(orderid)){
				orderid="未知";;
			
			}if(TextUtils.isEmpty(acceptdate)){
				acceptdate="未知";
			
			}if(TextUtils.isEmpty(accepttime)){
				accepttime="未知";
			
			}if(TextUtils.isEmpty(txnamount)){
				txnamount="0.00";
			
			}if(TextUtils.isEmpty(pointAmount)){
				pointAmount="0";
			
			}if(TextUtils.isEmpty(txntype)){
				txntype="未知";
			
			}if(TextUtils.isEmpty(txnchannel)){
				txnchannel="未知";
			
			}if(TextUtils.isEmpty(merchantname)){
				merchantname="未知";
			
			}if(TextUtils.isEmpty(account)){
				account="未知";
			
			}if(TextUtils.isEmpty(goodsname)){
				goodsname="未知";
			
			}if(TextUtils.isEmpty(txndscpt)){
				txndscpt="未知";
			
			}if(TextUtils.isEmpty(orderstate)){
				orderstate="未知";
			
			}
			
		}

	}

	/**
	 * Builds one bean per array element. If an element is not a JSON object, getJSONObject throws,
	 * the error is printed and the beans built so far are returned. Missing fields inside an
	 * element never stop the loop, because the constructor catches its own JSONException.
	 */
	public static ArrayList<OrderQueryBean> getTransBreans(JSONArray array) {
		ArrayList<OrderQueryBean> details = new ArrayList<OrderQueryBean>(
				array.length());
		try {
			for (int i = 0; i < array.length(); i++) {
				details.add(new OrderQueryBean(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			System.out.println("TransactionBean.getTransBreans() : "
					+ e.getMessage());
		}
		return details;
	}

	public OrderQueryBean(Bundle b) {



		// Missing keys become null here; only productno and orderProductNo get an empty-string
		// fallback.
		this.partnerid = b.getString("PARTNERID");
		this.partnername = b.getString("PARTNERNAME");
		this.supplyorgcode1 = b.getString("SUPPLYORGCODE1");
		this.supplyorgcode2 = b.getString("SUPPLYORGCODE2");
		this.supplyorgcode3 = b.getString("SUPPLYORGCODE3");
		this.supplyorgcode4 = b.getString("SUPPLYORGCODE4");
		this.productno = b.getString("PRODUCTNO");
		this.orderProductNo = b.getString("PRODUCTNO");
		if(this.productno == null)
			this.productno = "";
		if(this.orderProductNo == null)
			this.orderProductNo = "";
		this.partnerorderid = b.getString("PARTNERORDERID");
		this.orderid = b.getString("ORDERID");
		// Only orderid and goodsname overlap with the JSON constructor's fields. TXNAMOUNT goes to
		// txnameount, which leaves txnamount and the other display fields null.
		this.txnameount = b.getString("TXNAMOUNT");
		this.rating = b.getString("RATING");
		this.goodsname = b.getString("GOODSNAME");
		this.goodscount = b.getString("GOODSCOUNT");
		this.sig = b.getString("SIG");
		
	}

	public String getOrderProductNo() {
		return orderProductNo;
	}
	public void setOrderProductNo(String orderProductNo) {
		this.orderProductNo = orderProductNo;
	}
	public String getPartnerid() {
		return partnerid;
	}
	public void setPartnerid(String partnerid) {
		this.partnerid = partnerid;
	}
	public String getPartnername() {
		return partnername;
	}
	public void setPartnername(String partnername) {
		this.partnername = partnername;
	}
	public String getSupplyorgcode1() {
		return supplyorgcode1;
	}
	public void setSupplyorgcode1(String supplyorgcode1) {
		this.supplyorgcode1 = supplyorgcode1;
	}
	public String getSupplyorgcode2() {
		return supplyorgcode2;
	}
	public void setSupplyorgcode2(String supplyorgcode2) {
		this.supplyorgcode2 = supplyorgcode2;
	}
	public String getSupplyorgcode3() {
		return supplyorgcode3;
	}
	public void setSupplyorgcode3(String supplyorgcode3) {
		this.supplyorgcode3 = supplyorgcode3;
	}
	public String getSupplyorgcode4() {
		return supplyorgcode4;
	}
	public void setSupplyorgcode4(String supplyorgcode4) {
		this.supplyorgcode4 = supplyorgcode4;
	}
	public String getProductno() {
		return productno;
	}
	public void setProductno(String productno) {
		this.productno = productno;
	}

	public String getPartnerorderid() {
		return partnerorderid;
	}
	public void setPartnerorderid(String partnerorderid) {
		this.partnerorderid = partnerorderid;
	}
	public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public String getGoodsname() {
		return goodsname;
	}
	public void setGoodsname(String goodsname) {
		this.goodsname = goodsname;
	}
	public String getTxnameount() {
		return txnameount;
	}
	public void setTxnameount(String txnameount) {
		this.txnameount = txnameount;
	}
	public String getRating() {
		return rating;
	}
	public void setRating(String rating) {
		this.rating = rating;
	}
	public String getGoodscount() {
		return goodscount;
	}
	public void setGoodscount(String goodscount) {
		this.goodscount = goodscount;
	}
	public String getSig() {
		return sig;
	}
	public void setSig(String sig) {
		this.sig = sig;
	}


}
