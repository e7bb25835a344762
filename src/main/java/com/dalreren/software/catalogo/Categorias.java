/*
 * Maps a catalogue's category number, and a currency number, to what the screens show for it: a
 * name from string arrays, a row background, a colour and an icon. Name lookups build a static
 * ArrayAdapter over the resource array on first use and reuse it after that. The drawable and
 * colour lookups switch on the number on each call. The background and colour switches group the
 * numbers the same way, so a row's background and its colour stay paired.
 */
package com.dalreren.software.catalogo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ArrayAdapter;

public class Categorias
{
    private Categorias(){}

    /**
     * Static caches filled lazily by the name getters; each adapter keeps the Context passed on
     * its first call for as long as the class is loaded, and later calls ignore their own Context.
     */
    public static ArrayAdapter categorias, monedas;

    public static String getCategoriaName(Context context, int categoria)
    {
        if (categorias == null)
        {
            // createFromResource loads the string array into a new adapter; simple_list_item_1 is
            // only the row layout and does not affect what getItem returns.
            categorias = ArrayAdapter.createFromResource(context, R.array.categorias, android.R.layout.simple_list_item_1);
        }
        // The number is a position in the categorias array, so 0 gives its first entry; a number
        // past its end makes getItem throw.
        return categorias.getItem(categoria).toString();
    }

    public static String getMonedaName(Context context, int moneda)
    {
        if (monedas == null)
        {
            monedas = ArrayAdapter.createFromResource(context, R.array.monedas, android.R.layout.simple_list_item_1);
        }
        // Same lookup against the monedas array; the two caches are independent, so loading one
        // does not load the other.
        return monedas.getItem(moneda).toString();
    }

    /**
     * Numbers 14 and 18, and any number below 0 or above 25, fall to the default background, since
     * no case lists them. Each call also writes an error-level log line naming the colour chosen.
     */
    public static Drawable getDrawableCategoria(Context context, int categoria)
    {
        switch (categoria)
        {
            case 0: case 17: case 3: Log.e("Color", "Mande: Celeste claro"); return context.getResources().getDrawable(R.drawable.catalogo_fila_background_5);
            case 1: case 9: case 22: Log.e("Color", "Mande: Gris"); return context.getResources().getDrawable(R.drawable.catalogo_fila_background_2);
            case 2: Log.e("Color", "Mande: Amarillo Comida"); return context.getResources().getDrawable(R.drawable.catalogo_fila_background_4);
            case 4: case 8: case 7: Log.e("Color", "Mande: Celeste"); return context.getResources().getDrawable(R.drawable.catalogo_fila_background_1);
            case 5: case 6: case 16: Log.e("Color", "Mande: Turquesa"); return context.getResources().getDrawable(R.drawable.catalogo_fila_background_6);
            case 10: case 19: case 24: Log.e("Color", "Mande: Verde Menta"); return context.getResources().getDrawable(R.drawable.catalogo_fila_background_11);
            case 11: case 13: case 15: case 21: Log.e("Color", "Mande: Naranja"); return context.getResources().getDrawable(R.drawable.catalogo_fila_background_13);
            case 12: Log.e("Color", "Mande: Cafe/Marron"); return context.getResources().getDrawable(R.drawable.catalogo_fila_background_14);
            case 20: case 23: case 25: Log.e("Color", "Mande: Rojo Vino"); return context.getResources().getDrawable(R.drawable.catalogo_fila_background_9);
            default: Log.e("Color", "Mande: Morado"); return context.getResources().getDrawable(R.drawable.catalogo_fila_background_8);
        }
    }

    /**
     * Returns the text of a colour resource rather than a colour int; for example categoria 12
     * gives the text of catalogo_marron. Its cases match getDrawableCategoria group for group, so
     * a change to one grouping needs the same change in the other.
     */
    public static String getColorCategoria(Context context, int categoria)
    {
        switch (categoria)
        {
            case 0: case 17: case 3: return context.getResources().getString(R.color.catalogo_magenta);
            case 1: case 9: case 22: return context.getResources().getString(R.color.catalogo_gris);
            case 2: return context.getResources().getString(R.color.catalogo_amarillo);
            case 4: case 8: case 7: return context.getResources().getString(R.color.catalogo_celeste);
            case 5: case 6: case 16: return context.getResources().getString(R.color.catalogo_menta);
            case 10: case 19: case 24: return context.getResources().getString(R.color.catalogo_verde);
            case 11: case 13: case 15: case 21: return context.getResources().getString(R.color.catalogo_destello);
            case 12: return context.getResources().getString(R.color.catalogo_marron);
            case 20: case 23: case 25: return context.getResources().getString(R.color.catalogo_rojo);
            default: return context.getResources().getString(R.color.catalogo_purpura);
        }
    }

    /**
     * Unlike the two switches above, every number from 0 to 25 has its own icon; only numbers
     * outside that range get the default one.
     */
    public static Drawable getDrawableIcon(Context context, int categoria)
    {
        switch (categoria) {
            case 0: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_limpieza);
            case 1: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_tecnologia);
            case 2: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_food);
            case 3: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_regalo);
            case 4: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_utiles);
            case 5: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_libros);
            case 6: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_iphone_apple);
            case 7: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_audifonos);
            case 8: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_cama);
            case 9: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_deportes);
            case 10: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_ecofriendly);
            case 11: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_fiesta);
            case 12: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_flores);
            case 13: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_herramienta_llave);
            case 14: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_instrumento);
            case 15: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_medicina);
            case 16: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_pastel);
            case 17: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_plasticos);
            case 18: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_ropa);
            case 19: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_verduras);
            case 20: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_vino);
            case 21: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_dulce);
            case 22: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_zapatos);
            case 23: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_joyeria2);
            case 24: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_camera2);
            case 25: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_electronicodomestico);
            default: return context.getResources().getDrawable(R.drawable.catalogo_catstyle_binoculares);
        }
    }
}
