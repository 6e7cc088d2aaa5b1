package net.lormelix.libs;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import net.lormelix.qp.Global;

//Не забудь отключить обновления, когда активити поставлено на паузу или уничтожено,
//например в onPause() или в onDestroy() через вызов функции stop().

public class HLocation {

    /**
     * Settings can replace it. pref_geo_frequency is in minutes, for example "10" gives 600000 ms.
     */
    private int frequency = 600000; //update frequency in ms //10 minutes default
    private int minDistance = 50; //minimum distance between updates in meters
    private int olderTime = 300000; //diff between new and old location for LocationListener

    private LocationManager mLocationManager;
    private boolean isStarted = false;
    protected Location location = null;

    private final LocationListener listener = new LocationListener(){
        @Override
        public void onLocationChanged(Location newLocation) {
            location = getBetterLocation(newLocation, location);
        }
        @Override public void onProviderDisabled(String provider) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    };

    public HLocation(){
        mLocationManager = (LocationManager) App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        String time = Global.settings.getString("pref_geo_frequency", "10"); //minutes
        if(time != null)
            frequency = Integer.parseInt(time) * 60 * 1000;
        // Clears any listener and resets isStarted. Removing a listener that is not registered has
        // no effect.
        stop();
    }

    public void start(){

        // pref_geo_network off stops all updates, GPS included.
        if(Global.settings.getBoolean("pref_geo_network", true) == false) { stop(); return; }
        // Calling start twice does not register twice. Use restart to apply a new frequency.
        if(isStarted == true) return;

        Location locGPS = null;
        if(Global.settings.getBoolean("pref_geo_gps", true) == true) locGPS = requestUpdatesFromProvider("gps");
        Location locNET = requestUpdatesFromProvider("network");

        // Seeds the location from last known fixes until the listener delivers new ones.
        if(locGPS != null && locNET != null)
            location = getBetterLocation(locGPS, locNET);
        else if(locGPS != null)
            location = locGPS;
        else if(locNET != null)
            location = locNET;

        isStarted = true;
    }

    public void stop(){
        mLocationManager.removeUpdates(listener);
        isStarted = false;
    }

    public void restart(){
        stop();
        start();
    }

    public void setFrequency(int min){
        frequency = min * 60 * 1000;
        restart();
    }

    public Location getLocation(){
        return location;
    }

    private Location requestUpdatesFromProvider(String provider){

        Location loc = null;

        if (mLocationManager.isProviderEnabled(provider)) {
            mLocationManager.requestLocationUpdates(provider, frequency, minDistance, listener);
            loc = mLocationManager.getLastKnownLocation(provider);
        }

        return loc;
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param bestLocation  The current Location fix, to which you want to compare the new one
     */
    protected Location getBetterLocation(Location location, Location bestLocation) {

        if(bestLocation == null || location == null) {
            if(location == null)
                location = bestLocation;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - bestLocation.getTime();
            // olderTime is 300000 ms, 5 minutes. A gap over that decides by time alone.
            boolean isSignificantlyNewer = timeDelta > olderTime;
            boolean isSignificantlyOlder = timeDelta < -olderTime;
            boolean isNewer = timeDelta > 0;

            // If it's been more than five minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                location = location;
                // If the new location is more than five minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                location = bestLocation;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - bestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        bestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    location = location;
                } else if (isNewer && !isLessAccurate) {
                    location = location;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    location = location;
                } else
                    location = bestLocation;
            }
        }

        return location;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Started from the application context, so the intent needs FLAG_ACTIVITY_NEW_TASK.
     */
    public void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(settingsIntent);
    }
}
