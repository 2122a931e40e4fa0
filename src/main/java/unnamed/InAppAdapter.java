package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.guides.evsavel.menorca.R;

import java.util.ArrayList;

/**
 * Clase para adaptar la lista de guías de pago.
 */
public class InAppAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<InAppItem> inApps;
    public Boolean enabled = false;

    public InAppAdapter(Context context, ArrayList<InAppItem> items) {
        inApps = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return inApps.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Determina si están habilitados los items dentro de la lista.
     *
     * @return Boolean si la lista de inApps está habilitada.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Habilita los items de la lista.
     *
     * @param enabled Parámetro booleano que indica si los ítems de la lista deben estar habilitados o no.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final InAppItem app = inApps.get(position);
        final View vi;

        // Rendered rows are cached on the item and returned as they are, so convertView is never
        // reused for them.
        if (app.rendered) {
            vi = app.renderedView;
        } else {
            vi = inflater.inflate(R.layout.inapp_item, null);
            // The tag holds the item id, not a view holder.
            vi.setTag(app.id);
            final TextView titulo = ((TextView) vi.findViewById(R.id.app_title));
            titulo.setText(app.title);

            final TextView numPOIS = ((TextView) vi.findViewById(R.id.poi_number));
            numPOIS.setText(app.numPois);

            // Only a disabled list loads the image and caches the row. While enabled, every call
            // inflates a new row without an image.
            if (!getEnabled()) {
                final ProgressBar progreso = (ProgressBar) vi.findViewById(R.id.progress);

                final ImageView imagen = (ImageView) vi.findViewById(R.id.background_image);

                ImageLoader imageLoader = ImageLoader.getInstance();
                // loadInto receives the ImageView directly, so the handler only hides the spinner.
                imageLoader.loadInto(app.imageUrl, "", "", imagen, new Handler() {
                    public void handleMessage(Message msg) {
                        progreso.setVisibility(View.GONE);
                    }
                });

                app.rendered = true;
                app.renderedView = vi;
                // Stores the same, already modified object back at its position; the list order is
                // unchanged.
                inApps.set(position, app);
            }
        }
        return vi;
    }
}
