/*
 * Shows each Type_Lines entry as an item_line row. The line's number and name appear as a header
 * only on rows whose position is in the static start array. A tap starts SublinesActivity with the
 * line's number and name as extras. The array is shared by every instance and defaults to empty,
 * which shows no headers. It must match the list handed to the adapter before rows are bound.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fennenia.tus.R;
import com.fennenia.tus.activities.SublinesActivity;
import com.fennenia.tus.types.Type_Lines;

import java.util.ArrayList;

/**
 * The lines list: one row per subline. The row where a line's sublines begin also shows the
 * line's number and name. A tap opens that line's sublines.
 */
public class SublinesAdapter extends RecyclerView.Adapter<SublinesAdapter.ViewHolder> {

    /**
     * Static, so setting it changes the headers of every SublinesAdapter at once.
     */
    private static int[] sublinesPositions = new int[0];

    private final Context context;
    private final ArrayList<Type_Lines> sublines;

    public SublinesAdapter(Context context, ArrayList<Type_Lines> sublines) {
        this.context = context;
        this.sublines = sublines;
    }

    public static void setSublinesPositions(int[] positions) {
        sublinesPositions = positions;
    }

    /**
     * A linear scan on each bind. With positions {0, 3}, rows 0 and 3 show a header and rows 1 and
     * 2 do not.
     */
    private static boolean isLineStart(int position) {
        for (int start : sublinesPositions) {
            if (start == position) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_line, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Type_Lines subline = sublines.get(position);
        // Visibility is set on every bind because a recycled holder keeps the header state of its
        // previous row.
        holder.header.setVisibility(isLineStart(position) ? View.VISIBLE : View.GONE);
        holder.header.setText(subline.getLinea() + "  " + subline.getNombre());
        holder.name.setText(subline.getSublinea());
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, SublinesActivity.class);
            intent.putExtra("line", subline.getLinea());
            intent.putExtra("name", subline.getNombre());
            // Android requires this flag to start an activity from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return sublines.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView header;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            header = view.findViewById(R.id.lineHeader);
            name = view.findViewById(R.id.sublineName);
        }
    }
}
