/*
 * Keeps one current weather reading for the app and tells registered ConfigManager listeners when
 * it changes. getWeather returns the cached reading at once, rebuilding it from saved preferences
 * on a cold start, and starts a background refresh when none is pending and the expiry time has
 * passed. A refresh reads the device's last passive location, fetches JSON from the weather
 * service and parses it into a Temperature. storeWeather then saves that reading and pushes the
 * matching ConfigSetting to every listener. All state is static and shared, and most methods that
 * touch it are synchronized on the class.
 */
package se.prirevo.engine.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.prirevo.app.R;
import se.prirevo.engine.prirevo.resources.ConfigManager;
import se.prirevo.engine.prirevo.resources.ConfigSetting;
import se.prirevo.engine.prirevo.units.TemperatureUnit;

public class WeatherManager {

    /**
     * storeWeather walks this set to push each new setting; being a HashSet, a listener added
     * twice is held once and the call order is not fixed.
     */
    private static final Set<ConfigManager> listeners = new HashSet<>();

    /**
     * True from the moment a refresh is scheduled until storeWeather runs for it, so getWeather
     * never starts a second request while one is pending.
     */
    private static boolean loading = false;
    /**
     * Uptime in milliseconds after which getWeather starts a new refresh; 0, as at class load or
     * after resetWeather, makes the next call refresh at once.
     */
    private static long expiryMillis = 0L;

    /**
     * Null until getWeather rebuilds it from preferences or storeWeather sets a fresh reading, and
     * null again after resetWeather.
     */
    private static Temperature cachedWeather;

    public static synchronized void removeListener(ConfigManager listener) {
        listeners.remove(listener);
    }

    public static ConfigSetting getConfigSetting(Context context) {
        // Goes through getWeather, so this call may also start a refresh.
        return toConfigSetting(getWeather(context).id);
    }

    private static String fetchWeatherJson(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            // The passive provider only returns a fix that something else already obtained; no new
            // fix is requested, so with no recent fix this returns null and no request is made.
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            PrireVoLog.error("Missing location permission.", e);
        }
        if (location == null) {
            // A null result, here or on any failure below, makes parseWeather return null and
            // storeWeather schedule the shorter retry.
            return null;
        }
        String response = null;

        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            // The request asks for metric units, so the temperature is parsed as metric whatever
            // TemperatureUnit the user has chosen.
            // The weather service's address is a setting (weather_url).
            URL url = new URL(context.getString(R.string.weather_url) + "?lat="
                    + location.getLatitude() + "&lon=" + location.getLongitude()
                    + "&units=metric&APPID=YOUR_OPENWEATHERMAP_APP_ID");
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.connect();
            StringBuilder sb = new StringBuilder();
            stream = connection.getInputStream();

            BufferedReader responseReader = new BufferedReader(
                    new InputStreamReader(stream));

            String line;
            while ((line = responseReader.readLine()) != null) {
                // readLine strips line endings, so each line gets \r\n back; the JSON parser
                // treats it as whitespace.
                sb.append(line).append("\r\n");
            }

            response = sb.toString();
        } catch (MalformedURLException e) {
            PrireVoLog.error("Failed to create weather url.", e);
        } catch (IOException e) {
            PrireVoLog.error("Failed to fetch weather data.", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    PrireVoLog.error("Failed to close stream.", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response;
    }

    private static void refreshWeatherAsync(final Context context) {
        // Set before the task starts so a getWeather call arriving meanwhile sees a refresh in
        // flight; storeWeather clears it, including when fetching or parsing yields null.
        loading = true;
        new AsyncTask<Void, Void, Temperature>() {
            @Override
            protected Temperature doInBackground(Void... params) {
                // Fetching and parsing run on a background thread; onPostExecute runs on the main
                // thread, so storeWeather is called there.
                return parseWeather(fetchWeatherJson(context), context);
            }

            @Override
            protected void onPostExecute(Temperature weather) {
                super.onPostExecute(weather);
                storeWeather(context, weather);
            }
        }.execute();
    }

    public synchronized static void resetWeather(Context context) {
        // These zeros are what getWeather reloads next, so until a refresh lands the reading is
        // index 0 with all values 0; clearing expiryMillis makes that same call start a refresh.
        PreferenceUtils.putInt(context, "weatherIndex", 0);
        PreferenceUtils.putFloat(context, "temperature", 0f);
        PreferenceUtils.putInt(context, "humidity", 0);
        PreferenceUtils.putFloat(context, "wind", 0f);
        cachedWeather = null;
        expiryMillis = 0L;
    }

    public static void updateTemperatureUnit(Context context) {
        TemperatureUnit temperatureUnit = TemperatureUnit.load(context);

        // cachedWeather is only filled by getWeather and storeWeather, so one of them must have
        // run before this is called.
        Temperature temp = cachedWeather;

        if (temp.unit != temperatureUnit) {
            temp.convertTo(temperatureUnit);
        }
    }

    public static synchronized Temperature getWeather(Context context) {
        // Example: a reading stored at uptime 1,000,000 ms expires at 1,900,000 ms; a call at
        // 1,950,000 ms with nothing pending starts a refresh but still returns the older cached
        // reading.
        if (!loading && expiryMillis <= SystemClock.uptimeMillis()) {
            refreshWeatherAsync(context);
        }

        // On a cold start this falls back to the last values saved by storeWeather, or to 0 when
        // nothing has been saved. The saved temperature is already in the chosen unit (a unit
        // change resets it), so it is taken as it is.
        if (cachedWeather == null) {
            int index = PreferenceUtils.getInt(context, "weatherIndex", 0);
            float temperature = PreferenceUtils.getFloat(context, "temperature", 0f);
            int humidity = PreferenceUtils.getInt(context, "humidity", 0);
            float wind = PreferenceUtils.getFloat(context, "wind", 0f);
            cachedWeather = new Temperature(index, temperature, humidity, wind, TemperatureUnit.CELSIUS);
            cachedWeather.unit = TemperatureUnit.load(context);
        }
        return cachedWeather;
    }

    public synchronized static void addListener(ConfigManager listener) {
        listeners.add(listener);
    }

    private static ConfigSetting toConfigSetting(int index) {
        // Indices count from CLEAR_SKY in ConfigSetting's declaration order, so index 0 gives
        // CLEAR_SKY and index 3 the constant three places after it; the sum must stay below the
        // number of constants or the array access throws ArrayIndexOutOfBoundsException.
        return ConfigSetting.values()[ConfigSetting.CLEAR_SKY.ordinal() + index];
    }

    private static synchronized void storeWeather(Context context, Temperature weather) {
        // A null weather means fetching or parsing failed and only the retry time changes. A
        // reading equal by Temperature.equals skips the saves and the listeners and only moves the
        // expiry forward.
        if (weather != null) {
            // cachedWeather is null here when resetWeather (a unit change) ran while this refresh
            // was in flight; the reading is then shown in the unit now chosen.
            if (!weather.equals(cachedWeather)) {
                cachedWeather = weather;
                // Runs before the values are written, so any unit conversion of weather happens
                // before its value is saved.
                updateTemperatureUnit(context);
                PreferenceUtils.putInt(context, "weatherIndex", weather.id);
                PreferenceUtils.putFloat(context, "temperature", weather.value);
                PreferenceUtils.putInt(context, "humidity", weather.humidity);
                PreferenceUtils.putFloat(context, "wind", weather.wind);
                // loading is still true here, so this getWeather call cannot start another refresh
                // and simply returns the reading just cached.
                ConfigSetting currentWeather = toConfigSetting(getWeather(context).id);
                for (ConfigManager listener : listeners) {
                    listener.set(currentWeather);
                }
            }
            // Cache response for 15 mins
            expiryMillis = SystemClock.uptimeMillis() + 15 * 60 * 1000;
        } else {
            // Retry after 3 min upon failure
            expiryMillis = SystemClock.uptimeMillis() + 3 * 60 * 1000;
        }
        // Cleared last, after the expiry is set, so the next due getWeather call may start a new
        // refresh.
        loading = false;
    }

    private static Temperature parseWeather(String weatherResponse, Context context) {
        if (TextUtils.isEmpty(weatherResponse)) {
            return null;
        }

        try {
            // The body must hold weather[0].id, main.temp, main.humidity and wind.speed; a missing
            // field or an empty weather array throws JSONException, which is logged and turns into
            // null.
            JSONObject json = new JSONObject(weatherResponse);
            int weatherCode = json.getJSONArray("weather")
                    .getJSONObject(0)
                    .getInt("id");

            JSONObject main = json.getJSONObject("main");
            float temp = (float) main.getDouble("temp");
            int humidity = main.getInt("humidity");
            int weatherIndex = mapWeatherCode(weatherCode);

            float wind = (float) json.getJSONObject("wind").getDouble("speed");
            return new Temperature(weatherIndex, temp, humidity, wind, TemperatureUnit.load(context));
        } catch (JSONException e) {
            PrireVoLog.error("Failed to parse weather JSON.", e);
        }

        return null;
    }

    // Maps an OpenWeatherMap condition code to a weather index
    private static int mapWeatherCode(int weatherCode) {
        // Ranges are tested in ascending order, so each check needs only its upper bound: 211
        // gives 6, 310 gives 4, 502 gives 5, 615 gives 7 and 741 gives 3.
        if (weatherCode < 300) {
            return 6;
        }
        if (weatherCode < 400) {
            return 4;
        }
        if (weatherCode < 600) {
            return 5;
        }
        if (weatherCode < 700) {
            return 7;
        }
        if (weatherCode < 771) {
            return 3;
        }
        // Codes 771 to 799, and exactly 900 and 905, skip this block and give 9.
        if (weatherCode >= 800
                && weatherCode != 900
                && weatherCode != 905) {
            // Inside the block, 800 gives 0, 801 gives 1, 802 to 804 give 2, 805 to 899 give 3,
            // 901 and 902 give 10, 903 and 904 give 0, 906 gives 8, 907 to 959 give 9, 960 to 999
            // give 10, and 1000 or more give 1.
            if (weatherCode == 800) {
                return 0;
            }
            if (weatherCode == 801) {
                return 1;
            }
            if (weatherCode < 805) {
                return 2;
            }
            if (weatherCode < 900) {
                return 3;
            }
            if (weatherCode < 903) {
                return 10;
            }
            if (weatherCode < 905) {
                return 0;
            }
            if (weatherCode == 906) {
                return 8;
            }
            if (weatherCode < 960) {
                return 9;
            }
            if (weatherCode < 1000) {
                return 10;
            }
            return 1;
        }
        return 9;
    }
}
