package opl.tnt.donate.stoplist;

/**
 * A section title in a stop list, e.g. the route tag heading its stops.
 */
public class SectionItem implements Item {
    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isRouteTitle() {
        return true;
    }
}
