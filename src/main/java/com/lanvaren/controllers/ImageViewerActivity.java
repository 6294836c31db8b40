/*
 * Shows one image full screen with pinch zoom, loaded from a URL passed in the launching intent,
 * with an optional caption giving the send time and the sender. onCreate binds the views and the
 * toolbar, reads the "url", "timestamp" and "sentFrom" extras, and hands them to loadImage, which
 * starts the asynchronous download and then fills or hides the caption. getDate turns the
 * timestamp text into a local date string for that caption. With no extras at all, nothing is
 * loaded and an error toast appears.
 */
package com.lanvaren.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaren.R;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ImageViewerActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    private ImageViewTouch scaleImageView;
    private LinearLayout imageInfos;
    private TextView timestamp;
    private TextView sentFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Log.d(getClass().getSimpleName(), "onCreate: i'm here");
        setToolbar();
        imageInfos = (LinearLayout) findViewById(R.id.imageInfos);
        timestamp = ((TextView) findViewById(R.id.timestamp));
        sentFrom = (TextView) findViewById(R.id.sentFrom);

        scaleImageView = (ImageViewTouch) findViewById(R.id.image);
        scaleImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        Bundle b = null;
        Intent intent = getIntent();
        if (intent != null) {
            b = intent.getExtras();
        }
        if(b != null) {
            Log.d(getClass().getSimpleName(), "onCreate: bundle != null");
            String url = null;
            // These locals shadow the timestamp and sentFrom fields: here they hold the strings,
            // while the fields hold the TextViews.
            String timestamp = null;
            String sentFrom = null;

            if(b.containsKey("url")) {
                url = b.getString("url");
            }
            if(b.containsKey("timestamp")) {
                timestamp = b.getString("timestamp");
            }
            if(b.containsKey("sentFrom")) {
                sentFrom = b.getString("sentFrom");
            }

            // Keys that are absent arrive as null, which loadImage reads as no image or no
            // caption.
            loadImage(url, timestamp, sentFrom);
        }
        else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_during_loading_imageviewer),Toast.LENGTH_SHORT).show();
        }
    } // end of onCreate

    /**
     * Method that is called from {@link #onCreate}.
     * @param url contains the URL of the image
     * @param timestamp contains the timestamp of the image
     * @param sentFrom contains the name of the sender of the image
     */
    private void loadImage(String url, String timestamp, String sentFrom) {
        Log.d(getClass().getSimpleName(), "loadImage: i'm trying todownload the pic");
        // A null or empty url skips the download with no toast, leaving the view blank; the
        // caption is still handled below.
        if(url != null && !url.isEmpty()) {
            Picasso.with(getApplicationContext()).load(url).config(Bitmap.Config.RGB_565).into(scaleImageView, new com.squareup.picasso.Callback() {
                public void onSuccess() {
                }

                public void onError() {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_during_loading_imageviewer), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // The caption needs both values, so if either is missing the whole info block is hidden.
        if ((timestamp==null)||(sentFrom==null)) {
            if(imageInfos!=null) {
                imageInfos.setVisibility(View.GONE);
            }
        }
        else {
            // The parameters shadow the fields, so "this." is what reaches the TextViews.
            if((this.timestamp!=null)&&(this.sentFrom!=null)) {
                String date = getDate(timestamp);
                // A timestamp that cannot be parsed hides only the time line; the sender line is
                // still filled.
                if (date==null) {
                    this.timestamp.setVisibility(View.GONE);
                }
                else {
                    this.timestamp.setText(date);
                }
                this.sentFrom.setText(getString(R.string.sent_from) + sentFrom);
            }
        }
    }

    /**
     * Details the graphics of the toolbar
     */
    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mToolbar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow just closes this screen and returns to whatever opened it.
                finish();
            }
        });
    }

    /**
     * Helper method that converts the timestamp string into a date.
     * @param date is the timestamp in string format
     * @return the date in string format
     */
    private String getDate(String date) {
        // Expects text shaped like yyyy-MM-ddTHH:mm:ss.SSS. The T becomes a space and everything
        // from the first '.' is dropped, leaving yyyy-MM-dd HH:mm:ss. Text without a '.' is kept
        // whole, and the parser ignores what follows the seconds.
        String dateRaw = date.replace("T"," ");
        // The parser reads the text in the default zone and ignores anything after the seconds.
        String dateToParse = dateRaw.indexOf(".") < 0 ? dateRaw : dateRaw.substring(0, dateRaw.indexOf("."));
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        TimeZone tz = TimeZone.getDefault();
        // The offset is taken at 15 ms after the epoch, a winter instant, so summer time is added
        // separately below.
        long offset = tz.getOffset(15);
        String strDate = null;
        try {
            Date date1 = df.parse(dateToParse);
            long time = date1.getTime();
            // Example: in a zone one hour ahead of UTC with one hour of summer time, a summer
            // timestamp reading 10:00:00 parses as 10:00 local, then gains 3,600,000 ms of offset
            // and 3,600,000 ms of summer time, so the text shows 12:00.
            time =  time + offset;
            // manage daylight saving time
            TimeZone dayTz = Calendar.getInstance().getTimeZone();
            // The check uses the parsed date rather than the current time, so a winter timestamp
            // gets no extra hour even when read in summer.
            if(dayTz.inDaylightTime(date1)){
                time =  time + dayTz.getDSTSavings();
            }
            date1 =   new Date(time);
            // Date.toString prints in the default zone with a fixed English layout such as "EEE
            // MMM dd HH:mm:ss zzz yyyy", not the device locale.
            strDate = date1.toString();
        } catch (ParseException e) {
            Log.e(getClass().getSimpleName(), "getDate: Cannot parse date");
        }
        // Null means the parse failed, and loadImage then hides the time line.
        return strDate;
    }

} // end of ImageViewerActivity
