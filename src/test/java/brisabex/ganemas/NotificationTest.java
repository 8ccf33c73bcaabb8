/*
 * Tests the payment-notice screen reached from "Notificar pago". A confirmed deposit with account,
 * date, time, reference and amount is stored once, and a second notice with the same reference
 * ends in an error and is not stored. A form with no account chosen and short fields lists every
 * problem. Open waits for two accounts, Send fills the form and returns the dialog, and Confirm
 * accepts it and returns the next dialog's title.
 */
package brisabex.ganemas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import brisabex.stubs.StubPortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends PortalCase {
	private static NotificacionPagoActivity Open() throws Exception
	{
		Press(SignIn("lupita", "clave123"), "Notificar pago");
		NotificacionPagoActivity notice = Next(NotificacionPagoActivity.class);
		ListView accounts = (ListView) notice.findViewById(R.id.ListCuentas);
		// The list itself is told of the accounts (its own count), not only the adapter.
		WaitFor(() -> accounts.getCount() == 2);
		notice.findViewById(R.id.label_cuenta).performClick();
		return notice;
	}

	private static AlertDialog Send(NotificacionPagoActivity notice, String reference, String amount)
	{
		// Clearing the latest dialog first means a null return shows that pressing accept opened
		// no dialog.
		ShadowAlertDialog.reset();
		Type(notice, R.id.reference, reference);
		Type(notice, R.id.amount, amount);
		notice.findViewById(R.id.AceptBtn).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String Confirm(AlertDialog confirm) throws Exception
	{
		ShadowAlertDialog.reset();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The result dialog appears only after the portal answers, so this polls for a new dialog;
		// the reset above keeps the confirmation dialog from counting.
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void DepositIsNotifiedOnce() throws Exception
	{
		NotificacionPagoActivity notice = Open();
		ClickRow((ListView) notice.findViewById(R.id.ListCuentas), "9876543210");
		WaitFor(() -> Text(notice, R.id.label_cuenta).equals("Cuenta 9876543210"));
		((DatePicker) notice.findViewById(R.id.fechaDeposito)).updateDate(2026, 11, 15);
		((TimePicker) notice.findViewById(R.id.horaDeposito)).setHour(10);
		((TimePicker) notice.findViewById(R.id.horaDeposito)).setMinute(30);

		// Backing out of the confirmation gives the button back.
		Send(notice, "REF12345", "1500").cancel();
		// Idling the main looper runs the cancel handling before the button is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notice.findViewById(R.id.AceptBtn).isEnabled());
		AlertDialog confirm = Send(notice, "REF12345", "1500");
		assertEquals("Confirmar notificar", shadowOf(confirm).getTitle().toString());
		assertEquals("Notificacion EXITOSA", Confirm(confirm));
		StubPortal.Notice sent = m_portal.notices.get(0);
		// The date reads 15/12/2026 because DatePicker months count from 0, so the 11 set above is
		// December; the time is 10:30 with zero seconds.
		assertEquals("BANCOMER 9876543210 REF12345 1500 15/12/2026 10:30:00",
			sent.bank + " " + sent.account + " " + sent.reference + " " + sent.amount + " " + sent.date);

		assertEquals("Notificacion ERROR", Confirm(Send(notice, "REF12345", "800")));
		assertEquals(1, m_portal.notices.size());
	}

	@Test
	public void MissingFieldsAreListed() throws Exception
	{
		AlertDialog error = Send(Open(), "ab", "50");
		assertEquals("ERROR datos ingresados", shadowOf(error).getTitle().toString());
		String message = shadowOf(error).getMessage().toString();
		for (String line : new String[] { ">Falta indicar cuenta", ">Monto mínimo 100", ">Referencia invalida", ">Cuenta no seleccionada" })
			assertTrue(message, message.contains(line));
	}
}
