/*
 * Models one direction of a transit route: its name, tag and title, the route tag it belongs to,
 * and its stops, held three ways. Those are a list of stop tag strings, a comma-separated raw tag
 * string and a list of Stop objects. setObjStops(String, boolean) fills the Stop objects by
 * fetching the stops for this title and route through Util.dh. Unless all stops are wanted, it
 * keeps only those whose tags appear in the raw string, in that string's order. Static helpers
 * rewrite direction labels: they shorten and expand words, insert a route letter, toggle a
 * repeated leading prefix and compare labels with that prefix ignored.
 */
package opl.tnt.donate.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opl.tnt.donate.util.Util;

public class Direction {
    private String title, tag, name;
    /**
     * Stop tags as separate strings, read by getStopsAsString and getSizeOfStops; this list is
     * kept apart from strRawStops.
     */
    private ArrayList<String> strStops;
    private ArrayList<Stop> objStops;
    /**
     * strRawStops holds comma-separated stop tags; it drives the filtering in setObjStops and the
     * counts in getStopsAsArray and getNumStops.
     */
    private String routeTag, strRawStops, useForUI;
    private static final String EAST = "East", WEST = "West", NORTH = "North", SOUTH = "South", END=" End";

    public Direction() {
        title = tag = name = "";
        strStops = new ArrayList<String>();
        objStops = new ArrayList<Stop>();
        routeTag = strRawStops = "";
        useForUI = "";
    }

    /**
     * Title, tag and name all start as dirName. useForUI is not set here, so it stays null until
     * setUseForUI is called, while the no-argument constructor sets it to an empty string.
     */
    public Direction(String dirName, String routeTag) {
        this.title = dirName;
        this.tag = dirName;
        this.name = dirName;
        this.strStops = new ArrayList<String>();
        this.objStops = new ArrayList<Stop>();
        this.routeTag = routeTag;
        this.strRawStops = "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    /**
     * The copy shares this object's strStops list rather than getting a new one, so stops added
     * through either object show in both. objStops and strRawStops are not carried over and start
     * empty.
     */
    public Direction copy() {
        Direction dir = new Direction();
        dir.name = this.name;
        dir.tag = this.tag;
        dir.title = this.title;
        dir.routeTag = this.routeTag;
        dir.strStops = this.strStops;
        dir.useForUI = this.useForUI;
        return dir;
    }

    public void setStops(ArrayList<String> stops) {
        strStops = stops;
    }

    public ArrayList<String> getStops() {
        return strStops;
    }

    public int getSizeOfStops() {
        return strStops.size();
    }

    /**
     * Joins strStops with commas and drops the trailing comma, e.g. ["a","b"] gives "a,b"; an
     * empty list gives an empty string.
     */
    public String getStopsAsString() {
        Iterator<String> it = strStops.iterator();
        String ans = "";

        while (it.hasNext()) {
            String next = it.next();

            ans = ans + next + ",";
        }

        if (!ans.isEmpty() && ans.substring(ans.length() - 1).equalsIgnoreCase(",")) {
            return ans.substring(0, ans.length() - 1);
        } else
            return ans;
    }

    public void addStop(String tag) {
        strStops.add(tag);
    }

    public void setRouteTag(String tag) {
        routeTag = tag;
    }

    public String getRouteTag() {
        return routeTag;
    }

    // the first argument is not used; the stops are looked up by this direction's route tag
    public void setObjStops(String routeTag, boolean usingAllStops) {
        // Both branches replace objStops wholesale; the filtered branch also removes matched
        // entries from the fetched list, because filterStopsBasedOnTags changes its input.
        List<Stop> stops = Util.dh.selectStopsOnDirection(title, this.routeTag);
        ArrayList<Stop> filteredStops;

        if (!usingAllStops) {
            filteredStops = filterStopsBasedOnTags(stops);
            objStops = filteredStops;
        } else {
            // The cast needs the fetched list to actually be an ArrayList, otherwise a
            // ClassCastException is thrown.
            objStops = (ArrayList<Stop>) stops;
        }
    }

    // keeps the stops whose tags appear in strRawStops, in that order
    private ArrayList<Stop> filterStopsBasedOnTags(List<Stop> stops) {
        ArrayList<Stop> filteredStops = new ArrayList<Stop>();
        // An empty strRawStops splits into one empty tag, so only a stop whose tag is empty could
        // match.
        String[] tagSplit = strRawStops.split(",");

        int ii = 0, jj = 0;
        int numTags = tagSplit.length;
        int numStops;
        String subTag;
        Stop subStop;

        // The outer loop runs over tags, so the result follows tag order. For each tag the first
        // matching stop is taken and removed from stops, so it cannot match a repeated tag again.
        // Example: tags "B,A" with stops [A,B,C] return [B,A] and leave [C] in stops; tags with no
        // matching stop are skipped.
        for (ii = 0; ii < numTags; ++ii) {
            subTag = tagSplit[ii];
            // Re-read on each pass because the removal below shortens the list.
            numStops = stops.size();

            for (jj = 0; jj < numStops; ++jj) {
                subStop = stops.get(jj);
                if (subTag.compareTo(subStop.getTag()) == 0) {
                    filteredStops.add(subStop);
                    stops.remove(jj);
                    break; // stop checking all
                }
            }
        }
        return filteredStops;
    }

    /**
     * Pairs by axis: a title containing "west" or "east" in any case, such as "Westbound", yields
     * {East, West}; every other title yields {North, South}.
     */
    public String[] getPairDirection() {
        String[] ans = new String[2];

        if (title.toLowerCase().contains(WEST.toLowerCase()) || title.toLowerCase().contains(EAST.toLowerCase())) {
            ans[0] = EAST;
            ans[1] = WEST;
        } else {
            ans[0] = NORTH;
            ans[1] = SOUTH;
        }

        return ans;
    }

    /**
     * String.split drops trailing empty entries, so "a,b," gives two items, while an empty
     * strRawStops gives one empty item; getNumStops counts the same way and so reports 1 for no
     * stops.
     */
    public String[] getStopsAsArray() {
        return strRawStops.split(",");
    }

    public void setObjStops(ArrayList<Stop> objStops) {
        this.objStops = objStops;
    }

    public ArrayList<Stop> getObjStops() {
        return objStops;
    }

    public void setStrRawStops(String strRawStops) {
        this.strRawStops = strRawStops;
    }

    public String getStrRawStops() {
        return strRawStops;
    }

    /**
     * Takes the character in acs just past the route tag after the last underscore and inserts it
     * in lower case right after the first occurrence of routeTag in dirName. Example: acs "x_504A"
     * with routeTag "504" gives index 3 + 1 + 1 = 5, which picks "a". dirName "West - 504 towards
     * X" has 504 at 7, so "a" goes in at 10, giving "West - 504a towards X".
     */
    public static String AddRouteLetterInDirectionsName(String acs, String dirName,
            String routeTag) {
        int sz = routeTag.length();
        int len = acs.length();
        // With no underscore, lastIndexOf returns -1, so the index becomes the route tag length,
        // the character after a tag at the start of acs.
        int ii = sz + acs.lastIndexOf("_");
        String letter = "";
        String ltr;
        ++ii;// next

        // When acs ends at the route tag there is no letter, and dirName is returned unchanged.
        if (len > ii) {
            letter = Character.toString(acs.charAt(ii)).toLowerCase();

            if (letter.compareTo("s") != 0) {// ignore East/West, North/South with an S
                ii = dirName.indexOf(routeTag);
                ii += sz;
                ltr = Character.toString(dirName.charAt(ii)).toLowerCase();

                if (ltr.compareTo(letter) != 0) {// if it is not already there
                    CharSequence cs = new String(dirName);

                    return new StringBuffer(cs).insert(ii, letter).toString();
                }

            }
        }

        return dirName;
    }

    /**
     * Uses the same index rule as AddRouteLetterInDirectionsName but keeps the letter's case; only
     * an upper-case "S" is filtered, so a lower-case "s" is returned. Any exception, such as from
     * a null argument, gives an empty string.
     */
    public static String GetLetter(String acs, String routeTag) {
        String letter = "";

        try {
            int sz = routeTag.length();
            int len = acs.length();
            int ii = sz + acs.lastIndexOf("_");
            ++ii;// next

            if (len > ii) {
                letter = Character.toString(acs.charAt(ii));
            }

            if (letter.compareTo("S") != 0) {// ignore East/West, North/South with an S
                if (len > ii) {
                    return letter;
                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Roughly reverses Expand, but "towards" is replaced even inside longer words and without
     * surrounding spaces, whereas Expand only rewrites " to ". A null dir makes replace throw,
     * which is caught, so null is returned.
     */
    public static String shortenDir(String dir) {
        try {
            dir = dir.replace("towards", "to");
            dir = dir.replace("Station", "Stn");
        } catch (Exception exz) {
        }

        return dir;
    }

    public void setUseForUI(String useForUI) {
        this.useForUI = useForUI;
    }

    public String getUseForUI() {
        return useForUI;
    }

    /**
     * Matches the title exactly and case-sensitively. "South" and every other title, including
     * "Westbound", map to North, and a null title gives "?".
     */
    public String getOppositeShortDir() {
        String ans = "?";

        if (title != null) {
            if (title.equals(WEST))
                ans = EAST;
            else if (title.equals(EAST))
                ans = WEST;
            else if (title.equals(NORTH))
                ans = SOUTH;
            else
                ans = NORTH;
        }

        return ans;
    }

    /**
     * Treats the first word of a, followed by " -", as a removable prefix and strips it from both
     * strings before a case-insensitive comparison. Example: a "West - 504 towards X" and b "504
     * towards x" both reduce to "504 towards x" when case is ignored, so they count as equal. A
     * null argument makes the result true.
     */
    public static boolean areDirEqual(String a, String b) {
        String ss;

        if (a != null && b != null) {
            a = a.trim();
            String[] as = a.split(" ");

            if (as.length > 0) {
                ss = as[0] + " -";
                a = a.replace(ss,"").trim();
                b = b.replace(ss,"").trim();
                return a.equalsIgnoreCase(b);
            }
            return false;
        }

        return true;
    }

    public static String Expand(String ans) {
        ans = ans.replace(" to ", " towards ");
        ans = ans.replace("Stn", "Station");
        return ans;
    }

    /**
     * Counts regular-expression matches of the first word plus " -". One match prepends another
     * copy, so "West - 504" becomes "West - West - 504"; two matches drop the first copy, which
     * turns that back into "West - 504". Zero or more than two matches leave the trimmed string
     * unchanged, and null gives an empty string.
     */
    public static String SwitchDirectionFormat(String goodDir) {
        String beg = "";
        int found = 0;

        if (goodDir == null)
            return "";

        goodDir = goodDir.trim();
        String[] ds = goodDir.split(" ");

        if (ds.length > 0) {
            beg = ds[0];
            Pattern p = Pattern.compile(beg + " -");
            Matcher m = p.matcher(goodDir);

            while (m.find()) {
                found++;
            }

            if (found == 1)
                goodDir = beg + " - " + goodDir;
            else if (found == 2)
                goodDir = goodDir.replaceFirst(beg + " - ", "");
        }

        return goodDir;
    }

    public int getNumStops() {
        return strRawStops.split(",").length;
    }
}
