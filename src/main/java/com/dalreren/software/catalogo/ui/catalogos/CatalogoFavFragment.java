/*
 * Shows the catalogs held by the activity-scoped CatalogosViewModel in a RecyclerView through
 * FavCatalogoAdapter, with an empty message when there are none. The adapter calls back into this
 * fragment. Turning a favorite off clears it in ExternalDBManager, and a tap opens Lista_Productos
 * with the catalog's details as extras. The row's menu offers open and a confirmed delete.
 * openPopUp stores the chosen catalog in popUpCatalogo, which the menu handler and the delete
 * dialog then read.
 */
package com.dalreren.software.catalogo.ui.catalogos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.dalreren.software.catalogo.Catalogo;
import com.dalreren.software.catalogo.CatalogosViewModel;
import com.dalreren.software.catalogo.ExternalDBManager;
import com.dalreren.software.catalogo.FavCatalogoAdapter;
import com.dalreren.software.catalogo.Lista_Productos;
import com.dalreren.software.catalogo.MainActivity;
import com.dalreren.software.catalogo.R;

public class CatalogoFavFragment extends Fragment implements PopupMenu.OnMenuItemClickListener,FavCatalogoAdapter.onCatalogoItemClicked {

    private CatalogosViewModel catalogosViewModel;
    private FirebaseAuth mAuth;
    private FirebaseFirestore eDB;
    private ExternalDBManager ePDB;

    boolean catalogosVacios;
    private LinearLayoutManager RecyclerManager;
    private RecyclerView Contenedor_Catalogos;
    private FavCatalogoAdapter RecyclerAdapter;
    private TextView vacio;

    private Catalogo popUpCatalogo;

    @Override
    public void onAttach(@NonNull Context context) {
        // Registers this fragment with the host as the current one; the host must be MainActivity
        // or the cast throws ClassCastException.
        super.onAttach(context);
        ((MainActivity)context).currentFragment(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Scoped to the activity, so the fragment reads the same catalog lists as other fragments
        // there, and they outlive this fragment's view.
        catalogosViewModel = ViewModelProviders.of(getActivity()).get(CatalogosViewModel.class);
        View root = inflater.inflate(R.layout.fragment_catalogos_fav, container, false);

        // Has to run first, because Cargar_Catalogos uses the RecyclerView and the empty message
        // found here.
        IniComponents(root);
        Cargar_Catalogos();

        return root;
    }

    private void IniComponents(View root) {
        mAuth=FirebaseAuth.getInstance();
        eDB = FirebaseFirestore.getInstance();
        ePDB = new ExternalDBManager(getContext());

        vacio=root.findViewById(R.id.mensaje_vacio);
        catalogosVacios=true;

        RecyclerManager=new LinearLayoutManager(getContext());
        Contenedor_Catalogos=root.findViewById(R.id.CatalogosFav_Contenedor);
        Contenedor_Catalogos.setLayoutManager(RecyclerManager);
    }

    /**
     * Prefers the main list and falls back to the temporary one. When both are null no adapter is
     * set and the empty message keeps its layout visibility.
     */
    private void Cargar_Catalogos(){
        if(catalogosViewModel.getCatalogos_lista()==null){
            if(catalogosViewModel.getCatalogos_lista_temp()==null)
                return;

            RecyclerAdapter = new FavCatalogoAdapter(catalogosViewModel.getCatalogos_lista_temp(),getContext(),this);
            // The empty message is hidden only when the list has rows.
            if(RecyclerAdapter.getItemCount()>0)
                removeVacio();
            Contenedor_Catalogos.setAdapter(RecyclerAdapter);
        }
        else{
            RecyclerAdapter = new FavCatalogoAdapter(catalogosViewModel.getCatalogos_lista(),getContext(),this);
            if(RecyclerAdapter.getItemCount()>0)
                removeVacio();
            Contenedor_Catalogos.setAdapter(RecyclerAdapter);
        }
    }

    private void removeVacio(){
        vacio.setVisibility(View.GONE);
    }

    private void showVacio(){
        vacio.setVisibility(View.VISIBLE);
    }

    @Override
    public void changeFavorite(View v,Catalogo c) {
        // Only a catalog whose flag is now off is handled: its favorite mark is cleared in the
        // external store by unique ID, and the empty message shows once the adapter has no rows
        // left.
        if(!c.isFav()){
            ePDB.setFavoritoOFF(c.getUniqueID());

            if (RecyclerAdapter.getItemCount()==0){
                showVacio();
            }
        }
    }

    @Override
    public void onCatalogoClicked(View v,Catalogo P) {
        // Clears the menu's stored catalog. The menu path passes popUpCatalogo in as P before this
        // line runs, so it still opens the right catalog.
        popUpCatalogo =null;
        Intent lista_pro = new Intent(getContext(), Lista_Productos.class);
        lista_pro.putExtra("uniqueID", P.getUniqueID());
        lista_pro.putExtra("Nombre", P.getNombre());
        lista_pro.putExtra("Categoria", P.getCategoria());
        lista_pro.putExtra("Moneda", P.getMoneda());
        lista_pro.putExtra("Descripcion", P.getDescripcion());
        lista_pro.putExtra("DisplayName", P.getAutor());
        lista_pro.putExtra("exCatalogo",true);
        startActivity(lista_pro);
    }

    public void showWelcomePremium(){
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a root, since the dialog supplies the parent view.
        View v = inflater.inflate(R.layout.dialogo_compra_plus, null);

        AlertDialog.Builder builder = new  AlertDialog.Builder(getContext())
                .setView(v).setCancelable(true)
                .setPositiveButton(getContext().getString(R.string.dialogo_premium_accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void openPopUp(View v, Catalogo P) {
        // PopupMenu's item callback receives only the MenuItem, so the catalog is kept here for
        // onMenuItemClick.
        popUpCatalogo =P;
        PopupMenu menu= new PopupMenu(getContext(),v);
        menu.setOnMenuItemClickListener(this);
        menu.inflate(R.menu.catalogo_menu);
        menu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_catalogo_abrir:
                onCatalogoClicked(null,popUpCatalogo);
                break;
            case R.id.menu_catalogo_eliminar:
                // Deletes only after confirmation. It removes the catalog from the external store,
                // then from the adapter, then clears the stored reference, and shows the empty
                // message if that was the last row.
                new AlertDialog.Builder(getContext()).setPositiveButton(getContext().getString(R.string.menu_confirmar), new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                ePDB.eliminarCatalogoExterno(popUpCatalogo.getUniqueID());
                                                                                RecyclerAdapter.removeCatalogo(popUpCatalogo);
                                                                                popUpCatalogo =null;

                                                                                if(RecyclerAdapter.getItemCount()==0){
                                                                                    showVacio();
                                                                                }
                                                                            }
                                                                        }
                        ).setNegativeButton(getContext().getString(R.string.menu_cancelar), null)
                        .setTitle(getContext().getString(R.string.menu_confirmar_eliminacion))
                        .setMessage(getContext().getString(R.string.catalogo_tercero_eliminar)).create().show();
                break;
        }

        return false;
    }
}
