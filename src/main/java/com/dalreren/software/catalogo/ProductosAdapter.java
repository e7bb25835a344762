/*
 * Displays a list of Producto rows in a RecyclerView and forwards row and favorite-button taps to
 * a ListActivity callback, with the product and its current position. Each bound row shows the
 * name, availability text looked up from a string array, an icon read from the catalog's picture
 * folder on external storage and scaled to a fixed width, the currency name and the favorite
 * state. It also shows either the plain price or the discounted price beside the struck-through
 * original. setProductos swaps in a new list through DiffUtil and carries each matched product's
 * icon and favorite flag over from the old list. The insert and remove helpers change the list in
 * place and report the single changed position.
 */
package com.dalreren.software.catalogo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class ProductosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself is held, not a copy, so the insert and remove helpers below also
     * change the list the caller passed in.
     */
    ArrayList<Producto> Productos;
    private Context Context;
    View.OnClickListener CListener;
    private ListActivity callback;
    /**
     * Used only as an index-to-text table for stock codes in getDisponibilidad; it is never
     * attached to a view here.
     */
    private ArrayAdapter<CharSequence> disponibilidad;

    /**
     * Index of the currency passed to Categorias.getMonedaName for every row; the constructor
     * overwrites this default.
     */
    private int Moneda_type=1;

    /**
     * Host of the list: it receives taps and long presses, and supplies the catalog unique ID that
     * getBitmapFrom uses when a product carries none.
     */
    public interface ListActivity {
        public void onSingleClick(View view, Producto P, int n);

        public void onLongClick(View v, Producto P, int n);

        public String getUniqueID();

        public void downloadPicture(String picName, String uniqueID);
    }

    /**
     * One row; RecyclerView reuses the same holder for other products as the list scrolls.
     */
    public class ProductoFila extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        LinearLayout contenedor;
        ImageViewFront icono;
        TextView descuento;
        TextView nombre;
        TextView existencias;
        ImageButton fav;
        TextView moneda;
        TextView precio;
        TextView precio_sin_descuento;
        TextView descripcion;

        /**
         * Both the row container and the favorite button report to this holder's onClick, which
         * passes the tapped view on so the callback can tell them apart.
         */
        public ProductoFila(View v){
            super(v);
            contenedor=v.findViewById(R.id.producto_micatalogo_contenedor);
            contenedor.setOnClickListener(this);
            contenedor.setOnLongClickListener(this);
            icono= v.findViewById(R.id.producto_micatalogo_icono);
            nombre=v.findViewById(R.id.producto_micatalogo_nombre);
            existencias=v.findViewById(R.id.producto_micatalogo_existencia);
            fav=v.findViewById(R.id.producto_micatalogo_fav);
            fav.setOnClickListener(this);
            descuento=v.findViewById(R.id.producto_micatalogo_icono_descuento);
            moneda= v.findViewById(R.id.producto_micatalogo_moneda);
            precio=v.findViewById(R.id.producto_micatalogo_precio);
            precio_sin_descuento= v.findViewById(R.id.producto_micatalogo_precio_sin_descuento);
            descripcion=v.findViewById(R.id.producto_micatalogo_descripcion);
        }

        /**
         * Rows are recycled, so each branch sets both states of every visibility, strike-through
         * flag, icon and background; leaving one out would keep the previous product's look on the
         * row.
         */
        public void setProducto(Producto product){
            nombre.setText(product.getNombre());
            existencias.setText(getDisponibilidad(product.getExistencias()));

            if(product.getFrontIcon()!=null)
                icono.setImageBitmap(getBitmapFrom(product.getFrontIcon(),product.getUniqueID()));
            else
                icono.setImageDrawable(Context.getResources().getDrawable(R.drawable.ic_catalogo_producto_individual5));

            moneda.setText(Categorias.getMonedaName(Context,Moneda_type));
            fav.setVisibility(View.VISIBLE);
            if(product.isFav())
                fav.setImageDrawable(Context.getResources().getDrawable(R.drawable.catalogo_boton_favorito_on));
            else
                fav.setImageDrawable(Context.getResources().getDrawable(R.drawable.catalogo_boton_favorito_off));

            if(product.isDiscounted()){
                descuento.setVisibility(View.VISIBLE);
                precio_sin_descuento.setVisibility(View.VISIBLE);
                // OR adds the strike-through bit and keeps the other paint flags; the else branch
                // clears only that bit with AND NOT.
                precio_sin_descuento.setPaintFlags(precio_sin_descuento.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                descuento.setText("-"+product.getDescuento()+" %");
                // Price less the percentage: price 100 with discount 15 gives 100 - 100 * 15 / 100
                // = 85.0, shown as "85.0".
                precio.setText(roundTwoDecimals(product.getPrecio().doubleValue() - (product.getPrecio().doubleValue() * product.getDescuento().doubleValue()/100.0)));
                // The original price is shown in its own string form, without the rounding applied
                // to the discounted one.
                precio_sin_descuento.setText(product.getPrecio()+"");
            }
            else{
                descuento.setVisibility(View.GONE);
                precio_sin_descuento.setVisibility(View.GONE);
                precio_sin_descuento.setPaintFlags(precio_sin_descuento.getPaintFlags() &  ~Paint.STRIKE_THRU_TEXT_FLAG);

                precio.setText(product.getPrecio()+"");
            }

            descripcion.setText(product.getDescripcion());
            if(product.isSelected())
                contenedor.setBackground(Context.getResources().getDrawable(R.drawable.catalogo_producto_fila_selected));
            else
                contenedor.setBackground(Context.getResources().getDrawable(R.drawable.catalogo_producto_fila));
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects inserts and removals made after
            // the row was bound. A row being removed or laid out again has no position, and its
            // click is dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            callback.onSingleClick(v,Productos.get(getAdapterPosition()),getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
            callback.onLongClick(v,Productos.get(getAdapterPosition()),getAdapterPosition());
            // Returning false leaves the long press unconsumed, so Android also delivers the
            // ordinary click when the finger lifts.
            return false;
        }
    }

    public ProductosAdapter(Context context, int moneda, ArrayList<Producto> P, View.OnClickListener listener, ListActivity call) {
        Context=context;
        Moneda_type=moneda;
        Productos = P;
        CListener = listener;

        disponibilidad=ArrayAdapter.createFromResource(context,R.array.existencias,
                            R.layout.support_simple_spinner_dropdown_item);

        callback =call;
    }

    public ArrayList<Producto> getProductos() {
        return Productos;
    }

    public void setProductos(final ArrayList<Producto> lista) {
        // The diff is computed against the current list before it is replaced; Productos is
        // swapped only afterwards, just before dispatching, so the adapter already reports the new
        // list when RecyclerView applies the notifications.
        DiffUtil.DiffResult results = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return Productos.size();
            }

            @Override
            public int getNewListSize() {
                return lista.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Items match by product ID, so a product whose name or price changed is rebound
                // in place rather than removed and inserted.
                return Productos.get(oldItemPosition).getProductID() == lista.get(newItemPosition).getProductID();
            }

            // DiffUtil calls this for pairs it has matched by ID, and it also writes to the new
            // item: an icon the new item lacks and the old favorite flag are copied over, so a
            // refreshed list keeps them. Neither takes part in the comparison.
            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                boolean mismoContenido = Productos.get(oldItemPosition).getNombre().equals(lista.get(newItemPosition).getNombre());

                if(Productos.get(oldItemPosition).getFrontIcon()!=null&&lista.get(newItemPosition).getFrontIcon()==null)
                    lista.get(newItemPosition).setFrontIcon(Productos.get(oldItemPosition).getFrontIcon());

                if(Productos.get(oldItemPosition).isFav()!=lista.get(newItemPosition).isFav())
                    lista.get(newItemPosition).setFav(Productos.get(oldItemPosition).isFav());

                // Contents count as equal only when name, description, stock code and price all
                // match; any difference makes the row rebind.
                mismoContenido = !Productos.get(oldItemPosition).getDescripcion().equals(lista.get(newItemPosition).getDescripcion()) ? false : mismoContenido;
                mismoContenido = Productos.get(oldItemPosition).getExistencias()!=lista.get(newItemPosition).getExistencias() ? false : mismoContenido;
                mismoContenido = !Productos.get(oldItemPosition).getPrecio().equals(lista.get(newItemPosition).getPrecio()) ? false : mismoContenido;

                return mismoContenido;
            }
        });
        Productos = lista;
        results.dispatchUpdatesTo(this);
    }

    /**
     * Reads the file from the DownPics folder of catalog id under the app's folder on external
     * storage, or from the host's unique ID folder when id is null. It then scales the picture to
     * the configured icon width while keeping its aspect ratio.
     */
    public Bitmap getBitmapFrom(String name, String id) {
        if (id != null) {
            File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/" + Context.getApplicationContext().getPackageName() + "/Files/Catalogos/" + id + "/DownPics");
            // decodeFile returns null for a missing or undecodable file, and the row then shows no
            // picture.
            Bitmap b = BitmapFactory.decodeFile(file + File.separator + name);
            if (b == null) return null;
            float w = b.getWidth();
            // A 400x300 picture with an icon dimension of 120 gives ratio 0.75, so it is scaled to
            // 120x90.
            float ratio = b.getHeight() / w;
            float new_icon_dimen = (int) Context.getResources().getDimension(R.dimen.CATALOGO_ICON_RESIZE_DIMEN);
            b = Bitmap.createScaledBitmap(b, (int) new_icon_dimen, (int) (ratio * new_icon_dimen), true);

            return b;
        } else {
            File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/" + Context.getApplicationContext().getPackageName() + "/Files/Catalogos/" + callback.getUniqueID() + "/DownPics");
            Bitmap b = BitmapFactory.decodeFile(file + File.separator + name);
            if (b == null) return null;
            float w = b.getWidth();
            float ratio = b.getHeight() / w;
            float new_icon_dimen = (int) Context.getResources().getDimension(R.dimen.CATALOGO_ICON_RESIZE_DIMEN);
            b = Bitmap.createScaledBitmap(b, (int) new_icon_dimen, (int) (ratio * new_icon_dimen), true);

            return b;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Not attached here, since RecyclerView attaches the row itself; the parent only supplies
        // layout parameters.
        return new ProductoFila(LayoutInflater.from(Context).inflate(R.layout.producto_micatalogo,parent,false));
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates ProductoFila holders.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ProductoFila)holder).setProducto(Productos.get(position));
    }

    @Override
    public int getItemCount() {
        return Productos.size();
    }

    public void insertOnTop(Producto P){
        Productos.add(0,P);
        notifyItemInserted(0);
    }

    public void insertatEnd(Producto P){
        Productos.add(P);
        // After add the new product sits at index size - 1.
        notifyItemInserted(Productos.size()-1);
    }

    public void removeProducto(Producto P){
        // The position is read before removal, since afterwards indexOf no longer finds the
        // product; both indexOf and remove act on the first equal element.
        int pos = getPositionOf(P);

        Productos.remove(P);
        notifyItemRemoved(pos);
    }

    public int getPositionOf(Producto P){
        return Productos.indexOf(P);
    }

    public Producto getProductoAt(int n){
        return Productos.get(n);
    }

    /**
     * Linear scan by ID; returns null when no product matches.
     */
    public Producto getProductoBy(int ID){
        for (Producto prod:Productos) {
            if(prod.getProductID()==ID)
                return prod;
        }

        return null;
    }

    /**
     * Returns the list index of the first product with this ID, or -1 when none has it.
     */
    public int getPositionBy(int id){
        int i =0;

        for (Producto prod:Productos) {
            if(prod.getProductID()==id)
                return i;
            i++;
        }

        return -1;
    }


    /**
     * BigDecimal.valueOf reads the double as it prints, so 2.675 rounds to 2.68. Going back
     * through double drops trailing zeros: 170 prints "170.0" and 12.5 prints "12.5".
     */
    public String roundTwoDecimals(double d) {
        d = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
        return  ""+d;
    }

    /**
     * The code is an index into the existencias array, and any out-of-range code falls back to the
     * previous index: with three entries, code 3 shows the entry at index 2.
     */
    public String getDisponibilidad(int code) {
        try {
            return disponibilidad.getItem(code).toString();
        } catch (IndexOutOfBoundsException e) {
            return disponibilidad.getItem(code - 1).toString();
        }
    }
}
