/*
 * Tests Lista_Productos.filtrarProducto directly on Producto objects built in memory, with the
 * filter widgets set by hand on an opened catalogue. It also checks ProductosAdapter's
 * discounted-price row and its roundTwoDecimals formatting. open seeds catalogue CAT00001 and then
 * opens it, so products added before the call appear in the list.
 */
package com.dalreren.software.catalogo;

import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the product list rests on: filtrarProducto, the discounted price and its rounding. */
@RunWith(RobolectricTestRunner.class)
public class ProductoFiltroTest
{
    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication());

    private Lista_Productos open()
    {
        db.agregarCatalogo("CAT00001", "Tienda", 1, 1, "", 1);
        return TestSupport.openCatalogo();
    }

    private static Producto producto(String nombre, int existencias, double precio, double descuento)
    {
        // Only name, stock, price and discount vary; the id is always 1 and the description empty.
        return new Producto(1, true, nombre, existencias, "", precio, descuento);
    }

    private static void check(Lista_Productos lista, int id, boolean on)
    {
        ((CheckBox) lista.findViewById(id)).setChecked(on);
    }

    @Test
    public void filtrarProductoAppliesEachCheckedFilterTogether()
    {
        db.agregarProducto("CAT00001", "Caro", "", 0, 300, 0);
        Lista_Productos lista = open();
        EditText texto = lista.findViewById(R.id.lista_productos_searchbar_input);

        // Blank text matches every product.
        texto.setText("  ");
        assertTrue(lista.filtrarProducto(producto("Mesa", 0, 10, 0)));
        texto.setText("camion");
        // Matching ignores case and accents and looks for a substring, so camion is found in Gran
        // CAMIÓN rojo.
        assertTrue(lista.filtrarProducto(producto("Gran CAMIÓN rojo", 0, 10, 0)));
        texto.setText("Camión");
        assertTrue(lista.filtrarProducto(producto("camion", 0, 10, 0)));
        // Camino holds different letters, not only a different accent, so it fails.
        assertFalse(lista.filtrarProducto(producto("Camino", 0, 10, 0)));
        texto.setText("");

        ((SeekBar) lista.findViewById(R.id.lista_productos_busqueda_filtro_precio_seekbar)).setProgress(100);
        check(lista, R.id.lista_productos_busqueda_filtro_precio, true);
        // The seek bar's progress is an inclusive upper bound on price: 100 passes and 100.5 does
        // not.
        assertTrue(lista.filtrarProducto(producto("Mesa", 0, 100, 0)));
        assertFalse(lista.filtrarProducto(producto("Mesa", 0, 100.5, 0)));
        check(lista, R.id.lista_productos_busqueda_filtro_precio, false);
        // Unchecking the box turns the bound off even though the bar still reads 100.
        assertTrue(lista.filtrarProducto(producto("Mesa", 0, 100.5, 0)));

        check(lista, R.id.lista_productos_busqueda_filtro_descuento, true);
        assertTrue(lista.filtrarProducto(producto("Mesa", 0, 10, 0.5)));
        // With the discount box on, only products with a discount above zero pass.
        assertFalse(lista.filtrarProducto(producto("Mesa", 0, 10, 0)));

        ((Spinner) lista.findViewById(R.id.lista_productos_busqueda_filtro_stock_list)).setSelection(1);
        check(lista, R.id.lista_productos_busqueda_filtro_stock, true);
        // Spinner position 1 matches stock 1. The discount box is still checked, so filters
        // combine: stock 1 without a discount fails on the next line but one.
        assertTrue(lista.filtrarProducto(producto("Mesa", 1, 10, 5)));
        assertFalse(lista.filtrarProducto(producto("Mesa", 2, 10, 5)));
        assertFalse(lista.filtrarProducto(producto("Mesa", 1, 10, 0)));
    }

    @Test
    public void discountedRowShowsRoundedPriceAndRecycledRowDropsIt()
    {
        db.agregarProducto("CAT00001", "Lisa", "", 0, 80, 0);
        db.agregarProducto("CAT00001", "Oferta", "", 0, 19.99, 15);
        Lista_Productos lista = open();
        RecyclerView list = lista.findViewById(R.id.Contenedor_Listado_Productos);
        ProductosAdapter adapter = (ProductosAdapter) list.getAdapter();
        // Position 0 holds Oferta, the product added last, so the list puts the newest first.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        TextView precio = holder.itemView.findViewById(R.id.producto_micatalogo_precio);
        TextView original = holder.itemView.findViewById(R.id.producto_micatalogo_precio_sin_descuento);
        TextView descuento = holder.itemView.findViewById(R.id.producto_micatalogo_icono_descuento);

        // 19.99 - 15 % = 16.9915
        assertEquals("16.99", precio.getText().toString());
        assertEquals("19.99", original.getText().toString());
        // The discount is shown as a double, with one decimal.
        assertEquals("-15.0 %", descuento.getText().toString());
        assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // Rebinding the same holder to the plain product proves that binding resets the discount
        // views instead of leaving them from the earlier row.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("80.0", precio.getText().toString());
        assertEquals(View.GONE, original.getVisibility());
        assertEquals(View.GONE, descuento.getVisibility());
        assertEquals(0, original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void roundTwoDecimalsRoundsHalfUp()
    {
        // Built with an empty list and null arguments; only the rounding method is used.
        ProductosAdapter adapter = new ProductosAdapter(RuntimeEnvironment.getApplication(), 1, new ArrayList<>(), null, null);
        // 0.125 rounds half up to 0.13.
        assertEquals("0.13", adapter.roundTwoDecimals(0.125));
        // 2.675 is held as a double slightly below 2.675, yet the expected result is 2.68.
        assertEquals("2.68", adapter.roundTwoDecimals(2.675));
        // 200 minus 15 % is 170.0, and it keeps one decimal rather than two.
        assertEquals("170.0", adapter.roundTwoDecimals(200 - 200 * 15 / 100.0));
        // 12.499 rounds to 12.50, and the trailing zero is dropped.
        assertEquals("12.5", adapter.roundTwoDecimals(12.499));
    }
}
