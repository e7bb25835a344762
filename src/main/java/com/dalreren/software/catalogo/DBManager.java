/*
 * Wraps one SQLite database whose four tables are created in onCreate; each method gets the
 * readable or writable database from SQLiteOpenHelper when it is called. Products point to
 * catalogues by code, pictures point to products by Product_ID, and styles are keyed by catalogue
 * code. The two super-deletion methods therefore remove rows child-first and then delete files
 * under the folder that getCarpeta builds. Query methods return open Cursors for the caller to
 * close, while getFrontImage and superEliminacionProducto close the ones they open.
 */
package com.dalreren.software.catalogo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.security.SecureRandom;

/**
 * Local SQLite store of the catalogues, their products, the products' pictures and the style
 * (own colour and cover) of personalised catalogues. Pictures live on disk in
 * Catalogos/<code>/DownPics; the Imagenes table keeps only their file names.
 */
public class DBManager extends SQLiteOpenHelper
{
    private static final String DB_NAME = "Catalogos.db";
    /**
     * SQLiteOpenHelper calls onUpgrade only when this number is raised above the version stored on
     * the device.
     */
    private static final int DB_VERSION = 1;
    private final Context context;

    public DBManager(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
        // The application context is kept so the helper does not hold an Activity alive;
        // getCarpeta reads the package name from it.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Catalogo_Code is UNIQUE, so inserting a code that already exists fails and
        // SQLiteDatabase.insert returns -1 instead of adding a second row.
        db.execSQL("CREATE TABLE Catalogos (Catalogo_ID INTEGER PRIMARY KEY AUTOINCREMENT, Catalogo_Code TEXT UNIQUE, Catalogo_Name TEXT, Catalogo_Category INTEGER, Catalogo_Currency INTEGER, Catalogo_Description TEXT, Catalogo_Owner TEXT, Catalogo_Propio INTEGER, Catalogo_Is_Favorite INTEGER DEFAULT 0)");
        // Product_Catalog_Unique stores the catalogue code, not Catalogo_ID. No foreign keys are
        // declared, so deletes must cascade by hand, as superEliminacionCatalogo does.
        db.execSQL("CREATE TABLE Productos (Product_ID INTEGER PRIMARY KEY AUTOINCREMENT, Product_Catalog_Unique TEXT, Product_Name TEXT, Product_Description TEXT, Product_Stock INTEGER, Product_Price REAL, Product_Discount REAL, Product_Is_Favorite INTEGER DEFAULT 0)");
        // Pictures are read back in Image_ID order, so the earliest inserted picture of a product
        // is the one getFrontImage returns.
        db.execSQL("CREATE TABLE Imagenes (Image_ID INTEGER PRIMARY KEY AUTOINCREMENT, Image_Product_ID INTEGER, Image_Local_Path TEXT)");
        // The code is the primary key, which lets agregarCatStyle use CONFLICT_REPLACE to
        // overwrite an existing style instead of failing.
        db.execSQL("CREATE TABLE Catalogo_Styles (Catalogo_Style_Code TEXT PRIMARY KEY, Catalogo_Style_Color INTEGER, Catalogo_Style_ImgPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Eight upper-case letters and digits, not yet used by any catalogue.
     */
    public String RandomIDGenerator()
    {
        // There are 36 symbols over 8 positions, giving 36^8, about 2.8 trillion, possible codes,
        // so the loop below rarely runs more than once.
        String simbolos = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        String id;
        // A new code is drawn while getCatalogByUID still finds a catalogue with it.
        do
        {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 8; i++) builder.append(simbolos.charAt(random.nextInt(simbolos.length())));
            id = builder.toString();
        } while (getCatalogByUID(id).getCount() > 0);
        return id;
    }

    /**
     * propio is 1 for the user's own catalogues and 0 for external ones.
     */
    public long agregarCatalogo(String code, String nombre, int categoria, int moneda, String descripcion, int propio)
    {
        // Code and propio are added only on insert, because actualizarCatalogo uses
        // valoresCatalogo alone and never changes them.
        ContentValues values = valoresCatalogo(nombre, categoria, moneda, descripcion);
        values.put("Catalogo_Code", code);
        values.put("Catalogo_Propio", propio);
        // Returns the new row id, or -1 when the insert fails, for example on a duplicate code.
        return getWritableDatabase().insert("Catalogos", null, values);
    }

    public void actualizarCatalogo(String nombre, int categoria, int moneda, String descripcion, String code)
    {
        // Rows are matched by code; an unknown code updates zero rows and raises no error.
        getWritableDatabase().update("Catalogos", valoresCatalogo(nombre, categoria, moneda, descripcion), "Catalogo_Code = ?", new String[]{code});
    }

    private ContentValues valoresCatalogo(String nombre, int categoria, int moneda, String descripcion)
    {
        ContentValues values = new ContentValues();
        values.put("Catalogo_Name", nombre);
        values.put("Catalogo_Category", categoria);
        values.put("Catalogo_Currency", moneda);
        values.put("Catalogo_Description", descripcion);
        return values;
    }

    public Cursor getMyCatalogs()
    {
        // Only rows with propio 1, ordered oldest first by Catalogo_ID.
        return getReadableDatabase().query("Catalogos", null, "Catalogo_Propio = 1", null, null, null, "Catalogo_ID");
    }

    public Cursor getCatalogByUID(String code)
    {
        // Returns at most one row, since Catalogo_Code is UNIQUE.
        return getReadableDatabase().query("Catalogos", null, "Catalogo_Code = ?", new String[]{code}, null, null, null);
    }

    /**
     * Deletes the catalogue with its products, their pictures (rows and files) and its style.
     */
    public void superEliminacionCatalogo(String code)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Pictures must go first: the subquery finds them through Productos, so if it ran after
        // the product delete it would match nothing and the picture rows would stay.
        db.delete("Imagenes", "Image_Product_ID IN (SELECT Product_ID FROM Productos WHERE Product_Catalog_Unique = ?)", new String[]{code});
        db.delete("Productos", "Product_Catalog_Unique = ?", new String[]{code});
        db.delete("Catalogo_Styles", "Catalogo_Style_Code = ?", new String[]{code});
        db.delete("Catalogos", "Catalogo_Code = ?", new String[]{code});
        // Removes the catalogue folder with everything in it, DownPics included, through the
        // recursive borrar.
        borrar(new File(getCarpeta(code)));
    }

    public void agregarCatStyle(String code, int color, String imgPath)
    {
        ContentValues values = new ContentValues();
        values.put("Catalogo_Style_Code", code);
        values.put("Catalogo_Style_Color", color);
        values.put("Catalogo_Style_ImgPath", imgPath);
        // With CONFLICT_REPLACE, the row already stored for the same code is replaced, so this
        // works as an insert-or-update.
        getWritableDatabase().insertWithOnConflict("Catalogo_Styles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void actualizarStyle(String code, int color, String imgPath)
    {
        ContentValues values = new ContentValues();
        values.put("Catalogo_Style_Color", color);
        values.put("Catalogo_Style_ImgPath", imgPath);
        // Only changes an existing style; when no row exists for the code, nothing is written,
        // unlike agregarCatStyle.
        getWritableDatabase().update("Catalogo_Styles", values, "Catalogo_Style_Code = ?", new String[]{code});
    }

    public void actualizarStyle(String code, int color)
    {
        ContentValues values = new ContentValues();
        values.put("Catalogo_Style_Color", color);
        // Changes only the colour and keeps the stored cover path.
        getWritableDatabase().update("Catalogo_Styles", values, "Catalogo_Style_Code = ?", new String[]{code});
    }

    public void deleteCatStyle(String code)
    {
        getWritableDatabase().delete("Catalogo_Styles", "Catalogo_Style_Code = ?", new String[]{code});
    }

    public Cursor getCatStyle(String code)
    {
        return getReadableDatabase().query("Catalogo_Styles", null, "Catalogo_Style_Code = ?", new String[]{code}, null, null, null);
    }

    public long agregarProducto(String code, String nombre, String descripcion, int existencias, double precio, double descuento)
    {
        ContentValues values = valoresProducto(nombre, descripcion, existencias, precio, descuento);
        // The catalogue code is what links the product to its catalogue and to getAllProductsFrom.
        values.put("Product_Catalog_Unique", code);
        return getWritableDatabase().insert("Productos", null, values);
    }

    public void actualizarProducto(int id, String nombre, String descripcion, int existencias, double precio, double descuento)
    {
        // Overwrites all five editable fields; the catalogue link and the favourite flag keep
        // their values.
        actualizar(id, valoresProducto(nombre, descripcion, existencias, precio, descuento));
    }

    private ContentValues valoresProducto(String nombre, String descripcion, int existencias, double precio, double descuento)
    {
        ContentValues values = new ContentValues();
        values.put("Product_Name", nombre);
        values.put("Product_Description", descripcion);
        values.put("Product_Stock", existencias);
        values.put("Product_Price", precio);
        values.put("Product_Discount", descuento);
        return values;
    }

    public void updateDiscountAndExistencias(int id, double descuento, int existencias)
    {
        ContentValues values = new ContentValues();
        values.put("Product_Discount", descuento);
        values.put("Product_Stock", existencias);
        actualizar(id, values);
    }

    public void updateDiscount(int id, double descuento)
    {
        ContentValues values = new ContentValues();
        values.put("Product_Discount", descuento);
        actualizar(id, values);
    }

    public void updateExistencia(int id, int existencias)
    {
        ContentValues values = new ContentValues();
        values.put("Product_Stock", existencias);
        actualizar(id, values);
    }

    public void setFavoritoON(int id)
    {
        ContentValues values = new ContentValues();
        values.put("Product_Is_Favorite", 1);
        actualizar(id, values);
    }

    public void setFavoritoOFF(int id)
    {
        ContentValues values = new ContentValues();
        values.put("Product_Is_Favorite", 0);
        actualizar(id, values);
    }

    private void actualizar(int id, ContentValues values)
    {
        // Every product update goes through here, matched by Product_ID; an id that does not exist
        // updates nothing.
        getWritableDatabase().update("Productos", values, "Product_ID = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the product with its pictures (rows and files).
     */
    public void superEliminacionProducto(String code, int id)
    {
        Cursor imagenes = getAllImagesFrom(id);
        // Files are deleted before the rows, because their names are read from the Imagenes rows
        // that are removed next.
        while (imagenes.moveToNext())
        {
            // The result of File.delete is ignored, so a file that is already missing does not
            // stop the row deletions.
            new File(getCarpeta(code) + "/DownPics/" + imagenes.getString(imagenes.getColumnIndex("Image_Local_Path"))).delete();
        }
        imagenes.close();
        getWritableDatabase().delete("Imagenes", "Image_Product_ID = ?", new String[]{String.valueOf(id)});
        getWritableDatabase().delete("Productos", "Product_ID = ?", new String[]{String.valueOf(id)});
    }

    public Cursor getAllProductsFrom(String code)
    {
        return getReadableDatabase().query("Productos", null, "Product_Catalog_Unique = ?", new String[]{code}, null, null, "Product_ID");
    }

    /**
     * Newest first, the order the product list shows.
     */
    public Cursor getAllReversedProductsFrom(String code)
    {
        return getReadableDatabase().query("Productos", null, "Product_Catalog_Unique = ?", new String[]{code}, null, null, "Product_ID DESC");
    }

    public Cursor getAllFavProducts()
    {
        // Returns favourites from all catalogues together, not filtered by catalogue code.
        return getReadableDatabase().query("Productos", null, "Product_Is_Favorite = 1", null, null, null, "Product_ID");
    }

    public void agregarFotosProducto(int id, String localPath)
    {
        ContentValues values = new ContentValues();
        values.put("Image_Product_ID", id);
        values.put("Image_Local_Path", localPath);
        getWritableDatabase().insert("Imagenes", null, values);
    }

    public Cursor getAllImagesFrom(int id)
    {
        return getReadableDatabase().query("Imagenes", null, "Image_Product_ID = ?", new String[]{String.valueOf(id)}, null, null, "Image_ID");
    }

    /**
     * The file name of the product's first picture, or null when it has none.
     */
    public String getFrontImage(int id)
    {
        Cursor imagenes = getAllImagesFrom(id);
        String front = imagenes.moveToFirst() ? imagenes.getString(imagenes.getColumnIndex("Image_Local_Path")) : null;
        // The cursor is closed here because the caller receives only the string.
        imagenes.close();
        return front;
    }

    /**
     * The picture is known by its file name, the last segment of the URI.
     */
    public void removeImageByPath(Uri file)
    {
        // Deletes every Imagenes row with that file name, whatever its product; the file on disk
        // is not touched here.
        getWritableDatabase().delete("Imagenes", "Image_Local_Path = ?", new String[]{file.getLastPathSegment()});
    }

    public long getNumCatalogos()
    {
        // queryNumEntries counts the whole table, own and external catalogues together.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "Catalogos");
    }

    public long getNumProductos()
    {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "Productos");
    }

    public long getNumPictures()
    {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "Imagenes");
    }

    private String getCarpeta(String code)
    {
        // For code AB12CD34 this gives <external
        // storage>/Android/data/<package>/Files/Catalogos/AB12CD34.
        return Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/Files/Catalogos/" + code;
    }

    private static void borrar(File file)
    {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Directories are emptied first, since File.delete fails on a directory that is not empty.
        File[] hijos = file.listFiles();
        if (hijos != null) for (File hijo : hijos) borrar(hijo);
        file.delete();
    }
}
