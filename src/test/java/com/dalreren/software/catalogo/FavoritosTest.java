/*
 * Covers the favourite catalogues and favourite products screens end to end under Robolectric.
 * Rows are seeded straight through DBManager, then the app is started and a nav item shown. Clicks
 * on list rows, favourite toggles, the popup menu and dialogs are checked against both the lists
 * and the database. To open a catalogue, the test takes the intent MainActivity started and builds
 * a Lista_Productos from it, then reads its product count and labels; the second test goes on to
 * share that catalogue as a PDF.
 */
package com.dalreren.software.catalogo;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.dalreren.software.catalogo.ui.catalogos.CatalogoFavFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import static com.dalreren.software.catalogo.AjustesTest.texto;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Favourite catalogues and favourite products. */
@RunWith(RobolectricTestRunner.class)
public class FavoritosTest
{
    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication());

    /**
     * Adds a catalogue with 0 as its last argument, then sets its Catalogo_Is_Favorite column to
     * fav directly in the Catalogos table, matched by code.
     */
    private void externo(String code, String nombre, int fav)
    {
        db.agregarCatalogo(code, nombre, 2, 2, "De otra tienda", 0);
        ContentValues values = new ContentValues();
        values.put("Catalogo_Is_Favorite", fav);
        db.getWritableDatabase().update("Catalogos", values, "Catalogo_Code = ?", new String[]{code});
    }

    private static Lista_Productos abrir(MainActivity main)
    {
        // getNextStartedActivity consumes the intent, so each abrir call needs a fresh start from
        // MainActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Lista_Productos lista = Robolectric.buildActivity(Lista_Productos.class, intent).setup().get();
        TestSupport.idle();
        return lista;
    }

    private static int productos(Lista_Productos lista)
    {
        // Counts the adapter's items rather than the attached child views.
        return ((RecyclerView) lista.findViewById(R.id.Contenedor_Listado_Productos)).getAdapter().getItemCount();
    }

    @Test
    public void catalogosFavoritosSeAbrenDesmarcanYEliminan()
    {
        // Two of the three other catalogues are favourites; the own catalogue and Caro stay out of
        // the list, which holds 2 rows with Ana first.
        externo("EXTAAAA1", "Tienda Ana", 1);
        externo("EXTBBBB2", "Tienda Beto", 1);
        externo("EXTCCCC3", "Tienda Caro", 0);
        db.agregarCatalogo("MIOAAAA1", "Mi tienda", 1, 1, "Propia", 1);
        db.agregarProducto("EXTAAAA1", "Taza", "Blanca", 2, 50.0, 0);

        MainActivity main = TestSupport.startApp();
        CatalogoFavFragment fav = (CatalogoFavFragment) TestSupport.show(main, R.id.nav_catalogos_fav);
        RecyclerView lista = fav.getView().findViewById(R.id.CatalogosFav_Contenedor);
        View vacio = fav.getView().findViewById(R.id.mensaje_vacio);
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Tienda Ana", texto(lista.getChildAt(0), R.id.catalogo_micatalogo_nombre));
        assertEquals(View.GONE, vacio.getVisibility());

        // Opening Ana shows its code, its one product priced in currency 2 as "Q GTQ", and the
        // contact block.
        lista.getChildAt(0).performClick();
        Lista_Productos externo = abrir(main);
        assertEquals("EXTAAAA1", texto(externo.getWindow().getDecorView(), R.id.catalogo_info_codigo));
        assertEquals(1, productos(externo));
        assertEquals("Q GTQ", texto(externo.findViewById(R.id.Contenedor_Listado_Productos), R.id.producto_micatalogo_moneda));
        assertEquals(View.VISIBLE, externo.findViewById(R.id.lista_productos_contactContainer).getVisibility());

        // Unmarking Beto removes its row and stores 0 in its favourite column.
        lista.getChildAt(1).findViewById(R.id.catalogo_micatalogo_fav).performClick();
        TestSupport.idle();
        assertEquals(1, lista.getAdapter().getItemCount());
        Cursor beto = db.getCatalogByUID("EXTBBBB2");
        beto.moveToFirst();
        assertEquals(0, beto.getInt(beto.getColumnIndex("Catalogo_Is_Favorite")));

        // The edit button opens a popup menu whose item is handed to the fragment's
        // onMenuItemClick; Abrir starts an activity with the code in the uniqueID extra.
        lista.getChildAt(0).findViewById(R.id.catalogo_micatalogo_editar).performClick();
        fav.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_catalogo_abrir));
        assertEquals("EXTAAAA1", shadowOf(main).getNextStartedActivity().getStringExtra("uniqueID"));

        lista.getChildAt(0).findViewById(R.id.catalogo_micatalogo_editar).performClick();
        fav.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_catalogo_eliminar));
        // Deleting after confirmation removes the catalogue and its products from the database,
        // empties the list and shows the empty message.
        TestSupport.confirm();
        assertEquals(0, lista.getAdapter().getItemCount());
        assertEquals(0, db.getCatalogByUID("EXTAAAA1").getCount());
        assertEquals(0, db.getAllProductsFrom("EXTAAAA1").getCount());
        assertEquals(View.VISIBLE, vacio.getVisibility());
    }

    @Test
    public void productosFavoritosMuestranFotoYAbrenSuCatalogo() throws Exception
    {
        db.agregarCatalogo("MIOAAAA1", "Mi tienda", 4, 1, "Propia", 1);
        // agregarProducto returns the row id used by setFavoritoON and agregarFotosProducto; Plato
        // is never marked and stays out of the list.
        int taza = (int) db.agregarProducto("MIOAAAA1", "Taza", "Blanca", 2, 50.0, 10);
        int vaso = (int) db.agregarProducto("MIOAAAA1", "Vaso", "Azul", 1, 20.0, 0);
        db.agregarProducto("MIOAAAA1", "Plato", "Hondo", 1, 30.0, 0);
        db.setFavoritoON(taza);
        db.setFavoritoON(vaso);
        // Only taza1.png gets a picture file, 8 x 6 px; taza2.png is recorded without a file.
        TestSupport.picture(TestSupport.downPics("MIOAAAA1", "taza1.png"), 8, 6, 0xFF9E9E9E);
        db.agregarFotosProducto(taza, "taza1.png");
        db.agregarFotosProducto(taza, "taza2.png");

        MainActivity main = TestSupport.startApp();
        RecyclerView lista = TestSupport.show(main, R.id.nav_productos_fav).getView().findViewById(R.id.Contenedor_Productos);
        assertEquals(2, lista.getAdapter().getItemCount());
        // Vaso, added after Taza, is listed first; Taza's icon is a bitmap from its written
        // picture.
        assertEquals("Vaso", texto(lista.getChildAt(0), R.id.producto_micatalogo_nombre));
        assertEquals("Taza", texto(lista.getChildAt(1), R.id.producto_micatalogo_nombre));
        assertTrue(((ImageView) lista.getChildAt(1).findViewById(R.id.producto_micatalogo_icono)).getDrawable() instanceof BitmapDrawable);

        // Unmarking Vaso drops it from the list and from getAllFavProducts.
        lista.getChildAt(0).findViewById(R.id.producto_micatalogo_fav).performClick();
        TestSupport.idle();
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals(1, db.getAllFavProducts().getCount());

        lista.getChildAt(0).findViewById(R.id.producto_micatalogo_contenedor).performClick();
        TestSupport.idle();
        // The image dialog's slider holds one view although two photos are recorded, matching the
        // one file written.
        assertEquals(1, ((ViewFlipper) TestSupport.lastDialog().findViewById(R.id.slider_imagenes)).getChildCount());
        // The dialog's catalogue button opens Mi tienda with all three products, not only the
        // favourites.
        TestSupport.lastDialog().findViewById(R.id.dialogo_verimagenes_catalogo).performClick();
        Lista_Productos catalogo = abrir(main);
        assertEquals("Mi tienda", texto(catalogo.getWindow().getDecorView(), R.id.lista_productos_searchbar_title));
        assertEquals(3, productos(catalogo));

        catalogo.findViewById(R.id.lista_productos_catalogo_compartir).performClick();
        TestSupport.lastDialog().findViewById(R.id.dialogo_compartir_pdf).performClick();
        // Waits until an activity has been started, then checks that it is a chooser and that a
        // non-empty PDF named after the catalogue code exists under external storage.
        TestSupport.waitFor(() -> shadowOf(catalogo).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(catalogo).getNextStartedActivity().getAction());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Catalogo PDF/Catalogo_MIOAAAA1.pdf").length() > 0);
    }
}
