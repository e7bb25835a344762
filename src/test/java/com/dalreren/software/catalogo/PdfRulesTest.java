package com.dalreren.software.catalogo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the alternative PDF rests on: the discounted price of a row, and how many rows a page takes. */
@RunWith(RobolectricTestRunner.class)
public class PdfRulesTest
{
    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication());

    /** The intent the share buttons give PrintActivity, for a catalogue of category 2 without own style. */
    static Intent printIntent(String code)
    {
        return new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class)
                .putExtra("catinfo_uniqueid", code).putExtra("catinfo_nombre", "Tienda").putExtra("catinfo_categoria", 2)
                .putExtra("catinfo_front_pic", "-1").putExtra("catinfo_creador", "Ana");
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** With all pictures, a row of two pictures still shows each text whole on one line in a 320 px page. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowShowsTheDiscountedPriceRoundedWithTheOriginalStruckThrough()
    {
        db.agregarCatalogo("RULES001", "Tienda", 2, 0, "", 1);
        int camisa = (int) db.agregarProducto("RULES001", "Camisa de lino", "Manga larga, talla M", 0, 19.99, 15);  // 16.9915
        for (String foto : new String[]{"a.png", "b.png"})
        {
            TestSupport.picture(TestSupport.downPics("RULES001", foto), 300, 400, 0xFF9E9E9E);
            db.agregarFotosProducto(camisa, foto);
        }
        db.agregarProducto("RULES001", "Gorra", "", 0, 45.5, 0);
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, printIntent("RULES001").putExtra("catinfo_imp", true)).create().get();
        Cursor rows = db.getAllProductsFrom("RULES001");
        rows.moveToNext();
        View row = print.getProdView(rows, db);
        assertEquals("16.99", text(row, R.id.producto_micatalogo_precio));
        TextView original = row.findViewById(R.id.producto_micatalogo_precio_sin_descuento);
        assertEquals("19.99", original.getText().toString());
        assertEquals(View.VISIBLE, original.getVisibility());
        assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("-15.0 %", text(row, R.id.producto_micatalogo_icono_descuento));
        row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 320, row.getMeasuredHeight());
        for (int id : new int[]{R.id.producto_micatalogo_nombre, R.id.producto_micatalogo_existencia, R.id.producto_micatalogo_moneda,
                R.id.producto_micatalogo_precio, R.id.producto_micatalogo_precio_sin_descuento, R.id.producto_micatalogo_descripcion})
            assertEquals(1, ((TextView) row.findViewById(id)).getLineCount());
        rows.moveToNext();
        row = print.getProdView(rows, db);
        assertEquals("45.5", text(row, R.id.producto_micatalogo_precio));
        assertEquals(View.GONE, row.findViewById(R.id.producto_micatalogo_precio_sin_descuento).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.producto_micatalogo_icono_descuento).getVisibility());
    }

    /**
     * A page is the container (320 x 470 px here). A row is 2 x CATALOGO_ICON_DIMEN = 100 px; a row cut
     * at the page's foot goes whole to the next page. Page 1 has the 233 px header and room for 2 rows,
     * the others take 4: 9 products give 2 + 4 + 3 rows on 3 pages. An empty catalogue gets the header page.
     */
    @Test
    public void pagesTakeTheWholeRowsThatFit() throws Exception
    {
        TestSupport.clearFileProviderRoots();
        String[] codes = {"RULES009", "RULES000"};
        int[] pages = {3, 1};
        for (int c = 0; c < codes.length; c++)
        {
            db.agregarCatalogo(codes[c], "Tienda", 2, 0, "", 1);
            for (int i = 0; c == 0 && i < 9; i++)
                db.agregarProducto(codes[c], "Producto " + i, "", 0, 10, 0);
            PrintActivity print = Robolectric.buildActivity(PrintActivity.class, printIntent(codes[c])).setup().get();
            ViewGroup container = print.findViewById(R.id.contenedor_principal);
            assertEquals(470, container.getHeight());
            assertEquals(233 - 4, container.getChildAt(0).getBottom());  // its bottom margin is 4
            PdfTest.waitForPrint(print);
            String pdf = new String(Files.readAllBytes(PdfTest.folder().toPath().resolve("Catalogo_" + codes[c] + "_alt.pdf")), StandardCharsets.ISO_8859_1);
            assertTrue(codes[c], pdf.contains("/Count " + pages[c] + " >>"));
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(print).getNextStartedActivity().getAction());
        }
    }
}
