/*
 * Serializable record of one change for a tag, with a date, counts of changed stops and
 * directions, and an operation name parsed leniently into the enum. Equality and hashing go by tag
 * alone.
 */
package opl.tnt.donate.util.dataSync.models;

import java.io.Serializable;

public class NextbusDelta implements Serializable {
    public String tag;
    public int date;
    public int deltaStops;
    public int deltaDirections;
    public String op;
    
    public String getTag() {
        return tag;
    }

    public int getDate() {
        return date;
    }

    /**
     * Zero or negative counts on both fields mean there is nothing to apply.
     */
    public boolean hasDeltas() {
        return deltaStops > 0 || deltaDirections > 0;
    }

    public Operation getOperation() {
        if (this.op == null) {
            return Operation.UNDEFINED;
        }
        try {
            return Operation.valueOf(this.op);
        } catch (IllegalArgumentException e) {
            return Operation.UNDEFINED;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof NextbusDelta) {
            NextbusDelta other = (NextbusDelta) obj;
            // If either tag is null this falls through to reference equality, so two untagged
            // deltas match only when they are the same object.
            if (other.getTag() != null && getTag() != null) {
                return other.getTag().equals(getTag());
            }
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        if (tag == null) {
            return 0;
        }
        return tag.hashCode();
    }

    public enum Operation {
        DELETE, UPDATE, ADD, NONE, UNDEFINED
    }

}
