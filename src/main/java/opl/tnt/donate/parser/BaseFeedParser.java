/*
 * Holds the element and attribute names the SAX parser subclasses use to find nodes in the feed
 * XML, and declares StopParser so each subclass must supply its parse methods.
 */
package opl.tnt.donate.parser;

public abstract class BaseFeedParser implements StopParser {

	static final String CHANNEL = "channel";
	static final String PUB_DATE = "pubDate";
	static final String DESCRIPTION = "description";
	static final String LINK = "link";
	static final String TITLE = "title";
	static final String ITEM = "item";
    static final String ROUTE = "route";
    static final String DIRECTION = "direction";
    static final String STOP = "stop";
    static final String LAT = "lat";
    static final String LON = "lon";
    /**
     * NAME reads the same "title" attribute as TITLE; parseRoute reads route and stop titles
     * through it.
     */
    static final String NAME = "title";
    static final String STOP_ID = "stopId";
    static final String CODE = "";
    static final String PREDICTIONS = "predictions";
    protected static final String PREDICTION = "prediction";
    static final String MINUTES = "minutes";
    static final String SECONDS = "seconds";
    static final String EPOCH_TIME = "epochTime";
    static final String DIRTAG = "dirTag";

}
