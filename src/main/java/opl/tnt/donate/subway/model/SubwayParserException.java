package opl.tnt.donate.subway.model;

/**
 * A station page that could not be fetched. Unchecked, so the parser's callers need no throws
 * clause.
 */
public class SubwayParserException extends RuntimeException {

    public SubwayParserException(Exception cause) {
        super(cause);
    }
}
