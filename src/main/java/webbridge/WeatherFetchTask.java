/*
 * Runs off the UI thread to fetch the MET Norway location forecast for one coordinate pair. It
 * reduces the response to current conditions plus up to seven daily summaries and posts the JSON
 * to the page through a mode 0 ScriptDispatchTask on the UI thread. Any exception, including bad
 * coordinates, a non-200 status or a missing JSON field, is posted instead as mode 2 with a
 * message prefixed by "MET Norway: ". The connection is disconnected on both paths.
 */
package webbridge;

import com.whitecoredsto.captainsboard.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background worker: fetches the MET Norway forecast and posts the JSON result to the page. */
public final class WeatherFetchTask implements Runnable {
  public final MainActivity activity;
  public final double latitude;
  public final double longitude;
  public final String label;

  public WeatherFetchTask(MainActivity activity, double latitude, double longitude, String label) {
    this.activity = activity;
    this.latitude = latitude;
    this.longitude = longitude;
    this.label = label;
  }

  @Override
  public void run() {
    HttpURLConnection connection = null;
    try {
      // Coordinates must be finite and within ±90 latitude and ±180 longitude; latitude 91, for
      // example, fails here before any request is made.
      if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
          || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
        throw new IOException("Geçersiz koordinat");
      }
      // Locale.US keeps a dot as the decimal separator whatever the device locale, and %.4f
      // rounds, so 41.012345 becomes 41.0123. The base URL can be replaced through the
      // captainsboard.weather.url system property.
      String query = String.format(Locale.US,
          System.getProperty("captainsboard.weather.url", "https://api.met.no/weatherapi/locationforecast/2.0/complete") + "?lat=%.4f&lon=%.4f",
          latitude, longitude);
      connection = (HttpURLConnection) new URL(query).openConnection();
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(15000);
      connection.setRequestProperty("User-Agent",
          "CaptainsBoard/1.17 captainsboard.example info@captainsboard.example");
      connection.setRequestProperty("Accept", "application/json");
      int status = connection.getResponseCode();
      // Any final status other than 200 goes to the error path.
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("MET Norway HTTP " + status);
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[16384];
        int read;
        while ((read = input.read(chunk)) != -1) {
          body.write(chunk, 0, read);
        }
      }

      JSONArray series = new JSONObject(body.toString("UTF-8"))
          .getJSONObject("properties").getJSONArray("timeseries");
      if (series.length() == 0) {
        throw new IOException("Tahmin verisi boş");
      }

      // Current readings come from the first time step's instant details. Precipitation and the
      // symbol code come from the period that selectForecastPeriod returns, with an empty object
      // standing in when it has no details, so those values default to 0.
      JSONObject first = series.getJSONObject(0);
      JSONObject instant = first.getJSONObject("data").getJSONObject("instant").getJSONObject("details");
      JSONObject selected = MainActivity.selectForecastPeriod(first.getJSONObject("data"));
      JSONObject next = selected.optJSONObject("details");
      if (next == null) {
        next = new JSONObject();
      }
      // 1 m/s is 3.6 km/h and about 1.943844 knots, so 5 m/s gives 18 km/h and about 9.72 knots.
      double windMs = instant.optDouble("wind_speed", 0);
      JSONObject current = new JSONObject()
          .put("time", first.optString("time"))
          .put("temperature", instant.optDouble("air_temperature", 0))
          .put("humidity", instant.optDouble("relative_humidity", 0))
          .put("wind_ms", windMs)
          .put("wind_kmh", windMs * 3.6)
          .put("wind_knots", windMs * 1.943844)
          .put("wind_direction", instant.optDouble("wind_from_direction", 0))
          .put("precipitation_mm", next.optDouble("precipitation_amount", 0))
          .put("precipitation_probability", next.optDouble("probability_of_precipitation", 0));

      JSONObject summary = selected.optJSONObject("summary");
      current.put("symbol_code", summary == null ? "" : summary.optString("symbol_code", ""));

      LinkedHashMap<String, JSONObject> days = new LinkedHashMap<>();
      // Steps are grouped by their first ten characters, the date part of the ISO timestamp, and
      // times shorter than that are skipped. The loop stops as soon as an eighth date appears, so
      // the seventh day has seen all its steps.
      for (int i = 0; i < series.length() && days.size() < 8; i++) {
        JSONObject item = series.getJSONObject(i);
        String time = item.optString("time", "");
        if (time.length() < 10) {
          continue;
        }
        String day = time.substring(0, 10);
        double temp = item.getJSONObject("data").getJSONObject("instant")
            .getJSONObject("details").optDouble("air_temperature", 0);
        JSONObject bucket = days.get(day);
        if (bucket == null) {
          bucket = new JSONObject().put("date", day)
              .put("min", temp).put("max", temp).put("precipitation_mm", 0.0).put("symbol_code", "");
          days.put(day, bucket);
        }
        // min and max start at the day's first temperature and widen with each later step. The
        // symbol code comes from the first step whose summary gives a non-empty one.
        bucket.put("min", Math.min(bucket.optDouble("min", temp), temp));
        bucket.put("max", Math.max(bucket.optDouble("max", temp), temp));
        JSONObject daySummary = MainActivity.selectForecastPeriod(item.getJSONObject("data")).optJSONObject("summary");
        if (daySummary != null && bucket.optString("symbol_code").isEmpty()) {
          bucket.put("symbol_code", daySummary.optString("symbol_code", ""));
        }
      }
      JSONArray daily = new JSONArray();
      int emitted = 0;
      for (JSONObject day : days.values()) {
        // emitted++ compares before it increments, so the days at positions 0 to 6 are added and
        // the eighth, partly read day is dropped.
        if (emitted++ >= 7) {
          break;
        }
        daily.put(day);
      }

      String result = new JSONObject()
          .put("label", label)
          .put("lat", latitude)
          .put("lon", longitude)
          .put("source", "MET Norway")
          .put("license", "CC BY 4.0")
          .put("fetched_at", Instant.now().toString())
          .put("current", current)
          .put("daily", daily)
          .toString();
      activity.runOnUiThread(new ScriptDispatchTask(activity, result, 0));
    } catch (Exception e) {
      String error = "MET Norway: " + e.getMessage();
      activity.runOnUiThread(new ScriptDispatchTask(activity, error, 2));
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

}
