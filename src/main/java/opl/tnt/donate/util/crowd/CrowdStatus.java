/*
 * Holds the passenger loads from one fetch as a list. Each load pairs a vehicle id and a crowding
 * level with an update time.
 */
package opl.tnt.donate.util.crowd;

import java.util.List;

public class CrowdStatus {

    public void add(PassengerLoad passengerLoad) {
        passengerLoads.add(passengerLoad);
    }

    public List<PassengerLoad> getPassengerLoads() {
        return passengerLoads;
    }

    /**
     * The constructor keeps the caller's list itself, so add writes straight into it and
     * getPassengerLoads returns that same list.
     */
    private final List<PassengerLoad> passengerLoads;

    public CrowdStatus(List<PassengerLoad> passengerLoads) {
        this.passengerLoads = passengerLoads;
    }

    public static class PassengerLoad {
        private final long lastUpdated;
        private final String vehicleId;
        private final int load;

        public PassengerLoad(long lastUpdated, String vehicleId, int load) {
            this.lastUpdated = lastUpdated;
            this.vehicleId = vehicleId;
            this.load = load;
        }

        public long getLastUpdated() {
            return lastUpdated;
        }

        public String getVehicleId() {
            return vehicleId;
        }

        public int getLoad() {
            return load;
        }
    }
}
