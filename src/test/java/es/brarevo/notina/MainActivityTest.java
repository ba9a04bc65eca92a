/*
 * Robolectric tests drive MainActivity through its UI: the action bar title, the exit menu item,
 * and the message dialog that the round button opens. Tests that send a message start a local
 * SinfaApi HTTPS server and stop it in finally, so each test can bind the same port again. A
 * message goes out through openDialog, messageField and a button click, and the result is read
 * from the latest toast, which awaitToast waits for. Tests that change process-wide state, such as
 * trust store properties or the security manager, restore it in finally.
 */
package es.brarevo.notina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.security.Permission;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sinfa.SinfaApi;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so its views and options
		// menu exist; each test gets a new activity.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsActionBarWithExitMenuAndButton() {
		assertEquals("Notina", activity.getSupportActionBar().getTitle());
		assertTrue(activity.findViewById(R.id.my_elliptical_button) instanceof ImageButton);
		// AppCompat's decor toolbar carries the action_bar id, and its menu holds the inflated
		// options menu.
		Toolbar actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar);
		assertEquals("Salir", actionBar.getMenu().findItem(R.id.action_exit).getTitle());
	}

	@Test
	public void dialogCancelAndBlankTextSendNothing() throws Exception {
		SinfaApi api = new SinfaApi();
		api.start();
		try {
			AlertDialog dialog = openDialog();
			assertEquals("Mensaje para Alicia", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
			messageField(dialog).setText("Hola");
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Dialog buttons dismiss through a handler message, so the main looper must run before
			// isShowing turns false.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());

			dialog = openDialog();
			messageField(dialog).setText("   ");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// Text of only spaces must send nothing: no toast appears in 2 s, so awaitToast
			// returns null, and the server keeps nothing for alicia.
			assertNull(awaitToast(2_000));
			assertTrue(api.received("alicia").isEmpty());
		} finally {
			api.stop();
		}
	}

	@Test
	public void okSendsTheMessageToAlicia() throws Exception {
		SinfaApi api = new SinfaApi();
		api.start();
		// The process-wide HTTPS defaults are saved so they can be compared by identity after the
		// send, which shows that sending did not replace them.
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		try {
			// The ¿, é and & check the query encoding: the server splits on a raw &, so an
			// unencoded & would cut the body short.
			sendMessage("¿Vienes a cenar? Hay tortilla & café");

			assertEquals("Mensaje enviado con éxito", awaitToast(20_000));
			List<Map<String, String>> received = api.received("alicia");
			assertEquals(1, received.size());
			assertEquals("Notina", received.get(0).get("titulo"));
			assertEquals("alicia", received.get(0).get("destinatario"));
			assertEquals("¿Vienes a cenar? Hay tortilla & café", received.get(0).get("cuerpo"));
			assertEquals("Enviar", received.get(0).get("enviar"));
			assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
			assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		} finally {
			api.stop();
		}
	}

	@Test
	public void untrustedServerCertificateShowsErrorToast() throws Exception {
		SinfaApi api = new SinfaApi();
		api.start();
		// Without the test trust store only the JDK's own certificates are trusted
		String trustStore = System.clearProperty("javax.net.ssl.trustStore");
		String password = System.clearProperty("javax.net.ssl.trustStorePassword");
		try {
			sendMessage("Hola");

			assertEquals("Error al enviar el mensaje", awaitToast(20_000));
			assertTrue(api.received("alicia").isEmpty());
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
			System.setProperty("javax.net.ssl.trustStorePassword", password);
			api.stop();
		}
	}

	@Test
	public void unreachableApiShowsErrorToast() throws Exception {
		// No server is started here, so the connection fails and the error toast must appear.
		sendMessage("Hola");

		assertEquals("Error al enviar el mensaje", awaitToast(20_000));
	}

	@Test
	public void exitMenuFinishesAndExitsWithStatusZero() {
		// A one-element array lets the anonymous SecurityManager record the exit code.
		int[] status = {-1};
		// The empty checkPermission allows everything else. checkExit records the code and throws,
		// so System.exit cannot end the test JVM, and the exception comes back out of
		// clickMenuItem.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			shadowOf(activity).clickMenuItem(R.id.action_exit);
			fail("System.exit was not called");
		} catch (SecurityException expected) {
		} finally {
			// The manager is removed so later tests run without it.
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// The exit threw, so no code after it ran; a finishing activity therefore shows that
		// finish was called before exit.
		assertTrue(activity.isFinishing());
	}

	private AlertDialog openDialog() {
		activity.findViewById(R.id.my_elliptical_button).performClick();
		// getLatestDialog gives the most recently shown dialog, so each click yields the new one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static EditText messageField(AlertDialog dialog) {
		// The EditText is expected as the first child of the dialog's custom view container;
		// another wrapping layout would break this cast.
		return (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
	}

	/**
	 * This helper does not wait for the reply; callers follow it with awaitToast.
	 */
	private void sendMessage(String text) {
		AlertDialog dialog = openDialog();
		messageField(dialog).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Volley answers on the main looper: runs it until a toast shows or the time is up. */
	private static String awaitToast(long millis) throws InterruptedException {
		// The latest toast is checked before each round, so a toast already shown ends the wait at
		// once. With 2000 ms and no toast, about 40 rounds of idle plus a 50 ms sleep pass before
		// null is returned.
		long end = System.currentTimeMillis() + millis;
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
