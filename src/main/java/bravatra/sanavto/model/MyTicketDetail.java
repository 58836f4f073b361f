package bravatra.sanavto.model;

/**
 * One row of the ticket detail: a title, its value and an iconics icon name such as "gmd-person".
 */
public class MyTicketDetail {
    private String title;
    private String value;
    private String icon;

    public MyTicketDetail(String title, String value, String icon) {
        this.title = title;
        this.value = value;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getIcon() {
        return icon;
    }
}
