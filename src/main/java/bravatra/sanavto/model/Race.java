/*
 * Holds one trip found by a search, filled through its setters. RacesAdapter shows its cities,
 * times, travel time, price, free seats and bus name. Most values are kept as strings, in the form
 * they arrive in.
 */
package bravatra.sanavto.model;

public class Race {
    private String id;
    private String fromId;
    private String toId;
    private String cityFrom;
    private String cityTo;
    /**
     * This can be either an object holding a "free" count or a plain text; RacesAdapter shows the
     * count when it can parse one, and the text otherwise.
     */
    private String freeSpace;
    /**
     * Shown as given, followed by the currency; it is never parsed as a number.
     */
    private String price;
    private String timeFrom;
    private String timeTo;
    private String dateFrom;
    private String dateTo;
    private int ticketCountLimit;
    /**
     * Minutes, as RacesAdapter shows it with a minutes suffix; it is 0 until set.
     */
    private int travelTime;
    private String busName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getCityFrom() {
        return cityFrom;
    }

    public void setCityFrom(String cityFrom) {
        this.cityFrom = cityFrom;
    }

    public String getCityTo() {
        return cityTo;
    }

    public void setCityTo(String cityTo) {
        this.cityTo = cityTo;
    }

    public String getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(String freeSpace) {
        this.freeSpace = freeSpace;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public int getTicketCountLimit() {
        return ticketCountLimit;
    }

    public void setTicketCountLimit(int ticketCountLimit) {
        this.ticketCountLimit = ticketCountLimit;
    }

    public int getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(int travelTime) {
        this.travelTime = travelTime;
    }

    public String getBusName() {
        return busName;
    }

    public void setBusName(String busName) {
        this.busName = busName;
    }
}
