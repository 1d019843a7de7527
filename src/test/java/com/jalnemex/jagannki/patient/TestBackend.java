package com.jalnemex.jagannki.patient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.jalnemex.jagannki.patient.util.DirectionUtility;
import com.jalnemex.jagannki.patient.util.RestUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.function.BooleanSupplier;

import standin.BackendServer;

/**
 * Starts the backend stand-in on a free port with the given appointments, and points the app's
 * backend and directions settings at it.
 */
final class TestBackend {
    static final String PHONE = "+915550100001";
    static final String BLOOM_ADDRESS = "Bloom Clinic, 2nd Main Rd, Bengaluru";

    private TestBackend() {
    }

    /** An appointment of {@code phone} at now plus {@code minutes}, truncated to the minute. */
    static String appointment(String phone, String organisation, String staff, long minutes, String status, String extra) {
        LocalDateTime time = LocalDateTime.now().plusMinutes(minutes);
        return String.format("{\"phone\":\"%s\",\"organisation\":\"%s\",\"staff\":\"%s\",\"day\":%d,\"time\":\"%tR\",\"status\":\"%s\"%s}",
                phone, organisation, staff, ChronoUnit.DAYS.between(LocalDate.now(), time.toLocalDate()), time, status, extra);
    }

    static BackendServer start(String... appointments) throws Exception {
        File data = File.createTempFile("backend", ".json");
        data.deleteOnExit();
        String json = "{\"consultationMinutes\":15,\"organisations\":["
                + "{\"name\":\"Bloom Clinic\",\"address\":\"" + BLOOM_ADDRESS + "\",\"latitude\":13.0,\"longitude\":77.6,\"contactNumber\":\"5550100099\"}],"
                + "\"appointments\":[" + String.join(",", appointments) + "]}";
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The app reads Robolectric's clock, which starts in 1970: bring it to today.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        BackendServer server = new BackendServer(data.getPath(), 0);
        System.setProperty(RestUtil.BACKEND_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
        System.setProperty(DirectionUtility.DIRECTIONS_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
