package brisabex.ganemas;

import android.location.Location;

import brisabex.tools.locationService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Sends the personal GPS report (user, device id and the latest GPS position that locationService
 * keeps) to the monitor's Execute service, on a worker thread.
 */
public class gps_personal_thread implements Runnable {
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String METHOD_NAME = "Execute";

	public void Start()
	{
		new Thread(this).start();
	}

	@Override
	public void run()
	{
		// The service may still be waiting for its first fix: wait up to a minute for it.
		Location location = locationService.GetLastLocation();
		for (int ix = 60; location == null && ix > 0; ix--)
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			location = locationService.GetLastLocation();
		}
		if (location == null)
			return;

		try {
			ATRecargaApp app = ATRecargaApp.GetApp();
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("username", app.username);
			request.addProperty("password", app.password);
			request.addProperty("command", "gps_personal");
			request.addProperty("deviceId", app.m_deviceId);
			request.addProperty("latitude", "" + location.getLatitude());
			request.addProperty("longitude", "" + location.getLongitude());

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE ht = new HttpTransportSE(app.WS_execute, 10000);
			ht.call(NAMESPACE + METHOD_NAME, envelope);
		} catch (Exception ex) {
		}
	}
}
