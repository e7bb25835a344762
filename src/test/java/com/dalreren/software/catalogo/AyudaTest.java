/*
 * Drives the help screen under Robolectric: each test starts the app, shows the screen through
 * TestSupport.show with the nav_ayuda item, and works its views by clicks and typed text. The
 * report test reads what a send wrote under the app's files directory at firestore/Reportes. Each
 * entry name without ".ser" is a document id in the Reportes collection, so the test can check the
 * stored fields and then the form's state. The other tests check the shown version, that a blank
 * report writes nothing, and how the report and terms sections fold and unfold.
 */
package com.dalreren.software.catalogo;

import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.dalreren.software.catalogo.AjustesTest.escribir;
import static com.dalreren.software.catalogo.AjustesTest.texto;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Ayuda screen. */
@RunWith(RobolectricTestRunner.class)
public class AyudaTest
{
    /**
     * Each sent report appears here as one entry; the tests use its listing and its existence to
     * tell whether a send wrote anything.
     */
    private final File reportes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firestore/Reportes");

    /**
     * Used by every test to reach the help screen's root view after the app starts.
     */
    private static View ayuda(MainActivity main)
    {
        return TestSupport.show(main, R.id.nav_ayuda).getView();
    }

    @Test
    public void muestraLaVersion()
    {
        // The version label carries a leading space before the v.
        assertEquals(" v2.3.0", texto(ayuda(TestSupport.startApp()), R.id.ayuda_catalogo_app_version));
    }

    @Test
    public void enviaElReporteAReportes() throws Exception
    {
        // Seeds one catalogue, two products and one photo so the report's counters can be checked
        // as 1, 2 and 1. agregarProducto returns the new row id, cast to int for the photo link.
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.agregarCatalogo("MIOAAAA1", "Mi tienda", 1, 1, "Propia", 1);
        db.agregarFotosProducto((int) db.agregarProducto("MIOAAAA1", "Taza", "", 1, 10.0, 0), "taza.png");
        db.agregarProducto("MIOAAAA1", "Vaso", "", 1, 10.0, 0);
        MainActivity main = TestSupport.startApp();
        View v = ayuda(main);
        // Clicking the section's row opens the report form before text is typed.
        v.findViewById(R.id.ayuda_fila_contenedor_reporte).performClick();
        escribir(v, R.id.ayuda_contenido_reporte, "No abre el PDF");
        v.findViewById(R.id.ayuda_enviar_reporte).performClick();
        TestSupport.idle();

        // Exactly one entry means one send wrote one document; its name without ".ser" is the id
        // read back next.
        String[] enviados = reportes.list();
        assertEquals(1, enviados.length);
        DocumentSnapshot reporte = FirebaseFirestore.getInstance().collection("Reportes").document(enviados[0].replace(".ser", "")).get().getResult();
        assertEquals("No abre el PDF", reporte.getString("reporte"));
        // Alongside the text and uid, the report carries the device brand, model and API level, a
        // Timestamp date, and counters taken from the seeded data.
        assertEquals(FirebaseAuth.getInstance().getUid(), reporte.getString("usuario"));
        assertEquals(Build.BRAND, reporte.getString("Brand"));
        assertEquals(Build.MODEL, reporte.getString("DeviceModel"));
        assertEquals(Long.valueOf(Build.VERSION.SDK_INT), reporte.getLong("API_level"));
        assertTrue(reporte.get("Fecha") instanceof Timestamp);
        assertEquals(Long.valueOf(1), reporte.getLong("Catalogos"));
        assertEquals(Long.valueOf(2), reporte.getLong("Productos"));
        assertEquals(Long.valueOf(1), reporte.getLong("Imagenes"));
        // A new report is stored with Estado 0.
        assertEquals(Long.valueOf(0), reporte.getLong("Estado"));

        // After a successful send the text box is emptied but stays enabled, and both the answer
        // message and a snackbar confirm the send.
        assertEquals("", texto(v, R.id.ayuda_contenido_reporte));
        assertTrue(v.findViewById(R.id.ayuda_contenido_reporte).isEnabled());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ayuda_reportar_mensaje_respuesta).getVisibility());
        assertEquals(main.getString(R.string.ayuda_reporte_enviado), TestSupport.snackbar(main));

        // A write that fails gives the form back with the report, to be sent again.
        new File(reportes, enviados[0]).delete();
        // Deleting the entry and then the empty directory, and putting a plain file at that path,
        // makes the next write fail.
        reportes.delete();
        assertTrue(reportes.createNewFile());
        escribir(v, R.id.ayuda_contenido_reporte, "Otra vez");
        v.findViewById(R.id.ayuda_enviar_reporte).performClick();
        TestSupport.idle();
        // On failure the typed text is kept, the box is enabled again, the send button is back and
        // the progress bar is hidden.
        assertEquals("Otra vez", texto(v, R.id.ayuda_contenido_reporte));
        assertTrue(v.findViewById(R.id.ayuda_contenido_reporte).isEnabled());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ayuda_enviar_reporte).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.ayuda_reportar_progreso).getVisibility());
    }

    @Test
    public void unReporteEnBlancoNoSeEnviaYElFormularioVuelve()
    {
        View v = ayuda(TestSupport.startApp());
        // The expand button opens the section just as the row does; the typed text is only spaces.
        v.findViewById(R.id.ayuda_expand_reportar).performClick();
        escribir(v, R.id.ayuda_contenido_reporte, "   ");
        v.findViewById(R.id.ayuda_enviar_reporte).performClick();
        TestSupport.idle();
        // No Reportes directory at all shows that the blank text was not sent.
        assertFalse(reportes.exists());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ayuda_enviar_reporte).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.ayuda_reportar_progreso).getVisibility());
        assertTrue(v.findViewById(R.id.ayuda_contenido_reporte).isEnabled());
    }

    @Test
    public void lasSeccionesSeAbrenYCierranYLosTerminosCarganUnaVez()
    {
        View v = ayuda(TestSupport.startApp());
        View reporte = v.findViewById(R.id.ayuda_reportar_contenedor);
        v.findViewById(R.id.ayuda_fila_contenedor_reporte).performClick();
        assertEquals(View.VISIBLE, reporte.getVisibility());
        // The expand button closes a section the row opened, and its label returns to "+".
        v.findViewById(R.id.ayuda_expand_reportar).performClick();
        assertEquals(View.GONE, reporte.getVisibility());
        assertEquals("+", texto(v, R.id.ayuda_expand_reportar).trim());

        View terminos = v.findViewById(R.id.ayuda_terminos_contenedor);
        WebView pagina = v.findViewById(R.id.ayuda_web_terminos);
        String url = v.getContext().getString(R.string.terminosURL);
        v.findViewById(R.id.ayuda_expand_terms).performClick();
        assertEquals(View.VISIBLE, terminos.getVisibility());
        // Opening the terms loads the terms URL into the WebView.
        assertEquals(url, shadowOf(pagina).getLastLoadedUrl());
        pagina.loadUrl(url + "#fin"); // the reader follows a link inside the page
        v.findViewById(R.id.ayuda_fila_contenedor_terminos).performClick();
        assertEquals(View.GONE, terminos.getVisibility());
        assertEquals("+", texto(v, R.id.ayuda_expand_terms).trim());
        // Reopening after a close must not load the URL again: the last loaded URL stays the
        // in-page link rather than the start URL.
        v.findViewById(R.id.ayuda_fila_contenedor_terminos).performClick();
        assertEquals(View.VISIBLE, terminos.getVisibility());
        assertEquals(url + "#fin", shadowOf(pagina).getLastLoadedUrl());
    }
}
