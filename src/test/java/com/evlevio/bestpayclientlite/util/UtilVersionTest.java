package com.evlevio.bestpayclientlite.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilVersionTest {

	@Test
	public void newerOnlyWhenAPartIsHigher() {
		assertTrue(Util.comparePuginVersion(null, "1.10.0", "1.9.9"));
		assertTrue(Util.comparePuginVersion(null, "2.0", "1.9.9"));
		assertFalse(Util.comparePuginVersion(null, "1.0", "1.0.0"));
		assertFalse(Util.comparePuginVersion(null, "1.0.0", "1.0.1"));
		assertFalse(Util.comparePuginVersion(null, "", "1.0.0"));
	}
}
