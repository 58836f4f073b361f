/*
 * Binds the found trips to a RecyclerView: each row is inflated once per holder, and
 * onBindViewHolder fills its three text views from the Race at that position.
 */
package bravatra.sanavto.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import bravatra.sanavto.R;
import bravatra.sanavto.model.Race;

/**
 * The found trips, one row a trip: route, departure and arrival, then price, free seats and bus.
 */
public class RacesAdapter extends RecyclerView.Adapter<RacesAdapter.RaceHolder> {

    private Activity mActivity;
    private List<Race> mRaces;

    public RacesAdapter(Activity activity, List<Race> races) {
        mActivity = activity;
        // The list is kept as passed, not copied, so changes to it show only after the adapter is
        // notified.
        mRaces = races;
    }

    @Override
    public RaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout params resolve.
        return new RaceHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_race, parent, false));
    }

    @Override
    public void onBindViewHolder(RaceHolder holder, int position) {
        Race race = mRaces.get(position);
        holder.route.setText(race.getCityFrom() + " - " + race.getCityTo());
        // For example, "08:30", "10:00" and a travel time of 90 give "08:30 - 10:00 (90 мин.)".
        holder.time.setText(race.getTimeFrom() + " - " + race.getTimeTo() + " (" + race.getTravelTime() + " мин.)");
        holder.info.setText(race.getPrice() + " грн., свободно: " + free(race.getFreeSpace()) + ", " + race.getBusName());
    }

    /**
     * The server sends the free seats as an object; its "free" count is shown, else the text as is.
     */
    private static String free(String freeSpace) {
        try {
            // With "{\"free\":12}" the count is read and shown as "12". With "12", the JSON parse
            // throws, so the text "12" is shown unchanged.
            return new JSONObject(freeSpace).getString("free");
        } catch (Exception e) {
            return freeSpace;
        }
    }

    @Override
    public int getItemCount() {
        return mRaces.size();
    }

    static class RaceHolder extends RecyclerView.ViewHolder {
        TextView route, time, info;

        RaceHolder(View view) {
            super(view);
            route = (TextView) view.findViewById(R.id.tv_race_route);
            time = (TextView) view.findViewById(R.id.tv_race_time);
            info = (TextView) view.findViewById(R.id.tv_race_info);
        }
    }
}
