package org.pelrirel.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionUtilTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void setNetwork(NetworkInfo.DetailedState state, int type, int subType) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, subType, true,
						NetworkInfo.State.valueOf(state.name())));
	}

	@Test
	public void reportsTheConnectionStateAndType() {
		setNetwork(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		assertTrue(ConnectionUtil.hasInternetConnection(app));
		assertEquals("4G", ConnectionUtil.getInternetConnectionType(app));
		int[][] networks = { { ConnectivityManager.TYPE_WIFI, 0 }, { ConnectivityManager.TYPE_ETHERNET, 0 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE } };
		String[] types = { "wifi", "wifi", "3G", "2G" };
		for (int i = 0; i < networks.length; i++) {
			setNetwork(NetworkInfo.DetailedState.CONNECTED, networks[i][0], networks[i][1]);
			assertEquals(types[i], ConnectionUtil.getInternetConnectionType(app));
		}

		setNetwork(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0);
		assertFalse(ConnectionUtil.hasInternetConnection(app));
		assertEquals("none", ConnectionUtil.getInternetConnectionType(app));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(ConnectionUtil.hasInternetConnection(app));
	}
}
