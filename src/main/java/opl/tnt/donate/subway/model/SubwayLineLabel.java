/*
 * Describes each subway line by display name, line number and color pair. A line can be found by
 * matching a name inside free text, such as a scraped heading, or by its number.
 */
package opl.tnt.donate.subway.model;

public enum SubwayLineLabel {

    YONGE_UNIVERSITY_SPADINA("Yonge-University", 1, SubwayLineColorEnum.YONGE_UNIVERSITY_SPADINA),
    BLOOR_DANFORTH("Bloor-Danforth", 2, SubwayLineColorEnum.BLOOR_DANFORTH),
    SHEPPARD("Sheppard", 4, SubwayLineColorEnum.SHEPPHARD),
    EGLINTON("Eglinton", 5, SubwayLineColorEnum.EGLINTON),
    FINCH_WEST("Finch West", 6, SubwayLineColorEnum.FINCH_WEST);

    private final String name;
    private final int line;

    private final SubwayLineColorEnum color;

    SubwayLineLabel(String name, int line, SubwayLineColorEnum color) {
        this.name = name;
        this.line = line;
        this.color = color;
    }

    /**
     * Check if given name matches the name of this line.
     */
    public boolean equalsName(String otherName) {
        // A null name gives false. Otherwise the match is exact and case-sensitive, unlike
        // getEnum.
        return (otherName == null) ? false : name.equals(otherName);
    }

    /*
     * To string.
     *
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
        return this.name;
    }

    public int getLineNumber() {
        return line;
    }

    public static SubwayLineLabel getEnum(String value) {
        for (SubwayLineLabel v : values()) {
            if (value.toLowerCase().contains(v.toString().toLowerCase())) {
                return v;
            }
        }
        throw new IllegalArgumentException();
    }

    public SubwayLineColorEnum getColor() {
        return color;
    }

    /**
     * Returns null rather than throwing when no line has the number, such as 3, which no constant
     * uses.
     */
    public static SubwayLineLabel byLineNumber(int lineNumber) {
        for (SubwayLineLabel v : values()) {
            if (v.line == lineNumber) {
                return v;
            }
        }
        return null;
    }
}
