// Stand-in for the ColorPicker library (not served here): a small dialog with a grid of colour
// buttons from a fixed palette; a tap picks that colour.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.GridLayout;

public class ColorPicker
{
    public interface OnChooseColorListener
    {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    private static final String[] PALETTE = {
            "#F44336", "#E91E63", "#9C27B0", "#3F51B5", "#2196F3",
            "#00BCD4", "#009688", "#4CAF50", "#CDDC39", "#FFEB3B",
            "#FF9800", "#795548", "#9E9E9E", "#607D8B", "#000000"};

    private final Activity activity;
    private OnChooseColorListener listener;
    private int defaultColor = Color.WHITE;
    private int columns = 5;

    public ColorPicker(Activity activity)
    {
        this.activity = activity;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener)
    {
        this.listener = listener;
        return this;
    }

    /** The colour shown behind the colour buttons. */
    public ColorPicker setDefaultColorButton(int color)
    {
        defaultColor = color;
        return this;
    }

    public ColorPicker setColumns(int columns)
    {
        this.columns = columns;
        return this;
    }

    public void show()
    {
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(columns);
        grid.setBackgroundColor(defaultColor);
        int side = Math.round(48 * activity.getResources().getDisplayMetrics().density);
        int margin = side / 12;
        grid.setPadding(margin, margin, margin, margin);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (listener != null) listener.onCancel();
                    }
                })
                .create();

        for (int i = 0; i < PALETTE.length; i++)
        {
            final int position = i;
            final int color = Color.parseColor(PALETTE[i]);
            View button = new View(activity);
            button.setBackgroundColor(color);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(button, params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap reports the colour at once and closes the dialog; the library's
                    // OnChooseColorListener instead waits for the dialog's OK button, which this
                    // stub's dialog lacks.
                    if (listener != null) listener.onChooseColor(position, color);
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }
}
