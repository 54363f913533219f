/*
 * Holds one short status post, with its creation time string, id and text, and formats posts for
 * display. getCreated_at passes the stored string through twitterHumanFriendlyDate, which parses
 * the timestamp and returns a relative phrase such as "3 hours ago". ArrayListToText combines a
 * list of posts into HTML, each showing that phrase before its text.
 */
package opl.tnt.donate.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Status {
	private String created_at, id;
	private String text;



	public Status() {
		created_at = id = text = "";
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getCreated_at() {
		// Returns null when created_at does not parse, including the empty string set by the
		// constructor.
		return twitterHumanFriendlyDate(created_at);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public Status copy() {
		Status result = new Status();
		result.created_at = this.created_at;
		result.id = this.id;
		result.text = this.text;

		return result;
	}

	   /**
	    * The first post's text is enlarged, and every post is followed by two line breaks; only an
	    * empty list yields the fallback message, since each post adds markup even when its fields
	    * are empty.
	    */
	   public static String ArrayListToText(ArrayList<Status> list)
	    {
	        String text="";
	        int ii=0;

	        for (Status st:list)
	        {
	          if (ii==0)
	             text=text+"<i><small>"+st.getCreated_at()+" - </small></i>"+
	               " <big><font color='white'>"+st.getText()+"</font></big><br><br>";
	          else
	            text=text+"<i><small>"+st.getCreated_at()+" - </small></i>"
	                    +"<font color='white'>"+st.getText()+"</font><br><br>";
	          ++ii;
	        }

	        if (text.trim().equals("")) 
	        return
	                "Unable to get TTC Alerts at the time. Ensure your internet connection is working and try again.";
	        else return text;  
	    }
	
	public static String twitterHumanFriendlyDate(String date) {
	    // Parsing is strict and uses English names; any failure, including a null input, returns
	    // null.
	    final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
	    sdf.setLenient(false); // strict, will throw a ParseException if fails
	       Date oseDate;
	    try {
	  	  oseDate =  sdf.parse(date); 
	    } catch(Exception ses) { return null;}
	    
	 Date d = new Date();
	 
	 // Elapsed milliseconds; a timestamp in the future gives a negative value and therefore "right
	 // now". Example: 5,400,000 ms (90 minutes) is past 3,600,000 but under 7,200,000, so it gives
	 // "about 1 hour ago". Exactly 86,400,000 misses both the hours and the yesterday branches and
	 // reads "1 days ago".
	 Long to_now = d.getTime() - oseDate.getTime();
	
	 if(to_now < 7000) {
		  return "right now";
	 } else if(to_now < 60000) { 
		  return (int)Math.floor(to_now / 1000) + " seconds ago";
	} else if(to_now < 120000) { 
		return "about 1 minute ago";
	} else if(to_now < 3600000) { 
		return (int)Math.floor(to_now / 60000) + " minutes ago";
	} else if(to_now < 7200000){
		return "about 1 hour ago";
	} else if(to_now < 86400000) { 
		return (int)Math.floor(to_now / 3600000) + " hours ago";
	} else if (to_now > 86400000 
     && to_now < 172800000){
		return "yesterday";
	}
     else if (to_now < 31536000000L) { // 365 days
		return (int) Math.floor(to_now / 86400000) + " days ago";
    }

    return "over a year ago";
}

}
