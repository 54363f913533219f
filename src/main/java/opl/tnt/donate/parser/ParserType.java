package opl.tnt.donate.parser;

/**
 * The feed parsers FeedParserFactory can hand out.
 */
public enum ParserType {
    ANDROID_SAX
}
