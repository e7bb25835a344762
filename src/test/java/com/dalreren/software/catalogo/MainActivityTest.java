/*
 * Starts the app and checks that it opens on Mis catálogos, then shows each navigation item in
 * turn and checks the fragment class it yields and that the fragment has a view.
 */
package com.dalreren.software.catalogo;

import androidx.fragment.app.Fragment;

import com.dalreren.software.catalogo.ui.catalogos.CatalogoFavFragment;
import com.dalreren.software.catalogo.ui.catalogos.ProductosFavFragment;
import com.dalreren.software.catalogo.ui.mis_catalogos.MisCatalogosFragment;
import com.dalreren.software.catalogo.ui.tools.ToolsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startsOnMisCatalogosAndReachesEveryScreen()
    {
        MainActivity activity = TestSupport.startApp();
        assertEquals("Mis catálogos", activity.getTitle().toString());
        assertTrue(TestSupport.screen(activity) instanceof MisCatalogosFragment);

        // items and screens are parallel arrays; the last item returns to Mis catálogos, so the
        // title check after the loop sees that title again.
        int[] items = {R.id.nav_catalogos_fav, R.id.nav_productos_fav, R.id.nav_tools, R.id.nav_ayuda, R.id.nav_mis_catalogos};
        Class<?>[] screens = {CatalogoFavFragment.class, ProductosFavFragment.class, ToolsFragment.class, Ayuda.class, MisCatalogosFragment.class};
        for (int i = 0; i < items.length; i++)
        {
            Fragment screen = TestSupport.show(activity, items[i]);
            assertTrue(screens[i].isInstance(screen));
            assertNotNull(screen.getView());
        }
        assertEquals("Mis catálogos", activity.getTitle().toString());
    }
}
