package com.calverex.smart.camera.panelimpl.binocular.data.repos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.calverex.smart.camera.middleware.cloud.bean.TimePieceBean;
import com.calverex.smart.ipc.panel.api.playback.bean.PlayBackDataQueryResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import camera.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class PlaybackDataByDayPromiseTest {

    @Test
    public void queriesDayOrReusesCache() {
        // Kiritimati is fourteen hours ahead of UTC, so for most of each day its date differs from
        // UTC's, which shows whether a null day resolves in the camera's zone.
        TimeZone zone = TimeZone.getTimeZone("Pacific/Kiritimati");
        String today = LocalDate.now(zone.toZoneId()).toString();
        CameraDevice.setTimeZone("cam", zone);
        CameraDevice.recordTimePiece("cam", today, 100, 200);
        CameraDevice.recordTimePiece("cam", "2024-05-01", 300, 400);
        // The day holds two events of types 1 and 2, so a filter on type 2 should leave only the
        // event from 330 to 340.
        CameraDevice.recordEvent("cam", "2024-05-01", 310, 320, 1);
        CameraDevice.recordEvent("cam", "2024-05-01", 330, 340, 2);
        CamPlaybackTimePieceRepository repository = new CamPlaybackTimePieceRepository("cam");

        // A chosen but empty day: today in the camera's time zone, fragments only
        TimePieceBean first = query(repository, true, null, false, List.of()).getData();
        assertEquals(today, first.day);
        assertEquals(100, first.timePieces.get(0).startTime);

        // Not chosen with the cache filled: the cached result
        PlayBackDataQueryResult<TimePieceBean> cached = query(repository, false, "2024-05-01", true, List.of(2));
        assertFalse(cached.isFromDevice());
        assertSame(first, cached.getData());

        // A chosen day with event pieces keeps the filtered events only
        TimePieceBean chosen = query(repository, true, "2024-05-01", true, List.of(2)).getData();
        assertEquals(300, chosen.timePieces.get(0).startTime);
        assertEquals(1, chosen.events.size());
        assertEquals(2, chosen.events.get(0).type);
        // A chosen query's result is stored under its day, so the same object must come back from
        // the day cache.
        assertSame(chosen, repository.getMBackDataDayCache().get("2024-05-01"));
    }

    private static PlayBackDataQueryResult<TimePieceBean> query(CamPlaybackTimePieceRepository repository,
            boolean byChoose, String day, boolean events, List<Integer> filterEvents) {
        AtomicReference<PlayBackDataQueryResult<TimePieceBean>> out = new AtomicReference<>();
        // The result is read right after call returns, so the promise is expected to pass it to
        // the callback synchronously; otherwise query returns null.
        new PlaybackDataByDayPromise(repository, byChoose, day, events, filterEvents).call(out::set);
        return out.get();
    }
}
