/*
 * Stateless static helpers for Android UI, files and system services. resolveAttrResourceId turns
 * theme attributes into resource ids; getTintedDrawable and setSystemBarsColor build on it, and
 * updateEmptyListImage builds on getTintedDrawable. Path parsing runs from getFileNameFromPath
 * through getFileExtension into getMimeType and openFileWithViewer. Other helpers format byte
 * sizes, durations and history dates, load localized strings, read clipboard text and audio
 * properties, and return text sizes by index.
 */
package app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import app.brabedor.phone.FileProvider;
import app.brabedor.widgets.AutoVisibilityLayout;

import com.sipnetic.app.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import androidx.appcompat.content.res.AppCompatResources;

public abstract class ThemeAttrResolver
{
  /**
   * Result of formatFileSize: unitIndex runs from 0 for bytes to 4 for TB, and stringResId is the
   * unit's string resource.
   */
  public static class FormattedSize
  {
    public String sizeText;
    public int unitIndex;
    public int stringResId;
  }

  /**
   * Returns -1 when the property is missing or is not a decimal integer.
   */
  private static int getAudioProperty(AudioManager aman, String req)
  {
    String param=aman.getProperty(req);
    if(param!=null)
    {
      try
      {
        return(Integer.parseInt(param));
      }
      catch(NumberFormatException e){}
    }

    return(-1);
  }

  /**
   * A non-empty uri takes priority over path as the data, but path is still used to infer the type
   * when mimeType is null. Returns false when no type is found or startActivity throws, for
   * example when no app handles the intent.
   */
  public static boolean openFileWithViewer(String path, String uri, String mimeType, Context ctx)
  {
    Uri data=null;

    if(uri!=null && !uri.isEmpty())data=Uri.parse(uri);
    if(mimeType==null)
    {
      String ext=getFileExtension(path);
      if(ext==null)return(false);
      mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
      if(mimeType==null)return(false);
    }

    Intent intent=new Intent(Intent.ACTION_VIEW);
    if(data==null)
    {
      // API 24 and later reject file: URIs handed to other apps, so a FileProvider content URI is
      // built instead, and read permission is granted on it below.
      if(android.os.Build.VERSION.SDK_INT>=24)
        data=FileProvider.buildUri(ctx, path, "global");
      else
        data=new Uri.Builder().scheme("file").path(path).build();
    }

    intent.setDataAndType(data, mimeType);
    if(android.os.Build.VERSION.SDK_INT>=24)intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    try
    {
      ctx.startActivity(intent);
      return(true);
    }
    catch(Exception ex)
    {
      return(false);
    }
  }

  public static boolean isTabletScreen(Context ctx)
  {
    // True for the LARGE and XLARGE size classes; the mask isolates the size bits from the other
    // screenLayout flags.
    return((ctx.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK)>=
     Configuration.SCREENLAYOUT_SIZE_LARGE);
  }

  /**
   * On API 17+ a separate configuration context is used, so the app's own locale is never touched.
   * The older path switches the shared Resources configuration, reads the string, then restores
   * the previous locale.
   */
  @SuppressWarnings("deprecation")
  public static String getLocalizedString(Locale locale, int id, Context ctx)
  {
    String strResult;

    if(android.os.Build.VERSION.SDK_INT>=17)
    {
      Configuration config=new Configuration(ctx.getResources().getConfiguration());
      config.setLocale(locale);
      Context ctxLocalized=ctx.createConfigurationContext(config);
      strResult=ctxLocalized.getText(id).toString();
    }
    else
    {
      Resources res=ctx.getResources();
      Configuration conf=res.getConfiguration();
      Locale currLocale=conf.locale;
      conf.locale=locale;
      res.updateConfiguration(conf, null);
      strResult=res.getString(id);
      conf.locale=currLocale;
      res.updateConfiguration(conf, null);
    }

    return(strResult);
  }

  /**
   * Copies, by reflection, each field declared directly on from's runtime class; inherited fields
   * are not copied. It keeps going after a failure and returns false if any set failed, such as
   * for a private field, which is never made accessible.
   */
  public static boolean copyFields(Object from, Object to)
  {
    Field[] fields=from.getClass().getDeclaredFields();

    boolean res=true;
    for(Field field: fields)
    {
      try
      {
        field.set(to, field.get(from));
      }
      catch(Exception e)
      {
        res=false;
      }
    }

    return(res);
  }

  /**
   * Divides by 1024 ordinal times. Example: 1536 with ordinal 1 gives "1.5". String.format uses
   * the default locale, so the decimal separator can vary.
   */
  public static String formatBytesScaled(long value, int ordinal)
  {
    if(ordinal==0)return(Long.toString(value));

    double cnum=(double)value;
    int i;

    for(i=0; i<ordinal; i++)cnum/=1024;

    String fmt="%.2f";

    if(ordinal==1)fmt="%.1f";
    return(String.format(fmt, cnum));
  }

  /**
   * dur is in seconds. Example: 3725 gives "1:02:05" and 125 gives "2:05"; Locale.ROOT keeps the
   * digits ASCII.
   */
  public static String formatDuration(long dur)
  {
    String strDur;
    int secs=(int)(dur%60);
    int mins=(int)(dur/60);
    if(mins>=60)
    {
      int hours=mins/60;
      mins%=60;
      strDur=String.format(Locale.ROOT, "%d:%02d:%02d", hours, mins, secs);
    }
    else
    {
      strDur=String.format(Locale.ROOT, "%d:%02d", mins, secs);
    }

    return(strDur);
  }

  /**
   * Sets the bottom margin to base + topMargin*coeff. Null views and layout params without margins
   * are ignored, and a layout pass is requested only when the value changes.
   */
  public static void adjustBottomMargin(View v, int base, int coeff)
  {
    if(v==null)return;
    ViewGroup.LayoutParams layout=v.getLayoutParams();
    if(!(layout instanceof ViewGroup.MarginLayoutParams))return;
    ViewGroup.MarginLayoutParams marginLayout=(ViewGroup.MarginLayoutParams)layout;
    int margin=base+marginLayout.topMargin*coeff;
    if(marginLayout.bottomMargin==margin)return;
    marginLayout.bottomMargin=margin;
    v.requestLayout();
  }

  /**
   * cid is a theme attribute, resolved to a color resource. SRC_IN keeps the drawable's alpha
   * shape and replaces its color.
   */
  public static Drawable getTintedDrawable(Context ctx, int id, int cid)
  {
    Drawable dr=AppCompatResources.getDrawable(ctx, id);
    dr.setColorFilter(new PorterDuffColorFilter(ctx.getResources().getColor(resolveAttrResourceId(ctx, cid)),
     PorterDuff.Mode.SRC_IN));
    return(dr);
  }

  /**
   * The cast requires the image's layout params to be VisibilityLayoutParams. While updating, the
   * image is hidden but marked always-visible. Afterwards the layout becomes hideable, the image
   * is shown again only if it had been marked, and it is re-tinted.
   */
  public static void updateEmptyListImage(AutoVisibilityLayout av, Context ctx, int resId, boolean updating)
  {
    ImageView iv=(ImageView)av.findViewById(R.id.emptyListImage);
    if(iv==null)return;
    AutoVisibilityLayout.VisibilityLayoutParams layout=(AutoVisibilityLayout.VisibilityLayoutParams)iv.getLayoutParams();
    if(updating)
    {
      layout.setAlwaysVisible(true);
      iv.setVisibility(View.GONE);
    }
    else
    {
      layout.setHideable(true);
      if(layout.getAlwaysVisible())
      {
        layout.setAlwaysVisible(false);
        iv.setVisibility(View.VISIBLE);
      }
      iv.setImageDrawable(getTintedDrawable(ctx, resId, R.attr.colorTextPrimary));
    }
  }

  public static FormattedSize formatFileSize(long size, Resources res, boolean includeUnits)
  {
    // 0 = bytes, 1 = KB, 2 = MB, 3 = GB, 4 = TB, 5 = too large, raw byte count is shown
    byte ordinal=0;
    double cnum=(double)size;
    // The strict > keeps exactly 1024 as "1024" bytes, while 1536 becomes "1.5" KB.
    while(cnum>1024 && ordinal<5)
    {
      cnum/=1024;
      ordinal++;
    }

    String strSize;
    int strId;
    if(ordinal==0 || ordinal==5)
    {
      strSize=Long.toString(size);
      strId=R.string.sizeBytes;
      ordinal=0;
    }
    else
    {
      String fmt="%.2f";
      if(ordinal==1)fmt="%.1f";
      strSize=String.format(fmt, cnum);

      switch(ordinal)
      {
        case 1:
          strId=R.string.sizeKb;
          break;
        case 2:
          strId=R.string.sizeMb;
          break;
        case 3:
          strId=R.string.sizeGb;
          break;
        // Only reached for ordinal 4.
        default:
          strId=R.string.sizeTb;
      }
    }

    if(includeUnits)
    {
      strSize+=" ";
      strSize+=res.getString(strId);
    }

    FormattedSize ret=new FormattedSize();

    ret.sizeText=strSize;
    ret.unitIndex=ordinal;
    ret.stringResId=strId;

    return(ret);
  }

  public static String getFileNameFromPath(String full)
  {
    int pos=full.lastIndexOf('/');
    if(pos!=-1)full=full.substring(pos+1);
    return(full);
  }

  /**
   * A backslash wins when present: "a\b/c" gives "b/c", while "a/b" falls back to splitting on '/'
   * and gives "b".
   */
  public static String getBaseName(String full)
  {
    int pos=full.lastIndexOf('\\');
    return(pos!=-1 ? full.substring(pos+1) : getFileNameFromPath(full));
  }

  /**
   * Example: "/x/archive.tar.gz" gives "gz", "dir.d/file" gives null, and a trailing dot gives "".
   */
  public static String getFileExtension(String full)
  {
    String name=getFileNameFromPath(full);
    int pos=name.lastIndexOf('.');
    if(pos==-1 || name.lastIndexOf('/')>pos)return(null);
    return(name.substring(pos+1));
  }

  public static String getMimeType(String path)
  {
    String ext=getFileExtension(path);
    // Null when the path has no extension or the extension has no known type.
    if(ext==null)return(null);
    return(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT)));
  }

  public static String getExtension(String mimeType)
  {
    return(MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));
  }

  /**
   * On API 17+ the real size includes system decorations such as the navigation bar; the older
   * call excludes them.
   */
  public static Point getScreenSize(WindowManager wman)
  {
    Point size=new Point();

    Display disp=wman.getDefaultDisplay();
    if(android.os.Build.VERSION.SDK_INT>=17)
      disp.getRealSize(size);
    else
      disp.getSize(size);

    return(size);
  }

  /**
   * Returns 0 when the attribute is missing from ctx's theme or is not a reference. recycle
   * releases the TypedArray for reuse.
   */
  public static int resolveAttrResourceId(Context ctx, int attrId)
  {
    int[] attrs={attrId};
    TypedArray ta=ctx.obtainStyledAttributes(attrs);
    int resId=ta.getResourceId(0, 0);
    ta.recycle();
    return(resId);
  }

  /**
   * attr must resolve to a style; textColor is read from that style's id in tv.data. Returns 0
   * (also transparent black) when nothing resolves or reading throws.
   */
  public static int getThemeTextColor(Resources.Theme theme, int attr)
  {
    TypedValue tv=new TypedValue();
    if(!theme.resolveAttribute(attr, tv, true))return(0);

    try
    {
      int[] attrs={android.R.attr.textColor};
      TypedArray ta=theme.obtainStyledAttributes(tv.data, attrs);
      int color=ta.getColor(0, 0);
      ta.recycle();
      return(color);
    }
    catch(Exception ignored){}

    return(0);
  }

  /**
   * Works like getThemeTextColor, but reads textSize in pixels and returns 0 when unavailable.
   */
  public static int getThemeTextSize(Resources.Theme theme, int attr)
  {
    TypedValue tv=new TypedValue();
    if(!theme.resolveAttribute(attr, tv, true))return(0);

    try
    {
      int[] attrs={android.R.attr.textSize};
      TypedArray ta=theme.obtainStyledAttributes(tv.data, attrs);
      int size=ta.getDimensionPixelSize(0, 0);
      ta.recycle();
      return(size);
    }
    catch(Exception ignored){}

    return(0);
  }

  /**
   * Returns {sampleRate, framesPerBuffer}; each entry stays -1 below API 17 or when the value is
   * unavailable.
   */
  public static int[] getAudioOutputConfig(Context ctx)
  {
    int[] config=new int[]{-1, -1};

    if(android.os.Build.VERSION.SDK_INT>=17)
    {
      AudioManager aman=(AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
      config[0]=getAudioProperty(aman, AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
      config[1]=getAudioProperty(aman, AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
    }

    return(config);
  }

  /**
   * str must contain '@'. Only the first '@' is replaced, and the span covers exactly the inserted
   * text, since pos is the same in the original and the edited buffer.
   */
  public static Spannable replaceAtWithColoredText(String str, String addStr, int color)
  {
    StringBuffer buf=new StringBuffer(str);
    int pos=buf.indexOf("@");
    int len=addStr.length();
    buf.replace(pos, pos+1, addStr);

    Spannable span=new SpannableString(buf);
    span.setSpan(new ForegroundColorSpan(color), pos, pos+len, 0);

    return(span);
  }

  public static void setSystemBarsColor(Activity act)
  {
    // The window bar color setters only exist on API 21+.
    if(android.os.Build.VERSION.SDK_INT<21)return;

    int color=act.getResources().getColor(resolveAttrResourceId(act, R.attr.colorPrimary));
    Window wnd=act.getWindow();
    wnd.setNavigationBarColor(color);
    wnd.setStatusBarColor(color);
  }

  /**
   * Indexes 0 and 1 map to the two smaller values of each set; any other index, including a
   * negative one, gets the largest.
   */
  public static int getSizeForIndex(int index, boolean large)
  {
    if(large)
    {
      if(index==0)
        return(18);
      else if(index==1)
        return(20);
      return(24);
    }

    if(index==0)
      return(14);
    else if(index==1)
      return(15);
    return(16);
  }

  public static String formatHistoryDate(Resources res, SimpleDateFormat fmtSameYear, SimpleDateFormat fmtDifferentYear,
   Date date)
  {
    int resId=0;
    // A date counts as yesterday when adding one day lands it on today.
    if(DateUtils.isToday(date.getTime()))
      resId=R.string.histToday;
    else if(DateUtils.isToday(date.getTime()+DateUtils.DAY_IN_MILLIS))
      resId=R.string.histYesterday;

    if(resId!=0)return(res.getString(resId));

    String strDate="???";
    try
    {
      // fmtDifferentYear is used only when it is a different object and the year differs; getYear
      // counts from 1900. Any exception leaves "???".
      strDate=fmtSameYear!=fmtDifferentYear && date.getYear()+1900!=Calendar.getInstance().get(Calendar.YEAR) ?
       fmtDifferentYear.format(date.getTime()) : fmtSameYear.format(date.getTime());
    }
    catch(Exception ex){}

    return(strDate);
  }

  /**
   * Returns false when the clipboard service is missing or setPrimaryClip throws.
   */
  public static boolean copyToClipboard(Context ctx, String label, String text)
  {
    ClipboardManager cbman=(ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
    if(cbman==null)return(false);
    ClipData clip=ClipData.newPlainText(label, text);
    try
    {
      cbman.setPrimaryClip(clip);
    }
    catch(Exception e)
    {
      return(false);
    }
    return(true);
  }

  /**
   * Only the first clip item is read; returns null when there is no clipboard, no clip, or the
   * item has no text.
   */
  public static String getClipboardText(Context ctx)
  {
    ClipboardManager cbman=(ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
    if(cbman==null)return(null);

    ClipData clip=cbman.getPrimaryClip();
    if(clip==null)return(null);

    ClipData.Item item=clip.getItemAt(0);
    if(item==null)return(null);

    CharSequence text=item.getText();
    if(text!=null)return(text.toString());

    return(null);
  }
}
