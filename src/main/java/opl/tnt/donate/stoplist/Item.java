package opl.tnt.donate.stoplist;

/**
 * An entry of a stop list: a stop, or a section title (a SectionItem) when isRouteTitle is true.
 */
public interface Item {
    boolean isRouteTitle();
}
