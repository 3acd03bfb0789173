package com.evlevio.bestpayclientlite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.content.Context;

import com.evlevio.bestpayclientlite.net.NetworkState;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkStateTest {

	// without an APN provider the ids are -1 (callers then insert an APN / take the SMS path)
	@Test
	public void unreadableApnProviderGivesMinusOne() {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(-1, NetworkState.getPreferApnId(c));
		assertEquals(-1, NetworkState.getApnId_ctwap(c));
		NetworkState.SetDefaultAPN(c, 5);
		assertNotNull(NetworkState.getCtType(c));
	}
}
