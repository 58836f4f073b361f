/*
 * Local SQLite storage for two tables, stations and reserved tickets, created on first open and
 * dropped and rebuilt whenever the schema version changes. Each table has a read-all method that
 * maps every row into a model object, an insert method and a delete-all method. Every call fetches
 * its own database handle from the helper, so callers need no open or close order. Ids are kept as
 * strings in the models but as integer keys in the tables, and the read methods convert them back.
 */
package bravatra.sanavto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import bravatra.sanavto.model.Station;
import bravatra.sanavto.model.Ticket;

public class DataBaseHelper extends SQLiteOpenHelper {
    // Logcat tag
    private static final String LOG = "DATA_BASE";
    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "SanBase";
    // Table Names
    private static final String TABLE_STATIONS = "stations";
    private static final String TABLE_RESERVATIONS_TICKETS = "reserTickets";

    private static final String KEY_STATION_ID = "station_id";
    private static final String KEY_STATION_NAME = "station_name";

    private static final String KEY_TICKETS_ID = "ticket_id";
    private static final String KEY_PASSAGER_NAME = "ticket_name";
    private static final String KEY_PASSAGER_SURNAME = "ticket_surnname";
    private static final String KEY_TICKETS_PRICE = "ticket_price";
    private static final String KEY_TICKETS_NUMBER = "ticket_number";


    /**
     * station_id is an INTEGER PRIMARY KEY, so inserting an id that already exists fails for that
     * row instead of overwriting it.
     */
    private static final String CREATE_TABLE_STATIONS = "CREATE TABLE " + TABLE_STATIONS + "(" + KEY_STATION_ID
            + " INTEGER PRIMARY KEY," + KEY_STATION_NAME + " TEXT" + ")";

    /**
     * Price and seat number are stored as TEXT. The surname column comes before the name column,
     * but the reads look columns up by name, so column order does not matter.
     */
    private static final String CREATE_TABLE_RESERVATIONS = "CREATE TABLE " + TABLE_RESERVATIONS_TICKETS + "(" + KEY_TICKETS_ID
            + " INTEGER PRIMARY KEY," + KEY_PASSAGER_SURNAME + " TEXT," + KEY_PASSAGER_NAME + " TEXT," + KEY_TICKETS_PRICE + " TEXT," + KEY_TICKETS_NUMBER + " TEXT" + ")";

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_STATIONS);
        db.execSQL(CREATE_TABLE_RESERVATIONS);
    }

    /**
     * Any version change discards every stored station and reservation; nothing is carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESERVATIONS_TICKETS);
        onCreate(db);
    }

    public ArrayList<Station> getAllStation() {
        ArrayList<Station> stations = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_STATIONS;
        SQLiteDatabase db = this.getReadableDatabase();
        // An empty table leaves moveToFirst false, so the method returns an empty list rather than
        // null.
        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Station station = new Station();
                // The integer key is turned back into text for the model, e.g. 12 becomes "12".
                station.setId(String.valueOf(c.getInt(c.getColumnIndex(KEY_STATION_ID))));
                station.setCity((c.getString(c.getColumnIndex(KEY_STATION_NAME))));
                stations.add(station);
            } while (c.moveToNext());
        }
        c.close();
        // The whole list is written to logcat at error level on each read.
        Log.e(LOG, stations.toString());
        return stations;
    }

    public long addStation(Station station) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues content = new ContentValues();
        // If the id is null, SQLite assigns the next rowid for the INTEGER PRIMARY KEY column.
        content.put(KEY_STATION_ID, station.getId());
        content.put(KEY_STATION_NAME, station.getCity());
        // insert returns the new row id, or -1 when the row is rejected, for example on a station
        // id that is already stored.
        long id = db.insert(TABLE_STATIONS, null, content);
        return id;
    }

    public void deleteAllStation() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes all rows but keeps the table, so later inserts still work.
        db.execSQL("delete from " + TABLE_STATIONS);
    }

    public ArrayList<Ticket> getAllReserveTicket() {
        ArrayList<Ticket> reserveTickets = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_RESERVATIONS_TICKETS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Ticket ticket = new Ticket();
                // Same key conversion as for stations: an integer ticket_id comes back as its
                // decimal text.
                ticket.setId(String.valueOf(c.getInt(c.getColumnIndex(KEY_TICKETS_ID))));
                ticket.setName(c.getString(c.getColumnIndex(KEY_PASSAGER_NAME)));
                ticket.setSurname(c.getString(c.getColumnIndex(KEY_PASSAGER_SURNAME)));
                ticket.setPrice(c.getString(c.getColumnIndex(KEY_TICKETS_PRICE)));
                ticket.setSeatNumber(c.getString(c.getColumnIndex(KEY_TICKETS_NUMBER)));
                reserveTickets.add(ticket);
            } while (c.moveToNext());
        }
        c.close();
        Log.e(LOG, reserveTickets.toString());
        return reserveTickets;
    }

    public long addTicketReserve(Ticket ticket) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues content = new ContentValues();
        // A null ticket id lets SQLite assign the rowid; a repeated id makes insert return -1 and
        // store nothing.
        content.put(KEY_TICKETS_ID, ticket.getId());
        content.put(KEY_PASSAGER_NAME, ticket.getName());
        content.put(KEY_PASSAGER_SURNAME, ticket.getSurname());
        content.put(KEY_TICKETS_PRICE, ticket.getPrice());
        content.put(KEY_TICKETS_NUMBER, ticket.getSeatNumber());
        long id = db.insert(TABLE_RESERVATIONS_TICKETS, null, content);
        // Logs the inserted values, including passenger name and surname, at error level.
        Log.e(LOG, content.toString());
        return id;
    }

    public void deleteAllReserve() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears every reservation row while keeping the table in place.
        db.execSQL("delete from " + TABLE_RESERVATIONS_TICKETS);
    }


}
