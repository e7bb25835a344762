/*
 * Exercises DBManager directly for product listing, field updates, picture order and deletion of a
 * product with its pictures, and Compressor for output size, format and orientation. Native
 * graphics mode lets Bitmap encode and decode real pixels. The compress helper writes a JPEG of a
 * chosen size and EXIF orientation, runs Compressor, waits for it to delete its source, and
 * decodes only the bounds of the result.
 */
package com.dalreren.software.catalogo;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the product list: DBManager's product and picture operations, Compressor's sizes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductoRulesTest
{
    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication());

    @Test
    public void productsListPerCatalogueAndUpdatesTouchOnlyTheirFields()
    {
        int a = (int) db.agregarProducto("FERR0001", "A", "", 0, 10.0, 0);
        // A product of another catalogue sits between them to show that listing filters by
        // catalogue code.
        db.agregarProducto("OTRO0001", "X", "", 0, 1.0, 0);
        int b = (int) db.agregarProducto("FERR0001", "B", "", 0, 20.0, 0);
        int c = (int) db.agregarProducto("FERR0001", "C", "", 0, 30.0, 0);
        assertEquals("A B C", names(db.getAllProductsFrom("FERR0001")));
        // Insertion order, and that order reversed.
        assertEquals("C B A", names(db.getAllReversedProductsFrom("FERR0001")));

        db.actualizarProducto(a, "A2", "nueva", 3, 11.5, 5);
        db.updateDiscount(b, 30);
        db.updateExistencia(c, 2);
        // Runs after actualizarProducto, so a's discount 5 becomes 7 and its stock 3 becomes 1.
        db.updateDiscountAndExistencias(a, 7, 1);
        // Stored as name|description|stock|price|discount. b changed only its discount and c only
        // its stock.
        assertEquals("A2|nueva|1|11.5|7.0", ProductosTest.stored(db, a));
        assertEquals("B||0|20.0|30.0", ProductosTest.stored(db, b));
        assertEquals("C||2|30.0|0.0", ProductosTest.stored(db, c));
    }

    @Test
    public void picturesAreKeptInOrderAndGoWithTheirProduct()
    {
        int uno = (int) db.agregarProducto(ProductosTest.CODE, "Uno", "", 0, 1.0, 0);
        int dos = (int) db.agregarProducto(ProductosTest.CODE, "Dos", "", 0, 2.0, 0);
        // A product with no pictures has no front image.
        assertNull(db.getFrontImage(uno));
        for (String foto : new String[]{"u1.jpg", "u2.jpg", "u3.jpg"}) attach(uno, foto);
        attach(dos, "d1.jpg");
        // The first picture attached is the front one.
        assertEquals("u1.jpg", db.getFrontImage(uno));

        // Removal matches the file Uri built from the bare name; the next picture in order becomes
        // the front one.
        db.removeImageByPath(Uri.fromFile(new File("u1.jpg")));
        assertEquals("u2.jpg", db.getFrontImage(uno));

        // Deletes the product together with its picture rows and files, and leaves the other
        // product's picture alone.
        db.superEliminacionProducto(ProductosTest.CODE, uno);
        assertEquals(0, db.getAllImagesFrom(uno).getCount());
        assertEquals("Dos", names(db.getAllProductsFrom(ProductosTest.CODE)));
        assertFalse(ProductosTest.downPics("u2.jpg").exists());
        assertFalse(ProductosTest.downPics("u3.jpg").exists());
        assertTrue(ProductosTest.downPics("d1.jpg").exists());
        assertEquals("d1.jpg", db.getFrontImage(dos));
    }

    @Test
    public void compressorFitsPicturesInto1280AndTurnsThemUpright() throws Exception
    {
        // The longest side is scaled to 1280 with the aspect kept, so 2600x1300 becomes 1280x640.
        assertEquals("1280x640 image/jpeg", compress(2600, 1300, false, 0));
        // 1000 times 1280 over 3000 is 426.67, which is cut down to 426.
        assertEquals("426x1280 image/jpeg", compress(1000, 3000, false, 0));
        assertEquals("1280x1280 image/jpeg", compress(1500, 1500, false, 0));
        // A picture already within 1280 keeps its size.
        assertEquals("300x600 image/jpeg", compress(300, 600, false, 0));
        // EXIF orientation 6 is a 90-degree turn, so the 640x480 source comes out as 480x640.
        assertEquals("480x640 image/jpeg", compress(640, 480, false, 6));
        // The true flag gives PNG output instead of JPEG.
        assertEquals("1280x640 image/png", compress(2600, 1300, true, 0));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // A 4000x3000 source aimed at 1280x960 is sampled by 3.
        assertEquals(3, Compressor.calculateInSampleSize(options, 1280, 960));
        options.outHeight = 1000;
        // A 4000x1000 source aimed at 1280x1280, where only the width exceeds, is sampled by 2.
        assertEquals(2, Compressor.calculateInSampleSize(options, 1280, 1280));
    }

    @Test
    public void compressorAttachesNothingItCouldNotDecodeOrWrite() throws Exception
    {
        db.agregarCatalogo(ProductosTest.CODE, "Ferretería", 13, 1, "", 1);
        int martillo = (int) db.agregarProducto(ProductosTest.CODE, "Martillo", "", 0, 150.0, 0);
        Lista_Productos lista = TestSupport.openCatalogo();
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fuente.jpg");
        // Bytes that do not decode as an image.
        Files.write(source.toPath(), "no es una foto".getBytes());
        new Compressor(lista, lista, ProductosTest.CODE, martillo, db).execute(source.getPath(), "nada.jpg");
        // The source file going away marks the end of the run, even when the run fails.
        TestSupport.waitFor(() -> !source.exists());

        // A picture, but DownPics can't be written to.
        File carpeta = ProductosTest.downPics("");
        // Replaces the folder with a plain file of the same name, so writing into it fails.
        carpeta.delete();
        carpeta.getParentFile().mkdirs();
        assertTrue(carpeta.createNewFile());
        try (FileOutputStream out = new FileOutputStream(source))
        {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new Compressor(lista, lista, ProductosTest.CODE, martillo, db).execute(source.getPath(), "foto.jpg");
        TestSupport.waitFor(() -> !source.exists());
        // Neither failed run attached a picture to the product.
        assertEquals(0, db.getAllImagesFrom(martillo).getCount());
    }

    /** Runs Compressor on a new JPEG the way the list does; gives the output's size and type. */
    private String compress(int width, int height, boolean front, int orientation) throws Exception
    {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fuente.jpg");
        try (FileOutputStream out = new FileOutputStream(source))
        {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(source.getPath());
        // Orientation is written as a string tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
        // This constructor takes no product, so nothing is attached; only the written file is
        // checked.
        new Compressor(RuntimeEnvironment.getApplication(), ProductosTest.CODE, db, front).execute(source.getPath(), "salida");
        TestSupport.waitFor(() -> !source.exists());
        File salida = ProductosTest.downPics("salida");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads the width, height and type without decoding the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(salida.getPath(), options);
        // Removes the output so the next call does not read a stale file.
        assertTrue(salida.delete());
        return options.outWidth + "x" + options.outHeight + " " + options.outMimeType;
    }

    private void attach(int id, String foto)
    {
        TestSupport.picture(ProductosTest.downPics(foto), 10, 10, 0xFF000000);
        db.agregarFotosProducto(id, foto);
    }

    private static String names(Cursor c)
    {
        StringBuilder names = new StringBuilder();
        while (c.moveToNext()) names.append(names.length() > 0 ? " " : "").append(c.getString(c.getColumnIndex("Product_Name")));
        c.close();
        return names.toString();
    }
}
