package com.talredex.Mirivex.calculator.model;

/**
 * One row of a score chart: a value from low to high in the event earns score points. Times are
 * minutes.seconds decimals (12:30 is 12.30).
 */
public class ScoreData {
    private final String event;
    private final double low;
    private final double high;
    private final double score;

    public ScoreData(String event, double low, double high, double score) {
        this.event = event;
        this.low = low;
        this.high = high;
        this.score = score;
    }

    public String getEvent() {
        return event;
    }

    public double getLow() {
        return low;
    }

    public double getHigh() {
        return high;
    }

    public double getScore() {
        return score;
    }
}
