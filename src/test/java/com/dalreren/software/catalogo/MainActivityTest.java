package com.dalreren.software.catalogo;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.dalreren.software.catalogo.ui.catalogos.CatalogoFavFragment;
import com.dalreren.software.catalogo.ui.catalogos.ProductosFavFragment;
import com.dalreren.software.catalogo.ui.mis_catalogos.MisCatalogosFragment;
import com.dalreren.software.catalogo.ui.tools.ToolsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startsOnMisCatalogosAndReachesEveryScreen()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mis catálogos", activity.getTitle().toString());
        assertTrue(current(activity) instanceof MisCatalogosFragment);

        int[] items = {R.id.nav_catalogos_fav, R.id.nav_productos_fav, R.id.nav_tools, R.id.nav_ayuda, R.id.nav_mis_catalogos};
        Class<?>[] screens = {CatalogoFavFragment.class, ProductosFavFragment.class, ToolsFragment.class, Ayuda.class, MisCatalogosFragment.class};
        BottomNavigationView navegacion = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < items.length; i++)
        {
            navegacion.setSelectedItemId(items[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screens[i].isInstance(current(activity)));
            assertNotNull(current(activity).getView());
        }
        assertEquals("Mis catálogos", activity.getTitle().toString());
    }

    private static Fragment current(MainActivity activity)
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }
}
