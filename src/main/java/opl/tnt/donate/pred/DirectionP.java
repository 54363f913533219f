package opl.tnt.donate.pred;

import java.util.Vector;

/**
 * One direction of a route at a stop: its title and its arrivals.
 */
public class DirectionP {
    private String title;
    private Vector<PredictionP> predictions = new Vector<PredictionP>();

    /**
     * The copy shares this object's predictions vector; the parser gives each direction element a
     * new one.
     */
    public DirectionP copy() {
        DirectionP d = new DirectionP();
        d.title = title;
        d.predictions = predictions;
        return d;
    }

    public void add(PredictionP prediction) {
        predictions.add(prediction);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Vector<PredictionP> getPredictions() {
        return predictions;
    }

    public void setPredictions(Vector<PredictionP> predictions) {
        this.predictions = predictions;
    }
}
