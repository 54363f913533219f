/*
 * Holds one arrival prediction as four strings (vehicle type, minutes to arrival, crowding index,
 * destination sign), set once by a constructor and afterwards only read through the getters or
 * toString.
 */
package opl.tnt.donate.util.ttcapi.nextBus;

/**
 * POJO to store details about the next bus
 * 
 */
public class TTCNextBus {
	private String vehicleType;
	private String nextBusMinutes;
	private String crowdingIndex;
	private String destinationSign;

	/**
	 * Leaves destinationSign null, which toString then prints as null between its quotes.
	 */
	public TTCNextBus(String vehicleType, String minutes, String crowdIndex) {
		this(vehicleType, minutes, crowdIndex, null);

	}

	public TTCNextBus(String vehicleType, String nextBusMinutes,
			String crowdingIndex, String destinationSign) {
		this.vehicleType = vehicleType;
		this.nextBusMinutes = nextBusMinutes;
		this.crowdingIndex = crowdingIndex;
		this.destinationSign = destinationSign;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public String getNextBusMinutes() {
		return nextBusMinutes;
	}

	public String getCrowdingIndex() {
		return crowdingIndex;
	}

	public String getDestinationSign() {
		return destinationSign;
	}

	@Override
	public String toString() {
		return "NextBus{" + "vehicleType='" + vehicleType + '\''
				+ ", nextBusMinutes=" + nextBusMinutes + ", crowdingIndex="
				+ crowdingIndex + ", destinationSign='" + destinationSign + '\'' + '}';
	}
}
