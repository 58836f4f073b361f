/*
 * Shows the user's tickets, fetched for the stored phone number through Methods when online, or
 * parsed from the JSON cached in SaveData. onPostResume runs on first start and on every return,
 * and calls loadData. The isLoadData flag is set when this screen opens another one, so a later
 * resume draws from the cache instead of the network. Swipe-to-refresh ignores the flag and
 * fetches whenever online.
 */
package bravatra.sanavto.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import bravatra.sanavto.R;
import bravatra.sanavto.base.BaseActivity;
import bravatra.sanavto.model.Ticket;
import bravatra.sanavto.server.Methods;
import bravatra.sanavto.utils.SaveData;
import bravatra.sanavto.utils.Utils;

public class UserTicketActivity extends BaseActivity {

    private ListView mListView;
    private RelativeLayout rlLoading;
    private SwipeRefreshLayout refresh;

    private Methods methods;
    private SaveData mSaveData;
    private Utils mUtils;

    /**
     * Set true when the detail, site or about screen is launched; only the no-phone branch of
     * onPostResume sets it back to false.
     */
    private boolean isLoadData = false;

    @Override
    protected int getLayoutResourceIdentifier() {
        return R.layout.ac_tariff;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadView();
    }

    private void loadView() {
        methods = new Methods(this);
        mSaveData = new SaveData(this);
        mUtils = new Utils(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.lv_news);
        rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The list adapter set by Methods must hold Ticket items for this cast. Each field
                // goes out as a separate string extra, under keys that UserTicketActivityDetail
                // reads.
                final Ticket ticket = (Ticket) parent.getItemAtPosition(position);

                Intent intent = new Intent(UserTicketActivity.this, UserTicketActivityDetail.class);
                intent.putExtra("fromCity", ticket.getCityFrom());
                intent.putExtra("toCity", ticket.getCityTo());
                intent.putExtra("price", ticket.getPrice());
                intent.putExtra("passager", ticket.getPassager());
                intent.putExtra("travel_date", ticket.getDateFrom() + " - " + ticket.getDateTo());
                intent.putExtra("travel_time", ticket.getTimeFrom() + " - " + ticket.getTimeTo());
                intent.putExtra("seats", ticket.getSeat());
                intent.putExtra("phone", ticket.getPhone());
                startActivity(intent);
                isLoadData = true;
            }
        });

        // The refreshing indicator is cleared right after the load call is started in both
        // branches, and not in the no-phone case.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mUtils.isOnline()) {
                    if (mSaveData.getPhoneNumber() != " ") {
                        methods.getUserTicketsList(mListView, rlLoading, mSaveData.getPhoneNumber());
                        refresh.setRefreshing(false);

                    } else {
                        mUtils.showMessageButton("Введите номер телефона!");
                    }
                } else {
                    mUtils.showMessage(getString(R.string.no_internet));

                    JsonParser parser = new JsonParser();
                    // The cached string must be JSON array text; otherwise getAsJsonArray throws
                    // an IllegalStateException.
                    JsonArray result = parser.parse(mSaveData.getUserTicket()).getAsJsonArray();
                    methods.getParseDataTicket(result, mListView, rlLoading, mSaveData.getPhoneNumber());
                    refresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Chooses the source: online and not returning from another screen fetches from the network;
     * otherwise the cache is parsed. The no-internet message appears only when actually offline,
     * so returning while online reuses the cache silently.
     */
    private void loadData() {
        if (mUtils.isOnline() && !isLoadData) {
            if (mSaveData.getPhoneNumber() != " ") {
                methods.getUserTicketsList(mListView, rlLoading, mSaveData.getPhoneNumber());
                refresh.setRefreshing(false);

            } else {
                mUtils.showMessageButton("Введите номер телефона!");
            }
        } else {

            if (!mUtils.isOnline()) {
                mUtils.showMessage(getString(R.string.no_internet));
            }

            JsonParser parser = new JsonParser();
            JsonArray result = parser.parse(mSaveData.getUserTicket()).getAsJsonArray();
            methods.getParseDataTicket(result, mListView, rlLoading, mSaveData.getPhoneNumber());
            refresh.setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item that leaves this screen sets isLoadData, so coming back shows cached tickets.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_site:
                String url = "http://bus-company.example";
                Intent siteIntent = new Intent(Intent.ACTION_VIEW);
                siteIntent.setData(Uri.parse(url));
                startActivity(siteIntent);
                isLoadData = true;
                break;
            case R.id.action_abouts:
                Intent intent = new Intent(this, AboutsActivity.class);
                startActivity(intent);
                isLoadData = true;
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        // Because this also runs right after onCreate, it performs the initial load as well as the
        // reloads on return.
        super.onPostResume();

        if (mSaveData.getPhoneNumber() != " ") {
            loadData();
        } else {
            mUtils.showMessageButton("Введите номер телефона!");
            isLoadData = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
}
