/*
 * Holds one product's fields for display, with plain getters and setters and no checks. The
 * constructor takes the main fields; favourite and selection start false, and the icon file name
 * and uniqueID stay null until set.
 */
package com.dalreren.software.catalogo;

public class Producto {

    int productID;
    boolean isFav;
    boolean MyCatalogo;
    String Nombre;
    int Existencias;
    String Descripcion;
    boolean isDiscounted;
    Double Precio;
    /**
     * Read as a percentage off Precio where rows are built; zero or less means no discount.
     */
    Double Descuento;

    boolean Selected = false;
    String frontIcon;
    String uniqueID;

    public Producto(int productID, boolean myCatalogo, String nombre, int existencias, String descripcion, Double precio, Double descuento) {
        this.productID = productID;
        MyCatalogo = myCatalogo;
        Nombre = nombre;
        Existencias = existencias;
        Descripcion = descripcion;
        Precio = precio;
        Descuento = descuento;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public boolean isSelected() {
        return Selected;
    }

    public void setSelected(boolean selected) {
        Selected = selected;
    }

    public String getFrontIcon() {
        return frontIcon;
    }

    public void setFrontIcon(String frontIcon) {
        this.frontIcon = frontIcon;
    }

    public boolean isMyCatalogo() {
        return MyCatalogo;
    }

    public void setMyCatalogo(boolean myCatalogo) {
        MyCatalogo = myCatalogo;
    }

    public Double getDescuento() {
        return Descuento;
    }

    public void setDescuento(Double descuento) {
        Descuento = descuento;
    }

    public int getProductID() {
        return productID;
    }

    public String getNombre() {
        return Nombre;
    }

    public int getExistencias() {
        return Existencias;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public boolean isFav() {
        return isFav;
    }

    public boolean isDiscounted() {
        // Derived from Descuento alone, so a discount of 0 reads as not discounted. Descuento is
        // unboxed here, so it must not be null.
        return (Descuento > 0);
    }

    public Double getPrecio() {
        return Precio;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public void setNombre(String nombre) {
        Nombre = nombre;
    }

    public void setExistencias(int existencias) {
        Existencias = existencias;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    public void setFav(boolean fav) {
        isFav = fav;
    }

    public void setDiscounted(boolean discounted) {
        isDiscounted = discounted;
    }

    public void setPrecio(Double precio) {
        Precio = precio;
    }

}
