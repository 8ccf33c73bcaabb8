/*
 * Tests the "Cambiar clave" screen in both of its modes. A new login password must be taken by the
 * portal, so that only the new one signs in. A new local sale code must be stored in config and
 * then accepted by a sale. Open picks the sale-code mode with the rb_niplocal radio button. Change
 * fills the current, new and confirmation fields, presses "Aceptar" and returns the latest toast.
 */
package brisabex.ganemas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends PortalCase {
	private static ChangePassword Open(MainActivity main, boolean salesCode)
	{
		Press(main, "Cambiar clave");
		ChangePassword change = Next(ChangePassword.class);
		if (salesCode)
			change.findViewById(R.id.rb_niplocal).performClick();
		return change;
	}

	private static String Change(ChangePassword change, String current, String nuevo, String confirmation)
	{
		// Both resets tie the returned toast, and any dialog read afterwards, to this attempt
		// only; without them an earlier message could pass as the answer.
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		Type(change, R.id.nip, current);
		Type(change, R.id.nip_nuevo1, nuevo);
		Type(change, R.id.nip_nuevo2, confirmation);
		Press(change, "Aceptar");
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void NewLoginPasswordReplacesTheOld() throws Exception
	{
		ChangePassword change = Open(SignIn("lupita", "clave123"), false);
		Change(change, "clave123", "nueva456", "nueva456");
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Clave actualizada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("nueva456", App().password);
		assertTrue(Refused("lupita", "clave123"));
		SignIn("lupita", "nueva456");
	}

	@Test
	public void NewSaleCodeIsStoredAndSells() throws Exception
	{
		MainActivity main = SignIn("lupita", "clave123");
		ChangePassword change = Open(main, true);
		Change(change, ATRecargaApp.GetConfig().getLocalPin(), "2468", "2468");
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("El codigo de venta ha sido actualizado con exito", shadowOf(done).getMessage().toString());
		// A fresh config reads SharedPreferences again, so this proves the code was stored, not
		// only held in memory.
		assertEquals("2468", new config().getLocalPin());

		DoTransactActivity sale = SaleTest.OpenProduct(main, "TELCEL", "Telcel 20");
		assertTrue(SaleTest.Apply(sale, "5512345678", "5512345678", "2468"));
		assertTrue(SaleTest.Confirm(sale).contains("rcode:\t\t\t\t\t\t0"));
	}

	@Test
	public void RefusedChanges() throws Exception
	{
		ChangePassword change = Open(SignIn("lupita", "clave123"), false);
		assertEquals("Clave actual no es la misma con que se entro", Change(change, "otra123", "nueva456", "nueva456"));
		assertEquals("La clave nueva debe de al menos 6 caracteres y no debe iniciar o terminar con espacios",
			Change(change, "clave123", "corta", "corta"));
		assertEquals("La confirmacion de la clave nueva, no es igual", Change(change, "clave123", "nueva456", "nueva457"));
		change.findViewById(R.id.rb_niplocal).performClick();
		// Prefixing makes the typed code longer than the stored one, so it can never match,
		// whatever the stored value.
		assertEquals("Codigo de venta ingresado es incorrecto", Change(change, "0000" + ATRecargaApp.GetConfig().getLocalPin(), "1357", "1357"));
		// None of the refused attempts reached the portal's user record.
		assertEquals("clave123", m_portal.users.get("lupita").password);
	}
}
