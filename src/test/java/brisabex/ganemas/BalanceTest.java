/*
 * Checks the balance button against the stub portal. A user with balances per carrier gets one
 * dialog row per carrier, and a user with a single balance gets one row. A refused call leaves the
 * error in the balance text and opens no dialog. Each test signs in on its own fresh portal from
 * PortalCase.
 */
package brisabex.ganemas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest extends PortalCase {
	private static List<String> BalanceRows(MainActivity main) throws Exception
	{
		Press(main, "Saldo");
		WaitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		return Rows((ListView) dialog.findViewById(R.id.BalancesListView));
	}

	@Test
	public void BalancePerCarrier() throws Exception
	{
		assertEquals(List.of("TELCEL $500.00", "MOVISTAR $300.00"), BalanceRows(SignIn("rio", "rio2024")));
	}

	@Test
	public void GlobalBalance() throws Exception
	{
		assertEquals(List.of("Balance $1,000.00"), BalanceRows(SignIn("lupita", "clave123")));
	}

	@Test
	public void FailedBalanceShowsTheError() throws Exception
	{
		MainActivity main = SignIn("lupita", "clave123");
		// The password was changed elsewhere after this sign in, so the portal refuses the call.
		m_portal.users.get("lupita").password = "otra";
		Press(main, "Saldo");
		// Waits only until the placeholder text is replaced, whatever the outcome, so the
		// assertions below see the final text.
		WaitFor(() -> !Text(main, R.id.balanceTextView).equals("obteniendo balance..."));
		assertEquals("Usuario o clave invalidos", Text(main, R.id.balanceTextView));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
