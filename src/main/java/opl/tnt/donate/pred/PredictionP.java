package opl.tnt.donate.pred;

import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.util.crowd.CrowdStatus;

/**
 * One arrival in the multi-stop tree. It sorts by minutes like SubPrediction, and adds the
 * direction tag and the passenger load the crowd service attaches.
 */
public class PredictionP extends SubPrediction {
    private String dirTag;
    private CrowdStatus.PassengerLoad passengerLoad;

    public PredictionP copy() {
        PredictionP p = new PredictionP();
        p.setSeconds(getSeconds());
        p.setMinutes(getMinutes());
        p.setRouteTile(getRouteTile());
        p.setVehicle(getVehicle());
        p.setAffectedByLayover(getAffectedByLayover());
        p.setEpochTime(getEpochTime());
        p.setBlock(getBlock());
        p.setDataSource(getDataSource());
        p.dirTag = dirTag;
        p.passengerLoad = passengerLoad;
        return p;
    }

    public String getDirTag() {
        return dirTag;
    }

    public void setDirTag(String dirTag) {
        this.dirTag = dirTag;
    }

    /**
     * Clock time of arrival, e.g. "5:07 PM".
     */
    public String getClockTime() {
        return getClockTime(false);
    }

    /**
     * The run number is the feed's block.
     */
    public String getRunNumber() {
        return getBlock();
    }

    public void setPassengerLoad(CrowdStatus.PassengerLoad passengerLoad) {
        this.passengerLoad = passengerLoad;
    }

    /**
     * Appended inside the "(time, V#, R#...)" text: ", Load N", or nothing without a load.
     */
    public String getPassengerLoadUI() {
        if (passengerLoad == null) {
            return "";
        }
        return ", Load " + passengerLoad.getLoad();
    }
}
