/*
 * Exercises DataBaseHelper's station and reserved-ticket tables in one pass: rows are added, read
 * back field by field, then deleted.
 */
package bravatra.sanavto.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravatra.sanavto.model.Station;
import bravatra.sanavto.model.Ticket;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @Test
    public void stationsAndReservedTicketsAreStoredListedAndCleared() {
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        Station station = new Station();
        station.setId("7");
        station.setCity("Умань");
        db.addStation(station);
        // Adding a station whose id is already stored returns -1, the value SQLite's insert gives
        // on failure, and the list read below still holds one row.
        assertEquals(-1, db.addStation(station));

        Ticket ticket = new Ticket();
        ticket.setId("9001");
        ticket.setName("Иван");
        ticket.setSurname("Петренко");
        ticket.setPrice("180");
        ticket.setSeatNumber("12");
        // The stored ticket keeps id, first name, surname, price and seat number, checked below as
        // one joined string.
        db.addTicketReserve(ticket);

        ArrayList<Station> stations = db.getAllStation();
        assertEquals(1, stations.size());
        assertEquals("7 Умань", stations.get(0).getId() + " " + stations.get(0).getCity());
        ArrayList<Ticket> tickets = db.getAllReserveTicket();
        assertEquals("9001 Иван Петренко 180 12", tickets.get(0).getId() + " " + tickets.get(0).getName() + " "
                + tickets.get(0).getSurname() + " " + tickets.get(0).getPrice() + " " + tickets.get(0).getSeatNumber());

        // Both delete calls empty their tables, and the reads then return empty lists.
        db.deleteAllStation();
        db.deleteAllReserve();
        assertTrue(db.getAllStation().isEmpty());
        assertTrue(db.getAllReserveTicket().isEmpty());
    }
}
