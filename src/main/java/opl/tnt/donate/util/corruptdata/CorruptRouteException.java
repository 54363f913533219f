package opl.tnt.donate.util.corruptdata;

/**
 * A route row in the database is missing or has malformed data.
 */
public class CorruptRouteException extends Exception {

    public CorruptRouteException(String message) {
        super(message);
    }
}
