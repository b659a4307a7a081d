/*
 * A started Android service that finds a device location and its public IP and saves both as text
 * in the "SkrinAd_pref" shared preferences. Each start runs two background tasks. GetLocation
 * checks which providers are enabled, posts update requests to the main thread and takes the last
 * known fix, trying GPS first and the network provider second. FetchLocation runs only when
 * InternetDetector reports a connection, and stores the first line returned by api.ipify.org. The
 * listener and location fields are shared across starts, and onDestroy removes the listener's
 * requests.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class FetchLocationService extends Service {

    /**
     * Both tasks open this file with mode 0 (MODE_PRIVATE), so the coordinates and the IP end up
     * in one preferences file; being package-private lets other classes in the package read it.
     */
    static final String APP_PREF = "SkrinAd_pref"; //name of prefs
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10000; // 10000 meters
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 2; // 2 minutes in milliseconds

    /**
     * Written on GetLocation's background thread at each start; they decide which providers get an
     * update request and a cached-fix lookup.
     */
    boolean isGPSEnabled;
    boolean isNetworkEnabled;
    /**
     * Cleared by GetLocation, filled from the last known GPS fix and then, if still null, from the
     * network one, and returned as the task result.
     */
    Location location;
    /**
     * Created on the first GetLocation run and reused afterwards, so one removeUpdates call in
     * onDestroy cancels the requests for both providers; it stays null until a location task has
     * run.
     */
    LocationListener listener;
    String ip;
    long lastRun;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("FetchLocationService", "running " + startId);
        GetLocation locationTask = new GetLocation();
        locationTask.execute();

        if (new InternetDetector(getApplicationContext()).isConnectedToInternet()) {
            new FetchLocation().execute();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when no location task has run yet, because there is then no listener whose
        // requests need removing.
        if (listener != null) ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(listener);
    }

    protected LocationManager lm;
    private class GetLocation extends AsyncTask<String, String, Location> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Location doInBackground(String... f_url) {

            // One listener for the service: asking again with it replaces its request.
            if (listener == null) listener = new AddLocationListener();
            // Each start looks the location up afresh.
            location = null;

            String[] locText = new String[2];
            try {
                LocationManager mLocationManager;
                mLocationManager = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
                if (mLocationManager  == null) {
                    Log.e("Location manager", "null");
                }
                else {
                    Log.e("Location manager", "not null");
                }
                // A disabled provider gets neither an update request nor a cached-fix lookup in
                // the steps below.
                isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                Log.e("isGPSEnabled", ""+isGPSEnabled);
                Log.e("isNetworkEnabled", ""+isNetworkEnabled);



                if (isGPSEnabled) {
                    Log.e("GPS enabled", "Got here");
                    // location is a service field, cleared above for each start.
                    if (location == null) {

                        // location updates are requested on the main looper
                        Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
                        // requestLocationUpdates needs a thread with a Looper, and the AsyncTask
                        // worker has none, so the call is posted to the main thread. It runs
                        // later, outside the outer try, so a SecurityException there has to be
                        // caught inside the Runnable itself.
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                    //For GPS
                    try {
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES,
                            listener);
                    } catch (SecurityException s) {
                        s.printStackTrace();
                    }
                            }
                        };
                        mainHandler.post(myRunnable);

                        Log.d("activity", "RLOC: GPS Enabled");
                        Log.e("GPS enabled", "Got here 2");
                        if (mLocationManager != null) {
                            // Read at once, without waiting for the posted request, so this yields
                            // only an earlier cached GPS fix, or null when none exists.
                            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            Log.e("GPS enabled", "Got here 3");
                            if (location != null) {
                                Log.d("activity", "RLOC: loc by GPS");
                                Log.e("GPS enabled", "Got here");
                                locText[0] = "" + location.getLatitude();
                                locText[1] = "" + location.getLongitude();

                            }
                        }
                    }
                }


                // Fall back to the Network Provider
                if (isNetworkEnabled) {
                    Log.e("Network enabled", "Got here");
                    // Reached when GPS is off or had no cached fix. When GPS did supply a fix, the
                    // network provider is not asked at all.
                    if (location == null) {
                        Log.e("Network enabled", "Got here 2");

                        // location updates are requested on the main looper
                        Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                mLocationManager.requestLocationUpdates(
                                        LocationManager.NETWORK_PROVIDER,
                                        MIN_TIME_BW_UPDATES,
                                        MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                        listener);
                                } catch (SecurityException s) {
                                    s.printStackTrace();
                                }
                            }
                        };
                        mainHandler.post(myRunnable);

                        Log.d("activity", "RLOC:Network Enabled");
                        if (mLocationManager != null) {
                            // A null here leaves the task result null, and onPostExecute then
                            // keeps the earlier saved coordinates.
                            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            Log.e("Service Network enabled", "Got here 3");

                        }


                    }






                }


            } catch (SecurityException s) {
                // Thrown by getLastKnownLocation when location permission is missing; the task
                // then returns whatever location holds at that point.
                Log.e("Error", "This is the error" + s.getMessage());
                s.printStackTrace();
            }
            return location;
        }
        /**
         * Receives the updates posted for both providers on the main looper; one instance serves
         * every start of the service.
         */
        public class AddLocationListener implements LocationListener {

            @Override
            public void onLocationChanged(android.location.Location loc) {
                int x1 = (int) loc.getLatitude();
                int y1 = (int) loc.getLongitude();
                int acc = (int) loc.getAccuracy();
                String provider = loc.getProvider();
                try {
                    loc.getLatitude();
                    loc.getLongitude();

                } catch (Exception e) {

                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.i("OnProviderDisabled", "OnProviderDisabled");
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.i("onProviderEnabled", "onProviderEnabled");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.i("onStatusChanged", "onStatusChanged");
            }
        }


        @Override
        public void onPostExecute(Location location) {
            super.onPostExecute(location);
            Log.e("Location", "Got herre");
            if (location != null) {
                SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                SharedPreferences.Editor edit = pref.edit();
                edit.apply();
                Log.e("Location", "Got herre 2");
                // Coordinates are saved as text by string concatenation, so a latitude of 51.5 is
                // stored as "51.5".
                String longitude = "" + location.getLongitude();
                String latitude = "" + location.getLatitude();
                Log.e("Service Long", longitude);
                Log.e("Service lat", latitude);
                edit.putString("longitude", longitude);
                edit.putString("latitude", latitude);
                edit.apply();
            }
            else {
                Log.e("Result location", "null");
            }
        }


    }




    /**
     * Reads the public IP over plain HTTP on a worker thread and hands it to onPostExecute, which
     * saves it.
     */
    public class FetchLocation extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected String doInBackground(String... params) {
            URL myIP;
            try {
                myIP = new URL("http://api.ipify.org");
                // try-with-resources closes the reader and the stream even when readLine throws.
                // Only the first line of the response is used.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(myIP.openStream(), "UTF-8"))) {
                    String ip = br.readLine();
                    if (ip != null) {
                        return ip;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached on an empty response or any URL or I/O error, and onPostExecute then leaves
            // the saved IP unchanged.
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // store the IP
            if (result != null) {
                // This sets the service field. The local ip in doInBackground is a separate
                // variable, so this is the only place the field changes.
                ip = result;
                Log.e("IP from FetchLocation", ip);
                SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("ip", ip);
                edit.apply();
            }
        }
    }

}
