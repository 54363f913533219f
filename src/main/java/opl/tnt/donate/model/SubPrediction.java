/*
 * Holds one arrival prediction as plain fields with getters and setters, plus helpers that render
 * its epoch time as a Toronto clock string, reduce seconds to a two-digit remainder, and order
 * predictions by minutes. The data source defaults to nextbus until set otherwise.
 */
package opl.tnt.donate.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds the data for a single prediction
 */
public class SubPrediction implements Comparable<SubPrediction>{
 Integer seconds = 0;
 /**
  * Starts at the same boxed zero as seconds, but the two are set independently afterwards.
  */
 Integer minutes =seconds;
 String routeTile = "";
 String vehicle = "";
 String affectedByLayover = "false";//default
 String epochTime = ""; 
 private String block="";
 private String dataSource=DATA_SOURCE_NEXTBUS;

 public static final String DATA_SOURCE_TTC_SIMPLE = "ttc-simple";
 public static final String DATA_SOURCE_NEXTBUS = "nextbus";

	public Integer getSeconds() {
		return seconds;
	}

	public void setSeconds(Integer seconds) {
		this.seconds = seconds;
	}

	public Integer getMinutes() {
		return minutes;
	}

	public void setMinutes(Integer minutes) {
		this.minutes = minutes;
	}

	public String getRouteTile() {
		return routeTile;
	}

	public void setRouteTile(String routeTile) {
		this.routeTile = routeTile;
	}

	public String getVehicle() {
		return vehicle;
	}

	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}

	public String getAffectedByLayover()
	{
		return affectedByLayover;
	}
	
	public void setAffectedByLayover(String affectedByLayover) 
	{
		this.affectedByLayover = affectedByLayover;
	}
	public String getEpochTime() {
		return epochTime;
	}
	public String getClockTime(boolean smallampm) {
		try{
			// epochTime is read as milliseconds since the epoch; an empty or non-numeric value
			// throws and falls through to "?".
			Date date = new Date(Long.parseLong(this.epochTime));
			DateFormat sdf=new SimpleDateFormat("h:mm aa");
			sdf.setTimeZone(TimeZone.getTimeZone("America/Toronto"));
			String res  = sdf.format(date);
			if(smallampm){
				// For example "3:05 PM" becomes "3:05 <small>pm</small>".
				return res.replace("AM", "<small>am</small>").replace("PM", "<small>pm</small>");
			}else{
				return res;
			}
		}catch(Exception e){
			return "?";
		}
	}
	public void setEpochTime(String epochTime) {
		this.epochTime = epochTime;
	}
	@Override
	public int compareTo(SubPrediction other) {
		// Sorts ascending by minutes: 3 against 7 gives -4, so the sooner arrival comes first.
		return this.minutes-other.getMinutes();
	}
	public String getSecondsComponentStringStringOnly() {
		try{
			// For example 125 seconds gives 5, shown as "05".
			return String.format("%02d", (this.seconds%60) );
		}catch(Exception e){
			return "????";
		}
	}
	public int getSecondsMod60(){
		return (this.seconds%60);
	}
	public void setBlock(String value) {
		this.block=value;
	}
	public String getBlock(){
		return this.block;
	}
	public String getDataSource(){
		return dataSource;
	}
	public void setDataSource(String dataSource){
		this.dataSource=dataSource;
	}
	public boolean isFromTTCSimple(){
		// Calling equals on the constant means a null data source yields false.
		return DATA_SOURCE_TTC_SIMPLE.equals(this.dataSource);
	}
}
