/*
 * Keeps the newest GPS fix in a static field that the app reads through GetLastLocation. The field
 * starts from the provider's last known fix at creation and is replaced on every update while the
 * service runs. Being static, it outlives the service, so the last position stays readable after
 * onDestroy.
 */
package brisabex.tools;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * While it runs, listens to the GPS provider and keeps the latest position for the personal GPS
 * report.
 */
public class locationService extends Service implements LocationListener {
	private static Location m_lastLocation = null;

	private LocationManager m_locationManager;

	public static Location GetLastLocation()
	{
		return m_lastLocation;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location last = m_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null)
			m_lastLocation = last;
		// Asks for updates no more often than every 10000 ms with a minimum distance of 0, so any
		// move counts.
		m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		m_locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		m_lastLocation = location;
	}
}
