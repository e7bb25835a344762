/*
 * Drives both share-as-PDF paths end to end under Robolectric. The @Before method seeds one
 * catalogue with three products and a Firestore member profile. Each test shares that catalogue
 * twice: once from the Mis catálogos row menu, then again from the opened product list. Every
 * share goes through press, which asserts that the PDF folder is absent. It ends in sharedPdf,
 * which reads the chooser intent, checks the file URI and the PDF framing, then deletes the file
 * and the folder. That deletion lets the second share in the same test pass press's check again.
 */
package com.dalreren.software.catalogo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalreren.software.catalogo.ui.mis_catalogos.MisCatalogosFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PDF through CreatePdf and the alternative PDF through PrintActivity, each from Mis catálogos and Lista_Productos. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest
{
    /**
     * Serves as the catalogue code, the middle of each shared file name and one of the text lines
     * the HTML PDF must contain.
     */
    static final String CODE = "PDF12345";

    /** Per test: each has its own external storage. */
    static File folder()
    {
        // Builds a fresh File on each call, so exists() reflects the disk at that moment. The
        // space in the name appears as Catalogo%20PDF in the content URI that sharedPdf expects.
        return new File(Environment.getExternalStorageDirectory(), "Catalogo PDF");
    }

    /** A catalogue of category 2 with a discounted product, one with a picture and a plain one, and the member profile. */
    @Before
    public void catalogue() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        DBManager db = new DBManager(app);
        // Category 2 shows up in the PDF as the picture [2.svg].
        db.agregarCatalogo(CODE, "Tienda Sol", 2, 0, "Ropa de verano", 1);
        // The fourth argument is the stock level; assertHtmlPdf expects 0, 1 and 2 to print as
        // Disponible, Pocas unidades and Agotado. Here 19.99 with a discount of 15 prints as 16.99
        // beside the struck price.
        db.agregarProducto(CODE, "Camisa", "Algodon fino", 0, 19.99, 15);
        // Keeps the new row id as an int because agregarFotosProducto takes one; only this product
        // gets a picture.
        int gorra = (int) db.agregarProducto(CODE, "Gorra", "Con visera", 1, 120, 0);
        db.agregarProducto(CODE, "Bolsa", "Tela", 2, 45.5, 0);
        // Writes a real 40x30 image into the catalogue's picture folder before it is attached, so
        // the PDF can show it as [gorra.png].
        TestSupport.picture(TestSupport.downPics(CODE, "gorra.png"), 40, 30, 0xFF9E9E9E);
        db.agregarFotosProducto(gorra, "gorra.png");
        Map<String, Object> member = new HashMap<>();
        member.put("nombre", "Ana Ruiz");
        member.put("correo", "ana@sol.mx");
        member.put("telefono", 5512345678L);
        member.put("cpp", 52);
        // Merges into the signed-in user's member document, so fields already there are kept; the
        // PDF header reads this name, mail and phone.
        FirebaseFirestore.getInstance().collection("Miembros").document(FirebaseAuth.getInstance().getUid()).set(member, SetOptions.merge());
    }

    @Test
    public void sharesCatalogueAsPdf() throws Exception
    {
        MainActivity main = TestSupport.startApp();
        // The chooser from Mis catálogos is started by MainActivity itself, so main is what
        // assertHtmlPdf inspects.
        shareFromMisCatalogos(main, R.id.dialogo_compartir_pdf);
        assertHtmlPdf(main);
        // This second share works only because assertHtmlPdf already deleted the folder; otherwise
        // press would fail its absence check.
        assertHtmlPdf(shareFromListaProductos(main, R.id.dialogo_compartir_pdf));
    }

    @Test
    public void sharesCatalogueAsAlternativePdf() throws Exception
    {
        MainActivity main = TestSupport.startApp();
        // Here the share button starts PrintActivity, so assertAltPdf first builds that activity
        // from main's next started intent.
        shareFromMisCatalogos(main, R.id.dialogo_compartir_pdf_alt);
        assertAltPdf(main);
        assertAltPdf(shareFromListaProductos(main, R.id.dialogo_compartir_pdf_alt));
    }

    /** Row menu of the catalogue on Mis catálogos: Compartir, then the given button of the share dialog. */
    static void shareFromMisCatalogos(MainActivity main, int button)
    {
        MisCatalogosFragment screen = (MisCatalogosFragment) TestSupport.screen(main);
        RecyclerView list = screen.getView().findViewById(R.id.MisCatalogos_Contenedor);
        // Position 0 is the only catalogue; its edit button opens the row's popup menu.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.catalogo_micatalogo_editar).performClick();
        // Passes the Compartir item from the latest shadow popup straight to the fragment's menu
        // listener.
        screen.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_catalogo_compartir));
        // Idles so the share dialog is showing before press looks it up.
        TestSupport.idle();
        press(button);
    }

    /** Opens the catalogue from its row, then its share button and the given button of the share dialog. */
    static Lista_Productos shareFromListaProductos(MainActivity main, int button)
    {
        RecyclerView list = TestSupport.screen(main).getView().findViewById(R.id.MisCatalogos_Contenedor);
        // Clicking the row only records an intent, so the next line builds Lista_Productos from it
        // by hand.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idle();
        // setup() runs the lifecycle through resume, so the list and its share button exist before
        // the click.
        Lista_Productos lista = Robolectric.buildActivity(Lista_Productos.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        lista.findViewById(R.id.lista_productos_catalogo_compartir).performClick();
        TestSupport.idle();
        press(button);
        return lista;
    }

    static void press(int button)
    {
        // Checks that the previous share cleaned up, so each path must create the folder itself.
        assertFalse("a new install has no PDF folder", folder().exists());
        TestSupport.lastDialog().findViewById(button).performClick();
        TestSupport.idle();
    }

    /** The PDF's text (the shadow prints the HTML's text, pictures as [file name]); then the folder goes, as on a new install. */
    static void assertHtmlPdf(Activity from) throws Exception
    {
        // The chooser was started by the given activity, either MainActivity or Lista_Productos.
        String pdf = sharedPdf(from, "Catalogo_" + CODE + ".pdf");
        for (String line : new String[]{"[2.svg]", "Tienda Sol", CODE, "Ana Ruiz", "ana@sol.mx", "Ropa de verano",
                "Camisa", "Existencias Disponible", "Precio: -15.0 % $ USD 16.99 $ USD 19.99", "Algodon fino",
                "[gorra.png]", "Gorra", "Existencias Pocas unidades", "Precio: $ USD 120.0", "Con visera",
                "Bolsa", "Existencias Agotado", "Precio: $ USD 45.5", "Tela"})
            assertTrue(line, pdf.contains("(" + line + ") Tj"));
        // Only the end of the string is matched, so whatever precedes the number in the same
        // operator is not fixed.
        assertTrue(pdf.contains("5512345678) Tj"));
    }

    /** PrintActivity, started by the share button, shows the header, writes header + 2 rows and 1 row on two pages, shares and finishes. */
    static void assertAltPdf(Activity from) throws Exception
    {
        // The print screen is started by the share button of from, and it later starts the chooser
        // itself; that is why sharedPdf reads from print.
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        assertEquals("Tienda Sol", ((TextView) print.findViewById(R.id.print_catalogo_info_nombre)).getText().toString());
        assertEquals(CODE, ((TextView) print.findViewById(R.id.print_catalogo_info_codigo)).getText().toString());
        // The PDF exists only after PrintActivity finishes, so the clock must be run first.
        waitForPrint(print);
        String pdf = sharedPdf(print, "Catalogo_" + CODE + "_alt.pdf");
        // A page tree with two pages: the header plus two rows on the first page, and the last row
        // on the second.
        assertTrue(pdf.contains("/Count 2 >>"));
        // Each page is 320 by 470 points.
        assertTrue(pdf.contains("/MediaBox [0 0 320 470]"));
    }

    /** PrintActivity waits 100 ms between layout passes; runs the clock until it finishes. */
    static void waitForPrint(PrintActivity print)
    {
        // Runs at most 100 steps of 100 ms, which is ten seconds of simulated time; it stops early
        // once the activity is finishing.
        for (int i = 0; i < 100 && !print.isFinishing(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(print.isFinishing());
    }

    static String sharedPdf(Activity from, String name) throws Exception
    {
        // Takes the next started intent, so each call consumes exactly one share.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is served through the app's FileProvider under its external root, inside the
        // Catalogo PDF folder.
        assertEquals("content://com.dalreren.software.catalogo.androidd.fileprovider/external/Catalogo%20PDF/" + name, uri.toString());
        File pdf = new File(folder(), name);
        // ISO-8859-1 maps each byte to exactly one char, so binary streams survive and text
        // operators can be searched as plain strings.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // Checks the PDF 1.4 header and the trailer, which ends with a newline.
        assertTrue(text.startsWith("%PDF-1.4") && text.endsWith("%%EOF\n"));
        pdf.delete();
        // The folder can go only after its one file is deleted; removing it makes the next press
        // see a fresh install.
        folder().delete();
        return text;
    }
}
