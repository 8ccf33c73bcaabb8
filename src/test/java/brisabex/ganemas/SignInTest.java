/*
 * Signs in with seeded accounts of the stub portal and checks the result. A good account fills the
 * application object with its ids, client name, wallet type, operators and products. Two other
 * pairs are refused. The main menu's exit starts the login screen with an EXIT flag that makes it
 * finish.
 */
package brisabex.ganemas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends PortalCase {
	@Test
	public void GoodAccountOpensMainMenuAndLoadsTheCatalog() throws Exception
	{
		SignIn("lupita", "clave123");
		ATRecargaApp app = App();
		// The stub's GetDataSet answers the fa_users row with id, fk_entities, parentid and
		// cliente, and its GetOperators adds the entity's bolsa; these are the values expected
		// here.
		assertEquals(10, app.m_userId);
		assertEquals(100, app.m_clientId);
		assertEquals(1, app.m_parentId);
		assertEquals("Abarrotes Lupita", app.m_clientName);
		assertEquals("global", app.bolsa);

		List<Integer> operators = new ArrayList<Integer>();
		for (Operator o : app.GetOperatorsList())
			operators.add(o.operator_id);
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 8), operators);
		assertEquals("^[0-9]{12}$", app.GetOperator(8).accountRegex);

		List<String> skus = new ArrayList<String>();
		for (Product p : app.GetProductList())
			skus.add(p.sku);
		// The seed's product of operator 3 is left out.
		assertEquals(List.of("TEL20", "TEL50", "TEL100", "MOV50", "IUS50", "UNE30", "NEX100", "LUZ", "AGUA"), skus);
		// Index 1 is TEL50 in the order asserted above, and a delta of 0 asks for exactly 50.
		assertEquals(50.0f, app.GetProductList().get(1).monto, 0);
	}

	@Test
	public void WrongPasswordOrUserTypeIsRefused() throws Exception
	{
		assertTrue(Refused("lupita", "otra"));
		assertTrue(Refused("auditor", "audita1"));
	}

	@Test
	public void SalirFinishesLogin() throws Exception
	{
		MainActivity main = SignIn("lupita", "clave123");
		Press(main, "Salir");
		Intent exit = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("EXIT", false));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, exit).create().get();
		assertTrue(login.isFinishing());
		// A launch without the extra must stay open, so finishing depends on EXIT and not on every
		// start.
		assertFalse(Robolectric.buildActivity(LoginActivity.class).create().get().isFinishing());
	}
}
