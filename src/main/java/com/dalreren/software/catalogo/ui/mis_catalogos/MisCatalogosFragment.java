/*
 * Shows the user's own catalogues in a RecyclerView and drives creating, editing, deleting,
 * opening and sharing them. On view creation the list is taken from the activity-scoped
 * CatalogosViewModel, or on first load is built from DBManager rows. A Firestore read of the
 * member document later fills the premium flag and the contact fields that the PDF exports use.
 * The floating button and the popup menu open dialogs whose inflated view, pending cover picture
 * and chosen colour live in shared fields, so the picker, reset and activity-result handlers act
 * on whichever dialog was inflated last. Sharing either builds an HTML page that CreatePdf turns
 * into an A4 PDF sent through a chooser, or hands the catalogue's fields to PrintActivity.
 */
package com.dalreren.software.catalogo.ui.mis_catalogos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.dalreren.software.catalogo.Catalogo;
import com.dalreren.software.catalogo.CatalogoAdapter;
import com.dalreren.software.catalogo.CatalogosViewModel;
import com.dalreren.software.catalogo.Categorias;
import com.dalreren.software.catalogo.Compressor;
import com.dalreren.software.catalogo.DBManager;
import com.dalreren.software.catalogo.Lista_Productos;
import com.dalreren.software.catalogo.MainActivity;
import com.dalreren.software.catalogo.PrintActivity;
import com.dalreren.software.catalogo.Producto;
import com.dalreren.software.catalogo.R;
import com.dalreren.software.catalogo.ui.tools.ToolsFragment;
import com.soltario.pdfgenerator.CreatePdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import petrov.kristiyan.colorpicker.ColorPicker;

/**
 * Acts as click listener for its own buttons and dialog views, as the popup menu's item listener
 * and as the adapter's item callback; openPopUp must run before onMenuItemClick, because every
 * menu action reads the catalogue that openPopUp stored.
 */
public class MisCatalogosFragment extends Fragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, CatalogoAdapter.onCatalogoItemClicked
{

    /**
     * Host activity seen through the tools listener interface; set in onAttach and used here only
     * to check whether billing is ready and to start a purchase.
     */
    private ToolsFragment.ToolsListener callback;
    /**
     * View of the most recently inflated new or edit dialog; the colour picker, image reset and
     * onActivityResult all look up their preview views here, so inflating another dialog redirects
     * them to that one.
     */
    private View neweditCatalogoDialog;
    /**
     * Folder code that copyFileFromUri writes under; the new-catalogue flow sets it when its
     * dialog opens, while the edit flow sets it just before a copy and sets it back to null right
     * after.
     */
    private String tempUniqueID;
    private ArrayList<Object> sincronizando;
    private CatalogoAdapter RecyclerAdapter;
    private LinearLayoutManager RecyclerManager;
    private RecyclerView Contenedor_Catalogos;
    private TextView vacio;

    //Bases de datos necesarias.
    private FirebaseAuth mAuth; //Para obtener el uid.
    private FirebaseFirestore eDB; //Para obtener la informacion del usuario.
    private DBManager DB;

    //Bitmap y contenido temporal para guardar la imagen seleccionada.
    private Bitmap current_picture_before_edit = null;
    /**
     * Set by onActivityResult and consumed by the save handlers, which copy the file it points to
     * and then clear it to null.
     */
    private Uri catstyle_picture_tocopy = null; // Imagen seleccionada por el usuario para la portada.
    /**
     * The save handlers of a personalized catalogue put this back to the default once the colour
     * has been stored.
     */
    private int catstyle_selected_color = Color.parseColor("#229FD0"); // Tono seleccionado por el usuario para la portada.
    private boolean starting = true;

    //Referencia para el popUpWindow.
    private Catalogo popUpCatalogo;

    /**
     * Shared with the activity, so the catalogue list and the premium flag outlive this fragment's
     * view and are reused when it is recreated.
     */
    private CatalogosViewModel catalogosViewModel;

    //PDF
    private AlertDialog dialogo_compartir = null;
    /**
     * Share dialog view; onClick and CrearPDF read it together with the alternative container, so
     * the share menu action must have set them first.
     */
    private View layout_compartir  = null;
    private LinearLayout contenedor_pdf_alt;
    /**
     * Contact details copied from the member document by getPremiumStatus; until that read
     * succeeds they stay empty strings, and the PDF header prints whatever they hold at that
     * moment.
     */
    private String PDF_CURRENT_TEL  = "";
    private String PDF_CURRENT_NAME = "";
    private String PDF_CURRENT_EMAIL = "";
    private String PDF_CURRENT_FB = "";
    private String PDF_CURRENT_IG = "";

    /**
     * Casts the context to MainActivity, so attaching to any other activity throws
     * ClassCastException; it also reports this fragment to the activity through currentFragment.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        callback = ((MainActivity) context);
        ((MainActivity) context).currentFragment(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // ViewModelProviders.of(getActivity()) scopes the model to the activity, which is why a
        // recreated view can reuse the kept list instead of querying SQLite again.
        catalogosViewModel = ViewModelProviders.of(getActivity()).get(CatalogosViewModel.class);

        View root = inflater.inflate(R.layout.fragment_mis_catalogos, container, false);

        // IniComponents must run first: Cargar_Mis_Catalogos needs DB, the RecyclerView and the
        // empty-message view that it sets up.
        IniComponents(root);

        Cargar_Mis_Catalogos();

        {
            Log.e("CatFragment", "El local es: " + Locale.getDefault().getLanguage());
        }
        return root;
    }

    private void IniComponents(View root)
    {
        mAuth = FirebaseAuth.getInstance();
        eDB = FirebaseFirestore.getInstance();
        vacio = root.findViewById(R.id.mensaje_vacio);

        //RecyclerView y su Manager
        RecyclerManager = new LinearLayoutManager(getContext());
        Contenedor_Catalogos = root.findViewById(R.id.MisCatalogos_Contenedor);
        Contenedor_Catalogos.setLayoutManager(RecyclerManager);

        FloatingActionButton fab = root.findViewById(R.id.MisCatalogos_Agregar_Catalogo);
        fab.setOnClickListener(this);

        //Determinar si es premium o no.
        getPremiumStatus();

        // DB is created last; getPremiumStatus above only starts an asynchronous Firestore read
        // and does not touch it.
        DB = new DBManager(getContext());
    }

    /**
     * Reads the current member's document in the Miembros collection asynchronously; only a
     * success listener is registered, so on failure the premium flag and the PDF contact fields
     * keep their previous values.
     */
    public void getPremiumStatus()
    {
        //Primero obtendre informacion del usuario actual.
        eDB.collection("Miembros")
                .document(mAuth.getUid())
                .get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // getString returns null for a missing field, so the name, email and social
                // handles can end up null; CrearPDF checks only the two social handles for null.
                PDF_CURRENT_NAME = documentSnapshot.getString("nombre");
                PDF_CURRENT_EMAIL = documentSnapshot.getString("correo");
                // A stored number becomes its decimal text; without one the PDF shows a fixed
                // placeholder instead of an empty phone cell.
                if (documentSnapshot.getLong("telefono") != null) PDF_CURRENT_TEL = documentSnapshot.getLong("telefono").toString();
                else PDF_CURRENT_TEL = "(00) 00 000";
                PDF_CURRENT_FB = documentSnapshot.getString("fb_user");
                PDF_CURRENT_IG = documentSnapshot.getString("ig_user");

                // A missing premium field counts as not premium, the same as an explicit false;
                // getBoolean is read once for the null check and again for the value.
                if (documentSnapshot.getBoolean("premium") != null)
                {
                    if (documentSnapshot.getBoolean("premium"))
                    {
                        Log.e("Catalogo", "Este usuario es premium.");
                        catalogosViewModel.setPremium(true);
                    }
                    else
                    {
                        Log.e("Catalogo", "Este usuario no es premium.");
                        catalogosViewModel.setPremium(false);
                    }
                }
                else
                {
                    Log.e("Catalogo", "Este usuario no es premium.");
                    catalogosViewModel.setPremium(false);
                }
            }
        });

        eDB.collection("Miembros")
                .document(mAuth.getUid())
                .get();
    }

    private void removeVacio()
    {
        vacio.setVisibility(View.GONE);
    }

    private void showVacio()
    {
        vacio.setVisibility(View.VISIBLE);
    }

    /**
     * Binds a new adapter to the view model's list. Only when that list does not exist yet is it
     * created and filled from SQLite; a list already kept by the view model is shown as is,
     * without reading the database.
     */
    private void Cargar_Mis_Catalogos()
    {
        // The adapter is attached before any row is read, because agregarFila inserts each
        // catalogue through RecyclerAdapter.
        if (catalogosViewModel.getMisCatalogos_lista() == null)
        {
            catalogosViewModel.setMisCatalogos_lista(new ArrayList<>());
            RecyclerAdapter = new CatalogoAdapter(catalogosViewModel.getMisCatalogos_lista(), getContext(), this);
            Contenedor_Catalogos.setAdapter(RecyclerAdapter);

            // With zero rows the empty message is left as the layout set it; otherwise it is
            // hidden once and each row is added as a non-favourite catalogue.
            Cursor catalogos = DB.getMyCatalogs();
            if (catalogos.getCount() > 0)
            {
                removeVacio();
                while (catalogos.moveToNext())
                {
                    agregarFila(catalogos, false);
                }
            }
            catalogos.close();
        }
        else
        {
            // A kept list hides the empty message only when it holds at least one catalogue.
            if (catalogosViewModel.getMisCatalogos_lista().size() > 0)
            {
                removeVacio();
            }
            RecyclerAdapter = new CatalogoAdapter(catalogosViewModel.getMisCatalogos_lista(), getContext(), this);
            Contenedor_Catalogos.setAdapter(RecyclerAdapter);
        }
    }

    //Obtener la informacion desde la base de datos.
    public void agregarFila(Cursor cursor, boolean favorite)
    {
        // Fallback author text used when the localized lookup throws, for example when
        // getContext() returns null because the fragment is detached; the exception is swallowed
        // and the fallback kept.
        String autor = "You/Tu";
        try
        {
            autor = getContext().getString(R.string.catalogo_info_autor_tu);
        }catch (Exception e)
        {

        }
        // The row's name, code, category index, currency index and description fill the catalogue;
        // every row read here passes true for the flag, and favorite comes from the caller.
        Catalogo catalogo = new Catalogo(cursor.getString(cursor.getColumnIndex("Catalogo_Name")),
                autor,
                cursor.getString(cursor.getColumnIndex("Catalogo_Code")),
                cursor.getInt(cursor.getColumnIndex("Catalogo_Category")),
                cursor.getInt(cursor.getColumnIndex("Catalogo_Currency")),
                true, favorite);
        catalogo.setDescripcion(cursor.getString(cursor.getColumnIndex("Catalogo_Description")));
        // The style row is looked up by the catalogue code; when one exists it overrides the
        // colour and cover file name, otherwise the Catalogo keeps the values its constructor
        // gave.
        Cursor style = DB.getCatStyle(catalogo.getUniqueID());
        if (style.moveToFirst())
        {
            catalogo.setColor(style.getInt(style.getColumnIndex("Catalogo_Style_Color")));
            Log.e("Test", "Agregue una fila con style, color: " + catalogo.getColor());
            catalogo.setFront_pict_name(style.getString(style.getColumnIndex("Catalogo_Style_ImgPath")));
        }
        style.close();

        RecyclerAdapter.addCatalogoOnTop(catalogo);
    }

    /**
     * One handler for the floating button, the new and edit dialog controls and the share dialog
     * buttons, chosen by view id; the share cases need layout_compartir and the dialog cases need
     * neweditCatalogoDialog to be the view on screen.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.dialogo_compartir_pdf:
                // The all-images checkbox decides whether CrearPDF lists every stored image of
                // each product or only its front icon.
                boolean allimages = ((CheckBox) layout_compartir.findViewById(R.id.dialogo_compartir_pdf_allimages)).isChecked();
                CrearPDF(layout_compartir, allimages);
                break;
            case R.id.dialogo_compartir_pdf_alt:
                // The share dialog is closed before PrintActivity starts, while the PDF path
                // closes it later from the CreatePdf callbacks.
                dialogo_compartir.cancel();
                boolean allimages_alt = ((CheckBox) layout_compartir.findViewById(R.id.dialogo_compartir_pdf_allimages)).isChecked();
                CreatealtPDF(allimages_alt);
                break;
            case R.id.dialogo_compartir_pdf_alt_info:
                // Toggles the info child of the alternative container and its highlighted
                // background together, so both switch state on the same click.
                if (contenedor_pdf_alt.getChildAt(0).getVisibility() == View.VISIBLE)
                {
                    contenedor_pdf_alt.setBackground(null);
                    contenedor_pdf_alt.getChildAt(0).setVisibility(View.GONE);
                }
                else
                {
                    contenedor_pdf_alt.setBackground(getContext().getDrawable(R.drawable.catalogo_producto_fila_selected));
                    contenedor_pdf_alt.getChildAt(0).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.catalogo_micatalogo_editar:
                Log.e("MisCatalogos", "Clicaste el menu we");
                break;
            case R.id.MisCatalogos_Agregar_Catalogo:
                // Free accounts are limited to three catalogues: with three or more in the adapter
                // and no premium flag, a purchase prompt replaces the new-catalogue dialog. For
                // example, adding to a list of three on a free account shows the prompt, while on
                // a premium account it opens the dialog.
                if (RecyclerAdapter.getItemCount() >= 3 && !catalogosViewModel.getPremium())
                {
                    new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.account_level_need_premium))
                            .setMessage(getContext().getString(R.string.account_level_need_premium_catalogo_message))
                            .setPositiveButton(getContext().getString(R.string.account_level_need_premium_purchase), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    setupBilling();
                                }
                            }).create().show();
                }
                else //Mostrar dialogo de nuevo catalogo.
                {
                    // A fresh code is drawn as soon as the dialog opens, so a cover picture copied
                    // on save lands in this catalogue's folder.
                    tempUniqueID = DB.RandomIDGenerator();
                    // An edit dialog leaves the catalogue's own colour here; a new catalogue starts from the default tone.
                    catstyle_selected_color = Color.parseColor("#229FD0");

                    // Kept in the field rather than a local so the colour picker, image reset and
                    // onActivityResult can reach this dialog's preview views.
                    neweditCatalogoDialog = getLayoutInflater().inflate(R.layout.dialogo_nuevo_catalogo, null);

                    final EditText nombre = neweditCatalogoDialog.findViewById(R.id.Dialogo_nombre);
                    final Spinner categoria = neweditCatalogoDialog.findViewById(R.id.Dialogo_nuevo_categoria_lista);
                    final LinearLayout personalized_block = neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_personalized);
                    neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_color_picker).setOnClickListener(this);
                    neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_image_picker).setOnClickListener(this);
                    neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_image_reset).setOnClickListener(this);

                    Spinner moneda = neweditCatalogoDialog.findViewById(R.id.Dialogo_nuevo_moneda_lista);
                    final EditText descripcion = neweditCatalogoDialog.findViewById(R.id.Dialogo_descripcion);



                    final TextView nombre_preview = neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_title_preview);
                    nombre.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {

                        }

                        @Override
                        public void afterTextChanged(Editable s)
                        {
                            // An empty name shows the untitled placeholder in the preview instead
                            // of a blank title.
                            if (s.toString().equals(""))
                            {
                                nombre_preview.setText(R.string.catalogo_info_sin_titulo);
                            }
                            else
                            {
                                nombre_preview.setText(s);
                            }
                        }
                    });

                    final ArrayAdapter categoria_origen = ArrayAdapter.createFromResource(getContext(), R.array.categorias, android.R.layout.simple_spinner_dropdown_item);
                    categoria.setAdapter(categoria_origen);

                    ArrayAdapter moneda_origen = ArrayAdapter.createFromResource(getContext(), R.array.monedas, android.R.layout.simple_spinner_dropdown_item);
                    moneda.setAdapter(moneda_origen);

                    categoria.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The last entry of the categories array is the personalized one, and
                            // only it reveals the colour and picture block; with eight entries,
                            // for instance, only position 7 shows it.
                            if (position == categoria_origen.getCount()-1)
                            {
                                personalized_block.setVisibility(View.VISIBLE);
                                Log.e("TEst", "Seleccionaste Otro");
                            }
                            else
                            {
                                personalized_block.setVisibility(View.GONE);
                                Log.e("TEst", "Seleccionaste " + position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            Log.e("TEst", "Nada seleccionado");
                        }
                    });

                    // Only a confirm button is set, so closing the dialog any other way saves
                    // nothing.
                    new AlertDialog.Builder(getActivity())
                            .setView(neweditCatalogoDialog)
                            .setPositiveButton(getContext().getString(R.string.menu_agregar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Confirming always adds a row, so the empty message is hidden
                                    // before anything is saved.
                                    removeVacio();

                                    String Nombre = nombre.getText().toString();
                                    String Descripcion = descripcion.getText().toString();

                                    // A name or description that is empty or made only of space
                                    // characters gets the localized default; three spaces become
                                    // the untitled text, while text holding letters or tabs is
                                    // kept.
                                    if (Nombre.matches("[ ]*")) Nombre = getContext().getString(R.string.catalogo_info_sin_titulo);
                                    if (Descripcion.matches("[ ]*")) Descripcion = getContext().getString(R.string.catalogo_info_sin_descripcion);

                                    //Guarda en la DB.
                                    DB.agregarCatalogo(tempUniqueID, Nombre,
                                            categoria.getSelectedItemPosition(),
                                            moneda.getSelectedItemPosition(), Descripcion, 1);

                                    // A style row is stored only for the personalized category.
                                    // Without a picture, the row records "-1", the no-picture
                                    // marker, as the file name.
                                    if (categoria.getSelectedItemPosition() == categoria_origen.getCount()-1)
                                    {
                                        // The picture is copied before the style row is written,
                                        // into the folder named by tempUniqueID, which is this new
                                        // catalogue's code.
                                        if (catstyle_picture_tocopy != null)
                                        {
                                            copyFileFromUri(getContext(), catstyle_picture_tocopy);
                                            DB.agregarCatStyle(tempUniqueID, catstyle_selected_color, "style_front_picture.png");
                                        }
                                        else
                                        {
                                            DB.agregarCatStyle(tempUniqueID, catstyle_selected_color, "-1");
                                        }
                                    }
                                    else
                                    {
                                        Log.e("Test", "El item seleccionado es: " + categoria.getSelectedItemPosition() + " y el size es: " + categoria_origen.getCount());
                                    }
                                    // The in-memory catalogue mirrors what was just stored, so the
                                    // list shows it without reading SQLite again; tempFrontPic
                                    // keeps the picked URI on the item.
                                    Catalogo nuevo = new Catalogo(Nombre, getContext().getString(R.string.catalogo_info_autor_tu), tempUniqueID,
                                            categoria.getSelectedItemPosition(),
                                            moneda.getSelectedItemPosition(),
                                            true, false);
                                    if (categoria.getSelectedItemPosition() == categoria_origen.getCount()-1)
                                    {
                                        nuevo.setColor(catstyle_selected_color);
                                        if (catstyle_picture_tocopy != null)
                                        {
                                            nuevo.setFront_pict_name("style_front_picture.png");
                                            nuevo.tempFrontPic = catstyle_picture_tocopy;
                                        }

                                        // Resetting here readies the pending colour and picture
                                        // for the next dialog.
                                        catstyle_selected_color = Color.parseColor("#229FD0");
                                        catstyle_picture_tocopy = null;
                                    }
                                    nuevo.setDescripcion(Descripcion);
                                    RecyclerAdapter.addCatalogoOnTop(nuevo);
                                    // Scrolls back to position 0 so the list starts at its first
                                    // item after the addition.
                                    Contenedor_Catalogos.scrollToPosition(0);
                                }
                            }).create().show();
                }
                break;
            case R.id.dialogo_nuevo_catalogo_color_picker:
                // The picked colour is painted on the button and tinted on a mutated preview
                // background, so other views sharing that drawable keep their tint; it also
                // becomes the pending style colour read on save.
                new ColorPicker(getActivity()).setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
                    @Override
                    public void onChooseColor(int position, int color) {
                        neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_color_picker).setBackgroundColor(color);
                        neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_preview).getBackground().mutate().setTint(color);
                        Log.e("ColorPicker", "Elegiste el color: " + color);
                        catstyle_selected_color = color;
                    }

                    @Override
                    public void onCancel() {

                    }
                })
                        .setDefaultColorButton(Color.parseColor("#E9E9E9"))
                        .setColumns(5)
                        .show();
                Log.e("Test", "Presionaste color picker");
                break;
            case R.id.dialogo_nuevo_catalogo_image_reset:
                // Restores the cover loaded when an edit dialog opened, or clears the preview for
                // a new one; either way the pending picked picture is dropped, so saving copies no
                // new file.
                if (current_picture_before_edit != null)
                {
                    ((ImageView) neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_picture_preview)).setImageBitmap(current_picture_before_edit);
                    catstyle_picture_tocopy = null;
                }
                else
                {
                    ((ImageView) neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_picture_preview)).setImageBitmap(null);
                    catstyle_picture_tocopy = null;
                }
                break;
            case R.id.dialogo_nuevo_catalogo_image_picker:
                // Permissions are requested only when both read and write storage are missing, and
                // the chooser opens right away without waiting for the answer.
                if (ContextCompat.checkSelfPermission(FacebookSdk.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(FacebookSdk.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1 is not checked in onActivityResult, so any OK result carrying a
                // URI is taken as the cover picture.
                startActivityForResult(Intent.createChooser(intent, FacebookSdk.getApplicationContext().getString(R.string.menu_seleccionar_fotos)), 1);
                break;
        }
    }

    public void setupBilling()
    {
        // Does nothing when billing is not ready; otherwise the activity starts the purchase.
        if (callback.isBillingReady()) callback.launchPurchase();
    }

    public void showWelcomePremium()
    {
        // The accept button has an empty listener; the AlertDialog dismisses itself when that
        // button is pressed.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(getLayoutInflater().inflate(R.layout.dialogo_compra_plus, null))
                .setCancelable(true)
                .setPositiveButton(getContext().getString(R.string.dialogo_premium_accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                }).create();
        dialog.show();
    }

    /**
     * Handles the item chosen from the menu that openPopUp showed; each action works on
     * popUpCatalogo. Edit and delete act when their dialogs are confirmed, and both set
     * popUpCatalogo back to null at that point. Always returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_catalogo_editar:
                //Inicializar el dialogo.
                neweditCatalogoDialog = getLayoutInflater().inflate(R.layout.dialogo_nuevo_catalogo, null);

                //Cambiar el layout del titulo.
                ((TextView) neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_title)).setText(getContext().getString(R.string.Dialogo_editar_titulo));

                final EditText consultar_nombre = neweditCatalogoDialog.findViewById(R.id.Dialogo_nombre);
                // The edit dialog reuses the new-catalogue layout, prefilled from the selected
                // catalogue.
                consultar_nombre.setText(popUpCatalogo.getNombre());

                final LinearLayout personalized_block2 = neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_personalized);
                neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_color_picker).setOnClickListener(this);
                neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_image_picker).setOnClickListener(this);
                neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_image_reset).setOnClickListener(this);

                final Spinner consultar_categoria = neweditCatalogoDialog.findViewById(R.id.Dialogo_nuevo_categoria_lista);
                Spinner consultar_moneda = neweditCatalogoDialog.findViewById(R.id.Dialogo_nuevo_moneda_lista);
                final EditText consultar_descripcion = neweditCatalogoDialog.findViewById(R.id.Dialogo_descripcion);

                final TextView preview_nombre = neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_title_preview);
                preview_nombre.setText(popUpCatalogo.getNombre());
                consultar_nombre.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        preview_nombre.setText(s);
                    }
                });
                consultar_descripcion.setText(popUpCatalogo.getDescripcion());

                final ArrayAdapter categoria_origen2 = ArrayAdapter.createFromResource(getContext(), R.array.categorias, android.R.layout.simple_spinner_dropdown_item);
                consultar_categoria.setAdapter(categoria_origen2);

                ArrayAdapter moneda_origen = ArrayAdapter.createFromResource(getContext(), R.array.monedas, android.R.layout.simple_spinner_dropdown_item);
                consultar_moneda.setAdapter(moneda_origen);

                // Stored category and currency values are spinner positions, so they map straight
                // back to the selections.
                consultar_categoria.setSelection(popUpCatalogo.getCategoria());

                //Cargar informacion del color_picker
                catstyle_selected_color = Color.parseColor("#229FD0");
                // Only a personalized catalogue brings its own colour into the dialog and preview;
                // others leave the pending colour at the default.
                if (popUpCatalogo.getCategoria() == categoria_origen2.getCount()-1)
                {
                    catstyle_selected_color = popUpCatalogo.getColor();
                    Log.e("Test", "Cat actual es: " + popUpCatalogo.getCategoria());
                    Log.e("Test", "Color es: " + popUpCatalogo.getColor());
                    neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_color_picker).setBackgroundColor(popUpCatalogo.getColor());
                    neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_preview).getBackground().mutate().setTint(popUpCatalogo.getColor());
                }

                //Cargar la imagen de portada
                if (!popUpCatalogo.getFront_pict_name().equals("-1"))
                {
                    // Loads the current cover from the catalogue's DownPics folder and keeps the
                    // bitmap so the reset button can put it back; a "-1" name means no cover and
                    // skips this.
                    Bitmap to_load = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Android/data/" + FacebookSdk.getApplicationContext().getPackageName() + "/Files/Catalogos/" + popUpCatalogo.getUniqueID() + "/DownPics/" + popUpCatalogo.getFront_pict_name());
                    current_picture_before_edit = to_load;
                    ((ImageView) neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_picture_preview)).setImageBitmap(to_load);
                }

                consultar_moneda.setSelection(popUpCatalogo.getMoneda());

                consultar_categoria.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position == categoria_origen2.getCount()-1)
                        {
                            personalized_block2.setVisibility(View.VISIBLE);
                            Log.e("TEst", "Seleccionaste Otro");
                        }
                        else
                        {
                            personalized_block2.setVisibility(View.GONE);
                            Log.e("TEst", "Seleccionaste " + position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        Log.e("TEst", "Nada seleccionado");
                    }
                });

                AlertDialog dialogoEditarCatalogo = new AlertDialog.Builder(getActivity())
                        .setView(neweditCatalogoDialog)
                        .setPositiveButton(getContext().getString(R.string.menu_actualizar), new DialogInterface.OnClickListener() {
                            // The first else belongs to the inner test and the second to the outer
                            // one, giving three cases: category changed to personalized, category
                            // changed to anything else, and category unchanged. For example,
                            // moving from the last category to the first deletes the style row and
                            // sets colour -1 and picture "-1", which CrearPDF reads as no custom
                            // style.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            /*
                            Si la categoria cambio.
                             */
                                if (popUpCatalogo.getCategoria() != consultar_categoria.getSelectedItemPosition()) if (consultar_categoria.getSelectedItemPosition() == categoria_origen2.getCount()-1) // y ahora es propia
                                {
                                    //Usar el uniqueid del catalogo para poder agregar las nuevas pics en su respectiva carpeta
                                    tempUniqueID = popUpCatalogo.getUniqueID();

                                    //Copiar archivo si se selecciono algo
                                    if (catstyle_picture_tocopy != null)
                                    {
                                        // tempUniqueID points at this catalogue only for the copy,
                                        // so the file lands in its folder, and is cleared right
                                        // after.
                                        copyFileFromUri(getContext(), catstyle_picture_tocopy);
                                        popUpCatalogo.setFront_pict_name("style_front_picture.png");
                                    }

                                    tempUniqueID = null;

                                    //Agregar nueva informacion para actualizar las pics en tiempo real
                                    popUpCatalogo.setColor(catstyle_selected_color);
                                    popUpCatalogo.tempFrontPic = catstyle_picture_tocopy;

                                    //Guardar el style
                                    if (catstyle_picture_tocopy != null)
                                    {
                                        DB.agregarCatStyle(popUpCatalogo.getUniqueID(), catstyle_selected_color, "style_front_picture.png");
                                    }
                                    else
                                    {
                                        DB.agregarCatStyle(popUpCatalogo.getUniqueID(), catstyle_selected_color, "-1");
                                    }

                                    //reset de imagenes temporales
                                    catstyle_picture_tocopy = null;
                                    catstyle_selected_color = Color.parseColor("#229FD0");
                                }
                                else //si antes era propio, pero ya no
                                {
                                    // Colour -1 and picture "-1" are the no-style markers; the
                                    // style row is removed from SQLite to match.
                                    popUpCatalogo.setColor(-1);
                                    popUpCatalogo.setFront_pict_name("-1");
                                    popUpCatalogo.tempFrontPic = null;
                                    DB.deleteCatStyle(popUpCatalogo.getUniqueID());

                                    //reset de imagenes temporales
                                    catstyle_picture_tocopy = null;
                                    catstyle_selected_color = Color.parseColor("#229FD0");
                                }
                                else //si la categoria no cambio
                                {
                                //Actualizar la imagen.
                                    if (catstyle_picture_tocopy != null)
                                    {
                                        // With a newly picked picture and an unchanged category,
                                        // the catalogue takes the fixed picture name and the
                                        // pending colour, the file is copied into its folder, and
                                        // the existing style row is updated rather than inserted.
                                        popUpCatalogo.tempFrontPic = catstyle_picture_tocopy;
                                        popUpCatalogo.setFront_pict_name("style_front_picture.png");
                                        popUpCatalogo.setColor(catstyle_selected_color);
                                        tempUniqueID = popUpCatalogo.getUniqueID();
                                        copyFileFromUri(getContext(), catstyle_picture_tocopy);
                                        if (popUpCatalogo.getColor() != catstyle_selected_color && catstyle_selected_color != -1)
                                        {
                                            popUpCatalogo.setColor(catstyle_selected_color);
                                            DB.actualizarStyle(popUpCatalogo.getUniqueID(), popUpCatalogo.getColor(), "style_front_picture.png");
                                            catstyle_selected_color = Color.parseColor("#229FD0");
                                        }
                                        else
                                        {
                                            DB.actualizarStyle(popUpCatalogo.getUniqueID(), popUpCatalogo.getColor(), "style_front_picture.png");
                                        }
                                        //Para que ya no guarde la variable y tempUniqueID deje de tener el uid.
                                        tempUniqueID = null;
                                        catstyle_picture_tocopy = null;
                                    }
                                    else
                                    //Actualizar el color.
                                    {
                                        // Without a new picture, only the colour is updated, and
                                        // only for a personalized catalogue whose pending colour
                                        // differs from its own and is not -1.
                                        if (popUpCatalogo.getColor() != catstyle_selected_color && catstyle_selected_color != -1 && popUpCatalogo.getCategoria() == categoria_origen2.getCount()-1)
                                        {
                                            popUpCatalogo.setColor(catstyle_selected_color);
                                            DB.actualizarStyle(popUpCatalogo.getUniqueID(), popUpCatalogo.getColor());
                                            catstyle_selected_color = Color.parseColor("#229FD0");
                                        }
                                    }
                                }

                                //Actualizar propiedades del catalogo en vivo.
                                popUpCatalogo.setNombre(consultar_nombre.getText().toString());
                                popUpCatalogo.setCategoria(consultar_categoria.getSelectedItemPosition());
                                popUpCatalogo.setDescripcion(consultar_descripcion.getText().toString());
                                // The in-memory fields are set first, then the same values are
                                // written to SQLite by catalogue code, and the adapter redraws the
                                // item at its current position.
                                popUpCatalogo.setMoneda(consultar_moneda.getSelectedItemPosition());

                                //SQLite: Actualizar propiedades del catalogo
                                DB.actualizarCatalogo(consultar_nombre.getText().toString(), consultar_categoria.getSelectedItemPosition(), consultar_moneda.getSelectedItemPosition(), consultar_descripcion.getText().toString(), popUpCatalogo.getUniqueID());



                                //Actualizar recycler
                                RecyclerAdapter.notifyItemChanged(RecyclerAdapter.getPositionOf(popUpCatalogo));

                                // Clearing the kept bitmap stops a later new-catalogue dialog from
                                // offering this cover on reset.
                                current_picture_before_edit = null;
                                popUpCatalogo = null;
                            }
                        })
                        .create();
                dialogoEditarCatalogo.show();
                break;
            case R.id.menu_catalogo_eliminar:
                AlertDialog eliminar_uno = new AlertDialog.Builder(getContext())
                        .setPositiveButton(getContext().getString(R.string.menu_confirmar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Removes the catalogue from SQLite, then from the adapter; the
                                // empty message returns only when no catalogue is left.
                                DB.superEliminacionCatalogo(popUpCatalogo.getUniqueID());
                                RecyclerAdapter.removeCatalogo(popUpCatalogo);
                                popUpCatalogo = null;
                                //Si despues de eliminar, no hay elemento, mostrar vacio.
                                if (RecyclerAdapter.getItemCount() < 1) showVacio();
                            }
                        })
                        .setNegativeButton(getContext().getString(R.string.menu_cancelar), null)
                        .setTitle(getContext().getString(R.string.menu_confirmar_eliminacion))
                        .setMessage(getContext().getString(R.string.menu_eliminar_producto_mensaje))
                        .create();
                eliminar_uno.show();
                break;
            case R.id.menu_catalogo_compartir:
                // The share view, its alternative container and the dialog are kept in fields
                // because onClick and CrearPDF need them after this menu call returns.
                layout_compartir = getLayoutInflater().inflate(R.layout.dialogo_compartir_catalogo, null, false);
                layout_compartir.findViewById(R.id.dialogo_compartir_pdf).setOnClickListener(this);
                layout_compartir.findViewById(R.id.dialogo_compartir_pdf_alt).setOnClickListener(this);
                contenedor_pdf_alt = layout_compartir.findViewById(R.id.dialogo_compartir_pdf_alt_container);
                layout_compartir.findViewById(R.id.dialogo_compartir_pdf_alt_info).setOnClickListener(this);
                dialogo_compartir = new AlertDialog.Builder(getContext())
                        .setView(layout_compartir)
                        .setCancelable(true)
                        .setTitle(getContext().getString(R.string.menu_compartir_como))
                        .create();
                dialogo_compartir.show();
                break;
            case R.id.menu_catalogo_abrir:
                onCatalogoClicked(null, popUpCatalogo);
                break;
        }
        // Returning false reports the click as not consumed.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick changes nothing; an OK result with a URI is shown in the open dialog's
        // preview and becomes the pending cover to copy on save.
        if (resultCode == Activity.RESULT_OK && data.getData() != null)
        {
            ((ImageView) neweditCatalogoDialog.findViewById(R.id.dialogo_nuevo_catalogo_picture_preview)).setImageURI(data.getData());
            catstyle_picture_tocopy = data.getData();
        }
    }

    /**
     * Streams the content at uri into style_front_picture.png under the folder for tempUniqueID,
     * so tempUniqueID must be set before the call. Each copy overwrites that one file name, then
     * its path and name go to Compressor. Any exception is logged and swallowed, so callers carry
     * on and still write their style row.
     */
    public void copyFileFromUri(Context context, Uri uri) {
        try {InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (Environment.getExternalStorageDirectory() == null) Log.d("COPIER", "Failed to get root");
            // The raw folder sits under the app's data directory on external storage; mkdirs
            // returns false when it already exists, which is not treated as an error.
            File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getApplicationContext().getPackageName() + "/Files/Catalogos/" + tempUniqueID + "/raw/");
            if (folder.mkdirs()) Log.e("Crear directorio:", "Correcto.");

            String fileName = "style_front_picture.png";
            String destination = folder+"/"+ fileName;
            OutputStream output = new FileOutputStream(destination);
            Log.e("COPIER", "Output Stream Opened successfully");
            byte buffer[] = new byte[1000];
            int length = 0;
            // read returns -1 at end of stream, ending the loop; each pass writes exactly the
            // bytes just read, up to 1000.
            while((length = inputStream.read(buffer, 0, 1000)) >= 0)
            {
                output.write(buffer, 0, length);
            }
            inputStream.close();
            // Both streams are closed before Compressor starts, so it works on the complete file.
            output.close();
            //Mandar a comprimir.
            new Compressor(context, tempUniqueID, DB, true).execute(destination, fileName);

        } catch (Exception e) {
            Log.e("COPIER", "Exception occurred " + e.getMessage());
        }
    }
    /**
     * Maps the content type that the resolver reports for uri to a file extension through
     * MimeTypeMap.
     */
    public String getExtension(Uri uri){
        ContentResolver cr = getContext().getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        return mime.getExtensionFromMimeType(cr.getType(uri));
    }

    /**
     * Skips HTML generation and passes the selected catalogue's fields, the owner's phone and
     * social handles and the all-images choice to PrintActivity as extras.
     */
    private void CreatealtPDF(boolean allimages) {
        //Mandar directamente al intent de abrir activity.
        Log.e("PrintAlt", "Alternative version from MisCatalgos");
        Intent alt_pdf = new Intent(getContext(), PrintActivity.class);
        alt_pdf.putExtra("catinfo_uniqueid", popUpCatalogo.getUniqueID());
        alt_pdf.putExtra("catinfo_nombre", popUpCatalogo.getNombre());
        alt_pdf.putExtra("catinfo_categoria", popUpCatalogo.getCategoria());
        alt_pdf.putExtra("catinfo_moneda", popUpCatalogo.getMoneda());
        alt_pdf.putExtra("catinfo_style_color", popUpCatalogo.getColor());
        alt_pdf.putExtra("catinfo_front_pic", popUpCatalogo.getFront_pict_name());
        alt_pdf.putExtra("catinfo_descripcion", popUpCatalogo.getDescripcion());
        alt_pdf.putExtra("catinfo_telefono", PDF_CURRENT_TEL);
        alt_pdf.putExtra("catinfo_fb", PDF_CURRENT_FB);
        alt_pdf.putExtra("catinfo_ig", PDF_CURRENT_IG);
        alt_pdf.putExtra("catinfo_creador", popUpCatalogo.getAutor());
        alt_pdf.putExtra("catinfo_imp", allimages);
        startActivity(alt_pdf);
    }

    private void CrearPDF(View view, boolean allimages)
    {
        view.findViewById(R.id.dialogo_compartir_contenedor).setVisibility(View.GONE);
        view.findViewById(R.id.dialogo_compartir_progreso).setVisibility(View.VISIBLE);

        // The output folder is created at the external storage root if missing; setFilePath below
        // names the same folder, and onSuccess rebuilds the file path from it.
        File folder = new File(Environment.getExternalStorageDirectory(), "Catalogo PDF");
        if (!folder.exists())
        {
            folder.mkdirs();
        }
        // agregarProductoFila inserts each product at index 0, so the cards come out in the
        // reverse of the cursor order.
        ArrayList<Producto> productos_pdf = new ArrayList<>();
        Cursor productos = DB.getAllProductsFrom(popUpCatalogo.getUniqueID());
        while (productos.moveToNext())
        {
            agregarProductoFila(productos, productos_pdf);
        }

        //Creando los <div> del producto
        String producto_html = "";
        for (Producto producto : productos_pdf)
        {
            producto_html = producto_html +

                    "<div style=\"background-color: #FFFFFF;border-radius: 10px;margin-left: 20px;margin-right: 20px;margin-bottom:10px;\">\n" +
                            "            <table>\n" +
                            "                <tr>\n";
            if (producto.getFrontIcon() != null)
            {
                // Front icon path inside the catalogue's DownPics folder; with all images on, it
                // is replaced in turn by each stored image's path.
                String pic_channel = "file://" + Environment.getExternalStorageDirectory() + "/Android/data/" + FacebookSdk.getApplicationContext().getPackageName() + "/Files/Catalogos/" + popUpCatalogo.getUniqueID() + "/DownPics/" + producto.getFrontIcon();
                if (allimages)
                {
                    // One cell and one closing row tag per stored image of the product; these
                    // thumbnails are narrower and span more rows than the single icon.
                    Cursor imagenes = DB.getAllImagesFrom(producto.getProductID());
                    while (imagenes.moveToNext())
                    {
                        pic_channel = "file://" + Environment.getExternalStorageDirectory() + "/Android/data/" + FacebookSdk.getApplicationContext().getPackageName() + "/Files/Catalogos/" + popUpCatalogo.getUniqueID() + "/DownPics/" + imagenes.getString(imagenes.getColumnIndex("Image_Local_Path"));
                        producto_html = producto_html + "                    <td rowspan=\"10\"><img src=\"" + pic_channel + "\" width=\"70\" style=\"border-radius: 10px;padding:6px;\"></td>                   \n" +
                                "                </tr>\n";
                    }
                    imagenes.close();
                }
                else
                {
                    // Without the all-images option only the front icon appears, wider and
                    // spanning six rows.
                    producto_html = producto_html + "                    <td rowspan=\"6\"><img src=\"" + pic_channel + "\" width=\"90\" style=\"border-radius: 10px;padding:6px;\"></td>                   \n" +
                            "                </tr>\n";
                }
            }
            else
            {
                // A product without a front icon gets a bundled placeholder image, resolved from
                // the assets base URL.
                producto_html = producto_html + "                    <td rowspan=\"6\"><img src=\"" + "pdf_producto_individual_b.jpg"+ "\" width=\"90\" style=\"border-radius: 10px;padding:6px;\"></td>                   \n" +
                        "                </tr>\n";
            }
            producto_html = producto_html + "\n" +
                    "                <tr>\n" +
                    "                    <td style=\"color: black;font-size:x-large;margin-left:5px;\" colspan=\"2\"><b>" + producto.getNombre() + "</b></td>\n" +
                    "                </tr>\n\n" +
                    "                <tr>\n" +
                    "                    <td style=\"margin-left:5px;\"><b>" + getString(R.string.producto_info_existencias) + "</b>  <span style=\"margin-left:10px;\">" + RecyclerAdapter.getDisponibilidad(producto.getExistencias()) + "<span></td>\n" +
                    "                </tr>\n\n" +
                    "                <tr>\n";
            //Agregando si tiene descuento o no.
            if (producto.isDiscounted()) {
                // The shown price subtracts the percentage before rounding to two decimals, with
                // the original struck through; a price of 200 with discount 15 gives 200 -
                // 200*15/100 = 170.
                producto_html = producto_html + "            <td colspan=\"3\"><b>" + getString(R.string.catalogo_info_precio) + ": </b> <span style=\"background-color: yellow; border-radius: 10px;margin-left: 5px;margin-right: 5px;padding: 5px;\">-" + producto.getDescuento() + " %</span> <span style=\"font-size: x-large;\">" + Categorias.getMonedaName(FacebookSdk.getApplicationContext(), popUpCatalogo.getMoneda()) + " " + RecyclerAdapter.roundTwoDecimals(producto.getPrecio() - ((producto.getPrecio() * producto.getDescuento()) / 100)) + "</span> <span style=\"text-decoration: line-through; font-size: small;\">" + Categorias.getMonedaName(FacebookSdk.getApplicationContext(), popUpCatalogo.getMoneda()) + " " + producto.getPrecio() + "</span> </td>\n\n";
            } else {
                producto_html = producto_html + "            <td colspan=\"3\"><b>" + getString(R.string.catalogo_info_precio) + ": </b> <span style=\"font-size: x-large;margin-left:10px;\">" + Categorias.getMonedaName(FacebookSdk.getApplicationContext(), popUpCatalogo.getMoneda()) + " " + producto.getPrecio() + "</span> </td><td></td>\n\n";
            }
            producto_html = producto_html + "                <tr>\n" +
                    "                    <td><b>" + getString(R.string.catalogo_info_descripcion) + "</b></td></tr>" +
                    "               </tr>\n" +
                    "                    <tr>\n" +
                    "                                                <td colspan=\"3\">" + producto.getDescripcion().replace("\n", "<br>") + "</td>\n" +
                    "                                            </tr>\n" +
                    "                                        </table>\n" +
                    "                                    </div>";
        }

        // The PDF is named after the catalogue code, so sharing the same catalogue again reuses
        // the same file name.
        String pdf_name = "Catalogo_" + popUpCatalogo.getUniqueID();
        String social = "";
        // Each social row appears only when its handle is not null.
        if (PDF_CURRENT_FB != null)
            social = social + "                    <td valign=\"center\"><img src=\"" + "FB_PDF.png" + "\" width=\"16\" style=\"padding-left:10px;\"></td>                   \n" +
                    "                    <td style=\"color:white;\" valign=\"center\"><span style=\"font-size: 8px;\">fb.com/" + PDF_CURRENT_FB + "</span></td>                   \n";
        if (PDF_CURRENT_IG != null)
            social = social + "                    <td valign=\"center\"><img src=\"" + "IG_PDF.png" + "\" width=\"16\" style=\"padding-left:10px;\"></td>                   \n" +
                    "                    <td style=\"color:white;\" valign=\"center\"><span style=\"font-size: 8px;\">@" + PDF_CURRENT_IG + "</span></td>                   \n";

        String catalogue_content = "";
        // A colour other than -1 is a personalized style: its low 24 bits become the header
        // colour, so 0xFF112233 prints as #112233. Otherwise the category's colour string is used
        // with its first three characters dropped after a "#".
        if (popUpCatalogo.getColor() != -1)
        {
            catalogue_content = catalogue_content + "<html style=\"background-color: #F1F1F1;\">" +
                    "    <header>\n" +
                    "        <title>Catalogo V5.26</title>\n" +
                    "    </header>\n\n" +
                    "    <body style=\"background-color: #F1F1F1;\">\n" +
                    "        <div id=\"catalogo_info\" style=\"border-style:solid;border-radius: 10px;background-color: " + (String.format("#%06X", (0xFFFFFF & popUpCatalogo.getColor()))) + ";\">\n";
        }
        else
        {
            catalogue_content = catalogue_content + "<html style=\"background-color: #F1F1F1;\">" +
                    "    <header>\n" +
                    "        <title>Catalogo V5.26</title>\n" +
                    "    </header>\n\n" +
                    "    <body style=\"background-color: #F1F1F1;\">\n" +
                    "        <div id=\"catalogo_info\" style=\"border-style:solid;border-radius: 10px;background-color: #" + Categorias.getColorCategoria(getContext(), popUpCatalogo.getCategoria()).substring(3) + ";\">\n";
        }
            catalogue_content = catalogue_content + "            <table>\n" +
                    "                <tr>\n" +
                    "                    <td rowspan=\"6\"><img src=\"";
            // Image source for the header: the custom cover file when one is named, otherwise the
            // category's SVG from the assets folder named by its index, such as CatStyles/3.svg
            // for category 3.
            if (!popUpCatalogo.getFront_pict_name().equals("-1"))
            {
                Log.e("Test", "PDF Style y el archivo es: " + "file://" + Environment.getExternalStorageDirectory() + "/Android/data/" + FacebookSdk.getApplicationContext().getPackageName() + "/Files/Catalogos/" + popUpCatalogo.getUniqueID() + "/DownPics/" + popUpCatalogo.getFront_pict_name());
                catalogue_content = catalogue_content + "file://" + Environment.getExternalStorageDirectory() + "/Android/data/" + FacebookSdk.getApplicationContext().getPackageName() + "/Files/Catalogos/" + popUpCatalogo.getUniqueID() + "/DownPics/" + popUpCatalogo.getFront_pict_name();
            }
            else
            {
                Log.e("Test", "PDF normal y el archivo es: " + "CatStyles/" + popUpCatalogo.getCategoria() + ".svg");
                catalogue_content = catalogue_content + "CatStyles/" + popUpCatalogo.getCategoria() + ".svg";

            }
            catalogue_content = catalogue_content + "\"style=\"object-fit: cover;object-position: center;height: 120px;width: 120px;border-radius: 10px;margin-left: 10px;\"></td>                   \n" +
                    "                </tr>\n\n" +
                    "                <tr>\n" +
                    "                    <td style=\"color: white;\" colspan=\"3\"><b style=\"margin-left: 10px;font-size: xx-large;\">" + popUpCatalogo.getNombre() + "</b></td>\n" +
                    "                </tr>\n\n" +
                    "                <tr>\n" +
                    "                    <td style=\"color: white;\"><b style=\"margin-left: 10px;font-size: large;\">" + getString(R.string.catalogo_info_codigo) + "</b></td>\n" +
                    "                    <td style=\"color: white; font-size:large;\">" + popUpCatalogo.getUniqueID() + "</td>\n" +
                    "                    <td></td>\n" +
                    "                </tr>\n\n" +
                    "                <tr>\n" +
                    "                    <td style=\"color: white;\"><b  style=\"margin-left: 10px;\">" + getString(R.string.catalogo_info_autor) + "</b></td>\n" +
                    "                    <td style=\"color: white;font-size: large;\">" + PDF_CURRENT_NAME + "</td>\n" +
                    "                    <td></td>\n" +
                    "                </tr>\n\n" +

                    "                <tr>\n" +
                    "                    <td style=\"color: white;\"><b  style=\"margin-left: 10px;\">Email: </b></td>\n" +
                    "                    <td style=\"color: white;font-size: large;\">" + PDF_CURRENT_EMAIL + "</td>\n" +
                    "                    <td></td>\n" +
                    "                </tr>\n\n" +

                    "                <tr>\n" +
                    "                    <td style=\"color: white;\"><b  style=\"margin-left: 10px;\">Tel: </b></td>\n" +
                    "                    <td style=\"color: white;font-size: large;\">" + PDF_CURRENT_TEL + "</td>\n" +
                    "                    <td></td>\n" +
                    "                </tr>\n\n" +

                    "                <tr>\n" +
                    "                    <td style=\"color: white;\"><b style=\"margin-left: 10px;\">" + getString(R.string.catalogo_info_descripcion) + "</b></td>\n" +
                    "                </tr>\n                \n" +

                    "                <tr>\n" +
                    "                    <td style=\"color: white;\" colspan=\"3\"><b style=\"margin-left: 10px;\">" + popUpCatalogo.getDescripcion() + "</b></td>\n" +
                    "                </tr>\n\n" +

                    "                \n" +
                    "            </table>\n" +
                    "            <table style=\"margin-bottom:5px;\">\n" +
                    "                <tr>\n" +
                    social +
                    "                </tr>\n" +
                    "            </table>\n" +
                    "        </div>\n" +
                    "    </br>\n" +
                    producto_html +
                    "    </body>\n" +
                    "</html>";

        // openPrintDialog(false) and the A4 page size configure the output; the assets base URL
        // lets the bare image names in the HTML load from the app's assets.
        new CreatePdf(getContext()).setPdfName(pdf_name)
                .openPrintDialog(false)
                .setContentBaseUrl("file:///android_asset/")
                .setFilePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Catalogo PDF")
                .setPageSize(PrintAttributes.MediaSize.ISO_A4)
                .setContent(catalogue_content)
                .setCallbackListener(new CreatePdf.PdfCallbackListener() {
                    @Override
                    public void onFailure(String errorMsg) {
                        dialogo_compartir.cancel();
                        Toast.makeText(getContext(), "Error: " + errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String filePath) {
                        // Closes the share dialog and builds the File from the same folder and
                        // name given to setFilePath and setPdfName, adding the .pdf extension.
                        dialogo_compartir.cancel();
                        Log.e("PDFCreator", "Cree el pdf correctamente en: " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Catalogo PDF/" + pdf_name + ".pdf");
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Catalogo PDF/" + pdf_name + ".pdf");
                        if (file.exists()) Log.e("PDFCreator", "Encontre el archivo para el intent.");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        // The file is exposed through FileProvider under the app's authority, and
                        // the chooser lets the user pick where to send the PDF.
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.dalreren.software.catalogo.androidd.fileprovider", file));
                        intent.setType("application/pdf");
                        startActivity(Intent.createChooser(intent, getContext().getString(R.string.menu_compartir_con)));
                    }
                }).create();

        // The product cursor is closed after the PDF job is configured; the HTML was already built
        // from it by then.
        productos.close();
    }

    /**
     * Builds a Producto from the current cursor row, marks it discounted when the discount is
     * above zero, attaches its front image only if that file exists in the selected catalogue's
     * DownPics folder, and inserts it at the front of lista. Needs popUpCatalogo set, since the
     * folder is derived from its code.
     */
    public void agregarProductoFila(Cursor row, ArrayList<Producto> lista)
    {
        Producto producto = new Producto(row.getInt(row.getColumnIndex("Product_ID")),
                true,
                row.getString(row.getColumnIndex("Product_Name")),
                row.getInt(row.getColumnIndex("Product_Stock")),
                row.getString(row.getColumnIndex("Product_Description")),
                row.getDouble(row.getColumnIndex("Product_Price")),
                row.getDouble(row.getColumnIndex("Product_Discount")));


        //Informacion de descuentos.
        if (row.getDouble(row.getColumnIndex("Product_Discount")) > 0)
        {
            producto.setDiscounted(true);
        }

        //Direccion de la imagen.
        String loaded_picture_url = Environment.getExternalStorageDirectory() + "/Android/data/" + getContext().getPackageName() + "/Files/Catalogos/" + popUpCatalogo.getUniqueID() + "/DownPics/";

        // A null image name or a file missing on disk leaves the product without an icon, which
        // CrearPDF turns into the placeholder image.
        if (DB.getFrontImage(row.getInt(row.getColumnIndex("Product_ID"))) != null)
            if (new File(loaded_picture_url + File.separator + DB.getFrontImage(row.getInt(row.getColumnIndex("Product_ID")))).exists())
            {
                producto.setFrontIcon(DB.getFrontImage(row.getInt(row.getColumnIndex("Product_ID"))));
            }

        // Insertion at index 0 reverses order: rows P1, P2, P3 give the list P3, P2, P1.
        lista.add(0, producto);
    }

    @Override
    public void onCatalogoClicked(View view, Catalogo cat)
    {
        // The selection is cleared before the product list opens; the menu's open action passes
        // the catalogue as a parameter, so it is still available below.
        popUpCatalogo = null;
        Intent intent = new Intent(getContext(), Lista_Productos.class);
        intent.putExtra("uniqueID", cat.getUniqueID());
        intent.putExtra("Nombre", cat.getNombre());
        intent.putExtra("Categoria", cat.getCategoria());
        intent.putExtra("Color", cat.getColor());
        intent.putExtra("FrontPicture", cat.getFront_pict_name());
        intent.putExtra("Moneda", cat.getMoneda());
        intent.putExtra("Descripcion", cat.getDescripcion());
        intent.putExtra("DisplayName", cat.getAutor());

        startActivity(intent);
    }

    /**
     * Remembers the catalogue whose view was tapped, then shows the catalogue menu anchored to
     * that view with this fragment handling its items.
     */
    @Override
    public void openPopUp(View v, Catalogo cat)
    {
        //Guarda en un elemento temporal para ser usado en el OnMenuItemClick despues.
        popUpCatalogo = cat;
        //Creando la referencia para el menu desde ese View.
        PopupMenu pop = new PopupMenu(getContext(), v);
        pop.setOnMenuItemClickListener(MisCatalogosFragment.this);
        //Inflar e iniciar el menu contextual.
        pop.inflate(R.menu.micatalogo_menu);
        pop.show();
    }

    @Override
    public void changeFavorite(View v, Catalogo cat)
    {
    }
}
