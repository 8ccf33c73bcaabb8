/*
 * Lets the user change either the login password on the server platforms or the local sale code
 * kept in config, chosen with radio buttons. The server change runs on a worker thread. For each
 * platform it sends a SOAP ChgPass request, with up to three attempts, and builds a list of the
 * platforms that succeeded. When done, it posts a single message to m_handler on the main thread.
 * The handler restores the button and updates the in-memory password on success, or reports which
 * platforms were updated on failure. The local change is checked and saved synchronously against
 * config.
 */
package brisabex.ganemas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import brisabex.ganemas.ATRecargaApp.Platform;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ChangePassword extends Activity
{
	/**
	 * Created in onCreate on the main thread, so its callback runs there. Messages with what 1
	 * carry arg1 0 for success and 1 for failure.
	 */
	public Handler m_handler;
    @Override
    protected void onCreate (android.os.Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_change_password);

		ATRecargaApp app = ATRecargaApp.GetApp();
        // UsarNipLocal is a final true, so the mode selector is shown. OnClickAceptar uses its
        // visibility to decide whether local mode is possible.
        if (app.UsarNipLocal)
        	findViewById (R.id.select_rb).setVisibility (View.VISIBLE);
        
        RadioButton rb = (RadioButton) findViewById (R.id.rb_login);
        // Login mode is checked by default. The input types only change when OnClickRB fires.
        rb.setChecked (true);

        // Keeps a reference to the activity for the dialogs built inside anonymous classes, where
        // this means the listener.
        final ChangePassword password = this;
        m_handler = new Handler (new Handler.Callback ()
            {
                @Override
                public boolean handleMessage (Message msg)
                {
                    int what = msg.what;
                    try
                    {
                        if (what == 1)
                        {
                            // Reverses the hiding done in OnClickAceptar before the request was
                            // started.
                            final ProgressBar progress = (ProgressBar) findViewById (R.id.progressBar1);
                            progress.setVisibility (View.GONE);
                            Button btn = (Button) findViewById (R.id.AceptarCambioPassBtn);
                            btn.setVisibility (View.VISIBLE);
                            if (msg.arg1 == 0)
                            {
                                // The new password is read back from the field when the message
                                // arrives. Storing it in app.password makes the next "current
                                // password" check compare against it.
                                EditText np2 = (EditText) findViewById (R.id.nip_nuevo1);
                                ATRecargaApp.GetApp().password = np2.getText ().toString ();
                                new AlertDialog.Builder (password).setTitle ("Clave actualizada")
                                    .setMessage ("La clave fue actualizada con exito")
                                    .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
                                                        {

                                        public void onClick (DialogInterface dialog, int which)
                                        {
                                            Intent intent = new Intent (password, MainActivity.class);
                                            startActivity (intent);
                                        }
                                    }).setIcon (android.R.drawable.ic_dialog_alert).show ();
                            }
                            else
						    {
                            	// m_message lists the platforms updated before the failing one,
                            	// each on its own line.
                            	new AlertDialog.Builder (password)
                                .setTitle ("Error actualizando clave")
                                .setMessage ("Sin embargo se actualizaron estas plataformas:\n" + m_message)
                                .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
                                                    {

                                    public void onClick (DialogInterface dialog, int which)
                                    {
                                    }
                                })
                                    .setIcon (android.R.drawable.ic_dialog_alert).show ();
                                Toast.makeText (password, "ERROR actualizando clave", Toast.LENGTH_LONG).show ();
						    }
						    }
						    }
						    catch(Exception ex){

            }
                    // Returning false also lets the Handler's own handleMessage run after this
                    // callback.
                    return false;
                }
            });
		    }
	/**
	 * Written by the worker thread before it sends the message and read by the handler afterwards.
	 */
	public String m_message= "";

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate (R.menu.menu_change_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
	    {
        int id = item.getItemId ();

        if (id == R.id.action_settings)
        {
            return true;
	    }

        return super.onOptionsItemSelected (item);
    }

    // Escapa los caracteres especiales de XML para insertarlos en el sobre SOAP
    private static String XmlEscape (String s)
    {
        // A null value passes through unchanged. The & replacement must come first, or the & in
        // entities added later would be escaped again: "a<b&c" becomes "a&lt;b&amp;c".
        if (s == null)
            return null;
        return s.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;")
                .replace ("\"", "&quot;").replace ("'", "&apos;");
    }

    /**
     * Blocking network call, so it must run off the main thread. It returns true only when the
     * response body contains the exact text "<ChgPassResult>true</ChgPassResult>". Any exception
     * or other response gives false.
     */
    private boolean ChangePasswordInPlatform (Platform p_plataforma, String password, String password_nuevo)
    {
        try
        {
			ATRecargaApp app = ATRecargaApp.GetApp();
            String url = ATRecargaApp.GetApp().WS_indexUrl(p_plataforma);
            HttpClient httpclient = new DefaultHttpClient ();

            HttpPost httppost = new HttpPost (url);
            try
            {
                String username = app.username;
                httppost.addHeader ("SOAPAction", "http://brisabex.org/ChgPass");
                StringEntity se =new StringEntity ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                                            + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                                            + "<soap:Body><ChgPass xmlns=\"http://brisabex.org/\"><username>" + XmlEscape (username)
                                            + "</username><password>" + XmlEscape (password) + "</password>"
                                            + "<licence></licence><new_passs>" + XmlEscape (password_nuevo)
                                            + "</new_passs></ChgPass></soap:Body></soap:Envelope>", "UTF-8");

                se.setContentType ("text/xml");
                httppost.setEntity (se);
                HttpResponse httpresponse = httpclient.execute (httppost);
                HttpEntity   resEntity = httpresponse.getEntity ();
                String res = EntityUtils.toString (resEntity);
                // A plain substring match, so whitespace or attributes inside that element in the
                // response would make it false.
                return res.contains ("<ChgPassResult>true</ChgPassResult>");
            }// end try
            catch (ClientProtocolException e)
            {
            } catch (IOException e)
            {
            }
        }catch(Exception ex){}
        return false;
    }

    /**
     * Checks the typed current code against config's local pin and validates the new one. It then
     * stores it and reads config back to confirm that the value was saved before reporting
     * success.
     */
    private void OnClickAceptar_CambioNIPLocal ()
    {
		config local_cfg = ATRecargaApp.GetConfig();
		final String password = ((EditText) findViewById (R.id.nip)).getText ().toString ();
		if (!password.equals (local_cfg.getLocalPin ()))
		{
		            Toast.makeText (this, "Codigo de venta ingresado es incorrecto", Toast.LENGTH_LONG).show ();
		            return;
			
		    }
        final String nip_nuevo1 = ((EditText) findViewById (R.id.nip_nuevo1)).getText ().toString ();
        String nip_nuevo2 = ((EditText) findViewById (R.id.nip_nuevo2)).getText ().toString ();
        // Rejects new codes shorter than 4 characters or with a space at either end. For example,
        // "123" and " 1234" both stop here.
        if (nip_nuevo1.length () < 4 || nip_nuevo1.startsWith (" ") || nip_nuevo1.endsWith (" "))
        {
            Toast.makeText (this
                            , "El codigo nuevo debe de al menos 6 caracteres y no debe iniciar o terminar con espacios"
                            , Toast.LENGTH_LONG).show ();
            return;
        }
        // Only the confirmation is trimmed. The new code was already checked for edge spaces, so a
        // confirmation typed as "1234 " still matches "1234".
        nip_nuevo2 = nip_nuevo2.trim ();
        if (!nip_nuevo1.equals (nip_nuevo2))
        {
            Toast.makeText (this, "La confirmacion del codigo de venta no es igual", Toast.LENGTH_LONG).show ();
            return;
        }
        // aqui cambiar el nip
        local_cfg.setLocalPin (nip_nuevo1);
        // Store followed by Read reloads the pin, so the comparison below checks the saved value
        // and not just the in-memory one.
        local_cfg.Store ();
        local_cfg.Read ();
        if (local_cfg.getLocalPin ().equals (nip_nuevo1))
        {
            final ChangePassword password1 = this;
            new AlertDialog.Builder (this).setTitle ("Codigo de venta")
                .setMessage ("El codigo de venta ha sido actualizado con exito")
                .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
                                    {

                    public void onClick (DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent (password1, MainActivity.class);
                        startActivity (intent);
                    }
                })
                    .setIcon (android.R.drawable.ic_dialog_alert).show ();

        }
        else
        {
            // Restaurar el codigo anterior
            local_cfg.setLocalPin (password);
            final ChangePassword password1 = this;
            new AlertDialog.Builder (this).setTitle ("Codigo de venta")
                .setMessage ("El Codigo de venta NO fue actualizado")
                .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
            {

                    public void onClick (DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent (password1, MainActivity.class);
                        startActivity (intent);
                    }
                })
                    .setIcon (android.R.drawable.ic_dialog_alert).show ();
        }

    }

    /**
     * Bound to the accept button. If the local-code radio is checked it hands off to the local
     * path. An exception while checking that falls through to the server password path.
     */
    public void OnClickAceptar (View w)
    {
		final ATRecargaApp app = ATRecargaApp.GetApp();
        try
        {
            if (findViewById (R.id.select_rb).getVisibility () == View.VISIBLE)
            {
                RadioButton rb = (RadioButton) findViewById (R.id.rb_niplocal);
                if (rb.isChecked ())
                {
                    OnClickAceptar_CambioNIPLocal ();
                    return;
                }
            }
        }
        catch (Exception ex)
        {
        }
        final String password = ((EditText) findViewById (R.id.nip)).getText ().toString ();
        // Compared with the password held in memory since login, not with the server.
        if (!password.equals (app.password))
        {
            Toast.makeText (this, "Clave actual no es la misma con que se entro", Toast.LENGTH_LONG).show ();
            return;
        }
        final String nip_nuevo1 = ((EditText) findViewById (R.id.nip_nuevo1)).getText ().toString ();
        String nip_nuevo2 = ((EditText) findViewById (R.id.nip_nuevo2)).getText ().toString ();
        // The server password needs at least 6 characters, with the same rule on edge spaces as
        // the local code.
        if (nip_nuevo1.length () < 6 || nip_nuevo1.startsWith (" ") || nip_nuevo1.endsWith (" "))
        {
            Toast.makeText (this
                            , "La clave nueva debe de al menos 6 caracteres y no debe iniciar o terminar con espacios"
                            , Toast.LENGTH_LONG).show ();
            return;
        }
        nip_nuevo2 = nip_nuevo2.trim ();
        if (!nip_nuevo1.equals (nip_nuevo2))
        {
            Toast.makeText (this, "La confirmacion de la clave nueva, no es igual", Toast.LENGTH_LONG).show ();
            return;
        }

        // Cambiar clave
        ((Button) findViewById (R.id.AceptarCambioPassBtn)).setVisibility (View.GONE);
        ((ProgressBar) findViewById (R.id.progressBar1)).setVisibility (View.VISIBLE);
		
        new Thread (new Runnable ()
            { public void run ()
                {
                    // One message is obtained and sent once, after all platforms have been tried.
                    Message msg = m_handler.obtainMessage ();
                    msg.what = 1;
                    msg.arg1 = 0;
                    m_message = "";
                    boolean actualizado_con_exito;
                    // Platform has a single constant, so this loop runs once, for
                    // default_platform.
                    for (Platform platform : Platform.values ())
                    {
                        actualizado_con_exito = false;
                        // Up to three attempts per platform, stopping at the first success.
                        for (int ix = 3; ix > 0; ix--)
                        {
                            if (ChangePasswordInPlatform (platform, password, nip_nuevo1))
                            {
                                actualizado_con_exito = true;
                                m_message += "\n" + platform.toString ();
                                break;
                            }
                        }
                        // The first platform that fails all three attempts ends the loop, so later
                        // platforms are not tried. m_message keeps the ones already updated.
                        if (!actualizado_con_exito)
                        {
                            msg.arg1 = 1;
                            break;
                        }
                    }
                    // Delivered to the handler's main-thread looper, where the UI is updated.
                    m_handler.sendMessage (msg);
                }
            } ).start ();

    }

    /**
     * Login mode uses text password input. Local mode uses numeric input, and since the number
     * class alone does not hide digits, it adds PasswordTransformationMethod to mask them.
     */
    public void OnClickRB (View arb)
    {
        RadioButton rb;
        rb = (RadioButton) arb;
        if (rb.getId () == R.id.rb_login)
        {
            TextView txt;
            txt = (TextView) findViewById (R.id.nip);
            txt.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            txt = (TextView) findViewById (R.id.nip_nuevo1);
            txt.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            txt = (TextView) findViewById (R.id.nip_nuevo2);
            txt.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        else
        {
            EditText txt;
            txt = (EditText) findViewById (R.id.nip);
            txt.setInputType (InputType.TYPE_CLASS_NUMBER);
            txt.setTransformationMethod (PasswordTransformationMethod.getInstance ());
            txt = (EditText) findViewById (R.id.nip_nuevo1);
            txt.setInputType (InputType.TYPE_CLASS_NUMBER);
            txt.setTransformationMethod (PasswordTransformationMethod.getInstance ());
            txt = (EditText) findViewById (R.id.nip_nuevo2);
            txt.setInputType (InputType.TYPE_CLASS_NUMBER);
            txt.setTransformationMethod (PasswordTransformationMethod.getInstance ());
        }
    }

}
