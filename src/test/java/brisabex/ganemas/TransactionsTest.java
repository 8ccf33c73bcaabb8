/*
 * Makes two payments of one service, lists the day's sales and checks each row's text and
 * background, then asks for yesterday and for today picked in the date dialog. Query is the shared
 * step: it runs a button action and waits for the list to settle before reading its rows.
 */
package brisabex.ganemas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest extends PortalCase {
	private static List<String> Query(TransactionsActivity day, Runnable button) throws Exception
	{
		ListView list = (ListView) day.findViewById(R.id.TransactionsListView);
		button.run();
		// On later calls the list may still hold the previous query's adapter, so the hidden
		// progress bar is what marks that this query has ended.
		WaitFor(() -> list.getAdapter() != null && day.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
		return Rows(list);
	}

	@Test
	public void SalesOfTheChosenDay() throws Exception
	{
		MainActivity main = SignIn("lupita", "clave123");
		DoTransactActivity sale = SaleTest.OpenProduct(main, "SERVICIOS", "Pago de luz");
		// The seeded balance is 1000 (TransferTest reads it), so only the 5000 payment is above it
		// and gets the stub's DoT answer "Saldo insuficiente".
		for (String amount : new String[] { "100", "5000" })
		{
			Type(sale, R.id.montoEditText, amount);
			SaleTest.Apply(sale, "123456789012", "123456789012", "clave123");
			SaleTest.Confirm(sale);
		}

		Press(main, "Ventas del día");
		TransactionsActivity day = Next(TransactionsActivity.class);
		List<String> rows = Query(day, () -> Press(day, "Hoy"));
		assertEquals(2, rows.size());
		// Only the prefix is checked because the stub derives the authorization from the sale id,
		// which moves with every id it hands out.
		assertTrue(rows.get(0), rows.get(0).startsWith("SERVICIOS 123456789012 $100.0 Aut:"));
		assertTrue(rows.get(1), rows.get(1).startsWith("SERVICIOS 123456789012 $5000.0 Aut: Saldo insuficiente"));
		ListView list = (ListView) day.findViewById(R.id.TransactionsListView);
		assertEquals(Color.rgb(30, 71, 26), ((ColorDrawable) Row(list, 0).getBackground()).getColor());
		assertEquals(Color.rgb(86, 13, 13), ((ColorDrawable) Row(list, 1).getBackground()).getColor());

		// The stub keeps only sales whose date starts with the requested day, and both sales carry
		// today's date.
		assertEquals(List.of(), Query(day, () -> Press(day, "Ayer")));

		Calendar today = Calendar.getInstance();
		assertEquals(2, Query(day, () -> {
			day.findViewById(R.id.btnChangeDate).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}).size());
	}
}
