/*
 * Holds list and selection state in a ViewModel, so it survives configuration changes such as
 * rotation while its owner rebuilds the views. Apart from the counter helpers, the members are
 * plain getters and setters that neither check nor copy what they are given. The lists are shared
 * references, so a change made through a getter's result changes the stored list as well.
 */
package com.dalreren.software.catalogo;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

/**
 * State of a product list that outlives its views: the products, the filtered subset, the
 * selection made by long press and the product being filled in while a picture is picked.
 */
public class ListaProductosViewModel extends ViewModel
{
    /**
     * Three independent list references, all null until their setters run; the getters return them
     * as they are.
     */
    private ArrayList<Producto> Productos_lista, Productos_lista_temp, Productos_Filtrados;
    /**
     * Starts empty and is never reassigned, so clearSelected empties this same list object in
     * place.
     */
    private ArrayList<Producto> seleccionado = new ArrayList<>();
    private Producto nuevoProductoTemp;
    private boolean selecting = false, firstSelected = true, premium = false;
    /**
     * Changes only through setSelected, addSelected and removeSelected, each step by one, and is
     * not tied to the size of seleccionado.
     */
    private int selected = 0;
    /**
     * Starts at 0 and holds whatever time value the caller stores.
     */
    private long timelapse_between_first_click;

    public ArrayList<Producto> getProductos_lista()
    {
        return Productos_lista;
    }

    public void setProductos_lista(ArrayList<Producto> productos)
    {
        Productos_lista = productos;
    }

    public ArrayList<Producto> getProductos_lista_temp()
    {
        return Productos_lista_temp;
    }

    public void setProductos_lista_temp(ArrayList<Producto> productos)
    {
        Productos_lista_temp = productos;
    }

    public ArrayList<Producto> getProductos_Filtrados()
    {
        return Productos_Filtrados;
    }

    public void setProductos_Filtrados(ArrayList<Producto> productos)
    {
        Productos_Filtrados = productos;
    }

    public ArrayList<Producto> getSeleccionado()
    {
        return seleccionado;
    }

    public void clearSelected()
    {
        seleccionado.clear();
    }

    public boolean isSelecting()
    {
        return selecting;
    }

    public void setSelecting(boolean selecting)
    {
        this.selecting = selecting;
    }

    public int getSelected()
    {
        return selected;
    }

    public void setSelected(int selected)
    {
        this.selected = selected;
    }

    public void addSelected()
    {
        selected++;
    }

    public void removeSelected()
    {
        selected--;
    }

    public boolean isFirstSelected()
    {
        return firstSelected;
    }

    public void setFirstSelected(boolean firstSelected)
    {
        this.firstSelected = firstSelected;
    }

    public long getTimelapse_between_first_click()
    {
        return timelapse_between_first_click;
    }

    public void setTimelapse_between_first_click(long timelapse)
    {
        this.timelapse_between_first_click = timelapse;
    }

    public Producto getNuevoProdTemp()
    {
        return nuevoProductoTemp;
    }

    public void setNuevoProductoTemp(Producto producto)
    {
        this.nuevoProductoTemp = producto;
    }

    public boolean isPremium()
    {
        return premium;
    }

    public void setPremium(boolean premium)
    {
        this.premium = premium;
    }
}
