package opl.tnt.donate.subway.model.route;

/**
 * A branch of a route, known by its direction number.
 */
public class RouteBranch {
    private int direction;

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
