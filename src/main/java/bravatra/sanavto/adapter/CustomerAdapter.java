package bravatra.sanavto.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import bravatra.sanavto.model.Station;

/**
 * Suggestions for a station field: ArrayAdapter's filter keeps the stations whose city, or a word
 * of it, starts with the typed text, and each row shows the city.
 */
public class CustomerAdapter extends ArrayAdapter<Station> {

    public CustomerAdapter(Activity activity, int layout, ArrayList<Station> stations) {
        super(activity, layout, stations);
    }
}
