/*
 * Loads Roboto font files from the "fonts/" folder of the app's assets and keeps each Typeface in
 * its own static field. Each getter loads its file on the first call through the application
 * context's AssetManager, then returns the cached object.
 */
package com.valrenix.afrimus.Utilities;

import android.graphics.Typeface;

import com.valrenix.afrimus.CustomApplication;

public class RobotoTypeFace{
    private static String FONT_DIRECTORY = "fonts/";
    private static Typeface Roboto_Light = null;


    public static final int ROBOTO_LIGHT = 0;
    public static final int ROBOTO_BOLD = 1;
    public static final int ROBOTO_REGULAR = 2;
    public static final int ROBOTO_THIN = 3;





    public static Typeface getRoboto_Light() {
        if(Roboto_Light==null)
            Roboto_Light= Typeface.createFromAsset(CustomApplication.getContext().getAssets(), FONT_DIRECTORY+ "Roboto-Light.ttf");
        return Roboto_Light;
    }


    public static Typeface getRoboto_Thin() {
        if(Roboto_Thin==null)
            Roboto_Thin= Typeface.createFromAsset(CustomApplication.getContext().getAssets(), FONT_DIRECTORY+ "Roboto-Thin.ttf");
        return Roboto_Thin;
    }

    /**
     * Declared after its getter, yet static initialization sets it to null before any static
     * method runs, so the position here has no effect.
     */
    private static Typeface Roboto_Thin = null;



    private static  Typeface Roboto_bold=null;

    public static Typeface getRobotoBold() {
        if(Roboto_bold==null)
            Roboto_bold= Typeface.createFromAsset(CustomApplication.getContext().getAssets(), FONT_DIRECTORY+ "Roboto-Bold.ttf");
        return Roboto_bold;
    }
    public static Typeface getRoboto_Regular() {
        if(Roboto_Regular==null)
            Roboto_Regular= Typeface.createFromAsset(CustomApplication.getContext().getAssets(), FONT_DIRECTORY+ "Roboto-Regular.ttf");
        return Roboto_Regular;
    }

    private static  Typeface Roboto_Regular=null;

}
