package com.dalreren.software.catalogo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: starting the app, letting the main thread run, waiting for background
 * work (Compressor, Firestore tasks), and answering the app's dialogs.
 */
public final class TestSupport
{
    private TestSupport() {}

    public static MainActivity startApp()
    {
        clearFileProviderRoots();
        clearSnackbarQueue();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * A new app process has no FileProvider roots cached yet; the sandbox keeps them from an
     * earlier test, whose external storage dir is gone.
     */
    public static void clearFileProviderRoots()
    {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * A new app process has no Snackbar showing. The sandbox keeps the manager of an earlier test,
     * whose last Snackbar never timed out, so a new one waits behind it, held only weakly, and is
     * lost if the garbage collector runs first.
     */
    public static void clearSnackbarQueue()
    {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(), "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    /** The screen MainActivity shows now. */
    public static Fragment screen(MainActivity activity)
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** Picks a screen in MainActivity's navigation (R.id.nav_*) and returns it. */
    public static Fragment show(MainActivity activity, int item)
    {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(item);
        idle();
        return screen(activity);
    }

    /** Starts the app and opens the newest catalogue of Mis catálogos. */
    public static Lista_Productos openCatalogo()
    {
        return openCatalogo(R.id.nav_mis_catalogos, R.id.MisCatalogos_Contenedor);
    }

    /** Starts the app, taps the first row of the list listId on the screen navItem and starts the Lista_Productos it opens. */
    public static Lista_Productos openCatalogo(int navItem, int listId)
    {
        MainActivity main = startApp();
        RecyclerView list = show(main, navItem).getView().findViewById(listId);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        Lista_Productos lista = Robolectric.buildActivity(Lista_Productos.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return lista;
    }

    /** A catalogue's picture folder, as the app keeps it, and a file in it. */
    public static File downPics(String code, String name)
    {
        return new File(Environment.getExternalStorageDirectory() + "/Android/data/com.dalreren.software.catalogo/Files/Catalogos/" + code + "/DownPics", name);
    }

    /** Writes a PNG picture of that size and colour, making its folder. */
    public static File picture(File file, int width, int height, int color)
    {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
        return file;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds (background tasks post their results there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static Dialog lastDialog()
    {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the last dialog shown. */
    public static void press(int which)
    {
        Dialog dialog = lastDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    public static void confirm()
    {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The signed-in member's document Miembros/<uid> in the Firestore stand-in. */
    public static DocumentReference miembro()
    {
        return FirebaseFirestore.getInstance().collection("Miembros").document(FirebaseAuth.getInstance().getUid());
    }

    /** The text of the snackbar the activity shows, or null when there is none. */
    public static String snackbar(Activity activity)
    {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
