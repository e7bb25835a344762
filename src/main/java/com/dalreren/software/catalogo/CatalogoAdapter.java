/*
 * RecyclerView adapter that shows Catalogo rows and reports row, favourite and edit clicks through
 * the onCatalogoItemClicked callback passed to its constructor. It keeps a single list and changes
 * it in place. setCatalogos replaces the contents and dispatches a DiffUtil result, while the add
 * and remove methods edit the list and send a matching single-item notification. Each CatalogoFila
 * holder binds a Catalogo in setCatalogo and, on click, looks the item up again by adapter
 * position.
 */
package com.dalreren.software.catalogo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class CatalogoAdapter extends RecyclerView.Adapter<CatalogoAdapter.CatalogoFila>
{
    // ------------------------------------------------  Variables start --------------------------------------------------
    private ArrayList<Catalogo> Catalogos;
    private Context Context;
    private onCatalogoItemClicked callback;
    private ArrayAdapter<CharSequence> disponibilidad;

    // --------------------------------------------------  Variables end --------------------------------------------------

    public CatalogoAdapter(ArrayList<Catalogo> Catalogos, Context context, onCatalogoItemClicked callback)
    {
        this.Catalogos = Catalogos;
        this.Context = context;
        // String entries from R.array.existencias, read by position through getDisponibilidad.
        this.disponibilidad = ArrayAdapter.createFromResource(context, R.array.existencias, R.layout.support_simple_spinner_dropdown_item);
        this.callback = callback;
    }

    public String getDisponibilidad(int position)
    {
        // position must be within the array's entries, or getItem throws.
        return this.disponibilidad.getItem(position).toString();
    }

    public String roundTwoDecimals(double num)
    {
        // BigDecimal.valueOf reads the double as it prints, so 2.675 rounds to 2.68.
        BigDecimal bigDecimal = BigDecimal.valueOf(num);
        // Rounding works on the decimal form. For example, 1.005 gives 1.01, and 3.14159 gives
        // 3.14.
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
        // doubleValue drops trailing zeros, so 2.5 comes back as "2.5" and not "2.50".
        return "" + bigDecimal.doubleValue();
    }

    public void setCatalogos(final ArrayList<Catalogo> Catalogos)
    {
        // The diff must be computed before the current list is cleared below, because the
        // callbacks read both the old and the new list.
        DiffUtil.DiffResult results = DiffUtil.calculateDiff(new DiffUtil.Callback()
        {
            @Override
            public int getOldListSize()
            {
                return CatalogoAdapter.this.Catalogos.size();
            }

            @Override
            public int getNewListSize()
            {
                return Catalogos.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
            {
                // Items are the same catalogue when their uniqueID strings are equal.
                return CatalogoAdapter.this.Catalogos.get(oldItemPosition).getUniqueID().equals(Catalogos.get(newItemPosition).getUniqueID());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
            {
                boolean mismoContenido = true;
                if (CatalogoAdapter.this.Catalogos.get(oldItemPosition).getCategoria() != Catalogos.get(newItemPosition).getCategoria())
                    mismoContenido = false;

                if(!CatalogoAdapter.this.Catalogos.get(oldItemPosition).getNombre().equals(Catalogos.get(newItemPosition).getNombre()))
                    mismoContenido = false;

                // An author change counts only when the old author is "..." and the new one is
                // not. For example, "..." changing to any other name rebinds the row, but a name
                // changing to "..." or to another name does not.
                if(!CatalogoAdapter.this.Catalogos.get(oldItemPosition).getAutor().equals(Catalogos.get(newItemPosition).getAutor()))
                {
                    if(CatalogoAdapter.this.Catalogos.get(oldItemPosition).getAutor().equals("..."))
                        if(!Catalogos.get(newItemPosition).getAutor().equals("..."))
                            mismoContenido = false;
                }


                if(!CatalogoAdapter.this.Catalogos.get(oldItemPosition).getDescripcion().equals(Catalogos.get(newItemPosition).getDescripcion()))
                    mismoContenido = false;

                return mismoContenido;
            }

            @Nullable
            @Override
            public Object getChangePayload(int oldItemPosition, int newItemPosition)
            {
                // The default callback gives no payload, so a changed row is rebound in full
                // through onBindViewHolder.
                return super.getChangePayload(oldItemPosition, newItemPosition);
            }
        });

        // chequar si los catalogos son distintos y actualizarlos
        this.Catalogos.clear();
        // The stored list object is kept and refilled, so the caller's list is only copied and not
        // held.
        this.Catalogos.addAll(Catalogos);
        results.dispatchUpdatesTo(this);
    }

    public void addCatalogoOnTop(Catalogo catalogo)
    {
        this.Catalogos.add(0,catalogo);
        // Inserting at 0 shifts all other rows down by one, and RecyclerView is told about that
        // one insertion.
        notifyItemInserted(0);
    }

    public boolean existUniqueID(String uniqueID)
    {
        for (Catalogo c : Catalogos)
        {
            // matches treats uniqueID as a regular expression that must cover the whole id. For
            // example, "A.1" also matches "AB1".
            if (c.getUniqueID().matches(uniqueID))
                return true;
        }
        return false;
    }

    public void addCatalogoAtEnd(Catalogo catalogo)
    {
        this.Catalogos.add(catalogo);
        // After add, the new item sits at size - 1; for a list that held 4 items, that is position
        // 4.
        notifyItemInserted(this.Catalogos.size() - 1);
    }

    public ArrayList<Catalogo> getCatalogos()
    {
        // Returns the adapter's live list; changes made through it reach the screen without any
        // notification.
        return Catalogos;
    }

    public Catalogo getCatalogoAt(int position)
    {
        return Catalogos.get(position);
    }

    public int getPositionOf(Catalogo catalogo)
    {
        // indexOf uses equals, which Catalogo doesn't override, so this finds the same object and
        // not an equal copy.
        return Catalogos.indexOf(catalogo);
    }

    public void removeCatalogo(Catalogo catalogo)
    {
        // The position is taken before removal, because afterwards the item is gone and indexOf
        // would give -1.
        int at = getPositionOf(catalogo);
        Catalogos.remove(catalogo);
        notifyItemRemoved(at);
    }


    // --------------------------------------------------  fila start --------------------------------------------------
    @NonNull
    @Override
    public CatalogoFila onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new CatalogoFila(LayoutInflater.from(Context).inflate(R.layout.catalogo_micatalogo, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CatalogoFila holder, final int position)
    {
        holder.setCatalogo(Catalogos.get(position));
    }


    @Override
    public int getItemCount()
    {
        return this.Catalogos.size();
    }

    /**
     * Holds the views of one row; setCatalogo fills them and onClick maps taps back to the list
     * item.
     */
    class CatalogoFila extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        RelativeLayout contenedor;
        ImageViewFront frontDesign;

        TextView nombre, info, categoria;
        ImageButton fav, editar;

        public CatalogoFila(View itemView)
        {
            super(itemView);

            // The whole row is clickable, along with the fav and edit buttons below.
            itemView.setOnClickListener(this);

            contenedor = itemView.findViewById(R.id.catalogo_micatalogo_contenedor);
            frontDesign = itemView.findViewById(R.id.catalogo_micatalogo_design);
            nombre = itemView.findViewById(R.id.catalogo_micatalogo_nombre);
            info = itemView.findViewById(R.id.catalogo_micatalogo_info);
            categoria = itemView.findViewById(R.id.catalogo_micatalogo_categoria);
            fav = itemView.findViewById(R.id.catalogo_micatalogo_fav);
            fav.setOnClickListener(this);
            editar = itemView.findViewById(R.id.catalogo_micatalogo_editar);
            editar.setOnClickListener(this);
        }

        public void setCatalogo(Catalogo catalogo)
        {
            nombre.setText(catalogo.getNombre());
            // The info line reads as "<code label>: <uniqueID> | <autor>".
            info.setText(Context.getString(R.string.catalogo_info_codigo) + ": " + catalogo.getUniqueID() + " | " + catalogo.getAutor());
            categoria.setText(Categorias.getCategoriaName(Context, catalogo.getCategoria()));
            // mutate() on the next line keeps the tint from reaching other drawables that share
            // this background's state.
            contenedor.setBackground(Categorias.getDrawableCategoria(Context, catalogo.getCategoria()));
            if (catalogo.getColor() != -1)
                contenedor.getBackground().mutate().setTint(catalogo.getColor());

            // Each branch sets an image, so a recycled row never keeps the picture of the item it
            // showed before.
            if(!"-1".equals(catalogo.getFront_pict_name()))
            {
                if(catalogo.tempFrontPic != null)
                    frontDesign.setImageURI(catalogo.tempFrontPic);
                else
                {
                    // The file path is <external
                    // storage>/Android/data/<package>/Files/Catalogos/<uniqueID>/DownPics/<front_pict_name>.
                    // If the file can't be decoded, d is null and the image is cleared.
                    Bitmap d = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Android/data/" + Context.getPackageName() + "/Files/Catalogos/" + catalogo.getUniqueID() + "/DownPics/" + catalogo.getFront_pict_name());
                    frontDesign.setImageBitmap(d);
                }
            }
            else
                frontDesign.setImageDrawable(Categorias.getDrawableIcon(Context, catalogo.getCategoria()));

            // Visibility is set on both branches because a recycled holder may come from a row
            // with the other state.
            if(catalogo.isMyCatalogo())
                fav.setVisibility(View.GONE);
            else
            {
                fav.setVisibility(View.VISIBLE);
                if(catalogo.isFav())
                    fav.setImageDrawable(Context.getResources().getDrawable(R.drawable.catalogo_boton_favorito_on));
                else
                    fav.setImageDrawable(Context.getResources().getDrawable(R.drawable.catalogo_boton_favorito_off));
            }
        }

        // Listener del Catalogo
        @Override
        public void onClick(View view)
        {
            // Clicks on the whole row arrive with the item view's id, so they reach the first case
            // only when that id is the container's. A row being removed or laid out again has no
            // position, and its click is dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            switch (view.getId())
            {
                case R.id.catalogo_micatalogo_contenedor:
                    callback.onCatalogoClicked(view, Catalogos.get(getAdapterPosition()));
                    break;
                case R.id.catalogo_micatalogo_fav:
                    // The model flag and the icon change here first; the callback then gets the
                    // catalogue with its new value.
                    Catalogo c = Catalogos.get(getAdapterPosition());
                    if(c.isFav())
                    {
                        c.setFav(false);
                        fav.setImageDrawable(Context.getResources().getDrawable(R.drawable.catalogo_boton_favorito_off));
                        callback.changeFavorite(view, Catalogos.get(getAdapterPosition()));
                    }
                    else
                    {
                        c.setFav(true);
                        fav.setImageDrawable(Context.getResources().getDrawable(R.drawable.catalogo_boton_favorito_on));
                        callback.changeFavorite(view, Catalogos.get(getAdapterPosition()));
                    }
                    break;
                case R.id.catalogo_micatalogo_editar:
                    // The edit button passes its own view to the callback, for example so a pop-up
                    // can anchor to it.
                    callback.openPopUp(view, Catalogos.get(getAdapterPosition()));
                    break;
            }
        }
    }

    /**
     * Implemented by the screen that owns the list; each method receives the clicked view and the
     * catalogue at that row.
     */
    public interface onCatalogoItemClicked
    {
        void onCatalogoClicked(View v, Catalogo catalogo);
        void changeFavorite(View v, Catalogo catalogo);

        void openPopUp(View v, Catalogo catalogo);
    }
    // ------------------------------------------------- fila end -------------------------------------------------
}
