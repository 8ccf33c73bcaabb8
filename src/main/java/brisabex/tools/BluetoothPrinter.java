package brisabex.tools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Ticket printer on a paired (bonded) Bluetooth device, reached over the serial-port profile. The
 * connection is made on a worker thread; the status says when the socket is up.
 */
public class BluetoothPrinter {
	public enum Status {
		disconnected,
		connecting,
		connected
	};

	private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter m_adapter;
	private BluetoothSocket m_socket = null;
	private Status m_status = Status.disconnected;

	public BluetoothPrinter(BluetoothAdapter adapter)
	{
		m_adapter = adapter;
		Connect();
	}

	/**
	 * A disconnected printer starts a new connection attempt, so a printer that is paired or
	 * switched on later is found while the caller waits.
	 */
	public synchronized Status getStatus()
	{
		if (m_status == Status.disconnected)
			Connect();
		return m_status;
	}

	private synchronized void Connect()
	{
		m_status = Status.connecting;
		new Thread(new Runnable() {
			public void run()
			{
				BluetoothSocket socket = null;
				try {
					// The first bonded device that accepts the serial-port connection is the printer.
					for (BluetoothDevice device : m_adapter.getBondedDevices())
					{
						try {
							socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
							socket.connect();
							break;
						} catch (IOException ex) {
							socket = null;
						}
					}
				} catch (Exception ex) {
					socket = null;
				}
				synchronized (BluetoothPrinter.this) {
					m_socket = socket;
					m_status = (socket != null) ? Status.connected : Status.disconnected;
				}
			}
		}).start();
	}

	public synchronized void Write(String text) throws IOException
	{
		OutputStream out = m_socket.getOutputStream();
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}

	public synchronized void Close()
	{
		try {
			if (m_socket != null)
				m_socket.close();
		} catch (IOException ex) {}
		m_socket = null;
		m_status = Status.disconnected;
	}
}
