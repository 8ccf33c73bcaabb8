/*
 * Tests selling through the carrier and product lists against the stub portal: a fixed-price
 * top-up, a service payment with a typed amount, a product name shared by two operators, and sales
 * that the screen or the portal refuses. PrintTest and PasswordTest also use OpenProduct, Apply,
 * Confirm and LastSale. Apply reports only whether the confirmation dialog opened. Confirm accepts
 * that dialog and waits for the result text with its rcode line.
 */
package brisabex.ganemas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import brisabex.stubs.StubPortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaleTest extends PortalCase {
	/** From the main menu to the sale screen of the product in that row of the operator's list. */
	static DoTransactActivity OpenProduct(MainActivity main, String operator, String product)
	{
		Press(main, "Recarga");
		CarriersListActivity carriers = Next(CarriersListActivity.class);
		ClickRow((ListView) carriers.findViewById(R.id.carrierlistView), operator);
		// Services go through a search screen instead of a product list, so the typed product name
		// filters that list before the row is clicked.
		if (operator.equals("SERVICIOS"))
		{
			SelectServiceActivity services = Next(SelectServiceActivity.class);
			ListView list = (ListView) services.findViewById(R.id.servicios_list_view);
			// Every service shows before anything is typed, in rows of this screen.
			assertEquals(2, list.getAdapter().getCount());
			assertEquals(services, Row(list, 0).getContext());
			Type(services, R.id.inputSearch, product);
			ClickRow(list, product);
		}
		else
			ClickRow((ListView) Next(ProductListActivity.class).findViewById(R.id.productsListView), product);
		return Next(DoTransactActivity.class);
	}

	/** Fills the sale screen and presses Aplicar; true when the confirmation dialog came up. */
	static boolean Apply(DoTransactActivity sale, String account, String confirmation, String code)
	{
		// Clearing first makes a null latest dialog mean that validation stopped the sale before
		// any confirmation.
		ShadowAlertDialog.reset();
		Type(sale, R.id.accountEditText, account);
		Type(sale, R.id.account2EditText, confirmation);
		Type(sale, R.id.passwordEditText, code);
		sale.findViewById(R.id.applyButton).performClick();
		return ShadowAlertDialog.getLatestAlertDialog() != null;
	}

	/** Confirms the sale and waits for its result text. */
	static String Confirm(DoTransactActivity sale) throws Exception
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor(() -> Text(sale, R.id.errorMsg).contains("rcode"));
		return Text(sale, R.id.errorMsg);
	}

	static StubPortal.Sale LastSale(StubPortal portal)
	{
		// The newest sale is taken as the last value the map yields; with no sale recorded the
		// index is -1 and get throws.
		List<StubPortal.Sale> sales = List.copyOf(portal.sales.values());
		return sales.get(sales.size() - 1);
	}

	@Test
	public void TopUpFromCarrierList() throws Exception
	{
		MainActivity main = SignIn("lupita", "clave123");
		Press(main, "Recarga");
		CarriersListActivity carriers = Next(CarriersListActivity.class);
		assertEquals(List.of("TELCEL", "MOVISTAR", "IUSACELL", "UNEFON", "NEXTEL", "SERVICIOS"),
			Rows((ListView) carriers.findViewById(R.id.carrierlistView)));
		ClickRow((ListView) carriers.findViewById(R.id.carrierlistView), "TELCEL");
		ListView products = (ListView) Next(ProductListActivity.class).findViewById(R.id.productsListView);
		assertEquals(List.of("Telcel 20", "Telcel 50", "Telcel Amigo 100"), Rows(products));
		ClickRow(products, "Telcel 50");
		DoTransactActivity sale = Next(DoTransactActivity.class);
		assertEquals("Telcel $50", Text(sale, R.id.dt_product));
		// A fixed-price product hides the amount field, while the service test below expects it
		// visible.
		assertEquals(View.GONE, sale.findViewById(R.id.montoEditText).getVisibility());

		assertTrue(Apply(sale, "5512345678", "5512345678", "clave123"));
		String result = Confirm(sale);
		StubPortal.Sale done = LastSale(m_portal);
		assertEquals("EXITO", done.res);
		assertEquals("TELCEL", done.cia);
		assertEquals("5512345678", done.account);
		// Each result line puts a run of tabs between its label and value, so these checks match
		// the exact tab count.
		assertTrue(result, result.contains("rcode:\t\t\t\t\t\t0"));
		assertTrue(result, result.contains("Autorizacion:\t\t" + done.aut));
		assertTrue(result, result.contains("TransactionID:\t\t" + done.id));
		// Starting from 1000, the 50 product sold leaves 950 in the portal's balance.
		assertEquals(950.0, m_portal.Balance(100, 0), 0.001);
	}

	@Test
	public void SameProductNameKeepsTheChosenOperator() throws Exception
	{
		// Both operators now offer a product with the same name, so only the operator chosen first
		// can tell them apart, and the sku must be the TELCEL one.
		m_portal.products.get("TEL50").name = "Recarga $50";
		m_portal.products.get("MOV50").name = "Recarga $50";
		OpenProduct(SignIn("lupita", "clave123"), "TELCEL", "Recarga 50");
		assertEquals("TEL50", App().selectedProduct.sku);
	}

	@Test
	public void ServicePaymentSendsTheTypedAmount() throws Exception
	{
		DoTransactActivity sale = OpenProduct(SignIn("lupita", "clave123"), "SERVICIOS", "Pago de luz");
		assertEquals(View.VISIBLE, sale.findViewById(R.id.montoEditText).getVisibility());
		Type(sale, R.id.montoEditText, "125.5");
		assertTrue(Apply(sale, "123456789012", "123456789012", "clave123"));
		String result = Confirm(sale);
		assertTrue(result, result.contains("rcode:\t\t\t\t\t\t0"));
		assertTrue(result, result.endsWith("Monto:\t\t\t\t\t125.5"));
		assertEquals(125.5, LastSale(m_portal).amount, 0.001);
		// 1000 less 125.5 gives 874.5, so the portal charged the typed amount.
		assertEquals(874.5, m_portal.Balance(100, 0), 0.001);
	}

	@Test
	public void RefusedSales() throws Exception
	{
		DoTransactActivity sale = OpenProduct(SignIn("lupita", "clave123"), "SERVICIOS", "Pago de agua");
		// The account field takes only what can still grow into the operator's regex.
		Type(sale, R.id.accountEditText, "55a");
		// setText passes through the filter as a single edit, so the whole text is dropped, not
		// only the letter.
		assertEquals("", Text(sale, R.id.accountEditText));
		Type(sale, R.id.montoEditText, "80");
		// A short account, a mismatched confirmation and a wrong code each stop before the
		// confirmation dialog, and the empty request list below shows that none reached the
		// portal.
		assertFalse(Apply(sale, "55123", "55123", "clave123"));
		assertFalse(Apply(sale, "123456789012", "123456789013", "clave123"));
		assertFalse(Apply(sale, "123456789012", "123456789012", "0000"));
		assertTrue(m_portal.requests.isEmpty());

		Type(sale, R.id.montoEditText, "5000");
		assertTrue(Apply(sale, "123456789012", "123456789012", "clave123"));
		String result = Confirm(sale);
		// The portal refuses 5000, records the sale as FRACASO and leaves the balance at 1000.
		assertTrue(result, result.startsWith("Saldo insuficiente"));
		assertEquals("FRACASO", LastSale(m_portal).res);
		assertEquals(1000.0, m_portal.Balance(100, 0), 0.001);
	}
}
