/*
 * Robolectric tests that work MainActivity's settings screen and its purchase handling through
 * their views, then check the member's Firestore document. The static helpers have package
 * visibility: ajustes opens the tools tab, perfil writes fields into the member document before
 * the screen reads them, and miembro reads the document back. The purchase tests build a completed
 * purchase and pass it straight to the listener. They then check the stored flags and the positive
 * button of the last dialog.
 */
package com.dalreren.software.catalogo;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.SetOptions;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Ajustes screen and a completed purchase. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest
{
    /**
     * Writes catalogues and products straight into the app database before the app starts.
     */
    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication());

    static View ajustes(MainActivity main)
    {
        // Shows the fragment for nav_tools and returns its root view.
        return TestSupport.show(main, R.id.nav_tools).getView();
    }

    static String texto(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void escribir(View root, int id, String texto)
    {
        ((EditText) root.findViewById(id)).setText(texto);
    }

    /** Stores the given fields (name, value, ...) in the member document. */
    static void perfil(Object... campos)
    {
        Map<String, Object> doc = new HashMap<>();
        // Fields are read in pairs, so perfil("nombre", "Ana", "premium", true) stores nombre=Ana
        // and premium=true; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < campos.length; i += 2) doc.put((String) campos[i], campos[i + 1]);
        // Merged, so fields written earlier stay in the document.
        TestSupport.miembro().set(doc, SetOptions.merge());
    }

    static DocumentSnapshot miembro()
    {
        // Reads the task result directly, so the task must already be complete when this is
        // called.
        return TestSupport.miembro().get().getResult();
    }

    /** Hands the listener a completed, acknowledged purchase, as Play Billing would. */
    private static void comprar(PurchasesUpdatedListener listener) throws Exception
    {
        // Because acknowledged is true, onPurchasesUpdated skips acknowledgePurchase; the orderId
        // is the value later expected in the stored orderID.
        Purchase compra = new Purchase("{\"orderId\":\"GPA.1234\",\"productId\":\"catalogo_premium_subscription\",\"purchaseState\":0,\"purchaseToken\":\"tok\",\"acknowledged\":true}", "firma");
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(compra));
        TestSupport.idle();
    }

    private static String botonDelDialogo()
    {
        // The label of the positive button tells the premium-needed prompt apart from the premium
        // welcome.
        return ((android.app.AlertDialog) TestSupport.lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
    }

    @Test
    public void cargaElPerfilDelMiembro() throws Exception
    {
        // A fetch that fails (here an unreadable document) is made again on the next visit.
        File documento = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firestore/Miembros/" + FirebaseAuth.getInstance().getUid() + ".ser");
        documento.getParentFile().mkdirs();
        // Bytes that do not form a valid document are written at that path, so the first fetch
        // fails and the loading indicator stays visible.
        Files.write(documento.toPath(), new byte[]{1, 2, 3});
        MainActivity main = TestSupport.startApp();
        assertEquals(View.VISIBLE, ajustes(main).findViewById(R.id.ajustes_loading_info).getVisibility());
        // With the bad file removed and a profile stored, the fetch on the next visit can succeed.
        documento.delete();
        perfil("nombre", "Ana", "correo", "ana@tienda.mx", "cpp", 54, "telefono", 1123456789L, "wp", true, "ig_user", "ana.ig", "premium", true);
        // Leaving the tools tab and opening it again makes that second fetch.
        TestSupport.show(main, R.id.nav_mis_catalogos);

        View v = ajustes(main);
        assertEquals(View.GONE, v.findViewById(R.id.ajustes_loading_info).getVisibility());
        assertEquals("Ana", texto(v, R.id.ajustes_nombre));
        assertEquals("ana@tienda.mx", texto(v, R.id.ajustes_email));
        // cpp 54 selects that country code in the picker, and telefono, stored as a Long, is shown
        // as its digits.
        assertEquals(54, ((CountryCodePicker) v.findViewById(R.id.ajustes_ccp)).getSelectedCountryCodeAsInt());
        assertEquals("1123456789", texto(v, R.id.ajustes_telefono));
        // wp true shows Activado, while the absent fb flag shows Desactivado.
        assertEquals("Activado", texto(v, R.id.ajustes_contact_wp_status));
        assertEquals("Desactivado", texto(v, R.id.ajustes_contact_fb_status));
        assertEquals("ana.ig", texto(v, R.id.ajutes_instagram_user));
        // premium true shows the Plus level.
        assertEquals("Plus", texto(v, R.id.ajustes_account_level));
    }

    @Test
    @Config(qualifiers = "es-rMX")
    public void sinDocumentoCamposVaciosNivelGratisYPaisDelDispositivo()
    {
        View v = ajustes(TestSupport.startApp());
        assertEquals("", texto(v, R.id.ajustes_nombre));
        assertEquals("", texto(v, R.id.ajustes_telefono));
        // With no member document, the picker falls back to the device locale, and MX gives 52.
        assertEquals(52, ((CountryCodePicker) v.findViewById(R.id.ajustes_ccp)).getSelectedCountryCodeAsInt());
        assertEquals("Gratis", texto(v, R.id.ajustes_account_level));
        assertEquals(View.VISIBLE, v.findViewById(R.id.Contenedor_Ajustes).getVisibility());
    }

    @Test
    public void actualizarMezclaLosValoresEnElDocumento()
    {
        // Stored ig and fb users start the screen with those contacts on; the clicks below switch
        // them off.
        perfil("premium", true, "ig_user", "tienda.luna", "fb_user", "luna.fb");
        MainActivity main = TestSupport.startApp();
        View v = ajustes(main);
        v.findViewById(R.id.ajustes_contact_ig).performClick(); // both contacts switched off
        v.findViewById(R.id.ajustes_contact_fb).performClick();
        escribir(v, R.id.ajustes_nombre, "Ana María");
        escribir(v, R.id.ajustes_email, "ana@nuevo.mx");
        escribir(v, R.id.ajustes_telefono, "5512345678");
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) v.findViewById(R.id.ajustes_telefono)).getInputType()); // digits only: the phone is kept as a number
        ((CountryCodePicker) v.findViewById(R.id.ajustes_ccp)).setCountryForPhoneCode(52);
        v.findViewById(R.id.ajustes_contact_wp).performClick();
        v.findViewById(R.id.ajustes_actualizar).performClick();
        TestSupport.idle();
        assertEquals("Datos actualizados", TestSupport.snackbar(main));

        DocumentSnapshot doc = miembro();
        assertEquals("Ana María", doc.getString("nombre"));
        assertEquals("ana@nuevo.mx", doc.getString("correo"));
        // The phone number is saved as a Long, not as text.
        assertEquals(Long.valueOf(5512345678L), doc.getLong("telefono"));
        assertEquals(true, doc.getBoolean("wp"));
        assertEquals(true, doc.getBoolean("premium"));
        // Compared through toString, so the check passes whether cpp is stored as a number or a
        // string.
        assertEquals("52", doc.get("cpp").toString());

        TestSupport.show(main, R.id.nav_mis_catalogos); // back in the same session: the saved values
        View otra = ajustes(main);
        assertEquals(52, ((CountryCodePicker) otra.findViewById(R.id.ajustes_ccp)).getSelectedCountryCodeAsInt());
        assertEquals("Ana María", texto(otra, R.id.ajustes_nombre));
        assertEquals("5512345678", texto(otra, R.id.ajustes_telefono));
        assertEquals("Activado", texto(otra, R.id.ajustes_contact_wp_status));
        assertEquals("Desactivado", texto(otra, R.id.ajustes_contact_ig_status));
        // With the fb contact off, its user field is hidden.
        assertEquals(View.GONE, otra.findViewById(R.id.ajutes_facebook_user).getVisibility());
        escribir(otra, R.id.ajustes_nombre, "Ana");
        otra.findViewById(R.id.ajustes_actualizar).performClick();
        TestSupport.idle();
        assertEquals("Ana", miembro().getString("nombre"));
        // After this save, the switched-off contacts leave no ig_user or fb_user value in the
        // document.
        assertNull(miembro().get("ig_user"));
        assertNull(miembro().get("fb_user"));
    }

    @Test
    public void elBotonPremiumSigueDeshabilitadoSinBilling()
    {
        MainActivity main = TestSupport.startApp();
        View mejorar = ajustes(main).findViewById(R.id.ajustes_account_level_upgrade);
        // Billing is not ready in this environment, so the upgrade button is shown but cannot be
        // pressed.
        assertFalse(main.isBillingReady());
        assertEquals(View.VISIBLE, mejorar.getVisibility());
        assertFalse(mejorar.isEnabled());
    }

    @Test
    public void cerrarSesion()
    {
        MainActivity main = TestSupport.startApp();
        ajustes(main).findViewById(R.id.ajustes_logoff).performClick();
        TestSupport.idle();
        // Logging off leaves no Firebase user and finishes MainActivity.
        assertNull(FirebaseAuth.getInstance().getUid());
        assertTrue(main.isFinishing());
    }

    @Test
    public void compraEnMisCatalogosPermiteElCuartoCatalogo() throws Exception
    {
        // Three own catalogues are already stored, so adding a fourth first asks for premium.
        for (int i = 1; i <= 3; i++) db.agregarCatalogo("MIOAAAA" + i, "Tienda " + i, 1, 1, "Propia", 1);
        MainActivity main = TestSupport.startApp();
        View agregar = TestSupport.screen(main).getView().findViewById(R.id.MisCatalogos_Agregar_Catalogo);
        agregar.performClick();
        assertEquals(main.getString(R.string.account_level_need_premium_purchase), botonDelDialogo());

        // MainActivity is the purchase listener in this test.
        comprar(main);
        assertEquals(true, miembro().getBoolean("premium"));
        assertEquals("GPA.1234", miembro().getString("orderID"));
        // The premium flag is set in the Activity's CatalogosViewModel.
        assertTrue(ViewModelProviders.of(main).get(CatalogosViewModel.class).getPremium());
        // After the Firestore write, the screen on show replaces the prompt with the premium
        // welcome dialog.
        assertEquals(main.getString(R.string.dialogo_premium_accept), botonDelDialogo());

        agregar.performClick();
        // Now the new-catalogue dialog opens.
        assertTrue(TestSupport.lastDialog().findViewById(R.id.Dialogo_nombre) != null);
    }

    @Test
    public void compraEnListaProductosPermiteElProducto26() throws Exception
    {
        db.agregarCatalogo("MIOAAAA1", "Mi tienda", 1, 1, "Propia", 1);
        // Twenty-five products are stored in one catalogue, so adding the twenty-sixth first asks
        // for premium.
        for (int i = 1; i <= 25; i++) db.agregarProducto("MIOAAAA1", "Producto " + i, "", 1, 10.0, 0);
        MainActivity main = TestSupport.startApp();
        ((RecyclerView) TestSupport.screen(main).getView().findViewById(R.id.MisCatalogos_Contenedor)).getChildAt(0).performClick();
        // Clicking the first catalogue starts Lista_Productos, which is built here from that
        // started intent.
        Lista_Productos lista = Robolectric.buildActivity(Lista_Productos.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        View agregar = lista.findViewById(R.id.agregar_producto);
        agregar.performClick();
        assertEquals(main.getString(R.string.account_level_need_premium_purchase), botonDelDialogo());

        // Here Lista_Productos receives the purchase, not MainActivity.
        comprar(lista);
        assertEquals(true, miembro().getBoolean("premium"));
        assertEquals(main.getString(R.string.dialogo_premium_accept), botonDelDialogo());

        agregar.performClick();
        assertTrue(TestSupport.lastDialog().findViewById(R.id.Dialogo_nuevoproducto_nombre) != null);
    }

    @Test
    public void compraEstandoEnAyudaSeGuardaSinRomperse() throws Exception
    {
        MainActivity main = TestSupport.startApp();
        ajustes(main);
        // Ayuda is on show, so the purchase must still be stored even though no screen shows a
        // welcome.
        TestSupport.show(main, R.id.nav_ayuda);
        comprar(main);
        assertEquals(true, miembro().getBoolean("premium"));
    }
}
