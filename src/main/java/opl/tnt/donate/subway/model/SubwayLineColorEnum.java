/*
 * Pairs each subway line with a background color and a text color taken from Colors.
 * SubwayLineLabel refers to these constants, one per line.
 */
package opl.tnt.donate.subway.model;

public enum SubwayLineColorEnum {

    YONGE_UNIVERSITY_SPADINA(Colors.YELLOW, Colors.BLACK),
    BLOOR_DANFORTH(Colors.GREEN, Colors.WHITE),
    SHEPPHARD(Colors.PURPLE, Colors.WHITE),
    EGLINTON(Colors.ORANGE, Colors.WHITE),
    FINCH_WEST(Colors.GREY, Colors.WHITE);

    /**
     * The background comes first and the text color second, so BLOOR_DANFORTH gets a green
     * background with white text.
     */
    SubwayLineColorEnum(int backGroundColor, int textColor) {
        this.backGroundColor = backGroundColor;
        this.textColor = textColor;
    }

    private final int textColor;
    private final int backGroundColor;

    public int getTextColor() {
        return textColor;
    }

    public int getBackGroundColor() {
        return backGroundColor;
    }
}
