/*
 * Holds the framework's shared helpers for text, units, fonts, connectivity, dialogs, the
 * keyboard, locales, file names, zlib compression, resource lookup, tinting and a keyed character
 * shift. Callers reach them through the lazily created singleton, whose only state is the random
 * generator that getRand draws from. The shift helpers encrypt and decrypt mirror each other. The
 * language helpers share one filter: locales with two-letter language codes, matched by display
 * name.
 */
package com.cytevo.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.cytevo.framework.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Utils
{
	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static Utils 			instance 		= null;
	private SecureRandom random;
						
	/**
	 * The first call builds the instance and seeds it before returning it, so getRand never sees a
	 * null generator. Later calls return that same object.
	 */
	public static Utils getInstance()
	{
		if(instance!=null)
			return instance;
		else
		{
			instance = new Utils();
			instance.regenerateSeed();
			return instance;
		}
	}
	/**
	 * Removes the last opening paragraph tag with dir="ltr" and the last closing paragraph tag,
	 * then parses what remains as HTML. This keeps the parsed text from ending in a paragraph
	 * break.
	 */
	public Spanned getHtmlString(String string){
		try {
			string = replaceLast(string,"<p dir=\"ltr\">", "");
			string = replaceLast(string,"</p>", "");
		} catch (Exception e) { 
			// a missing tag leaves the text as far as it was replaced
		}
		return Html.fromHtml((string));
	}
	/**
	 * The text to find must occur in the string. When it is absent, lastIndexOf gives -1 and
	 * StringBuilder.replace throws StringIndexOutOfBoundsException. Only the final occurrence
	 * changes: replaceLast("a-b-c", "-", "+") gives "a-b+c".
	 */
	public String replaceLast(String string, String find, String replacement) {
		StringBuilder b = new StringBuilder( string );
		b.replace( string.lastIndexOf( find ), 
				string.lastIndexOf( find ) + find.length(),
				replacement );
		return b.toString( );
	} 
	/**
	 * Uses the system display density rather than a context's, and the cast truncates. For
	 * example, 10 dp at density 2.625 is 26.25, which becomes 26.
	 */
	public int dpToPx(final float dp){
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	public  Typeface getFontTypeface(Context context,String typefaceName)
	{
		// The name is a path inside the app's assets folder.
		return Typeface.createFromAsset(context.getAssets(), typefaceName);
	}
	public int dpToPx(final int dp){
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	public boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	/**
	 * Reverses encrypt for the same key. Each letter or digit moves back by a shift that starts at
	 * key and grows by one per letter or digit, wrapping within its own range. Other characters
	 * pass through and don't advance the shift. For example, decrypt("bb2", 1) shifts b back by 1
	 * to a, b back by 2 to 96, which wraps to 122 'z', and '2' back by 3 to 47, which wraps to 57
	 * '9'. The result is "az9".
	 */
	public String decrypt(String s, int key) {
		char ch;
		int i = key;
		int N = s.length(); 
		char[] x = new char[N];    
		for(int j=0;j<N;j++) {
			ch = s.charAt(j);
			if(( ch >= 'a' && ch <= 'z')|| (ch >= 'A' && ch <= 'Z')|| (ch >= '0' && ch <= '9')) {
				int c = s.charAt(j)-i;
				int start = 0;
				int end = 0;
				// A branch is chosen only when the shifted value falls below its range. Otherwise
				// end stays -1 and the value is used as it is.
				if(s.charAt(j)>= 'a' && c < 97){
					start=97;
					end=122;
				}else if(s.charAt(j)>= 'A' && s.charAt(j) <= 'Z' && c < 65){
					start=65;
					end=90;
				}else if(s.charAt(j)<= '9' && c < 48){
					start=48;
					end=57;
				}
				else {
					end=-1;
				}
				if(end==-1)
				{
					x[j] = (char) c;  
				}
				else {
					// Adds the range's size (26 or 10) until the value is back inside the range,
					// so a shift larger than the range still lands correctly.
					while(c<start){c = c-start+end+1;}
					x[j] = (char) c;
				}
				// Only letters and digits advance the shift, so punctuation and spaces leave the
				// shift for later characters unchanged.
				i = i+1; 
			}else{
				ch = s.charAt(j);
				x[j] = ch;
			}
		}
		return (new String(x)); 
	}    
	/**
	 * Shifts each letter or digit forward by a running offset that starts at key and grows by one
	 * after each one, wrapping within a-z, A-Z or 0-9. For example, encrypt("az9", 1) gives a+1 =
	 * 'b', z+2 = 124, which wraps to 'b', and 9+3 = 60, which wraps to '2'. The result is "bb2".
	 */
	public String encrypt(String s, int key) {
		char ch;
		int i = key;
		int N = s.length();  
		char[] x = new char[N];    
		for(int j=0;j<N;j++) {
			ch = s.charAt(j);
			if(( ch >= 'a' && ch <= 'z')|| (ch >= 'A' && ch <= 'Z')|| (ch >= '0' && ch <= '9')) {
				int c = ch+i;
				int start = 0;
				int end = 0;
				if(s.charAt(j)>= 'a' && c > 122){
					start=97;
					end=122;
				}else if(s.charAt(j)>= 'A' && s.charAt(j) <= 'Z' && c > 90){
					start=65;
					end=90;
				}else if(s.charAt(j)<= '9' && c > 57){
					start=48;
					end=57;
				}
				else {
					end=-1;
				}
				if(end==-1)
				{
					x[j] = (char) c;  
				}
				else {
					// Subtracts the range's size until the value is back within it, which also
					// handles a shift of several full turns.
					while(c>end){c = c-end-1+start;}
					x[j] = (char) c;
				}
				i = i+1; 
			}else{
				x[j] = ch;
			}
		}
		return (new String(x)); 
	} 
	public void regenerateSeed() {
		random=new SecureRandom();
	}
	/**
	 * Returns a value from 0 up to r-1. SecureRandom.nextInt throws IllegalArgumentException when
	 * r is zero or negative.
	 */
	public int getRand(int r) {
		return random.nextInt(r);
	}
	/**
	 * From API 29 on, the active network counts only if it has a cellular, Wi-Fi or Ethernet
	 * transport. Older versions rely on NetworkInfo.isConnected. A null context, a missing service
	 * or no active network all give false.
	 */
	public boolean isOnline(Context context) {
		if (context == null) return false;
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				NetworkCapabilities networkCapabilities =
						cm.getNetworkCapabilities(cm.getActiveNetwork());
				if (networkCapabilities != null) {
					// Check for cellular, wifi or ethernet connectivity
					return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
							|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
							|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
				}
			} else {
				try {
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork != null) {
						return activeNetwork.isConnected();
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * The positive button opens the system app-details settings screen for the given package,
	 * where the user can grant the permission. The negative button only closes the dialog.
	 */
	public void showRequestPermissionMessage(Activity activity,String packageName) {
	    MaterialAlertDialogBuilder dialog =new MaterialAlertDialogBuilder(activity);
	    dialog.setTitle(R.string.framework_warning);
	    dialog.setMessage(R.string.framework_need_write_permission);
	    dialog.setPositiveButton(R.string.framework_ok, (dialog1, which) -> {
			Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:"+packageName));
			activity.startActivity(myAppSettings);
		});
	    dialog.setNegativeButton(R.string.framework_no, (dialog12, which) -> {
		});
	    dialog.show();
	}
	public int spToPx(int sp) {
		 // scaledDensity includes the user's font-size setting, so the same sp value can map to
		 // different pixel counts on one device.
		 return (int) (sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
	}
	public void closeKeyboard(Context ctx, View view) {
		if(ctx==null|| view ==null)return;
		InputMethodManager inputManager = (InputMethodManager) ctx.
				getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputManager==null)return;
	    inputManager.hideSoftInputFromWindow(
	    		view.getWindowToken(), 0);
	}
	/**
	 * Returns sorted display names, in the default locale's language, of every language that has a
	 * two-letter code. Duplicates are dropped by case-insensitive name, so many regional variants
	 * give one entry.
	 */
	public List<String> getLanguages() {
		Resources sysResources = Resources.getSystem();
		sysResources.getAssets().getLocales();//get all available locales...
		List<String> deviceLanguages = new ArrayList<>();
        
        for(Locale locale: Locale.getAvailableLocales()) {
            if(locale.getLanguage().length()==2)
                if(!isLanguageInList(deviceLanguages, locale))
                    deviceLanguages.add(locale.getDisplayLanguage());
        }
        Collections.sort(deviceLanguages);
        return deviceLanguages;
	}
	public String getFileName(Context ctx,Uri uri) {
		    String result = null;
		    if (uri.getScheme().equals("content")) {
		        Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		        if (cursor != null) {
		            try {
			            if (cursor.moveToFirst()) {
			                result =
			                		cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			            }
		            } finally {
		                // Closed in finally so the cursor is released even when reading the column
		                // throws.
		                cursor.close();
		            }
		        }
		    }
		    if (result == null) {
		        result = uri.getPath();
		        int cut = result.lastIndexOf('/');
		        if (cut != -1) {
		            result = result.substring(cut + 1);
		        }
		    }
		    return result;
	}
	/**
	 * Produces zlib-format output from the string's UTF-8 bytes, draining the deflater in 8 KB
	 * chunks until it reports finished. Any failure prints the trace and returns null.
	 */
	public byte[] compress(String string) {
	    try {
	        byte[] input = string.getBytes("UTF-8");
	        Deflater compresser = new Deflater();
	        compresser.setInput(input);
	        compresser.finish();
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        byte[] buf = new byte[8192];
	        while (!compresser.finished()) {
	            int count = compresser.deflate(buf);
	            bos.write(buf, 0, count);
	        }
	        compresser.end();
	        bos.close();
	        return bos.toByteArray();
	    } catch (Throwable t) {
	    	t.printStackTrace();
	        return null;
	    }
	}
	/**
	 * Accepts the output of compress and returns the UTF-8 text, or null on any error.
	 */
	public String deCompress(byte[] compressedTxt) {
	    Inflater decompresser = new Inflater();
	    try {
		    decompresser.setInput(compressedTxt, 0, compressedTxt.length);
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    byte[] buf = new byte[8192];
		    while (!decompresser.finished()) {
		    	int count = decompresser.inflate(buf);
		    	// If the inflater makes no progress while it needs more input or a dictionary, the
		    	// data is truncated or not plain zlib. Throwing here stops the loop from spinning
		    	// forever.
		    	if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
		    		throw new DataFormatException("incomplete compressed data");
		    	bos.write(buf, 0, count);
		    }
		    decompresser.end();
		    bos.close();
		    byte[] byteArrayResult = bos.toByteArray();
		    String result = new String(byteArrayResult,0,byteArrayResult.length,"UTF-8");
	        return result;
	    } catch (Throwable t) {
	    	// Releases the inflater's native memory on the error path as well.
	    	decompresser.end();
	    	t.printStackTrace();
	        return null;
	    }
	}
	/**
	 * getIdentifier returns 0 when nothing matches, so 0 means not found. -1 comes only from an
	 * exception. For example, getResourceId(ctx, "framework_ok", "string") looks up
	 * R.string.framework_ok in the app's package.
	 */
	public int getResourceId(Context context,String name, String resourceName )
	{
		try 
		{
			return context.getResources().getIdentifier(name, resourceName, context.getPackageName());
		} catch (Exception e) 
		{
			e.printStackTrace();
			return -1;
		}
	}
	/**
	 * resId must be a color resource. Before Lollipop, the drawable is mutated first so the SRC_IN
	 * filter doesn't recolor other users of the same drawable state.
	 */
	public void setTintDrawable(Context context,int resId,Drawable drawable)
	{
		int newColor=ContextCompat.getColor(context, resId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        {
            DrawableCompat.setTint(drawable, newColor);
        }
        else 
        {
        	drawable.mutate().setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
	}


	/**
	 * Matches a two-letter language code such as "fr" and returns the display name of the first
	 * matching locale, or null.
	 */
	public String getLanguageFromCode(String countryCode)
    {
        for (Locale locale : Locale.getAvailableLocales())
        {
            if(locale.getLanguage().length()==2)
                if(locale.getLanguage().equals(countryCode))
                    return locale.getDisplayLanguage();
        }
        return null;
    }

    /**
     * The inverse of getLanguageFromCode. The name must equal the display language exactly,
     * including case, in the device's current language, or null is returned.
     */
    public String getLanguageCode(String countryName)
    {
        for (Locale locale : Locale.getAvailableLocales())
        {
            if(locale.getLanguage().length()==2)
                if(locale.getDisplayLanguage().equals(countryName))
                    return locale.getLanguage();
        }
        return null;
    }
    public List<String> getLanguageList()
    {
        List<String> deviceLanguages = new ArrayList<>();

        for(Locale locale: Locale.getAvailableLocales())
        {
            if(locale.getLanguage().length() == 2)
                if(!isLanguageInList(deviceLanguages ,locale))
                    deviceLanguages.add(locale.getDisplayLanguage());
        }
        Collections.sort(deviceLanguages);
        return deviceLanguages;
    }
	/**
	 * The comparison ignores case, and a null list counts as empty.
	 */
	private boolean isLanguageInList(List<String> list,Locale locale)
	{
		if(list==null)return false;
		for(String s:list)
		{
			if(s.equalsIgnoreCase(locale.getDisplayLanguage()))
				return true;
		}
		return false;
	}



}
