/*
 * Shows one ticket passed in intent extras, both as labelled list rows and as a QR code of the
 * same fields in JSON. loadView reads the extras into fields, builds six MyTicketDetail rows from
 * the ticket_detail titles with icon names, and attaches UserTicketDetailAdapter. It then encodes
 * convertDataToJson into a 300x300 bitmap. The extras must be read before convertDataToJson runs,
 * because it only reads the shared fields.
 */
package bravatra.sanavto.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.json.JSONObject;

import bravatra.sanavto.R;
import bravatra.sanavto.adapter.UserTicketDetailAdapter;
import bravatra.sanavto.base.BaseActivity;
import bravatra.sanavto.model.MyTicketDetail;

public class UserTicketActivityDetail extends BaseActivity {

    private ImageView img_qr;
    private ListView lv_ticket;

    /**
     * Filled from extras in loadView and read by convertDataToJson for the QR payload.
     */
    private String passager, race, data, seat, price, time;
    private List<MyTicketDetail> ticket_data = new ArrayList<>();

    @Override
    protected int getLayoutResourceIdentifier() {
        return R.layout.ac_ticket_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadView();
    }

    private void loadView() {
        // The titles array needs at least six entries; index 3 is used before 2, so time appears
        // above the route.
        String[] titles = getResources().getStringArray(R.array.ticket_detail);
        img_qr = (ImageView) findViewById(R.id.img_qr);

        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(
                new IconicsDrawable(this, GoogleMaterial.Icon.gmd_clear).sizeDp(16).color(Color.BLACK));

        // getString returns null for a missing key; the concatenation for race would then contain
        // the text "null".
        passager =  getIntent().getExtras().getString("passager");
        race = getIntent().getExtras().getString("fromCity") + " - " + getIntent().getExtras().getString("toCity");
        data = getIntent().getExtras().getString("travel_date");
        seat = getIntent().getExtras().getString("seats");
        price = getIntent().getExtras().getString("price");
        time = getIntent().getExtras().getString("travel_time");
        lv_ticket = (ListView) findViewById(R.id.lv_tickets_detail);

        ticket_data.add(new MyTicketDetail(titles[0], passager, "gmd-person"));
        ticket_data.add(new MyTicketDetail(titles[1], data, "gmd-event"));
        ticket_data.add(new MyTicketDetail(titles[3], time, "gmd-access-time"));
        ticket_data.add(new MyTicketDetail(titles[2], race, "gmd-directions-bus"));
        ticket_data.add(new MyTicketDetail(titles[4], seat, "gmd-receipt"));
        // The currency suffix is only for display; the QR payload keeps the raw price.
        ticket_data.add(new MyTicketDetail(titles[5], price + " грн.", "gmd-payment"));

        UserTicketDetailAdapter adapter = new UserTicketDetailAdapter(this, ticket_data);
        lv_ticket.setAdapter(adapter);

        // UTF-8 is set so Cyrillic text in the fields survives encoding.
        Bitmap myBitmap = QRCode.from(convertDataToJson())
                .withCharset("UTF-8")
                .withSize(300, 300)
                .bitmap();

        img_qr.setImageBitmap(myBitmap);
    }

    /**
     * Builds the QR payload with keys passager, date, time, race, seats and price; putting a null
     * value removes that key, so missing extras are left out.
     */
    private String convertDataToJson() {
        // json convert
        JSONObject json = new JSONObject();
        try {
            json.put("passager", passager);
            json.put("date", data);
            json.put("time", time);
            json.put("race", race);
            json.put("seats", seat);
            json.put("price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put fails, the object built so far is still returned.
        return json.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_site:
                String url = "http://bus-company.example";
                Intent siteIntent = new Intent(Intent.ACTION_VIEW);
                siteIntent.setData(Uri.parse(url));
                startActivity(siteIntent);
                break;
            case R.id.action_abouts:
                Intent intent = new Intent(this, AboutsActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns date_from alone when it contains date_to, e.g. "12.05" and "12.05" give "12.05";
     * otherwise it gives "12.05 - 13.05".
     */
    private String dateConvert(String date_from, String date_to) {
        String date = date_from;

        if (date_from.contains(date_to)) {
            date = date_from;
        } else {
            date = date_from + " - " + date_to;
        }

        return date;
    }
}
