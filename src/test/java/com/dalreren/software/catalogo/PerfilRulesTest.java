/*
 * Checks the validation that the profile's Actualizar button applies before it writes the member
 * document. The @Before method saves a profile through AjustesTest.perfil, starts the app and
 * opens the settings view. Each test edits fields, presses Actualizar and then reads the stored
 * document back through miembro().
 */
package com.dalreren.software.catalogo;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dalreren.software.catalogo.AjustesTest.ajustes;
import static com.dalreren.software.catalogo.AjustesTest.escribir;
import static com.dalreren.software.catalogo.AjustesTest.miembro;
import static com.dalreren.software.catalogo.AjustesTest.perfil;
import static com.dalreren.software.catalogo.AjustesTest.texto;
import static org.junit.Assert.*;

/** The validation Actualizar applies before it writes the member document. */
@RunWith(RobolectricTestRunner.class)
public class PerfilRulesTest
{
    private MainActivity main;
    private View v;

    @Before
    public void perfilGuardado()
    {
        // Pairs of key and value; wp starts true so the second test can see it switched off.
        perfil("nombre", "Ana", "correo", "ana@tienda.mx", "telefono", 5512345678L, "wp", true);
        main = TestSupport.startApp();
        v = ajustes(main);
    }

    @Test
    public void nombreEnBlancoYCorreoMaloDanUnAvisoConAmbosYNoEscriben()
    {
        escribir(v, R.id.ajustes_nombre, "   ");
        escribir(v, R.id.ajustes_email, "ana@");
        v.findViewById(R.id.ajustes_actualizar).performClick();
        TestSupport.idle();
        // Both errors come in one snackbar, name first, joined by a newline.
        assertEquals("El nombre no es válido.\nEl correo no es válido.", TestSupport.snackbar(main));
        // Neither field was written, so the stored values are the seeded ones.
        assertEquals("Ana", miembro().getString("nombre"));
        assertEquals("ana@tienda.mx", miembro().getString("correo"));
    }

    @Test
    public void telefonoInvalidoNoSeGuardaYApagaWhatsapp()
    {
        escribir(v, R.id.ajustes_telefono, "55-ab");
        // Typing a malformed number already switches the chat status to Desactivado, before
        // Actualizar is pressed.
        assertEquals("Desactivado", texto(v, R.id.ajustes_contact_wp_status));
        v.findViewById(R.id.ajustes_actualizar).performClick();
        TestSupport.idle();
        // The bad number is not kept and the field is removed. wp is saved as false, while the
        // valid name is still written, so one bad field does not block the whole update.
        assertNull(miembro().get("telefono"));
        assertEquals(false, miembro().getBoolean("wp"));
        assertEquals("Ana", miembro().getString("nombre"));
    }
}
