// Stands in for the camera device: the time pieces and events it recorded per day, as a run
// records them, and its time zone. Times are seconds since the epoch; days are yyyy-MM-dd.
package camera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class CameraDevice {
    private static final Map<String, List<int[]>> PIECES = new ConcurrentHashMap<>();
    private static final Map<String, List<int[]>> EVENTS = new ConcurrentHashMap<>();
    private static final Map<String, TimeZone> ZONES = new ConcurrentHashMap<>();

    private CameraDevice() {
    }

    public static void setTimeZone(String devId, TimeZone zone) {
        ZONES.put(devId, zone);
    }

    public static void recordTimePiece(String devId, String day, int startTime, int endTime) {
        PIECES.computeIfAbsent(devId + "/" + day, k -> new ArrayList<>()).add(new int[]{startTime, endTime});
    }

    public static void recordEvent(String devId, String day, int startTime, int endTime, int type) {
        EVENTS.computeIfAbsent(devId + "/" + day, k -> new ArrayList<>()).add(new int[]{startTime, endTime, type});
    }

    // Null when the camera was given no time zone.
    public static TimeZone getTimeZone(String devId) {
        return ZONES.get(devId);
    }

    // Each piece is {startTime, endTime}.
    public static List<int[]> queryTimePieces(String devId, String day) {
        return new ArrayList<>(PIECES.getOrDefault(devId + "/" + day, new ArrayList<>()));
    }

    // Each event is {startTime, endTime, type}.
    public static List<int[]> queryEvents(String devId, String day) {
        return new ArrayList<>(EVENTS.getOrDefault(devId + "/" + day, new ArrayList<>()));
    }
}
