/*
 * Checks DBManager's catalogue and style rows and the Categorias lookups on the application
 * context, with no screen started. One test inserts own and other catalogues, updates one by code,
 * and reads them back through getMyCatalogs and getCatalogByUID. One walks a style row through
 * insert, replace, update and delete with the assertStyle helper. One maps category and currency
 * numbers to names, colours and icons.
 */
package com.dalreren.software.catalogo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** DBManager's catalogue operations and Categorias' mappings, which the Mis catálogos jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoRulesTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test gets its own DBManager built on the same application context.
     */
    private final DBManager db = new DBManager(context);

    @Test
    public void ownCataloguesAreListedInOrderAndUpdatedByTheirCode()
    {
        // RandomIDGenerator gives eight capitals or digits; the code is the assertion message, so
        // a bad one shows in the failure.
        String code = db.RandomIDGenerator();
        assertTrue(code, code.matches("[A-Z0-9]{8}"));
        db.agregarCatalogo(code, "Uno", 2, 1, "d1", 1);
        // With 0 as its last argument, this catalogue stays out of getMyCatalogs, yet
        // getCatalogByUID still finds it.
        db.agregarCatalogo("EXTERNO1", "Ajeno", 3, 0, "d", 0);
        db.agregarCatalogo("DOS00002", "Dos", 4, 2, "d2", 1);

        // actualizarCatalogo takes the code last and rewrites name, category, currency and
        // description: here category 2 becomes 26 and currency 1 becomes 5.
        db.actualizarCatalogo("Uno bis", 26, 5, "d1 bis", code);

        Cursor mine = db.getMyCatalogs();
        assertEquals(2, mine.getCount());
        // Own catalogues come back in insertion order: the updated first one, then Dos.
        mine.moveToFirst();
        assertEquals(code, mine.getString(mine.getColumnIndex("Catalogo_Code")));
        assertEquals("Uno bis", mine.getString(mine.getColumnIndex("Catalogo_Name")));
        assertEquals(26, mine.getInt(mine.getColumnIndex("Catalogo_Category")));
        assertEquals(5, mine.getInt(mine.getColumnIndex("Catalogo_Currency")));
        assertEquals("d1 bis", mine.getString(mine.getColumnIndex("Catalogo_Description")));
        mine.moveToNext();
        assertEquals("Dos", mine.getString(mine.getColumnIndex("Catalogo_Name")));
        assertEquals(4, mine.getInt(mine.getColumnIndex("Catalogo_Category")));
        assertEquals(1, db.getCatalogByUID("EXTERNO1").getCount());
    }

    @Test
    public void aStyleIsReplacedUpdatedAndDeleted()
    {
        db.agregarCatStyle("AAAA0001", 1, "a.png");
        // A second insert for the same code replaces the first, so one row remains, with colour 2.
        db.agregarCatStyle("AAAA0001", 2, "nofile.png");
        assertStyle("AAAA0001", 2, "nofile.png");
        // The two-argument update changes only the colour and keeps the image path; the
        // three-argument one sets both.
        db.actualizarStyle("AAAA0001", 3);
        assertStyle("AAAA0001", 3, "nofile.png");
        db.actualizarStyle("AAAA0001", 4, "style_front_picture.png");
        assertStyle("AAAA0001", 4, "style_front_picture.png");
        db.deleteCatStyle("AAAA0001");
        assertFalse(db.getCatStyle("AAAA0001").moveToFirst());
    }

    @Test
    public void categoriesMapToNamesMatchingBackgroundsAndColoursAndIcons()
    {
        assertEquals("Comida", Categorias.getCategoriaName(context, 2));
        assertEquals("Personalizado", Categorias.getCategoriaName(context, 26));
        assertEquals("$ MXN", Categorias.getMonedaName(context, 3));
        Set<Drawable.ConstantState> icons = new HashSet<>();
        // Categories run from 0 to 26. Each background's fill colour, written as lowercase
        // eight-digit ARGB hex, must equal that category's colour string: 0xFF112233 gives
        // "#ff112233".
        for (int categoria = 0; categoria <= 26; categoria++)
        {
            int fondo = ((GradientDrawable) Categorias.getDrawableCategoria(context, categoria)).getColor().getDefaultColor();
            assertEquals("categoria " + categoria, String.format("#%08x", fondo), Categorias.getColorCategoria(context, categoria));
            // Icons are collected by constant state, so two categories sharing a drawable would
            // shrink the set.
            icons.add(Categorias.getDrawableIcon(context, categoria).getConstantState());
        }
        // An icon each; the personalised category gets the default one.
        assertEquals(27, icons.size());
        // Category 26 uses the binoculars drawable and the purple colour resource.
        assertSame(context.getResources().getDrawable(R.drawable.catalogo_catstyle_binoculares).getConstantState(), Categorias.getDrawableIcon(context, 26).getConstantState());
        assertEquals(context.getResources().getString(R.color.catalogo_purpura), Categorias.getColorCategoria(context, 26));
    }

    /**
     * Checks that the code has exactly one style row, with the given colour and image path.
     */
    private void assertStyle(String code, int color, String imgPath)
    {
        Cursor style = db.getCatStyle(code);
        assertTrue(style.moveToFirst());
        assertEquals(1, style.getCount());
        assertEquals(color, style.getInt(style.getColumnIndex("Catalogo_Style_Color")));
        assertEquals(imgPath, style.getString(style.getColumnIndex("Catalogo_Style_ImgPath")));
    }
}
