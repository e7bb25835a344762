/*
 * Help screen fragment with two collapsible sections: one sends a problem report, and the other
 * shows terms in a WebView. It also shows the installed app version. onCreateView binds every view
 * field and makes the fragment the click listener for both rows, both +/- toggles and the send
 * button, so onClick relies on that binding having already run. Sending writes the report text,
 * the Firebase user id, device data, a timestamp, three DBManager values and a status of 0 as a
 * new document in the Firestore collection "Reportes". The success and failure listeners then give
 * the form back.
 */
package com.dalreren.software.catalogo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class Ayuda extends Fragment implements View.OnClickListener
{
    public Ayuda()
    {
        //requires empty constructor
    }

    // -------------------------------------------------- Variables start --------------------------------------------------
    LinearLayout contenedor_terminos, fila_contenedor_reporte, fila_contenedor_terminos, contenedor_reportar;
    /**
     * Stays empty until the terms section is first expanded; onClick loads it then and reuses it
     * after that.
     */
    WebView contenido_terminos;
    ProgressBar enviando;
    Button enviar_reporte;
    TextView expandir_reportar, expandir_terminos, reporte_enviado_mensaje;
    EditText contenido_reporte;
    // -------------------------------------------------- Variables end--------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View root = inflater.inflate(R.layout.fragment_ayuda, container, false);

        // app version
        TextView version_app = root.findViewById(R.id.ayuda_catalogo_app_version);

        // reportar un problema
        fila_contenedor_reporte = root.findViewById(R.id.ayuda_fila_contenedor_reporte);
        // Both the whole row and its +/- text view reach the same case in onClick, so tapping
        // either one toggles the section.
        fila_contenedor_reporte.setOnClickListener(this);
        fila_contenedor_terminos = root.findViewById(R.id.ayuda_fila_contenedor_terminos);
        fila_contenedor_terminos.setOnClickListener(this);
        contenedor_reportar = root.findViewById(R.id.ayuda_reportar_contenedor);
        contenedor_terminos = root.findViewById(R.id.ayuda_terminos_contenedor);

        expandir_terminos = root.findViewById(R.id.ayuda_expand_terms);
        expandir_terminos.setOnClickListener(this);
        expandir_reportar = root.findViewById(R.id.ayuda_expand_reportar);
        expandir_reportar.setOnClickListener(this);

        contenido_reporte = root.findViewById(R.id.ayuda_contenido_reporte);

        contenido_terminos = root.findViewById(R.id.ayuda_web_terminos);

        enviar_reporte = root.findViewById(R.id.ayuda_enviar_reporte);
        enviar_reporte.setOnClickListener(this);
        enviando = root.findViewById(R.id.ayuda_reportar_progreso);
        reporte_enviado_mensaje = root.findViewById(R.id.ayuda_reportar_mensaje_respuesta);

        try
        {
            // Reads this package's own PackageInfo with no flags; only versionName is used, shown
            // after a " v" prefix, for example " v2.3.0".
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            version_app.setText(" v" + version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On failure the version label keeps whatever text the layout gave it.
            e.printStackTrace();
        }

        return root;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.ayuda_enviar_reporte:
                // Hides the keyboard that was open for the report field before the form is locked.
                InputMethodManager eM = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                eM.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                // Swaps the button for the progress bar and disables the field so the text can't
                // change or be sent twice; every branch below undoes this.
                enviando.setVisibility(View.VISIBLE);
                enviar_reporte.setVisibility(View.GONE);
                contenido_reporte.setEnabled(false);
                reporte_enviado_mensaje.setVisibility(View.GONE);

                // "[ ]*" must match the whole text, so only an empty text or plain spaces is
                // skipped. For example, "   " is not sent, but a lone newline or tab is.
                if(!contenido_reporte.getText().toString().matches("[ ]*"))
                {
                    DBManager dbManager = new DBManager(getContext());

                    Map<String, Object> reporte = new HashMap<>();
                    reporte.put("reporte",contenido_reporte.getText().toString());
                    // getUid returns null when no user is signed in, and the map then stores null
                    // under "usuario".
                    reporte.put("usuario", FirebaseAuth.getInstance().getUid());

                    reporte.put("Brand",android.os.Build.BRAND);
                    reporte.put("Manufacturer",android.os.Build.MANUFACTURER);
                    reporte.put("DeviceModel",android.os.Build.MODEL);
                    reporte.put("API_level",android.os.Build.VERSION.SDK_INT);
                    reporte.put("Fecha", Timestamp.now());
                    reporte.put("Catalogos", dbManager.getNumCatalogos());
                    reporte.put("Productos", dbManager.getNumProductos());
                    reporte.put("Imagenes", dbManager.getNumPictures());
                    // A new report always starts with status 0.
                    reporte.put("Estado", 0);

                    // add lets Firestore generate the document id; the listeners run later on the
                    // main thread, when the write succeeds or fails.
                    FirebaseFirestore.getInstance().collection("Reportes").add(reporte).addOnSuccessListener(new OnSuccessListener<DocumentReference>()
                    {
                        @Override
                        public void onSuccess(DocumentReference documentReference)
                        {
                            // If the fragment is detached by then, getContext() returns null and
                            // getString throws. The catch logs it, and the view updates above have
                            // already run.
                            try
                            {
                                enviando.setVisibility(View.GONE);
                                enviar_reporte.setVisibility(View.VISIBLE);
                                // The text is cleared only after a confirmed write, and the
                                // confirmation message is shown under the form.
                                contenido_reporte.setText("");
                                contenido_reporte.setEnabled(true);
                                reporte_enviado_mensaje.setVisibility(View.VISIBLE);

                                Snackbar.make(enviar_reporte, getContext().getString(R.string.ayuda_reporte_enviado), Snackbar.LENGTH_LONG).show();
                            }
                            catch (Exception e)
                            {
                                Log.e("Context", "Out of context");
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            // The report stays in the field, so the user can send it again.
                            enviando.setVisibility(View.GONE);
                            enviar_reporte.setVisibility(View.VISIBLE);
                            contenido_reporte.setEnabled(true);
                        }
                    });
                }
                else
                {
                    // nothing to send, give the form back to the user
                    enviando.setVisibility(View.GONE);
                    enviar_reporte.setVisibility(View.VISIBLE);
                    contenido_reporte.setEnabled(true);
                }
                break;

            // expand / collapse
            case R.id.ayuda_expand_reportar:
            case R.id.ayuda_fila_contenedor_reporte:
                // Visibility decides the direction: a visible section collapses and its toggle
                // shows "+", while a hidden one expands and shows "-".
                if (contenedor_reportar.getVisibility() == View.VISIBLE)
                {
                    contenedor_reportar.setVisibility(View.GONE);
                    expandir_reportar.setText("  +  ");
                }
                else
                {
                    contenedor_reportar.setVisibility(View.VISIBLE);
                    expandir_reportar.setText("  -  ");
                }
                break;
            case R.id.ayuda_expand_terms:
            case R.id.ayuda_fila_contenedor_terminos:
                if (contenedor_terminos.getVisibility() == View.VISIBLE)
                {
                    contenedor_terminos.setVisibility(View.GONE);
                    expandir_terminos.setText("  +  ");
                }
                else
                {
                    // getUrl stays null until a page has been loaded, so the terms URL is fetched
                    // only on the first expansion.
                    if (contenido_terminos.getUrl() != null)
                    {
                        Log.e("Ayuda", "terminos ya han sido cargados");
                    }
                    else
                    {
                        // clearCache(true) also drops cached files on disk, so the first load of
                        // this view fetches the terms from the network.
                        contenido_terminos.clearCache(true);
                        contenido_terminos.loadUrl(getContext().getString(R.string.terminosURL));
                    }
                    contenedor_terminos.setVisibility(View.VISIBLE);
                    expandir_terminos.setText("  -  ");
                }
                break;
        }
    }
}
