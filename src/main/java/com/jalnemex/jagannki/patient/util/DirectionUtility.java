/*
 * Asks a directions web service for a driving route from a device location to an address, then
 * reads the duration and distance of the first leg. One GeoApiContext in static fields serves
 * every instance; it is built on first use and rebuilt when the configured address changes.
 * HostRequestHandler forwards each request to the library's OkHttp handler, putting the configured
 * host in place of the library's. Only a non-null result of getDirectionsResult may be passed to
 * the three readers.
 */
package com.jalnemex.jagannki.patient.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.OkHttpRequestHandler;
import com.google.maps.PendingResult;
import com.google.maps.internal.ApiResponse;
import com.google.maps.internal.ExceptionsAllowedToRetry;
import com.google.maps.metrics.RequestMetrics;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.LatLng;
import com.google.maps.model.TravelMode;
import com.jalnemex.jagannki.patient.R;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * Driving directions from the user's location to an organisation's address, through the
 * directions web service at the address in the system property {@value #DIRECTIONS_URL_PROPERTY}
 * (by default a server on this machine).
 */
public class DirectionUtility {

    /**
     * Read on every request, so a new value takes effect on the next one; it must hold scheme,
     * host and port, as the default does.
     */
    public static final String DIRECTIONS_URL_PROPERTY = "jalnemex.directions.url";

    /**
     * Shared by all instances; contextUrl records the address it was built for.
     */
    private static GeoApiContext geoApiContext;
    private static String contextUrl;

    private final Context context;

    public DirectionUtility(Context context) {
        this.context = context;
    }

    private synchronized GeoApiContext geoApiContext() {
        String url = System.getProperty(DIRECTIONS_URL_PROPERTY, "http://127.0.0.1:8080");
        // Rebuilds only when nothing is cached or the property differs from contextUrl; repeated
        // calls with an unchanged value reuse one context.
        if (geoApiContext == null || !url.equals(contextUrl)) {
            // maxRetries(0) stops the library from retrying, so a failed request ends after one
            // attempt.
            geoApiContext = new GeoApiContext.Builder(new HostRequestHandler(url))
                    .apiKey(context.getString(R.string.google_maps_key))
                    .maxRetries(0)
                    .build();
            contextUrl = url;
        }
        return geoApiContext;
    }

    /**
     * Returns null without an origin, when the address is not found, or on any error.
     */
    public DirectionsResult getDirectionsResult(String address, Location origin) {
        if (origin == null) {
            return null;
        }
        try {
            // await() blocks the calling thread until the reply or an error arrives.
            DirectionsResult result = DirectionsApi.newRequest(geoApiContext())
                    .mode(TravelMode.DRIVING)
                    .origin(new LatLng(origin.getLatitude(), origin.getLongitude()))
                    .destination(address)
                    .await();
            // A reply with no route, or a route with no leg, becomes null, so leg() can always
            // index [0][0] on a result from here.
            return result.routes.length > 0 && result.routes[0].legs.length > 0 ? result : null;
        } catch (Exception e) {
            // Any exception, such as an unreachable server, is logged and turned into null.
            Log.w("DirectionUtility", "No directions to " + address + ": " + e);
            return null;
        }
    }

    private DirectionsLeg leg(DirectionsResult directionsResult) {
        return directionsResult.routes[0].legs[0];
    }

    public String getDuration(DirectionsResult directionsResult) {
        return leg(directionsResult).duration.humanReadable;
    }

    public String getDistance(DirectionsResult directionsResult) {
        return leg(directionsResult).distance.humanReadable;
    }

    /**
     * Whole seconds, e.g. 600 for the drive the tests expect to read as 10 mins.
     */
    public long getDurationInSecs(DirectionsResult directionsResult) {
        return leg(directionsResult).duration.inSeconds;
    }

    /**
     * The library's OkHttp handler, sending each request to the configured host.
     */
    private static class HostRequestHandler implements GeoApiContext.RequestHandler.Builder, GeoApiContext.RequestHandler {
        private final String host;
        private final OkHttpRequestHandler.Builder builder = new OkHttpRequestHandler.Builder();
        /**
         * Null until build() runs, which GeoApiContext.Builder does while building the context,
         * before any request.
         */
        private GeoApiContext.RequestHandler handler;

        HostRequestHandler(String host) {
            this.host = host;
        }

        /**
         * Each setting goes to the wrapped OkHttp builder, and this object is returned for the
         * library's chained calls.
         */
        @Override
        public GeoApiContext.RequestHandler.Builder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        @Override
        public GeoApiContext.RequestHandler.Builder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        @Override
        public GeoApiContext.RequestHandler.Builder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        @Override
        public GeoApiContext.RequestHandler.Builder queriesPerSecond(int maxQps) {
            builder.queriesPerSecond(maxQps);
            return this;
        }

        @Override
        public GeoApiContext.RequestHandler.Builder proxy(Proxy proxy) {
            builder.proxy(proxy);
            return this;
        }

        @Override
        public GeoApiContext.RequestHandler.Builder proxyAuthentication(String userName, String password) {
            builder.proxyAuthentication(userName, password);
            return this;
        }

        /**
         * Returns this wrapper, not the OkHttp handler, so each request passes through handle or
         * handlePost below.
         */
        @Override
        public GeoApiContext.RequestHandler build() {
            handler = builder.build();
            return this;
        }

        @Override
        public <T, R extends ApiResponse<T>> PendingResult<T> handle(String hostName, String url, String userAgent,
                String experienceIdHeaderValue, Class<R> clazz, FieldNamingPolicy fieldNamingPolicy, long errorTimeout,
                Integer maxRetries, ExceptionsAllowedToRetry exceptionsAllowedToRetry, RequestMetrics metrics) {
            // The library's hostName is dropped in favour of host; every other argument passes on
            // unchanged.
            return handler.handle(host, url, userAgent, experienceIdHeaderValue, clazz, fieldNamingPolicy,
                    errorTimeout, maxRetries, exceptionsAllowedToRetry, metrics);
        }

        @Override
        public <T, R extends ApiResponse<T>> PendingResult<T> handlePost(String hostName, String url, String payload,
                String userAgent, String experienceIdHeaderValue, Class<R> clazz, FieldNamingPolicy fieldNamingPolicy,
                long errorTimeout, Integer maxRetries, ExceptionsAllowedToRetry exceptionsAllowedToRetry, RequestMetrics metrics) {
            return handler.handlePost(host, url, payload, userAgent, experienceIdHeaderValue, clazz, fieldNamingPolicy,
                    errorTimeout, maxRetries, exceptionsAllowedToRetry, metrics);
        }

        @Override
        public void shutdown() {
            handler.shutdown();
        }
    }
}
