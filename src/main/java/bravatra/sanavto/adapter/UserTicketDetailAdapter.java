/*
 * Shows the ticket detail rows in a ListView. For each MyTicketDetail, getView builds a grey 24 dp
 * icon from the icon name with the Iconics library and sets the title and value texts.
 */
package bravatra.sanavto.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

import bravatra.sanavto.R;
import bravatra.sanavto.model.MyTicketDetail;

public class UserTicketDetailAdapter extends BaseAdapter {

    private Context mContext;
    private List<MyTicketDetail> mDetails;

    public UserTicketDetailAdapter(Context context, List<MyTicketDetail> details) {
        mContext = context;
        mDetails = details;
    }

    @Override
    public int getCount() {
        return mDetails.size();
    }

    @Override
    public MyTicketDetail getItem(int position) {
        return mDetails.get(position);
    }

    /**
     * The item id is simply the position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; its icon and both texts are replaced on every call, so nothing
        // from an earlier row stays.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_ticket_detail, parent, false);
        // The icon name goes to IconicsDrawable, which looks it up in the icon fonts that are
        // registered; each call builds a new drawable.
        MyTicketDetail detail = getItem(position);
        ((ImageView) view.findViewById(R.id.img_detail_icon)).setImageDrawable(
                new IconicsDrawable(mContext, detail.getIcon()).color(Color.GRAY).sizeDp(24));
        ((TextView) view.findViewById(R.id.tv_detail_title)).setText(detail.getTitle());
        ((TextView) view.findViewById(R.id.tv_detail_value)).setText(detail.getValue());
        return view;
    }
}
