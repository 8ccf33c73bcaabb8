/*
 * Runs as a single Robolectric test that prints the stub portal URLs and the launcher's class
 * names. It then renders the login screen's decor view into an ARGB bitmap and writes it as
 * login.png under the screenshot.dir system property. The stub.port property picks the portal's
 * port.
 */
package brisabex.ganemas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import brisabex.stubs.StubPortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the stub portal on 127.0.0.1, then the launcher activity with the
 * real ATRecargaApp under Robolectric, pointed at that portal, and a screenshot of its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void Start() throws Exception
	{
		StubPortal portal = StubPortal.Start(Integer.getInteger("stub.port"));
		System.out.println("Stub portal: " + portal.PortalUrl() + " (monitor " + portal.MonitorUrl() + ")");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		System.out.println("Started " + login.getClass().getName() + " in " + login.getApplication().getClass().getName()
			+ ", portal " + ATRecargaApp.GetApp().WS_indexUrl(ATRecargaApp.Platform.default_platform));

		View screen = login.getWindow().getDecorView();
		// The bitmap takes the view's laid-out size, so setup() must have run first; a width or
		// height of zero would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screenshot.dir"), "login.png");
		// mkdirs lets the screenshot directory be missing beforehand.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
		portal.Stop();
	}
}
