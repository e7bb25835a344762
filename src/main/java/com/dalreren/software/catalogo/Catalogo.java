/*
 * Mutable model of one catalogue, bound to a row by CatalogoAdapter and matched across list
 * updates by uniqueID. The constructor sets name, author, id, category, currency and the ownership
 * and favourite flags. descripcion, color, front_pict_name and tempFrontPic keep their defaults
 * until their setters or the public field are used.
 */
package com.dalreren.software.catalogo;

import android.net.Uri;

// Clase Catalogo ==========================================================
public class Catalogo
{
    public Catalogo(String nombre, String autor, String uniqueID, int categoria, int moneda, boolean MyCatalogo, boolean fav)
    {
        this.nombre = nombre;
        this.autor = autor;
        this.uniqueID = uniqueID;
        this.categoria = categoria;
        this.moneda = moneda;
        this.MyCatalogo = MyCatalogo;
        this.Fav = fav;
    }

    public int getMoneda()
    {
        return moneda;
    }

    public int getColor()
    {
        return color;
    }

    public String getFront_pict_name()
    {
        return front_pict_name;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setFront_pict_name(String front_pict_name)
    {
        this.front_pict_name = front_pict_name;
    }

    public void setMoneda(int moneda)
    {
        this.moneda = moneda;
    }

    public boolean isFav()
    {
        return Fav;
    }

    public void setFav(boolean fav)
    {
        Fav = fav;
    }

    public String getDescripcion()
    {
        return descripcion;
    }

    public void setDescripcion(String descripcion)
    {
        this.descripcion = descripcion;
    }

    public boolean isMyCatalogo()
    {
        return MyCatalogo;
    }

    public void setMyCatalogo(boolean myCatalogo)
    {
        MyCatalogo = myCatalogo;
    }

    /**
     * The constructor doesn't set descripcion, so it stays null until setDescripcion is called.
     */
    private String nombre, descripcion;
    private String autor;
    private String uniqueID;
    /**
     * "-1" means there is no front picture; the adapter then shows the category icon instead of a
     * file.
     */
    private String front_pict_name = "-1";
    private int categoria;
    private int moneda;
    /**
     * The adapter tints the row background only when this is not -1.
     */
    private int color = -1; //-1 es desconocido
    /**
     * When MyCatalogo is true the adapter hides the favourite button, so Fav only shows on other
     * people's catalogues.
     */
    boolean MyCatalogo, Fav;

    public String getNombre()
    {
        return nombre;
    }

    public String getAutor()
    {
        return autor;
    }

    public String getUniqueID()
    {
        return uniqueID;
    }

    public int getCategoria()
    {
        return categoria;
    }

    public void setNombre(String nombre)
    {
        this.nombre = nombre;
    }

    public void setAutor(String autor)
    {
        this.autor = autor;
    }

    public void setUniqueID(String uniqueID)
    {
        this.uniqueID = uniqueID;
    }

    public void setCategoria(int categoria)
    {
        this.categoria = categoria;
    }

    /**
     * When set, the adapter shows this Uri instead of decoding the front picture file from
     * storage.
     */
    public Uri tempFrontPic;
}
