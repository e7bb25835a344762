/*
 * Drives the product list screen through its features beyond the basic list: the favourite star,
 * the picture viewer with edit and delete, search with combined filters, copying the catalogue
 * code, the description toggle, contact buttons on an external catalogue and the free product
 * limit. Catalogues and products are written through DBManager before the screen opens, so the
 * list loads them on start. openExternal also writes a Firestore profile whose tel, wp and msg
 * flags decide whether the contact buttons start anything. shown idles the looper first, so
 * filtering has settled before the adapter count is read.
 */
package com.dalreren.software.catalogo;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite star, picture viewer, search, copy code, contact, free limit. */
@RunWith(RobolectricTestRunner.class)
public class ProductosExtrasTest
{
    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication());

    private Lista_Productos openMine(String descripcion)
    {
        // Passes 1 as the last argument, where openExternal passes 0, and marks no favourite;
        // tests opened here see the owner's tools.
        db.agregarCatalogo("CAT00001", "Tienda", 1, 1, descripcion, 1);
        return TestSupport.openCatalogo();
    }

    private static RecyclerView list(Lista_Productos lista)
    {
        return lista.findViewById(R.id.Contenedor_Listado_Productos);
    }

    private static View row(Lista_Productos lista, int pos)
    {
        return list(lista).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static int shown(Lista_Productos lista)
    {
        TestSupport.idle();
        return list(lista).getAdapter().getItemCount();
    }

    private int favorito(long id)
    {
        // Reads the flag straight from the Productos table, not from the screen.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT Product_Is_Favorite FROM Productos WHERE Product_ID = ?", new String[]{"" + id});
        c.moveToFirst();
        return c.getInt(0);
    }

    @Test
    public void starMarksAndUnmarksFavourite()
    {
        long id = db.agregarProducto("CAT00001", "Mesa", "Roble", 1, 100, 0);
        Lista_Productos lista = openMine("");
        row(lista, 0).findViewById(R.id.producto_micatalogo_fav).performClick();
        TestSupport.idle();
        assertEquals(1, favorito(id));
        // A second press on the same star clears the flag again.
        row(lista, 0).findViewById(R.id.producto_micatalogo_fav).performClick();
        TestSupport.idle();
        assertEquals(0, favorito(id));
    }

    private void picture(long id, String name)
    {
        // A 4x4 image file must exist in the catalogue's picture folder before its row is added.
        TestSupport.picture(TestSupport.downPics("CAT00001", name), 4, 4, 0xFF9E9E9E);
        db.agregarFotosProducto((int) id, name);
    }

    // The edit dialog shows the pictures with ImageView.setImageURI, which only the native graphics mode decodes.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewerBrowsesPicturesAndEditsAndDeletesItsProduct() throws Exception
    {
        db.agregarProducto("CAT00001", "Silla", "Pino", 1, 50, 0);
        // Added last, so Mesa is row 0.
        long id = db.agregarProducto("CAT00001", "Mesa", "Roble", 1, 100, 0);
        picture(id, "a.png");
        picture(id, "b.png");
        Lista_Productos lista = openMine("");
        row(lista, 0).performClick();
        TestSupport.idle();
        Dialog viewer = TestSupport.lastDialog();
        ViewFlipper slider = viewer.findViewById(R.id.slider_imagenes);
        // One child per picture, each tagged with its file name.
        assertEquals(2, slider.getChildCount());
        assertEquals("a.png", slider.getCurrentView().getTag());
        // Right moves to the next picture and left back to the previous one.
        viewer.findViewById(R.id.dialogo_verimagenes_derecha).performClick();
        assertEquals("b.png", slider.getCurrentView().getTag());
        viewer.findViewById(R.id.dialogo_verimagenes_izquierda).performClick();
        assertEquals("a.png", slider.getCurrentView().getTag());

        viewer.findViewById(R.id.dialogo_verimagenes_editar).performClick();
        TestSupport.idle();
        EditText nombre = TestSupport.lastDialog().findViewById(R.id.Dialogo_nuevoproducto_nombre);
        assertEquals("Mesa", nombre.getText().toString());
        nombre.setText("Mesa grande");
        TestSupport.confirm();
        // The reversed cursor's first row is the last product added, which is Mesa.
        Cursor c = db.getAllReversedProductsFrom("CAT00001");
        c.moveToFirst();
        assertEquals("Mesa grande", c.getString(c.getColumnIndex("Product_Name")));

        row(lista, 0).performClick();
        TestSupport.idle();
        TestSupport.lastDialog().findViewById(R.id.dialogo_verimagenes_eliminar).performClick();
        TestSupport.idle();
        TestSupport.confirm();
        // The delete in the viewer removes Mesa and both its pictures; only Silla remains, in the
        // database and on screen.
        assertEquals(1, db.getNumProductos());
        assertEquals(0, db.getNumPictures());
        assertEquals(1, shown(lista));
    }

    @Test
    public void searchCombinesFiltersAndCancelRestoresTheList()
    {
        db.agregarProducto("CAT00001", "Canción Azul", "", 0, 50, 10);
        // Both spellings match CANCIÓN because the search ignores case and accents.
        db.agregarProducto("CAT00001", "cancion roja", "", 1, 200, 0);
        db.agregarProducto("CAT00001", "Mesa", "", 2, 30, 5);
        db.agregarProducto("CAT00001", "Silla", "", 2, 20, 5);
        Lista_Productos lista = openMine("");
        lista.findViewById(R.id.agregar_producto).performClick();
        TestSupport.idle();
        ((EditText) TestSupport.lastDialog().findViewById(R.id.Dialogo_nuevoproducto_precio)).setText("899.5");
        TestSupport.confirm();
        lista.findViewById(R.id.lista_productos_searchbar_buscar).performClick();
        EditText texto = lista.findViewById(R.id.lista_productos_searchbar_input);
        texto.setText("CANCIÓN");
        assertEquals(2, shown(lista));
        ((CheckBox) lista.findViewById(R.id.lista_productos_busqueda_filtro_precio)).setChecked(true);
        SeekBar precio = lista.findViewById(R.id.lista_productos_busqueda_filtro_precio_seekbar);
        assertEquals(900, precio.getMax());
        precio.setProgress(100);
        // The filter is reapplied from the listener's stop-tracking callback, so the test calls it
        // the way a finished drag would.
        shadowOf(precio).getOnSeekBarChangeListener().onStopTrackingTouch(precio);
        // Of the two matches, only the one at 50 is within 100; the one at 200 is not.
        assertEquals(1, shown(lista));
        texto.setText("");
        // With no text, the products at 50, 30 and 20 pass the price bound; those at 200 and 899.5
        // do not.
        assertEquals(3, shown(lista));
        ((CheckBox) lista.findViewById(R.id.lista_productos_busqueda_filtro_descuento)).setChecked(true);
        ((Spinner) lista.findViewById(R.id.lista_productos_busqueda_filtro_stock_list)).setSelection(2);
        ((CheckBox) lista.findViewById(R.id.lista_productos_busqueda_filtro_stock)).setChecked(true);
        texto.setText("mesa");
        // All four filters combine: price at most 100, a discount, stock level 2 from spinner
        // position 2, and the text mesa.
        assertEquals(1, shown(lista));

        // A product deleted while the list is filtered stays gone after cancel.
        row(lista, 0).performLongClick();
        lista.findViewById(R.id.lista_productos_tools_delete).performClick();
        TestSupport.idle();
        TestSupport.confirm();
        lista.findViewById(R.id.lista_productos_searchbar_buscar_cancelar).performClick();
        // Cancel brings back the full list minus the deleted product: five products less one.
        assertEquals(4, shown(lista));
        assertEquals(4, db.getNumProductos());
    }

    @Test
    public void copiesCodeAndTogglesDescription()
    {
        Lista_Productos lista = openMine("Muebles de madera");
        lista.findViewById(R.id.catalogo_info_copiar).performClick();
        ClipboardManager clipboard = (ClipboardManager) lista.getSystemService(Context.CLIPBOARD_SERVICE);
        // The catalogue code is put on the clipboard as plain text.
        assertEquals("CAT00001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        TextView descripcion = lista.findViewById(R.id.catalogo_info_descripcion);
        assertEquals("Muebles de madera", descripcion.getText().toString());
        lista.findViewById(R.id.catalogo_info_boton_masmenos).performClick();
        assertEquals(View.VISIBLE, descripcion.getVisibility());
        // The same button toggles: the first press shows the description, the second hides it.
        lista.findViewById(R.id.catalogo_info_boton_masmenos).performClick();
        assertEquals(View.GONE, descripcion.getVisibility());
    }

    private Lista_Productos openExternal(boolean allowed)
    {
        db.agregarCatalogo("EXT00001", "Ajena", 2, 1, "Otra tienda", 0);
        ContentValues fav = new ContentValues();
        fav.put("Catalogo_Is_Favorite", 1);
        // The update has no where clause, so it marks every catalogue, here only this one, as
        // favourite; openCatalogo then finds it on the favourites screen.
        db.getWritableDatabase().update("Catalogos", fav, null, null);
        Map<String, Object> perfil = new HashMap<>();
        perfil.put("telefono", 5512345678L);
        perfil.put("cpp", 52);
        // All three contact flags share one value, so a test allows all actions or none.
        perfil.put("tel", allowed);
        perfil.put("wp", allowed);
        perfil.put("msg", allowed);
        FirebaseFirestore.getInstance().collection("Miembros").document(FirebaseAuth.getInstance().getUid()).set(perfil, SetOptions.merge());
        return TestSupport.openCatalogo(R.id.nav_catalogos_fav, R.id.CatalogosFav_Contenedor);
    }

    @Test
    public void externalCatalogueShowsContactButtonsThatCallWriteAndText()
    {
        Lista_Productos lista = openExternal(true);
        // An external catalogue shows contact buttons instead of sharing, and no add button.
        assertEquals(View.GONE, lista.findViewById(R.id.lista_productos_compartirContainer).getVisibility());
        assertEquals(View.VISIBLE, lista.findViewById(R.id.lista_productos_contactContainer).getVisibility());
        assertTrue(lista.findViewById(R.id.agregar_producto).getVisibility() != View.VISIBLE);
        lista.findViewById(R.id.catalogo_info_contacto_tel).performClick();
        Intent llamada = shadowOf(lista).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        // The country code 52 is prefixed with a plus sign before the number.
        assertEquals("tel:+525512345678", llamada.getDataString());
        lista.findViewById(R.id.catalogo_info_contacto_wp).performClick();
        // The chat link carries the same number, followed by a text parameter.
        assertTrue(shadowOf(lista).getNextStartedActivity().getDataString().startsWith("https://api.whatsapp.com/send?phone=+525512345678&text="));
        lista.findViewById(R.id.catalogo_info_contacto_msg).performClick();
        assertEquals("sms:+525512345678", shadowOf(lista).getNextStartedActivity().getDataString());
    }

    @Test
    public void contactNotAllowedShowsToast()
    {
        Lista_Productos lista = openExternal(false);
        lista.findViewById(R.id.catalogo_info_contacto_tel).performClick();
        // Nothing is started when contact is not allowed; a toast explains instead.
        assertNull(shadowOf(lista).getNextStartedActivity());
        assertEquals(lista.getString(R.string.listado_productos_contacto_nopermitido), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeLimitStopsThe26thProductEvenWhileSearching()
    {
        // Twenty-five products, so adding one more reaches the free limit.
        for (int i = 0; i < 25; i++) db.agregarProducto("CAT00001", "P" + i, "", 1, 10, 0);
        Lista_Productos lista = openMine("");
        lista.findViewById(R.id.lista_productos_searchbar_buscar).performClick();
        ((EditText) lista.findViewById(R.id.lista_productos_searchbar_input)).setText("P3");
        lista.findViewById(R.id.agregar_producto).performClick();
        TestSupport.idle();
        // The dialog's title asks for a premium account instead of opening the new-product form.
        assertEquals(lista.getString(R.string.account_level_need_premium), shadowOf(TestSupport.lastDialog()).getTitle().toString());
        TestSupport.confirm();
        TestSupport.idle();
        // Confirming that dialog adds nothing: still 25 products.
        assertEquals(25, db.getNumProductos());
    }
}
