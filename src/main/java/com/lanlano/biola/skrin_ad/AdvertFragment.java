/*
 * Shows one stored advert (a jpg, mp4 or gif file in the app's files directory) in a dialog for a
 * timed period. A CountDownTimer drives the display, records the last-served time and later
 * reveals the close button and caption. Each exit path writes the shared update array to the
 * database and then deletes the advert row and its file. A natural finish stores flag 0, while a
 * tap or close stores flag 1. A tap on the media or caption also opens the advert URL. For video,
 * a device orientation listener also resizes the media view.
 */
package com.lanlano.biola.skrin_ad;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

public class AdvertFragment extends DialogFragment {

    ImageView img;
    VideoView videoView;
    GifTextView gif_txt;
    TextView caption,title;
    String ext;
    ImageView dismiss_close;
    /**
     * Name of the shared preferences file that receives lastServed on every tick.
     */
    static final String APP_PREF = "SkrinAd_pref";
    String[] ad;
    final String PATH_ = "/storage/emulated/0/Pictures/SkrinAd/";
    String id,advert,url;
    /**
     * Slots are advert id, ad[2], a constant "1", the current time and a flag that is 0 when the
     * timer runs out and 1 when the user taps or closes.
     */
    String[] update = new String[5];
    /**
     * Display time in milliseconds; images and gifs keep 20000, and video replaces it with its own
     * duration capped at 60000.
     */
    long TIMING = 20000;
    CountDownTimer timer;
    /**
     * True only for mp4; it decides whether the orientation listener is enabled and whether it
     * acts.
     */
    boolean videoPlaying = false;
    int screen_height,screen_width;
    OrientationEventListener orient_listener;
    /**
     * The one view that shows the current media, chosen by extension, whose layout params the
     * orientation listener changes.
     */
    View view_which;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AdvertFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is set, so this runs
        // before the inflated view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(
                R.layout.activity_dialog_fragment, container, false);

        img = (ImageView) rootView.findViewById(R.id.ads_image_diag);
        videoView =(VideoView) rootView.findViewById(R.id.ads_video_diag);
        gif_txt = (GifTextView) rootView.findViewById(R.id.gif_image);
        caption = (TextView) rootView.findViewById(R.id.caption);
        dismiss_close = (ImageView)rootView.findViewById(R.id.imgClose);
        title = (TextView)rootView.findViewById(R.id.title);
        // While disabled, these views receive no click or touch-listener callbacks, so taps do
        // nothing until the timer enables them.
        img.setEnabled(false);
        videoView.setEnabled(false);
        gif_txt.setEnabled(false);

        // Hidden until the timer reaches its reveal point.
        dismiss_close.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Reads the advert row, works out the timing, starts the timer and wires every exit handler;
     * if fetchAdvert gives null or no file name, none of this is set up and the dialog stays
     * empty.
     */
    public void onActivityCreated(Bundle saveInstanceState)
    {
        super.onActivityCreated(saveInstanceState);


        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        screen_height = metric.heightPixels; screen_width = metric.widthPixels;




        // Final so that the timer and listener inner classes can use it.
        final DBHandler db = new DBHandler(getActivity());

        ad = db.fetchAdvert();

        // Internal files directory under which every media name in ad[3] is resolved.
        final String PATH = getActivity().getFilesDir().getPath();
        Log.e("Path Info",PATH);

        if ((ad != null) && (ad[3]!=null) ) {
            id = ad[0];
            advert = ad[2];
            url = ad[4];
            // Text after the last dot, so "clip.v2.mp4" gives "mp4"; a name with no dot gives the
            // whole name, since lastIndexOf returns -1 and the substring starts at 0.
            ext = ad[3].substring(ad[3].lastIndexOf('.') + 1);

            if (ext.equals("mp4")) {
                try {
                    // The duration metadata is in milliseconds; a 45000 ms clip sets TIMING to
                    // 45000, and a 90000 ms clip is capped at 60000.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(getActivity(), Uri.parse(PATH + "/" + ad[3]));
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long vidTime = Long.parseLong(time);
                    Log.e("Video Time: ",vidTime+"");
                    TIMING = 60000;
                    if(vidTime<TIMING)
                    {
                        TIMING = vidTime;
                    }
                } catch (IllegalArgumentException i) {Toast.makeText(getActivity(),"Internal Error has occured",Toast.LENGTH_LONG).show(); db.deleteAdvertEntry(Integer.parseInt(id)); deleteFile(ad[3]); startActivity(new Intent(getActivity(), HomeScreen.class));getActivity().finish();return;}
                catch(SecurityException s){Toast.makeText(getActivity(),"Please check to ensure you grant the app the necessary permissions",Toast.LENGTH_LONG).show(); db.deleteAdvertEntry(Integer.parseInt(id)); deleteFile(ad[3]); startActivity(new Intent(getActivity(), HomeScreen.class));getActivity().finish();return;}
                catch(Exception e){Toast.makeText(getActivity(),"Internal Error has occured",Toast.LENGTH_LONG).show(); db.deleteAdvertEntry(Integer.parseInt(id)); deleteFile(ad[3]); startActivity(new Intent(getActivity(), HomeScreen.class));getActivity().finish();return;}
                // The video is only loaded here; playback starts from the timer's tick.
                videoView.setVisibility(View.VISIBLE);videoView.setVideoURI(Uri.parse(PATH + "/" + ad[3]));
            }

            // Ticks every 1000 ms for TIMING milliseconds, with the first tick right after
            // start(), so the display code below re-runs every second.
            timer =  new CountDownTimer(TIMING, 1000) {

                public void onTick(long millisUntilFinished) {
                    Log.e("Timer",""+(millisUntilFinished / 1000));
                    if(ext.equals("jpg"))
                    {
                        img.setVisibility(View.VISIBLE);
                        // The bitmap is reloaded from storage on every tick.
                        img.setImageBitmap(new Utils().loadImageFromStorage(PATH,ad[3]));

                    }
                    else if(ext.equals("mp4"))
                    {
                        // Calling start again while the video plays continues playback, so the
                        // repeat each tick keeps it running.
                        videoView.start();
                    }
                    else if(ext.equals("gif"))
                    {
                        gif_txt.setVisibility(View.VISIBLE);
                        try {
                            // The gif is decoded afresh from the file each second.
                            GifDrawable gifFromPath = new GifDrawable(PATH+"/"+ad[3]);
                            gif_txt.setBackground(gifFromPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Not shown, so not recorded: dropped like an unreadable video.
                            cancel(); db.deleteAdvertEntry(Integer.parseInt(id)); deleteFile(ad[3]); getActivity().finish();
                        }
                    }

                    title.setText(ad[1]);

                    // Skips the write once the activity is finishing, for example after an exit
                    // handler has already run.
                    if(!getActivity().isFinishing()) {
                        SharedPreferences pref = getActivity().getSharedPreferences(APP_PREF,Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putLong("lastServed",new Utils().getCurrentTime());
                        edit.apply();
                    }
                    // Seconds left use integer division, so with the default 20000 ms a jpg shows
                    // its close button and becomes tappable about 5 seconds in, when 15 seconds
                    // remain.
                    if((millisUntilFinished / 1000) == 15){
                        if(ext.equals("jpg"))
                        {
                            dismiss_close.setVisibility(View.VISIBLE);
                            img.setEnabled(true);
                            // The caption is shown only when ad[5] is non-empty.
                            if(!ad[5].equals("")) {
                                caption.setVisibility(View.VISIBLE);
                                caption.setText(ad[5]);
                            }

                        }
                    }

                    // Gif and video reveal at half the time: TIMING/2000 is integer seconds, so
                    // 45000 ms gives 22 and 20000 gives 10.
                    if((millisUntilFinished / 1000) == TIMING/2000) {
                        if (ext.equals("gif")) {
                            dismiss_close.setVisibility(View.VISIBLE);
                            gif_txt.setEnabled(true);
                            if(!ad[5].equals("")) {
                                caption.setVisibility(View.VISIBLE);
                                caption.setText(ad[5]);
                            }
                        } else if (ext.equals("mp4")) {
                            dismiss_close.setVisibility(View.VISIBLE);
                            videoView.setEnabled(true);
                            if(!ad[5].equals("")) {
                                caption.setVisibility(View.VISIBLE);
                                caption.setText(ad[5]);
                            }
                        }
                    }
                }

                // Runs only if no exit handler cancelled the timer first; it records flag 0,
                // deletes the row and file, then closes a HandShake instance and stops that
                // service.
                public void onFinish() {

                    update[0] = id; update[1] = advert; update[2] = "1"; update[3] = "" + new Utils().getCurrentTime(); update[4] = "0";
                    db.createUpdateEntry(update);
                    db.deleteAdvertEntry(Integer.parseInt(id));
                    deleteFile(ad[3]);
                    HandShake hnd = new HandShake();
                    hnd.close();
                    getActivity().stopService(new Intent(getActivity(),HandShake.class));

                }
            }.start();
            // The close button records flag 1 and removes the advert like a tap does, but opens no
            // URL.
            dismiss_close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    update[0] = id; update[1] = advert; update[2] = "1"; update[3] = "" + new Utils().getCurrentTime(); update[4] = "1";
                    db.createUpdateEntry(update);
                    db.deleteAdvertEntry(Integer.parseInt(id));
                    deleteFile(ad[3]);
                    // Cancelling here stops onFinish from running later and repeating the database
                    // write and file delete.
                    timer.cancel();
                    dismiss();getActivity().finish();
                }

            });
            // The image is only enabled at the 15-second mark, so this handler cannot fire
            // earlier.
            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    update[0] = id; update[1] = advert; update[2] = "1"; update[3] = "" + new Utils().getCurrentTime(); update[4] = "1";
                    db.createUpdateEntry(update);
                    db.deleteAdvertEntry(Integer.parseInt(id));
                    deleteFile(ad[3]);
                    timer.cancel();
                    dismiss();
                    getActivity().finish();

                    // Opens ad[4] with whatever app handles ACTION_VIEW for that URI.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);

                }
            });

            // The caption is only visible after the reveal, so it is tappable only from then on.
            caption.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    update[0] = id; update[1] = advert; update[2] = "1"; update[3] = "" + new Utils().getCurrentTime(); update[4] = "1";
                    db.createUpdateEntry(update);
                    db.deleteAdvertEntry(Integer.parseInt(id));
                    deleteFile(ad[3]);
                    timer.cancel();
                    dismiss();
                    getActivity().finish();

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    Log.e("Here","I kuku got here");

                }
            });

            videoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    update[0] = id; update[1] = advert; update[2] = "1"; update[3] = "" + new Utils().getCurrentTime(); update[4] = "1";
                    db.createUpdateEntry(update);
                    db.deleteAdvertEntry(Integer.parseInt(id));
                    deleteFile(ad[3]);
                    timer.cancel();
                    dismiss();
                    getActivity().finish();

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    Log.e("Here","I kuku got here");

                }
            });

            // Fires on any touch event, not just a completed tap; returning false lets the view's
            // own touch handling continue.
            videoView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    update[0] = id; update[1] = advert; update[2] = "1"; update[3] = "" + new Utils().getCurrentTime(); update[4] = "1";
                    db.createUpdateEntry(update);
                    db.deleteAdvertEntry(Integer.parseInt(id));
                    deleteFile(ad[3]);
                    timer.cancel();
                    dismiss();
                    getActivity().finish();

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    Log.e("Here","I kuku got here");
                    return false;
                }
            });



            // The gif view is enabled only at the half-time reveal.
            gif_txt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    update[0] = id; update[1] = advert; update[2] = "1"; update[3] = "" + new Utils().getCurrentTime(); update[4] = "1";
                    db.createUpdateEntry(update);
                    db.deleteAdvertEntry(Integer.parseInt(id));
                    deleteFile(ad[3]);
                    timer.cancel();
                    dismiss();
                    getActivity().finish();

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);

                }
            });

            // An extension other than these three leaves view_which unset.
            if(ext.equals("mp4")) {view_which = videoView;videoPlaying = true;}
            else if(ext.equals("jpg")) view_which = img;
            else if(ext.equals("gif")) view_which = gif_txt;

            // The same params object is changed in place and reapplied on every orientation
            // change.
            final ViewGroup.LayoutParams params = view_which.getLayoutParams();

            // These dp sizes replace the display metrics read earlier; the listener then
            // overwrites them again while video plays.
            screen_height = dpToPx(270); screen_width = dpToPx(500);
            // Orientation arrives in degrees from 0 to 359, or -1 when unknown; -1 and any angle
            // not near 90 or 270 fall to the portrait branch at 300 by 300 dp.
            orient_listener = new OrientationEventListener(getActivity())
            {

                @Override
                public void onOrientationChanged(int orientation) {

                    int offset = 10;

                        if(isVisible() && videoPlaying) {
                            if(videoPlaying) {
                                // While the video plays, landscape uses the full display size as
                                // the target.
                                DisplayMetrics metric = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
                                screen_height = metric.heightPixels;
                                screen_width = metric.widthPixels;
                            }
                            else
                            {
                                screen_height = dpToPx(270);
                                screen_width = dpToPx(500);
                            }
                            // Near 270 selects landscape and near 90 selects reverse landscape,
                            // both sized to screen_width by screen_height.
                            if (epsilonCheck(orientation, 270, offset)) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                params.height = screen_height;
                                params.width = screen_width;
                                view_which.setLayoutParams(params);
                                Log.e("Herererererer", "here");
                            } else if (epsilonCheck(orientation, 90, offset)) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                params.height = screen_height;
                                params.width = screen_width;
                                view_which.setLayoutParams(params);
                                Log.e("Herererererer", "here");
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                params.height = dpToPx(300);params.width = dpToPx(300);view_which.setLayoutParams(params);
                            }
                        }

                }

                // Both bounds are strict, so with b 270 and epsilon 10 only 261 to 279 pass; 280
                // falls to portrait.
                private boolean epsilonCheck(int a, int b, int epsilon) {
                    return a > b - epsilon && a < b + epsilon;
                }


            };
            // Only video needs rotation handling; for jpg and gif the listener is created but
            // never enabled.
            if(videoPlaying)
                orient_listener.enable();



        }

            }


    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
    }

    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);

    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The page can go before the time runs out: stop the ticks and the rotation listener.
        if (timer != null) timer.cancel();
        // The listener is created for every media type, so it is null only when no advert was
        // loaded.
        if (orient_listener != null) orient_listener.disable();
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }


    /**
     * Resolves the name under the same files directory the media was loaded from; a missing file
     * just logs false.
     */
    public void deleteFile(String filename)
    {
        String root = getActivity().getFilesDir().getAbsolutePath();
        File file = new File(root , filename);

        boolean deleted = file.delete();
        Log.w("Delete Check", "File deleted: " + root + "/" + deleted);
    }



    /**
     * Uses the system display density and truncates, so at density 1.5, 270 dp gives 405 px, and
     * at density 2.75, 300 dp gives 825 px.
     */
    private  int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
