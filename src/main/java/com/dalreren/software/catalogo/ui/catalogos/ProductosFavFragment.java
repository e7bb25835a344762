/*
 * Shows the favourite products stored in the local database as a list, and lets the user remove a
 * favourite or open a dialog that pages through a product's downloaded pictures. When the view is
 * created, the fragment reuses the product list held in its ViewModel if there is one. Otherwise
 * it creates an empty list, attaches an adapter to it, and fills it from a database cursor one row
 * at a time. Each row becomes a Producto marked as favourite, and it gets a front icon only when
 * that image file exists in the catalogue's DownPics folder on external storage. The image dialog
 * keeps its ViewFlipper in a field so that the fragment's own click handler can flip it or open
 * the product's catalogue in Lista_Productos.
 */
package com.dalreren.software.catalogo.ui.catalogos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dalreren.software.catalogo.DBManager;
import com.dalreren.software.catalogo.ListaProductosViewModel;
import com.dalreren.software.catalogo.Lista_Productos;
import com.dalreren.software.catalogo.MainActivity;
import com.dalreren.software.catalogo.Producto;
import com.dalreren.software.catalogo.ProductosAdapter;
import com.dalreren.software.catalogo.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Works both as the click listener for the image dialog's buttons and as the
 * ProductosAdapter.ListActivity callback, so one instance is passed to the adapter twice.
 */
public class ProductosFavFragment extends Fragment implements View.OnClickListener, ProductosAdapter.ListActivity {

    //Descargas
    private FirebaseAuth mAuth;

    //Database
    private FirebaseFirestore eDB;
    /**
     * Local database used for favourites, front images, picture lists and catalogue lookups; it is
     * created in IniComponents, so it is null until onCreateView runs.
     */
    private DBManager DB;

    boolean catalogosVacios;

    //Storage (imagenes)
    private StorageReference mStorageRef;

    //Recycler view
    private LinearLayoutManager RecyclerManager;
    private RecyclerView Contenedor_Productos;
    /**
     * Rebuilt on every onCreateView and always wrapped around the ViewModel's list, so removals
     * through it work on the list the ViewModel keeps.
     */
    private ProductosAdapter RecyclerAdapter;

    //Slider
    private ViewFlipper slider;

    //ViewModel
    ListaProductosViewModel ProductosFavViewModel;

    @Override
    public void onAttach(Context context) {
        // The cast below throws ClassCastException if the host is anything other than
        // MainActivity, so this fragment can only be attached there.
        super.onAttach(context);
        //Let presumable father know we have our current fragment here!
        MainActivity mParent;
        mParent = (MainActivity)context;
        mParent.currentFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to this fragment, so its list outlives a view rebuild such as a
        // rotation, and Cargar_Productos_Fav then skips the database query.
        ProductosFavViewModel = ViewModelProviders.of(this).get(ListaProductosViewModel.class);

        View vista = inflater.inflate(R.layout.fragment_productos_fav, container, false);

        // Must run before Cargar_Productos_Fav, which needs DB and the RecyclerView with its
        // layout manager already set.
        IniComponents(vista);

        Cargar_Productos_Fav();

        return vista;
    }


    /**
     * Builds a cancelable dialog from dialogo_compra_plus; the positive button has an empty
     * listener, so pressing it only closes the dialog.
     */
    public void showWelcomePremium()
    {
        //Create our dialog
        AlertDialog dialog;
        AlertDialog.Builder builder;

        //Inflate the title an message for the alert
        View dView;
        dView = getLayoutInflater().inflate(R.layout.dialogo_compra_plus,null);

        builder = new AlertDialog.Builder(getContext()).setView(dView);

        builder.setCancelable(true);

        builder.setPositiveButton(getContext().getString(R.string.dialogo_premium_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog = builder.create();
        dialog.show();
    }

    private void IniComponents(View view)
    {
        //Database, Email, Etc
        mAuth = FirebaseAuth.getInstance();
        eDB = FirebaseFirestore.getInstance();
        DB = new DBManager(getContext());

        catalogosVacios = true;

        //Referencia a la peticion
        mStorageRef = FirebaseStorage.getInstance().getReference();

        //Linear manager
        RecyclerManager = new LinearLayoutManager(getContext());

        //Recycler
        Contenedor_Productos = view.findViewById(R.id.Contenedor_Productos);

        Contenedor_Productos.setLayoutManager(RecyclerManager);
    }

    /**
     * The database is read only on the first build, while the ViewModel list is still null; later
     * builds show the kept list without checking for favourites changed since.
     */
    private void Cargar_Productos_Fav()
    {
        //Revisamos si tenemos algo en el modelo para reconstruir la lista anterior
        if(ProductosFavViewModel.getProductos_lista_temp() == null)
        {
            //Cargarlo a nuestro actual model
            ProductosFavViewModel.setProductos_lista_temp(new ArrayList<Producto>());

            //Y cargarlo a nuesto adapter
            RecyclerAdapter = new ProductosAdapter(getContext(),1, ProductosFavViewModel.getProductos_lista_temp(), this,this);

            // The adapter must be attached before the loop, because agregarFila reaches it through
            // Contenedor_Productos.getAdapter() and would throw NullPointerException otherwise.
            Contenedor_Productos.setAdapter(RecyclerAdapter);

            // Each cursor row is one favourite product; an empty result leaves an empty list that
            // is still stored in the ViewModel, so it is not queried again.
            Cursor consulta = DB.getAllFavProducts();

            // Recorremos y agregamos
            while(consulta.moveToNext())
            {
                agregarFila(consulta);
            }
            consulta.close();
        }
        else
        {
            //Ya hay algo en viewmodel, cargarlo al adapter directamente
            RecyclerAdapter = new ProductosAdapter(getContext(),1, ProductosFavViewModel.getProductos_lista_temp(), this,this);

            Contenedor_Productos.setAdapter(RecyclerAdapter);
        }

    }

    /**
     * Reads the row the cursor is on without moving it, so the caller must position the cursor
     * first; the picture folder is built from the row's catalogue unique ID under the app's
     * external Files/Catalogos directory.
     */
    public void agregarFila(Cursor consulta)
    {
        //Sacar imagenes del directorio
        String filesDir = Environment.getExternalStorageDirectory() + "/Android/data/"  + FacebookSdk.getApplicationContext().getPackageName() + "/Files/Catalogos/" + consulta.getString(consulta.getColumnIndex("Product_Catalog_Unique")) + "/DownPics/";

        //Crear los objetos
        Producto nuevoProducto = new Producto(consulta.getInt(consulta.getColumnIndex("Product_ID"))
                                              , false
                                              , consulta.getString(consulta.getColumnIndex("Product_Name"))
                                              , consulta.getInt(consulta.getColumnIndex("Product_Stock"))
                                              , consulta.getString(consulta.getColumnIndex("Product_Description"))
                                              , consulta.getDouble(consulta.getColumnIndex("Product_Price"))
                                              , consulta.getDouble(consulta.getColumnIndex("Product_Discount"))
                                                );

        //Le agregamos el catalogo
        nuevoProducto.setUniqueID(consulta.getString(consulta.getColumnIndex("Product_Catalog_Unique")));

        // Only a strictly positive discount sets the flag: a discount of 0.15 marks the product,
        // while 0 leaves it unflagged even though the amount is still passed to the constructor.
        if(consulta.getDouble(consulta.getColumnIndex("Product_Discount")) > 0)
        {
            nuevoProducto.setDiscounted(true);
        }

        // Every row read here comes from getAllFavProducts, so the flag is set unconditionally.
        nuevoProducto.setFav(true);

        //Agregar las imagenes - icono principal local
        if(DB.getFrontImage(consulta.getInt(consulta.getColumnIndex("Product_ID"))) != null)
        {
            // A name recorded in the database is not enough; if the file has not been downloaded,
            // the icon stays at its default and, unlike the null case, nothing is logged.
            if(new File(filesDir + File.separator + DB.getFrontImage(consulta.getInt(consulta.getColumnIndex("Product_ID")))).exists())
            {
                nuevoProducto.setFrontIcon(DB.getFrontImage(consulta.getInt(consulta.getColumnIndex("Product_ID"))));
            }
        }
        else
        {
            //La imagen es null, se deja el icono por default
            Log.e("Images","No encontre imagenes en id: " + consulta.getInt(consulta.getColumnIndex("Product_ID")));
        }

        //Listo, agregar producto a lista y actualizar interfaz
        ((ProductosAdapter)Contenedor_Productos.getAdapter()).insertOnTop(nuevoProducto);
    }

    @Override
    public void onClick(View v) {
        // Only the three dialog buttons registered in onSingleClick reach this method; any other
        // id falls through and does nothing.
        switch (v.getId())
        {
            case R.id.dialogo_verimagenes_izquierda:
                // slider is assigned only when the image dialog opens, and the arrow buttons exist
                // only inside that dialog, so it is set before either arrow can be pressed.
                slider.showPrevious();
                break;
            case R.id.dialogo_verimagenes_derecha:
                slider.showNext();
                break;
            case R.id.dialogo_verimagenes_catalogo:
                abrirCatalogo(v);
                break;
        }
    }

    /**
     * The view's tag must hold the catalogue unique ID that onSingleClick put on the button; that
     * ID is both the lookup key and the uniqueID extra.
     */
    public void abrirCatalogo(View v)
    {
        Intent abrirCatalogo = new Intent(getContext(),Lista_Productos.class);

        //Por tag tenemos el uniqueID del catalogo, sacamos los datos a usar
        Cursor datosCatalogo = DB.getCatalogByUID((String) v.getTag());

        // If no catalogue row matches, no activity is started and the click does nothing visible;
        // the cursor is still closed below in both cases.
        if(datosCatalogo.moveToFirst())
        {
            //Cargamos los datos para investigar mas profundo
            abrirCatalogo.putExtra("uniqueID",(String) v.getTag());
            abrirCatalogo.putExtra("Nombre", datosCatalogo.getString(datosCatalogo.getColumnIndex("Catalogo_Name")));
            abrirCatalogo.putExtra("Categoria", datosCatalogo.getInt(datosCatalogo.getColumnIndex("Catalogo_Category")));
            abrirCatalogo.putExtra("Moneda", datosCatalogo.getInt(datosCatalogo.getColumnIndex("Catalogo_Currency")));
            abrirCatalogo.putExtra("Descripcion", datosCatalogo.getString(datosCatalogo.getColumnIndex("Catalogo_Description")));
            // The Catalogo_Owner column is sent under the DisplayName key, so the receiving
            // activity must read it by that key.
            abrirCatalogo.putExtra("DisplayName",datosCatalogo.getString(datosCatalogo.getColumnIndex("Catalogo_Owner")));

            startActivity(abrirCatalogo);
        }
        datosCatalogo.close();

    }

    /**
     * Tapping the favourite icon removes the product; a tap anywhere else on the row opens the
     * picture dialog.
     */
    @Override
    public void onSingleClick(View view, Producto data, int position) {

        //Quitar fav
        if(view.getId() == R.id.producto_micatalogo_fav)
        {
            //Quitar de la DB
            DB.setFavoritoOFF(data.getProductID());

            //Quitar del adapter y el ViewModel
            RecyclerAdapter.removeProducto(data);
        }
        else //Abrir dialogo completo
        {
            //Inflar la vista del dialogo de imagenes
            View dView;
            // A new dialog view and flipper are inflated on each tap, and slider is replaced with
            // the new one, so the arrows always move the dialog opened most recently.
            dView = getLayoutInflater().inflate(R.layout.dialogo_ver_imagenes,null);

            //Flipper
            slider = dView.findViewById(R.id.slider_imagenes);

            //Botones para el movimiento
            ImageButton izquierda =  dView.findViewById(R.id.dialogo_verimagenes_izquierda);
            ImageButton derecha = dView.findViewById(R.id.dialogo_verimagenes_derecha);

            izquierda.setOnClickListener(this);
            derecha.setOnClickListener(this);

            //Remover botones
            dView.findViewById(R.id.dialogo_verimagenes_editar).setVisibility(View.GONE);
            dView.findViewById(R.id.dialogo_verimagenes_eliminar).setVisibility(View.GONE);

            //Boton para ver el catalogo
            Button verCatalogo =  dView.findViewById(R.id.dialogo_verimagenes_catalogo);
            // Carries the product's catalogue unique ID to abrirCatalogo through the fragment's
            // onClick.
            verCatalogo.setTag(data.getUniqueID());
            verCatalogo.setOnClickListener(this);

            //Cargar slide
            //Set the imageview with its assigned images
            String filesDir = Environment.getExternalStorageDirectory() + "/Android/data/"  + FacebookSdk.getApplicationContext().getPackageName() + "/Files/Catalogos/" + data.getUniqueID() + "/DownPics/";

            // Fetches every image row recorded for this product; the file for each row is checked
            // separately below.
            Cursor Fotografias = DB.getAllImagesFrom(data.getProductID());

            while(Fotografias.moveToNext())
            {
                PhotoView imageView;
                imageView = new PhotoView(FacebookSdk.getApplicationContext());
                // The plain tag holds the image's relative file name, and the keyed tags hold its
                // image ID and product ID.
                imageView.setTag(Fotografias.getString(Fotografias.getColumnIndex("Image_Local_Path")));
                imageView.setTag(R.integer.Catalogo_TAG_ImagenID, Fotografias.getInt(Fotografias.getColumnIndex("Image_ID")));
                imageView.setTag(R.integer.Catalogo_TAG_productoID, data.getProductID());

                boolean pintar = false;

                // filesDir already ends with a slash, so the stored path is appended directly; a
                // row whose file is missing is skipped, so a product with no downloaded pictures
                // shows an empty slider.
                if(new File(filesDir + Fotografias.getString(Fotografias.getColumnIndex("Image_Local_Path"))).exists())
                {
                    pintar = true;
                    imageView.setImageBitmap(BitmapFactory.decodeFile(filesDir + Fotografias.getString(Fotografias.getColumnIndex("Image_Local_Path"))));
                }

                if(pintar)
                {
                    slider.addView(imageView);
                }

            }

            // Closed only after the loop, because every pass reads columns from the current row.
            Fotografias.close();

            //Create our dialog
            androidx.appcompat.app.AlertDialog dialog;
            androidx.appcompat.app.AlertDialog.Builder builder;

            // The dialog has no buttons of its own; it closes through the back button or a touch
            // outside, and navigation uses the arrows and the catalogue button registered above.
            builder = new androidx.appcompat.app.AlertDialog.Builder(getContext()).setView(dView);

            dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onLongClick(View view, Producto data, int position) {

    }

    @Override
    public String getUniqueID() {
        return null;
    }

    @Override
    public void downloadPicture( String uniqueID, String image) {

    }

}
