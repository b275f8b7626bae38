package com.calverex.smart.camera.middleware.cloud.bean;

import java.util.List;

/**
 * What a camera recorded on one day: its time pieces and, when event pieces were asked for, the
 * kept events.
 */
public class TimePieceBean {
    public final String day;
    public final List<Piece> timePieces;
    public final List<Piece> events;

    public TimePieceBean(String day, List<Piece> timePieces, List<Piece> events) {
        this.day = day;
        this.timePieces = timePieces;
        this.events = events;
    }

    /**
     * Seconds since the epoch; type is the event type, 0 for a plain recording.
     */
    public static class Piece {
        public final int startTime;
        public final int endTime;
        public final int type;

        public Piece(int startTime, int endTime, int type) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.type = type;
        }
    }
}
