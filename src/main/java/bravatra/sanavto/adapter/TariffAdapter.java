/*
 * Lists tariffs in a ListView or spinner, one row per tariff showing the route, then the time and
 * the price in hryvnias.
 */
package bravatra.sanavto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import bravatra.sanavto.R;
import bravatra.sanavto.model.Tariff;

public class TariffAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Tariff> mTariffs;

    public TariffAdapter(Context context, ArrayList<Tariff> tariffs) {
        mContext = context;
        mTariffs = tariffs;
    }

    @Override
    public int getCount() {
        return mTariffs.size();
    }

    @Override
    public Tariff getItem(int position) {
        return mTariffs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and both texts are set on every call, so no text from an
        // earlier tariff is left in it.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_tariff, parent, false);
        Tariff tariff = getItem(position);
        ((TextView) view.findViewById(R.id.tv_tariff_route)).setText(tariff.getCityFrom() + " - " + tariff.getCityTo());
        ((TextView) view.findViewById(R.id.tv_tariff_info)).setText(tariff.getTime() + ", " + tariff.getPrice() + " грн.");
        return view;
    }
}
