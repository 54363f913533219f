package opl.tnt.donate.parser;

/**
 * Hands out a new parser of the given type.
 */
public class FeedParserFactory {

    public static StopParser getParser(ParserType type) {
        switch (type) {
            case ANDROID_SAX:
            default:
                return new AndroidSaxFeedParser();
        }
    }
}
