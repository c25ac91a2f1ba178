/*
 * setStops copies the stop names out of Type_Sublines entries, and onCreateView shows them in a
 * plain ListView built in code.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fennenia.tus.types.Type_Sublines;

import java.util.ArrayList;

/**
 * One tab of a line's sublines: the names of its stops, in order.
 */
public class SublineFragment extends Fragment {

    private final ArrayList<String> stopNames = new ArrayList<>();

    /**
     * The adapter wraps this same list, so a call after onCreateView changes its data with no
     * notify call. Call it before the view is made.
     */
    public void setStops(ArrayList<Type_Sublines> stops) {
        stopNames.clear();
        for (Type_Sublines stop : stops) {
            stopNames.add(stop.getnParada());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, stopNames));
        return list;
    }
}
