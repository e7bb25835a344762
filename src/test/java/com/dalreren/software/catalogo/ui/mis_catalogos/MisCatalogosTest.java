/*
 * Tests the Mis catálogos screen inside MainActivity. Each test seeds catalogues, styles, products
 * and picture files through DBManager and the external storage folder, then starts the app afresh
 * with TestSupport.startApp. It works the add button, row taps, row menus and the create or edit
 * dialog, then checks the drawn rows and the database. Row colours are checked by drawing the
 * background and sampling one pixel, and pictures by their bitmap or drawable state. Newer
 * catalogues list first, and one added with 0 as its last argument is left out.
 */
package com.dalreren.software.catalogo.ui.mis_catalogos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalreren.software.catalogo.Categorias;
import com.dalreren.software.catalogo.DBManager;
import com.dalreren.software.catalogo.Lista_Productos;
import com.dalreren.software.catalogo.MainActivity;
import com.dalreren.software.catalogo.R;
import com.dalreren.software.catalogo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mis catálogos screen: list, create, edit, delete, open and the free limit. Native graphics: the rows and dialogs show picked pictures and colours. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MisCatalogosTest
{
    /**
     * Shares the application with the activities, so rows inserted here appear once startApp
     * builds MainActivity.
     */
    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication());

    @Test
    public void listsOwnCataloguesWithTheirLookOrTheEmptyMessage() throws Exception
    {
        // On an empty database, the list has no rows and shows its empty message.
        MainActivity empty = TestSupport.startApp();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.mensaje_vacio).getVisibility());
        assertEquals(0, rows(empty).getChildCount());

        // EXTERNO1, added with 0 as its last argument, is left out, giving three rows newest
        // first: BBBB0002, AAAA0001, CCCC0003.
        db.agregarCatalogo("CCCC0003", "Ropa fina", 18, 0, "d", 1);
        db.agregarCatalogo("AAAA0001", "Comida rica", 2, 1, "d", 1);
        db.agregarCatalogo("EXTERNO1", "Ajeno", 2, 1, "d", 0);
        db.agregarCatalogo("BBBB0002", "Mi tienda", 26, 0, "d", 1);
        // A style row plus its cover file under DownPics make row 0 show Personalizado, the style
        // colour and the 40x30 cover instead of a category icon.
        db.agregarCatStyle("BBBB0002", 0xFF123456, "style_front_picture.png");
        TestSupport.picture(new File(carpeta("BBBB0002") + "/DownPics/style_front_picture.png"), 40, 30, 0xFF9E9E9E);

        MainActivity activity = TestSupport.startApp();
        assertEquals(View.GONE, activity.findViewById(R.id.mensaje_vacio).getVisibility());
        assertEquals(3, rows(activity).getChildCount());
        assertRow(row(activity, 0), "Mi tienda", "Código: BBBB0002 | Tú", "Personalizado", 0xFF123456);
        assertEquals(40, ((BitmapDrawable) image(row(activity, 0))).getBitmap().getWidth());
        assertRow(row(activity, 1), "Comida rica", "Código: AAAA0001 | Tú", "Comida", 0xFFA66F00);
        // Sharing the constant state shows that row 1's image is category 2's own icon drawable.
        assertSame(Categorias.getDrawableIcon(activity, 2).getConstantState(), image(row(activity, 1)).getConstantState());
        // Drawn after the own-coloured row: keeps its category's purple.
        assertRow(row(activity, 2), "Ropa fina", "Código: CCCC0003 | Tú", "Ropa", 0xFF6A1B9A);
    }

    @Test
    public void createsACatalogueWithDefaultsAndOwnStyle() throws Exception
    {
        // An older catalogue, so the new one takes row 0 and Hogar moves to row 1.
        db.agregarCatalogo("HHHH0001", "Hogar", 8, 0, "d", 1);
        MainActivity activity = TestSupport.startApp();
        activity.findViewById(R.id.MisCatalogos_Agregar_Catalogo).performClick();
        TestSupport.idle();
        Dialog dialog = TestSupport.lastDialog();
        // The personalised section stays hidden until the category spinner is set to 26.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogo_nuevo_catalogo_personalized).getVisibility());
        select(dialog, R.id.Dialogo_nuevo_categoria_lista, 26);
        select(dialog, R.id.Dialogo_nuevo_moneda_lista, 3);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogo_nuevo_catalogo_personalized).getVisibility());
        // Colour 0 of the picker grid is stored as 0xFFF44336, which is checked in the row and in
        // the style row below.
        pickColour(dialog, 0);
        // The image picker starts an activity for a result; the test answers with a file URI
        // pointing to a 40x30 picture.
        dialog.findViewById(R.id.dialogo_nuevo_catalogo_image_picker).performClick();
        TestSupport.idle();
        ShadowActivity shadow = shadowOf(activity);
        File gallery = TestSupport.picture(new File(Environment.getExternalStorageDirectory(), "galeria.png"), 40, 30, 0xFF9E9E9E);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
        // Name and description were left empty, so the catalogue is saved as Sin título and Sin
        // descripción.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Sin título", name(row(activity, 0)));
        assertEquals(0xFFF44336, colour(row(activity, 0).getBackground()));
        Cursor stored = db.getMyCatalogs();
        // The new catalogue is the last row of getMyCatalogs, and its generated code is read from
        // there.
        assertTrue(stored.moveToLast());
        String code = stored.getString(stored.getColumnIndex("Catalogo_Code"));
        assertEquals("Sin descripción", stored.getString(stored.getColumnIndex("Catalogo_Description")));
        assertEquals(26, stored.getInt(stored.getColumnIndex("Catalogo_Category")));
        assertEquals(3, stored.getInt(stored.getColumnIndex("Catalogo_Currency")));
        Cursor style = db.getCatStyle(code);
        assertTrue(style.moveToFirst());
        assertEquals(0xFFF44336, style.getInt(style.getColumnIndex("Catalogo_Style_Color")));
        // The cover is saved under a fixed file name, whatever the picked file was called, and
        // copied off the main thread, hence the wait for the file.
        assertEquals("style_front_picture.png", style.getString(style.getColumnIndex("Catalogo_Style_ImgPath")));
        File cover = new File(carpeta(code) + "/DownPics/style_front_picture.png");
        TestSupport.waitFor(cover::exists);

        // A fresh start reads everything back from the database.
        MainActivity again = TestSupport.startApp();
        assertEquals("Sin título", name(row(again, 0)));
        // The chosen colour stays with its catalogue.
        assertRow(row(again, 1), "Hogar", "Código: HHHH0001 | Tú", "Hogar", 0xFF0277BD);
    }

    @Test
    public void editsFromTheRowMenuIntoAndOutOfThePersonalisedCategory() throws Exception
    {
        // The style names a picture file that does not exist.
        db.agregarCatalogo("AAAA0001", "Comida rica", 2, 1, "antes", 1);
        db.agregarCatalogo("BBBB0002", "Mi tienda", 26, 0, "d", 1);
        db.agregarCatStyle("BBBB0002", 0xFF123456, "no_file.jpg");
        MainActivity activity = TestSupport.startApp();

        // Row 1 is AAAA0001; its dialog comes filled from the database, with spinner positions
        // equal to the stored category and currency.
        Dialog dialog = menu(activity, 1, R.id.menu_catalogo_editar);
        assertEquals("Comida rica", ((EditText) dialog.findViewById(R.id.Dialogo_nombre)).getText().toString());
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.Dialogo_nuevo_categoria_lista)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.Dialogo_nuevo_moneda_lista)).getSelectedItemPosition());
        assertEquals("antes", ((EditText) dialog.findViewById(R.id.Dialogo_descripcion)).getText().toString());
        ((EditText) dialog.findViewById(R.id.Dialogo_nombre)).setText("Dulces finos");
        ((EditText) dialog.findViewById(R.id.Dialogo_descripcion)).setText("después");
        select(dialog, R.id.Dialogo_nuevo_moneda_lista, 4);
        select(dialog, R.id.Dialogo_nuevo_categoria_lista, 26);
        // Colour 7 is 0xFF4CAF50, and moving to category 26 gives AAAA0001 a style row with that
        // colour.
        pickColour(dialog, 7);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertRow(row(activity, 1), "Dulces finos", "Código: AAAA0001 | Tú", "Personalizado", 0xFF4CAF50);
        assertCatalogue("AAAA0001", "Dulces finos", 26, 4, "después");
        assertStyleColour("AAAA0001", 0xFF4CAF50);

        // Renaming keeps the own colour.
        dialog = menu(activity, 0, R.id.menu_catalogo_editar);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogo_nuevo_catalogo_personalized).getVisibility());
        ((EditText) dialog.findViewById(R.id.Dialogo_nombre)).setText("Mi tiendita");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertRow(row(activity, 0), "Mi tiendita", "Código: BBBB0002 | Tú", "Personalizado", 0xFF123456);
        assertStyleColour("BBBB0002", 0xFF123456);

        // Leaving category 26 deletes the style row, and the row takes category 5's name and
        // colour.
        dialog = menu(activity, 0, R.id.menu_catalogo_editar);
        select(dialog, R.id.Dialogo_nuevo_categoria_lista, 5);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertRow(row(activity, 0), "Mi tiendita", "Código: BBBB0002 | Tú", "Libros", 0xFF00796B);
        assertCatalogue("BBBB0002", "Mi tiendita", 5, 0, "d");
        assertFalse(db.getCatStyle("BBBB0002").moveToFirst());

        // Renaming a plain catalogue keeps its category's colour.
        dialog = menu(activity, 0, R.id.menu_catalogo_editar);
        ((EditText) dialog.findViewById(R.id.Dialogo_nombre)).setText("Mi tienda");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertRow(row(activity, 0), "Mi tienda", "Código: BBBB0002 | Tú", "Libros", 0xFF00796B);

        // A plain catalogue edited into a personalised one gets the default tone.
        dialog = menu(activity, 0, R.id.menu_catalogo_editar);
        select(dialog, R.id.Dialogo_nuevo_categoria_lista, 26);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertStyleColour("BBBB0002", 0xFF229FD0);

        // So does a new personalised one, after an edit dialog showed another colour.
        menu(activity, 1, R.id.menu_catalogo_editar).cancel();
        activity.findViewById(R.id.MisCatalogos_Agregar_Catalogo).performClick();
        TestSupport.idle();
        dialog = TestSupport.lastDialog();
        select(dialog, R.id.Dialogo_nuevo_categoria_lista, 26);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Cursor stored = db.getMyCatalogs();
        assertTrue(stored.moveToLast());
        assertStyleColour(stored.getString(stored.getColumnIndex("Catalogo_Code")), 0xFF229FD0);

        // Personalised without a picture, each shows its category's picture when loaded again.
        MainActivity again = TestSupport.startApp();
        // Rows 0 to 2 are the new catalogue, BBBB0002 and AAAA0001, all in category 26 now.
        for (int i = 0; i < 3; i++)
            assertSame(Categorias.getDrawableIcon(again, 26).getConstantState(), image(row(again, i)).getConstantState());
    }

    @Test
    public void deletesACatalogueWithItsProductsPicturesAndStyle() throws Exception
    {
        // BBBB0002 is row 0 and carries everything a delete must remove: a style row, a product,
        // its picture row and the picture file.
        db.agregarCatalogo("AAAA0001", "Uno", 2, 1, "d", 1);
        db.agregarCatalogo("BBBB0002", "Dos", 26, 0, "d", 1);
        db.agregarCatStyle("BBBB0002", 0xFF123456, "style_front_picture.png");
        int producto = (int) db.agregarProducto("BBBB0002", "Pan", "d", 0, 10, 0);
        db.agregarFotosProducto(producto, "pan.jpg");
        File foto = TestSupport.picture(new File(carpeta("BBBB0002") + "/DownPics/pan.jpg"), 40, 30, 0xFF9E9E9E);
        MainActivity activity = TestSupport.startApp();

        // The delete item asks for confirmation, and confirm() presses its positive button.
        menu(activity, 0, R.id.menu_catalogo_eliminar);
        TestSupport.confirm();
        assertEquals(1, rows(activity).getChildCount());
        assertEquals("Uno", name(row(activity, 0)));
        // The catalogue, product, picture and style rows and the file all go, while AAAA0001 stays
        // and the empty message stays hidden.
        assertFalse(db.getCatalogByUID("BBBB0002").moveToFirst());
        assertEquals(0, db.getNumProductos());
        assertEquals(0, db.getNumPictures());
        assertFalse(db.getCatStyle("BBBB0002").moveToFirst());
        assertFalse(foto.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.mensaje_vacio).getVisibility());

        // Removing the last catalogue brings back the empty message.
        menu(activity, 0, R.id.menu_catalogo_eliminar);
        TestSupport.confirm();
        assertEquals(0, rows(activity).getChildCount());
        assertEquals(0, db.getNumCatalogos());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mensaje_vacio).getVisibility());
    }

    @Test
    public void opensTheCatalogueFromARowTapOrTheMenu()
    {
        db.agregarCatalogo("AAAA0001", "Uno", 2, 3, "La descripción", 1);
        MainActivity activity = TestSupport.startApp();

        // The row tap and the menu's open item each start Lista_Productos; each intent is read
        // before the next start, and both must carry the same extras.
        row(activity, 0).performClick();
        TestSupport.idle();
        Intent tapped = shadowOf(activity).getNextStartedActivity();
        menu(activity, 0, R.id.menu_catalogo_abrir);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        for (Intent intent : new Intent[]{tapped, opened})
        {
            assertEquals(Lista_Productos.class.getName(), intent.getComponent().getClassName());
            assertEquals("AAAA0001", intent.getStringExtra("uniqueID"));
            assertEquals("Uno", intent.getStringExtra("Nombre"));
            assertEquals(2, intent.getIntExtra("Categoria", -1));
            assertEquals(3, intent.getIntExtra("Moneda", -1));
            assertEquals("La descripción", intent.getStringExtra("Descripcion"));
        }
    }

    @Test
    public void aFourthCatalogueWithoutPremiumAsksForPremiumAndBuysNothing()
    {
        // Three own catalogues without premium make the add button show the premium dialog instead
        // of the new-catalogue dialog.
        for (String code : new String[]{"AAAA0001", "AAAA0002", "AAAA0003"}) db.agregarCatalogo(code, code, 2, 1, "d", 1);
        MainActivity activity = TestSupport.startApp();

        activity.findViewById(R.id.MisCatalogos_Agregar_Catalogo).performClick();
        TestSupport.idle();
        Dialog premium = TestSupport.lastDialog();
        assertEquals(activity.getString(R.string.account_level_need_premium_catalogo_message), ((TextView) premium.findViewById(android.R.id.message)).getText().toString());
        // Accepting it starts nothing here: billing is not ready, no activity starts, the premium
        // dialog is still the latest one and no catalogue is added.
        TestSupport.confirm();

        assertFalse(activity.isBillingReady());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSame(premium, TestSupport.lastDialog());
        assertEquals(3, rows(activity).getChildCount());
        assertEquals(3, db.getNumCatalogos());
    }

    private static RecyclerView rows(MainActivity activity)
    {
        return activity.findViewById(R.id.MisCatalogos_Contenedor);
    }

    /**
     * Uses the child index, not the adapter position; the two match because these tests never
     * scroll the list.
     */
    private static View row(MainActivity activity, int position)
    {
        return rows(activity).getChildAt(position);
    }

    private static String name(View row)
    {
        return ((TextView) row.findViewById(R.id.catalogo_micatalogo_nombre)).getText().toString();
    }

    private static Drawable image(View row)
    {
        return ((ImageView) row.findViewById(R.id.catalogo_micatalogo_design)).getDrawable();
    }

    /**
     * The background colour is sampled at the middle of the drawable drawn at 40x40.
     */
    private static void assertRow(View row, String name, String info, String category, int colour)
    {
        assertEquals(name, name(row));
        assertEquals(info, ((TextView) row.findViewById(R.id.catalogo_micatalogo_info)).getText().toString());
        assertEquals(category, ((TextView) row.findViewById(R.id.catalogo_micatalogo_categoria)).getText().toString());
        assertEquals(colour, colour(row.getBackground()));
    }

    /**
     * Reads the catalogue row by code and fails when none exists.
     */
    private void assertCatalogue(String code, String name, int category, int currency, String description)
    {
        Cursor c = db.getCatalogByUID(code);
        assertTrue(c.moveToFirst());
        assertEquals(name, c.getString(c.getColumnIndex("Catalogo_Name")));
        assertEquals(category, c.getInt(c.getColumnIndex("Catalogo_Category")));
        assertEquals(currency, c.getInt(c.getColumnIndex("Catalogo_Currency")));
        assertEquals(description, c.getString(c.getColumnIndex("Catalogo_Description")));
    }

    private void assertStyleColour(String code, int colour)
    {
        // Fails when the catalogue has no style row.
        Cursor style = db.getCatStyle(code);
        assertTrue(style.moveToFirst());
        assertEquals(colour, style.getInt(style.getColumnIndex("Catalogo_Style_Color")));
    }

    /** The colour a drawable paints in its middle. */
    private static int colour(Drawable drawable)
    {
        // Fixing the bounds at 40x40 before drawing makes the sample independent of the row's
        // size; the pixel at 20,20 is the centre.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 40, 40);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(20, 20);
    }

    /** Opens a row's menu (its edit button) and picks an item; returns the dialog it shows. */
    private static Dialog menu(MainActivity activity, int position, int item)
    {
        // The popup is found through Robolectric's record of the latest one, and the item goes
        // straight to the fragment's onMenuItemClick. For items that show no dialog, the return
        // value is whatever dialog was shown last.
        row(activity, position).findViewById(R.id.catalogo_micatalogo_editar).performClick();
        TestSupport.idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        ((MisCatalogosFragment) TestSupport.screen(activity)).onMenuItemClick(popup.getMenu().findItem(item));
        TestSupport.idle();
        return TestSupport.lastDialog();
    }

    private static void select(Dialog dialog, int spinner, int position)
    {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // The spinner reports a new selection through a posted message, so idling lets the dialog
        // react, for example by showing the personalised section.
        TestSupport.idle();
    }

    /**
     * The cast expects a framework android.app.AlertDialog, not the androidx kind that
     * TestSupport.press also handles; idling runs the button's work.
     */
    private static void press(Dialog dialog, int which)
    {
        ((AlertDialog) dialog).getButton(which).performClick();
        TestSupport.idle();
    }

    /** Opens the dialog's colour picker and taps its colour number {@code index}. */
    private static void pickColour(Dialog dialog, int index)
    {
        // The colour picker is a dialog of its own, whose grid children are the colour choices in
        // order; index picks one.
        dialog.findViewById(R.id.dialogo_nuevo_catalogo_color_picker).performClick();
        TestSupport.idle();
        grid(TestSupport.lastDialog().getWindow().getDecorView()).getChildAt(index).performClick();
        TestSupport.idle();
    }

    private static GridLayout grid(View view)
    {
        // Depth-first search for the first GridLayout in the tree, returning null when there is
        // none.
        if (view instanceof GridLayout) return (GridLayout) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            GridLayout grid = grid(((ViewGroup) view).getChildAt(i));
            if (grid != null) return grid;
        }
        return null;
    }

    private static String carpeta(String code)
    {
        // The same folder TestSupport.downPics builds, without the DownPics part, so pictures
        // written under it land where the app looks.
        return Environment.getExternalStorageDirectory() + "/Android/data/com.dalreren.software.catalogo/Files/Catalogos/" + code;
    }
}
