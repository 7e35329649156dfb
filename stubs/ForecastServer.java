/*
 * STAND-IN for the MET Norway locationforecast 2.0 "complete" service, which can't be reached here.
 * It answers GET ?lat=..&lon=.. with a forecast computed from the position and the time (five days
 * of hourly entries), in the shape that WeatherFetchTask reads; bad or missing coordinates get 400.
 * Start: java stubs/ForecastServer.java [port]   (default 8791; the app's setting
 * -Dcaptainsboard.weather.url=http://localhost:8791/weatherapi/locationforecast/2.0/complete points at it)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ForecastServer {
    private static final String[] SYMBOLS = {"clearsky_day", "fair_day", "partlycloudy_day", "cloudy", "lightrain", "rain"};

    private ForecastServer() {
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Every path gets the same answer, whereas the real locationforecast service serves only
        // its documented paths.
        server.createContext("/", ForecastServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        int status = 200;
        String body;
        try {
            body = forecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")), Instant.now());
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"lat and lon are required\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // No User-Agent header is required and no Expires or Last-Modified header is sent. The
        // real service refuses requests without an identifying User-Agent and sends both headers
        // for caching.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Temperature falls with latitude and follows the sun at that longitude; wind and rain vary with both. */
    static String forecast(double lat, double lon, Instant now) {
        Instant first = now.truncatedTo(ChronoUnit.HOURS);
        StringBuilder series = new StringBuilder();
        // All 120 entries are one hour apart, whereas the real complete forecast switches to
        // six-hour steps after the first days.
        for (int h = 0; h < 120; h++) {
            Instant time = first.plus(h, ChronoUnit.HOURS);
            double solarHour = ((time.getEpochSecond() / 3600.0) + lon / 15.0) % 24;
            double temperature = 28 - Math.abs(lat) * 0.35 + 5 * Math.sin((solarHour - 9) / 24 * 2 * Math.PI);
            double wind = 4 + 3 * Math.abs(Math.sin(Math.toRadians(lat * 3 + lon + h * 7)));
            double rain = Math.max(0, Math.sin(Math.toRadians(lon * 2 + h * 11))) * 2.5;
            String symbol = SYMBOLS[(int) Math.min(SYMBOLS.length - 1, rain * 2 + (Math.abs(lat) > 55 ? 1 : 0))];
            String period = String.format(Locale.ROOT,
                    "{\"summary\":{\"symbol_code\":\"%s\"},\"details\":{\"precipitation_amount\":%.1f,\"probability_of_precipitation\":%.0f}}",
                    symbol, rain, Math.min(100, rain * 40));
            if (h > 0) {
                series.append(',');
            }
            series.append(String.format(Locale.ROOT,
                    "{\"time\":\"%s\",\"data\":{\"instant\":{\"details\":{\"air_temperature\":%.1f,\"relative_humidity\":%.1f,"
                            + "\"wind_speed\":%.1f,\"wind_from_direction\":%.1f}},\"next_1_hours\":%s,\"next_6_hours\":%s}}",
                    time, temperature, 60 + 30 * rain / 2.5, wind, (lon + 180 + h * 3) % 360, period, period));
        }
        // The meta object carries only updated_at, while the real response also lists the units of
        // each field.
        return String.format(Locale.ROOT,
                "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[%.4f,%.4f]},"
                        + "\"properties\":{\"meta\":{\"updated_at\":\"%s\"},\"timeseries\":[%s]}}",
                lon, lat, first, series);
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8791).getAddress().getPort();
        System.out.println("forecast stand-in on http://localhost:" + port + "/weatherapi/locationforecast/2.0/complete");
    }
}
