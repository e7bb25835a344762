/*
 * Holds catalogue screen state that outlives configuration changes: four catalogue lists and a
 * settings lookup task, each in a MutableLiveData, plus plain fields for the user's contact
 * details and flags. Lists and settings are read and written through getters and setters that
 * unwrap or replace the LiveData value. Only the settings LiveData itself is handed out, so it is
 * the one value callers can observe for changes.
 */
package com.dalreren.software.catalogo;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;

public class CatalogosViewModel extends ViewModel
{
    /**
     * Each list getter returns whatever was last set, so it is null until its setter runs;
     * setValue, used by every LiveData setter here, must be called on the main thread.
     */
    private MutableLiveData<ArrayList<Catalogo>> MisCatalogos_lista = new MutableLiveData<>();
    /**
     * The temp lists are stored apart from their main lists; nothing here copies one into the
     * other or keeps them in step.
     */
    private MutableLiveData<ArrayList<Catalogo>> MisCatalogos_lista_temp = new MutableLiveData<>();
    private MutableLiveData<ArrayList<Catalogo>> Catalogos_lista = new MutableLiveData<>();
    private MutableLiveData<ArrayList<Catalogo>> Catalogos_lista_temp = new MutableLiveData<>();
    /**
     * Holds the Firestore task itself rather than its result, so a caller receives the task and
     * must check or wait for its completion before reading the snapshot.
     */
    private MutableLiveData<Task<DocumentSnapshot>> Ajustes = new MutableLiveData<>();

    private String nombre, email, fb_user, Ig_user;
    /**
     * The boxed Long and Boolean fields stay null until set, so unboxing them before a setter runs
     * throws NullPointerException; premium alone starts at false.
     */
    private Long telefono;
    private Boolean whatsapp, facebook, instagram;
    private Boolean premium = false;
    /**
     * Starts at -1 and keeps it until setCpp stores another value.
     */
    private int cpp = -1;

    public ArrayList<Catalogo> getMisCatalogos_lista()
    {
        return this.MisCatalogos_lista.getValue();
    }

    public void setMisCatalogos_lista(ArrayList<Catalogo> catalogos)
    {
        this.MisCatalogos_lista.setValue(catalogos);
    }

    public ArrayList<Catalogo> getMisCatalogos_lista_temp()
    {
        return this.MisCatalogos_lista_temp.getValue();
    }

    public void setMisCatalogos_lista_temp(ArrayList<Catalogo> catalogos)
    {
        this.MisCatalogos_lista_temp.setValue(catalogos);
    }

    public ArrayList<Catalogo> getCatalogos_lista()
    {
        return this.Catalogos_lista.getValue();
    }

    public void setCatalogos_lista(ArrayList<Catalogo> catalogos)
    {
        this.Catalogos_lista.setValue(catalogos);
    }

    public ArrayList<Catalogo> getCatalogos_lista_temp()
    {
        return this.Catalogos_lista_temp.getValue();
    }

    public void setCatalogos_lista_temp(ArrayList<Catalogo> catalogos)
    {
        this.Catalogos_lista_temp.setValue(catalogos);
    }

    public Task<DocumentSnapshot> getAjustesDocumentSnapshot()
    {
        return this.Ajustes.getValue();
    }

    /**
     * Returns the LiveData object, not its value, so a caller can observe each new settings task
     * set through setAjustesDocumentSnapshot.
     */
    public MutableLiveData<Task<DocumentSnapshot>> getAjustes()
    {
        return this.Ajustes;
    }

    public void setAjustesDocumentSnapshot(Task<DocumentSnapshot> ajustes)
    {
        this.Ajustes.setValue(ajustes);
    }

    public String getNombre()
    {
        return this.nombre;
    }

    public String getEmail()
    {
        return this.email;
    }

    public Long getTelefono()
    {
        return this.telefono;
    }

    public Boolean getWp()
    {
        return this.whatsapp;
    }

    public Boolean getFb()
    {
        return this.facebook;
    }

    public Boolean getIg()
    {
        return this.instagram;
    }

    public Boolean getPremium()
    {
        return this.premium;
    }

    public int getCpp()
    {
        return this.cpp;
    }

    public void setCpp(int cpp)
    {
        this.cpp = cpp;
    }

    public void setNombre(String nombre)
    {
        this.nombre = nombre;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setTelefono(Long telefono)
    {
        this.telefono = telefono;
    }

    public void setWp(Boolean wp)
    {
        this.whatsapp = wp;
    }

    public void setFb(Boolean fb)
    {
        this.facebook = fb;
    }

    public void setIg(Boolean ig)
    {
        this.instagram = ig;
    }

    public String getFb_user()
    {
        return this.fb_user;
    }

    public String getIg_user()
    {
        return this.Ig_user;
    }

    public void setFb_user(String fb_user)
    {
        this.fb_user = fb_user;
    }

    public void setIg_user(String ig_user)
    {
        this.Ig_user = ig_user;
    }

    public void setPremium(Boolean premium)
    {
        this.premium = premium;
    }
}
