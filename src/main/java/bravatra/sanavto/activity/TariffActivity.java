/*
 * Shows a pull-to-refresh list of tariffs, each with origin, destination, time and price. When
 * online, loading is handed to Methods.getTariffListLoad with the list and the loading overlay.
 * Offline, a JSON array string from SaveData is parsed into Tariff objects and shown through a
 * TariffAdapter. onCreate finds the views and helpers before the first load, and every refresh
 * gesture repeats the same load.
 */
package bravatra.sanavto.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bravatra.sanavto.R;
import bravatra.sanavto.adapter.TariffAdapter;
import bravatra.sanavto.base.BaseActivity;
import bravatra.sanavto.model.Tariff;
import bravatra.sanavto.server.Methods;
import bravatra.sanavto.utils.SaveData;
import bravatra.sanavto.utils.Utils;

/**
 * Cстраница тарифов
 */

public class TariffActivity extends BaseActivity {

    private Methods methods;

    private Utils mUtils;

    private SaveData mSaveData;

    private ListView listView;

    private SwipeRefreshLayout refresh;
    private RelativeLayout rlLoading;

    @Override
    protected int getLayoutResourceIdentifier() {
        return R.layout.ac_tariff;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadView();
        loadData();
    }

    private void loadView() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.lv_news);
        rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);

        methods = new Methods(this);
        mUtils = new Utils(this);
        mSaveData = new SaveData(this);

        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // Each pull re-runs loadData, which clears the refresh spinner on both branches.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    private void loadData() {
        if (mUtils.isOnline()) {
            methods.getTariffListLoad(listView, rlLoading);
            // The spinner is cleared as soon as getTariffListLoad returns.
            refresh.setRefreshing(false);
        } else {
            // The overlay is shown while the saved data is parsed and hidden at the end of this
            // branch.
            rlLoading.setVisibility(View.VISIBLE);
            mUtils.showMessage(getString(R.string.no_internet));
            ArrayList<Tariff> tariffArrayList = new ArrayList<Tariff>();
            try {
                // The saved string must be a JSON array of objects with string fields cityFrom,
                // cityTo, time and price; a malformed string or a missing key throws JSONException
                // and keeps only the entries parsed so far.
                JSONArray jsonArray = new JSONArray(mSaveData.getTariff());
              for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject answers = jsonArray.getJSONObject(i);
                    Tariff tariff = new Tariff();
                    // Ids are positions in the saved array, so the third entry gets "2".
                    tariff.setId(String.valueOf(i));
                    tariff.setCityFrom(answers.getString("cityFrom"));
                    tariff.setCityTo(answers.getString("cityTo"));
                    tariff.setTime(answers.getString("time"));
                    tariff.setPrice(answers.getString("price"));
                    tariffArrayList.add(tariff);
                }
                listView.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter is set even after a parse failure, so an empty or partial list replaces
            // whatever was shown before.
            TariffAdapter adapter = new TariffAdapter(getApplicationContext(), tariffArrayList);
            listView.setAdapter(adapter);
            refresh.setRefreshing(false);
            rlLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_site:
                String url = "http://bus-carrier.example";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.action_abouts:
                Intent ia = new Intent(this, AboutsActivity.class);
                startActivity(ia);
                break;
        }

        // The superclass result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
}
