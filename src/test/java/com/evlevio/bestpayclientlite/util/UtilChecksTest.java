package com.evlevio.bestpayclientlite.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilChecksTest {

	@Test
	public void mobileNumbers() {
		assertTrue(Util.isMobie("13912345678"));
		assertFalse(Util.isMobie("1391234567"));
		assertFalse(Util.isMobie("23912345678"));
		assertTrue(Util.isTelecomMobile("18912345678"));
		assertTrue(Util.isTelecomMobile("19912345678"));
		assertFalse(Util.isTelecomMobile("13912345678"));
		assertFalse(Util.isTelecomMobile(null));
	}

	@Test
	public void idCardChecksum() {
		assertTrue(Util.isIDCard("11010519491231002X"));
		assertTrue(Util.isIDCard("11010519491231002x"));
		assertFalse(Util.isIDCard("110105194912310021"));
		assertTrue(Util.isIDCard("110105491231002"));
		assertFalse(Util.isIDCard("11010549123100"));
	}

	@Test
	public void emptyIsNumericAndPlainTextHasNoSpecialChar() {
		assertTrue(Util.isNumeric(""));
		assertFalse(Util.isNumeric("12a"));
		assertTrue(Util.isLettersAndDigitsOnly("G1234567"));
		assertFalse(Util.isLettersAndDigitsOnly("1234#567"));
	}

	@Test
	public void smsCodeNameAndEmptyField() {
		assertTrue(Util.isSmsCode("012345"));
		assertFalse(Util.isSmsCode("12345"));
		assertTrue(Util.isLawfulName("张三"));
		assertTrue(Util.isLawfulName("阿依·古丽"));
		assertFalse(Util.isLawfulName("张"));
		assertFalse(Util.isLawfulName("Tom3"));
		assertTrue(Util.isStringNull(" "));
		assertFalse(Util.isStringNull("A1"));
	}
}
