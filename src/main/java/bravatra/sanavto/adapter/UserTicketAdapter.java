/*
 * Lists the user's tickets, one row per ticket with the route, the dates and times of departure
 * and arrival, and the price with the seat. Rows are inflated with the activity's inflater.
 */
package bravatra.sanavto.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import bravatra.sanavto.R;
import bravatra.sanavto.model.Ticket;

/**
 * The user's tickets; an inactive ticket is shown greyed out.
 */
public class UserTicketAdapter extends BaseAdapter {

    private Activity mActivity;
    private ArrayList<Ticket> mTickets;

    public UserTicketAdapter(Activity activity, ArrayList<Ticket> tickets) {
        mActivity = activity;
        mTickets = tickets;
    }

    @Override
    public int getCount() {
        return mTickets.size();
    }

    @Override
    public Ticket getItem(int position) {
        return mTickets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not ticket ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and each of their texts is overwritten below.
        View view = convertView != null ? convertView
                : mActivity.getLayoutInflater().inflate(R.layout.item_ticket, parent, false);
        Ticket ticket = getItem(position);
        ((TextView) view.findViewById(R.id.tv_ticket_route)).setText(ticket.getCityFrom() + " - " + ticket.getCityTo());
        ((TextView) view.findViewById(R.id.tv_ticket_date)).setText(ticket.getDateFrom() + " " + ticket.getTimeFrom()
                + " - " + ticket.getDateTo() + " " + ticket.getTimeTo());
        ((TextView) view.findViewById(R.id.tv_ticket_info)).setText(ticket.getPrice() + " грн., места: " + ticket.getSeat());
        // The alpha is set in both branches, so a recycled row that showed an inactive ticket
        // becomes fully opaque again for an active one.
        view.setAlpha(ticket.isActive() ? 1f : 0.4f);
        return view;
    }
}
