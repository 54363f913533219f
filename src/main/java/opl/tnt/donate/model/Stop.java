package opl.tnt.donate.model;

import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.Vector;

import opl.tnt.donate.pred.PredictionP;
import opl.tnt.donate.stoplist.Item;

/**
 * A stop on one route, with its location, direction text and any predictions loaded for it; the
 * stop list treats it as an Item.
 */
public class Stop implements Item {
	private String stopId = "";
	private String name = "";
	private String code = "";
	private String lon = "";
	private String lat = "";
	private String tag = "";
	private String direction = "";
	private String routeTag = "";
	private String customName = "";
	private boolean usesPreciseStopCode = true;
	private double distanceBetween;
	private Drawable dirIcon = null;
	private String directionDetailed="";
	private String infoFavouritesRouteDetailed="";

	/**
	 * Caps how many predictions getTimes renders, however many are loaded.
	 */
	static final int MAX_STOP_PREDICTIONS=5; 
	
	private Vector<PredictionP> predictions=new Vector<PredictionP>();//will contain predictions for this stop, if any

	public Stop(String ID, String N, String code) {
		setStopId(ID);setName(N);setCode(code);
	}
	public Stop(){}
	public Stop(String ID, String N, String code, String lon, String lat,
			String tag, String direction, String routeTag, String customName) {
		this.stopId = ID; this.name = N; this.code = code; //SMS code
		this.lon = lon; //longitude
		this.lat = lat; //latitude
		this.tag = tag;
		this.direction = direction;
		this.routeTag = routeTag;
		this.customName = customName;
	}


	/**
	 * The key is the tag immediately followed by the route tag, with no separator; for example tag
	 * "1234" and route "5" give "12345".
	 */
	public String getKey(){
		return this.getTag()+this.getRouteTag();
	}
	public void setStopId(String ID) { this.stopId = ID; } //SMS Code
	public String getStopId() { return stopId;  } //SMS Code

	public void setName(String N) { this.name = N; }
	public String getName() { return name; }

	public void setCode(String code) { this.code = code;  } //SMS code
	public String getCode() { return code;  } //SMS code

	public String toString() { return getName(); }

	public void setLon(String lon){ this.lon=lon; }
	public String getLon(){ return this.lon; }

	public void setLat(String lat){ this.lat=lat; }
	public String getLat(){ return this.lat; }

	public void setTag(String tag){ this.tag=tag; }
	public String getTag(){ return this.tag; }

	public void setDirection(String direction){ this.direction=direction; }
	public void setDirectionDetailed(String direction){ this.directionDetailed=direction; }
	public String getDirection(){ return this.direction; }

	/**
	 * Only the identity, location and direction fields are copied; customName,
	 * usesPreciseStopCode, distance, icon, predictions, directionDetailedNet and the other later
	 * fields keep their defaults in the copy.
	 */
	public Stop copy(){
		Stop temp=new Stop();
		temp.name=name;
		temp.stopId=stopId;
		temp.code=code;
		temp.direction=direction;
		temp.directionDetailed=directionDetailed;
		temp.tag=tag;
		temp.lon=lon;
		temp.lat=lat;
		temp.routeTag=routeTag;
		return temp;
	}
	public void setRouteTag(String routeTag) { this.routeTag = routeTag;} 
	public String getRouteTag() {return routeTag;} 

	/**
	 * customName, directionDetailedNet and infoFavouritesRouteDetailed are not covered here.
	 */
	public void fixNullEntries(){
		//NULL ENTRIES, SET TO ""
		if(code==null){ code="";  }
		// This runs before the later direction check, so a null direction ends up as "no
		// direction" rather than empty.
		if(direction==null){ direction="no direction";  }
		if(stopId==null){ stopId="";  }
		if(name==null){ name="";  }
		if(lon==null){ lon="";  }
		if(lat==null){ lat="";  }
		if(tag==null){ tag="";  }
		if(direction==null){ direction="";  }
		if(directionDetailed==null){ directionDetailed="";  }
		if(routeTag==null){ routeTag="";  }
	}
	public void setCustomName(String name) { this.customName = name; }
	public String getCustomName() { return customName; }

	//get a quick string with critical information about this bus stop
	public String getQuickInfo() {
		return routeTag + " " + getDirectionShort() + " " + getName();
	} 

	//get a longer string with detailed information about this bus stop
	public String getLongInfo2() {
		return "ROUTE: "+routeTag+"\nDIRECTION: "+directionDetailed+"\nSTOP: "+name+"\nSMS CODE: "+stopId+"\n";
	} 
	//get a longer string with detailed information about this bus stop
	public String getLongInfo() {
		return routeTag + "\n" + directionDetailed + "\n" + name + "\n" + stopId + " (SMS code)\n";
	} 
	public void setDistanceBetween(float d) { distanceBetween=d; }
	public double getDistanceBetween() { return distanceBetween; }
	public void setUsesPreciseStopCode(boolean b) { this.usesPreciseStopCode = b; } 
	public boolean isUsesPreciseStopCode() { return usesPreciseStopCode; } 

	/**
	 * Falls back to the plain direction when no detailed one is set; for example "East towards
	 * Kennedy Station" becomes "East to Kennedy Stn". A null directionDetailed throws here, so
	 * fixNullEntries should run first.
	 */
	public String getDirectionDetailed() {
		if(directionDetailed.length()==0){
			return this.direction;
		}
		return this.directionDetailed.replace("towards", "to").replace("Station", "Stn");
	}
	/**
	 * Matches " to " with its spaces so words that contain "to" are left alone.
	 */
	public String getDirectionDetailedLong() {
		if(directionDetailed.length()==0){
			return this.direction;
		}
		return this.directionDetailed.replace(" to ", " towards ").replace("Stn", "Station");
	}
	public String getDirectionDetailedActual() {
		if(directionDetailed.length()==0){
			return this.direction;
		}
		return this.directionDetailed;
	}
	/**
	 * Converts degrees to integer microdegrees; "43.6532" gives 43653200. The cast truncates
	 * toward zero, and a null or unparsable value gives 0.
	 */
	public int getGeoPointLat() {
		try{
			double a=Double.parseDouble(this.lat);
			return (int) (a*1E6);
		}catch(Exception e){
			return 0;
		}
	}
	public int getGeoPointLon() {
		try{
			double a=Double.parseDouble(this.lon);
			return (int) (a*1E6);
		}catch(Exception e){
			return 0;
		}
	}
	public boolean isRouteTitle(){ //used for association with listview item
		return false; //stop list displays stops only, never route titles
	}

	/**
	 * Field order must match the indices read by arrayToStop, 0 to 10. A delimiter inside any
	 * value would shift every later field when the line is split.
	 */
	public String getTextDelimitedFormat(String delimeter){
		return this.stopId+delimeter+//id
				this.name+delimeter+//Stop name
				this.code+delimeter+//SMS arrival code
				this.lon+delimeter+//LON
				this.lat+delimeter+//LAT
				this.tag+delimeter+//Stop tag for nextbus
				this.direction+delimeter+//stop direction
				this.routeTag+delimeter+//Route for stop
				this.customName+delimeter+//Long/custom name
				this.usesPreciseStopCode+delimeter+
				this.directionDetailedNet;//detailed directions (maybe empty)
	}
	/**
	 * Needs at least 10 elements; index 10 is optional. Any length other than 11 leaves the
	 * detailed direction empty.
	 */
	public static Stop arrayToStop(String[] temp) {
		Stop tempStop=new Stop();
		tempStop.setCode(temp[2]);
		tempStop.setCustomName(temp[8]);
		tempStop.setDirection(temp[6]);
		tempStop.setLat(temp[4]);
		tempStop.setLon(temp[3]);
		tempStop.setStopId(temp[0]);//nextbus stop id
		tempStop.setName(temp[1]);//Name of stop (short)
		tempStop.setRouteTag(temp[7]);
		tempStop.setTag(temp[5]);
		tempStop.setUsesPreciseStopCode(Boolean.parseBoolean(temp[9]));
		//optional detailed direction field -- check if is present
		if(temp.length==11){
			tempStop.setDirectionDetailedNet(temp[10]); //nextbus detailed directions (may be empty)
		}else{
			tempStop.setDirectionDetailedNet("");
		}
		return tempStop;
	}

	/**
	 * Returns "?" when direction is empty or null, since substring or the null call throws.
	 */
	public CharSequence getDirectionShort() {
		try{
			return this.direction.substring(0, 1);
		}catch(Exception e){
			return "?";
		}
	}
	public void setInfoFavouritesRouteDetailed(String bothRoutes) {
		this.infoFavouritesRouteDetailed=bothRoutes;
	}

	//return formatted route with only the route
	public CharSequence getRouteDetailed(boolean justShowRouteNumber) {
		//Return ONLY route number
		if(justShowRouteNumber){
			return Html.fromHtml("<b>"+routeTag+"</b>");
		}
		
		// With a cache present, nothing is rebuilt and the cached HTML is returned below.
		if(this.infoFavouritesRouteDetailed!=null && this.infoFavouritesRouteDetailed.length()>0){
			//return the cached version!
		}else{ //do not use cache as it does not exist, so try to make it new!
			String[] temp=directionDetailed.split("-");

			// Without a hyphen, the plain route tag is returned unbolded and nothing is cached.
			if(temp.length<=1){//only contains route/direction
				return getRouteTag();
			}else{
				int num=0;

				//ADD LATEST INFO (requires no cleaning!)
				if(temp.length>2 && temp[0].trim().equalsIgnoreCase(temp[1].trim())){
					num=1;//skip the first part when it repeats the second
				}
				this.infoFavouritesRouteDetailed=temp[num+1].trim().replace("towards", "to").replace("Station", "Stn");

				//ADD NICE FORMATTING (this is cached!)
				String[] temp2=this.infoFavouritesRouteDetailed.split(" ");
				int i=0;
				for(String s: temp2){
					if(i==0){
						this.infoFavouritesRouteDetailed="<b>"+s+"</b><small>"; //start bold of route number
					}else{
						this.infoFavouritesRouteDetailed=this.infoFavouritesRouteDetailed+" "+s;//continue adding
					}
					i++;
				}
				this.infoFavouritesRouteDetailed+="</small>";//close small tag (opened by bold from start)
			}
		}

		return Html.fromHtml(this.infoFavouritesRouteDetailed);
	}

	//Parse a saved "route-direction" string into formatted HTML, optionally keeping the route part in bold
	public static String formatDirection(String directionWithRouteNumber, boolean boldRoute) {
		try{
			String[] temp=directionWithRouteNumber.split("-");

			if(temp.length==2){
				String fres;
				if(boldRoute){//for favourite display
					fres=temp[0];
				}else{
					fres="";
				}
	
				//actually add route number
				fres+=temp[1].trim().replace("towards", "to").replace("Station", "Stn"); //clean up strange abbreviations from nextbus
	
				String[] temp2=fres.split(" ");
				int i=0;
				for(String s: temp2){
					if(i==0){
						if(boldRoute){
							fres="<b>"+s+" "; //for first bold (prepend image in favourites view)								
						}else{
							fres="<b>"+s+"</b><small>"; //bold
						}

					}else if(i==1 && boldRoute){ //bold the first part of the word after
						fres+="<b>"+s+"</b><small>";
					}else{
						fres=fres+" "+s; //continue adding
					}
					i++;
				}
				fres+="</small>";//close small tag (opened by bold)
				return fres;
			}
		}catch(Exception e){}
		return directionWithRouteNumber;
	}



	public void setDirIcon(Drawable d) {
		this.dirIcon=d;
	}
	public Drawable getDirIcon(){
		return dirIcon;
	}
	public void setPredictions(Vector<PredictionP> predictions) {
		this.predictions=predictions;
	}
	public Vector<PredictionP> getPredictions(){
		return this.predictions;
	}
	/**
	 * No predictions gives a grey "N/A". The result always ends in "<br>".
	 */
	public CharSequence getTimes(boolean wordDueEntry, boolean actualTime) {
		
		String res="";
		if(predictions.size()==0){
			res+="<font color='grey'>N/A</font>";
		}else if(predictions.size()>0){
			if(!actualTime){
				res+=this.getTimesCountDown(wordDueEntry,MAX_STOP_PREDICTIONS); //show in MIN and Seconds mostly
			}else{
				
				res+=getTimesClock(MAX_STOP_PREDICTIONS);//minutes with clock time, vehicle and run number
			}
		}
		
		return res+"<br>";
	}

	//TODO: add route tile and show vehicle # as well
	private String getTimesClockOld(int max) {
		int i=0;
		String fres="";
		
		int predSize=predictions.size();
		for(PredictionP p: predictions){
			int min=p.getMinutes();
			int sec=p.getSeconds();
			
			int virtD=min;
			String virtDStr="";
			
			String timesStop="<font color='" + Prediction.getColor(virtD) + "'>";
			
			if (i==0){ //bigger font for top result only font for first (quickest bus only in bus stop summary view, not range)
				fres+="<big><b>";//put most recent in bold
			}
	
			if(virtD == 0 && predSize == 1){//actual time display
				fres += "<font color='red'>" + p.getClockTime() + "</font>";
			}else if(virtD == 0){//actual time display
				fres += "<font color='red'>" + p.getClockTime() + "</font><br>";
			}else if(i == 0){//to allow multiple lines
				fres += timesStop + p.getClockTime() + virtDStr + "<br></font>" ;
			}else{
				fres += timesStop +  p.getClockTime() + "</font>";
			}
			
			if (i==0){
				fres+="</b></big>";//close <b> <big> and add a <br>
			}
			
			i++;
			if(i>=max){
				return fres;
			}else{
				if(predSize > 0 && i < predSize && i!=1){ //more than 1 item?
					fres+=", "; //show divider
				}
			}
		}
		return fres;
	}
	
	/**
	 * The first row is large and bold and has seconds. Later rows show whole minutes only, each
	 * ending in its own "<br>".
	 */
	private String getTimesClock(int max) {
		int i=0;
		String fres="";
		
		int predSize=predictions.size();
		for(PredictionP p: predictions){
			int min=p.getMinutes();
			int sec=p.getSeconds();
			int virtD=min;
			String timesStop="<font color='" + Prediction.getColor(virtD) + "'>";
			
			if (i==0){ //bigger font for top result only font for first (quickest bus only in bus stop summary view, not range)
				fres+="<big><b>";//put most recent in bold
			}
	
			if(i == 0){//to allow multiple lines	
				fres += timesStop + 
						Prediction.cleanFormat(min)+
						getSecondsComponentString(sec) +
						" <small><small>min ("+p.getClockTime()+", V#"+p.getVehicle()+", R#"+p.getRunNumber()+p.getPassengerLoadUI()+") </small></small><br></font>";
			}else{
				fres += timesStop +  
						Prediction.cleanFormat(min)+
						" <small>min ("+p.getClockTime()+", V#"+p.getVehicle()+", R# "+p.getRunNumber()+p.getPassengerLoadUI()+") </small></font><br>"; //skip seconds, as there will be splitting into lines
			}
			
			if (i==0){
				fres+="</b></big>";//close <b> <big> and add a <br>
			}
			
			i++;
			if(i>=max){
				return fres;
			}
		}
		return fres;
	}


	//Countdown display of bus arrival times
	//wordDueEntry = if the word Due is used if time is 0
	//max = maximum number of predictions shown
	private String getTimesCountDown(boolean wordDueEntry, int max) {
		int i=0;
		String fres="";
		
		int predSize=predictions.size();
		for(PredictionP p: predictions){
			int min=p.getMinutes();
			int sec=p.getSeconds();
			
			int virtD=min;
			
			String timesStop="<font color='" + Prediction.getColor(virtD) + "'>";
			
			if (i==0){ //bigger font for top result only font for first (quickest bus only in bus stop summary view, not range)
				fres+="<big><b>";//put most recent in bold
			}
	
			// A lone prediction gets no trailing break. Zero minutes shows the countdown form
			// unless wordDueEntry is set.
			if(virtD == 0 && predSize == 1 && wordDueEntry){//actual time display
				fres += "<font color='red'>Due</font>";
			}else if(virtD == 0 && wordDueEntry){//actual time display
				fres += "<font color='red'>Due</font><br>";
			}else if(i == 0){//to allow multiple lines
				fres += timesStop + Prediction.cleanFormat(min) + getSecondsComponentString(sec) + " <small>min</small><br></font>";
			}else{
				fres += timesStop + Prediction.cleanFormat(min) + " <small>min</small></font>"; 
			}
			
			if (i==0){
				fres+="</b></big>";//close <b> <big> and add a <br>
			}
			
			i++;
			if(i>=max){
				return fres;
			}else{
				if(predSize > 0 && i < predSize && i!=1){ //more than 1 item?
					fres+=", "; //show divider
				}
			}
		}
		return fres;
	}
	
	/**
	 * Shows seconds past the minute as two digits; 125 gives ":05".
	 */
	public static String getSecondsComponentString(int sec) {
		return "<small>:"+String.format("%02d", getSecondsComponent(sec))+"</small>";
	}
	public static int getSecondsComponent(int sec) {
		try{
			return sec%60;
		}catch(Exception e){
			return 0;
		}
	}
	private String directionDetailedNet="";
	private String dirTagNet="";
	private String firstVehicle=null;
	public void setDirectionDetailedNet(String s){
		this.directionDetailedNet=s;
	}
	//Expanded nextbus direction, filled from the basic direction if empty when requested
	public String getDirectionDetailedNet(boolean fixIfZeroWithBasic) {
		if(fixIfZeroWithBasic){
			if(directionDetailedNet==null || directionDetailedNet.equals("")){
				directionDetailedNet=Direction.Expand(getDirectionDetailedActual());
			}
		}
		return directionDetailedNet;
	}
	public void setDirTagNet(String s){
		this.dirTagNet=s;
	}
	//directionDetailed is the ACTUAL "friendly name" direction name, 
	//dirTagNet is the DIRECTION TAG
	public String getDirTagNet(){
		return this.dirTagNet;
	}
	public void setFirstVehicle(String v){
		this.firstVehicle=v;
	}
	public String getFirstVehicle(){
		return this.firstVehicle;
	}

	private SubPrediction subP=null;
	public void setSubP(SubPrediction s){
		this.subP=s;
	}
	public SubPrediction getSubP(){
		return this.subP;
	}
}
