/*
 * Binds a list of route stops to item_stop rows in a RecyclerView. Each row shows a stop's number
 * and name, and a tap animates the given map's camera to that stop's position. A null entry
 * becomes a blank row that ignores taps.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fennenia.tus.R;
import com.fennenia.tus.types.BusRoute;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;

/**
 * The stops of the route shown in the map's bottom sheet. Position 0 holds null and shows no
 * stop; a tap on a stop moves the map to it.
 */
public class StopListAdapter extends RecyclerView.Adapter<StopListAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<BusRoute.BusStop> stops;
    private final GoogleMap map;

    public StopListAdapter(Context context, ArrayList<BusRoute.BusStop> stops, GoogleMap map) {
        this.context = context;
        this.stops = stops;
        this.map = map;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_stop, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BusRoute.BusStop stop = stops.get(position);
        // Holders are recycled, so a blank row must clear both texts and the listener. Otherwise
        // it would keep the previous stop's text, and a tap would still move the map there.
        if (stop == null) {
            holder.number.setText("");
            holder.name.setText("");
            holder.itemView.setOnClickListener(null);
            return;
        }
        holder.number.setText(stop.getNumStop());
        holder.name.setText(stop.getNameStop());
        // The lambda captures this row's stop, so each bind replaces the handler with one for the
        // current stop.
        holder.itemView.setOnClickListener(v -> {
            // With no map given, taps do nothing.
            if (map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(stop.getLatlng()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView number;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            number = view.findViewById(R.id.stopNumber);
            name = view.findViewById(R.id.stopName);
        }
    }
}
