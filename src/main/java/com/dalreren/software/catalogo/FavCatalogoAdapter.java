/*
 * Shows only the favourite catalogues of a list as RecyclerView rows while keeping the whole list
 * alongside. Catalogos is the list passed in, not a copy, and FavCatalogos is derived from it by
 * isFav at construction and on each setCatalogos, which diffs the favourites so row changes
 * animate. Row clicks go to the onCatalogoItemClicked callback. The favourite button unmarks the
 * catalogue, drops its row at once and then tells the callback.
 */
package com.dalreren.software.catalogo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FavCatalogoAdapter extends RecyclerView.Adapter<FavCatalogoAdapter.CatalogoFila>
{
    /**
     * Catalogos holds every catalogue; FavCatalogos holds the favourites in the same order and is
     * what row positions index.
     */
    private ArrayList<Catalogo> Catalogos, FavCatalogos;
    private Context Context;
    private onCatalogoItemClicked callback;

    public FavCatalogoAdapter(ArrayList<Catalogo> Catalogos, Context Context, onCatalogoItemClicked callback)
    {
        this.Catalogos = Catalogos;
        this.FavCatalogos = new ArrayList<>();
        for (Catalogo catalogo : this.Catalogos)
        {
            if(catalogo.isFav())
            {this.FavCatalogos.add(catalogo);}
        }
        this.Context = Context;
        this.callback = callback;
    }

    public void setCatalogos(final ArrayList<Catalogo> newCatalogos)
    {
        // The diff runs over the rows shown, the favourites, old and new. calculateDiff runs
        // synchronously here, so it reads the old FavCatalogos before it is rebuilt below.
        final ArrayList<Catalogo> newFavCatalogos = new ArrayList<>();
        for (Catalogo catalogo : newCatalogos)
        {
            if(catalogo.isFav())
            {newFavCatalogos.add(catalogo);}
        }
        DiffUtil.DiffResult diffUtilResult =
                DiffUtil.calculateDiff(new DiffUtil.Callback()
                {
                    @Override
                    public int getOldListSize() {return FavCatalogos.size();}

                    @Override
                    public int getNewListSize() {return newFavCatalogos.size();}

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
                    {
                        // Rows are the same catalogue when their uniqueID matches, so an edited
                        // catalogue updates in place rather than being removed and added again.
                        return FavCatalogos.get(oldItemPosition).getUniqueID().equals(newFavCatalogos.get(newItemPosition).getUniqueID());
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
                    {
                        // Only category, name and description are compared, so a change to any
                        // other field, such as the author shown in the info line, does not rebind
                        // the row.
                        boolean categoria = FavCatalogos.get(oldItemPosition).getCategoria() == newFavCatalogos.get(newItemPosition).getCategoria();
                        boolean nombre = FavCatalogos.get(oldItemPosition).getNombre().equals(newFavCatalogos.get(newItemPosition).getNombre()) && categoria;
                        return FavCatalogos.get(oldItemPosition).getDescripcion().equals(newFavCatalogos.get(newItemPosition).getDescripcion()) && nombre;
                    }
                });
        // Clearing and refilling keeps the same list objects, so the caller's list passed to the
        // constructor changes too.
        this.Catalogos.clear();
        this.Catalogos.addAll(newCatalogos);
        this.FavCatalogos.clear();
        this.FavCatalogos.addAll(newFavCatalogos);
        diffUtilResult.dispatchUpdatesTo(this);
    }

    /**
     * Takes an index into the whole list, not a row position; the two agree only while every
     * catalogue is a favourite.
     */
    public Catalogo getCatalogoAt(int i)
    {
        return this.Catalogos.get(i);
    }

    public int getPositionOf(Catalogo catalogo)
    {
        // indexOf, and the removes below, match by equals; the result is a row position, or -1 for
        // a catalogue that is not shown.
        return this.FavCatalogos.indexOf(catalogo);
    }

    public void removeCatalogo(Catalogo catalogo)
    {
        // The position is taken before removal because indexOf returns -1 once the item is gone.
        // A catalogue that is not a favourite has no row, so no row is removed.
        int i = getPositionOf(catalogo);
        this.Catalogos.remove(catalogo);
        this.FavCatalogos.remove(catalogo);
        if (i != -1)
        {notifyItemRemoved(i);}
    }

    /**
     * Implemented by the screen hosting the list; each method gets the clicked view and the
     * catalogue of that row.
     */
    public interface onCatalogoItemClicked
    {
        public void onCatalogoClicked(View v, Catalogo catalogo);

        public void openPopUp(View v, Catalogo catalogo);

        public void changeFavorite(View v, Catalogo catalogo);
    }

    @Override
    public CatalogoFila onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        return new CatalogoFila(LayoutInflater.from(this.Context).inflate(R.layout.catalogo_micatalogo, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(CatalogoFila catalogoFila, int i)
    {
        // Position i is a row position, so it indexes FavCatalogos.
        catalogoFila.setCatalogo(this.FavCatalogos.get(i));
    }

    @Override
    public int getItemCount()
    {
        return this.FavCatalogos.size();
    }

    class CatalogoFila extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        RelativeLayout contenedor;
        ImageViewFront frontDesign;
        TextView nombre, info, categoria;
        ImageButton editar, fav;

        public CatalogoFila(View itemView)
        {
            super(itemView);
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
            this.nombre.setText(catalogo.getNombre());
            // The info line reads as the code label, then ": ", the unique ID, " | " and the
            // author.
            this.info.setText(Context.getString(R.string.catalogo_info_codigo) + ": " + catalogo.getUniqueID() + " | " + catalogo.getAutor());
            this.categoria.setText(Categorias.getCategoriaName(Context, catalogo.getCategoria()));
            this.contenedor.setBackground(Categorias.getDrawableCategoria(Context, catalogo.getCategoria()));
            this.frontDesign.setImageDrawable(Categorias.getDrawableIcon(Context, catalogo.getCategoria()));

            // The user's own catalogues show no favourite button.
            if (catalogo.isMyCatalogo())
            {this.fav.setVisibility(View.GONE);}
            else
            {
                this.fav.setVisibility(View.VISIBLE);
                if (catalogo.isFav())
                {this.fav.setImageDrawable(Context.getResources().getDrawable(R.drawable.catalogo_boton_favorito_on));}
                else
                {this.fav.setImageDrawable(Context.getResources().getDrawable(R.drawable.catalogo_boton_favorito_off));}
            }
        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.catalogo_micatalogo_contenedor:
                    // getAdapterPosition is read at click time, so the catalogue matches the row
                    // even after earlier rows have moved.
                    callback.onCatalogoClicked(v, FavCatalogos.get(getAdapterPosition()));
                    break;
                case R.id.catalogo_micatalogo_editar:
                    callback.openPopUp(v, FavCatalogos.get(getAdapterPosition()));
                    break;
                case R.id.catalogo_micatalogo_fav:
                    // The catalogue is unmarked and removed from FavCatalogos only; it stays in
                    // Catalogos with fav now false. The callback runs last, after the row is gone,
                    // so it sees the updated flag.
                    Catalogo catalogo = FavCatalogos.get(getAdapterPosition());
                    catalogo.setFav(false);
                    fav.setImageDrawable(Context.getResources().getDrawable(R.drawable.catalogo_boton_favorito_off));
                    FavCatalogos.remove(catalogo);
                    notifyItemRemoved(getAdapterPosition());
                    callback.changeFavorite(v, catalogo);
                    break;
            }
        }
    }
}
