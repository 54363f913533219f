package opl.tnt.donate.util.ttcchecker;

/**
 * The result of checking a route's local data against NextBus: valid, what is wrong, and a
 * message.
 */
public class Integrity {
    private final boolean valid;
    private final Incorrectness incorrectness;
    private final String msg;

    public Integrity(boolean valid, Incorrectness incorrectness, String msg) {
        this.valid = valid;
        this.incorrectness = incorrectness;
        this.msg = msg;
    }

    public boolean isValid() {
        return valid;
    }

    public Incorrectness getIncorrectness() {
        return incorrectness;
    }

    public String getMsg() {
        return msg;
    }
}
