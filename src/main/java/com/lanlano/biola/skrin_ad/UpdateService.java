/*
 * Runs as a sticky foreground service that shows the full-screen advert page when the screen is
 * off, and keeps the local advert store filled. Screen on and off broadcasts go to a
 * ScreenReceiver registered in onCreate, and each start command reads the screen state from the
 * intent's screen_state extra. When DBHandler has no advert stored, UpdateAdvert first posts the
 * stored impression and click entries held in updateAds, and deletes them once the server
 * confirms. RefreshAdvert then requests new adverts with the coordinates GetLocation saved in
 * preferences, plus the stored IP and registration id, writes each advert's media into internal
 * storage and stores the rows. The fetching flag, the updateAds array and the cached location are
 * shared between the main thread and these background tasks.
 */
package com.lanlano.biola.skrin_ad;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends JobIntentService {

    /**
     * Schedules the intent with JobIntentService under JOB_ID, the id every enqueue for this class
     * must use.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UpdateService.class, JOB_ID, work);
    }
    public static final int JOB_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; nulling it there means a second
     * onDestroy call skips the unregister.
     */
    BroadcastReceiver mReceiver;
    Context context;
    /**
     * Field initializers run at construction, so KEY, PRODUCT_KEY, PRODUCT_ID and APP_VERSION are
     * read once per service instance; KEY goes into the request URL path and the product values
     * into each request body.
     */
    Variables variables = new Variables();
    String KEY = variables.getKey();
    String PRODUCT_KEY = variables.getProductKey();
    int PRODUCT_ID = variables.getProductID();
    String APP_VERSION = variables.getAppVersion();

    /**
     * Loaded from the ip preference in onCreate and sent as location by RefreshAdvert; when it is
     * null, JSONObject.put removes the key, so the request then carries no location field.
     */
    String ip = null;

    /**
     * Set to true in RefreshAdvert's background step and cleared by its onPostExecute branches, so
     * onStartCommand does not start a second fetch while one is running.
     */
    boolean fetching = false;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 100000;
    // The minimum time between updates in milliseconds (one day)
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 60 * 24;

    /**
     * Taken from the application context in onCreate; GetLocation reads it to check providers and
     * request fixes.
     */
    protected LocationManager lm;

    /**
     * Cached across GetLocation runs: once it is non-null, doInBackground requests nothing new and
     * returns this same object.
     */
    Location location;

    double latitude; // latitude
    double longitude; // longitude

    /**
     * Rows from fetchAllUpdateEntry, read as column 0 local entry id, 1 advert id, 2 impression, 3
     * impression time, 4 click, 5 click time. UpdateAdvert reads this field instead of its
     * argument, so the array must stay in place until its onPostExecute deletes those ids.
     */
    String[][] updateAds;

    String cloudToken;
    String token;

    String videoName;

    public UpdateService() {
        super();
    }

    /**
     * Preference file shared by the service and the rest of the app; keys read here are regID, ip,
     * cloud_msg_token, lastServed, longitude and latitude.
     */
    static final String APP_PREF = "SkrinAd_pref";// Name of the application shared preferences;
    boolean isGPSEnabled;
    boolean isNetworkEnabled;
    /**
     * Recomputed from TelephonyManager on every onStartCommand, so it reflects the call state at
     * the moment of the start command only.
     */
    boolean onCall = false;
    /**
     * The stored registration id, or null before registration; it is sent as user_id in each
     * update entry and as the advert id in refresh requests.
     */
    String id;

    /**
     * Runs once per service instance, so the preference values read here stay fixed until the
     * service is recreated, even if other screens change them later.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        SharedPreferences pref = getSharedPreferences(APP_PREF, MODE_PRIVATE);
        id = pref.getString("regID", null);

        ip = pref.getString("ip", null);

        token = pref.getString("cloud_msg_token", "");

        if(ip != null){
            Log.e("IP updateService", ip);
        }

        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // this filter is registered here rather than declared in the manifest.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);

    }

    boolean screenOn = true;

    /**
     * Each start runs in order: read the screen state, check the call state, maybe show an advert,
     * then upload entries and fetch when the store is empty, and finally go to the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // Returns the stored advert or null; here it is only logged, and each check below opens a
        // new DBHandler and queries again.
        final DBHandler db = new DBHandler(getApplicationContext());
        String[] ad = db.fetchAdvert();

        // Because onStartCommand returns START_STICKY, the system may restart the service after
        // killing it and pass a null intent. stopSelf does not return from this method, so the
        // steps below still run, and the foreground notification block is skipped.
        if(intent != null) {
             // An absent extra defaults to true, so the screen counts as on and no advert page is
             // started.
             screenOn = intent.getBooleanExtra("screen_state", true);
        }else{
            Log.e("Service here", "crashed");
            Toast.makeText(getApplicationContext(), "Internal error has occured", Toast.LENGTH_LONG).show();
            stopSelf();
        }

        SharedPreferences pref = getSharedPreferences(APP_PREF, MODE_PRIVATE);

        // Zero means no advert has been served yet, which the display check below treats as due.
        long lastServed = pref.getLong("lastServed", 0);

        Log.e("Last served Update", lastServed + "");

        Log.e("Update Service", ad+"");

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // CALL_STATE_OFFHOOK covers an active or dialing call; ringing and idle both count as not
        // on call.
        int status = telephonyManager.getCallState();
        if(status == TelephonyManager.CALL_STATE_OFFHOOK){
            onCall = true;
            Log.e("onCall", "true");
        } else{
            onCall = false;
            Log.e("onCall", "false");
        }

        // Starts the advert page only when the screen is off, an advert is stored, no call is
        // active and either nothing was served yet or at least 1800 units of Utils.getCurrentTime
        // have passed. For example, with lastServed 1000 the page is skipped at 2500, since 2500 -
        // 1000 = 1500, and shown at 2800. FLAG_ACTIVITY_NEW_TASK is required to start an activity
        // from a service context.
        if(!screenOn && (new DBHandler(getApplicationContext()).fetchAdvert() != null) && ((new Utils().getCurrentTime() - lastServed >= 1800) || (lastServed == 0)) && !onCall ) {
            Intent in = new Intent(this, AdvertPage.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        }

        // Uploading and fetching happen only when the store holds no advert, so a filled store
        // causes no network traffic here.
        if(new DBHandler(getApplicationContext()).fetchAdvert() == null) {
            Log.e("Here 1", "Here");
            if (new InternetDetector(getApplicationContext()).isConnectedToInternet()) {
                Log.e("Here 2", "Here");
                // Null when no entries are stored, so nothing is uploaded; otherwise the rows are
                // kept in updateAds for UpdateAdvert to read.
                String[][] ads = new DBHandler(getApplicationContext()).fetchAllUpdateEntry();
                if(ads != null) {
                    updateAds = ads;
                    // execute() runs tasks one at a time on AsyncTask's serial executor, so this
                    // upload finishes before the RefreshAdvert queued below starts.
                    new UpdateAdvert().execute(updateAds);
                }
                Log.e("fetching", fetching+"");
                Log.e("Refresh status", new RefreshAdvert().getStatus()+"");
                if(new RefreshAdvert().getStatus() == AsyncTask.Status.PENDING){
                    Log.e("Na here o", "my ish na here");
                }
                // Each new RefreshAdvert() is a fresh task whose status is always PENDING, so
                // whether a fetch starts here depends on fetching alone.
                if((new RefreshAdvert().getStatus() == AsyncTask.Status.PENDING) && !fetching) {
                    Log.e("Service", "service is about to fetch ads");
                    new RefreshAdvert().execute();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Please activate your internet to get fresh adverts", Toast.LENGTH_SHORT).show();
            }
        }
        if(intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Tapping the ongoing notification opens HomeScreen.
            Intent notIntent = new Intent(getApplicationContext(), HomeScreen.class);
            PendingIntent pendIntent = PendingIntent.getActivity(this, 0, notIntent, 0);
            Notification.Builder builder = new Notification.Builder(getBaseContext());

            builder.setContentIntent(pendIntent);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setTicker("...running");
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(false);
            builder.setContentTitle("Skrinad");
            builder.setContentText("Connected");
            builder.setDefaults(0);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Android O and later drop notifications that have no channel. Creating the channel
            // again on every start with the same id does not reset options the user has changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "my_channel_01";// The id of the channel.
                CharSequence name = "Skrinad Notification Channel";// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                builder.setChannelId(CHANNEL_ID);

                // Configure the notification channel before registering it.

                mChannel.setDescription("no sound");
                mChannel.setSound(null,null);
                mChannel.enableLights(false);
                mChannel.setLightColor(Color.BLUE);
                mChannel.enableVibration(false);

                manager.createNotificationChannel(mChannel);

            }

            // startId counts up from 1, so the id passed here is never 0, which startForeground
            // rejects.
            startForeground(startId, builder.build());
        }

        // START_STICKY makes the system restart the service after it is killed, delivering a null
        // intent, which the checks above handle.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Guarded so that an instance whose receiver was already removed does not call
        // unregisterReceiver a second time.
        if(mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    //............ Save Image to Internal Storage Code Start...................//
    public String saveToInternalStorage(Bitmap bitmapImage) {

        // Writes the bitmap to the app's files directory and returns only the file name, not the
        // path; callers resolve it against getFilesDir. PNG encoding ignores the quality argument
        // of 100. On failure the stack trace is printed and the name is still returned, for a file
        // that may be empty or missing.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getFilesDir();
        Random generator = new Random();
        int n = 10000;
        // nextInt(10000) gives 0 to 9999, for example "Image-42.jpg"; two saves that draw the same
        // number write to the same file.
        n = generator.nextInt(n);
        String image = "Image-"+ n +".jpg";
        File path = new File(directory, image);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("Service Saved Img Path", directory.getAbsolutePath()+"/" + image);
        return image;
    }
    //............ Save Image to Internal Storage Code End...................//

    //.........Store and retrive GIF from Internal Storage Code Start.............//
    public String downloadGIF(String gifURL){
        // Streams the URL into a randomly named gif-n.gif file in the files directory and returns
        // that name even when the download failed. The network I/O runs on the calling thread,
        // which Android forbids on the main thread, so RefreshAdvert uses the DownloadGIF task
        // instead.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File sd_storage = cw.getFilesDir();

        // The files directory normally exists already; a failed mkdirs is only logged, and the
        // write below then fails and is caught.
        if (!sd_storage.exists()) {
            if (!sd_storage.mkdirs()) {
                Log.d("Image Directory", "Oops! Failed create  directory");
            }
        }
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "gif-"+ n +".gif";

        File file = new File (sd_storage, fname);
        if (file.exists ()) file.delete ();
        try {
            URL url = new URL(gifURL);
            URLConnection ucon = url.openConnection();
            // The read timeout limits each stall between reads to 5 seconds; the connect timeout
            // allows 30 seconds to connect, not to finish the whole transfer.
            ucon.setReadTimeout(5000);
            ucon.setConnectTimeout(30000);

            InputStream is = ucon.getInputStream();
            BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);

            FileOutputStream outStream = new FileOutputStream(file);
            byte[] buff = new byte[5 * 1024];

            //Read bytes (and store them) until there is nothing more to read(-1)
            int len;
            // read returns -1 at end of stream; only len bytes are written each pass, because the
            // last chunk is usually shorter than the 5120-byte buffer.
            while ((len = inStream.read(buff)) != -1)
            {
                outStream.write(buff,0,len);
            }

            //clean up
            outStream.flush();
            outStream.close();
            inStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return fname;
    }
    //.........Store and retrive GIF from Internal Storage Code End.............//

    //.........Store and retrive MP4 from Internal Storage Code Start.............//
    public String downloadVideo(String videoURL){
        // Same download loop as downloadGIF, saving under a random video-n.mp4 name and returning
        // that name whether or not the transfer succeeded.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File sd_storage = cw.getFilesDir();

        if (!sd_storage.exists()) {
            if (!sd_storage.mkdirs()) {
                Log.d("IMAGE_FOLDER", "Oops! Failed create  directory");
            }
        }
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "video-"+ n +".mp4";

        File file = new File (sd_storage, fname);
        if (file.exists ()) file.delete ();
        try {
            URL url = new URL(videoURL);
            long startTime = System.currentTimeMillis();
            Log.i("Video", "image download beginning: "+videoURL);

            URLConnection ucon = url.openConnection();
            ucon.setReadTimeout(5000);
            ucon.setConnectTimeout(30000);

            InputStream is = ucon.getInputStream();
            BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);

            FileOutputStream outStream = new FileOutputStream(file);
            byte[] buff = new byte[5 * 1024];

            //Read bytes (and store them) until there is nothing more to read(-1)
            int len;
            while ((len = inStream.read(buff)) != -1)
            {
                outStream.write(buff,0,len);
            }

            //clean up
            outStream.flush();
            outStream.close();
            inStream.close();

            // Elapsed time is truncated to whole seconds by integer division, so 2500 ms logs as
            // 2.
            Log.i("Video", "download completed in "
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");

        } catch (Exception se) {
            se.printStackTrace();
        }
        return fname;
    }
    //.........Store and retrive MP4 from Internal Storage Code End.............//

    //..................Convert MP4 into File Code Starts................//
    public String convertToMP4(String base64){

        // The whole payload is decoded in memory. Every 4 Base64 characters give 3 bytes, so a
        // 4,000,000-character string becomes about 3,000,000 bytes. Malformed input makes
        // Base64.decode throw IllegalArgumentException.
// Decode String
        byte[] decodedBytes = Base64.decode(
                base64.getBytes(),
                Base64.DEFAULT
        );

        // If the Base64 decode above throws, no file is created. The name shares the video-n.mp4
        // pattern with downloadVideo, so the two can pick the same file, and the delete then
        // discards the older one.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File sd_storage = cw.getFilesDir();

        if (!sd_storage.exists()) {
            if (!sd_storage.mkdirs()) {
                Log.d("IMAGE_FOLDER", "Oops! Failed create  directory");
            }
        }
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "video-"+ n +".mp4";

        // Creates the file in a certain path
        File file = new File(sd_storage, fname);
        if (file.exists()) file.delete();

        // try-with-resources closes the stream even when write fails; the error is only logged and
        // the name is returned anyway.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(decodedBytes);
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }

        return fname;
    }
    //...................Convert MP4 into File Code Ends.................//

    //..................Convert GIF into File Code Starts................//
    public String convertToGIF(String base64){

// Decode String
        byte[] decodedBytes = Base64.decode(
                base64.getBytes(),
                Base64.DEFAULT
        );

        // Same steps as convertToMP4 for GIF data: the whole payload is decoded first, then
        // written in one call to a random gif-n.gif name in the files directory.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File sd_storage = cw.getFilesDir();

        if (!sd_storage.exists()) {
            if (!sd_storage.mkdirs()) {
                Log.d("IMAGE_FOLDER", "Oops! Failed create  directory");
            }
        }
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "gif-"+ n +".gif";

        // Creates the file in a certain path
        File file = new File(sd_storage, fname);
        if (file.exists()) file.delete();

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(decodedBytes);
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }

        return fname;
    }
    //...................Convert GIF into File Code Ends.................//

    //..................Convert Value into Bitmap Code Starts................//
    public Bitmap convertToImage(String strBase64){
// Decode String
        byte[] decodedString = Base64.decode(strBase64, Base64.DEFAULT);

        // decodeByteArray returns null when the bytes are not a decodable image. Base64.DEFAULT
        // accepts input that contains line breaks.
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
    //...................Convert Value into Bitmap Code Ends.................//

    //........................Update Entry at Server Side Class Starts...............//
    private class UpdateAdvert extends AsyncTask<String[][], String, String> {

        /**
         * UpdateAdvert posts every row of updateAds in one request and, after the server confirms,
         * removes those rows from the local database by their column 0 ids.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String[][]... arg) {
            //arg not used in this case

            String URL = "https://adserver.example/api/"+KEY+"/json/advert/update";

            // Request body shape: product_key, product_id and an advert array holding one object
            // per stored entry.
            JSONObject parent = new JSONObject();

            JSONArray array = new JSONArray();

            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);

                // arg.length counts the arrays passed to execute, so it is 1 for
                // execute(updateAds), not the number of rows.
                Log.e("Array Lenght", arg.length+"");

                // Two stored rows, for example, give an advert array with two objects, each
                // carrying the user id from preferences.
                for (int i = 0; i < updateAds.length; i++) {
                    JSONObject std = new JSONObject();
                    std.put("id", updateAds[i][1]);
                    std.put("user_id", id);
                    std.put("impression", updateAds[i][2]);
                    std.put("impression_time", updateAds[i][3]);
                    std.put("click", updateAds[i][4]);
                    std.put("click_time", updateAds[i][5]);
                    array.put(std);
                    Log.e("Each update "+i, array+"");
                }

                parent.put("advert", array);
                Log.e("JSON", array+"");
            } catch (JSONException ie) {
                ie.printStackTrace();
            }

            // Returns either the response body or a short error marker such as "ce", "uhe" or
            // "ioe", which onPostExecute checks before parsing.
            return new Utils().performURLCall(URL, String.valueOf(parent), "POST");
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result.equals("ce")) {
                Toast.makeText(getApplicationContext(), "Connection Error has occured", Toast.LENGTH_LONG).show();
            } else if(result.equals("uhe") || result.equals("ioe")) {
                //Server Internal Error Code goes here
                Toast.makeText(getApplicationContext(), "Internal Error has occured\nPlease try again later", Toast.LENGTH_LONG).show();
            } else {
                Log.e("Update Result 4rm ser ", result) ;
                try {
                    // getString coerces values, so a numeric code 200 in the reply still equals
                    // "200" in the check below.
                    JSONObject obj = new JSONObject(result);
                    JSONObject header = obj.getJSONObject("header");

                    Log.e("status", header.getString("status"));

                    // The sent update entries are deleted only after the server confirms with status
                    // DONE and code 200. Any other reply keeps them, so they are sent again on the
                    // next upload; entries stored meanwhile stay for the next upload too.
                    if ((header.getString("status")).equals("DONE") && (header.getString("code")).equals("200")) {
                        // Column 0 of each row must hold an integer string; rows with local ids
                        // "7" and "9", for example, give updateEntryIDs [7, 9] for
                        // deleteUpdateEntry.
                        DBHandler db = new DBHandler(getApplicationContext());
                        db.updateEntryIDs = new int[updateAds.length];
                        for (int i = 0; i < updateAds.length; i++) db.updateEntryIDs[i] = Integer.parseInt(updateAds[i][0]);
                        db.deleteUpdateEntry();
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
    }
    //........................Update Entry Class Ends...............//

    //........................Refresh Advert Class Starts...............//
    private class RefreshAdvert extends AsyncTask<String, String, String> {

        /**
         * RefreshAdvert requests adverts for this device and location, saves each advert's media
         * as a file and stores the rows. It runs on the serial executor after any UpdateAdvert
         * that was queued first.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... arg) {

            // Coordinates saved by GetLocation, or empty strings when none have been saved yet.
            SharedPreferences pref = getSharedPreferences(APP_PREF, MODE_PRIVATE);
            String longi = pref.getString("longitude", "");
            String lati = pref.getString("latitude", "");

            // fetching stays true from here until an onPostExecute branch clears it.
            fetching = true;

            String URL = "https://adserver.example/api/"+KEY+"/json/advert/refresh";

            String brand = Build.BRAND;

            JSONObject parent = new JSONObject();
            JSONObject advert = new JSONObject();

            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                // The product version is sent as the literal 20.
                parent.put("product_ver", 20);
                // The nested advert object carries the registration id and the device brand from
                // Build.BRAND.
                advert.put("id", id);
                advert.put("device", brand);
                parent.put("longitude", longi);
                parent.put("latitude", lati);
                parent.put("location", ip);
                parent.put("advert", advert);
                Log.e("JSON", advert+"");
            } catch (JSONException ie) {
                ie.printStackTrace();
            }

            // Besides the markers UpdateAdvert handles, this call can also return "mem", handled
            // below.
            return new Utils().performURLCall(URL, String.valueOf(parent), "GET");
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            // Each error branch clears fetching so that the next onStartCommand may try another
            // fetch.
            if(result.equals("ce")) {
                fetching = false;
                Toast.makeText(getApplicationContext(), "Connection Error has occured", Toast.LENGTH_LONG).show();
                Log.e("Trapped", "ce");
            } else if(result.equals("uhe") || result.equals("ioe")) {
                //Server Internal Error Code goes here
                fetching = false;
                Toast.makeText(getApplicationContext(), "Internal Error has occured\nPlease try again later", Toast.LENGTH_LONG).show();
                Log.e("Trapped", "uhe || ioe");
            } else if(result.equals("mem")){
                fetching = false;
                Toast.makeText(getApplicationContext(), "Your device memory is too low for this operation", Toast.LENGTH_LONG).show();
                Log.e("Trapped", "memory error");
            } else {
                Log.e("Refresh Ad ser Result ", result);
                try {
                    JSONObject obj = new JSONObject(result);
                    JSONObject header = obj.getJSONObject("header");

                    Log.e("status", header.getString("status"));

                    // Only status DONE with code 200 reads the body. An empty body leaves the
                    // database untouched.
                    if ((header.getString("status")).equals("DONE") && (header.getString("code")).equals("200")) {
                        // Each body element describes one advert, with media inline as Base64 or,
                        // for GIFs, a media_url.
                        JSONArray ads = obj.getJSONArray("body");

                        if(ads.length() > 0){
                            // A skipped entry leaves its row all null. With three adverts where
                            // the middle one has empty media, adverts[1] stays five nulls and is
                            // still passed to createALLAdvertEntry.
                            String[][] adverts = new String[ads.length()][5];
                            // [][0] Title, [][1] ref, [][2] media file name, [][3] redirect url, [][4] caption

                            for(int i  = 0; i < ads.length(); i++){
                                // Entries with empty media or media_type are skipped. A missing
                                // key makes getString throw JSONException, which the outer catch
                                // handles, dropping the whole batch.
                                if((ads.getJSONObject(i).getString("media").equals("")) ||
                                        (ads.getJSONObject(i).getString("media") == null) ||
                                        (ads.getJSONObject(i).getString("media_type").equals(""))) {
                                    //Do nothing
                                } else{
                                    adverts[i][0] = ads.getJSONObject(i).getString("title");
                                    adverts[i][1] = ads.getJSONObject(i).getString("ref");

                                    String media_type = ads.getJSONObject(i).getString("media_type");
                                    // The value is discarded, but getString still throws when
                                    // advert_type is absent, so every stored entry must carry that
                                    // key.
                                    ads.getJSONObject(i).getString("advert_type");
                                    // Image types are decoded from inline Base64 and saved as a
                                    // file, and the bitmap is recycled at once to release its
                                    // pixel memory before the next entry.
                                    if(media_type.equals("jpg") || media_type.equals("jpeg") || media_type.equals("png") || media_type.equals("bmp")){
                                        Bitmap bit = convertToImage(ads.getJSONObject(i).getString("media"));
                                        Log.e("Bitmap from URL", bit+"");
                                        adverts[i][2] = (saveToInternalStorage(bit));
                                        bit.recycle();
                                    }else if(media_type.equals("mp4") || media_type.equals("mpeg") || media_type.equals("wmv")){
                                        String videoName = convertToMP4(ads.getJSONObject(i).getString("media"));
                                        adverts[i][2] = videoName;
                                    }else if(media_type.equals("gif")){
                                        // GIFs are fetched from media_url instead of being decoded
                                        // from the inline media field, off the main thread (which
                                        // runs onPostExecute and may not use the network); this
                                        // waits for the file.
                                        String gif_name = new DownloadGIF().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ads.getJSONObject(i).getString("media_url")).get();
                                        adverts[i][2] = gif_name;
                                    }

                                    // Any other media_type, for example webp, leaves column 2 null
                                    // while url and caption are still filled.
                                    adverts[i][3] = ads.getJSONObject(i).getString("url");
                                    adverts[i][4] = ads.getJSONObject(i).getString("caption");
                                }
                            }
                            // Rows are written only after the loop ends, so an exception partway
                            // through leaves media files already saved on disk with no rows
                            // pointing to them.
                            new DBHandler(getApplicationContext()).createALLAdvertEntry(adverts);
                        }
                        fetching = false;

                    } else {
                        // Code 131 reports an outdated app version and 130 reports that no advert
                        // is available; each is shown as a toast.
                        if (header.getString("status").equals("ERROR") && header.getString("code").equals("131")) {
                            fetching = false;
                            // A service has no window for a dialog: tell the user as the other
                            // replies do. The screens show the update dialog on their own 131.
                            Toast.makeText(getApplicationContext(), "Your current version of the app is out of date\nPlease update to continue", Toast.LENGTH_LONG).show();
                        } else if (header.getString("status").equals("ERROR") && header.getString("code").equals("130")) {
                            fetching = false;
                            Toast.makeText(getApplicationContext(), "Advert not available at the moment\nPlease try again later", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException | InterruptedException | ExecutionException je) {
                    // A parse error, or a failed or interrupted GIF download, discards the whole
                    // response and clears fetching.
                    fetching = false;
                    Toast.makeText(getApplicationContext(), "An internal error has occurred", Toast.LENGTH_LONG).show();
                    je.printStackTrace();
                } catch (OutOfMemoryError e) {
                    Toast.makeText(getApplicationContext(), "Your device memory is too low for this operation", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    //........................Refresh Advert Class Ends...............//

    //...................Get Geolocation Class Starts..............//
    private class GetLocation extends AsyncTask<String, String, Location> {

        /**
         * GetLocation finds a location fix from GPS or the network and, in onPostExecute, saves
         * its latitude and longitude as strings for RefreshAdvert to send.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Location doInBackground(String... arg) {
            LocationListener listener = new AddLocationListener();
            String locText[] = new String[2];
            // to obtain the location object needed to get current latitude and longitude
            try {
                if(lm == null){
                    Log.e("Location manager", "null");
                }else{
                    Log.e("Location manager", "not null");
                }

                // GPS is used when enabled; the network provider is tried only when GPS is off.
                isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                Log.e("isGPSEnabled", isGPSEnabled+"");
                Log.e("isNetworkEnabled", isNetworkEnabled+"");
                if (isGPSEnabled) {
                    Log.e("GPS enabled", "Got here");

                    // Updates are requested only while nothing is cached, using a one-day minimum
                    // interval and the minimum distance constant.
                    if (location == null) {
                        //Register with Locate manager
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, listener);
                        Log.d("activity", "RLOC: GPS Enabled");
                        Log.e("GPS enabled", "GPS Enabled Here");
                        if (lm != null) {
                            // getLastKnownLocation returns null while the provider has no fix yet,
                            // and then the task returns null.
                            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            Log.e("GPS enabled", "Enabled");
                            if(location != null) {
                                Log.d("activity", "RLOC: loc by GPS");
                                Log.e("GPS enabled", "Got here");
                                locText[0] = location.getLatitude() + "";
                                locText[1] = location.getLongitude() + "";
                            }
                        }
                    }
                } else if (isNetworkEnabled) {
                    Log.e("Network enabled", "Got here");
                    if (location == null) {
                        Log.e("Network enabled", "Got here 2");
                        //Register with Locate manager
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, listener);
                        Log.d("activity", "RLOC:Network Enabled");
                        if (lm != null) {
                            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            Log.e("Network enabled", "Got here 3");
                            if(location != null) {
                                Log.d("activity", "RLOC: loc by GPS");
                                locText[0] = location.getLatitude() + "";
                                locText[1] = location.getLongitude() + "";
                            }
                        }
                    }
                }
            }catch(SecurityException e){
                Log.e("Error", "This is the error"+e.getMessage());
                e.printStackTrace();
            }
            return location;
        }

        @Override
        public void onPostExecute(Location result) {
            super.onPostExecute(result);

            Log.e("Location", "Got herre");
            // Coordinates are stored as the strings Java prints for the doubles, for example 12.5
            // becomes "12.5", and RefreshAdvert sends them unchanged.
            if(result != null) {
                Log.e("Location", "Got herre 2");
                SharedPreferences pref = getSharedPreferences(APP_PREF, MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();

                String longitude = result.getLongitude() + "";
                String latitude = result.getLatitude() + "";

                Log.e("Long", longitude);
                Log.e("lat", latitude);
                edit.putString("longitude", longitude);
                edit.putString("latitude", latitude);
                edit.apply();
            }else{
                Log.e("Result location", "null");
            }
        }

        /**
         * Passed to requestLocationUpdates. None of its callbacks store anything, so the saved
         * coordinates come only from getLastKnownLocation in doInBackground.
         */
        public class AddLocationListener implements LocationListener {


            public void onLocationChanged(Location location) {

                int lat = (int) location.getLatitude();
                int lng = (int) location.getLongitude();
                int acc = (int) location.getAccuracy();
                String info = location.getProvider();
                try {
                    double Nlat = location.getLatitude();
                    double Nlng = location.getLongitude();
                } catch (Exception e) {
                }
            }

            public void onProviderDisabled(String provider) {
                Log.i("OnProviderDisabled", "OnProviderDisabled");
            }

            public void onProviderEnabled(String provider) {
                Log.i("onProviderEnabled", "onProviderEnabled");
            }

            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
                Log.i("onStatusChanged", "onStatusChanged");
            }

        }
    }
    //...................Get Geolocation Class Ends...............//


    //...................Download GIF Class Starts..............//
    private class DownloadGIF extends AsyncTask<String, String, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same download as downloadGIF, run on a worker thread; the file name is returned even
         * when the transfer failed, and RefreshAdvert stores it as given.
         */
        @Override
        public String doInBackground(String... arg) {
            final String fname;
            String gifURL = arg[0];
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File sd_storage = cw.getFilesDir();

            if (!sd_storage.exists()) {
                if (!sd_storage.mkdirs()) {
                    Log.d("Image Directory", "Oops! Failed create  directory");
                }
            }
            Random generator = new Random();
            int n = 10000;
            n = generator.nextInt(n);
            fname = "gif-"+ n +".gif";

            File file = new File (sd_storage, fname);
            if (file.exists ()) file.delete ();
            try {
                URL url = new URL(gifURL);
                URLConnection ucon = url.openConnection();
                ucon.setReadTimeout(5000);
                ucon.setConnectTimeout(30000);

                InputStream is = ucon.getInputStream();
                BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);

                FileOutputStream outStream = new FileOutputStream(file);
                byte[] buff = new byte[5 * 1024];

                //Read bytes (and store them) until there is nothing more to read(-1)
                int len;
                while ((len = inStream.read(buff)) != -1)
                {
                    outStream.write(buff,0,len);
                }

                //clean up
                outStream.flush();
                outStream.close();
                inStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return fname;
        }

        @Override
        public void onPostExecute(String result) {
            // Only logs; RefreshAdvert receives the same name through get().
            Log.e("Downloaded Video name", result);
        }
    }
    //...................Download GIF Class Ends...............//

    //...................Download Video Class Starts..............//
    private class DownloadVideo extends AsyncTask<String, String, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same download as downloadVideo on a worker thread; it also writes the name into the
         * videoName field from that thread.
         */
        @Override
        public String doInBackground(String... arg) {
            final String fname;
            String videoURL = arg[0];
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File sd_storage = cw.getFilesDir();

            if (!sd_storage.exists()) {
                if (!sd_storage.mkdirs()) {
                    Log.d("IMAGE_FOLDER", "Oops! Failed create  directory");
                }
            }
            Random generator = new Random();
            int n = 10000;
            n = generator.nextInt(n);
            fname = "video-"+ n +".mp4";

            File file = new File (sd_storage, fname);
            if (file.exists ()) file.delete ();
            try {
                URL url = new URL(videoURL);
                long startTime = System.currentTimeMillis();
                Log.i("Video", "image download beginning: "+videoURL);

                URLConnection ucon = url.openConnection();
                ucon.setReadTimeout(5000);
                ucon.setConnectTimeout(30000);

                InputStream is = ucon.getInputStream();
                BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);

                FileOutputStream outStream = new FileOutputStream(file);
                byte[] buff = new byte[5 * 1024];

                //Read bytes (and store them) until there is nothing more to read(-1)
                int len;
                while ((len = inStream.read(buff)) != -1)
                {
                    outStream.write(buff,0,len);
                }

                //clean up
                outStream.flush();
                outStream.close();
                inStream.close();

                Log.i("Video", "download completed in "
                        + ((System.currentTimeMillis() - startTime) / 1000)
                        + " sec");

            } catch (Exception se) {
                se.printStackTrace();
            }
            videoName = fname;
            return fname;
        }

        @Override
        public void onPostExecute(String result) {
            Log.e("Downloaded Video name", result);
        }
    }
    //...................Download Video Class Ends...............//

    private boolean checkServiceStatus(Class<?> serviceClass) {
        // Since Android O, getRunningServices returns only the caller's own services. The loop
        // returns true at the first running service whose class name matches, and false otherwise.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Update Now button opens the store app's listing and falls back to the web listing when
     * no app handles the market link, then stops the service. No cancels the dialog and shows a
     * toast, and the service keeps running. Both starts need FLAG_ACTIVITY_NEW_TASK because they
     * start from a service.
     */
    protected void showUpdateDialog(){
        AlertDialog.Builder ab = new AlertDialog.Builder(UpdateService.this);
        ab.setTitle("Update")
                .setMessage("Your current version of SKRINAD app is out of date\nPlease update to continue")
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface diag, int num){
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanlano.biola.skrin_ad")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.biola.skrin_ad")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        stopSelf();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Toast.makeText(getApplicationContext(), "Please note that SKRINAD will not function well until the required update is made", Toast.LENGTH_LONG).show();
            }
        });
        ab.create().show();
    }
}
