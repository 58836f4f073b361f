/*
 * Holds one tariff line, filled through its setters, which TariffAdapter shows as the route, the
 * time and the price.
 */
package bravatra.sanavto.model;

public class Tariff {
    private String id;
    private String cityFrom;
    private String cityTo;
    /**
     * A display text, shown as is before the price.
     */
    private String time;
    private String price;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
