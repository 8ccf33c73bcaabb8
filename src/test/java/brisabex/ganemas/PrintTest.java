/*
 * Tests ticket printing after a sale. With one bonded Bluetooth device, the app's BluetoothPrinter
 * connects to it. After a confirmed sale and a yes to "Imprimir ticket", the ticket bytes reach
 * the socket with the store name, operator, phone number and transaction id. With Bluetooth
 * unsupported, the app has no printer and the sale ends without any prompt.
 */
package brisabex.ganemas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;

import brisabex.stubs.StubPortal;
import brisabex.tools.BluetoothPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PrintTest extends PortalCase {
	@Test
	public void TicketReachesThePairedPrinter() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
		MainActivity main = SignIn("lupita", "clave123");
		// BluetoothPrinter connects on a worker thread, and each getStatus call on a disconnected
		// printer tries again, so the test polls until the socket is up before selling.
		WaitFor(() -> App().m_printer.getStatus() == BluetoothPrinter.Status.connected);

		DoTransactActivity sale = SaleTest.OpenProduct(main, "MOVISTAR", "Movistar 50");
		assertTrue(SaleTest.Apply(sale, "5587654321", "5587654321", "clave123"));
		SaleTest.Confirm(sale);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Imprimir ticket", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The socket is private, so reflection reads it to reach the shadow's output sink, which
		// holds what Write sent.
		Field field = BluetoothPrinter.class.getDeclaredField("m_socket");
		field.setAccessible(true);
		InputStream printed = shadowOf((BluetoothSocket) field.get(App().m_printer)).getOutputStreamSink();
		WaitFor(() -> { try { return printed.available() > 0; } catch (Exception e) { return false; } });
		// The short sleep lets the rest of the ticket follow the first bytes, so the read below
		// gets it whole.
		Thread.sleep(200);
		byte[] bytes = new byte[printed.available()];
		printed.read(bytes);
		String ticket = new String(bytes, "UTF-8");
		StubPortal.Sale done = SaleTest.LastSale(m_portal);
		assertTrue(ticket, ticket.contains("Abarrotes Lupita"));
		assertTrue(ticket, ticket.contains("Operador:       MOVISTAR"));
		assertTrue(ticket, ticket.contains("Celular: 5587654321"));
		assertTrue(ticket, ticket.contains("Id transaccion: " + done.id));
	}

	@Test
	public void NoPrintPromptWithoutBluetooth() throws Exception
	{
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		DoTransactActivity sale = SaleTest.OpenProduct(SignIn("lupita", "clave123"), "TELCEL", "Telcel 20");
		assertNull(App().m_printer);
		assertTrue(SaleTest.Apply(sale, "5512345678", "5512345678", "clave123"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Resetting after accepting the confirmation means any dialog found later came after the
		// sale, and there must be none.
		ShadowAlertDialog.reset();
		WaitFor(() -> Text(sale, R.id.errorMsg).contains("rcode"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
