package brisabex.ganemas;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings: the local sale code (PIN), kept in the app's SharedPreferences so that
 * it survives a restart. The PIN is empty until one is stored.
 */
public class config {
	private static final String PREFERENCES = "config";
	private static final String LOCAL_PIN = "local_pin";

	private String m_localPin = "";

	public config()
	{
		Read();
	}

	public String getLocalPin()
	{
		return m_localPin;
	}

	public void setLocalPin(String localPin)
	{
		m_localPin = localPin;
	}

	public void Store()
	{
		Preferences().edit().putString(LOCAL_PIN, m_localPin).commit();
	}

	public void Read()
	{
		m_localPin = Preferences().getString(LOCAL_PIN, "");
	}

	private SharedPreferences Preferences()
	{
		return ATRecargaApp.GetApp().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
