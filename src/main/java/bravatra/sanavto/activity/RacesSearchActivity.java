/*
 * Drives the route search screen: the user picks departure and arrival stations in two
 * auto-complete fields and a travel date, then the search button asks Methods to load matching
 * trips into the list. onCreate calls loadView, loadData and loadStation in that order, because
 * the later two need the views found by the first. A station id comes from a picked suggestion,
 * but on search it is looked up again in the local station table from the typed text. The chosen
 * date lives in calendar, and update() turns it into the on-screen labels and the server string in
 * dateTravel.
 */
package bravatra.sanavto.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import bravatra.sanavto.R;
import bravatra.sanavto.base.BaseActivity;
import bravatra.sanavto.database.DataBaseHelper;
import bravatra.sanavto.model.Station;
import bravatra.sanavto.server.Methods;
import bravatra.sanavto.utils.SaveData;
import bravatra.sanavto.utils.Utils;

/**
 * Главная форма поиска рейсов
 */

public class RacesSearchActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private static final String DAY_PATTERN = "EEEE";
    /**
     * Server date format: four-digit year, two-digit month and two-digit day joined by hyphens.
     */
    private static final String TRAVEL_DATE_PATTERN = "yyyy-MM-dd";
    private AutoCompleteTextView actFromCity, actToCity;

    private Utils utils;
    private TextView tvMessageProcess, tv_date, tv_day;
    private ProgressBar pbProcess;
    private RecyclerView recyclerView;
    private RelativeLayout rl_date_show;
    /**
     * Holds the chosen travel date; update(), the picker's starting value and onDateSet all share
     * this one instance.
     */
    private Calendar calendar;
    private DateFormat dateFormat;
    private SimpleDateFormat dayFormat;
    /**
     * Reassigned on every date click and fetched again by tag in onResume.
     */
    private DatePickerDialog datePickerDialog;
    private Methods mMethod;
    private DataBaseHelper db;
    private CollapsingToolbarLayout clToolBar;
    private ImageView imgLogo;

    private boolean isFrom = false;
    private boolean isTo = false;

    /**
     * Ids passed to getRacesLoad; set when a suggestion is picked, then overwritten from the typed
     * text by validateFromCity/validateToCity just before the search, 0 when no station matches.
     */
    private int idFrom, idTo;
    /**
     * Kept in step with calendar by update(), so it always matches the date shown on screen.
     */
    private String dateTravel;
    private FloatingActionButton fab_search;

    private SaveData saveData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadData writes into tv_date and tv_day and sets the search button icon, so the views
        // must already be found.
        loadView();
        loadData();
        loadStation();
    }

    @Override
    protected int getLayoutResourceIdentifier() {
        return R.layout.ac_races_search;
    }

    private void loadView() {
        // Helpers are built before any view work; onStart and onDestroy also rely on mMethod being
        // set here.
        mMethod = new Methods(this);
        saveData = new SaveData(this);
        db = new DataBaseHelper(this);
        utils = new Utils(this);

        rl_date_show = (RelativeLayout) findViewById(R.id.rl_date_show);
        rl_date_show.setOnClickListener(this);

        imgLogo = (ImageView) findViewById(R.id.img_logo);
        imgLogo.setVisibility(View.VISIBLE);

        tvMessageProcess = (TextView) findViewById(R.id.message);
        tvMessageProcess.setVisibility(View.GONE);

        pbProcess = (ProgressBar) findViewById(R.id.progress);
        pbProcess.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.lv_tickets);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // List, message and progress views stay hidden until a search; getRacesLoad receives them
        // to fill and show.
        recyclerView.setVisibility(View.GONE);

        clToolBar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        fab_search = (FloatingActionButton) findViewById(R.id.fab_search);
        fab_search.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A transparent expanded title hides the toolbar title while the header is expanded, so
        // only the collapsed title shows.
        clToolBar.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));

        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_day = (TextView) findViewById(R.id.tv_day);
        actFromCity = (AutoCompleteTextView) findViewById(R.id.actFromCity);
        // Suggestions appear after the first typed character.
        actFromCity.setThreshold(1);
        actFromCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter that getStationsLoad set on this field; its
                // string id is parsed to an int, so a non-numeric id throws NumberFormatException.
                Station stationSelect = (Station) actFromCity.getAdapter().getItem(position);
                idFrom = Integer.parseInt(stationSelect.getId());
                isFrom = true;
            }
        });

        actToCity = (AutoCompleteTextView) findViewById(R.id.actToCity);
        actToCity.setThreshold(1);
        actToCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Station stationSelect = (Station) actToCity.getAdapter().getItem(position);
                idTo = Integer.parseInt(stationSelect.getId());
                isTo = true;
            }
        });

        // Only warns; loadStation still runs afterwards.
        if (!utils.isOnline()) {
            utils.showToast(getResources().getString(R.string.no_internet));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMethod.cancelTicketPay();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // cancelTicketPay runs every time the screen becomes visible and again on teardown.
        mMethod.cancelTicketPay();
    }

    private void loadData() {
        // calendar starts at the current moment, so the default travel date is today.
        calendar = Calendar.getInstance();
        fab_search.setImageDrawable(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_search).color(Color.WHITE).sizeDp(32));
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        dayFormat = new SimpleDateFormat(DAY_PATTERN, Locale.getDefault());
        // update() must follow the formatter setup above, since it uses dateFormat and dayFormat.
        update();
    }

    private void loadStation() {
        mMethod.getStationsLoad(actFromCity);
        mMethod.getStationsLoad(actToCity);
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

    private void update() {
        // tv_date gets the locale's long date form and tv_day the full weekday name, both from the
        // same calendar instant as dateTravel.
        tv_date.setText(dateFormat.format(calendar.getTime()));
        tv_day.setText(dayFormat.format(calendar.getTime()));
        SimpleDateFormat travelFormat = new SimpleDateFormat(TRAVEL_DATE_PATTERN, Locale.US);
        dateTravel = travelFormat.format(calendar.getTime());
    }

    @Override
    public void onClick(View v) {

        Calendar calendar_min = Calendar.getInstance();
        int year_min = calendar_min.get(Calendar.YEAR);
        int month_min = calendar_min.get(Calendar.MONTH);
        int day_min = calendar_min.get(Calendar.DAY_OF_MONTH);

        Calendar calendar_max = Calendar.getInstance();
        int year_max = calendar_max.get(Calendar.YEAR);
        // Latest selectable day is five months ahead; Calendar.add clamps the day, so January 31
        // gives June 30.
        calendar_max.add(Calendar.MONTH, 5);
        int day_max = calendar_max.get(Calendar.DAY_OF_MONTH);

        switch (v.getId()) {

            case R.id.fab_search:

                // Hides the keyboard from whichever view has focus, if any, so the results list is
                // not covered.
                View view = this.getCurrentFocus();

                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                if (utils.isOnline()) {
                    submitForm();
                    // Each check shows a toast and focuses a field that is empty or names no known
                    // city; otherwise it replaces idFrom/idTo with the id looked up from the field
                    // text, so the search runs only when both fields name known cities.
                    if (validateFromCity() && validateToCity()) {
                        // The logo is hidden to make room for the results.
                        imgLogo.setVisibility(View.GONE);
                        mMethod.getRacesLoad(idFrom, idTo, dateTravel, recyclerView, tvMessageProcess, pbProcess);
                    }
                } else {
                    utils.showToast(getResources().getString(R.string.no_internet));
                }

                break;
            case R.id.rl_date_show:
                // Opens on the currently chosen date; Calendar months are zero-based, as
                // DatePickerDialog expects.
                datePickerDialog = DatePickerDialog.newInstance(

                        this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog.setThemeDark(true);
                datePickerDialog.vibrate(true);

                datePickerDialog.setThemeDark(false);
                datePickerDialog.dismissOnPause(true);
                // Days before today and after the five-month limit cannot be picked.
                datePickerDialog.setMinDate(calendar_min);
                datePickerDialog.setMaxDate(calendar_max);

                datePickerDialog.setAccentColor(getResources().getColor(R.color.accent));
                datePickerDialog.setTitle(getResources().getString(R.string.title_date));
                // This tag lets onResume find the same dialog fragment after the activity is
                // recreated.
                datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day change; the time of day left from getInstance does not affect
        // the formatted strings.
        calendar.set(year, monthOfYear, dayOfMonth);
        update();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A dialog fragment restored by the FragmentManager does not carry this activity as its
        // listener, so it is reattached here under the tag used in show().
        datePickerDialog = (DatePickerDialog) getFragmentManager().findFragmentByTag(
                "Datepickerdialog");
        if (datePickerDialog != null) {
            datePickerDialog.setOnDateSetListener(this);
        }

    }

    /**
     * Returns the id of the station in the local table whose city is the input, else of the last
     * one whose city contains the input without its first character, or 0 when the input has two
     * characters or fewer or nothing matches; for "Omsk" it searches for "msk".
     */
    private int getSelectedCityId(String city) {

        int stationId = 0;

        if (city.length() > 2) {

            String cityWithoutFirstLetter = city.substring(1);

            ArrayList<Station> stations = db.getAllStation();
            for (int i = 0; i < stations.size(); i++) {
                if (stations.get(i).getCity().contains(cityWithoutFirstLetter)) {
                    stationId = Integer.parseInt(stations.get(i).getId());
                    Log.i("SELECTED", String.valueOf(stationId));
                    if (stations.get(i).getCity().equals(city)) {
                        break;
                    }
                }
                Log.i("SELECTED", stations.get(i).getCity());
            }
        }
        return stationId;
    }


    private boolean validateFromCity() {

        // The trimmed text is looked up; an empty field, like an unknown city, gives 0 and stops
        // the search.
        String ts = actFromCity.getText().toString().trim();

        idFrom = getSelectedCityId(ts);
        if (idFrom == 0) {
            utils.showToast("Не выбрано место отправления!");
            requestFocus(actFromCity);
            return false;
        }

        return true;
    }

    private boolean validateToCity() {

        String tc = actToCity.getText().toString().trim();

        idTo = getSelectedCityId(tc);
        if (idTo == 0) {
            utils.showToast("Не выбрано место прибытия!");
            requestFocus(actToCity);
            return false;
        }

        return true;
    }

    private void requestFocus(View view) {
        if (view.requestFocus()) {
            // Once the field takes focus, the soft keyboard is forced visible so the station can
            // be typed.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void submitForm() {
        // The departure check runs first; only when it passes is the arrival check run, so an
        // empty departure produces just its own toast here.
        if (!validateFromCity()) {
            return;
        }
        if (!validateToCity()) {
        }
    }
}
