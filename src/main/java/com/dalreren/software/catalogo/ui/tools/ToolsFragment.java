/*
 * Settings screen for the signed-in member: it loads their document from the Firestore "Miembros"
 * collection, fills the form (name, email, calling code, phone with a wp toggle, fb and ig user
 * names, account level), and writes edits back with a merge. onCreateView gets the activity-scoped
 * CatalogosViewModel and calls initializate, which wires the views and either starts a fetch task
 * or reuses the one cached in the ViewModel. applyfromDocument then fills the views, preferring
 * values already cached in the ViewModel over document fields. Three boolean flags hold the
 * contact toggle state shared by applyfromDocument, the toggle clicks and the save path. The host
 * must implement ToolsListener and be a MainActivity.
 */
package com.dalreren.software.catalogo.ui.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.BillingClient;
import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.hbb20.CountryCodePicker;
import com.dalreren.software.catalogo.CatalogosViewModel;
import com.dalreren.software.catalogo.MainActivity;
import com.dalreren.software.catalogo.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One onClick method serves every button and dispatches on the clicked view's id; the upgrade
 * button is the exception once setupBilling gives it its own listener.
 */
public class ToolsFragment extends Fragment implements View.OnClickListener{

    /**
     * Calls back into the host activity: isBillingReady is checked once in setupBilling,
     * launchPurchase runs from the upgrade button, and cerrarSesion runs last in the log-off path.
     */
    public interface ToolsListener{
        void cerrarSesion();
        boolean isBillingReady();
        void launchPurchase();
    }

    /**
     * cerrar also serves as the anchor view for every Snackbar shown from the save path.
     */
    private Button cerrar, upgradePremium;
    /**
     * loadingInfo is hidden once a successful fetch has been applied; actualizandoInfo is shown
     * only while a save write is in flight.
     */
    private ProgressBar loadingInfo,actualizandoInfo;

    private CatalogosViewModel catalogosViewModel;

    private FirebaseFirestore eDB;
    private FirebaseAuth mAuth;

    private EditText nombre,numero, email,fb_user,ig_user;
    private ImageButton contact_wp,contact_fb,contact_ig;

    private CountryCodePicker cpp_selector;

    private TextView txt_contacto_wp_sts,txt_contacto_fb_sts,txt_contacto_ig_sts;
    /**
     * These flags, not the button backgrounds, are what the save path writes and caches; every
     * place that changes a toggle's look also sets its flag so the two stay in step.
     */
    private boolean contacto_wp_sts,contacto_fb_sts,contacto_ig_sts;

    /**
     * Device locale read in onCreateView; its country picks the default calling code when neither
     * the ViewModel nor the document has one.
     */
    private Locale locale_cpp;

    private ToolsListener callback;

    private TextView account_level_actual;

    private BillingClient billingClient;

    /**
     * Made visible only at the end of a successful applyfromDocument, so the form does not appear
     * until data has been applied.
     */
    private ScrollView Contenedor;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host implements ToolsListener, and the
        // next line likewise requires the host to be a MainActivity.
        callback = (ToolsListener) context;
        ((MainActivity)context).currentFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoping the ViewModel to the activity lets the fetch task and cached field values
        // survive when this fragment's view is destroyed and recreated.
        catalogosViewModel = ViewModelProviders.of(getActivity()).get(CatalogosViewModel.class);
        View root = inflater.inflate(R.layout.fragment_tools, container, false);

        // Set before initializate because applyfromDocument can run synchronously from it when the
        // cached task is already complete, and it reads locale_cpp.
        locale_cpp = getResources().getConfiguration().locale;

        initializate(root);
        return root;
    }

    /**
     * Finds every view, attaches listeners, then loads data. Loading must come after the lookups
     * because applyfromDocument writes to these fields directly.
     */
    private void initializate(View root){
        //INICIALIZANDO VAR
        Button actualizar = root.findViewById(R.id.ajustes_actualizar);
        cpp_selector = root.findViewById(R.id.ajustes_ccp);
        cerrar = root.findViewById(R.id.ajustes_logoff);
        account_level_actual= root.findViewById(R.id.ajustes_account_level);
        upgradePremium = root.findViewById(R.id.ajustes_account_level_upgrade);

        loadingInfo= root.findViewById(R.id.ajustes_loading_info);
        actualizandoInfo= root.findViewById(R.id.ajustes_actualizando_info);

        Contenedor= root.findViewById(R.id.Contenedor_Ajustes);

        txt_contacto_wp_sts= root.findViewById(R.id.ajustes_contact_wp_status);
        txt_contacto_fb_sts= root.findViewById(R.id.ajustes_contact_fb_status);
        txt_contacto_ig_sts= root.findViewById(R.id.ajustes_contact_ig_status);
        fb_user = root.findViewById(R.id.ajutes_facebook_user);
        ig_user = root.findViewById(R.id.ajutes_instagram_user);

        nombre = root.findViewById(R.id.ajustes_nombre);

        numero = root.findViewById(R.id.ajustes_telefono);
        // contact_wp is looked up a few lines below, but the watcher only fires on later text
        // changes, such as the setText calls in applyfromDocument, by which time it is assigned.
        numero.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A match only re-enables the toggle; it does not switch wp on. An empty field
                // does not match, so clearing the number forces wp off, shows it as OFF and
                // disables the toggle.
                if(Patterns.PHONE.matcher(s.toString()).matches()){
                    contact_wp.setEnabled(true);
                }else{
                    txt_contacto_wp_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                    contacto_wp_sts =false;
                    contact_wp.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                    contact_wp.setEnabled(false);
                }
            }
        });

        email= root.findViewById(R.id.ajustes_email);

        contact_wp= root.findViewById(R.id.ajustes_contact_wp);
        contact_fb=root.findViewById(R.id.ajustes_contact_fb);
        contact_ig= root.findViewById(R.id.ajustes_contact_ig);

        // Stays disabled until setupBilling finds billing ready.
        upgradePremium.setEnabled(false);

        //LISTENER
        upgradePremium.setOnClickListener(this);
        contact_wp.setOnClickListener(this);
        contact_fb.setOnClickListener(this);
        contact_ig.setOnClickListener(this);
        actualizar.setOnClickListener(this);
        cerrar.setOnClickListener(this);

        eDB=FirebaseFirestore.getInstance();
        mAuth=FirebaseAuth.getInstance();


        // A null task means no fetch has been started yet for this activity's ViewModel. A fetch
        // that failed is started again.
        if(catalogosViewModel.getAjustesDocumentSnapshot() == null || (catalogosViewModel.getAjustesDocumentSnapshot().isComplete() && !catalogosViewModel.getAjustesDocumentSnapshot().isSuccessful())){
            Log.e("Ajustes","DS era nulo");
            // addOnSuccessListener returns the same task, so the ViewModel stores the fetch
            // itself. The listener runs later on the main thread, after the store, so it can read
            // the task back from the ViewModel. mAuth.getUid() must be non-null, which means a
            // user must be signed in.
            catalogosViewModel.setAjustesDocumentSnapshot(
                    eDB.collection("Miembros").document(mAuth.getUid()).get()
                            .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                @Override
                                public void onSuccess(DocumentSnapshot documentSnapshot) {
                                    try {
                                        applyfromDocument(catalogosViewModel.getAjustesDocumentSnapshot());
                                    }catch (NullPointerException npe){
                                        Log.e("TryFrag","Ya no existe el fragmento.");
                                    }

                                }
                            }));
        }else{
            // Failed complete tasks were sent to the branch above, so a complete task here has
            // succeeded and can be applied at once.
            if(catalogosViewModel.getAjustesDocumentSnapshot().isComplete()){
                Log.e("Ajustes","DS no era nulo pero ya se completo");
                applyfromDocument(catalogosViewModel.getAjustesDocumentSnapshot());
            }else{
                Log.e("Ajustes","DS no era nulo pero no se ha completado");
                // A fetch started by an earlier view is still pending. The observer is tied to the
                // view lifecycle, so it is removed when this view is destroyed, and it acts only
                // on a completed task.
                catalogosViewModel.getAjustes().observe(getViewLifecycleOwner(), new Observer<Task<DocumentSnapshot>>() {
                    @Override
                    public void onChanged(Task<DocumentSnapshot> documentSnapshotTask) {
                        if(documentSnapshotTask.isComplete()){
                            applyfromDocument(documentSnapshotTask);
                        }
                    }
                });
            }
        }


        // Runs last so upgradePremium is already found and disabled before billing readiness is
        // checked.
        setupBilling();

    }

    /**
     * Does nothing for a failed task, which leaves the spinner showing and the container hidden.
     * For each field, a value cached in the ViewModel wins; otherwise the document field is read
     * and cached. For example, after a save the ViewModel holds the typed name, so the next visit
     * shows it without using the document's name.
     */
    public void applyfromDocument(Task<DocumentSnapshot> task){
        if(task.isSuccessful()) {
            Log.e("Apply", "Tarea exitosa");
            DocumentSnapshot document = task.getResult();
            loadingInfo.setVisibility(View.GONE);
            if (catalogosViewModel.getNombre() == null) {
                nombre.setText(document.getString("nombre"));
                catalogosViewModel.setNombre(document.getString("nombre"));
            } else {
                Log.e("Ajustes", "Nombre desde el view: " + catalogosViewModel.getNombre());
                nombre.setText(catalogosViewModel.getNombre());
            }
            if (catalogosViewModel.getEmail() == null) {
                email.setText(document.getString("correo"));
                catalogosViewModel.setEmail(document.getString("correo"));
            } else {
                email.setText(catalogosViewModel.getEmail());
            }

            // -1 marks an unset calling code. Firestore returns whole numbers as Long, so the
            // value goes through toString and parseInt, for example 52L becomes "52" and then 52,
            // before selecting the country.
            if (catalogosViewModel.getCpp() == -1) {
                if (document.get("cpp") == null) {
                    // No stored code, so the country is picked from the locale's country code and
                    // the code derived from it is cached.
                    cpp_selector.setCountryForNameCode(locale_cpp.getCountry());
                    catalogosViewModel.setCpp(cpp_selector.getSelectedCountryCodeAsInt());
                } else {
                    cpp_selector.setCountryForPhoneCode(Integer.parseInt(document.get("cpp").toString()));
                    catalogosViewModel.setCpp(cpp_selector.getSelectedCountryCodeAsInt());
                }
            } else {
                cpp_selector.setCountryForPhoneCode(catalogosViewModel.getCpp());
            }

            // The premium flag is cached as Boolean; a null in both the ViewModel and the document
            // is treated as the free level, which shows the upgrade button.
            if(catalogosViewModel.getPremium() == null){
                if(document.getBoolean("premium")==null) {
                    catalogosViewModel.setPremium(false);
                    account_level_actual.setText(getContext().getString(R.string.account_level_free));
                    upgradePremium.setVisibility(View.VISIBLE);
                }else{
                    if(document.getBoolean("premium")){
                        catalogosViewModel.setPremium(true);
                        account_level_actual.setText(getContext().getString(R.string.account_level_plus));
                        upgradePremium.setVisibility(View.GONE);
                    }else {
                        catalogosViewModel.setPremium(false);
                        account_level_actual.setText(getContext().getString(R.string.account_level_free));
                        upgradePremium.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                if(catalogosViewModel.getPremium()){
                    account_level_actual.setText(getContext().getString(R.string.account_level_plus));
                    upgradePremium.setVisibility(View.GONE);
                }else{
                    account_level_actual.setText(getContext().getString(R.string.account_level_free));
                    upgradePremium.setVisibility(View.VISIBLE);
                }
            }

            // numero.setText runs before the wp look is set because setText fires the phone
            // watcher; if the text fails the phone pattern, the watcher forces wp off and disables
            // the toggle, and the code below would otherwise be overwritten.
            if (catalogosViewModel.getTelefono() == null) {
                Log.e("Ajustes", "Telefono de view era nulo");
                if (document.get("telefono") == null) {
                    numero.setText("");
                    catalogosViewModel.setTelefono(null);
                    contacto_wp_sts = false;
                    catalogosViewModel.setWp(false);
                    txt_contacto_wp_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                    contact_wp.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                } else {
                    // The number is stored as a whole number and parsed through its string form
                    // into a Long before it is cached and shown.
                    catalogosViewModel.setTelefono(Long.parseLong(document.get("telefono").toString()));
                    numero.setText(String.valueOf(catalogosViewModel.getTelefono()));
                    if (document.getBoolean("wp") == null) {
                        catalogosViewModel.setWp(false);
                        txt_contacto_wp_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                        contact_wp.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                        contacto_wp_sts = false;
                    } else {
                        if (document.getBoolean("wp")) {
                            catalogosViewModel.setWp(true);
                            txt_contacto_wp_sts.setText(getContext().getString(R.string.menu_ajuste_ON));
                            contact_wp.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_on));
                            contacto_wp_sts = true;
                        } else {
                            catalogosViewModel.setWp(false);
                            txt_contacto_wp_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                            contact_wp.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                            contacto_wp_sts = false;
                        }
                    }
                }
            } else {
                numero.setText(String.valueOf(catalogosViewModel.getTelefono()));
                Log.e("Ajustes", "Telefono desde el view: " + catalogosViewModel.getTelefono());
                // With a cached phone but no cached wp value, the toggle is shown as off.
                if (catalogosViewModel.getWp() == null) {
                    txt_contacto_wp_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                    contact_wp.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                    contacto_wp_sts = false;
                } else {
                    if (catalogosViewModel.getWp()) {
                        txt_contacto_wp_sts.setText(getContext().getString(R.string.menu_ajuste_ON));
                        contact_wp.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_on));
                        contacto_wp_sts = true;
                    } else {
                        txt_contacto_wp_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                        contact_wp.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                        contacto_wp_sts = false;
                    }
                }
            }

            // There is no separate cached fb flag: a non-null cached name means the toggle is on,
            // and null means the document is consulted.
            if (catalogosViewModel.getFb_user() == null) {
                if (document.get("fb_user") == null) {
                    catalogosViewModel.setFb_user(null);
                    fb_user.setVisibility(View.GONE);
                    fb_user.setText("");
                    txt_contacto_fb_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                    contact_fb.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                    contacto_fb_sts = false;
                } else {
                    catalogosViewModel.setFb_user(document.get("fb_user").toString());
                    fb_user.setVisibility(View.VISIBLE);
                    fb_user.setText(catalogosViewModel.getFb_user());
                    txt_contacto_fb_sts.setText(getContext().getString(R.string.menu_ajuste_ON));
                    contact_fb.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_on));
                    contacto_fb_sts = true;
                }
            } else {
                // A cached name always shows the field and the ON state, even if the name is
                // blank.
                fb_user.setVisibility(View.VISIBLE);
                fb_user.setText(catalogosViewModel.getFb_user());
                txt_contacto_fb_sts.setText(getContext().getString(R.string.menu_ajuste_ON));
                contact_fb.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_on));
                contacto_fb_sts = true;
            }

            // Same rules as fb: a non-null name turns the ig toggle on, and a missing name turns
            // it off and hides the field.
            if (catalogosViewModel.getIg_user() == null) {
                if (document.get("ig_user") == null) {
                    catalogosViewModel.setIg_user(null);
                    ig_user.setVisibility(View.GONE);
                    ig_user.setText("");
                    txt_contacto_ig_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                    contact_ig.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                    contacto_ig_sts = false;
                } else {
                    catalogosViewModel.setIg_user(document.get("ig_user").toString());
                    ig_user.setVisibility(View.VISIBLE);
                    ig_user.setText(catalogosViewModel.getIg_user());
                    txt_contacto_ig_sts.setText(getContext().getString(R.string.menu_ajuste_ON));
                    contact_ig.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_on));
                    contacto_ig_sts = true;
                }
            } else {
                ig_user.setVisibility(View.VISIBLE);
                ig_user.setText(catalogosViewModel.getIg_user());
                txt_contacto_ig_sts.setText(getContext().getString(R.string.menu_ajuste_ON));
                contact_ig.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_on));
                contacto_ig_sts = true;
            }
            Contenedor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Readiness is checked only when this runs; if billing is not ready then, the button stays
     * disabled unless this method is called again. When ready, it replaces the fragment-wide click
     * listener so a tap goes straight to the host's purchase flow.
     */
    public void setupBilling(){
        if(callback.isBillingReady())
        {

            upgradePremium.setEnabled(true);
            upgradePremium.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.launchPurchase();
                }
            });
        }
    }

    /**
     * Switches the label to the plus level, hides the upgrade button and shows a cancelable dialog
     * with the purchase layout. Its positive button has an empty listener because AlertDialog
     * buttons dismiss the dialog by default.
     */
    public void showWelcomePremium(){
        account_level_actual.setText(getContext().getString(R.string.account_level_plus));
        upgradePremium.setVisibility(View.GONE);
        AlertDialog.Builder build = new AlertDialog.Builder(getContext());
        build.setView(getLayoutInflater().inflate(R.layout.dialogo_compra_plus,null))
                .setCancelable(true).setPositiveButton(getContext().getString(R.string.dialogo_premium_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = build.create();
        alertDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ajustes_actualizar:
                //CERRAR TECLADO
                ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);

                //CREAMOS LOS DATA
                Map<String, Object> data = new HashMap<>();

                //METEMOS LOS DATA Y VALIDAMOS LA INFORMACION (QUERY SOLO SI ESTA TODO BIEN)
                String errores = "";
                // "[ ]*" matches an empty name or one made only of spaces, and either is an error.
                // A name with surrounding spaces, such as " x ", is saved exactly as typed.
                if(nombre.getText().toString().matches("[ ]*")){
                    errores+=getContext().getString(R.string.welcome_invalido_nombre)+"\n";
                }else{
                    data.put("nombre",nombre.getText().toString());
                }

                // cpp is written in both branches. An invalid or empty phone writes telefono as
                // null and wp as false, and because the write merges, those nulls overwrite the
                // stored fields.
                if(Patterns.PHONE.matcher(numero.getText().toString()).matches()){
                    data.put("cpp", cpp_selector.getSelectedCountryCodeAsInt());
                    data.put("telefono", Long.parseLong(numero.getText().toString()));
                    data.put("wp", contacto_wp_sts);
                }else{
                    data.put("cpp", cpp_selector.getSelectedCountryCodeAsInt());
                    data.put("telefono", null);
                    data.put("wp", false);
                }

                // A blank name or a toggle that is off both store null and force the UI off, so a
                // blank name with the toggle on ends up off after saving.
                if((ig_user.getText().toString().matches("([ ]*)") || !contacto_ig_sts)){
                    data.put("ig_user", null);
                    ig_user.setVisibility(View.GONE);
                    txt_contacto_ig_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                    contact_ig.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                    contacto_ig_sts = false;
                }else{
                    data.put("ig_user", ig_user.getText().toString());
                }

                if((fb_user.getText().toString().matches("[ ]*") || !contacto_fb_sts)){
                    data.put("fb_user", null);
                    fb_user.setVisibility(View.GONE);
                    txt_contacto_fb_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                    contact_fb.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                    contacto_fb_sts = false;
                }else{
                    data.put("fb_user", fb_user.getText().toString());
                }

                // Error messages accumulate: the name error ends with a newline, so both messages
                // show on separate lines in one Snackbar, and any error blocks the write.
                if(Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()){
                    data.put("correo", email.getText().toString());
                }else{
                    errores+= getContext().getString(R.string.welcome_invalido_email);
                }

                if(errores.equals("")){
                    // The save button is disabled during the write so a second tap cannot start a
                    // duplicate write; it is re-enabled in the completion callback whatever the
                    // outcome.
                    v.setEnabled(false);
                    actualizandoInfo.setVisibility(View.VISIBLE);

                    //HACEMOS LA ACTUALIZACION SOLO COLOCANDO LOS CAMBIOS
                    eDB.collection("Miembros").document(mAuth.getUid()).set(data, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            //AL TERMINAR VALIDAR Y VOLVER A EDITAR
                            if(task.isSuccessful()){
                                // The ViewModel is updated only after a successful write, so its
                                // cache matches what is stored; applyfromDocument prefers these
                                // cached values on the next visit. A value cached as null is read
                                // from the document again, so the old snapshot is dropped.
                                catalogosViewModel.setAjustesDocumentSnapshot(null);
                                // The cached values are read from the views again at completion
                                // time, using the same rules as the write: a phone that fails the
                                // pattern is cached as null, and a toggle that is off caches a
                                // null name.
                                catalogosViewModel.setNombre(nombre.getText().toString());
                                if(Patterns.PHONE.matcher(numero.getText().toString()).matches()) {
                                    catalogosViewModel.setTelefono(Long.parseLong(numero.getText().toString()));
                                }else{
                                    catalogosViewModel.setTelefono(null);
                                }
                                catalogosViewModel.setCpp(cpp_selector.getSelectedCountryCodeAsInt());
                                catalogosViewModel.setEmail(email.getText().toString());
                                if(contacto_fb_sts) {
                                    catalogosViewModel.setFb_user(fb_user.getText().toString());
                                }else{
                                    catalogosViewModel.setFb_user(null);
                                }
                                catalogosViewModel.setWp(contacto_wp_sts);
                                if(contacto_ig_sts) {
                                    catalogosViewModel.setIg_user(ig_user.getText().toString());
                                }else{
                                    catalogosViewModel.setIg_user(null);
                                }
                                // If the fragment has been detached, getContext() returns null and
                                // the exception is caught and only logged.
                                try {
                                    Snackbar.make(cerrar, getContext().getString(R.string.menu_ajustes_actualizado), Snackbar.LENGTH_LONG).show();
                                }catch (Exception xe){
                                    Log.e("Tool","Ya no estas en settings");
                                }
                            }else{
                                try {
                                    // The failure reason from the task is appended to the
                                    // localized error text.
                                    Snackbar.make(cerrar, getContext().getString(R.string.menu_ajustes_actualizacion_error)+task.getException().getMessage(), Snackbar.LENGTH_LONG).show();
                                }catch (Exception xe){
                                    Log.e("Tool","Ya no estas en settings");
                                }
                            }
                            v.setEnabled(true);
                            actualizandoInfo.setVisibility(View.GONE);

                        }
                    });

                }else{
                    // Validation failed, so nothing is written and every collected message is
                    // shown at once.
                    Snackbar.make(cerrar, errores, Snackbar.LENGTH_LONG).show();
                }
                break;
            // The toggles only flip the flag and its look; nothing is stored until the save button
            // is used.
            case R.id.ajustes_contact_wp:
                if(contacto_wp_sts){
                    txt_contacto_wp_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                    contact_wp.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                    contacto_wp_sts = false;
                }else{
                    txt_contacto_wp_sts.setText(getContext().getString(R.string.menu_ajuste_ON));
                    contact_wp.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_on));
                    contacto_wp_sts = true;
                }
                break;
            // Turning fb on or off also shows or hides the name field; its text is kept, so
            // turning it back on restores what was typed.
            case R.id.ajustes_contact_fb:
                if(contacto_fb_sts){
                    fb_user.setVisibility(View.GONE);
                    txt_contacto_fb_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                    contact_fb.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                    contacto_fb_sts = false;
                }else{
                    fb_user.setVisibility(View.VISIBLE);
                    txt_contacto_fb_sts.setText(getContext().getString(R.string.menu_ajuste_ON));
                    contact_fb.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_on));
                    contacto_fb_sts = true;
                }
                break;
            case R.id.ajustes_contact_ig:
                if(contacto_ig_sts){
                    ig_user.setVisibility(View.GONE);
                    txt_contacto_ig_sts.setText(getContext().getString(R.string.menu_ajuste_OFF));
                    contact_ig.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_off));
                    contacto_ig_sts = false;
                }else{
                    ig_user.setVisibility(View.VISIBLE);
                    txt_contacto_ig_sts.setText(getContext().getString(R.string.menu_ajuste_ON));
                    contact_ig.setBackground(getContext().getResources().getDrawable(R.drawable.background_ajustes_contacto_on));
                    contacto_ig_sts = true;
                }
                break;

            case R.id.ajustes_logoff:
                //CERRAR TECLADO
                ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);

                // Signs out of Firebase and the Facebook login manager, then terminates the
                // Firestore instance; after that, eDB refers to an instance that can no longer run
                // operations, and only then is the host told to finish the log-off.
                mAuth.signOut();
                LoginManager.getInstance().logOut();
                FirebaseFirestore.getInstance().terminate();
                callback.cerrarSesion();
                break;
        }
    }
}
