/*
 * Tests the product list of one catalogue under Robolectric. Each test seeds SQLite through
 * DBManager, opens the newest catalogue from Mis catálogos with TestSupport.openCatalogo, and then
 * works the rows, the selection tools bar and the product dialogs. Afterwards it checks both what
 * is drawn and what SQLite keeps. Pictures are real image files under the catalogue's DownPics
 * folder, and pickers are answered through the activity shadow. Work that ends off the main thread
 * is awaited with TestSupport.waitFor. Newer products list first, which most position checks rely
 * on.
 */
package com.dalreren.software.catalogo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The products of an own catalogue, opened from Mis catálogos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductosTest
{
    /**
     * Catalogue code for the tests that look at picture files, since downPics below always
     * resolves inside this code's folder.
     */
    static final String CODE = "FERR0001";
    /**
     * Built on the Robolectric application, so seeding and checks go to the database the
     * activities read; the fixed ids 1 to 3 used below assume it starts empty in each test.
     */
    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication());

    @Test
    public void showsHeaderAndProducts()
    {
        // With no products, the screen shows its empty message and add-product hint, and the
        // header and design band take the look of category 2.
        db.agregarCatalogo("COMIDA01", "Antojitos", 2, 1, "Tacos", 1);
        Lista_Productos vacia = TestSupport.openCatalogo();
        assertEquals(View.VISIBLE, vacia.findViewById(R.id.mensaje_vacio).getVisibility());
        assertEquals(View.VISIBLE, vacia.findViewById(R.id.agregar_producto_ayuda).getVisibility());
        // Row 2 samples just below the header's top edge and row 32 samples inside the design
        // band, both at the view's horizontal middle.
        assertEquals(0xFFA66F00, pixel(vacia, R.id.catalogo_lista_informacion_catalogo, 2)); // Comida's look
        assertEquals(0xFFFFCDA6, pixel(vacia, R.id.catalogo_lista_productos_design, 32));

        // Added after COMIDA01, so openCatalogo, which taps the first row of Mis catálogos, now
        // opens this one; its style colour and cover should replace the category look.
        db.agregarCatalogo(CODE, "Ferretería", 26, 1, "Herramientas", 1);
        db.agregarCatStyle(CODE, 0xFF2E7D32, "portada.png");
        // The cover file must exist under DownPics with the name the style row holds, or the band
        // cannot show the fill colour checked below at row 32.
        TestSupport.picture(downPics("portada.png"), 64, 64, 0xFFC2185B);
        db.agregarProducto(CODE, "Martillo", "de acero", 0, 150.0, 0);
        db.agregarProducto(CODE, "Clavos", "caja", 1, 20.0, 10);
        // The author field is expected to show the nombre stored for the signed-in uid; merge
        // leaves the document's other fields alone.
        FirebaseFirestore.getInstance().collection("Miembros").document(FirebaseAuth.getInstance().getUid())
                .set(Collections.singletonMap("nombre", "Ana Pérez"), SetOptions.merge());

        Lista_Productos lista = TestSupport.openCatalogo();
        assertEquals("Ferretería", text(lista, R.id.lista_productos_searchbar_title));
        assertEquals(CODE, text(lista, R.id.catalogo_info_codigo));
        assertEquals("Herramientas", text(lista, R.id.catalogo_info_descripcion));
        assertEquals("Ana Pérez", text(lista, R.id.catalogo_info_autor));
        assertEquals(0xFF2E7D32, pixel(lista, R.id.catalogo_lista_informacion_catalogo, 2));
        assertEquals(0xFFC2185B, pixel(lista, R.id.catalogo_lista_productos_design, 32));
        assertEquals(View.GONE, lista.findViewById(R.id.mensaje_vacio).getVisibility());
        assertEquals("Clavos", rowText(lista, 0, R.id.producto_micatalogo_nombre));
        // Clavos costs 20.0 with discount 10, and the row shows 20.0 * (1 - 10/100) = 18.0; it is
        // row 0 because it was added after Martillo.
        assertEquals("18.0", rowText(lista, 0, R.id.producto_micatalogo_precio));
        assertEquals("Martillo", rowText(lista, 1, R.id.producto_micatalogo_nombre));

        db.agregarCatalogo("UTILES01", "Librería Útil", 4, 1, "", 1); // shares its header look with the first one's tinted default
        // openCatalogo starts the app again, and UTILES01, now the newest catalogue, is the one
        // opened.
        assertEquals(0xFF0277BD, pixel(TestSupport.openCatalogo(), R.id.catalogo_lista_informacion_catalogo, 2));
    }

    @Test
    public void addsProductWithGalleryAndCameraPictures() throws Exception
    {
        db.agregarCatalogo(CODE, "Ferretería", 13, 1, "", 1);
        db.agregarProducto(CODE, "Martillo", "", 0, 150.0, 0);
        Lista_Productos lista = TestSupport.openCatalogo();
        // Name and price stay empty, so the product is stored with the default title and price
        // 0.0; only the description, discount 15 and stock position 2 are filled.
        lista.findViewById(R.id.agregar_producto).performClick();
        TestSupport.idle();
        Dialog dialogo = TestSupport.lastDialog();
        ((EditText) dialogo.findViewById(R.id.Dialogo_nuevoproducto_descripcion)).setText("inalámbrico");
        ((CheckBox) dialogo.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox)).setChecked(true);
        ((EditText) dialogo.findViewById(R.id.Dialogo_nuevoproducto_descuento)).setText("15");
        ((Spinner) dialogo.findViewById(R.id.Dialogo_nuevoproducto_existencias_lista)).setSelection(2);

        // The pictures button starts a picker for a result; the answer carries two URIs in
        // ClipData, the way a multi-select gallery returns them.
        dialogo.findViewById(R.id.Dialogo_nuevoproducto_fotos).performClick();
        ClipData fotos = ClipData.newRawUri("", galleryPicture("a.png", 2000, 1000));
        fotos.addItem(new ClipData.Item(galleryPicture("b.png", 300, 600)));
        Intent galeria = new Intent();
        galeria.setClipData(fotos);
        answer(lista, galeria);

        // Registers a camera activity so that an ACTION_IMAGE_CAPTURE intent resolves in
        // Robolectric's package manager.
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "com.example.camara";
        camara.activityInfo.name = "com.example.camara.Camara";
        shadowOf(lista.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
        dialogo.findViewById(R.id.Dialogo_nuevoproducto_foto_camera).performClick();
        // The capture request names its output URI in EXTRA_OUTPUT; the test writes a 640x480 JPEG
        // there, as a camera would, and replies RESULT_OK with no data.
        ShadowActivity.IntentForResult captura = shadowOf(lista).getNextStartedActivityForResult();
        try (OutputStream out = lista.getContentResolver().openOutputStream(captura.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))
        {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(lista).receiveResult(captura.intent, Activity.RESULT_OK, null);
        TestSupport.confirm();

        Producto nuevo = adapter(lista).getProductoAt(0);
        // Pictures are stored off the main thread, so the test waits for all three picture rows:
        // two from the gallery and one from the camera.
        TestSupport.waitFor(() -> db.getAllImagesFrom(nuevo.getProductID()).getCount() == 3);
        assertEquals("Producto sin título|inalámbrico|2|0.0|15.0", stored(db, nuevo.getProductID()));
        assertEquals("Producto sin título", rowText(lista, 0, R.id.producto_micatalogo_nombre));
        assertEquals(2, adapter(lista).getItemCount());
        assertEquals(db.getFrontImage(nuevo.getProductID()), nuevo.getFrontIcon());
        // The front picture is a.png, the first gallery pick: its 2000x1000 comes out 1280 wide,
        // and the 2:1 ratio gives a height of 640.
        assertEquals("1280x640", size(downPics(nuevo.getFrontIcon())));
        assertEquals(3, downPics("").list().length);
    }

    @Test
    public void editsOneProductWithItsPictures() throws Exception
    {
        db.agregarCatalogo(CODE, "Ferretería", 13, 1, "", 1);
        // The returned row id, cast to int, is Martillo's product id for the picture rows and for
        // the stored() check.
        int id = (int) db.agregarProducto(CODE, "Martillo", "de acero", 0, 150.0, 0);
        db.agregarProducto(CODE, "Clavos", "caja", 1, 20.0, 0);
        for (String foto : new String[]{"p1.jpg", "p2.jpg"})
        {
            TestSupport.picture(downPics(foto), 100, 100, 0xFF1565C0);
            db.agregarFotosProducto(id, foto);
        }
        Lista_Productos lista = TestSupport.openCatalogo();
        // Martillo is row 1 under the newer Clavos; with only Martillo selected, the edit tool
        // opens the one-product dialog filled from the database.
        longPress(lista, 1);
        lista.findViewById(R.id.lista_productos_tools_edit).performClick();
        TestSupport.idle();
        Dialog dialogo = TestSupport.lastDialog();
        assertEquals("Martillo", ((EditText) dialogo.findViewById(R.id.Dialogo_nuevoproducto_nombre)).getText().toString());
        assertEquals("150.0", ((EditText) dialogo.findViewById(R.id.Dialogo_nuevoproducto_precio)).getText().toString());
        // Each picture slot keeps its file's URI as a tag; slot 2 holds p2.jpg, the second picture
        // added.
        assertEquals("p2.jpg", ((Uri) dialogo.findViewById(R.id.dialogo_nuevo_producto_imagen2).getTag(R.integer.Catalogo_TAG_PicRef)).getLastPathSegment());

        ((EditText) dialogo.findViewById(R.id.Dialogo_nuevoproducto_nombre)).setText("Mazo");
        ((EditText) dialogo.findViewById(R.id.Dialogo_nuevoproducto_precio)).setText("180");
        ((Spinner) dialogo.findViewById(R.id.Dialogo_nuevoproducto_existencias_lista)).setSelection(3);
        // Removing slot 1 (p1.jpg) asks for confirmation in a dialog of its own, which confirm()
        // answers.
        dialogo.findViewById(R.id.dialogo_nuevo_producto_imagen1_quitar).performClick();
        TestSupport.idle();
        TestSupport.confirm();
        dialogo.findViewById(R.id.Dialogo_nuevoproducto_fotos).performClick();
        // A single gallery pick arrives as the intent's data rather than as ClipData.
        answer(lista, new Intent().setData(galleryPicture("g.png", 50, 80)));
        ((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save above used the edit dialog's own button, because lastDialog() now returns the
        // removal confirmation.
        TestSupport.idle();

        // Done when p2.jpg and g.png are the two picture rows and the only two files left, with
        // p1.jpg deleted from disk.
        TestSupport.waitFor(() -> db.getAllImagesFrom(id).getCount() == 2 && downPics("").list().length == 2);
        assertEquals("Mazo|de acero|3|180.0|0.0", stored(db, id));
        assertFalse(downPics("p1.jpg").exists());
        // With p1.jpg gone, p2.jpg becomes the front picture, both in the database and in the
        // adapter's product.
        assertEquals("p2.jpg", db.getFrontImage(id));
        assertEquals("Mazo", rowText(lista, 1, R.id.producto_micatalogo_nombre));
        assertEquals("180.0", rowText(lista, 1, R.id.producto_micatalogo_precio));
        assertEquals("p2.jpg", adapter(lista).getProductoAt(1).getFrontIcon());

        lista.findViewById(R.id.agregar_producto).performClick(); // the next new product leaves the edited one alone
        TestSupport.idle();
        ((EditText) TestSupport.lastDialog().findViewById(R.id.Dialogo_nuevoproducto_nombre)).setText("Cinta");
        TestSupport.lastDialog().findViewById(R.id.Dialogo_nuevoproducto_fotos).performClick();
        answer(lista, new Intent().setData(galleryPicture("c.png", 50, 80)));
        TestSupport.confirm();
        // Cinta has a name but no price; it lists first, which pushes the edited Mazo from row 1
        // to row 2 with its data intact.
        assertEquals("Cinta", rowText(lista, 0, R.id.producto_micatalogo_nombre));
        assertEquals("Mazo", adapter(lista).getProductoAt(2).getNombre());
    }

    @Test
    public void editsDiscountAndStockOfSeveral()
    {
        Lista_Productos lista = openWithThreeProducts();
        // Sierra (row 0) and Martillo (row 2) end up selected; Clavos stays out and must be left
        // untouched.
        longPress(lista, 0);
        row(lista, 2).performClick();
        // After both edits, both selected products hold stock 2 (Sierra started at 1, Martillo at
        // 0), and the second edit's discount replaces the 25 from the first.
        multipleEdit(lista, 3, "25");
        multipleEdit(lista, 0, "5,5"); // a comma decimal
        assertEquals("Sierra||2|80.0|5.5", stored(db, 3));
        assertEquals("Clavos|caja|0|20.0|0.0", stored(db, 2));
        assertEquals("Martillo|de acero|2|150.0|5.5", stored(db, 1));
        for (int pos : new int[]{0, 2})
        {
            // Rows show the discount as a negative percentage and stock 2 as Agotado, while
            // Clavos, with stock 0, shows Disponible.
            assertEquals("-5.5 %", rowText(lista, pos, R.id.producto_micatalogo_icono_descuento));
            assertEquals("Agotado", rowText(lista, pos, R.id.producto_micatalogo_existencia));
        }
        assertEquals("Disponible", rowText(lista, 1, R.id.producto_micatalogo_existencia));
    }

    @Test
    public void deletesSelectedProductsWithTheirPictures()
    {
        Lista_Productos lista = openWithThreeProducts();
        // Deletes Sierra and Martillo; Martillo's picture row and p1.jpg go with them, and the
        // tools bar hides as the selection ends.
        longPress(lista, 0);
        row(lista, 2).performClick();
        lista.findViewById(R.id.lista_productos_tools_delete).performClick();
        TestSupport.idle();
        TestSupport.confirm();
        assertEquals(1, db.getNumProductos());
        assertEquals(0, db.getNumPictures());
        assertFalse(downPics("p1.jpg").exists());
        assertEquals(1, adapter(lista).getItemCount());
        assertEquals(View.GONE, lista.findViewById(R.id.lista_productos_tools).getVisibility());

        // Deleting the last product brings back the empty message.
        longPress(lista, 0);
        lista.findViewById(R.id.lista_productos_tools_delete).performClick();
        TestSupport.idle();
        TestSupport.confirm();
        assertEquals(0, db.getNumProductos());
        assertEquals(0, adapter(lista).getItemCount());
        assertEquals(View.VISIBLE, lista.findViewById(R.id.mensaje_vacio).getVisibility());
    }

    @Test
    public void longPressSelectsAndBackClears()
    {
        Lista_Productos lista = openWithThreeProducts();
        View tools = lista.findViewById(R.id.lista_productos_tools);
        // A long press starts selection mode with that row, and the counter uses the singular for
        // one product.
        longPress(lista, 1);
        assertEquals(View.VISIBLE, tools.getVisibility());
        assertEquals("Seleccionaste 1 producto", text(lista, R.id.lista_productos_selected_items));
        // While selecting, a tap toggles a row: two taps add rows 0 and 2, and a third tap on row
        // 1 removes it again.
        row(lista, 0).performClick();
        row(lista, 2).performClick();
        assertEquals("Seleccionaste 3 productos", text(lista, R.id.lista_productos_selected_items));
        row(lista, 1).performClick();
        assertEquals("Seleccionaste 2 productos", text(lista, R.id.lista_productos_selected_items));
        assertFalse(adapter(lista).getProductoAt(1).isSelected());

        // Back with a selection open clears it and hides the tools bar instead of finishing the
        // activity.
        lista.onBackPressed();
        TestSupport.idle();
        assertEquals(View.GONE, tools.getVisibility());
        assertFalse(lista.isFinishing());
        for (int pos = 0; pos < 3; pos++) assertFalse(adapter(lista).getProductoAt(pos).isSelected());
        // A bare long press, with no release tap after it, starts a new selection that counts only
        // that row.
        row(lista, 0).performLongClick();
        assertEquals("Seleccionaste 1 producto", text(lista, R.id.lista_productos_selected_items));
    }

    // Rows from the top: Sierra (id 3), Clavos (2), Martillo (1, with picture p1.jpg).
    private Lista_Productos openWithThreeProducts()
    {
        // Sierra gets stock 1 and discount 10, so the several-product edit has values of its own
        // to overwrite.
        db.agregarCatalogo(CODE, "Ferretería", 13, 1, "", 1);
        int id = (int) db.agregarProducto(CODE, "Martillo", "de acero", 0, 150.0, 0);
        db.agregarProducto(CODE, "Clavos", "caja", 0, 20.0, 0);
        db.agregarProducto(CODE, "Sierra", "", 1, 80.0, 10);
        TestSupport.picture(downPics("p1.jpg"), 100, 100, 0xFF1565C0);
        db.agregarFotosProducto(id, "p1.jpg");
        return TestSupport.openCatalogo();
    }

    /**
     * Needs at least two selected rows, for which the edit tool opens the several-product dialog;
     * with one row it opens the one-product dialog instead.
     */
    private static void multipleEdit(Activity lista, int existencias, String descuento)
    {
        lista.findViewById(R.id.lista_productos_tools_edit).performClick();
        TestSupport.idle();
        Dialog dialogo = TestSupport.lastDialog();
        ((Spinner) dialogo.findViewById(R.id.dialogo_modificar_existencias_lista)).setSelection(existencias);
        ((CheckBox) dialogo.findViewById(R.id.dialogo_modificar_descuento_checkbox)).setChecked(true);
        ((EditText) dialogo.findViewById(R.id.dialogo_modificar_descuento)).setText(descuento);
        TestSupport.confirm();
    }

    /** The release of a long press also taps the row; the list ignores that first tap. */
    private static void longPress(Activity lista, int pos)
    {
        View fila = row(lista, pos);
        fila.performLongClick();
        fila.performClick();
        TestSupport.idle();
    }

    private static View row(Activity lista, int pos)
    {
        RecyclerView rows = lista.findViewById(R.id.Contenedor_Listado_Productos);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list scrolls to it and idles first.
        rows.scrollToPosition(pos);
        TestSupport.idle();
        return rows.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String rowText(Activity lista, int pos, int id)
    {
        return ((TextView) row(lista, pos).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ProductosAdapter adapter(Activity lista)
    {
        return (ProductosAdapter) ((RecyclerView) lista.findViewById(R.id.Contenedor_Listado_Productos)).getAdapter();
    }

    /**
     * Renders the laid-out view into a bitmap of its own size and samples the middle column at
     * height y; a view with zero width or height makes createBitmap throw.
     */
    private static int pixel(Activity activity, int id, int y)
    {
        View view = activity.findViewById(id);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, y);
    }

    /** Answers the picker the app started last with RESULT_OK and this data. */
    private static void answer(Activity lista, Intent data)
    {
        // Takes the intent from the shadow's record of activities started for a result and
        // delivers RESULT_OK with this data under that intent's request code.
        shadowOf(lista).receiveResult(shadowOf(lista).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        TestSupport.idle();
    }

    private static Uri galleryPicture(String name, int width, int height)
    {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        TestSupport.picture(file, width, height, 0xFF6A1B9A);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.dalreren.software.catalogo.androidd.fileprovider", file);
    }

    static File downPics(String name)
    {
        return TestSupport.downPics(CODE, name);
    }

    static String size(File file)
    {
        // inJustDecodeBounds reads only the image header, so no bitmap is allocated; a file that
        // cannot be decoded reports -1x-1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    /** The product's name|description|stock|price|discount as SQLite keeps them. */
    static String stored(DBManager db, int id)
    {
        // Binds the id as a query argument; assertTrue fails the test when the product does not
        // exist, and the cursor is closed on return.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT Product_Name, Product_Description, Product_Stock, Product_Price, Product_Discount FROM Productos WHERE Product_ID = ?", new String[]{"" + id}))
        {
            assertTrue(c.moveToFirst());
            return c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getDouble(3) + "|" + c.getDouble(4);
        }
    }
}
