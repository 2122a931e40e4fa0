package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.guides.evsavel.menorca.R;

import java.util.ArrayList;

public class PoiListAdapter extends BaseAdapter {
    private ArrayList<GuideData> pois;
    private LayoutInflater inflater = null;

    public ListView listView;

    public PoiListAdapter(Activity a, ArrayList<GuideData> d) {
        pois = d;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // findViewById returns null unless the activity's current layout contains R.id.list.
        listView = (ListView) a.findViewById(R.id.list);
    }

    public int getCount() {
        return pois.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        GuideData poi = pois.get(position);
        PoiViewHolder poiVH;
        View vi = convertView;

        // Hidden POIs always get a freshly inflated row with no tag, so a later bind never
        // treats it as a holder-backed view.
        if (poi.hidden) {
            vi = inflater.inflate(R.layout.button_list_hidden_content, null);
        } else {
            // A recycled view with no tag comes from the hidden content layout and cannot be rebound as
            // a POI row.
            if (convertView == null || convertView.getTag() == null) {
                vi = inflater.inflate(R.layout.poi_list_row_item, null);
                poiVH = new PoiViewHolder();

                poiVH.name = (TextView) vi.findViewById(R.id.poi_name);

                poiVH.experienceCount = (TextView) vi.findViewById(R.id.cant_experiences);
                poiVH.mediaCount = (TextView) vi.findViewById(R.id.cant_media);
                poiVH.image = (ImageView) vi.findViewById(R.id.poi_image);
                poiVH.inAppBadge = (ImageView) vi.findViewById(R.id.from_inapp);

                if (poi.selection) {
                    poiVH.ribbon = (ImageView) vi.findViewById(R.id.selection_ribbon);
                }
                vi.setTag(poiVH);
            } else {

                poiVH = (PoiViewHolder) convertView.getTag();
            }

            // The ribbon is looked up on every bind because at creation the holder only receives
            // it for selection POIs.
            poiVH.ribbon = (ImageView) vi.findViewById(R.id.selection_ribbon);
            if (poi.selection) {
                poiVH.ribbon.setVisibility(View.VISIBLE);
            } else {
                poiVH.ribbon.setVisibility(View.INVISIBLE);
            }

            if (poi.special) {
                poiVH.inAppBadge.setVisibility(View.VISIBLE);
            } else {
                poiVH.inAppBadge.setVisibility(View.INVISIBLE);
            }

            // Covers are read from assets under "imagenes_rincon/", not fetched from imageName over
            // the network.
            poiVH.image.setImageDrawable(ImageLoader.getInstance().getAssetDrawable("imagenes_rincon/", poi.imageName));

            poiVH.name.setText(poi.name);
            // The count views show the comment and picture counts.
            poiVH.experienceCount.setText(poi.countComments);
            poiVH.mediaCount.setText(poi.countPictures);
        }
        return vi;
    }

    static class PoiViewHolder {
        TextView name, experienceCount, mediaCount;
        ImageView image, ribbon, inAppBadge;
    }
}
