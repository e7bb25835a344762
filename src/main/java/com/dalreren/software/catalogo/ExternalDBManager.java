/*
 * Reads and changes external catalogues through its own DBManager, which opens the same database
 * file as every other DBManager because the file name is a constant. getCatalogosExternos turns
 * each row into a Catalogo, oldest first, and closes the cursor before returning the list.
 * Deletion reuses DBManager's cascade, so pictures, style and folder go too.
 */
package com.dalreren.software.catalogo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * The catalogues of other members kept on this device (Catalogo_Propio = 0), in the same
 * database as DBManager.
 */
public class ExternalDBManager
{
    private final DBManager DB;

    public ExternalDBManager(Context context)
    {
        this.DB = new DBManager(context);
    }

    public ArrayList<Catalogo> getCatalogosExternos()
    {
        ArrayList<Catalogo> catalogos = new ArrayList<>();
        Cursor cursor = DB.getReadableDatabase().query("Catalogos", null, "Catalogo_Propio = 0", null, null, null, "Catalogo_ID");
        while (cursor.moveToNext())
        {
            // Passes false in the sixth position for every row and turns the 0/1
            // Catalogo_Is_Favorite column into a boolean, where only 1 counts as true.
            Catalogo catalogo = new Catalogo(cursor.getString(cursor.getColumnIndex("Catalogo_Name")),
                    cursor.getString(cursor.getColumnIndex("Catalogo_Owner")),
                    cursor.getString(cursor.getColumnIndex("Catalogo_Code")),
                    cursor.getInt(cursor.getColumnIndex("Catalogo_Category")),
                    cursor.getInt(cursor.getColumnIndex("Catalogo_Currency")),
                    false, cursor.getInt(cursor.getColumnIndex("Catalogo_Is_Favorite")) == 1);
            catalogo.setDescripcion(cursor.getString(cursor.getColumnIndex("Catalogo_Description")));
            catalogos.add(catalogo);
        }
        cursor.close();
        return catalogos;
    }

    public void setFavoritoOFF(String uniqueID)
    {
        ContentValues values = new ContentValues();
        values.put("Catalogo_Is_Favorite", 0);
        // Only clears the flag by code; nothing in this class sets it back to 1.
        DB.getWritableDatabase().update("Catalogos", values, "Catalogo_Code = ?", new String[]{uniqueID});
    }

    public void eliminarCatalogoExterno(String uniqueID)
    {
        DB.superEliminacionCatalogo(uniqueID);
    }
}
