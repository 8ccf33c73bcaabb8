/*
 * Drives the personal GPS menu item end to end. With the GPS provider on, the app must start
 * locationService, and a simulated fix must reach the stub portal as a gps_personal command with
 * the device id and coordinates. With the provider off, it shows an alert, starts no service and
 * makes no portal call. The Before step grants the two permissions and fixes the device id that
 * the report's deviceId must match.
 */
package brisabex.ganemas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.Map;

import brisabex.tools.locationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsTest extends PortalCase {
	private LocationManager m_gps;

	@Before
	public void Device()
	{
		shadowOf(App()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((TelephonyManager) App().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		m_gps = (LocationManager) App().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void PersonalGpsReportsThePosition() throws Exception
	{
		shadowOf(m_gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = SignIn("lupita", "clave123");
		shadowOf(main).clickMenuItem(R.id.en_personal_gps);
		assertEquals("Se mando habilitar el gps personal", ShadowToast.getTextOfLatestToast());

		// The system starts the service that the app asked for.
		Intent started = shadowOf(App()).getNextStartedService();
		assertEquals(locationService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the service is built from the started
		// intent and created here; this registers the GPS listener before the fix is simulated.
		Robolectric.buildService(locationService.class, started).create().startCommand(0, 1);
		Location position = new Location(LocationManager.GPS_PROVIDER);
		position.setLatitude(19.4326);
		position.setLongitude(-99.1332);
		shadowOf(m_gps).simulateLocation(position);

		// WaitFor keeps idling the main looper and sleeping until the portal has recorded a call,
		// since the report can be sent some time after the fix arrives.
		WaitFor(() -> !m_portal.executed.isEmpty());
		assertEquals(Map.of("user", "lupita", "command", "gps_personal", "deviceId", "356938035643809",
			"latitude", "19.4326", "longitude", "-99.1332"), m_portal.executed.get(0));
	}

	@Test
	public void GpsOffAsksToEnableIt() throws Exception
	{
		shadowOf(m_gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = SignIn("lupita", "clave123");
		shadowOf(main).clickMenuItem(R.id.en_personal_gps);
		assertEquals("Se requiere habilitar el GPS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(App()).getNextStartedService());
		assertTrue(m_portal.executed.isEmpty());
	}
}
