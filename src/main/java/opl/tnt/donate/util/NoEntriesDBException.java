package opl.tnt.donate.util;

/**
 * The database holds no entries of what was asked for.
 */
public class NoEntriesDBException extends Exception {

    public NoEntriesDBException(String message) {
        super(message);
    }
}
