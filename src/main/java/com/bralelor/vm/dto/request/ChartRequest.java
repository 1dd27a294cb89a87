/*
 * Bean for a dashboard chart query: a time window and a chart type.
 */
package com.bralelor.vm.dto.request;

/**
 * Dashboard chart query: start and end are epoch milliseconds as text.
 */
public class ChartRequest {

    /**
     * Kept as text, so the consumer must parse it to a long. "1000" parses to one second after the
     * epoch, and non-numeric text throws NumberFormatException.
     */
    private String start;
    private String end;
    private String type;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
