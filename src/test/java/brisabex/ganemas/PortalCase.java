package brisabex.ganemas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import brisabex.stubs.StubPortal;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts a fresh stub portal for each test, at the port the app is pointed at (ganemas.portal),
 * and drives the app's screens.
 */
public abstract class PortalCase {
	protected StubPortal m_portal;

	@Before
	public void StartPortal() throws Exception
	{
		m_portal = StubPortal.Start(Integer.getInteger("stub.port"));
	}

	@After
	public void StopPortal()
	{
		m_portal.Stop();
	}

	protected static ATRecargaApp App()
	{
		return (ATRecargaApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while worker threads do their calls. */
	protected static void WaitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int ix = 0; ix < 400; ix++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The activity that the app started next, built and resumed as the system would. */
	protected static <T extends Activity> T Next(Class<T> type)
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Signs in through LoginActivity and waits until the operators and products have loaded. */
	protected static MainActivity SignIn(String user, String password) throws Exception
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Type(login, R.id.accountEditText, user);
		Type(login, R.id.claveDeAcceso, password);
		assertTrue(login.findViewById(R.id.gotoRecargaImageButton).performClick());
		WaitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		WaitFor(() -> App().GetOperatorsList() != null && App().GetProductList() != null);
		return Next(MainActivity.class);
	}

	/** Tries to sign in; true when the app refused with "Cuenta no válida" and stayed. */
	protected static boolean Refused(String user, String password) throws Exception
	{
		ShadowToast.reset();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Type(login, R.id.accountEditText, user);
		Type(login, R.id.claveDeAcceso, password);
		login.findViewById(R.id.gotoRecargaImageButton).performClick();
		WaitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return "Cuenta no válida".equals(ShadowToast.getTextOfLatestToast()) && shadowOf(login).getNextStartedActivity() == null;
	}

	protected static void Type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String Text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the button with this text, as a user who reads the screen would. */
	protected static void Press(Activity activity, String text)
	{
		Button button = FindButton(activity.getWindow().getDecorView(), text);
		assertTrue("no button " + text, button != null && button.performClick());
	}

	private static Button FindButton(View view, String text)
	{
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int ix = 0; ix < ((ViewGroup) view).getChildCount(); ix++)
			{
				Button found = FindButton(((ViewGroup) view).getChildAt(ix), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The row the list shows at this position, as its adapter makes it. */
	protected static View Row(ListView list, int position)
	{
		return list.getAdapter().getView(position, null, list);
	}

	/** The texts shown in each row of the list, one string a row. */
	protected static List<String> Rows(ListView list)
	{
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		for (int ix = 0; list.getAdapter() != null && ix < list.getAdapter().getCount(); ix++)
			rows.add(Texts(Row(list, ix)).trim());
		return rows;
	}

	/** Clicks the first row of the list whose texts hold this text. */
	protected static void ClickRow(ListView list, String text)
	{
		List<String> rows = Rows(list);
		for (int ix = 0; ix < rows.size(); ix++)
			if (rows.get(ix).contains(text))
			{
				View row = Row(list, ix);
				if (!row.performClick())
					list.performItemClick(row, ix, list.getItemIdAtPosition(ix));
				return;
			}
		throw new AssertionError("no row " + text + " in " + rows);
	}

	private static String Texts(View view)
	{
		if (view instanceof TextView)
			return ((TextView) view).getText().toString().trim() + " ";
		String texts = "";
		if (view instanceof ViewGroup)
			for (int ix = 0; ix < ((ViewGroup) view).getChildCount(); ix++)
				texts += Texts(((ViewGroup) view).getChildAt(ix));
		return texts;
	}
}
