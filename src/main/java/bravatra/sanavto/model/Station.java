package bravatra.sanavto.model;

public class Station {
    private String id;
    private String city;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * The auto-complete field puts this text in place of what was typed when a station is picked.
     */
    @Override
    public String toString() {
        return city;
    }
}
