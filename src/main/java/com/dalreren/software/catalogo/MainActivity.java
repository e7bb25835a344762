/*
 * Sets up the bottom navigation, which swaps one fragment into the host container per tab, and
 * opens a Play Billing connection that looks up the premium product. The field actual tracks the
 * screen on show and is set by mostrar and by fragments through currentFragment, so
 * onPurchasesUpdated can tell that screen to show its premium welcome. A completed purchase sets
 * premium in the Activity's CatalogosViewModel, is merged into the member's Firestore document,
 * and is acknowledged only after that write succeeds. ToolsFragment reaches billing and sign-out
 * through the ToolsListener methods.
 */
package com.dalreren.software.catalogo;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalreren.software.catalogo.ui.catalogos.CatalogoFavFragment;
import com.dalreren.software.catalogo.ui.catalogos.ProductosFavFragment;
import com.dalreren.software.catalogo.ui.mis_catalogos.MisCatalogosFragment;
import com.dalreren.software.catalogo.ui.tools.ToolsFragment;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the five screens (Mis catálogos, catálogos favoritos, productos favoritos, ajustes, ayuda)
 * and the premium purchase.
 */
public class MainActivity extends AppCompatActivity implements ToolsFragment.ToolsListener, PurchasesUpdatedListener
{
    /**
     * Null until the first mostrar; instanceof is false on null, so a purchase arriving then shows
     * no welcome.
     */
    private Fragment actual;
    private CatalogosViewModel catalogosViewModel;
    private BillingClient billingClient;
    /**
     * Stays null until the product details query returns a match; isBillingReady depends on it.
     */
    private SkuDetails premiumSku;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // The ViewModel is scoped to this Activity, so fragments that ask for it with this
        // Activity get the same instance and its premium flag.
        catalogosViewModel = ViewModelProviders.of(this).get(CatalogosViewModel.class);
        // Los catalogos externos guardados en el dispositivo; la pantalla de favoritos muestra los marcados.
        catalogosViewModel.setCatalogos_lista(new ExternalDBManager(this).getCatalogosExternos());

        BottomNavigationView navegacion = findViewById(R.id.nav_view);
        navegacion.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {
                mostrar(item);
                return true;
            }
        });
        // Runs only on a fresh start; after recreation the FragmentManager restores the previous
        // screen itself.
        if (savedInstanceState == null) mostrar(navegacion.getMenu().findItem(R.id.nav_mis_catalogos));

        setupBilling();
    }

    private void mostrar(MenuItem item)
    {
        Fragment pantalla;
        switch (item.getItemId())
        {
            case R.id.nav_catalogos_fav: pantalla = new CatalogoFavFragment(); break;
            case R.id.nav_productos_fav: pantalla = new ProductosFavFragment(); break;
            case R.id.nav_tools: pantalla = new ToolsFragment(); break;
            case R.id.nav_ayuda: pantalla = new Ayuda(); break;
            default: pantalla = new MisCatalogosFragment();
        }
        setTitle(item.getTitle());
        // Ayuda no avisa al adjuntarse: sin esto quedaria como actual la pantalla anterior, ya separada.
        actual = pantalla;
        // replace removes the previous screen, so only one screen sits in nav_host_fragment at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, pantalla).commit();
    }

    /**
     * Lets a screen register itself as actual; whichever of this and mostrar runs last wins.
     */
    public void currentFragment(Fragment fragment)
    {
        this.actual = fragment;
    }

    public void setupBilling()
    {
        // This Activity is set as the listener, so every purchase result reaches
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {
                // On failure the error is only logged; premiumSku stays null, so isBillingReady
                // keeps returning false.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    Log.e("Billing", "No disponible: " + billingResult.getDebugMessage());
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList("catalogo_premium_subscription"))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult result, @Nullable List<SkuDetails> skuDetailsList)
                    {
                        // The entry is picked by its id rather than taken first; on an error or an
                        // empty list, premiumSku keeps its old value.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                            for (SkuDetails d : skuDetailsList)
                                if (d.getSku().equals("catalogo_premium_subscription")) premiumSku = d;
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // No reconnection is tried; after a disconnect isReady is false, and so is
                // isBillingReady.
                Log.e("Billing", "Me desconecte.");
            }
        });
    }

    @Override
    public boolean isBillingReady()
    {
        // Both are needed: launchBillingFlow uses the connected client and the SkuDetails of the
        // product.
        return billingClient.isReady() && premiumSku != null;
    }

    @Override
    public void launchPurchase()
    {
        // Precondition: isBillingReady is true, since premiumSku is null until the details arrive.
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(premiumSku).build());
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        // Failed or cancelled flows, and a null list, return without any change.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) return;
        for (final Purchase purchase : purchases)
        {
            // Pending purchases and any other state except PURCHASED are skipped.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            Map<String, Object> subs = new HashMap<>();
            subs.put("premium", true);
            subs.put("orderID", purchase.getOrderId());
            // The local flag is set at once, before the Firestore write completes.
            catalogosViewModel.setPremium(true);
            // SetOptions.merge adds premium and orderID and keeps the other fields of the member
            // document.
            FirebaseFirestore.getInstance().collection("Miembros").document(FirebaseAuth.getInstance().getUid()).set(subs, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid)
                {
                    // Runs after the write succeeds, once per purchased item; a screen that is not
                    // one of these four gets no welcome.
                    if (actual instanceof MisCatalogosFragment) ((MisCatalogosFragment) actual).showWelcomePremium();
                    else if (actual instanceof CatalogoFavFragment) ((CatalogoFavFragment) actual).showWelcomePremium();
                    else if (actual instanceof ProductosFavFragment) ((ProductosFavFragment) actual).showWelcomePremium();
                    else if (actual instanceof ToolsFragment) ((ToolsFragment) actual).showWelcomePremium();
                    // Acknowledges only after the premium flag is stored, and only when the
                    // purchase is not yet acknowledged.
                    if (!purchase.isAcknowledged())
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult result)
                            {
                                Log.e("Billing", "Acknowledge: " + result.getDebugMessage());
                            }
                        });
                }
            });
        }
    }

    @Override
    public void cerrarSesion()
    {
        // Only finishes this Activity.
        finish();
    }
}
