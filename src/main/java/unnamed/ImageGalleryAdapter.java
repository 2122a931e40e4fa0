package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.guides.evsavel.menorca.R;

import java.util.ArrayList;

/**
 * Clase adaptadora para permitir al gridview mostrar las imagenes del thumbnail.
 */
public class ImageGalleryAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<ImageItem> items = null;
    private String imageFolder;
    private Boolean loaded = false;

    /**
     * Constructor de la clase.
     *
     * @param context    Contexto de la app
     * @param items      Lista de imagenes a mostrar
     * @param name       Nombre del POI/EXP
     * @param folderName Ruta de la carpeta donde se guardaran las imagenes del POI/EXP.
     */
    public ImageGalleryAdapter(Context context, ArrayList<ImageItem> items, String name, String folderName) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No separator is inserted, so "poi/" yields "poi/imagenes" while "poi" yields
        // "poiimagenes".
        imageFolder = folderName + "imagenes";
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the ImageItem at that position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        public ImageView thumbnail;
        public ProgressBar progressBar;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final ImageItem image = items.get(position);
        // A holder is always allocated, but for a recycled view it is replaced by the one stored
        // in the tag.
        ViewHolder miniatura = new ViewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_gallery_item, null);
            miniatura.thumbnail = (ImageView) convertView.findViewById(R.id.image_thumb);
            miniatura.progressBar = (ProgressBar) convertView.findViewById(R.id.progreso);
            convertView.setTag(miniatura);
        } else {
            miniatura = (ViewHolder) convertView.getTag();
        }

        // Reset before the load so a recycled row does not show the previous item's bitmap while
        // the new one arrives.
        miniatura.progressBar.setVisibility(View.VISIBLE);
        miniatura.thumbnail.setImageBitmap(null);

        final ImageView thumbnail = miniatura.thumbnail;
        final ProgressBar progressBar = miniatura.progressBar;
        // The thumbnail's tag is the item it shows now, so a load for an earlier item of a
        // recycled row that ends late leaves it alone.
        thumbnail.setTag(image);
        // getView runs on the UI thread, so this Handler is bound to it and handleMessage may
        // touch the views.
        ImageLoader.getInstance().loadAsync(imageFolder, image.thumbUrl, image.thumbFilename, new Handler() {
            public void handleMessage(Message msg) {
                if (thumbnail.getTag() != image) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                Bitmap imagen = (Bitmap) msg.obj;
                thumbnail.setImageBitmap(imagen);
            }
        });

        return convertView;

    }
}
