/*
 * Shows one catalogue's products from the local SQLite store. The owner can add, edit, bulk-edit
 * and delete products with up to four pictures each, filter the list by name, price, discount and
 * stock, and share the catalogue as a generated PDF or through PrintActivity. Products and
 * selection state live in ListaProductosViewModel, so a recreated activity reuses the list instead
 * of rereading the database. Pictures flow from the add/edit dialogs to a picker or camera and
 * back through onActivityResult, using the four-slot imagenes_uri list plus the pending
 * imagenes_agregar and imagenes_quitar lists, which are applied only when a dialog is confirmed.
 * Creator details and the premium flag come from Firestore, and the 25-product limit for
 * non-premium users leads into a Play Billing purchase that is written back to Firestore. onCreate
 * must call initComponents before setCatalogoInfo and addProductos, because both read uniqueID and
 * the picture folder built there.
 */
package com.dalreren.software.catalogo;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.hbb20.CountryCodePicker;
import com.soltario.pdfgenerator.CreatePdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for its own views and for the views of every dialog it inflates, as
 * the checkbox listener for the search filters, as the adapter's row callback and as the billing
 * purchase listener. Most state therefore sits in fields shared between dialogs opened in onClick
 * and results that arrive later in onActivityResult or async callbacks.
 */
public class Lista_Productos extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ProductosAdapter.ListActivity, PurchasesUpdatedListener {

    //Auth Propertie
    private FirebaseAuth mAuth;

    //FB Storage
    private StorageReference mStorageRef;
    /**
     * True while a single-product or bulk edit dialog is open, and cleared on confirm or cancel.
     * The picker and camera buttons and onActivityResult use it, together with the selection size,
     * to decide whether typed fields go into the selected product or into a temporary new product.
     */
    private boolean actualizando = false;
    /**
     * Stored pictures the user removed in the edit dialog. They are deleted only when the dialog
     * is confirmed: first the database row by its Uri, then the file in the DownPics folder named
     * by the Uri's last path segment.
     */
    private ArrayList<Uri> imagenes_quitar = new ArrayList<>();
    private ArrayList<DocumentSnapshot> imagenes_actuales = new ArrayList<>();
    /**
     * Pictures picked or shot while a dialog is open and not yet stored. The edit dialogs and the
     * rebuilt add dialog copy these on confirm. A pick that finds no free slot is taken back out,
     * so this list only holds pictures that are visible in the dialog.
     */
    private ArrayList<Uri> imagenes_agregar = new ArrayList<>();
    /**
     * Content Uri handed to the camera as EXTRA_OUTPUT. onActivityResult reads this field for
     * request code 3 instead of the returned intent, so it must be set before the camera is
     * started.
     */
    private Uri currentPhotoUri;

    // FB Database
    private FirebaseFirestore eDB;

    /**
     * Keeps the most recently created add or single-edit dialog.
     */
    private AlertDialog temp_alert;

    //Contact propertie
    private long contact_phone_number = 0;
    /**
     * Contact permissions read from the member's Firestore document. Each one gates its own
     * contact button in onClick, and they stay false until the read succeeds or when no phone
     * number is stored.
     */
    private boolean wp = false, msg = false, tel = false;
    /**
     * Country calling code placed after the "+" in the dial, SMS and messaging links. It comes
     * from the member's "cpp" field, or from the device locale's country when that field is
     * missing.
     */
    private int phone_cpp;

    // current filename
    private String currentPhotoPath;

    //Mensaje de lista vacia
    private TextView vacio;
    /**
     * Currency index from the "Moneda" extra, defaulting to 1. It is handed to the adapter for row
     * prices and to Categorias.getMonedaName when writing PDF prices.
     */
    private int moneda_type = 0;
    /**
     * "-1" means the catalogue has no custom cover picture. Any other value is a file name inside
     * Ruta_base, used for the header image and the PDF cover.
     */
    private String front_picture_filename = "-1";
    /**
     * -1 means the catalogue uses its category's drawable and colour. Any other value is an ARGB
     * colour used to tint the header and to colour the PDF header box.
     */
    private int CatStyle_color = -1;

    //Button para el menu de agregar imagen
    private Button boton_imagenes_temp;
    /**
     * Exactly four slots, matching the dialog's four image views: index 0 is imagen1 and index 3
     * is imagen4, and null marks an empty slot. Each reset clears the list and adds four nulls,
     * and replacements use remove(i) followed by add(i, uri), because get(0) to get(3) are read
     * directly and a shorter list would throw.
     */
    public ArrayList<Uri> imagenes_uri = new ArrayList<>();
    private ImageButton boton_subir;
    /**
     * Folder holding product and cover pictures, ending in "/": external storage, then
     * Android/data/<package>/Files/Catalogos/<uniqueID>/DownPics/. Database image rows store names
     * relative to it, so any path built from a row is Ruta_base plus the stored name.
     */
    private String Ruta_base;

    //Productos RecyclerView
    private RecyclerView Contenedor_Productos;
    private LinearLayoutManager RecyclerManager;
    private ProductosAdapter RecyclerAdapter;
    /**
     * Filter toggles shown while searching. Each one narrows the list in filtrarProducto only
     * while it is checked.
     */
    private CheckBox busqueda_filtro_precio,busqueda_filtro_descuento,busqueda_filtro_exitencias;
    private Spinner busqueda_filtro_existencias_lista;
    private SeekBar busqueda_filtro_precio_rango;
    private TextView busqueda_filtro_precio_actual;
    /**
     * Highest product price seen so far. It only grows, and the price seekbar's maximum follows it
     * through subirMaxPrecio.
     */
    private double maxPrecio=0;

    //Botones del Dialogo
    private FloatingActionButton fab_add_new;
    private LinearLayout shareContainer;
    private LinearLayout contactContainer;
    private View Dialogo_EditarNuevo_Producto;

    /**
     * Local SQLite helper for products and their pictures. It is the source of truth: in-memory
     * Producto objects are changed to mirror each write.
     */
    private DBManager DB;
    private Button boton_cancelar;

    //Componentes del searchbar
    private EditText barra_busqueda_entrada;
    private ImageButton barra_busqueda_buscar_cancelar,barra_busqueda_buscar;
    private TextView barra_busqueda_titulo;
    private LinearLayout busqueda_filtros_contenedor,catalogo_info_contenedor;

    //Propiedades generales del catalogo
    private String uniqueID;
    /**
     * Public flag set to true once a product is added through either add dialog.
     */
    public boolean justo_ahora = false;
    /**
     * True when the activity was opened without the "exCatalogo" extra, i.e. the catalogue belongs
     * to the user. Only the owner sees the add button and the sharing tools.
     */
    public boolean myCatalogo = false;
    private View layout_compartir;
    private AlertDialog dialogo_compartir;

    /**
     * Obtained through ViewModelProviders, so it outlives configuration changes. It carries the
     * product list, the filtered list, the selection, the temporary new product and the premium
     * flag across a recreated activity.
     */
    ListaProductosViewModel ProductosViewModel;

    //PDF Creator propert
    private LinearLayout contenedor_pdf_alt;
    /**
     * ViewFlipper inside the picture viewer dialog. onClick pages it with the left and right
     * buttons, so it refers to whichever viewer dialog was opened last.
     */
    private ViewFlipper slider;
    /**
     * PDF_Current_Categoria stays 0 until setCatalogoInfo stores a real category. PDF_Current_CPP
     * is replaced by the member's stored code when the Firestore document has one.
     */
    private int PDF_Current_Color = 0,PDF_Current_Categoria = 0, PDF_Current_CPP=502;
    /**
     * Title and description come from the intent. Creator name, email and phone arrive later from
     * Firestore, so a PDF made before that read finishes shows the initial empty strings.
     */
    private String PDF_Current_CatalogoTitulo="", PDF_Current_CatalogoNombre="",
            PDF_Current_CatalogoEmail="", PDF_Current_CatalogoTel="",
            PDF_Current_CatalogoDescripcion="";
    /**
     * Either one can become null when the Firestore document lacks the field. CrearPDF leaves out
     * the matching social-media cell in that case.
     */
    private String PDF_Current_FB = "", PDF_Current_IG="";
    /**
     * Holds the last state of the "all images" choice.
     */
    private Boolean PDF_AllImages_Check=false;

    //Billing
    private BillingClient billingClient;
    /**
     * Non-cancelable progress dialog shown while the billing client connects and looks up the
     * product. loadSku dismisses it just before the purchase screen opens.
     */
    AlertDialog cargando_compra;
    private static int uploading;

    /**
     * Owner and visitor modes share this screen. The intent extra "exCatalogo" hides the add
     * button and sharing row and shows the contact row instead. The order of calls matters: the
     * ViewModel must exist before addProductos reads it, and initComponents must set uniqueID and
     * the picture folder before setCatalogoInfo and addProductos use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista__productos);

        //ActionBar - Toolbar
        setSupportActionBar(findViewById(R.id.toolbar));
        // The up arrow is handled in onOptionsItemSelected, which closes the activity directly.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The ViewModel keeps the product list across rotation, which lets addProductos skip the
        // database on recreation.
        ProductosViewModel = ViewModelProviders.of(this).get(ListaProductosViewModel.class);

        // Sets uniqueID, the picture folder and all listeners, so it must come first.
        initComponents();
        setCatalogoInfo();

        // Generar productos y Adapter y poner nuestro layout info
        addProductos();

        FloatingActionButton fabAdd = findViewById(R.id.agregar_producto);

        // Visitors only get the contact buttons. The default of false treats the catalogue as the
        // user's own.
        if(getIntent().getBooleanExtra("exCatalogo",false)) {
            fabAdd.hide();
            shareContainer.setVisibility(View.GONE);
            contactContainer.setVisibility(View.VISIBLE);
        } else{
            // The add button is the only view whose click listener depends on the mode.
            myCatalogo=true;
            contactContainer.setVisibility(View.GONE);
            shareContainer.setVisibility(View.VISIBLE);
            fabAdd.setOnClickListener(this);
        }

    }

    /**
     * Opens PrintActivity with the catalogue's data as extras. The imprimir flag travels as
     * "catinfo_imp", and the creator-related extras are whatever the Firestore read has stored so
     * far. When CatStyle_color is -1, the category index is what describes the style.
     */
    private void CreatealtPDF(boolean imprimir)
    {
        Log.e("Test", "Voy a mandar el color: " + CatStyle_color);
        Log.e("Test", "Voy a mandar la foto " + front_picture_filename);
        // Each extra key read by PrintActivity is set here under a "catinfo_" name.
        Intent alt_pdf = new Intent(Lista_Productos.this,PrintActivity.class);
        alt_pdf.putExtra("catinfo_uniqueid", uniqueID);
        alt_pdf.putExtra("catinfo_nombre", PDF_Current_CatalogoTitulo);
        alt_pdf.putExtra("catinfo_categoria", PDF_Current_Categoria);
        alt_pdf.putExtra("catinfo_moneda", moneda_type);
        alt_pdf.putExtra("catinfo_style_color", CatStyle_color);
        alt_pdf.putExtra("catinfo_front_pic", front_picture_filename);
        alt_pdf.putExtra("catinfo_descripcion", PDF_Current_CatalogoDescripcion);
        alt_pdf.putExtra("catinfo_telefono", PDF_Current_CatalogoTel);
        alt_pdf.putExtra("catinfo_fb", PDF_Current_FB);
        alt_pdf.putExtra("catinfo_ig", PDF_Current_IG);
        alt_pdf.putExtra("catinfo_creador", PDF_Current_CatalogoNombre);
        alt_pdf.putExtra("catinfo_color", PDF_Current_Color);
        alt_pdf.putExtra("catinfo_moneda", moneda_type);
        alt_pdf.putExtra("catinfo_imp", imprimir);
        startActivity(alt_pdf);

    }

    /**
     * Reads the catalogue identity from the intent, finds the list, search and filter views and
     * wires their listeners, gets the Firebase instances and builds the picture folder path. It
     * must run before any method that reads uniqueID or Ruta_base.
     */
    public void initComponents()
    {
        // Seeds the four picture slots to null. Every later reset repeats the same four adds so
        // the list keeps size four.
        imagenes_uri.add(null);
        imagenes_uri.add(null);
        imagenes_uri.add(null);
        imagenes_uri.add(null);

        //Base de datos SqLite
        this.DB = new DBManager(getApplicationContext());

        // Traer ID de catalogo anterior
        uniqueID = getIntent().getStringExtra("uniqueID");

        // Keeps the "-1" default when no "FrontPicture" extra is present, which later selects the
        // category artwork instead of a cover file.
        front_picture_filename = getIntent().getExtras().getString("FrontPicture", front_picture_filename);

        //Traer Color de style
        CatStyle_color = getIntent().getIntExtra("Color",-1);
        // Currency 1 is used when the caller sends none.
        moneda_type = getIntent().getIntExtra("Moneda",1);




        //Traer componentes y metodos.
        RecyclerManager = new LinearLayoutManager(getApplicationContext());
        // The layout manager has to be attached before the adapter that addProductos sets.
        Contenedor_Productos = findViewById(R.id.Contenedor_Listado_Productos);
        Contenedor_Productos.setLayoutManager(RecyclerManager);
        this.vacio = findViewById(R.id.mensaje_vacio);
        catalogo_info_contenedor = findViewById(R.id.lista_productos_catalogo_info);
        // Swapped with the catalogue info block when the search bar opens or closes.
        busqueda_filtros_contenedor = findViewById(R.id.lista_productos_busqueda_filtro);

        //Componentes y metodos del searchbar
        barra_busqueda_titulo = findViewById(R.id.lista_productos_searchbar_title);
        // Hidden until the search button is pressed.
        barra_busqueda_entrada = findViewById(R.id.lista_productos_searchbar_input);

        //Campos necesarios para el buscando
        barra_busqueda_entrada.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Recomputes the filtered list on every edit. This includes the setText("") done
                // when search is cancelled, which brings the full list back.
                calculateFilteredList();

            }
        });


        // The three filter checkboxes report to onCheckedChanged, which recomputes the list
        // whether a box is checked or unchecked.
        busqueda_filtro_precio = findViewById(R.id.lista_productos_busqueda_filtro_precio);
        busqueda_filtro_precio.setOnCheckedChangeListener(this);
        busqueda_filtro_precio_actual = findViewById(R.id.lista_productos_busqueda_filtro_precio_actual);
        busqueda_filtro_precio_rango = findViewById(R.id.lista_productos_busqueda_filtro_precio_seekbar);
        // Starts at 0 and is raised by subirMaxPrecio as products load. With a maximum of 0 and
        // the price filter on, only products priced at most 0 pass.
        busqueda_filtro_precio_rango.setMax(0);
        busqueda_filtro_precio_rango.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Shows the integer bound the price filter compares against.
                busqueda_filtro_precio_actual.setText(""+progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


                // Refilters only when the finger is lifted and only if the price filter is on.
                // Dragging therefore does not rebuild the list at every progress step.
                if(busqueda_filtro_precio.isChecked()){

                    calculateFilteredList();

                }


            }
        });
        busqueda_filtro_descuento = findViewById(R.id.lista_productos_busqueda_filtro_descuento);
        busqueda_filtro_descuento.setOnCheckedChangeListener(this);
        busqueda_filtro_exitencias = findViewById(R.id.lista_productos_busqueda_filtro_stock);
        busqueda_filtro_exitencias.setOnCheckedChangeListener(this);
        busqueda_filtro_existencias_lista = findViewById(R.id.lista_productos_busqueda_filtro_stock_list);
        busqueda_filtro_existencias_lista.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // A new stock choice only matters while the stock filter is active.
                if(busqueda_filtro_exitencias.isChecked()){
                    calculateFilteredList();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Spinner positions from this array are compared directly with each product's stored stock
        // value in filtrarProducto. The array's order must therefore match the stock codes saved
        // by the add and edit dialogs, which use the same array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(),R.array.existencias,R.layout.simple_spinner_dropdown_item_filter);
        busqueda_filtro_existencias_lista.setAdapter(adapter);


        //Botones de busqueda
        this.barra_busqueda_buscar = findViewById(R.id.lista_productos_searchbar_buscar);
        // Opens the search bar through onClick.
        this.barra_busqueda_buscar.setOnClickListener(this);
        this.barra_busqueda_buscar_cancelar = findViewById(R.id.lista_productos_searchbar_buscar_cancelar);
        // Closes search and restores the full list through onClick.
        this.barra_busqueda_buscar_cancelar.setOnClickListener(this);


        contactContainer = findViewById(R.id.lista_productos_contactContainer);
        shareContainer = findViewById(R.id.lista_productos_compartirContainer);

        // Share, delete and edit all go through the shared onClick switch.
        findViewById(R.id.lista_productos_catalogo_compartir).setOnClickListener(this);
        findViewById(R.id.lista_productos_tools_delete).setOnClickListener(this);
        findViewById(R.id.lista_productos_tools_edit).setOnClickListener(this);

        //FB - Database and auth
        this.mAuth = FirebaseAuth.getInstance();
        // Root storage reference.
        mStorageRef = FirebaseStorage.getInstance().getReference();
        // Firestore is used for the member document read in setCatalogoInfo and the premium write
        // in onPurchasesUpdated.
        this.eDB = FirebaseFirestore.getInstance();

        //Ruta de imagenes del Catalogo
        this.Ruta_base = Environment.getExternalStorageDirectory() + "/Android/data/"
                + getApplicationContext().getPackageName() + "/Files/Catalogos/"
                + uniqueID
                +"/DownPics/";


        // Copy-code and expand-description buttons of the info header.
        findViewById(R.id.catalogo_info_copiar).setOnClickListener(this);
        findViewById(R.id.catalogo_info_boton_masmenos).setOnClickListener(this);
    }

    /**
     * Shows a blocking spinner, builds a billing client that reports purchases to this activity's
     * onPurchasesUpdated, and connects. Only a setup result of OK moves on to loadSku. The call
     * comes from the premium prompt shown when a non-premium user tries to add a 26th product.
     */
    public void setupBilling()
    {
        cargando_compra = (new AlertDialog.Builder(this))
                .setView(new ProgressBar(this)).setCancelable(false).create();
        cargando_compra.show();


        // enablePendingPurchases allows purchases to arrive in a pending state. onPurchasesUpdated
        // grants premium only for those in PURCHASED state.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Any code other than OK is not acted on here.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.e("Ajutes","Billing started.");

                    loadSku();
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged, and no reconnect is attempted.
                Log.e("Billing","Me desconecte.");
            }
        });
    }

    /**
     * Asks the ready billing client for one in-app product. When its details come back, the
     * spinner is closed and the purchase screen is launched for the matching entry, and the
     * purchase outcome is then delivered to onPurchasesUpdated. If the client is not ready, the
     * call only logs.
     */
    public void loadSku()
    {
        if(billingClient.isReady()){

            // The one product id is requested as an in-app item, not a subscription type.
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList("catalogo_premium_subscription"))
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                    Log.e("Ajustes","Verificando resultado");
                    // The flow continues only on an OK response with at least one detail entry.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !skuDetailsList.isEmpty()){
                        //Ready Layout dependencies
                        for(SkuDetails d:skuDetailsList){
                            Log.e("Billing","Buscando Skudetails");
                            // Matches the returned entry by the same id that was requested.
                            if(d.getSku().equals("catalogo_premium_subscription")){
                                Log.e("Billing", "Found Skudetails: " + d.getSku());

                                // The spinner is dismissed before the purchase screen covers the
                                // activity.
                                cargando_compra.setCancelable(true);
                                cargando_compra.cancel();

                                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(d).build();
                                // Needs an Activity, which is why Lista_Productos.this is passed
                                // rather than the listener instance.
                                billingClient.launchBillingFlow(Lista_Productos.this,params);
                            }
                        }
                    } else{

                        // On any other result only log lines are written, and the spinner stays
                        // open.
                        Log.e("Billing", "Not Empty but error code.");
                        if(skuDetailsList.isEmpty()){
                            Log.e("SkuAsync", "Something went wrong at async query, its empty");
                        } else {

                            Log.e("SkuAsync", "Something went wrong at async query, its not OK: " + billingResult.getDebugMessage());
                        }

                    }

                }
            });


        } else {
            Log.e("Ajustes","Uh, billing's not ready.");
        }
    }

    /**
     * Fills the header card from the intent (name, code, description, category or custom colour
     * and cover), then reads the member document from Firestore for creator name, email, social
     * handles, phone, contact permissions and the premium flag. The Firestore part is
     * asynchronous, so the PDF_Current_* fields and contact flags stay at their defaults until it
     * succeeds, and only success is handled. Finally it wires the three contact buttons.
     */
    public void setCatalogoInfo()
    {
        LinearLayout layout = findViewById(R.id.catalogo_lista_informacion_catalogo);
        ImageView imagen = findViewById(R.id.catalogo_lista_productos_design);

        TextView codigo = findViewById(R.id.catalogo_info_codigo);
        TextView catalogo_autor = findViewById(R.id.catalogo_info_autor);
        TextView descripcion = findViewById(R.id.catalogo_info_descripcion);

        // -1 marks a missing "Categoria" extra.
        int categoria = getIntent().getIntExtra("Categoria",-1);
        PDF_Current_CatalogoTitulo = getIntent().getStringExtra("Nombre");
        ((TextView)findViewById(R.id.lista_productos_searchbar_title)).setText(PDF_Current_CatalogoTitulo);

        // The category drawable and icon are used only when a category is given and no custom
        // colour is set. Otherwise the header background is tinted with CatStyle_color. For
        // example, with no category and no colour the tint value is -1, which as ARGB is
        // 0xFFFFFFFF, opaque white.
        if(categoria != -1 && CatStyle_color == -1)
        {
            // Only this branch records the category for the PDF, so a custom-coloured catalogue
            // keeps PDF_Current_Categoria at 0.
            layout.setBackground(Categorias.getDrawableCategoria(getApplicationContext(), categoria));
            imagen.setImageDrawable(Categorias.getDrawableIcon(getApplicationContext(), categoria));

            //Guardar para PDF cargar
            PDF_Current_Categoria = categoria;
        } else {

            // mutate() gives this background its own drawable state, so the tint does not spread
            // to other views that share the same resource.
            layout.getBackground().mutate().setTint(CatStyle_color);
            // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves
            // the image view empty.
            imagen.setImageBitmap(BitmapFactory.decodeFile(Ruta_base+front_picture_filename));

        }
        // Shows the catalogue code that the copy button puts on the clipboard.
        codigo.setText(uniqueID);
        descripcion.setText(getIntent().getStringExtra("Descripcion"));

        // Kept for the PDF and PrintActivity, which read the field rather than the view.
        PDF_Current_CatalogoDescripcion = getIntent().getStringExtra("Descripcion");

        //Cargando Informacion
        eDB.collection("Miembros").document(mAuth.getUid())
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // A missing document leaves every creator field and flag at its initial
                        // value.
                        if(documentSnapshot.exists()){
                            // Stored for both PDF routes; the header author view is set from the
                            // same field below.
                            PDF_Current_CatalogoNombre = documentSnapshot.getString("nombre");
                            PDF_Current_CatalogoEmail = documentSnapshot.getString("correo");

                            // getString yields null when the field is absent, and CrearPDF checks
                            // for that.
                            PDF_Current_FB = documentSnapshot.getString("fb_user");
                            PDF_Current_IG = documentSnapshot.getString("ig_user");

                           // Capturar premium
                            if(documentSnapshot.getBoolean("premium")!=null && documentSnapshot.getBoolean("premium")){
                                // Premium is held in the ViewModel, where the add button's
                                // 25-product check reads it. Until this read completes, the flag
                                // keeps the ViewModel's earlier value.
                                ProductosViewModel.setPremium(true);
                            } else {
                                ProductosViewModel.setPremium(false);
                            }


                            catalogo_autor.setText(documentSnapshot.getString("nombre"));
                            // Contact options exist only when a phone number is stored.
                            if(documentSnapshot.get("telefono") != null) {

                                if(documentSnapshot.get("cpp") != null){

                                    // Reading through toString accepts both a numeric field and a
                                    // numeric string. A non-numeric value throws
                                    // NumberFormatException inside this listener.
                                    phone_cpp = Integer.parseInt(documentSnapshot.get("cpp").toString());

                                    // The PDF phone line is written as "+<code> <number>".
                                    PDF_Current_CPP = phone_cpp;
                                    PDF_Current_CatalogoTel = "+"+phone_cpp+" "+documentSnapshot.get("telefono").toString();
                                } else  {

                                    // Fallback: the country picker is set to the device locale's
                                    // country and its dialling code is used.
                                    CountryCodePicker ccp = findViewById(R.id.lista_productos_cpp);
                                    ccp.setCountryForNameCode(getResources().getConfiguration().locale.getCountry());
                                    phone_cpp = ccp.getSelectedCountryCodeAsInt();
                                    PDF_Current_CatalogoTel = "+"+phone_cpp+" "+documentSnapshot.get("telefono").toString();

                                }
                                // Parsing to long drops leading zeros. For example, "0123" becomes
                                // 123 and the dial link becomes "tel:+<code>123".
                                contact_phone_number = Long.parseLong(documentSnapshot.get("telefono").toString());
                                // Each flag is switched on only when its Boolean is present and
                                // true, and otherwise keeps its earlier value.
                                if(documentSnapshot.getBoolean("tel") != null && documentSnapshot.getBoolean("tel")==true){
                                    tel = true;
                                }if(documentSnapshot.getBoolean("wp") != null && documentSnapshot.getBoolean("wp")==true){
                                    wp = true;
                                }if(documentSnapshot.getBoolean("msg") != null && documentSnapshot.getBoolean("msg")==true){
                                    msg = true;
                                }
                            } else {
                                // With no phone, all contact buttons fall to the "not allowed"
                                // toast in onClick.
                                contact_phone_number = 0L;
                                wp = false;
                                tel = false;
                                msg = false;
                            }

                        }
                    }
                });

        // Contacto

        ImageButton contacto_tel = findViewById(R.id.catalogo_info_contacto_tel);
        // The three contact buttons are handled in onClick, where each checks its own flag.
        contacto_tel.setOnClickListener(this);
        ImageButton contacto_wp = findViewById(R.id.catalogo_info_contacto_wp);
        ImageButton contacto_msg = findViewById(R.id.catalogo_info_contacto_msg);
        contacto_tel.setOnClickListener(this);
        contacto_wp.setOnClickListener(this);
        contacto_msg.setOnClickListener(this);


    }

    /**
     * Hides the empty-list message.
     */
    private void removeVacio()
    {
        this.vacio.setVisibility(View.GONE);
    }

    /**
     * Shows the empty-list message.
     */
    private void showVacio()
    {
        this.vacio.setVisibility(View.VISIBLE);
    }

    /**
     * On first creation the ViewModel list is null, so an empty list is installed, the adapter is
     * built over it and each database row for this catalogue is inserted. On recreation the
     * retained list is wrapped in a fresh adapter, and the database is not read again.
     */
    private void addProductos()
    {
        // A null list means this ViewModel has never been loaded.
        if(ProductosViewModel.getProductos_lista() == null)
        {
            ProductosViewModel.setProductos_lista(new ArrayList<Producto>());
            //Generar Adapter luego del ViewModel.
            RecyclerAdapter = new ProductosAdapter(getApplicationContext(), moneda_type, ProductosViewModel.getProductos_lista(),this, this);
            // The adapter must be attached before the loop, because agregarFila reaches it through
            // Contenedor_Productos.getAdapter().
            Contenedor_Productos.setAdapter(RecyclerAdapter);


            Cursor DBProductos = DB.getAllProductsFrom(uniqueID);
            // Any stored product hides the add-help hint and the empty message.
            if(DBProductos.getCount() > 0)
            {
                findViewById(R.id.agregar_producto_ayuda).setVisibility(View.GONE);
                removeVacio();
            }
            // Each row is inserted on top, so the list ends up in reverse cursor order: rows A, B,
            // C show as C, B, A.
            while (DBProductos.moveToNext())
            {
                agregarFila(DBProductos);
            }
            // The cursor is closed once all rows are read.
            DBProductos.close();

        } else{

            // The empty message is hidden only when retained products exist.
            if(ProductosViewModel.getProductos_lista().size() > 0)
            {
                removeVacio();
            }
            // A new adapter is needed because the old one belonged to the destroyed activity.
            RecyclerAdapter = new ProductosAdapter(getApplicationContext(), moneda_type, ProductosViewModel.getProductos_lista(),this, this);
            Contenedor_Productos.setAdapter(RecyclerAdapter);

        }

    }

    /**
     * Builds a Producto from the cursor's current row, looking columns up by name, and inserts it
     * at the top of the attached adapter. It also raises the price bound and sets the favourite,
     * discount and front-picture state. The caller must already have moved the cursor to a row.
     */
    public void agregarFila(Cursor Fila)
    {

        // myCatalogo is read at the moment of construction, so its value then is what the product
        // keeps.
        Producto nuevoProducto = new Producto(Fila.getInt(Fila.getColumnIndex("Product_ID")),
                this.myCatalogo, Fila.getString(Fila.getColumnIndex("Product_Name")),
                Fila.getInt(Fila.getColumnIndex("Product_Stock")),
                Fila.getString(Fila.getColumnIndex("Product_Description")),
                Fila.getDouble(Fila.getColumnIndex("Product_Price")),
                Fila.getDouble(Fila.getColumnIndex("Product_Discount")));

        // Favourites are stored as the integer 1.
        if(Fila.getInt(Fila.getColumnIndex("Product_Is_Favorite")) == 1)
            nuevoProducto.setFav(true);

        Log.e("AddFile","Agregue una fila con producto con stock: " + Fila.getInt(Fila.getColumnIndex("Product_Stock")));

        // Keeps the price seekbar's maximum at or above every loaded price.
        subirMaxPrecio(Fila.getDouble(Fila.getColumnIndex("Product_Price")));

        // Any discount above zero marks the product as discounted.
        if(Fila.getDouble(Fila.getColumnIndex("Product_Discount")) > 0)
        {
            nuevoProducto.setDiscounted(true);
        }


        // Agregar foto si tiene, sigue siendo producto sin foto si es null o no existe en deviceStorage.
        if(DB.getFrontImage(Fila.getInt(Fila.getColumnIndex("Product_ID"))) != null) {

            // The front picture is shown only if its file is still on disk. A database entry whose
            // file is gone leaves the product without an icon.
            File picfile = new File(Ruta_base + File.separator + DB.getFrontImage(Fila.getInt(Fila.getColumnIndex("Product_ID"))));
            if (picfile.exists()) {
                // Stores the relative name; the adapter resolves it itself.
                nuevoProducto.setFrontIcon(DB.getFrontImage(Fila.getInt(Fila.getColumnIndex("Product_ID"))));
            }
        } else {

            // A missing front image is only logged.
            Log.e("Images", "No encontre imagenes en id: " + Fila.getInt(Fila.getColumnIndex("Product_ID")));
        }

        ((ProductosAdapter)this.Contenedor_Productos.getAdapter()).insertOnTop(nuevoProducto);

    }

    /**
     * Raises maxPrecio and the seekbar's maximum when a higher price appears, and never lowers
     * them. The maximum is the whole part plus one so the most expensive product stays reachable.
     * For example, a price of 19.99 sets the maximum to 20, and progress 20 admits it in
     * filtrarProducto.
     */
    private void subirMaxPrecio(double precio)
    {
        if(precio > maxPrecio)
        {
            maxPrecio = precio;
            busqueda_filtro_precio_rango.setMax(((int) maxPrecio) + 1);
        }
    }

    /**
     * One switch handles clicks from the activity and from every inflated dialog: share, copy
     * code, delete, edit, add, picture picker, remove-picture buttons, camera, search open and
     * close, description toggle, contact buttons, PDF options and picture-viewer paging.
     * Dialog-related cases read Dialogo_EditarNuevo_Producto or layout_compartir, so they rely on
     * those fields pointing at the dialog currently shown.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.lista_productos_catalogo_compartir:
                // The share layout is kept in a field because the PDF buttons inside it are
                // handled by later calls to this method.
                layout_compartir = getLayoutInflater().inflate(R.layout.dialogo_compartir_catalogo,null,false);

                // Botones - PDF - PDF_ALT
                ImageButton pdf = layout_compartir.findViewById(R.id.dialogo_compartir_pdf);
                pdf.setOnClickListener(this);

                ImageButton pdf_alt = layout_compartir.findViewById(R.id.dialogo_compartir_pdf_alt);
                pdf_alt.setOnClickListener(this);

                // Kept so the info button can toggle its first child later.
                contenedor_pdf_alt = layout_compartir.findViewById(R.id.dialogo_compartir_pdf_alt_container);

                //Info About PDF ALT
                ImageButton pdf_alt_info = layout_compartir.findViewById(R.id.dialogo_compartir_pdf_alt_info);
                pdf_alt_info.setOnClickListener(this);

                // The dialog is kept so the PDF routes can close it.
                dialogo_compartir = (new AlertDialog.Builder(Lista_Productos.this)).setView(layout_compartir).setCancelable(true)
                        .setTitle(getApplicationContext().getString(R.string.menu_compartir_como)).create();
                dialogo_compartir.show();

                break;
            case R.id.catalogo_info_copiar:
                // Puts the catalogue code on the clipboard under a localized label.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Lista_Productos.CLIPBOARD_SERVICE);
                ClipData Data = ClipData.newPlainText(getString(R.string.catalogo_info_codigo_catalogo),uniqueID);
                clipboard.setPrimaryClip(Data);
                Toast.makeText(getApplicationContext(),getString(R.string.menu_copiar_portapapeles),Toast.LENGTH_SHORT).show();
                break;
            case R.id.lista_productos_tools_delete:

                // Deletion runs only after confirmation.
                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(Lista_Productos.this);
                deleteDialog.setPositiveButton(getString(R.string.menu_confirmar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // Each selected product is removed in three places: the database (with its
                        // pictures), the adapter and the ViewModel's main list.
                        for(Producto prod: ProductosViewModel.getSeleccionado())
                        {

                            DB.superEliminacionProducto(uniqueID,prod.getProductID());
                            RecyclerAdapter.removeProducto(prod);
                            ProductosViewModel.getProductos_lista().remove(prod);

                        }

                        // The empty message depends on what the adapter still holds.
                        if(RecyclerAdapter.getItemCount() < 1)
                        {
                            showVacio();
                        }

                        // Resets selection to the same idle state that onBackPressed restores.
                        ProductosViewModel.clearSelected();
                        ProductosViewModel.setSelecting(false);
                        ProductosViewModel.setSelected(0);
                        ProductosViewModel.setFirstSelected(true);

                        //Herramientas representadas y ya liberadas
                        findViewById(R.id.lista_productos_tools).setVisibility(View.GONE);
                    }
                }).setNegativeButton(getString(R.string.menu_cancelar),null)
                        .setTitle(getString(R.string.menu_confirmar_eliminacion)).setMessage(getString(R.string.menu_confirmar_eliminacion_mensaje)).create().show();


                break;
            // Clears the pending picture lists, then opens the full edit dialog when exactly one
            // product is selected. Any other count, including zero, opens the bulk dialog, and
            // with zero selected its loop does nothing.
            case R.id.lista_productos_tools_edit:
                // Removing a list from itself empties it.
                this.imagenes_actuales.removeAll(imagenes_actuales);
                this.imagenes_agregar.removeAll(imagenes_agregar);
                this.imagenes_quitar.removeAll(imagenes_quitar);


                if(ProductosViewModel.getSeleccionado().size() == 1)
                {

                    // Tells the picker, camera and onActivityResult that field values belong to
                    // the selected product.
                    actualizando = true;
                    // Dialogo para actualizar Producto.
                    final Producto producto = ProductosViewModel.getSeleccionado().get(0);

                    Dialogo_EditarNuevo_Producto = getLayoutInflater().inflate(R.layout.dialogo_nuevo_producto,null);
                    final CheckBox descuento_check = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox);
                    final EditText descuento = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento);
                    ((TextView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_editar_titulo)).setText(getString(R.string.menu_actualizar));
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4).setOnClickListener(this);

                    if(producto.isDiscounted()){
                        descuento_check.setChecked(true);
                        descuento.setText(""+producto.getDescuento());
                    }

                    // Counts the stored picture rows so the nth row fills slot n. A fifth or later
                    // row falls through the switch and is not shown.
                    int size = 0;
                    Cursor allimg = DB.getAllImagesFrom(producto.getProductID());

                    while (allimg.moveToNext())
                    {

                        // Stored names are relative to Ruta_base.
                        File file = new File(Ruta_base + allimg.getString(allimg.getColumnIndex("Image_Local_Path")));

                        switch(size)
                        {
                            case 0:
                                // A slot is filled only if its file exists, but the counter still
                                // advances. A missing picture therefore leaves its slot empty
                                // instead of shifting later pictures into it.
                                if(file.exists()) {
                                    // Guardar y mostrar.
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(Uri.fromFile(file));
                                    // Remove-then-insert replaces the slot while keeping the list
                                    // at four entries.
                                    imagenes_uri.remove(size);
                                    imagenes_uri.add(size,Uri.fromFile(file));
                                    // The tag marks the slot as holding a stored picture. It is a
                                    // file Uri built from the stored name, so its last path
                                    // segment is the file name used when the picture is deleted on
                                    // confirm.
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1).setTag(R.integer.Catalogo_TAG_PicRef,Uri.fromFile(new File(allimg.getString(allimg.getColumnIndex("Image_Local_Path")))));
                                }
                                break;
                            case 1:
                                if(file.exists()) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(Uri.fromFile(file));
                                    imagenes_uri.remove(size);
                                    imagenes_uri.add(size,Uri.fromFile(file));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2).setTag(R.integer.Catalogo_TAG_PicRef,Uri.fromFile(new File(allimg.getString(allimg.getColumnIndex("Image_Local_Path")))));
                                }
                                break;
                            case 2:
                                if(file.exists()) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(Uri.fromFile(file));
                                    imagenes_uri.remove(size);
                                    imagenes_uri.add(size,Uri.fromFile(file));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3).setTag(R.integer.Catalogo_TAG_PicRef,Uri.fromFile(new File(allimg.getString(allimg.getColumnIndex("Image_Local_Path")))));
                                }
                                break;
                            case 3:
                                if(file.exists()) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(Uri.fromFile(file));
                                    imagenes_uri.remove(size);
                                    imagenes_uri.add(size,Uri.fromFile(file));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4).setTag(R.integer.Catalogo_TAG_PicRef,Uri.fromFile(new File(allimg.getString(allimg.getColumnIndex("Image_Local_Path")))));
                                }
                                break;
                        }

                        size++;
                    }
                    allimg.close();

                    // The remove buttons choose between scheduling a stored picture's deletion and
                    // dropping a pending one, based on the tag.
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4_quitar).setOnClickListener(this);

                    // Camera capture, handled with request code 3.
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_foto_camera).setOnClickListener(this);

                    final EditText nombre = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_nombre);
                    nombre.setText(producto.getNombre());
                    final EditText descripcion = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descripcion);
                    descripcion.setText(producto.getDescripcion());
                    final EditText precio = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_precio);
                    precio.setText(""+producto.getPrecio());
                    final Spinner existencias = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_existencias_lista);
                    // The selection is set again after the adapter below, because the spinner has
                    // no entries yet at this point.
                    existencias.setSelection(producto.getExistencias());
                    boton_imagenes_temp = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_fotos);
                    // Opens the gallery picker, handled with request code 1.
                    boton_imagenes_temp.setOnClickListener(this);

                    existencias.setAdapter(ArrayAdapter.createFromResource(getApplicationContext(), R.array.existencias, android.R.layout.simple_spinner_dropdown_item));
                    // Now the spinner has its entries, so the stored stock position can be shown.
                    existencias.setSelection(producto.getExistencias());

                    // The positive button dismisses rather than cancels, so the cancel listener
                    // runs only for back presses or outside touches.
                    temp_alert = (new AlertDialog.Builder(Lista_Productos.this)).setView(Dialogo_EditarNuevo_Producto)
                            .setPositiveButton(getString(R.string.menu_actualizar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Discount stays 0 unless the box is checked and the field holds more
                            // than blanks.
                            double descuento_final = 0;
                            if(descuento_check.isChecked() && !descuento.getText().toString().matches("[ ]*") )
                                descuento_final = Double.parseDouble(descuento.getText().toString());


                            // Actualizar Producto.
                            String new_title = nombre.getText().toString();
                            // Blank means empty or spaces only, matched by "[ ]*".
                            String new_price = precio.getText().toString();

                            // A blank title becomes the placeholder string and a blank price
                            // becomes 0.0, so parseDouble below gets a number.
                            if(new_title.matches("[ ]*")){
                                new_title = getString(R.string.producto_info_sin_titulo);
                            }
                            if(new_price.matches("[ ]*")){
                                new_price = "0.0";
                            }
                            // The database row is updated before the picture changes are applied.
                            DB.actualizarProducto(producto.getProductID(),new_title,descripcion.getText().toString(),existencias.getSelectedItemPosition(),Double.parseDouble(new_price),descuento_final);


                            // Each removed picture is deleted as a row by its Uri and as a file
                            // named by the Uri's last segment in the catalogue's DownPics folder.
                            for(Uri file : imagenes_quitar)
                            {
                                DB.removeImageByPath(file);
                                File picdel = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                                        + getApplicationContext().getPackageName() + "/Files/Catalogos/"
                                        + uniqueID
                                        +"/DownPics/" + file.getLastPathSegment());
                                picdel.delete();
                            }

                            // The front icon is recomputed from the pictures left after removal.
                            // Pictures added below are stored later by copyFileFromUri's
                            // background step.
                            if(DB.getAllImagesFrom(producto.getProductID()).getCount() == 0) {
                                producto.setFrontIcon(null);
                            } else {
                                producto.setFrontIcon(DB.getFrontImage(producto.getProductID()));
                                // Count taken from a fresh query after the removals.
                                Log.e("Up","Este producto aun tiene: " + DB.getAllImagesFrom(producto.getProductID()).getCount()+ " fotos");
                            }

                            for (Uri file : imagenes_agregar)
                            {
                                // Null slots and Uri.EMPTY are skipped.
                                if(file != null && file != Uri.EMPTY) {

                                    copyFileFromUri(getApplicationContext(), file, producto.getProductID());
                                }
                            }
                            // Slots go back to four nulls for the next dialog.
                            imagenes_uri.removeAll(imagenes_uri);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);




                            // The in-memory product mirrors the database update, so redrawing its
                            // row shows the new values without a reload.
                            producto.setNombre(new_title);
                            producto.setExistencias(existencias.getSelectedItemPosition());
                            producto.setDescripcion(descripcion.getText().toString());
                            producto.setPrecio(Double.parseDouble(new_price));
                            producto.setDiscounted(descuento_check.isChecked());
                            producto.setDescuento(descuento_final);
                            // Redraws only this product's row.
                            RecyclerAdapter.notifyItemChanged(RecyclerAdapter.getPositionOf(producto));
                            // The price bound can grow from an edit but never shrinks.
                            subirMaxPrecio(producto.getPrecio());

                            // Ends edit mode and drops the pending lists, since they have been
                            // applied.
                            actualizando = false;
                            imagenes_quitar.removeAll(imagenes_quitar);
                            imagenes_agregar.removeAll(imagenes_agregar);

                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // Cancelling discards all pending picture changes, and nothing reaches
                            // the database.
                            actualizando = false;
                            imagenes_uri.removeAll(imagenes_uri);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);

                            imagenes_quitar.removeAll(imagenes_quitar);
                            imagenes_agregar.removeAll(imagenes_agregar);


                        }
                    }).create();
                    temp_alert.show();

                } else
                {
                    // Bulk edit: the same discount and/or stock change is applied to every
                    // selected product.
                    actualizando = true;
                    View vistaActualizarMultiple = getLayoutInflater().inflate(R.layout.dialogo_modificar_multiple,null);
                    Spinner existencias = vistaActualizarMultiple.findViewById(R.id.dialogo_modificar_existencias_lista);
                    EditText descuento = vistaActualizarMultiple.findViewById(R.id.dialogo_modificar_descuento);
                    CheckBox descuento_on = vistaActualizarMultiple.findViewById(R.id.dialogo_modificar_descuento_checkbox);

                    // This array's first entry means "no change", so a selected position p stores
                    // stock p-1 for the products.
                    existencias.setAdapter(ArrayAdapter.createFromResource(getApplicationContext(), R.array.existencias_modificacion_masiva, android.R.layout.simple_spinner_dropdown_item));

                   (new AlertDialog.Builder(Lista_Productos.this)).setView(vistaActualizarMultiple).setCancelable(true).setPositiveButton(getString(R.string.menu_actualizar_todo), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            // Each product is updated in memory, in the database and in its row.
                            for(Producto producto:  ProductosViewModel.getSeleccionado()){


                                // Discount checked and a stock choice made: both values are
                                // written in a single database call.
                                if(descuento_on.isChecked() && existencias.getSelectedItemPosition() != 0){
                                    double discounted=0;


                                    // A comma decimal is converted to a dot before parsing, so
                                    // "12,5" becomes 12.5. Text that does not match the pattern
                                    // leaves the discount at 0.
                                    if(descuento.getText().toString().matches("([0-9]+,[0-9]+|[0-9]+.[0-9]+|[0-9]+)")) {
                                        Log.e("Debug","Este es un numero o decimal");
                                        discounted = Double.parseDouble(descuento.getText().toString().replace(",", "."));
                                    }


                                    // A discount of 0 clears the discounted state instead of
                                    // storing a zero discount.
                                    if(discounted > 0){
                                        producto.setDiscounted(true);
                                        producto.setDescuento(discounted);
                                    } else {
                                        producto.setDiscounted(false);
                                        producto.setDescuento(0.0);
                                    }
                                    // La primera opcion de la lista significa "sin cambio"
                                    producto.setExistencias(existencias.getSelectedItemPosition()-1);
                                    // For example, spinner position 2 stores stock 1.
                                    DB.updateDiscountAndExistencias(producto.getProductID(),discounted,existencias.getSelectedItemPosition()-1);
                                    RecyclerAdapter.notifyItemChanged(RecyclerAdapter.getPositionOf(producto));

                                } else {
                                    // Otherwise the two fields are applied independently, each
                                    // only if chosen.
                                    if(descuento_on.isChecked()){
                                        double discounted=0;

                                        if(descuento.getText().toString().matches("([0-9]+,[0-9]+|[0-9]+.[0-9]+|[0-9]+)")) {
                                            Log.e("Debug","Este es un numero o decimal");
                                            discounted = Double.parseDouble(descuento.getText().toString().replace(",", "."));
                                        }

                                        if(discounted > 0){
                                            producto.setDiscounted(true);
                                            producto.setDescuento(discounted);
                                        } else {
                                            producto.setDiscounted(false);
                                            producto.setDescuento(0.0);
                                        }
                                        DB.updateDiscount(producto.getProductID(),discounted);
                                    }
                                    // Position 0 leaves the stock untouched.
                                    if(existencias.getSelectedItemPosition() != 0){
                                        producto.setExistencias(existencias.getSelectedItemPosition()-1);
                                        DB.updateExistencia(producto.getProductID(),existencias.getSelectedItemPosition()-1);
                                    }
                                    RecyclerAdapter.notifyItemChanged(RecyclerAdapter.getPositionOf(producto));
                                }


                            }
                            // Ends edit mode when the bulk dialog is confirmed.
                            actualizando=false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Ends edit mode when the bulk dialog is cancelled; nothing
                                    // was written.
                                    actualizando=false;
                                }
                            }).create().show();
                }

                break;
            case R.id.agregar_producto:

                // Non-premium users are capped at 25 products. With 25 or more products and the
                // premium flag false, the purchase prompt appears instead of the add dialog. The
                // flag comes from the Firestore read or a completed purchase.
                if(ProductosViewModel.getProductos_lista().size() >= 25 && !ProductosViewModel.isPremium()){

                    (new android.app.AlertDialog.Builder(this))
                            .setTitle(getApplicationContext().getString(R.string.account_level_need_premium))
                            .setMessage(getApplicationContext().getString(R.string.account_level_need_premium_producto_message))
                            .setPositiveButton(getApplicationContext().getString(R.string.account_level_need_premium_purchase), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Starts the billing connection that leads to the purchase screen.
                            setupBilling();

                        }
                    }).create().show();

                } else {


                    // Vista de Dialogo de agregar un producto nuevo
                    this.Dialogo_EditarNuevo_Producto = getLayoutInflater().inflate(R.layout.dialogo_nuevo_producto, null);
                    // The four picture views and four remove buttons of the new dialog report to
                    // onClick.
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4_quitar).setOnClickListener(this);

                    // The camera button reports to onClick with request code 3.
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_foto_camera).setOnClickListener(this);

                    final EditText nombre = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_nombre);
                    final EditText descripcion = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descripcion);
                    final EditText precio = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_precio);
                    final EditText descuento = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento);
                    final Spinner existencias = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_existencias_lista);
                    final CheckBox descuento_indicator = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox);

                    this.boton_imagenes_temp = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_fotos);
                    this.boton_imagenes_temp.setOnClickListener(this);

                    // Same stock array as the filter spinner, so the stored position matches the
                    // filter's positions.
                    existencias.setAdapter(ArrayAdapter.createFromResource(this, R.array.existencias, android.R.layout.simple_spinner_dropdown_item));

                    // Confirming creates the product in the database, copies its pictures and
                    // inserts it at the top of the list.
                    AlertDialog dialogo = (new AlertDialog.Builder(Lista_Productos.this)).setView(Dialogo_EditarNuevo_Producto).setPositiveButton(getString(R.string.menu_agregar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marks that a product has just been added.
                            justo_ahora = true;
                            boton_imagenes_temp = null;

                            // Discount stays 0 unless the box is checked and the field is not
                            // blank.
                            double descuento_final = 0;
                            if(descuento_indicator.isChecked() && !descuento.getText().toString().matches("[ ]*"))
                                descuento_final = Double.parseDouble(descuento.getText().toString());


                            String new_title = nombre.getText().toString();
                            String new_price = precio.getText().toString();

                            // The placeholder title and 0.0 price fallbacks are the same as in the
                            // edit dialog.
                            if(new_title.matches("[ ]*")){
                                new_title = getApplicationContext().getString(R.string.producto_info_sin_titulo);
                            }
                            if(new_price.matches("[ ]*")){
                                new_price = "0.0";
                            }
                            // The database returns the new row id as a long, and the cast to int
                            // is what picture copies are keyed by.
                            int productoID = (int) DB.agregarProducto(uniqueID, new_title, descripcion.getText().toString(), existencias.getSelectedItemPosition(), Double.parseDouble(new_price), descuento_final);
                            Log.e("AddProd","Agregue un producto con ID: " + productoID);

                            // This path copies every filled slot, because in a fresh add dialog
                            // every slot holds a newly chosen picture.
                            for (Uri uri : imagenes_uri) {
                                if(uri!=null)
                                    copyFileFromUri(getApplicationContext(), uri, productoID);
                            }
                            // Slots go back to four nulls for the next dialog.
                            imagenes_uri.removeAll(imagenes_uri);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);

                            // A newly added product belongs to the owner, hence true.
                            Producto nuevo = new Producto(productoID, true, new_title, existencias.getSelectedItemPosition(), descripcion.getText().toString(), Double.parseDouble(new_price),descuento_final);

                            removeVacio();

                            // An open search is closed first so the adapter shows the full list
                            // again before the new product is inserted.
                            if(barra_busqueda_buscar_cancelar.getVisibility() == View.VISIBLE)
                            {
                                Lista_Productos.this.onClick(barra_busqueda_buscar_cancelar);
                            }

                            // The new product is inserted on top, matching the order addProductos
                            // builds, and the list scrolls there.
                            RecyclerAdapter.insertOnTop(nuevo);
                            // A new product may raise the price filter's bound.
                            subirMaxPrecio(nuevo.getPrecio());
                            Log.e("Add","Inerte el producto on TOP, descuento: " + nuevo.isDiscounted() + " dicsounted: " + nuevo.getDescuento());
                            Contenedor_Productos.smoothScrollToPosition(0);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel empties the slots; nothing was stored.
                            imagenes_uri.removeAll(imagenes_uri);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                        }
                    }).create();
                    dialogo.show();
                    // Keeps a reference to the dialog just shown.
                    temp_alert = dialogo;
                }

                break;
            case R.id.Dialogo_nuevoproducto_fotos:

                // Storage permission is requested only when neither read nor write is granted. The
                // picker below is launched in the same click without waiting for the answer.
                if ( ContextCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission( getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions( this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},  1);

                }

                // The current field values are saved before leaving for the picker, because
                // onActivityResult rebuilds the dialog from them when the activity was recreated
                // meanwhile. In single edit mode they go into the selected product; otherwise they
                // go into a temporary new product in the ViewModel.
                if(actualizando && ProductosViewModel.getSeleccionado().size() == 1)
                {

                    // Discount is parsed only when the box is checked and the field is not blank.
                    double descuento_final = 0;
                    if(((CheckBox) Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox)).isChecked() && !((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento)).getText().toString().matches("[ ]*"))
                        descuento_final = Double.parseDouble(((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento)).getText().toString());


                    String new_title = ((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_nombre)).getText().toString();
                    String new_price = ((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_precio)).getText().toString();

                    // Placeholder title and 0.0 price fallbacks, as in the confirm handlers.
                    if(new_title.matches("[ ]*")){
                        new_title = getString(R.string.producto_info_sin_titulo);
                    }
                    if(new_price.matches("[ ]*")){
                        new_price = "0.0";
                    }

                    // Only the in-memory product changes here. The database is written when the
                    // edit dialog is confirmed.
                    ProductosViewModel.getSeleccionado().get(0).setNombre(new_title);
                    ProductosViewModel.getSeleccionado().get(0).setExistencias(((Spinner)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_existencias_lista)).getSelectedItemPosition());
                    ProductosViewModel.getSeleccionado().get(0).setDescripcion(((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descripcion)).getText().toString());
                    ProductosViewModel.getSeleccionado().get(0).setPrecio(Double.parseDouble(new_price));
                    ProductosViewModel.getSeleccionado().get(0).setDiscounted(((CheckBox) Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox)).isChecked());
                    ProductosViewModel.getSeleccionado().get(0).setDescuento(descuento_final);

                } else
                {
                    double descuento_final = 0;
                    if(((CheckBox) Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox)).isChecked() && !((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento)).getText().toString().matches("[ ]*"))
                        descuento_final = Double.parseDouble(((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento)).getText().toString());


                    String new_title = ((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_nombre)).getText().toString();
                    String new_price = ((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_precio)).getText().toString();

                    if(new_title.matches("[ ]*")){
                        new_title = getString(R.string.producto_info_sin_titulo);
                    }
                    if(new_price.matches("[ ]*")){
                        new_price = "0.0";
                    }

                    // Id -2 marks a product that has no database row yet.
                    Producto nuevo = new Producto(-2, true, new_title, ((Spinner)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_existencias_lista)).getSelectedItemPosition(), ((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descripcion)).getText().toString(), Double.parseDouble(new_price),descuento_final);

                    // Read back by onActivityResult through getNuevoProdTemp.
                    ProductosViewModel.setNuevoProductoTemp(nuevo);
                }

                // Gallery picker for images with multiple selection, answered under request code
                // 1. Multiple picks arrive as ClipData and a single pick as getData.
                Intent alle = new Intent();
                alle.setType("image/*");
                alle.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                alle.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(alle, getApplicationContext().getString(R.string.menu_seleccionar_fotos)), 1);
                break;
            // Removes the picture in slot 1. A tagged slot holds a stored picture, so deletion is
            // confirmed and then scheduled. An untagged slot holds only a pending pick, which is
            // dropped at once.
            case R.id.dialogo_nuevo_producto_imagen1_quitar:

                // The tag is set when a stored picture is loaded into the slot or when a dialog is
                // rebuilt from the slots.
                if(Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1).getTag(R.integer.Catalogo_TAG_PicRef)!=null){



                    AlertDialog.Builder quitar = new AlertDialog.Builder(Lista_Productos.this);
                    quitar.setPositiveButton(getApplicationContext().getString(R.string.menu_confirmar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tag's Uri is what the confirm handler deletes from the database
                            // and the DownPics folder.
                            Uri quitado =(Uri)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1).getTag(R.integer.Catalogo_TAG_PicRef);
                            // Clearing the tag keeps a second tap from scheduling the same picture
                            // twice.
                            Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1).setTag(R.integer.Catalogo_TAG_PicRef,null);
                            // Deletion waits until the edit dialog is confirmed.
                            imagenes_quitar.add(quitado);
                            // The slot is freed so the next pick can land in it.
                            imagenes_uri.remove(0);
                            imagenes_uri.add(0,null);
                            // If the tagged Uri was also a pending pick, it is no longer copied.
                            imagenes_agregar.remove(quitado);
                            ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageDrawable(getResources().getDrawable(R.drawable.ic_image_dialogo));
                        }
                    }).setNegativeButton(getApplicationContext().getString(R.string.menu_cancelar), null).setTitle(getApplicationContext().getString(R.string.menu_confirmar_eliminacion))
                            .setMessage(getApplicationContext().getString(R.string.menu_eliminar_imagen_alerta)).create().show();
                } else
                {
                    // An untagged slot holds a pending pick or nothing.
                    Log.e("Quitar","Era null el tag");
                    // Drops the pick from the pending copies before the slot is cleared, since the
                    // Uri is looked up through the slot.
                    imagenes_agregar.remove(imagenes_uri.get(0));
                    imagenes_uri.remove(0);
                    imagenes_uri.add(0,null);
                    ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageDrawable(getResources().getDrawable(R.drawable.ic_image_dialogo));
                }

                break;
            case R.id.dialogo_nuevo_producto_imagen2_quitar:

                // Same as slot 1, for slot 2 at index 1.
                if(Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2).getTag(R.integer.Catalogo_TAG_PicRef)!=null){

                    AlertDialog.Builder quitar = new AlertDialog.Builder(Lista_Productos.this);
                    quitar.setPositiveButton(getApplicationContext().getString(R.string.menu_confirmar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the stored picture's Uri before the tag is cleared.
                            Uri quitado =(Uri)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2).getTag(R.integer.Catalogo_TAG_PicRef);
                            Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2).setTag(R.integer.Catalogo_TAG_PicRef,null);
                            imagenes_quitar.add(quitado);
                            imagenes_uri.remove(1);
                            imagenes_uri.add(1,null);
                            imagenes_agregar.remove(quitado);
                            ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageDrawable(getResources().getDrawable(R.drawable.ic_image_dialogo));
                        }
                    }).setNegativeButton(getApplicationContext().getString(R.string.menu_cancelar), null).setTitle(getApplicationContext().getString(R.string.menu_confirmar_eliminacion))
                            .setMessage(getApplicationContext().getString(R.string.menu_eliminar_imagen_alerta)).create().show();
                } else
                {


                    // An untagged slot 2 only drops its pending pick.
                    imagenes_agregar.remove(imagenes_uri.get(1));
                    imagenes_uri.remove(1);
                    imagenes_uri.add(1,null);
                    ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageDrawable(getResources().getDrawable(R.drawable.ic_image_dialogo));
                }

                break;
            case R.id.dialogo_nuevo_producto_imagen3_quitar:

                // Same as slot 1, for slot 3 at index 2.
                if(Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3).getTag(R.integer.Catalogo_TAG_PicRef)!=null){


                    AlertDialog.Builder quitar = new AlertDialog.Builder(Lista_Productos.this);
                    quitar.setPositiveButton(getApplicationContext().getString(R.string.menu_confirmar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the stored picture's Uri before the tag is cleared.
                            Uri quitado =(Uri)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3).getTag(R.integer.Catalogo_TAG_PicRef);
                            Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3).setTag(R.integer.Catalogo_TAG_PicRef,null);
                            imagenes_quitar.add(quitado);
                            imagenes_uri.remove(2);
                            imagenes_uri.add(2,null);
                            imagenes_agregar.remove(quitado);
                            ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageDrawable(getResources().getDrawable(R.drawable.ic_image_dialogo));
                        }
                    }).setNegativeButton(getApplicationContext().getString(R.string.menu_cancelar), null).setTitle(getApplicationContext().getString(R.string.menu_confirmar_eliminacion))
                            .setMessage(getApplicationContext().getString(R.string.menu_eliminar_imagen_alerta)).create().show();
                } else
                {


                    // An untagged slot 3 only drops its pending pick.
                    imagenes_agregar.remove(imagenes_uri.get(2));
                    imagenes_uri.remove(2);
                    imagenes_uri.add(2,null);
                    ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageDrawable(getResources().getDrawable(R.drawable.ic_image_dialogo));
                }

                break;
            case R.id.dialogo_nuevo_producto_imagen4_quitar:

                // Same as slot 1, for slot 4 at index 3.
                if(Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4).getTag(R.integer.Catalogo_TAG_PicRef)!=null){

                    AlertDialog.Builder quitar = new AlertDialog.Builder(Lista_Productos.this);
                    quitar.setPositiveButton(getApplicationContext().getString(R.string.menu_confirmar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the stored picture's Uri before the tag is cleared.
                            Uri quitado =(Uri)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4).getTag(R.integer.Catalogo_TAG_PicRef);
                            Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4).setTag(R.integer.Catalogo_TAG_PicRef,null);
                            imagenes_quitar.add(quitado);
                            imagenes_uri.remove(3);
                            imagenes_uri.add(3,null);
                            imagenes_agregar.remove(quitado);
                            ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageDrawable(getResources().getDrawable(R.drawable.ic_image_dialogo));
                        }
                    }).setNegativeButton(getApplicationContext().getString(R.string.menu_cancelar), null).setTitle(getApplicationContext().getString(R.string.menu_confirmar_eliminacion))
                            .setMessage(getApplicationContext().getString(R.string.menu_eliminar_imagen_alerta)).create().show();
                } else
                {


                    // An untagged slot 4 only drops its pending pick.
                    imagenes_agregar.remove(imagenes_uri.get(3));
                    imagenes_uri.remove(3);
                    imagenes_uri.add(3,null);
                    ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageDrawable(getResources().getDrawable(R.drawable.ic_image_dialogo));
                }
                break;
            // Starts the camera with a file to write into, answered under request code 3. Nothing
            // happens when no camera app resolves the intent or the temporary file cannot be
            // created.
            case R.id.Dialogo_nuevoproducto_foto_camera:
                Intent tomarFoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                if(tomarFoto.resolveActivity(getPackageManager()) != null)
                {
                    File imageFile = null;

                    // An IOException leaves imageFile null, and the camera is not started.
                    try {
                        imageFile = createImageFile();
                    } catch (IOException e) {
                    }

                    if(imageFile != null) {


                        // The dialog fields are saved before leaving, as for the picker, so a
                        // recreated activity can rebuild the dialog.
                        if(actualizando && ProductosViewModel.getSeleccionado().size() == 1)
                        {

                            double descuento_final = 0;
                            if(((CheckBox) Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox)).isChecked() && !((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento)).getText().toString().matches("[ ]*"))
                                descuento_final = Double.parseDouble(((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento)).getText().toString());


                            String new_title = ((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_nombre)).getText().toString();
                            String new_price = ((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_precio)).getText().toString();

                            if(new_title.matches("[ ]*")){
                                new_title = getString(R.string.producto_info_sin_titulo);
                            }
                            if(new_price.matches("[ ]*")){
                                new_price = "0.0";
                            }

                            ProductosViewModel.getSeleccionado().get(0).setNombre(new_title);
                            ProductosViewModel.getSeleccionado().get(0).setExistencias(((Spinner)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_existencias_lista)).getSelectedItemPosition());
                            ProductosViewModel.getSeleccionado().get(0).setDescripcion(((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descripcion)).getText().toString());
                            ProductosViewModel.getSeleccionado().get(0).setPrecio(Double.parseDouble(new_price));
                            ProductosViewModel.getSeleccionado().get(0).setDiscounted(((CheckBox) Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox)).isChecked());
                            ProductosViewModel.getSeleccionado().get(0).setDescuento(descuento_final);

                        } else
                        {

                            // The fields are kept as a temporary new product with id -2.
                            double descuento_final = 0;
                            if(((CheckBox) Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox)).isChecked() && !((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento)).getText().toString().matches("[ ]*"))
                                descuento_final = Double.parseDouble(((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento)).getText().toString());


                            String new_title = ((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_nombre)).getText().toString();
                            String new_price = ((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_precio)).getText().toString();

                            if(new_title.matches("[ ]*")){
                                new_title = getString(R.string.producto_info_sin_titulo);
                            }
                            if(new_price.matches("[ ]*")){
                                new_price = "0.0";
                            }

                            Producto nuevo = new Producto(-2, true, new_title, ((Spinner)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_existencias_lista)).getSelectedItemPosition(), ((EditText)Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descripcion)).getText().toString(), Double.parseDouble(new_price),descuento_final);

                            ProductosViewModel.setNuevoProductoTemp(nuevo);
                        }


                        // The FileProvider authority must match the provider declared in the
                        // manifest. The Uri is kept in a field because the camera result is read
                        // from it, not from the returned intent.
                        currentPhotoUri = FileProvider.getUriForFile(this,"com.dalreren.software.catalogo.androidd.fileprovider",imageFile);
                        tomarFoto.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri);
                        startActivityForResult(tomarFoto, 3);
                    }
                }
                break;
            case R.id.lista_productos_searchbar_buscar:
                // Opening search swaps the title for the input and the catalogue info for the
                // filter row.
                barra_busqueda_titulo.setVisibility(View.GONE);
                barra_busqueda_entrada.setVisibility(View.VISIBLE);
                catalogo_info_contenedor.setVisibility(View.GONE);
                busqueda_filtros_contenedor.setVisibility(View.VISIBLE);
                barra_busqueda_buscar.setVisibility(View.GONE);
                barra_busqueda_buscar_cancelar.setVisibility(View.VISIBLE);
                // The keyboard is shown only when the input actually takes focus.
                if(barra_busqueda_entrada.requestFocus())
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(barra_busqueda_entrada, InputMethodManager.SHOW_IMPLICIT);



                break;
            // Closing search restores the title and info, resets every filter and puts the
            // unfiltered list back in the adapter.
            case R.id.lista_productos_searchbar_buscar_cancelar:
                barra_busqueda_titulo.setVisibility(View.VISIBLE);
                barra_busqueda_entrada.setVisibility(View.GONE);
                catalogo_info_contenedor.setVisibility(View.VISIBLE);
                busqueda_filtros_contenedor.setVisibility(View.GONE);

                barra_busqueda_buscar.setVisibility(View.VISIBLE);
                barra_busqueda_buscar_cancelar.setVisibility(View.GONE);

                // Listeners are detached while unchecking, so the three setChecked calls do not
                // each rebuild the list.
                busqueda_filtro_precio.setOnCheckedChangeListener(null);
                busqueda_filtro_precio.setChecked(false);
                busqueda_filtro_descuento.setOnCheckedChangeListener(null);
                busqueda_filtro_descuento.setChecked(false);
                busqueda_filtro_exitencias.setOnCheckedChangeListener(null);
                busqueda_filtro_exitencias.setChecked(false);

                // Clearing the text still fires the TextWatcher, which runs one refilter with
                // every filter off.
                barra_busqueda_entrada.setText("");

                busqueda_filtro_precio.setOnCheckedChangeListener(this);
                busqueda_filtro_descuento.setOnCheckedChangeListener(this);
                busqueda_filtro_exitencias.setOnCheckedChangeListener(this);

                //Regredir listado
                if(ProductosViewModel.getProductos_lista() != null)
                {
                    RecyclerAdapter.setProductos(ProductosViewModel.getProductos_lista());
                } else{
                    if(ProductosViewModel.getProductos_lista_temp() != null)
                        RecyclerAdapter.setProductos(ProductosViewModel.getProductos_lista_temp());
                }

                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the clicked view's window token.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                break;
            case R.id.catalogo_info_boton_masmenos:
                ImageButton masmenos = findViewById(R.id.catalogo_info_boton_masmenos);
                // A null tag counts as collapsed, so the first tap shows the description.
                if(masmenos.getTag() != null && (Boolean) masmenos.getTag() == true){
                    masmenos.setTag(false);
                    findViewById(R.id.catalogo_info_descripcion).setVisibility(View.GONE);
                    masmenos.setImageDrawable(getResources().getDrawable(R.drawable.ic_catalogo_info_descripcion_mas));
                }else{
                    masmenos.setTag(true);
                    findViewById(R.id.catalogo_info_descripcion).setVisibility(View.VISIBLE);
                    masmenos.setImageDrawable(getResources().getDrawable(R.drawable.ic_catalogo_info_descripcion_menos));
                }
                break;
            // Contacto
            case R.id.catalogo_info_contacto_tel:
                // ACTION_DIAL only opens the dialer with the number filled in. For example, code
                // 52 and number 5512345678 give "tel:+525512345678".
                if(tel){
                    Intent llamada = new Intent(Intent.ACTION_DIAL);
                    llamada.setData(Uri.parse("tel:+"+phone_cpp+contact_phone_number));
                    startActivity(llamada);
                } else{
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getString(R.string.listado_productos_contacto_nopermitido),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.catalogo_info_contacto_wp:
                // Builds a web link to a messaging service with the same "+<code><number>" and a
                // prefilled message, opened by whatever app handles it.
                if(wp){
                    String url = "https://api.whatsapp.com/send?phone=+"+phone_cpp+contact_phone_number + "&text=" + getApplicationContext().getString(R.string.contacto_wp_sms_mensaje);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else{
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getString(R.string.listado_productos_contacto_nopermitido),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.catalogo_info_contacto_msg:
                // The SMS link uses the same number, and the prefilled message is passed as
                // "sms_body".
                if(msg){
                    Intent msg_message = new Intent(Intent.ACTION_VIEW);
                    msg_message.setData(Uri.parse("sms:+"+phone_cpp+contact_phone_number));
                    msg_message.putExtra("sms_body",getApplicationContext().getString(R.string.contacto_wp_sms_mensaje));
                    startActivity(msg_message);
                } else{
                    Toast.makeText(getApplicationContext(),
                            getApplicationContext().getString(R.string.listado_productos_contacto_nopermitido),
                            Toast.LENGTH_LONG).show();
                }
                break;
            //PDF Creator & Print
            case R.id.dialogo_compartir_pdf:
                // The HTML route. The checkbox chooses between every stored picture and only the
                // front picture of each product.
                CrearPDF(layout_compartir, ((CheckBox)layout_compartir.findViewById(R.id.dialogo_compartir_pdf_allimages)).isChecked());
                break;
            case R.id.dialogo_compartir_pdf_alt:
                // The share dialog is closed before PrintActivity starts, since that activity
                // takes over.
                dialogo_compartir.cancel();
                CreatealtPDF(((CheckBox)layout_compartir.findViewById(R.id.dialogo_compartir_pdf_allimages)).isChecked());
                break;
            case R.id.dialogo_compartir_pdf_alt_info:
                // The info button toggles the explanation (first child) together with a
                // highlighted background.
                if(contenedor_pdf_alt.getChildAt(0).getVisibility() == View.VISIBLE)
                {
                    contenedor_pdf_alt.setBackground(null);
                    contenedor_pdf_alt.getChildAt(0).setVisibility(View.GONE);
                } else{
                    contenedor_pdf_alt.setBackground(getDrawable(R.drawable.catalogo_producto_fila_selected));
                    contenedor_pdf_alt.getChildAt(0).setVisibility(View.VISIBLE);
                }
                break;
            //Slider de imagenes
            case R.id.dialogo_verimagenes_derecha:
                // Moves the picture viewer forward.
                slider.showNext();
                break;
            case R.id.dialogo_verimagenes_izquierda:
                // Moves the picture viewer back.
                slider.showPrevious();
                break;
        }
    }


    private void CrearPDF(View dialogoView, boolean allPics)
    {
        //ajustar dialogo 
        dialogoView.findViewById(R.id.dialogo_compartir_contenedor).setVisibility(View.GONE);
        // The share dialog swaps its buttons for a progress view until the library calls back.
        dialogoView.findViewById(R.id.dialogo_compartir_progreso).setVisibility(View.VISIBLE);

        // Destino
        final File file = new File(Environment.getExternalStorageDirectory(), "Catalogo PDF");
        // The folder is created here because CreatePdf is pointed at this same path.
        if (!file.exists()) {
            file.mkdirs();
        }

        // Codigo PDF
        String PDF="";
        String productos = "";

        // Products come from the adapter's current list, in display order.
        for(Producto p:RecyclerAdapter.getProductos()){
            //PDF HTML
            productos = productos + "<div style=\"background-color: #FFFFFF;border-radius: 10px;margin-left: 20px;margin-right: 20px;margin-bottom:10px;\">\n" +
                    "            <table>\n" +
                    "                <tr>\n";
            //Imagen del col1
            if(p.getFrontIcon() != null) {

                // Absolute file URL of the product's front picture.
                String Source = "file://" + Environment.getExternalStorageDirectory() + "/Android/data/"
                        + getApplicationContext().getPackageName() + "/Files/Catalogos/"
                        + uniqueID + "/DownPics/"+p.getFrontIcon();


                // With all pictures, each stored image gets its own 70-wide cell that closes its
                // row. Without them, only the front picture gets a 90-wide cell.
                if (allPics) {

                    Cursor listado = DB.getAllImagesFrom(p.getProductID());
                    while (listado.moveToNext()) {
                        String Sauce = "file://" + Environment.getExternalStorageDirectory() +
                                "/Android/data/" + getApplicationContext().getPackageName() +
                                "/Files/Catalogos/" + uniqueID + "/DownPics/" +
                                listado.getString(listado.getColumnIndex("Image_Local_Path"));
                        productos = productos + "                    <td rowspan=\"10\"><img src=\"" + Sauce +
                                "\" width=\"70\" style=\"border-radius: 10px;padding:6px;\"></td>" +
                                "                   \n" +
                                "                </tr>\n";
                    }
                    // The cursor is closed after its rows are read.
                    listado.close();
                } else{

                    productos = productos + "                    <td rowspan=\"6\"><img src=\"" + Source +
                            "\" width=\"90\" style=\"border-radius: 10px;padding:6px;\"></td>" +
                            "                   \n" +
                            "                </tr>\n";
                }

            }else{
                // Products without a front picture use a relative placeholder image resolved
                // against the assets base URL.
                productos = productos + "                    <td rowspan=\"6\"><img src=\"" +
                        "pdf_producto_individual_b.jpg" +
                        "\" width=\"90\" style=\"border-radius: 10px;padding:6px;\"></td>" +
                        "                   \n" +
                        "                </tr>\n";
            }
            productos = productos+
                    "\n" +
                    "                <tr>\n" +
                    //Titulo col2-3
                    "                    <td style=\"color: black;font-size:x-large;margin-left:5px;\" colspan=\"2\"><b>" +
                    p.getNombre() +
                    "</b></td>\n" +
                    "                </tr>\n" +
                    "\n" +
                    "                <tr>\n" +
                    //Disponibilidad
                    "                    <td style=\"margin-left:5px;\"><b>" +
                    getString(R.string.producto_info_existencias)+
                    "</b>  <span style=\"margin-left:10px;\">" +
                    RecyclerAdapter.getDisponibilidad(p.getExistencias())+
                    "<span></td>\n" +
                    "                </tr>\n" +
                    "\n" +
                    "                <tr>\n";
                    //Precio TD
                    if(p.isDiscounted()){
                // The discounted price is price minus price × discount / 100, rounded by the
                // adapter. For example, price 200 with discount 15 prints 170 next to a
                // struck-through 200.
                productos = productos + "            <td colspan=\"3\"><b>" +
                    getString(R.string.catalogo_info_precio) + ": </b> <span style=\"background-color: yellow; border-radius: 10px;margin-left: 5px;margin-right: 5px;padding: 5px;\">" +
                    "-"+p.getDescuento()+" %" +
                    "</span> <span style=\"font-size: x-large;\">"
                    + Categorias.getMonedaName(getApplicationContext(), moneda_type) + " " + RecyclerAdapter.roundTwoDecimals((p.getPrecio())- p.getPrecio()*p.getDescuento() / 100.0)+
                    "</span> <span style=\"text-decoration: line-through; font-size: small;\">" +
                    Categorias.getMonedaName(getApplicationContext(), moneda_type) +" " +p.getPrecio() +
                    "</span> </td>\n\n";
                    } else {
                // Without a discount, only the price and currency name are printed.
                productos = productos + "            <td colspan=\"3\"><b>" +
                    getString(R.string.catalogo_info_precio) + ": </b> <span style=\"font-size: x-large;margin-left:10px;\">" +
                    Categorias.getMonedaName(getApplicationContext(), moneda_type) + " " + p.getPrecio() +
                    "</span> </td><td></td>\n\n";
                    }
                    //Descripcion td
                productos = productos + "                <tr>\n" +
                    "                    <td><b>"+getString(R.string.catalogo_info_descripcion)+"</b></td></tr>" +
                    "               </tr>\n                    <tr>\n                                                <td colspan=\"3\">" +
                     p.getDescripcion().replace("\n","<br>") +
                    "</td>\n                                            </tr>\n                                        </table>\n                                    </div>";
        }

        Log.e("Color",Categorias.getColorCategoria(getApplicationContext(), PDF_Current_Categoria));

        // The PDF's file name, used again to find the file after success.
        String name = "Catalogo_"+uniqueID;


        // Redes Sociales de Creador
        String SocialMedia="";

        // Social cells are written only for non-null handles. An empty handle still produces a
        // cell.
        if(PDF_Current_FB != null){
            SocialMedia = "                    <td valign=\"center\"><img src=\"FB_PDF.png\" width=\"16\" style=\"padding-left:10px;\"></td>                   \n" +
                    "                    <td style=\"color:white;\" valign=\"center\"><span style=\"font-size: 8px;\">fb.com/"+PDF_Current_FB+"</span></td>                   \n";
        }

        if(PDF_Current_IG != null){
            SocialMedia = SocialMedia +
                    "                    <td valign=\"center\"><img src=\"IG_PDF.png\" width=\"16\" style=\"padding-left:10px;\"></td>                   \n" +
                    "                    <td style=\"color:white;\" valign=\"center\"><span style=\"font-size: 8px;\">@"+PDF_Current_IG+"</span></td>                   \n";
        }

        //Cabecera tag
        String Cabecera = "<html style=\"background-color: #F1F1F1;\">" +
                "    <header>\n" +
                "        <title>Catalogo V5.26</title>\n" +
                "    </header>\n" +
                "\n" +
                "    <body style=\"background-color: #F1F1F1;\">\n" +
                "        <div id=\"catalogo_info\" style=\"border-style:solid;border-radius: 10px;background-color: ";

        // A custom colour is written without its alpha byte. For example, 0xFF3366CC becomes
        // "#3366CC".
        if(CatStyle_color != -1){
            Cabecera = Cabecera + String.format("#%06X", (0xFFFFFF & CatStyle_color))  + ";\">\n";
        } else {
            // Otherwise the category's colour string is used with its first three characters cut
            // off.
            Cabecera = Cabecera + "#" + Categorias.getColorCategoria(getApplicationContext(), PDF_Current_Categoria).substring(3) +  ";\">\n";
        }


        //Primera FilaDiv
        Cabecera = Cabecera +  "            <table>\n" +
                "                <tr>\n" +
                "                    <td rowspan=\"6\"><img src=\"";

        // "-1" selects the category's SVG artwork from assets instead of a cover file.
        if(!front_picture_filename.equals("-1")){
            Cabecera = Cabecera +"file://" + Environment.getExternalStorageDirectory() + "/Android/data/"
                    + getApplicationContext().getPackageName() + "/Files/Catalogos/"
                    + uniqueID + "/DownPics/"+front_picture_filename;
        } else {
            Cabecera = Cabecera +"CatStyles/"+PDF_Current_Categoria+".svg";
        }


        // SegundaFila
        Cabecera = Cabecera +"\"style=\"object-fit: cover;object-position: center;height: 120px;width: 120px;border-radius: 10px;margin-left: 10px;\"></td>                   \n" +
                "                </tr>\n" +
                "\n" +

                "                <tr>\n" +
                "                    <td style=\"color: white;\" colspan=\"3\"><span style=\"margin-left: 10px;font-size: xx-large;\">" +
                PDF_Current_CatalogoTitulo +
                "</span></td>\n" +
                "                </tr>\n" +
                "\n" +

                "                <tr>\n" +
                "                    <td style=\"color: white;\"><b style=\"margin-left: 10px;font-size: large;\">" +
                getString(R.string.catalogo_info_codigo) +
                "</b></td>\n" +
                "                    <td style=\"color: white; font-size:large;\">" +
                uniqueID +
                "</td>\n" +
                "                    <td></td>\n" +
                "                </tr>\n" +
                "\n" +

                "                <tr>\n" +
                "                    <td style=\"color: white;\"><b  style=\"margin-left: 10px;\">" +
                getString(R.string.catalogo_info_autor) +
                "</b></td>\n" +
                "                    <td style=\"color: white;font-size: large;\">" +
                PDF_Current_CatalogoNombre +
                "</td>\n" +
                "                    <td></td>\n" +
                "                </tr>\n" +
                "\n" +

                "                <tr>\n" +
                "                    <td style=\"color: white;\"><b  style=\"margin-left: 10px;\">Email: </b></td>\n" +
                "                    <td style=\"color: white;font-size: large;\">" +
                PDF_Current_CatalogoEmail +
                "</td>\n" +
                "                    <td></td>\n" +
                "                </tr>\n" +
                "\n" +

                "                <tr>\n" +
                "                    <td style=\"color: white;\"><b  style=\"margin-left: 10px;\">Tel: </b></td>\n" +
                "                    <td style=\"color: white;font-size: large;\">" +
                PDF_Current_CatalogoTel +
                "</td>\n" +
                "                    <td></td>\n" +
                "                </tr>\n" +
                "\n" +
                "                <tr>\n" +
                "                    <td style=\"color: white;\"><b style=\"margin-left: 10px;\">" +
                getString(R.string.catalogo_info_descripcion)+
                "</b></td>\n" +
                "                </tr>\n" +
                "                \n" +
                "                <tr>\n" +
                "                    <td style=\"color: white;\" colspan=\"3\"><b style=\"margin-left: 10px;\">" +
                PDF_Current_CatalogoDescripcion +
                "</b></td>\n" +
                "                </tr>\n" +
                "            </table>\n" +
                "            <table style=\"margin-bottom:5px;\">\n" +
                "                <tr>\n" +
                SocialMedia +
                "                </tr>\n" +
                "            </table>\n" +
                "            \n" +
                "        </div>\n" +
                "    </br>\n";

        //Unir codigo html
        PDF = Cabecera + productos + "    </body>\n" +
                "</html>";

        // No print dialog is opened; the page is only saved as a file.
        new CreatePdf(getApplicationContext())
                .setPdfName(name)
                .openPrintDialog(false)
                .setContentBaseUrl("file:///android_asset/")
                .setFilePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Catalogo PDF")
                .setPageSize(PrintAttributes.MediaSize.ISO_A4)
                .setContent(PDF)
                .setCallbackListener(new CreatePdf.PdfCallbackListener() {
                    @Override
                    public void onFailure(String errorMsg) {

                        // Failure closes the share dialog and shows the library's message.
                        dialogo_compartir.cancel();
                        Toast.makeText(getApplicationContext(), "Error: " + errorMsg, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onSuccess(String filePath) {

                        // The share dialog is closed and the saved file is shared.
                        dialogo_compartir.cancel();

                        // The path is rebuilt from the same folder and name that were given to the
                        // library.
                        Log.e("PDFCreator", "Cree el pdf correctamente en: " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Catalogo PDF/" + name + ".pdf");
                        File archivopdf = new File(
                                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Catalogo PDF/" + name + ".pdf");

                        // Existence is only logged; the share intent is built either way.
                        if(archivopdf.exists()){
                            Log.e("PDFCreator", "Encontre el archivo para el intent.");
                        }

                        Intent pdf_intent = new Intent();
                        pdf_intent.setAction(Intent.ACTION_SEND);

                        // A FileProvider content Uri lets the receiving app read the PDF.
                        pdf_intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                getApplicationContext(), "com.dalreren.software.catalogo.androidd.fileprovider",
                                archivopdf));
                        pdf_intent.setType("application/pdf");
                        startActivity(Intent.createChooser(pdf_intent, getApplicationContext().getString(R.string.menu_compartir_con)));
                    }
                })
                .create();
    }


    /**
     * Creates an empty .jpg in the app's own pictures folder for the camera to fill.
     * createTempFile adds characters to the prefix, so two files made in the same millisecond
     * still get different names.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "temp_" + System.currentTimeMillis();
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile( imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remembers the absolute path of the new file.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Handles picker (codes 1 and 2) and camera (code 3) results when they succeed. A null dialog
     * field means the activity was recreated while the picker or camera was open, so the add or
     * edit dialog is first rebuilt from the ViewModel. The returned pictures are then placed into
     * the first free slots of the dialog and recorded as pending copies.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // A cancelled picker or camera changes nothing.
        if(resultCode == Activity.RESULT_OK)
        {
            //Agregar imagenes Back LOGIC
            if(Dialogo_EditarNuevo_Producto == null) {
                // In a fresh instance actualizando starts false, so the ViewModel's selection
                // decides: nothing selected rebuilds the add dialog from the temporary product,
                // and otherwise the edit dialog for the first selected product.
                if (ProductosViewModel.getSeleccionado().size() == 0 && !actualizando) {

                    // Holds the fields saved before the picker or camera opened.
                    Producto nuevo = ProductosViewModel.getNuevoProdTemp();

                    Dialogo_EditarNuevo_Producto = getLayoutInflater().inflate(R.layout.dialogo_nuevo_producto, null);
                    final CheckBox descuento_check = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox);
                    final EditText descuento = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento);
                    ((TextView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_editar_titulo)).setText(getString(R.string.menu_actualizar));
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4).setOnClickListener(this);

                    // The discounted state is restored from the saved discount value.
                    if (nuevo.getDescuento() > 0) {
                        nuevo.setDiscounted(true);
                        descuento_check.setChecked(true);
                        descuento.setText("" + nuevo.getDescuento());
                    }

                    // Fills image views from slots that already hold pictures and tags them. The
                    // pictures just returned are placed afterwards by the request-code handling
                    // below.
                    for (int index = 0; index < imagenes_uri.size(); index++) {
                        switch (index) {
                            case 0:
                                if(imagenes_uri.get(index)!=null) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(imagenes_uri.get(index));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1).setTag(R.integer.Catalogo_TAG_PicRef,imagenes_uri.get(index));
                                }
                                    break;
                            case 1:
                                if(imagenes_uri.get(index)!=null) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(imagenes_uri.get(index));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2).setTag(R.integer.Catalogo_TAG_PicRef,imagenes_uri.get(index));
                                }
                                break;
                            case 2:
                                if(imagenes_uri.get(index)!=null) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(imagenes_uri.get(index));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3).setTag(R.integer.Catalogo_TAG_PicRef,imagenes_uri.get(index));
                                }
                                break;
                            case 3:
                                if(imagenes_uri.get(index)!=null) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(imagenes_uri.get(index));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4).setTag(R.integer.Catalogo_TAG_PicRef,imagenes_uri.get(index));
                                }
                                break;
                        }
                    }

                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_foto_camera).setOnClickListener(this);

                    final EditText nombre = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_nombre);
                    nombre.setText(nuevo.getNombre());
                    final EditText descripcion = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descripcion);
                    descripcion.setText(nuevo.getDescripcion());
                    final EditText precio = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_precio);
                    precio.setText("" + nuevo.getPrecio());
                    final Spinner existencias = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_existencias_lista);
                    // Set again after the adapter below, once the spinner has entries.
                    existencias.setSelection(nuevo.getExistencias());
                    boton_imagenes_temp = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_fotos);
                    boton_imagenes_temp.setOnClickListener(this);

                    existencias.setAdapter(ArrayAdapter.createFromResource(getApplicationContext(), R.array.existencias, android.R.layout.simple_spinner_dropdown_item));
                    existencias.setSelection(nuevo.getExistencias());
                    (new AlertDialog.Builder(Lista_Productos.this)).setView(Dialogo_EditarNuevo_Producto).setPositiveButton(getString(R.string.menu_agregar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marks that a product has just been added.
                            justo_ahora = true;
                            boton_imagenes_temp = null;

                            double descuento_final = 0;
                            // Discount is parsed only when the box is checked and the field is not
                            // blank.
                            if (descuento_check.isChecked() && !descuento.getText().toString().matches("[ ]*"))
                                descuento_final = Double.parseDouble(descuento.getText().toString());


                            String new_title = nombre.getText().toString();
                            String new_price = precio.getText().toString();

                            // Placeholder title and 0.0 price fallbacks, as in the other dialogs.
                            if (new_title.matches("[ ]*")) {
                                new_title = getApplicationContext().getString(R.string.producto_info_sin_titulo);
                            }
                            if (new_price.matches("[ ]*")) {
                                new_price = "0.0";
                            }
                            // The database returns the new row id, and pictures are copied under
                            // it.
                            int productoID = (int) DB.agregarProducto(uniqueID, new_title, descripcion.getText().toString(), existencias.getSelectedItemPosition(), Double.parseDouble(new_price), descuento_final);
                            Log.e("AddProd","Agregue un producto con ID: " + productoID);
                            // The rebuilt add dialog copies the pending list rather than the
                            // slots, since every returned pick was recorded there.
                            for (Uri uri : imagenes_agregar) {
                                if(uri!=null)
                                    copyFileFromUri(getApplicationContext(), uri, productoID);
                            }
                            // Slots go back to four nulls.
                            imagenes_uri.removeAll(imagenes_uri);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);

                            Producto nuevo = new Producto(productoID, true, new_title, existencias.getSelectedItemPosition(), descripcion.getText().toString(), Double.parseDouble(new_price),descuento_final);

                            removeVacio();

                            // An open search is closed before inserting, as in the regular add
                            // path.
                            if(barra_busqueda_buscar_cancelar.getVisibility() == View.VISIBLE)
                            {
                                Lista_Productos.this.onClick(barra_busqueda_buscar_cancelar);
                            }

                            // Inserted on top with the view scrolled to it.
                            RecyclerAdapter.insertOnTop(nuevo);
                            subirMaxPrecio(nuevo.getPrecio());
                            Log.e("Add","Inerte el producto on TOP, descuento: " + nuevo.isDiscounted() + " dicsounted: " + nuevo.getDescuento());
                            Contenedor_Productos.smoothScrollToPosition(0);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel empties the slots; nothing was stored.
                            imagenes_uri.removeAll(imagenes_uri);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                        }
                    }).create().show();

                } else {

                    // The rebuilt edit dialog works on the first selected product, and its confirm
                    // handler matches the regular single edit.
                    final Producto producto = ProductosViewModel.getSeleccionado().get(0);

                    Dialogo_EditarNuevo_Producto = getLayoutInflater().inflate(R.layout.dialogo_nuevo_producto, null);
                    final CheckBox descuento_check = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento_checkbox);
                    final EditText descuento = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descuento);
                    ((TextView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_editar_titulo)).setText(getString(R.string.menu_actualizar));
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4).setOnClickListener(this);

                    // The discount field is pre-filled only for discounted products.
                    if (producto.isDiscounted()) {
                        descuento_check.setChecked(true);
                        descuento.setText("" + producto.getDescuento());
                    }

                    // Shows pictures from slots that already hold them and tags them.
                    for (int index = 0; index < imagenes_uri.size(); index++) {
                        switch (index) {
                            case 0:
                                if(imagenes_uri.get(index)!=null) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(imagenes_uri.get(index));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1).setTag(R.integer.Catalogo_TAG_PicRef,imagenes_uri.get(index));
                                }
                                break;
                            case 1:
                                if(imagenes_uri.get(index)!=null) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(imagenes_uri.get(index));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2).setTag(R.integer.Catalogo_TAG_PicRef,imagenes_uri.get(index));
                                }
                                break;
                            case 2:
                                if(imagenes_uri.get(index)!=null) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(imagenes_uri.get(index));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3).setTag(R.integer.Catalogo_TAG_PicRef,imagenes_uri.get(index));
                                }
                                break;
                            case 3:
                                if(imagenes_uri.get(index)!=null) {
                                    ((ImageView) Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(imagenes_uri.get(index));
                                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4).setTag(R.integer.Catalogo_TAG_PicRef,imagenes_uri.get(index));
                                }
                                break;
                        }
                    }

                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4_quitar).setOnClickListener(this);
                    Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_foto_camera).setOnClickListener(this);

                    final EditText nombre = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_nombre);
                    nombre.setText(producto.getNombre());
                    final EditText descripcion = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_descripcion);
                    descripcion.setText(producto.getDescripcion());
                    final EditText precio = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_precio);
                    precio.setText("" + producto.getPrecio());
                    final Spinner existencias = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_existencias_lista);
                    // Set again after the adapter below, once the spinner has entries.
                    existencias.setSelection(producto.getExistencias());
                    boton_imagenes_temp = Dialogo_EditarNuevo_Producto.findViewById(R.id.Dialogo_nuevoproducto_fotos);
                    boton_imagenes_temp.setOnClickListener(this);

                    existencias.setAdapter(ArrayAdapter.createFromResource(getApplicationContext(), R.array.existencias, android.R.layout.simple_spinner_dropdown_item));
                    existencias.setSelection(producto.getExistencias());
                    (new AlertDialog.Builder(Lista_Productos.this)).setView(Dialogo_EditarNuevo_Producto).setPositiveButton(getString(R.string.menu_actualizar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Discount is parsed only when the box is checked and the field is not
                            // blank.
                            double descuento_final = 0;
                            if(descuento_check.isChecked() && !descuento.getText().toString().matches("[ ]*") )
                                descuento_final = Double.parseDouble(descuento.getText().toString());


                            // Actualizar Producto.
                            String new_title = nombre.getText().toString();
                            String new_price = precio.getText().toString();

                            // Placeholder title and 0.0 price fallbacks.
                            if(new_title.matches("[ ]*")){
                                new_title = getString(R.string.producto_info_sin_titulo);
                            }
                            if(new_price.matches("[ ]*")){
                                new_price = "0.0";
                            }
                            // The database is updated before pictures are removed or copied.
                            DB.actualizarProducto(producto.getProductID(),new_title,descripcion.getText().toString(),existencias.getSelectedItemPosition(),Double.parseDouble(new_price),descuento_final);


                            // Removed pictures are deleted from the database and from the DownPics
                            // folder.
                            for(Uri file : imagenes_quitar)
                            {
                                DB.removeImageByPath(file);
                                File picdel = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                                        + getApplicationContext().getPackageName() + "/Files/Catalogos/"
                                        + uniqueID
                                        +"/DownPics/" + file.getLastPathSegment());
                                picdel.delete();
                            }
                            // The front icon is recomputed from the pictures that remain.
                            if(DB.getAllImagesFrom(producto.getProductID()).getCount() == 0) {
                                producto.setFrontIcon(null);
                            } else {
                                producto.setFrontIcon(DB.getFrontImage(producto.getProductID()));
                            }

                            for (Uri file : imagenes_agregar)
                            {
                                // Null and Uri.EMPTY entries are skipped.
                                if(file != null && file != Uri.EMPTY) {
                                    copyFileFromUri(getApplicationContext(), file, producto.getProductID());
                                }
                            }
                            // Slots go back to four nulls.
                            imagenes_uri.removeAll(imagenes_uri);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);


                            // The in-memory product mirrors the database update.
                            producto.setNombre(new_title);
                            producto.setExistencias(existencias.getSelectedItemPosition());
                            producto.setDescripcion(descripcion.getText().toString());
                            producto.setPrecio(Double.parseDouble(new_price));
                            producto.setDiscounted(descuento_check.isChecked());
                            producto.setDescuento(descuento_final);
                            RecyclerAdapter.notifyItemChanged(RecyclerAdapter.getPositionOf(producto));
                            subirMaxPrecio(producto.getPrecio());

                            // Ends edit mode and drops the pending lists.
                            actualizando = false;
                            imagenes_quitar.removeAll(imagenes_quitar);
                            imagenes_agregar.removeAll(imagenes_agregar);

                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.e("newDIa","se cancelo el dialogo");
                            // Cancelling discards pending picture changes without touching the
                            // database.
                            actualizando = false;
                            imagenes_uri.removeAll(imagenes_uri);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);
                            imagenes_uri.add(null);

                            imagenes_quitar.removeAll(imagenes_quitar);
                            imagenes_agregar.removeAll(imagenes_agregar);
                        }
                    }).create().show();



                }
            }

            // Picker results carry either ClipData for a multiple selection or a single Uri in
            // getData.
            if((requestCode == 1 || requestCode == 2) ){

                if(data.getClipData() != null)
                {
                    // At most four items are taken, one per slot.
                    int limite_recibir_datos = data.getClipData().getItemCount();

                    if(limite_recibir_datos > 4)
                    {
                        limite_recibir_datos = 4;
                    }

                    // Each returned item is added to the pending list and placed into the first
                    // empty slot in order 0 to 3, and a pick that finds all four slots full is
                    // taken back out of the pending list. For example, with slots [A, null, B,
                    // null] and picks X, Y, Z, the slots become [A, X, B, Y] and Z is discarded.
                    switch (limite_recibir_datos){
                        case 1:

                            // One item goes into the first free slot.
                            imagenes_agregar.add(data.getClipData().getItemAt(0).getUri());
                            if(imagenes_uri.get(0) == null){
                                imagenes_uri.remove(0);
                                imagenes_uri.add(0,data.getClipData().getItemAt(0).getUri());
                                ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getClipData().getItemAt(0).getUri());
                            } else
                            if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getClipData().getItemAt(0).getUri());} else
                                if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getClipData().getItemAt(0).getUri());} else
                                    if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getClipData().getItemAt(0).getUri());}
                                    else{imagenes_agregar.remove(data.getClipData().getItemAt(0).getUri());}
                            break;
                        case 2:

                            // The first of two items takes the first free slot.
                            imagenes_agregar.add(data.getClipData().getItemAt(0).getUri());
                            if(imagenes_uri.get(0) == null){
                                imagenes_uri.remove(0);
                                imagenes_uri.add(0,data.getClipData().getItemAt(0).getUri());
                                ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getClipData().getItemAt(0).getUri());
                            } else
                            if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getClipData().getItemAt(0).getUri());} else
                                if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getClipData().getItemAt(0).getUri());} else
                                    if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getClipData().getItemAt(0).getUri());}
                                    else{imagenes_agregar.remove(data.getClipData().getItemAt(0).getUri());}
                            // The second item takes the next free slot.
                            imagenes_agregar.add(data.getClipData().getItemAt(1).getUri());
                            if(imagenes_uri.get(0) == null){
                                imagenes_uri.remove(0);
                                imagenes_uri.add(0,data.getClipData().getItemAt(1).getUri());
                                ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getClipData().getItemAt(1).getUri());
                            } else
                            if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getClipData().getItemAt(1).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getClipData().getItemAt(1).getUri());} else
                                if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getClipData().getItemAt(1).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getClipData().getItemAt(1).getUri());} else
                                    if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getClipData().getItemAt(1).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getClipData().getItemAt(1).getUri());}
                                    else{imagenes_agregar.remove(data.getClipData().getItemAt(1).getUri());}

                            break;
                        case 3:
                            // The first of three items takes the first free slot.
                            imagenes_agregar.add(data.getClipData().getItemAt(0).getUri());
                            if(imagenes_uri.get(0) == null){
                                imagenes_uri.remove(0);
                                imagenes_uri.add(0,data.getClipData().getItemAt(0).getUri());
                                ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getClipData().getItemAt(0).getUri());
                            } else
                            if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getClipData().getItemAt(0).getUri());} else
                                if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getClipData().getItemAt(0).getUri());} else
                                    if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getClipData().getItemAt(0).getUri());}
                                    else{imagenes_agregar.remove(data.getClipData().getItemAt(0).getUri());}
                            // The second item takes the next free slot.
                            imagenes_agregar.add(data.getClipData().getItemAt(1).getUri());
                            if(imagenes_uri.get(0) == null){
                                imagenes_uri.remove(0);
                                imagenes_uri.add(0,data.getClipData().getItemAt(1).getUri());
                                ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getClipData().getItemAt(1).getUri());
                            } else
                            if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getClipData().getItemAt(1).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getClipData().getItemAt(1).getUri());} else
                                if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getClipData().getItemAt(1).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getClipData().getItemAt(1).getUri());} else
                                    if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getClipData().getItemAt(1).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getClipData().getItemAt(1).getUri());}
                                    else{imagenes_agregar.remove(data.getClipData().getItemAt(1).getUri());}

                            // The third item takes the next free slot.
                            imagenes_agregar.add(data.getClipData().getItemAt(2).getUri());
                            if(imagenes_uri.get(0) == null){
                                imagenes_uri.remove(0);
                                imagenes_uri.add(0,data.getClipData().getItemAt(2).getUri());
                                ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getClipData().getItemAt(2).getUri());
                            } else
                            if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getClipData().getItemAt(2).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getClipData().getItemAt(2).getUri());} else
                                if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getClipData().getItemAt(2).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getClipData().getItemAt(2).getUri());} else
                                    if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getClipData().getItemAt(2).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getClipData().getItemAt(2).getUri());}
                                    else{imagenes_agregar.remove(data.getClipData().getItemAt(2).getUri());}

                            break;
                        case 4:
                            // The first of four items takes the first free slot.
                            imagenes_agregar.add(data.getClipData().getItemAt(0).getUri());
                            if(imagenes_uri.get(0) == null){
                                imagenes_uri.remove(0);
                                imagenes_uri.add(0,data.getClipData().getItemAt(0).getUri());
                                ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getClipData().getItemAt(0).getUri());
                            } else
                            if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getClipData().getItemAt(0).getUri());} else
                                if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getClipData().getItemAt(0).getUri());} else
                                    if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getClipData().getItemAt(0).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getClipData().getItemAt(0).getUri());}
                                    else{imagenes_agregar.remove(data.getClipData().getItemAt(0).getUri());}
                            // The second item takes the next free slot.
                            imagenes_agregar.add(data.getClipData().getItemAt(1).getUri());
                            if(imagenes_uri.get(0) == null){
                                imagenes_uri.remove(0);
                                imagenes_uri.add(0,data.getClipData().getItemAt(1).getUri());
                                ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getClipData().getItemAt(1).getUri());
                            } else
                            if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getClipData().getItemAt(1).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getClipData().getItemAt(1).getUri());} else
                                if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getClipData().getItemAt(1).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getClipData().getItemAt(1).getUri());} else
                                    if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getClipData().getItemAt(1).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getClipData().getItemAt(1).getUri());}
                                    else{imagenes_agregar.remove(data.getClipData().getItemAt(1).getUri());}

                            // The third item takes the next free slot.
                            imagenes_agregar.add(data.getClipData().getItemAt(2).getUri());
                            if(imagenes_uri.get(0) == null){
                                imagenes_uri.remove(0);
                                imagenes_uri.add(0,data.getClipData().getItemAt(2).getUri());
                                ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getClipData().getItemAt(2).getUri());
                            } else
                            if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getClipData().getItemAt(2).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getClipData().getItemAt(2).getUri());} else
                                if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getClipData().getItemAt(2).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getClipData().getItemAt(2).getUri());} else
                                    if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getClipData().getItemAt(2).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getClipData().getItemAt(2).getUri());}
                                    else{imagenes_agregar.remove(data.getClipData().getItemAt(2).getUri());}
                            // The fourth item lands only if a slot is still free.
                            imagenes_agregar.add(data.getClipData().getItemAt(3).getUri());
                            if(imagenes_uri.get(0) == null){
                                imagenes_uri.remove(0);
                                imagenes_uri.add(0,data.getClipData().getItemAt(3).getUri());
                                ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getClipData().getItemAt(3).getUri());
                            } else
                            if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getClipData().getItemAt(3).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getClipData().getItemAt(3).getUri());} else
                                if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getClipData().getItemAt(3).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getClipData().getItemAt(3).getUri());} else
                                    if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getClipData().getItemAt(3).getUri()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getClipData().getItemAt(3).getUri());}
                                    else{imagenes_agregar.remove(data.getClipData().getItemAt(3).getUri());}

                            break;
                    }

                    Log.e("OnResult","Agregar tiene: " + imagenes_agregar.size());



                } else {
                    // A single pick follows the same first-free-slot placement.
                    if(data.getData() != null)
                    {
                        imagenes_agregar.add(data.getData());
                        if(imagenes_uri.get(0) == null){
                            imagenes_uri.remove(0);
                            imagenes_uri.add(0,data.getData());
                            ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(data.getData());
                        } else
                        if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,data.getData()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(data.getData());} else
                            if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,data.getData()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(data.getData());} else
                                if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,data.getData()); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(data.getData());}
                                else{imagenes_agregar.remove(data.getData());}

                    Log.e("OnResult","Agregar tiene: " + imagenes_agregar.size());

                    }
                }

            } else
            if(requestCode == 3)
            {
                // The camera writes to currentPhotoUri, which is placed like a picked picture and
                // dropped again if no slot is free.
                imagenes_agregar.add(currentPhotoUri);

                if(imagenes_uri.get(0) == null){
                    imagenes_uri.remove(0);
                    imagenes_uri.add(0,currentPhotoUri);
                    ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen1)).setImageURI(currentPhotoUri);
                } else
                if(imagenes_uri.get(1) == null){imagenes_uri.remove(1); imagenes_uri.add(1,currentPhotoUri); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen2)).setImageURI(currentPhotoUri);} else
                    if(imagenes_uri.get(2) == null){imagenes_uri.remove(2); imagenes_uri.add(2,currentPhotoUri); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen3)).setImageURI(currentPhotoUri);} else
                        if(imagenes_uri.get(3) == null){imagenes_uri.remove(3); imagenes_uri.add(3,currentPhotoUri); ((ImageView)Dialogo_EditarNuevo_Producto.findViewById(R.id.dialogo_nuevo_producto_imagen4)).setImageURI(currentPhotoUri);}
                        else{imagenes_agregar.remove(currentPhotoUri);}

                Log.e("OnResult","Agregar tiene: " + imagenes_agregar.size());
            }
        }

        // Passes the result on after the dialog state has been updated.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("OnResult","Agregar tiene: " + imagenes_agregar.size());
    }

    /**
     * Registers a stored picture for product id and refreshes that product's front icon and row.
     * The product is looked up in the adapter by id, so it must be in the adapter's current list.
     */
    public void agregarFotosProducto(int id, String url)
    {
        DB.agregarFotosProducto(id ,url);
        RecyclerAdapter.getProductoBy(id).setFrontIcon(DB.getFrontImage(id));
        RecyclerAdapter.notifyItemChanged(RecyclerAdapter.getPositionBy(id));
    }

    /**
     * Copies the content behind fileUri into the catalogue's raw folder under a new unique name,
     * then starts a Compressor task with that path and name for the given product. Any exception
     * is logged and swallowed, so a failed copy leaves that product without the picture and with
     * no message to the user.
     */
    public void copyFileFromUri(Context context, Uri fileUri, int productoID) {

        InputStream inputStream;
        OutputStream outputStream;
        try {

            // Opened through the content resolver, so both picker content Uris and the camera's
            // FileProvider Uri work.
            inputStream = context.getContentResolver().openInputStream(fileUri);

            // Only logged; the code carries on.
            if (Environment.getExternalStorageDirectory() == null) {
                Log.d("COPIER", "Failed to get root");
            }

            File wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
                    + context.getApplicationContext().getPackageName() + "/Files/Catalogos/"
                    + uniqueID
                    +"/raw/");
            // have the object build the directory structure, if needed.
            if (wallpaperDirectory.mkdirs()) {
                // mkdirs returns false when the folder already exists, which is the usual case
                // after the first copy.
                Log.e("Crear directorio:","Correcto.");
            }

            // Two pictures copied within the same millisecond still get files of their own.
            File destino = File.createTempFile(System.currentTimeMillis() + "_", "." + getExtension(fileUri), wallpaperDirectory);
            // The name and path are handed on to Compressor.
            String fileName = destino.getName();
            String destinationPath = destino.getPath();
            outputStream = new FileOutputStream(destinationPath);
            Log.e("COPIER", "Output Stream Opened successfully");
            // Copies in 1000-byte chunks.
            byte[] buffer = new byte[1000];

            int bytesRead;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) >= 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            // The streams are closed only when the copy completes; after an exception they are
            // left to the garbage collector.
            outputStream.close();
            inputStream.close();


            // Comprime la copia en segundo plano y la registra en el producto
            Compressor compressor = new Compressor(context,this, uniqueID,productoID, DB);
            // Compression and the database record happen in the Compressor task.
            compressor.execute(destinationPath,fileName);

        }catch(Exception e)
        {
            Log.e("COPIER", "Exception occurred " + e.getMessage());
        }
    }

    /**
     * Maps the Uri's reported MIME type to a file extension, for example "image/jpeg" to "jpg".
     * When the resolver reports no type, the result is null, and the copied file's suffix becomes
     * ".null".
     */
    public String getExtension(Uri uri){

        ContentResolver contentResolver = getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        return mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(uri));

    }

    /**
     * Decomposes accented letters (NFD) and strips the combining marks, for example "Canción" to
     * "Cancion", so comparisons ignore accents.
     */
    public static String removeDiacriticalMarks(String string) {return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");}

    /**
     * Returns true only when the product passes every active criterion: name text, price bound,
     * discount and stock. Each inactive criterion is skipped, so with nothing active every product
     * passes.
     */
    public boolean filtrarProducto(Producto filtrar)
    {
        boolean counts = true;

        // Blank search text does not filter.
        if(!barra_busqueda_entrada.getText().toString().matches("[ ]*"))
        {
            // Both sides are upper-cased and stripped of accents before the substring test. For
            // example, "cafe" matches "Café Molido" because both become "CAFE".
            if(!removeDiacriticalMarks(filtrar.getNombre().toUpperCase()).contains(removeDiacriticalMarks(barra_busqueda_entrada.getText().toString().toUpperCase())))
            {
                counts=false;
            }
        }

        if(busqueda_filtro_precio.isChecked())
        {
            // Compares against the seekbar's integer progress. With progress 20, products at 19.99
            // and 20.0 pass and one at 20.01 is dropped.
            if(filtrar.getPrecio() > busqueda_filtro_precio_rango.getProgress())
            {
                counts=false;
            }
        }

        if(busqueda_filtro_descuento.isChecked())
        {
            // Only products flagged as discounted pass.
            if(!filtrar.isDiscounted())
            {
                counts=false;
            }
        }

        if(busqueda_filtro_exitencias.isChecked())
        {
            // The stock spinner position must equal the product's stored stock value exactly.
            if(filtrar.getExistencias()!=busqueda_filtro_existencias_lista.getSelectedItemPosition())
            {
                counts=false;

            }
        }

        return counts;
    }

    /**
     * Rebuilds the ViewModel's filtered list from the main list, keeping product order, and shows
     * it in the adapter. When the main list is null, the temporary list is filtered instead, and
     * if both are null nothing changes.
     */
    public void calculateFilteredList()
    {
        if(ProductosViewModel.getProductos_lista() != null) {
            // A new list each time, so the adapter never shares a list that is being rebuilt.
            ProductosViewModel.setProductos_Filtrados(new ArrayList<>());
            for (Producto filtrado : ProductosViewModel.getProductos_lista()) {
                if(filtrarProducto(filtrado))
                {
                    ProductosViewModel.getProductos_Filtrados().add(filtrado);
                }
            }
            RecyclerAdapter.setProductos(ProductosViewModel.getProductos_Filtrados());
        }
        // Si no hay lista principal entonces hagalo desde lista_temp
        else {
            if(ProductosViewModel.getProductos_lista_temp() != null) {

                ProductosViewModel.setProductos_Filtrados(new ArrayList<>());

                for (Producto filtrado : ProductosViewModel.getProductos_lista_temp()) {
                    if(filtrarProducto(filtrado))
                    {
                        ProductosViewModel.getProductos_Filtrados().add(filtrado);
                    }
                }
                RecyclerAdapter.setProductos(ProductosViewModel.getProductos_Filtrados());
            }
        }
    }

    // Implementacion del listener del adapter.
    @Override
    public void onSingleClick(View v, Producto producto, int pos) {

        // The heart icon toggles the favourite in memory and in the database. Any other tap opens
        // the picture viewer, or toggles the product while a selection is active.
        if(v.getId() == R.id.producto_micatalogo_fav)
        {
            if(producto.isFav())
            {
                Log.e("Lista", "Producto to Fav OFF");
                producto.setFav(false);
                DB.setFavoritoOFF(producto.getProductID());
                RecyclerAdapter.notifyItemChanged(pos);
            } else {
                Log.e("Lista", "Producto to Fav ON");
                producto.setFav(true);
                DB.setFavoritoON(producto.getProductID());
                RecyclerAdapter.notifyItemChanged(pos);
            }
        } else{

            // Outside selection mode, a tap opens a dialog that pages through the product's
            // pictures and offers edit and delete for this product alone.
            if(!ProductosViewModel.isSelecting())
            {
                View vistaSlider = getLayoutInflater().inflate(R.layout.dialogo_ver_imagenes, null);
                (slider = vistaSlider.findViewById(R.id.slider_imagenes)).setTag(R.integer.Catalogo_TAG_productoID, v.getTag(R.integer.Catalogo_TAG_productoID));

                ImageButton izquierda = vistaSlider.findViewById(R.id.dialogo_verimagenes_izquierda);
                ImageButton derecha = vistaSlider.findViewById(R.id.dialogo_verimagenes_derecha);

                ImageButton editar = vistaSlider.findViewById(R.id.dialogo_verimagenes_editar);
                ImageButton eliminar = vistaSlider.findViewById(R.id.dialogo_verimagenes_eliminar);
                // The product id goes on the edit and delete buttons' tags.
                editar.setTag(R.integer.Catalogo_TAG_productoID,producto.getProductID());
                eliminar.setTag(R.integer.Catalogo_TAG_productoID, producto.getProductID());

                Button catalogo = vistaSlider.findViewById(R.id.dialogo_verimagenes_catalogo);
                if(!myCatalogo)
                    catalogo.setVisibility(View.GONE);
                else
                    catalogo.setVisibility(View.GONE);

                izquierda.setOnClickListener(this);
                derecha.setOnClickListener(this);

                // One zoomable view is added per stored picture whose file still exists. Missing
                // files are skipped so the slider holds only real images.
                Cursor p = DB.getAllImagesFrom(producto.getProductID());

                while(p.moveToNext())
                {
                    PhotoView zoomable = new PhotoView(getApplicationContext());
                    // Each picture view carries its relative path, image id and product id as
                    // tags.
                    zoomable.setTag(p.getString(p.getColumnIndex("Image_Local_Path")));
                    zoomable.setTag(R.integer.Catalogo_TAG_ImagenID,p.getInt(p.getColumnIndex("Image_ID")));
                    zoomable.setTag(R.integer.Catalogo_TAG_productoID, producto.getProductID());

                    boolean add = false;
                    File picfile = new File(Ruta_base + p.getString(p.getColumnIndex("Image_Local_Path")));
                    if(picfile.exists()){
                        zoomable.setImageBitmap(BitmapFactory.decodeFile(Ruta_base + p.getString(p.getColumnIndex("Image_Local_Path"))));
                        add = true;
                    }

                    if(add) {
                        slider.addView(zoomable);
                    }

                }
                p.close();

                AlertDialog verimagenes = (new AlertDialog.Builder(Lista_Productos.this)).setView(vistaSlider).setCancelable(true).create();
                verimagenes.show();

                editar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verimagenes.cancel();
                        View vistaAccion = new View(getApplicationContext());
                        vistaAccion.setId(R.id.lista_productos_tools_edit);
                        // The selection now holds exactly this product, so the single-product edit
                        // dialog opens.
                        ProductosViewModel.getSeleccionado().removeAll(ProductosViewModel.getSeleccionado());
                        ProductosViewModel.getSeleccionado().add(producto);
                        Lista_Productos.this.onClick(vistaAccion);
                    }
                });

                // Delete makes the same one-product selection and runs the delete confirmation
                // through onClick.
                eliminar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verimagenes.cancel();
                        View vistaAccion = new View(getApplicationContext());
                        vistaAccion.setId(R.id.lista_productos_tools_delete);
                        ProductosViewModel.getSeleccionado().removeAll(ProductosViewModel.getSeleccionado());
                        ProductosViewModel.getSeleccionado().add(producto);
                        Lista_Productos.this.onClick(vistaAccion);
                    }
                });

            } else{

                // Time since the long press that started the selection.
                long current = System.currentTimeMillis() - ProductosViewModel.getTimelapse_between_first_click();

                // El click inmediato tras la primera seleccion se ignora
                if(!ProductosViewModel.isFirstSelected() || current >= 350)
                {
                    // For example, a long press at time t followed by the row's own click at t+120
                    // ms is ignored. Any later tap, or a tap at t+500 ms, toggles the product
                    // through onLongClick.
                    ProductosViewModel.setFirstSelected(false);

                    Log.e("Lista", "La diferencia fue: " + current);

                    onLongClick(v, producto, pos);
                } else
                {
                    ProductosViewModel.setFirstSelected(false);
                }

            }

        }
    }

    /**
     * Starts selection mode on the first long press (shows tools, resets the count, clears the old
     * selection and records the time), then toggles this product in or out of the selection.
     * Dropping to zero selected leaves selection mode and hides the tools. The counter text
     * switches between the singular and plural word.
     */
    @Override
    public void onLongClick(View v, Producto producto, int pos) {

        if(!ProductosViewModel.isSelecting())
        {
            //Activar Herramientas
            findViewById(R.id.lista_productos_tools).setVisibility(View.VISIBLE);
            findViewById(R.id.lista_productos_tools_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.lista_productos_tools_edit).setVisibility(View.VISIBLE);

            ProductosViewModel.setSelecting(true);
            ProductosViewModel.setSelected(0);
            // Read by onSingleClick to ignore the click that follows the starting long press.
            ProductosViewModel.setTimelapse_between_first_click(System.currentTimeMillis());

            ProductosViewModel.getSeleccionado().removeAll(ProductosViewModel.getSeleccionado());


        }

        if(producto.isSelected())
        {
            // Deselect: the product leaves the list and the counter goes down.
            ProductosViewModel.getSeleccionado().remove(producto);
            ProductosViewModel.removeSelected();
            producto.setSelected(false);
            // One selected item uses the singular word.
            if(ProductosViewModel.getSelected() == 1)
            {
                ((TextView)findViewById(R.id.lista_productos_selected_items)).setText(getString(R.string.seleccion_seleccionaste) + ProductosViewModel.getSelected() + " " + getString(R.string.seleccion_producto));
            } else {
                ((TextView)findViewById(R.id.lista_productos_selected_items)).setText(getString(R.string.seleccion_seleccionaste) + ProductosViewModel.getSelected() + " " + getString(R.string.seleccion_productos));
            }
            // The last deselection resets to the idle state used elsewhere.
            if(ProductosViewModel.getSelected() < 1)
            {
                ProductosViewModel.setSelecting(false);
                ProductosViewModel.getSeleccionado().removeAll(ProductosViewModel.getSeleccionado());
                ProductosViewModel.setSelected(0);
                ProductosViewModel.setFirstSelected(true);
                findViewById(R.id.lista_productos_tools).setVisibility(View.GONE);


            }
        } else{
            // Select: the product joins the list and the counter goes up.
            ProductosViewModel.getSeleccionado().add(producto);
            ProductosViewModel.addSelected();
            if(ProductosViewModel.getSelected() == 1)
            {
                ((TextView)findViewById(R.id.lista_productos_selected_items)).setText(getString(R.string.seleccion_seleccionaste) + ProductosViewModel.getSelected() + " " + getString(R.string.seleccion_producto));
            } else {
                ((TextView)findViewById(R.id.lista_productos_selected_items)).setText(getString(R.string.seleccion_seleccionaste) + ProductosViewModel.getSelected() + " " + getString(R.string.seleccion_productos));
            }
            producto.setSelected(true);
        }


        // Redraws the row with its new selected state.
        RecyclerAdapter.notifyItemChanged(pos);
        Log.e("Lista","Long Click a: " + producto.getNombre());
    }

    /**
     * Gives the adapter this catalogue's id.
     */
    @Override
    public String getUniqueID(){
        return this.uniqueID;
    }

    /**
     * Back first leaves selection mode (unmarking and redrawing each selected row), then closes an
     * open search, and only after that leaves the activity.
     */
    @Override
    public void onBackPressed() {

        if(ProductosViewModel.isSelecting())
        {
            ProductosViewModel.setSelecting(false);
            for (Producto p:ProductosViewModel.getSeleccionado()) {

                p.setSelected(false);
                RecyclerAdapter.notifyItemChanged(RecyclerAdapter.getPositionOf(p));
            }

            ProductosViewModel.setSelected(0);
            ProductosViewModel.setFirstSelected(true);

            // The selection list is emptied after its rows are redrawn, since the loop above reads
            // it.
            ProductosViewModel.getSeleccionado().removeAll(ProductosViewModel.getSeleccionado());
            findViewById(R.id.lista_productos_tools).setVisibility(View.GONE);

        } else {
            if(barra_busqueda_buscar_cancelar.getVisibility() == View.VISIBLE)
            {
                onClick(barra_busqueda_buscar_cancelar);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The toolbar's up arrow closes the activity directly, without the selection and search steps
     * of onBackPressed. The method returns false for every item.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){

            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        return false;
    }

    /**
     * Checking or unchecking any of the three filter boxes recomputes the filtered list.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean checked) {

        switch (v.getId())
        {
            case R.id.lista_productos_busqueda_filtro_descuento:
            case R.id.lista_productos_busqueda_filtro_precio:
            case R.id.lista_productos_busqueda_filtro_stock:
                if(checked)
                    calculateFilteredList();
                else
                    calculateFilteredList();
                break;
        }

    }

    @Override
    public void downloadPicture(String url, String genereatedName) {

    }

    /**
     * Receives purchase results from the billing flow. On OK, each purchase in PURCHASED state
     * sets premium in the ViewModel and merges premium and the order id into the member's
     * Firestore document. After that write succeeds, the code shows a thank-you dialog,
     * acknowledges the purchase and then consumes it. Already-owned and disconnected results have
     * their own handling, and any other code, including a user cancel, shows a generic toast.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        switch (billingResult.getResponseCode()){
            case BillingClient.BillingResponseCode.OK:

                for(final Purchase purchase:purchases)
                {
                    // Pending purchases are skipped, so they grant nothing here.
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                        Map<String, Object> subs = new HashMap<>();
                        subs.put("premium",true);
                        // Premium takes effect in this session at once, before the Firestore write
                        // confirms.
                        ProductosViewModel.setPremium(true);
                        subs.put("orderID",purchase.getOrderId());
                        // Merge keeps the member document's other fields.
                        eDB.collection("Miembros").document(mAuth.getUid()).set(subs, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                new android.app.AlertDialog
                                        .Builder(Lista_Productos.this).
                                        setView(getLayoutInflater()
                                                .inflate(R.layout.dialogo_compra_plus,null))
                                        .setCancelable(true).setPositiveButton(getString(R.string.dialogo_premium_accept),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {



                                            }
                                        }).create().show();


                                // Acknowledgement is skipped for purchases that are already
                                // acknowledged.
                                if(!purchase.isAcknowledged())
                                {
                                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                                            .newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                            {
                                                // Consuming after a successful acknowledgement makes
                                                // the one-time item purchasable again.
                                                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new ConsumeResponseListener() {
                                                    @Override
                                                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                                                        // Only a result of ERROR is logged.
                                                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR)
                                                        {
                                                            Log.e("Billing","Error al consumir");

                                                        }
                                                    }
                                                });

                                            }else {
                                                // A failed acknowledgement is only logged.
                                                Log.e("Billing","Acknoledge Response: " + billingResult.getDebugMessage());
                                            }
                                        }
                                    });
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A failed Firestore write is only logged; the ViewModel's premium
                                // flag stays set.
                                Log.e("BillingUpdate","Falla al sincronizar compra en DB.");


                            }
                        });
                    }
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:

                // Tells the user the item is already owned.
                Toast.makeText(this,getString(R.string.account_level_purchase_ya_adquirido),Toast.LENGTH_LONG).show();
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:

                // A dropped billing service is only logged.
                Log.e("Billing","Desconeccion del servicio de compras.");

                break;
            default:
                // Shows a generic purchase message.
                Toast.makeText(this,getString(R.string.account_level_purchase_default),Toast.LENGTH_LONG).show();
                break;
        }
    }

}
