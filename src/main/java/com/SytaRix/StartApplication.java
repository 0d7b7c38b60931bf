/*
 * Runs once at process start: it works out the screen diagonal and a size-based scale factor,
 * keeps them in static fields for other classes, and sets up the universal image loader singleton.
 * Its defaults are disc caching, exact scaling, RGB_565 bitmaps and a weak-reference memory cache.
 * getNativeColor separately turns a hex string from Constants into a text color.
 */
package com.SytaRix;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.SytaRix.Model.Constants;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class StartApplication extends Application {

  public static double screenInches;
  /**
   * scale, WIDTH, HEIGHT and inches are filled in as side effects of getScreenSizeInInches.
   */
  public static float scale;
  public static float WIDTH;
  public static float HEIGHT;
  public static double inches;

  @Override
  public void onCreate() {
    super.onCreate();
    screenInches = getScreenSizeInInches(getApplicationContext());
    initImageLoader();

  }

  private void initImageLoader() {
    DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .defaultDisplayImageOptions(defaultOptions)
        .memoryCache(new WeakMemoryCache())
        .build();
    ImageLoader.getInstance().init(config);
  }

  /**
   * Two diagonals are computed: the return value from the WindowManager display metrics, and the
   * static inches from the resource metrics. For 1080 by 1920 at 480 dpi, width 2.25 and height
   * 4.0 inches give sqrt(21.0625), about 4.59.
   */
  public static double getScreenSizeInInches(Context context) {

    // Code for getting screen size
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics dm = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(dm);
    int width = dm.widthPixels;
    int height = dm.heightPixels;
    double wi = (double) width / (double) dm.densityDpi;
    double hi = (double) height / (double) dm.densityDpi;
    double x = Math.pow(wi, 2);
    double y = Math.pow(hi, 2);


    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    inches = (Math.sqrt((displayMetrics.widthPixels * displayMetrics.widthPixels)
        + (displayMetrics.heightPixels * displayMetrics.heightPixels)) / displayMetrics.densityDpi);
    scale = displayMetrics.density;
    // Density is doubled above 9 inches and multiplied by 1.5 above 6 inches. For example, 1600 by
    // 2560 at 320 dpi gives about 9.43 inches, so a density of 2.0 becomes a scale of 4.0.
    if (inches > 9) {
      scale = scale * 2;
    } else if (inches > 6) {
      scale = (float) (scale * 1.5);
    }

    Display display = windowManager.getDefaultDisplay();
    WIDTH = display.getWidth();
    HEIGHT = display.getHeight();

    return Math.sqrt(x + y);

  }

  /**
   * "nativeTextColor" is preferred over "nativeAdsTextColor", and "#" is put in front, so "FF0000"
   * parses to red. A missing value or any parse exception leaves the result white.
   */
  public static int getNativeColor(Context c)
  {
    int color = Color.WHITE;
    try
    {
      if (Constants.getInstance(c).getValue("nativeTextColor") != null)
      {
        color = Color.parseColor("#" + Constants.getInstance(c).getValue("nativeTextColor"));
      }
      else if (Constants.getInstance(c).getValue("nativeAdsTextColor") != null)
      {
        color = Color.parseColor("#" + Constants.getInstance(c).getValue("nativeAdsTextColor"));
      }
    }
    catch (Exception e)
    {

    }
    return color;
  }
}
