/*
 * Holds one passage's time, detection frequency, position and plot file, and hands them out
 * through getters. The passage time is kept in the object's own Calendar, and
 * getPassageDateTimeCalendar returns a new Calendar holding the same instant, so callers never
 * share it.
 */
package com.talvatra.pigview.device_ui;

import android.widget.ImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Describes a single AGM passage for the "passage list" activity
 */
public class AGMPassageDescription {
    private double Lat;
    private double Lon;
    private double Alt;
    private int Frequency;
    private Calendar PassageTime = Calendar.getInstance();
    private File PassageFile;
    private ImageView IconToDisplay;


    public AGMPassageDescription(Calendar PassageDateTime, int freq, double lat, double lon, double alt, File PlotFile)
    {
        // Only the milliseconds are copied, so later changes to the caller's Calendar do not move
        // this passage's time.
        PassageTime.setTimeInMillis(PassageDateTime.getTimeInMillis());
        Lat = lat;
        Lon = lon;
        Alt = alt;
        Frequency = freq;
        PassageFile = PlotFile;
    }

    public String getPassageDateTimeString()
    {
        // The formatter uses the device default time zone; " UTC" is appended as plain text.
        String str =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(PassageTime.getTime());
        str += " UTC";
        return str;
    }

    public Calendar getPassageDateTimeCalendar()
    {
        Calendar tmp = Calendar.getInstance();
        tmp.setTimeInMillis(PassageTime.getTimeInMillis());
        return tmp;
    }

    public int getFrequency()
    {
        return Frequency;
    }
    public double getLat(){return Lat;}
    public double getLon(){return Lon;}
    public double getAlt(){return Alt;}

    public String getFilePath()
    {
        // Throws NullPointerException if the object was built with a null PlotFile.
        return PassageFile.getPath();
    }



}
