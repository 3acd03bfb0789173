package com.evlevio.bestpayclientlite.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Test;

public class UtilMoneyTest {

	@Test
	public void yuanToFenAndBack() {
		assertEquals("5000", Util.yuan2fen("50"));
		assertEquals("1250", Util.yuan2fen("12.5"));
		assertEquals("12.34", Util.getTxnAmount("1234"));
		assertEquals("0.05", Util.getTxnAmount("5"));
	}

	@Test
	public void errorCodesKeepSixDigits() {
		assertEquals("010040", Util.intFormatSix(Util.getErrorCode("010040")));
		assertEquals(0, Util.StringToInt(null));
	}

	@Test
	public void envelopeOrder() {
		List<NameValuePair> p = Util.getJsonHttpParams(null, "login.pw", "", "S1");
		p.add(null);
		assertEquals("[method=login.pw, ENCRYPT=, TIMESTAMP=000004, SESSIONKEY=S1, V=1.0.0.0, SIG=, null]", p.toString());
	}
}
