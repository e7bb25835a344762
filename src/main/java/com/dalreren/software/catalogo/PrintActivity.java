/*
 * Renders a catalogue to a PDF by laying out real views and drawing them onto pages, then offers
 * the file through the system share sheet. onCreate fills a header panel from intent extras and
 * shows a spinner dialog, and printPDF opens a product cursor and posts a Runnable. Each run adds
 * product rows to one LinearLayout until the page is full, then reposts itself after 100 ms so
 * Android can lay out the new rows before their heights are checked and the container is drawn
 * onto a PdfDocument page. The fields below carry cursor position and page state between runs.
 */
package com.dalreren.software.catalogo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class PrintActivity extends AppCompatActivity {

    /**
     * Receives the header and then the product rows; its size is the page size, and whatever it
     * draws becomes each PDF page.
     */
    LinearLayout super_contendor;
    DBManager db;
    /**
     * Shared between runs of drawing_instr; its position marks the next product to lay out, and it
     * steps back with moveToPrevious whenever a row must be built again.
     */
    Cursor actual_prod;
    Handler drawing_wait;
    Runnable drawing_instr;
    PdfDocument document;
    PdfDocument.Page page;
    Paint p;
    AlertDialog progreso;

    /**
     * True when the current page must be closed, or the first one opened, before the next row is
     * added; it starts true so the first run opens page 1.
     */
    boolean new_page_is_needed = true;
    /**
     * Set by the first run that finds the cursor exhausted, so the final page is drawn only on the
     * following run, after the last rows have been laid out.
     */
    boolean last_trigger = false;
    /**
     * True until the first page is finished; while true, the header takes part of the page height.
     */
    boolean primera_pagina = true;

    private ArrayAdapter<CharSequence> disponibilidad;
    int moneda_type;
    boolean is_multi_pic = false;
    private String frontPicfile = "-1";
    private int catstyle_color = -1;
    String uniqueID;

    /**
     * Incremented before each startPage in the loop and used as the page number.
     */
    int x = 0; // paginas
    /**
     * Rows placed on the current page; reset to 0 whenever a page is opened.
     */
    int c = 0; // productos

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_print);
        disponibilidad = ArrayAdapter.createFromResource(this, R.array.existencias, R.layout.support_simple_spinner_dropdown_item);
        db = new DBManager(this);
        ProgressBar espera = new ProgressBar(this);
        espera.setPadding(20,20,20,20);

        // The spinner dialog stays up for the whole build and is cancelled only on the final run.
        progreso = new AlertDialog.Builder(this).setView(espera).create();
        progreso.show();

        super_contendor = findViewById(R.id.contenedor_principal);
        super_contendor.setDrawingCacheEnabled(true);
        super_contendor.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

        // Must come before printPDF, because it sets uniqueID, which selects the products and
        // names the output file.
        setCatalogoInfo();

        // Created on the main thread, so every run of drawing_instr also runs there, which it
        // needs because it touches views.
        drawing_wait = new Handler();
        drawing_instr = new Runnable() {
            @Override
            public void run() {
                // Each pass handles one row; every exit through break reposts the Runnable, so the
                // build advances in 100 ms steps.
                while (actual_prod.moveToNext()){

                    if (new_page_is_needed){
                        boolean zerou = false;
                        Log.e("PrintPDF", "Verificador dentro de while, revisando el contenedor que tiene: " + super_contendor.getChildCount() + " hijos.");
                        Log.e("PrintPDF", "El tamano minimo es: " + (int) getResources().getDimension(R.dimen.CATALOGO_ICON_DIMEN));
                        // A child shorter than twice the icon dimension is treated as not yet laid
                        // out: it is dropped, and the cursor steps back once per dropped child so
                        // its product is built again. Removing a child shifts the later ones down,
                        // hence hijos--.
                        for (int hijos = 0; hijos < super_contendor.getChildCount(); hijos++){
                            if (super_contendor.getChildAt(hijos).getHeight() < (int) getResources().getDimension(R.dimen.CATALOGO_ICON_DIMEN)*2){
                                Log.e("PrintPDF", "Encontre un hijo que tenia 0 de height");
                                super_contendor.removeViewAt(hijos);
                                hijos--;
                                actual_prod.moveToPrevious();
                                zerou = true;
                            }
                        }
                        if (zerou){
                            // This extra step offsets the next run's moveToNext: with the cursor
                            // on unadded row 5 and row 4's view dropped, the cursor goes 5, 4, 3,
                            // and the next run reads row 4 again.
                            actual_prod.moveToPrevious();
                            drawing_wait.postDelayed(drawing_instr, 100);
                            break;
                        }

                        // Page is null only before the first page; otherwise the container is
                        // drawn and the page finished. removeAllViews also removes the header,
                        // which is why primera_pagina turns false here.
                        if (page != null) {
                            super_contendor.draw(page.getCanvas());
                            document.finishPage(page);
                            super_contendor.removeAllViews();
                            primera_pagina = false;
                        }

                        c = 0;
                        new_page_is_needed = false;
                        x++;

                        // Pages take the container's current pixel size, so the container must
                        // already be laid out when this runs.
                        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(super_contendor.getWidth(), super_contendor.getHeight(), x).create();
                        page = document.startPage(pageInfo);
                    }

                    // The row view is built before the fullness check, so on a full page it is
                    // discarded and rebuilt for the next page.
                    LinearLayout producto_view_prueba = (LinearLayout) getProdView(actual_prod, db);
                    // Holds a height in pixels, not a count: the whole container, minus the header
                    // (child 0) on the first page.
                    int numero_maximo_hijos = primera_pagina ? super_contendor.getHeight() - super_contendor.getChildAt(0).getHeight() : super_contendor.getHeight();
                    // Rows per page equal usable height divided by the icon dimension, rounded
                    // down; a 1600 px container with a 400 px header and a 200 px dimension gives
                    // 1200/200 = 6 rows on page 1 and 1600/200 = 8 rows after that.
                    if (c == numero_maximo_hijos/(int) getResources().getDimension(R.dimen.CATALOGO_ICON_DIMEN)){ // Si la pagina ya esta llena
                        new_page_is_needed = true;
                        // Stepping back makes the next run's moveToNext return this same product
                        // as the first row of the new page.
                        actual_prod.moveToPrevious();
                        drawing_wait.postDelayed(drawing_instr, 100);
                        break;
                    }

                    c++;
                    super_contendor.addView(producto_view_prueba);

                }

                // Reached only when moveToNext has run past the end; each break above first steps
                // the cursor back, so it never leaves it at getCount.
                if (actual_prod.getPosition() == actual_prod.getCount()){
                    if (last_trigger){

                        boolean zerou = false;
                        Log.e("PrintPDF", "Verificador fuera de while, revisando el contenedor que tiene: " + super_contendor.getChildCount() + " hijos.");

                        for (int hijos = 0; hijos < super_contendor.getChildCount(); hijos++){
                            if (super_contendor.getChildAt(hijos).getHeight() < (int) getResources().getDimension(R.dimen.CATALOGO_ICON_DIMEN)*2){
                                Log.e("PrintPDF", "Encontre un hijo que tenia 0 de height");
                                super_contendor.removeViewAt(hijos);
                                hijos--;
                                actual_prod.moveToPrevious();
                                zerou = true;
                            }
                        }

                        // Dropped rows are rebuilt; new_page_is_needed makes the next run finish
                        // the current page first, and last_trigger is cleared so the end is again
                        // reached twice before writing.
                        if (zerou){
                            actual_prod.moveToPrevious();
                            last_trigger = false;
                            new_page_is_needed = true;
                            drawing_wait.postDelayed(drawing_instr, 100);
                            return;
                        }

                        try {
                            // With an empty cursor the loop never opened a page, so the header
                            // alone is drawn on a page numbered 0.
                            if (page == null) {
                                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(super_contendor.getWidth(), super_contendor.getHeight(), x).create();
                                page = document.startPage(pageInfo);
                            }
                            super_contendor.draw(page.getCanvas());
                            document.finishPage(page);

                            // The path is fixed per uniqueID, so each print overwrites the last
                            // one. FileOutputStream does not create the "Catalogo PDF" folder, so
                            // it is made first.
                            new File(Environment.getExternalStorageDirectory(), "Catalogo PDF").mkdirs();
                            FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/Catalogo PDF/Catalogo_" + uniqueID + "_alt.pdf"));

                            // PdfDocument.writeTo needs every page finished, which the finishPage
                            // just above ensures for the last one.
                            document.writeTo(fos);
                            fos.close();

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        finally {
                            // Runs whether or not writing failed: the document and cursor are
                            // closed, and whether the file exists decides between sharing it and
                            // just closing. An older file at the same path also counts as
                            // existing.
                            document.close();
                            actual_prod.close();
                            File pdf = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Catalogo PDF/Catalogo_" + uniqueID + "_alt.pdf");
                            if (pdf.exists()) {
                                progreso.cancel();
                                finish();
                                Log.e("PDFCreator", "Encontre el archivo para el intent.");
                                Intent target = new Intent();
                                target.setAction(Intent.ACTION_SEND);
                                // getUriForFile turns the path into a content URI under this
                                // authority, which has to match a FileProvider configured for the
                                // app; the receiving app reads the PDF through that URI.
                                target.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.dalreren.software.catalogo.androidd.fileprovider", pdf));
                                target.setType("application/pdf");
                                startActivity(Intent.createChooser(target, getApplicationContext().getString(R.string.menu_compartir_con)));
                            }
                            else{
                                progreso.cancel();
                                finish();
                            }
                        }
                    }
                    else{
                        last_trigger = true;
                        drawing_wait.postDelayed(drawing_instr, 100);
                    }
                }
            }
        };

        printPDF();
    }

    /**
     * Fills the header panel from intent extras and sets uniqueID, moneda_type, is_multi_pic,
     * catstyle_color and frontPicfile, which row building and file naming read later.
     */
    public void setCatalogoInfo(){
        LinearLayout layout_info_principal = findViewById(R.id.print_catalogo_info_contenedor);
        ImageView print_catstyle_design = findViewById(R.id.print_catstyle_design);
        TextView print_nombre_cat = findViewById(R.id.print_catalogo_info_nombre);
        TextView print_codigo_cat = findViewById(R.id.print_catalogo_info_codigo);
        TextView print_autor_cat = findViewById(R.id.print_catalogo_info_autor);
        TextView print_contacto_catalogo = findViewById(R.id.print_catalogo_info_contacto);
        TextView print_descrip_catalogo = findViewById(R.id.print_catalogo_info_descripcion);
        LinearLayout ll_fb = findViewById(R.id.print_catalogo_info_fb_container);
        LinearLayout ll_ig = findViewById(R.id.print_catalogo_info_ig_container);
        TextView tv_fb_user = findViewById(R.id.print_catalogo_info_fb_user);
        TextView tv_ig_user = findViewById(R.id.print_catalogo_info_ig_user);

        is_multi_pic = getIntent().getBooleanExtra("catinfo_imp", false);

        moneda_type = getIntent().getIntExtra("catinfo_moneda", 0);
        catstyle_color = getIntent().getIntExtra("catinfo_style_color", -1);
        frontPicfile = getIntent().getStringExtra("catinfo_front_pic");

        uniqueID = getIntent().getStringExtra("catinfo_uniqueid");

        print_codigo_cat.setText(getIntent().getStringExtra("catinfo_uniqueid"));

        print_nombre_cat.setText(getIntent().getStringExtra("catinfo_nombre"));
        print_autor_cat.setText(getIntent().getStringExtra("catinfo_creador"));
        print_descrip_catalogo.setText(getIntent().getStringExtra("catinfo_descripcion"));
        print_contacto_catalogo.setText(getIntent().getStringExtra("catinfo_telefono"));

        int categorie_id = getIntent().getIntExtra("catinfo_categoria", -1);
        // Styling needs a valid category: a style colour tints the existing background, otherwise
        // the category's own background and icon are used.
        if (categorie_id != -1) {
            if (catstyle_color != -1){
                Log.e("Test", "Aplique un tinte de color: " +catstyle_color);
                // mutate() gives this view its own drawable state, so the tint does not spread to
                // other views that share the same drawable.
                layout_info_principal.getBackground().mutate().setTint(catstyle_color);
            }
            else{
                layout_info_principal.setBackground(Categorias.getDrawableCategoria(getApplicationContext(), categorie_id));
                print_catstyle_design.setImageDrawable(Categorias.getDrawableIcon(getApplicationContext(), categorie_id));
            }
        }
        else{
            Log.e("Test", "Invalid Categorie");
        }

        // A custom front picture from the catalogue's DownPics folder replaces the icon, even one
        // just set from the category.
        if (!frontPicfile.equals("-1")){
            Log.e("Test", "Si encontre una foto personalizada: _" + frontPicfile + "_");
            String picPath = Environment.getExternalStorageDirectory()+"/Android/data/"+getApplicationContext().getPackageName()+"/Files/Catalogos/" + uniqueID + "/DownPics/";
            Bitmap myBitmap = BitmapFactory.decodeFile(picPath + frontPicfile);
            print_catstyle_design.setImageBitmap(myBitmap);
        }

        // The Facebook and Instagram rows appear only when their extras are present.
        if (getIntent().getStringExtra("catinfo_fb") != null){
            ll_fb.setVisibility(View.VISIBLE);
            tv_fb_user.setText("fb.com/" + getIntent().getStringExtra("catinfo_fb"));
        }
        if (getIntent().getStringExtra("catinfo_ig") != null){
            ll_ig.setVisibility(View.VISIBLE);
            tv_ig_user.setText("@" + getIntent().getStringExtra("catinfo_ig"));
        }
    }

    /**
     * BigDecimal.valueOf reads the double as it prints, so 2.675 rounds to 2.68. doubleValue drops
     * trailing zeros, so 68.50 prints as "68.5".
     */
    public String roundTwoDecimals(double d) {
        return ""+BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Maps a stock code to a label in the existencias array by index; an index just past the end
     * falls back one place, so 3 on a 3-entry array gives entry 2. An index two or more past the
     * end throws from the second getItem.
     */
    public String getDisponibilidad(int disponibilidad){
        String existencia;
        try {
            existencia = this.disponibilidad.getItem(disponibilidad).toString();
        }
        catch (IndexOutOfBoundsException e){
            existencia =  this.disponibilidad.getItem(disponibilidad - 1).toString();
        }
        return existencia;
    }

    /**
     * Loads one product picture and returns a small, lossy copy for a PDF row, or null if the file
     * cannot be decoded.
     */
    public Bitmap getBitmapFrom(String filename, String uniqueID){

        File mF = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+getApplicationContext().getPackageName()+"/Files/Catalogos/" + uniqueID + "/DownPics");
        Bitmap British_Art = BitmapFactory.decodeFile(mF + File.separator +filename);
        // A missing or undecodable picture leaves its slot empty.
        if (British_Art == null) return null;

        // Haciendo el "hack" para que la imagen no sea de buena calidad (y ocupe menos memoria)

        float width = British_Art.getWidth();
        float height = British_Art.getHeight();
        float spect =  height/width;
        // Width is fixed at twice the icon dimension and height keeps the aspect ratio: a 1200x900
        // picture with a 100 px dimension becomes 200x150.
        float nwidth = (int) getResources().getDimension(R.dimen.CATALOGO_ICON_DIMEN)*2;
        float nheight = spect*nwidth;

        Bitmap British_Art_Low = Bitmap.createScaledBitmap(British_Art, (int) nwidth, (int) nheight, true);
        File cachFile = null;

        try {
            // The scaled bitmap is written as JPEG at quality 50 to a new temp file with a
            // time-based suffix and then read back, so the returned bitmap carries the compression
            // loss.
            cachFile = File.createTempFile("cat_prod_temp", "" + System.currentTimeMillis());
            FileOutputStream out = new FileOutputStream(cachFile);
            British_Art_Low.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap retorno = BitmapFactory.decodeFile(cachFile.getPath());
        return retorno;
    }

    /**
     * Builds one row view from the cursor's current row without moving that cursor; the caller
     * decides whether it goes on the page.
     */
    public View getProdView(Cursor actual, DBManager db){
        LinearLayout my_view = (LinearLayout) getLayoutInflater().inflate(R.layout.print_producto_micatalogo, null, false);

        LinearLayout contenedor = my_view.findViewById(R.id.producto_micatalogo_contenedor);

        ImageViewFront IMG_M_C_1 = my_view.findViewById(R.id.producto_micatalogo_icono1);
        ImageViewFront IMG_M_C_2 = my_view.findViewById(R.id.producto_micatalogo_icono2);

        TextView TV_M_C_NOM = my_view.findViewById(R.id.producto_micatalogo_nombre);

        TextView TV_M_C_DIS = my_view.findViewById(R.id.producto_micatalogo_existencia);

        TextView TV_M_C_DESC = my_view.findViewById(R.id.producto_micatalogo_icono_descuento);
        TextView TV_M_C_MONE = my_view.findViewById(R.id.producto_micatalogo_moneda);
        TextView TV_M_C_PREC = my_view.findViewById(R.id.producto_micatalogo_precio);
        TextView TV_M_C_ORIGPREC = my_view.findViewById(R.id.producto_micatalogo_precio_sin_descuento);
        TextView TV_M_C_DES = my_view.findViewById(R.id.producto_micatalogo_descripcion);

        Producto Actual = new Producto(actual.getInt(actual.getColumnIndex("Product_ID")), true, actual.getString(actual.getColumnIndex("Product_Name")),
                actual.getInt(actual.getColumnIndex("Product_Stock")), actual.getString(actual.getColumnIndex("Product_Description")), actual.getDouble(actual.getColumnIndex("Product_Price")),
                actual.getDouble(actual.getColumnIndex("Product_Discount")));

        Actual.setUniqueID(uniqueID);

        TV_M_C_NOM.setText(Actual.getNombre());
        TV_M_C_DIS.setText(getDisponibilidad(Actual.getExistencias()));

        Cursor allImages = db.getAllImagesFrom(Actual.getProductID());
        int k = 0;
        String current_path = null;
        // Single-picture mode shows only the first image; multi-picture mode fills the two slots
        // with the first two images in cursor order and ignores the rest.
        if (allImages.moveToFirst()){
            if (!is_multi_pic) {
                current_path = allImages.getString(allImages.getColumnIndex("Image_Local_Path"));
                IMG_M_C_1.setImageBitmap(getBitmapFrom(current_path, Actual.getUniqueID()));
                IMG_M_C_2.setVisibility(View.GONE);
            }
            else {
                do {
                    k++;
                    switch (k) {
                        case 1:
                            current_path = allImages.getString(allImages.getColumnIndex("Image_Local_Path"));
                            IMG_M_C_1.setImageBitmap(getBitmapFrom(current_path, Actual.getUniqueID()));
                            break;
                        case 2:
                            current_path = allImages.getString(allImages.getColumnIndex("Image_Local_Path"));
                            IMG_M_C_2.setImageBitmap(getBitmapFrom(current_path, Actual.getUniqueID()));
                            break;
                    }
                } while (allImages.moveToNext());
                // Only z == 2 matters: when just one image was found (k = 1) the second slot is
                // hidden, and with two or more images the loop does not run.
                for (int z = k+1; z <= 2; z++){
                    if (z == 2){
                        IMG_M_C_2.setVisibility(View.GONE);
                    }
                }
            }
        }
        else{
            // Without images a placeholder fills slot 1, and slot 2 is removed from the row
            // outright.
            IMG_M_C_1.setImageDrawable(getResources().getDrawable(R.drawable.ic_catalogo_producto_individual5));
            contenedor.removeView(IMG_M_C_2);
        }
        allImages.close();

        TV_M_C_MONE.setText(Categorias.getMonedaName(this, moneda_type));

        // The discount is a percentage; the badge prints it as a Double, as in "-15.0 %".
        if (Actual.isDiscounted()){
            TV_M_C_DESC.setVisibility(View.VISIBLE);
            TV_M_C_ORIGPREC.setVisibility(View.VISIBLE);

            TV_M_C_ORIGPREC.setPaintFlags(TV_M_C_ORIGPREC.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            TV_M_C_DESC.setText("-"+Actual.getDescuento()+" %");
            // The final price is price minus price*discount/100: 100.0 at 15 gives 85.0 and prints
            // as "85.0".
            TV_M_C_PREC.setText(roundTwoDecimals(Actual.getPrecio() - Actual.getPrecio()*Actual.getDescuento()/100));
            TV_M_C_ORIGPREC.setText("" + Actual.getPrecio());
        }
        else{
            TV_M_C_DESC.setVisibility(View.GONE);
            TV_M_C_ORIGPREC.setVisibility(View.GONE);

            TV_M_C_ORIGPREC.setPaintFlags(TV_M_C_ORIGPREC.getPaintFlags() &(~Paint.STRIKE_THRU_TEXT_FLAG));

            TV_M_C_PREC.setText("" + Actual.getPrecio());
        }

        TV_M_C_DES.setText(Actual.getDescripcion());

        return my_view;

    }

    /**
     * Resets per-build state and posts the first run. It must follow the creation of drawing_instr
     * and the call to setCatalogoInfo, which supplies uniqueID.
     */
    private void printPDF(){

        document = new PdfDocument();
        actual_prod = db.getAllReversedProductsFrom(uniqueID);
        page = null;

        p = new Paint();
        x = 0;
        c = 0;

        Log.e("PrintPDF", "====== Empezando proces de printPDF =======");

        drawing_wait.post(drawing_instr);

    }

}
