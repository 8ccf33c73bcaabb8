/*
 * Drives the balance transfer flow against the stub portal: client search, a transfer from a
 * single-wallet account, a per-operator transfer from an account split by operator, a refusal from
 * the portal, two entries rejected on screen, and the USSD route that dials a code instead. The
 * helpers chain together. OpenClients gives the client screen. Search fills it and submits it.
 * PickClient clicks a row and returns the transfer screen. Transfer fills that screen, submits it
 * and returns the message shown.
 */
package brisabex.ganemas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends PortalCase {
	private static SelectClientActivity OpenClients(MainActivity main)
	{
		// The code hides the menu's transfer button; its handler still runs.
		main.findViewById(R.id.traspaso_saldo).performClick();
		return Next(SelectClientActivity.class);
	}

	/** Types the name and sends the keyboard's search action; the list of clients found. */
	private static ListView Search(SelectClientActivity clients, String search) throws Exception
	{
		Type(clients, R.id.inputSearch, search);
		((EditText) clients.findViewById(R.id.inputSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) clients.findViewById(R.id.client_list_view);
		// Each test searches once on a fresh screen, so an adapter appearing means this search's
		// answer is shown.
		WaitFor(() -> list.getAdapter() != null);
		return list;
	}

	private static TraspasoActivity PickClient(SelectClientActivity clients, String search, String name) throws Exception
	{
		ClickRow(Search(clients, search), name);
		return Next(TraspasoActivity.class);
	}

	private static String Transfer(TraspasoActivity transfer, String amount, String reference) throws Exception
	{
		Type(transfer, R.id.traspaso_monto, amount);
		Type(transfer, R.id.traspaso_referencia, reference);
		Press(transfer, "Traspasar");
		// The message is read only once traspaso_aplicar is visible, which these tests take as the
		// end of the portal call.
		WaitFor(() -> transfer.findViewById(R.id.traspaso_aplicar).getVisibility() == View.VISIBLE);
		return Text(transfer, R.id.errorMessage);
	}

	@Test
	public void TransferToAClient() throws Exception
	{
		ListView list = Search(OpenClients(SignIn("lupita", "clave123")), "papeleria");
		// The stub lists clients of the user's entity whose name contains the search, ignoring
		// case. It sums each client's wallets, so a client with no seeded balance shows $0.0.
		assertEquals(List.of("Papeleria El Sol Saldo $50.0 Telefono :5552223344 ID cliente: 101",
			"Papeleria Norte Saldo $0.0 Telefono :5554445566 ID cliente: 103"), Rows(list));
		ClickRow(list, "Papeleria El Sol");
		// The screen is made again, as on a rotation, before the transfer.
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		TraspasoActivity transfer = Robolectric.buildActivity(TraspasoActivity.class, pick).setup().recreate().get();
		assertEquals("Cliente:\nPapeleria El Sol", Text(transfer, R.id.traspaso_title));

		// The screen shows "Traspaso Exitoso." where the stub answers "Traspaso realizado", yet on
		// refusal the portal's own text is shown. The 200 moves within wallet 0: 1000 - 200 = 800
		// and 50 + 200 = 250.
		assertEquals("Traspaso Exitoso.", Transfer(transfer, "200", "DEP-1"));
		assertEquals(800.0, m_portal.Balance(100, 0), 0.001);
		assertEquals(250.0, m_portal.Balance(101, 0), 0.001);
	}

	@Test
	public void XCarrierTransferSendsTheChosenOperator() throws Exception
	{
		TraspasoActivity transfer = PickClient(OpenClients(SignIn("rio", "rio2024")), "loma", "Tienda La Loma");
		Spinner operators = (Spinner) transfer.findViewById(R.id.traspaso_operator);
		assertEquals(View.VISIBLE, operators.getVisibility());
		assertEquals("MOVISTAR", operators.getItemAtPosition(1));
		// This entity's bolsa is xCarrier, so the stub reads operator_id and moves the 100 within
		// wallet 2 of entities 200 and 201; position 1 must send id 2.
		operators.setSelection(1);
		assertEquals("Traspaso Exitoso.", Transfer(transfer, "100", "R-9"));
		assertEquals("2", m_portal.transfers.get(0).get("operator_id"));
		assertEquals(200.0, m_portal.Balance(200, 2), 0.001);
		assertEquals(100.0, m_portal.Balance(201, 2), 0.001);
	}

	@Test
	public void TransferAboveTheBalanceShowsThePortalMessage() throws Exception
	{
		TraspasoActivity transfer = PickClient(OpenClients(SignIn("lupita", "clave123")), "luna", "Farmacia La Luna");
		// 5000 exceeds the 1000 in wallet 0, so the stub answers code 2 with this text and changes
		// no balance.
		assertEquals("Saldo insuficiente para el traspaso", Transfer(transfer, "5000", "R-1"));
		assertEquals(1000.0, m_portal.Balance(100, 0), 0.001);
	}

	@Test
	public void RefusedTransfers() throws Exception
	{
		TraspasoActivity transfer = PickClient(OpenClients(SignIn("lupita", "clave123")), "luna", "Farmacia La Luna");
		// The two entries are a non-numeric amount and a blank reference. No wait follows the
		// click, so each message must appear at once. The stub records only successful transfers,
		// so the list checked below stays empty.
		for (String[] entry : new String[][] { { "cien", "R-1", "Revise monto ingresado" }, { "100", "  ", "Ingrese un valor en la referencia." } })
		{
			Type(transfer, R.id.traspaso_monto, entry[0]);
			Type(transfer, R.id.traspaso_referencia, entry[1]);
			Press(transfer, "Traspasar");
			assertEquals(entry[2], Text(transfer, R.id.errorMessage));
		}
		assertTrue(m_portal.transfers.isEmpty());
	}

	@Test
	public void UssdTransferDials() throws Exception
	{
		SelectClientActivity clients = OpenClients(SignIn("lupita", "clave123"));
		clients.OnClickOpenPopupTraspasarUssd(clients.findViewById(R.id.traspasoUssd));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<EditText> fields = new ArrayList<EditText>();
		ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
		// Only direct EditText children are kept, in layout order, so indexes 0 to 2 follow the
		// dialog's form.
		for (int ix = 0; ix < form.getChildCount(); ix++)
			if (form.getChildAt(ix) instanceof EditText)
				fields.add((EditText) form.getChildAt(ix));
		fields.get(0).setText("5512345678");
		fields.get(1).setText("50");
		fields.get(2).setText("1234");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main thread's pending tasks before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(clients).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The entries go out as *109*4*second*first*third, so 50 comes before 5512345678, and the
		// closing # is encoded as %23.
		assertEquals("tel:*109*4*50*5512345678*1234%23", call.getDataString());
	}
}
