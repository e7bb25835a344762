/*
 * Shrinks a picture file in the background, writes it into a per-catalogue DownPics folder and
 * then deletes the source file. execute takes two arguments, the source path and the output file
 * name. compressImage reads the bounds, picks a target size no larger than 1280 on either side,
 * decodes with a sample size, scales onto a new bitmap, applies the EXIF rotation and saves.
 * onPostExecute then deletes the source and, when built with the product constructor, hands the
 * file name to the Lista_Productos list.
 */
package com.dalreren.software.catalogo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Compressor extends AsyncTask
{
    /**
     * Bound for each side; a picture within both keeps its size and is decoded with a sample size
     * of 1.
     */
    private static final float maxWidth = 1280.0F, maxHeight = 1280.0F;

    private String uniqueID, original_rute, filename;
    private int productoID;
    private Context context;
    private DBManager DB;
    private Lista_Productos superContexto;
    private Boolean isFrontPic = false;

    /**
     * Product constructor: saves as JPEG and, once written, reports back to superContexto with
     * productoID.
     */
    public Compressor(Context context, Lista_Productos superContexto, String uniqueID, int productoID, DBManager DB)
    {
        this.context = context;
        this.DB = DB;
        this.uniqueID = uniqueID;
        this.productoID = productoID;
        this.superContexto = superContexto;
    }

    /**
     * Front picture constructor: with no superContexto nothing is reported after saving, and
     * isFrontPic true saves as PNG.
     */
    public Compressor(Context context, String uniqueID, DBManager DB, Boolean isFrontPic)
    {
        this.context = context;
        this.DB = DB;
        this.uniqueID = uniqueID;
        this.isFrontPic = isFrontPic;
    }

    @Override
    protected Object doInBackground(Object[] objs)
    {
        // objs[0] is the source path and objs[1] the output file name; both are cast to String, so
        // other argument types fail here.
        this.original_rute = (String) objs[0];
        this.filename = (String) objs[1];
        return this.compressImage(this.original_rute);
    }

    @Override
    protected void onPostExecute(Object obj)
    {
        // Runs on the main thread after compression and removes the source file whatever
        // compressImage produced. A picture that was not written (null) is not attached.
        File archivoOriginal = new File(this.original_rute);
        archivoOriginal.delete();
        Log.e("Borrar", "borre el archivo en la ruta: " + archivoOriginal.getAbsolutePath());
        Log.e("Guardar", "guarde la image comprimida en: " + obj);
        if (this.superContexto != null && obj != null)
        {
            this.superContexto.agregarFotosProducto(this.productoID, this.filename);
        }
    }

    public String compressImage(String imagePath)
    {
        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the size into outWidth and outHeight
        // and returns no pixels.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float imgRatio = (float) actualWidth / (float) actualHeight;
        // Example: a 4000 x 3000 picture is landscape, so height becomes 1280 / 4000 * 3000 = 960
        // and width 1280; a 3000 x 4000 picture becomes 960 x 1280.
        if (actualHeight > maxHeight || actualWidth > maxWidth)
        {
            if (imgRatio < 1)
            {
                //portrait
                actualWidth = (int) ((maxWidth / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > 1)
            {
                //landscape
                actualHeight = (int) ((maxHeight / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else
            {
                //square
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }
        // For 4000 x 3000 against 1280 x 960 both ratios round to 3, and 12,000,000 / 9 is under
        // the cap of 2,457,600, so the file is decoded at a third of its size.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        try {
            bmp = BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        // Nothing decoded (out of memory, or no picture): there is nothing to write.
        if (bmp == null)
            return null;
        try
        {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception)
        {
            exception.printStackTrace();
        }
        if (scaledBitmap == null)
            return null;
        // The ratios scale the decoded bitmap, whose size decodeFile left in outWidth and
        // outHeight, onto the target; the bitmap is drawn centred and the matrix scales about the
        // centre, so it fills the canvas.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        bmp.recycle();
        ExifInterface exif;
        try
        {
            exif = new ExifInterface(imagePath);
            // EXIF orientation 6, 3 and 8 call for turns of 90, 180 and 270 degrees; any other
            // value leaves the matrix empty and the copy unturned. A 90 or 270 turn swaps width
            // and height.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Matrix matrix = new Matrix();
            if (orientation == 6)
            {
                matrix.postRotate(90);
            } else if (orientation == 3)
            {
                matrix.postRotate(180);
            } else if (orientation == 8)
            {
                matrix.postRotate(270);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        String filepath = getFilename();
        try
        {
            FileOutputStream out = new FileOutputStream(filepath);
            if (isFrontPic)
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            else
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e)
        {
            e.printStackTrace();
            // Nothing was written, so no path is given back.
            return null;
        }
        return filepath;
    }

    /**
     * Takes the smaller of the two rounded side ratios, then raises it until the decoded pixel
     * count is at most twice the requested area; it returns 1 when the picture already fits.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth)
        {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap)
        {
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Builds the app folder path under external storage for this catalogue, creating missing
     * folders, and appends the file name given to execute, so it needs doInBackground to have set
     * filename.
     */
    public String getFilename()
    {
        File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + (context.getApplicationContext().getPackageName()) + "/Files/Catalogos/" + this.uniqueID + "/DownPics");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + "/" + this.filename;

    }
}
