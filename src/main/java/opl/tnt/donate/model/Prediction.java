/*
 * Holds the arrival predictions for one stop on one route as a list of SubPrediction entries and
 * renders them as plain text or HTML for different displays. Most readers sort that list in place
 * by SubPrediction's own ordering before picking entries. The list handed out by getSubPrediction
 * is therefore reordered by later reads, and its first entry is the one the other methods treat as
 * soonest. The seconds shown beside the leading time come from that first entry. Static helpers
 * map minutes to colour codes and pad single digits, and hasData marks a prediction built as
 * empty.
 */
package opl.tnt.donate.model;

import android.annotation.SuppressLint;
import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.TimeZone;

import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.Util;

public class Prediction {
	private String routeTitle, routeTag, stopTitle, directionDetailed,directionDetailedFormatted;
	private String stopTag;
	private boolean hasData;
	public static final String DATE_FORMAT_NOW = "h:mm a";
	/**
	 * Sentinel returned by getFirstPredictionInt when there is no usable first prediction, so
	 * callers compare against it rather than against a real minute count.
	 */
	public final static int FLAG_NO_PREDICTIONS_FOUND = 999999;
	final static String strCloseFont = "</font>";
	final static String strCloseFontBig = "</font></big>";

	private ArrayList<SubPrediction> subPredictions = new ArrayList<SubPrediction>();

	/**
	 * hasData starts true and is cleared only when isEmpty is true, so new Prediction(true)
	 * reports no data until setHasData is called.
	 */
	public Prediction(boolean isEmpty) {
		hasData = true;
		routeTitle = "";
		routeTag = "";
		stopTitle = "";
		directionDetailed="";
		directionDetailedFormatted="";
		stopTag = "";

		if (isEmpty) {
			setHasData(!isEmpty);
		}
	}

	public void setStopTag(String stopTag) {
		this.stopTag = stopTag;
	}

	public String getStopTag() {
		return stopTag;
	}

	public void setStopTitle(String stopTitle) {
		this.stopTitle = stopTitle;
	}

	public String getStopTitle() {
		return stopTitle;
	}

	public void setRouteTag(String routeTag) {
		this.routeTag = routeTag;
	}

	public String getRouteTag() {
		return routeTag;
	}

	public void setRouteTitle(String routeTitle) {
		this.routeTitle = routeTitle;
	}

	public String getRouteTitle() {
		return routeTitle;
	}

	/**
	 * Lists every entry in stored order, without sorting, each as its minutes followed by
	 * getClockTime(false) in brackets; getSMSFormat returns this same text.
	 */
	public String toString() {
		String minutes = "";
		int size = subPredictions.size();

		if (size == 0)
			minutes = "No predictions found, make sure you're connected to the internet";
		else if (size > 0) {
			for (int ii = 0; ii < size; ++ii) {
				minutes += subPredictions.get(ii).getMinutes().toString()
						+ " min" + " (" + subPredictions.get(ii).getClockTime(false)
						+ ") ";
			}
		}

		return minutes;
	}

	@SuppressLint("SimpleDateFormat")
	public static String now() {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);

		return sdf.format(cal.getTime());
	}

	public CharSequence getDate() {
		return "As of " + now() + "\n";
	}

	/**
	 * Builds an HTML block of up to four times: the soonest in big bold type with its seconds and
	 * a line break, the rest on one line separated by commas. With showDue, any zero-minute entry
	 * is shown as a red Due instead. The result always ends with <br>, and an empty list gives a
	 * grey N/A.
	 */
	public CharSequence getTimes(boolean showDue) { // clock time
		String minutes = "";
		int size = subPredictions.size();
		String font;

		if (size == 0) {
			minutes += "<font color='grey'>N/A</font>";
		} else if (size > 0) {
			Collections.sort(subPredictions);
			Integer mins;
			
			size = subPredictions.size();

			for (int ii = 0, crow = 0; ii < size; ++ii) {
				mins = subPredictions.get(ii).getMinutes();
				font = "<font color='" + Prediction.getColor(mins) + "'>";
				
				
				// Only the first row is wrapped in <big><b>, which is closed after that row's text
				// below.
				if (crow == 0)
				  minutes += "<big><b>";

				// A sole Due entry gets no <br> because nothing follows it.
				if (mins == 0 && size == 1 && showDue) {
					minutes += new StringBuilder()
							.append("<font color='red'>Due</font>").toString();
				} else if (mins == 0 && showDue){
					minutes += new StringBuilder()
							.append("<font color='red'>Due</font><br>").toString();
			    } else if (crow==0){
			    	minutes += new StringBuilder().append(font)
							.append(Prediction.cleanFormat(mins))
							.append(getSecondsComponentString()).append(" <small>min</small><br></font>")
							.toString();
			    } else {
			    	minutes = minutes + font
							+ Prediction.cleanFormat(mins)
							+ " <small>min</small></font>";
			    }
				
				if (crow==0)
					minutes +="</b></big>"; // end big b

				// at most four times are shown
				if (crow + 2 > 4)
					break;

				// The break check runs before this, so row 3 never gets a comma. For example, with
				// six entries row 0 ends in <br> and rows 1 to 3 come out as "8 min, 11 min, 14
				// min".
				if (size > 0 && (crow + 1) < size && (crow + 1) != 1)
                    minutes+=", "; // not after the first time nor at the end

				crow+=1;
			}
		}

		minutes += "<br>";

		return minutes;
	}
	
	  /**
	   * Returns the soonest entry as "Due" for zero or as "N min"; an empty list or a null minute
	   * count gives an empty string.
	   */
	  public CharSequence getFirstPrediction()
	    {
	        if (subPredictions.size() > 0)
	        {
	            Collections.sort(subPredictions);
	            Integer ans=subPredictions.get(0).getMinutes();

	            if (ans!=null)
	            {
	            	if (ans==0) return "Due";
	              return ans +" min";
	            }
	        }

	        return "";
	    }
	
	    /**
	     * Shows the two soonest minute counts, the first enlarged, each coloured by
	     * getColorForMyStops and joined by a small "&". With one entry only the first part is
	     * returned. An empty list, or any exception such as a null first minute count, gives an
	     * empty string.
	     */
	    public String getFirstTwoPrediction()
	    {
	       try {
	           if (subPredictions.size() > 0)
	           {
	               Collections.sort(subPredictions);
	               Integer ans1 = subPredictions.get(0).getMinutes();
	               Integer ans2 = null;
	

	               if (subPredictions.size()>1)
	                ans2=subPredictions.get(1).getMinutes();
	               
	               String ans1Text = ans1.toString();
	               String font = "<big><font color='"+ Prediction.getColorForMyStops(ans1) + "'>";
	               String font2 = null;

	               if (ans2!=null)
	               {
	            	   font2 = "<font color='"+ Prediction.getColorForMyStops(ans2) + "'>";
	                 return font+ans1Text+strCloseFontBig+"<small> & </small>"+font2 + ans2+strCloseFont;
	               } else if(ans1!=null)
	               {
	                 return font+ans1Text+strCloseFont;
	               }
	           }
	       } catch (Exception e) {}

	        return "";
	    }

	/**
	 * Parses the soonest minute count back to an int; a null count throws inside the try and, like
	 * an empty list, yields FLAG_NO_PREDICTIONS_FOUND.
	 */
	public int getFirstPredictionInt() {
		if (subPredictions.size() > 0) {
			Collections.sort(subPredictions);

			try {
				return Integer.parseInt(subPredictions.get(0)
						.getMinutes().toString());
			} catch (Exception exz) {
				return FLAG_NO_PREDICTIONS_FOUND;
			}
		} else
			return FLAG_NO_PREDICTIONS_FOUND;
	}
	
	   /**
	    * The size check rules out indexes past the end, so the list is sorted only when the entry
	    * can exist; a negative spot passes the check, but get throws, which is caught, so null is
	    * returned.
	    */
	   public SubPrediction getSubPredAt(int spot)
	    {
	        if (subPredictions.size() >= (spot+1))
	        {
	          Collections.sort(subPredictions);
	          
	          try {
	            return subPredictions.get(spot);
	          } catch(Exception exz){}
	        }
	        
	        return null;
	    }

	public int getFirstPredictionInSecondsInt() {
		if (subPredictions.size() > 0) {
			Collections.sort(subPredictions);

			try {
				return subPredictions.get(0).getSeconds();
			} catch (Exception exz) {
				return 0;
			}
		} else
			return 0;
	}

	/**
	 * Gives the seconds past the whole minute of the soonest entry: 125 seconds gives 5, which the
	 * string helpers show as "05".
	 */
	public int getSecondsComponent() {
		try {
			return getFirstPredictionInSecondsInt() % 60;
		} catch (Exception exz) {
			return 0;
		}
	}

    public String getSecondsComponentString() {
        return
        "<small>:" + String.format("%02d", getSecondsComponent()) + "</small>";
   }



    public String getSecondsComponentStringStringOnly() {
        return
        "" + String.format("%02d", getSecondsComponent());
   }

	/**
	 * Pads values under 10 with two leading spaces, e.g. 7 gives "  7"; negative values are padded
	 * too, and a null argument throws on unboxing.
	 */
	public static String cleanFormat(Integer min) {
		if (min < 10) {
			return "  " + min;
		} else
			return min + "";
	}

	/**
	 * Renders up to three entries horizontally. The soonest is coloured and bold with its seconds,
	 * followed by <br> when more entries follow. The second and third are small and white, with
	 * commas only where another entry follows. Due replaces only the first entry, never a later
	 * zero-minute one, and Html.fromHtml turns the markup into a styled Spanned.
	 */
	public CharSequence getPredictionsHorizontalFormat(boolean showDue) {
		String minutes;
		int size;
		String font;
		if (subPredictions == null || subPredictions.size() == 0) {
			// With no entries this rewrites the shared static Util.NO_PREDICTION_HORIZONTALFORMAT
			// before returning it, so other readers of that field see the last value chosen here.
			if (Util.isNextBusDark()) {
				Util.NO_PREDICTION_HORIZONTALFORMAT = "Tap for schedule";
			}else {
				Util.NO_PREDICTION_HORIZONTALFORMAT = Util.NO_PREDICTION_HORIZONTALFORMAT_ORIGINAL;
			}
			
			
			return Util.NO_PREDICTION_HORIZONTALFORMAT;
		}
		minutes = "";
		size = subPredictions.size();

		Collections.sort(subPredictions);

		for (int ii = 0, crow = 0; ii < size; ++ii) {
			Integer mins = subPredictions.get(ii).getMinutes();

			// crow counts the rows already emitted, so breaking once it exceeds 2 caps the output
			// at three entries.
			if (crow > 2) {				
				break;
			}
			
			
			font = "<font color='" + Prediction.getColor(mins) + "'>";

			if (mins == 0 && showDue && ii==0) {
				if (size > 1) {
					minutes += new StringBuilder().append(font).append("<b>DUE,</b></font><br>").toString();
				}
				else {
					minutes += new StringBuilder().append(font).append("<b>DUE</b></font>").toString();
				}
			} else if (crow == 0) { // NOT DUE
				if (size > 1) {
					minutes += new StringBuilder().append(font).append("<b>")
							.append(mins + getSecondsComponentString()).append(" <small>min,</small></b></font><br>")
							.toString();
				} else {
					minutes += new StringBuilder().append(font).append("<b>")
							.append(mins + getSecondsComponentString()).append(" <small>min</small></b></font>")
							.toString();
				}
			} else if (crow == 1) {
				if (size > 2) {
					minutes += new StringBuilder()
							.append("<small><font color='white'>")
							.append(mins + " <small>min,</small> ")
							.append(strCloseFont).append("</small>")
							.toString();
				} else {
					minutes += new StringBuilder()
							.append("<small><font color='white'>")
							.append(mins + " <small>min</small>")
							.append(strCloseFont).append("</small>")
							.toString();
				}
			} else if (crow == 2) {
				minutes += new StringBuilder()
						.append("<small><font color='white'>")
						.append(mins + " <small>min</small>")
						.append(strCloseFont).append("</small>").toString();
			}

			crow += 1;
		}
		
		return Html.fromHtml(minutes);
	}

	/**
	 * Bands by minutes: 0, 1, 2 and 3 each get their own colour, 4 and 5 share one, and 6 or more,
	 * as well as any negative value, fall to green.
	 */
	public static String getColor(int minutes) {
		if (minutes == 0) {
			return "#fd3535";
		} else if (minutes == 1) {
			return "#ff6f31";

		} else if (minutes == 2) {
			return "#ff9f02";

		} else if (minutes == 3) {
			return "#ffcf02";

		} else if (minutes > 3 && minutes < 6) {
			return "#b1fc03";
		}

		else
			return "#00ff00"; // Green
	}
	
	 /**
	  * Same bands as getColor for 0 to 3, but 4 and above, and negatives, go straight to a
	  * different green.
	  */
	 public static String getColorForMyStops(int minutes)
	    {
	        if (minutes == 0)
	        {
	            return "#fd3535";
	        } else if (minutes == 1)
	        {
	            return "#ff6f31";
	        } else if (minutes == 2)
	        {
	            return "#ff9f02";

	        } else if (minutes == 3)
	        {
	            return "#f2c100";
	        }
	        else
	            return "#228B22"; // Green
	    }


	public void setHasData(boolean hasData) {
		this.hasData = hasData;
	}

	public boolean isHasData() {
		return hasData;
	}

	/**
	 * Prefers the detailed direction formatted by Stop.formatDirection; when that is null or
	 * empty, falls back to the route tag and dir, e.g. "504 West".
	 */
	public String getQuickStopInfo(String dir, String tag) {
		if (directionDetailed != null && !directionDetailed.equals("")) {
			return Stop.formatDirection(directionDetailed,true);
		}

		return routeTag + " " + dir;
	}

	public void setDirectionDetailed(String directionDetailed) {
		this.directionDetailed = directionDetailed;
	}

	public String getDirectionDetailed() {
		return this.directionDetailed;
	}

	public void setSubPrediction(ArrayList<SubPrediction> subPrediction) {
		this.subPredictions = subPrediction;
	}

	public ArrayList<SubPrediction> getSubPrediction() {
		return this.subPredictions;
	}

	/**
	 * Removes every entry whose getRouteTile differs from routeTile, working through the iterator
	 * so the list can change while it is walked; an entry with a null route tile throws.
	 */
	public void filterSubPredictions(String routeTile) {
		Iterator<SubPrediction> it = subPredictions.iterator();
		while (it.hasNext()) {
			SubPrediction sub = it.next();
			if (!sub.getRouteTile().equals(routeTile))
				it.remove();
		}
	}

	/**
	 * Sorts before the linear search, so when several entries share a vehicle the soonest is
	 * returned. A ConcurrentModificationException from the sort is reported, and the search still
	 * runs on the list as it stands.
	 */
	public SubPrediction getSubPredByVehicleID(String vid) {
		try {
			Collections.sort(subPredictions);
		}catch (ConcurrentModificationException cmex){
			CrashReporter.report(cmex);
		}

		for (SubPrediction subPrediction : subPredictions) {
			if (subPrediction.getVehicle().equals(vid))
				return subPrediction;
		}

		return null;
	}

	/**
	 * Same search without sorting, so the list order is left untouched and the first match in
	 * stored order wins.
	 */
	public SubPrediction getSubPredByVehicleIDNoSort(String vid) {
		for (SubPrediction subPrediction : subPredictions) {
			if (subPrediction.getVehicle().equals(vid))
				return subPrediction;
		}

		return null;
	}

	public CharSequence getSMSFormat(){
		return toString();
	}

	/**
	 * Creates the list on demand because setSubPrediction may have stored null.
	 */
	public void addSubPrediction(SubPrediction subprediction) {
		if (subPredictions == null) subPredictions = new ArrayList<SubPrediction>();
		subPredictions.add(subprediction);
	}
}
