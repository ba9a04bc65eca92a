/*
 * Shows one screen whose button opens a text dialog; on OK the trimmed text is URL-encoded into a
 * fixed GET URL and sent with Volley, and a toast reports success or failure. Each send builds its
 * own request queue over an HTTP stack whose connections get a socket factory initialized from the
 * system trust store and check the hostname against the URL authority captured before the request.
 * The options menu item ends the task and the process.
 */
package es.brarevo.notina;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class MainActivity extends AppCompatActivity {

    // Tiempo que esperará por la respuesta del server
    private static final int VOLLEY_TIMEOUT_MS = 10_000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ImageButton elliptical = findViewById(R.id.my_elliptical_button);
		// Each tap runs showInputDialog again, so every tap builds a fresh dialog and EditText.
		elliptical.setOnClickListener(v -> showInputDialog());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_exit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_exit) {
			finishAndRemoveTask();
			System.exit(0);
			return true;
		}
		// Si llegamos aquí, el item de menú no se reconoció
		// así que solo delegamos en el padre
		return super.onOptionsItemSelected(item);
	}

	// Función para mostrar el dialogo de introducción del mensaje
    private void showInputDialog() {


		EditText editText = new EditText(this);
        // These padding values are raw pixels, not density-independent units.
        editText.setPadding(35, 30, 35, 30);
        // Texto de una línea con mayúscula al inicio de cada frase
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        editText.requestFocus();


		// Title and recipient are fixed per dialog; only the typed body gets percent-encoded
		// later.
		String  titulo = "Notina",
				destinatario = "alicia";

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Mensaje para Alicia")
				.setMessage("Introduce el texto")
				.setView(editText)
				.setPositiveButton("OK", (dialogInterface, i) -> {
					String cuerpo = editText.getText().toString().trim();

                    // Blank or whitespace-only input sends nothing, because trim turns "   " into
                    // "" and the dialog simply closes.
                    if (cuerpo.isEmpty()) return;
                    String url = buildNotificationUrl(titulo, destinatario, cuerpo);
                    // Ejecutar la petición
                    executeStringRequest(url);
				})
				.setNegativeButton("CANCELAR", (dialogInterface, i) -> noop())
				.create();

		dialog.show();

		if (dialog.getWindow() != null) {
            // Mostrar el teclado al abrir el diálogo
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

	}

	/**
	 * A new RequestQueue is created per send, and both callbacks stop it, so each queue serves
	 * exactly one request.
	 */
	private void executeStringRequest(String url) {
		// Crear una RequestQueue
		RequestQueue requestQueue = Volley.newRequestQueue(this, getHttpStack(url));

		// Crear una petición GET
		StringRequest getRequest = new StringRequest(
				Request.Method.GET,
				url,
				response -> {
					requestQueue.stop();
					miToast("Mensaje enviado con éxito");
				},
				error -> {
					requestQueue.stop();
					// Manejar errores de la petición
					miToast("Error al enviar el mensaje");
				}
		);
		// Raises the per-attempt timeout to 10,000 ms while keeping Volley's default retry count
		// and backoff multiplier.
		getRequest.setRetryPolicy(new DefaultRetryPolicy(
				VOLLEY_TIMEOUT_MS,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
		));

		// Añadir la petición a la cola
		requestQueue.add(getRequest);
	}

	/**
	 * The URL is parsed only to capture its authority; if parsing fails, a toast is shown and a
	 * plain HurlStack is returned instead.
	 */
	private HurlStack getHttpStack(String urlString) {

		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			miToast("Error al construir la URL");
		}

		if (url == null) return new HurlStack();

		String authority = url.getAuthority();
		return new HurlStack() {
			@Override
			protected HttpURLConnection createConnection(URL url) throws IOException {
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);
				try {
					// Verifica el certificado con los del sistema
					httpsURLConnection.setSSLSocketFactory(handleSSLHandshake(httpsURLConnection));
					httpsURLConnection.setHostnameVerifier((hostname, session) -> {
						HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();

						// Usar la autoridad de la URL original para la verificación
						return hv.verify(authority, session);
					});
				} catch (Exception e) {
					miToast("Error al construir la URL");
				}
				return httpsURLConnection;
			}
		};
	}

	public static SSLSocketFactory handleSSLHandshake(HttpsURLConnection connection) {

		try {
			// Passing a null KeyStore makes the factory load the platform's default trusted
			// certificates.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			SSLContext sc = SSLContext.getInstance("SSL");
			// Confiar en los certificados del sistema
			sc.init(null , trustManagers, new SecureRandom());

			// The factory is set on the connection here and returned, and the caller sets it
			// again; if any step throws, the connection's existing factory is returned unchanged.
			connection.setSSLSocketFactory(sc.getSocketFactory());
		} catch(Exception ignored) {}

		return connection.getSSLSocketFactory();
	}

	private void miToast(String mensaje) {
		// Toasts are long-duration so the send result stays visible after the dialog closes.
		Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
	}

	private String buildNotificationUrl(@NonNull String titulo, @NonNull String destinatario, @NonNull String cuerpo) {
		String baseUrl = "https://notify.example/apis/SinfaApi/sinfa.php";
		// Uri.encode keeps spaces, ampersands and equals signs in the message from breaking the
		// query, e.g. "hola & adiós" becomes "hola%20%26%20adi%C3%B3s".
		return baseUrl + "?titulo=" + titulo + "&destinatario=" + destinatario + "&cuerpo=" + Uri.encode(cuerpo) + "&enviar=Enviar";
	}

	/**
	 * Serves as the cancel action; the dialog dismisses itself on any button press, so nothing
	 * else is needed.
	 */
	private static void noop() {
	}
}
