/*
 * Network layer that calls the bus service's REST endpoints through Ion, parses the JSON replies
 * with Gson and pushes results into views, SaveData and the local database. Each request method
 * only queues its request and returns; the FutureCallback does the work on completion, so any
 * views passed in must still be usable then. Base URLs come from the system properties bus.api.url
 * and bus.site.url, each with a built-in default. Several methods first show a progress view and
 * hide the list, and their callback reverses that.
 */
package bravatra.sanavto.server;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import bravatra.sanavto.R;
import bravatra.sanavto.adapter.CustomerAdapter;
import bravatra.sanavto.adapter.RacesAdapter;
import bravatra.sanavto.adapter.TariffAdapter;
import bravatra.sanavto.adapter.UserTicketAdapter;
import bravatra.sanavto.database.DataBaseHelper;
import bravatra.sanavto.model.Race;
import bravatra.sanavto.model.Station;
import bravatra.sanavto.model.Tariff;
import bravatra.sanavto.model.Ticket;
import bravatra.sanavto.utils.SaveData;
import bravatra.sanavto.utils.Utils;

public class Methods {
    private SaveData mSaveData;
    private Activity mActivity;
    private Utils mUtils;
    /**
     * Created only by getStationsLoad and used only inside its callback.
     */
    private DataBaseHelper db;

    public Methods(Activity context) {
        mActivity = context;
        mSaveData = new SaveData(context);
        mUtils = new Utils(context);
    }

    /**
     * Fetches the account for a phone number and stores its name through SaveData. A reply whose
     * text contains "error" anywhere, even inside a value, gets the error toast. A null reply, an
     * empty array or a missing name field throws inside the try and ends in the same toast. A JSON
     * null name is skipped without any message.
     */
    public void getUserInfo(String phone) {
        Ion.with(mActivity)
                .load(System.getProperty("bus.api.url", "http://api.bus-company.example") + "/restApi/userInfo/" + phone)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        try {
                            if (result.toString().contains("error")) {
                                mUtils.showToast("Ошибка получения даных! Возможно Вы еще не покупали у нас билеты!");
                            } else if (!result.get(0).getAsJsonObject().get("name").isJsonNull()) {
                                String name = result.get(0).getAsJsonObject().get("name").getAsString();
                                mSaveData.putUserName(name);
                            }

                        } catch (Exception ex) {
                            mUtils.showToast("Ошибка получения даных! Возможно Вы еще не покупали у нас билеты!");
                        }

                    }
                });
    }

    /**
     * Syncs stations from the server into the local database, then binds an autocomplete adapter
     * over the stored stations.
     */
    public void getStationsLoad(final AutoCompleteTextView mSearchStart) {
        db = new DataBaseHelper(mActivity);
        Ion.with(mActivity)
                .load(System.getProperty("bus.api.url", "http://api.bus-company.example") + "/restApi/stations.json")
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        // store the stations when the server has more than the local database
                        try {
                            // Server rows are written only when the server sends more than are
                            // stored. With 40 on the server and 35 stored, all 40 are inserted
                            // again; ids already present are rejected by the primary key, so only
                            // the new rows are added.
                            if (result.size() > db.getAllStation().size()) {
                                for (int i = 0; i < result.size(); i++) {
                                    JsonObject obj = result.get(i).getAsJsonObject();
                                    Station station = new Station();
                                    // A JSON null id or city leaves that field unset; a missing
                                    // key throws and stops the loop, keeping the rows already
                                    // inserted.
                                    if (!(obj.get("id").isJsonNull())) {
                                        station.setId(obj.get("id").getAsString());
                                    }
                                    if (!(obj.get("city").isJsonNull())) {
                                        station.setCity(obj.get("city").getAsString());
                                    }
                                    db.addStation(station);
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Runs after the try, so the field gets an adapter even when the request
                        // failed, built from whatever stations were stored earlier.
                        CustomerAdapter adapter = new CustomerAdapter(mActivity, R.layout.item_autocomplate, db.getAllStation());
                        mSearchStart.setAdapter(adapter);
                    }
                });
    }

    /**
     * Loads the tariff list from the site, caches the raw JSON through SaveData and shows the
     * parsed tariffs in the list.
     */
    public void getTariffListLoad(final ListView mLvTariffs, final RelativeLayout mRelLayoutProgressTariffs) {
        final ArrayList<Tariff> tariffList = new ArrayList<>();
        mLvTariffs.setVisibility(View.GONE);
        mRelLayoutProgressTariffs.setVisibility(View.VISIBLE);

        Ion.with(mActivity)
                .load(System.getProperty("bus.site.url", "http://www.bus-company.example") + "/tariff.json")
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {

                        // Only a reply with more than two elements is cached; an array of 3 is
                        // stored, while 2 or fewer, or a null reply, leaves the earlier cache in
                        // place.
                        if (result != null && result.size() > 2) {
                            mSaveData.putTariff(result.toString());
                        }
                        try {
                            // A null reply throws here, so the catch leaves the list empty. An
                            // entry missing one of the four keys also throws and ends the loop,
                            // keeping the tariffs parsed before it.
                            for (int i = 0; i < result.size(); i++) {
                                JsonObject obj = result.get(i).getAsJsonObject();
                                Tariff tariff = new Tariff();
                                // The id is the entry's position in the reply, e.g. the third
                                // tariff gets "2", not an id sent by the server.
                                tariff.setId(String.valueOf(i));
                                if (!(obj.get("cityFrom").isJsonNull())) {
                                    tariff.setCityFrom(obj.get("cityFrom").getAsString());
                                }
                                if (!(obj.get("cityTo").isJsonNull())) {
                                    tariff.setCityTo(obj.get("cityTo").getAsString());
                                }
                                if (!(obj.get("time").isJsonNull())) {
                                    tariff.setTime(obj.get("time").getAsString());
                                }

                                if (!(obj.get("price").isJsonNull())) {
                                    tariff.setPrice(obj.get("price").getAsString());
                                }
                                tariffList.add(tariff);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        TariffAdapter adapter = new TariffAdapter(mActivity, tariffList);
                        mLvTariffs.setAdapter(adapter);
                        mLvTariffs.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE, so the progress layout keeps its space in
                        // the screen.
                        mRelLayoutProgressTariffs.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * Posts from, to and date as a JSON body and shows the matching races in the recycler view.
     */
    public void getRacesLoad(final int from, final int to, final String date, final RecyclerView mLvRaceList, final TextView mTvNotFound,
                             final ProgressBar mProgressBar) {
        // The not-found text stays visible unless at least one race is parsed, because only the
        // loop body hides it.
        mTvNotFound.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mLvRaceList.setVisibility(View.GONE);
        final List<Race> raceList = new ArrayList<>();

        JsonObject param = new JsonObject();
        param.addProperty("from", from);
        param.addProperty("to", to);
        param.addProperty("date", date);
        Ion.with(mActivity)
                .load(System.getProperty("bus.api.url", "http://api.bus-company.example") + "/restApi/races.json")
                .setJsonObjectBody(param)
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        // Any reply containing "error" shows the first element's error value, and
                        // parsing then still runs over the same array.
                        if (result != null && result.toString().contains("error")) {
                            mUtils.showMessage(result.get(0).getAsJsonObject().get("error").getAsString());
                        }
                        try {
                            for (int i = 0; i < result.size(); i++) {
                                JsonObject obj = result.get(i).getAsJsonObject();
                                Race race = new Race();

                                if (!(obj.get("id").isJsonNull())) {
                                    race.setId(obj.get("id").getAsString());
                                }
                                if (!(obj.get("stationFromId").isJsonNull())) {
                                    race.setFromId(obj.get("stationFromId").getAsString());
                                }
                                if (!(obj.get("stationToId").isJsonNull())) {
                                    race.setToId(obj.get("stationToId").getAsString());
                                }
                                if (!(obj.get("stationFromName").isJsonNull())) {
                                    race.setCityFrom(obj.get("stationFromName").getAsString());
                                }
                                if (!(obj.get("stationToName").isJsonNull())) {
                                    race.setCityTo(obj.get("stationToName").getAsString());
                                }
                                if (!(obj.get("freeSeats").isJsonNull())) {
                                    // freeSeats must be a JSON object; its serialized text is
                                    // stored, so the adapter receives a JSON string, not a count.
                                    race.setFreeSpace(obj.get("freeSeats").getAsJsonObject().toString());
                                }
                                if (!(obj.get("price").isJsonNull())) {
                                    race.setPrice(obj.get("price").getAsString());
                                }
                                if (!(obj.get("dateTimeFrom").isJsonNull())) {
                                    race.setTimeFrom(mUtils.dateToFormat(obj.get("dateTimeFrom").getAsString()));
                                }
                                if (!(obj.get("dateTimeTo").isJsonNull())) {
                                    race.setTimeTo(mUtils.dateToFormat(obj.get("dateTimeTo").getAsString()));
                                }
                                if (!(obj.get("ticketCountLimit").isJsonNull())) {
                                    race.setTicketCountLimit(obj.get("ticketCountLimit").getAsInt());
                                }
                                if (!(obj.get("travelTime").isJsonNull())) {
                                    race.setTravelTime(obj.get("travelTime").getAsInt());
                                }
                                if (!(obj.get("busName").isJsonNull())) {
                                    race.setBusName(obj.get("busName").getAsString());
                                }

                                raceList.add(race);
                                // These run inside the loop, so after the first parsed race the
                                // list is visible. Each later race replaces the adapter with one
                                // over the same growing list.
                                RacesAdapter adapter = new RacesAdapter(mActivity, raceList);
                                mLvRaceList.setAdapter(adapter);
                                mLvRaceList.setVisibility(View.VISIBLE);
                                mTvNotFound.setVisibility(View.GONE);
                                mProgressBar.setVisibility(View.GONE);
                            }

                        } catch (Exception ex) {
                            // A null reply or a failure on any entry lands here; races parsed
                            // before the failure stay in the list.
                            mUtils.showMessage("Нет информации на выбраное время!");
                        }
                        // Hides the progress bar in every outcome, including errors.
                        mProgressBar.setVisibility(View.GONE);

                    }
                });
    }

    /**
     * Posts routeId to the actual-race endpoint and logs the raw reply. Nothing adds to raceList,
     * so callers always receive an empty list.
     */
    public List<Race> getActualRace(int routeId) {
        final List<Race> raceList = new ArrayList<>();
        final JSONObject param1 = new JSONObject();
        try {
            param1.put("routeId", routeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The org.json object is parsed again into a Gson JsonObject because Ion's
        // setJsonObjectBody takes the Gson type.
        JsonObject ja = new JsonParser().parse(param1.toString()).getAsJsonObject();
        Ion.with(mActivity)
                .load(System.getProperty("bus.api.url", "http://api.bus-company.example") + "/restApi/raceActual.json")
                .setJsonObjectBody(ja)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.i("RACE_ACTUAL", String.valueOf(result));
                    }
                });
        return raceList;
    }

    /**
     * Requests the tickets bought with a phone number. A null reply shows the no_internet string
     * and an empty array shows a message. In both cases the list stays hidden and only the
     * progress is removed.
     */
    public void getUserTicketsList(final ListView mLvUserTickets, final RelativeLayout mRelLayoutProgressTickets, final String phone) {
        mRelLayoutProgressTickets.setVisibility(View.VISIBLE);
        mLvUserTickets.setVisibility(View.GONE);
        try {
            Ion.with(mActivity)
                    .load(System.getProperty("bus.api.url", "http://api.bus-company.example") + "/restApi/ticketsByPhone/" + phone)
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray result) {
                            if (result == null) {
                                mUtils.showMessage(mActivity.getString(R.string.no_internet));
                                mRelLayoutProgressTickets.setVisibility(View.GONE);
                            } else if (result.size() == 0) {
                                mUtils.showMessage("Список билетов пуст!");
                                mRelLayoutProgressTickets.setVisibility(View.GONE);
                            } else {
                                // Caches the raw array through SaveData before parsing, so the
                                // stored copy keeps the server's order.
                                mSaveData.putUserTicket(result.toString());
                                getParseDataTicket(result, mLvUserTickets, mRelLayoutProgressTickets, phone);
                            }
                        }
                    });
        } catch (Exception ex) {

        }

    }

    /**
     * Builds tickets from the reply in reverse order: for 3 entries the list shows indexes 2, 1,
     * 0. Each id is the entry's index in the reply, so the first ticket shown there has id "2".
     * The adapter is set and the list shown even if every entry was dropped.
     */
    public void getParseDataTicket(final JsonArray result, final ListView mLvUserTickets, final RelativeLayout mRelLayoutProgressTickets, final String phone) {
        ArrayList<Ticket> userTicketArrayList = new ArrayList<>();
        for (int i = result.size() - 1; i >= 0; i--) {
            JsonObject object = result.get(i).getAsJsonObject();
            Ticket userTicket = new Ticket();
            userTicket.setId(String.valueOf(i));
            // An entry missing any key read below, or with a bad value, throws and is dropped
            // without a message; the other tickets are still shown.
            try {

                if (!(object.get("city_from").isJsonNull())) {
                    userTicket.setCityFrom(object.get("city_from").getAsString());
                }
                if (!(object.get("city_to").isJsonNull())) {
                    userTicket.setCityTo(object.get("city_to").getAsString());
                }
                if (!(object.get("time_go").isJsonNull())) {
                    // Keeps the first five characters, e.g. "08:30:00" becomes "08:30"; a shorter
                    // string throws and drops the ticket.
                    userTicket.setTimeFrom(object.get("time_go").getAsString().substring(0, 5));
                }

                if (!(object.get("date_go").isJsonNull())) {
                    userTicket.setDateFrom(mUtils.dateToMyTickets(object.get("date_go").getAsString()));
                }

                if (!(object.get("time_arrival").isJsonNull())) {
                    userTicket.setTimeTo(object.get("time_arrival").getAsString().substring(0, 5));
                }

                if (!(object.get("date_arrival").isJsonNull())) {
                    userTicket.setDateTo(mUtils.dateToMyTickets(object.get("date_arrival").getAsString()));
                }

                if (!(object.get("total_price").isJsonNull())) {
                    userTicket.setPrice(object.get("total_price").getAsString());
                }
                if (!(object.get("places").isJsonNull())) {
                    // places goes into seat, not seatNumber.
                    userTicket.setSeat(object.get("places").getAsString());
                }
                // The phone comes from the argument, not from the reply.
                userTicket.setPhone(phone);
                if (!(object.get("name").isJsonNull())) {
                    userTicket.setPassager(object.get("name").getAsString());
                }
                if (!(object.get("active").isJsonNull())) {
                    // Without an active value the ticket keeps its default of true.
                    userTicket.setActive(object.get("active").getAsBoolean());
                }
                userTicketArrayList.add(userTicket);
            } catch (Exception ex) {
            }
        }
        UserTicketAdapter adapter = new UserTicketAdapter(mActivity, userTicketArrayList);
        mLvUserTickets.setAdapter(adapter);
        mRelLayoutProgressTickets.setVisibility(View.GONE);
        mLvUserTickets.setVisibility(View.VISIBLE);
    }


    /**
     * Sends the ticket ids stored as a JSON array string in SaveData to the reject endpoint, then
     * clears the stored value. Nothing is sent when no ids are stored.
     */
    public void cancelTicketPay() {

        if (mSaveData.getTicketIdTemp() != null) {
            JsonParser parser = new JsonParser();
            // The stored text must parse as a JSON array; anything else throws here, before any
            // request is made.
            JsonElement tradeElement = parser.parse(mSaveData.getTicketIdTemp());
            JsonArray trade = tradeElement.getAsJsonArray();
            Ion.with(mActivity)
                    .load(System.getProperty("bus.api.url", "http://api.bus-company.example") + "/restApi/rejectTicket.json")
                    .setJsonArrayBody(trade)
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray result) {
                            if (result != null && result.toString().contains("info")) {
                            }
                            // Cleared on every completion, failure included, so a later call does
                            // not send the same ids again.
                            mSaveData.putTicketIdTemp(null);
                        }
                    });
        }
    }

}
