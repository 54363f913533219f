package opl.tnt.donate.util.dataSync.models;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The deltas fetched for the days startDate to endDate (yyyyMMdd, both inclusive).
 */
public class NextbusDeltaList {
    private final List<NextbusDelta> nextbusDeltas;
    private final int startDate;
    private final int endDate;

    public NextbusDeltaList(List<NextbusDelta> nextbusDeltas, int startDate, int endDate) {
        this.nextbusDeltas = nextbusDeltas;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public List<NextbusDelta> getNextbusDeltas() {
        return nextbusDeltas;
    }

    public int getStartDate() {
        return startDate;
    }

    public int getEndDate() {
        return endDate;
    }

    /**
     * The deltas grouped by their date, each group in list order. A day without deltas has no
     * entry.
     */
    public SparseArray<List<NextbusDelta>> getDateToDeltasMap() {
        SparseArray<List<NextbusDelta>> map = new SparseArray<List<NextbusDelta>>();
        for (NextbusDelta delta : nextbusDeltas) {
            List<NextbusDelta> deltas = map.get(delta.getDate());
            if (deltas == null) {
                deltas = new ArrayList<NextbusDelta>();
                map.put(delta.getDate(), deltas);
            }
            deltas.add(delta);
        }
        return map;
    }
}
