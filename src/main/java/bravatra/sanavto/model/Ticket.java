/*
 * Plain data holder for one ticket: passenger name, surname, phone, date, passenger label, seat
 * number, seat text and an active flag, on top of the route fields inherited from Race. The
 * overridden Race accessors only call super, so they behave exactly like the inherited ones.
 * Instances are filled through setters, from database rows or server JSON, and read back through
 * getters.
 */
package bravatra.sanavto.model;

public class Ticket extends Race {
    private String name;
    private String surname;
    private String phone;
    private String date;
    private String passager;
    /**
     * seatNumber and seat are separate values. The database stores and reads seatNumber, while
     * tickets parsed from the server fill seat.
     */
    private String seatNumber;
    private String seat;
    /**
     * Defaults to true, so a ticket counts as active unless a source explicitly sets it to false.
     */
    private boolean active = true;

    public String getPassager() {
        return passager;
    }

    public void setPassager(String passager) {
        this.passager = passager;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getSeatNumber() {
        return seatNumber;
    }

    public void setSeatNumber(String seatNumber) {
        this.seatNumber = seatNumber;
    }

    public String getDate() {
        return date;
    }

    public boolean isActive() {
        return active;
    }

    public String getName() {
        return name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * These overrides, through setCityTo, add nothing beyond calling the Race implementation.
     */
    @Override
    public void setTimeTo(String timeTo) {
        super.setTimeTo(timeTo);
    }

    @Override
    public void setTimeFrom(String timeFrom) {
        super.setTimeFrom(timeFrom);
    }

    @Override
    public void setPrice(String price) {
        super.setPrice(price);
    }

    @Override
    public void setFreeSpace(String freeSpace) {
        super.setFreeSpace(freeSpace);
    }

    @Override
    public String getCityFrom() {
        return super.getCityFrom();
    }

    @Override
    public String getCityTo() {
        return super.getCityTo();
    }

    @Override
    public String getFreeSpace() {
        return super.getFreeSpace();
    }

    @Override
    public String getPrice() {
        return super.getPrice();
    }

    public String getSurname() {
        return surname;
    }

    @Override
    public String getTimeFrom() {
        return super.getTimeFrom();
    }

    @Override
    public String getTimeTo() {
        return super.getTimeTo();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void setCityFrom(String cityFrom) {
        super.setCityFrom(cityFrom);
    }

    @Override
    public void setCityTo(String cityTo) {
        super.setCityTo(cityTo);
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
