package com.tortelix.taptapcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dratefen.android.Application;
import com.dratefen.ios.foundation.NSBundle;
import com.dratefen.ios.foundation.NSDictionary;
import com.dratefen.ios.foundation.NSFileManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A theme is a directory holding info.plist and background images.
 */
public class TTRTheme extends TTRAttributedObject {
   
    private static final long serialVersionUID = 1L;
    
    private static final String HIRES_PATH = "640x960";
    private static final String DEFAULT_THEME_NAME = "TTRDJ";
    
    public static TTRTheme defaultTheme() {
        NSDictionary infoDictionary = NSBundle.mainBundle().infoDictionary();
        String themeName = infoDictionary.stringForKey("defaultThemeName");
        if( themeName == null ) {
            themeName = DEFAULT_THEME_NAME;
        }
        // With no name in the info dictionary, this is <external files dir>/Themes/TTRDJ.ttrTheme.
        String themeFile = PathUtils.combine(Application.instance().getExternalFilesDir(), "Themes", themeName + ".ttrTheme");
        TTRTheme theme = new TTRTheme().initWithContentsOfDirectory(themeFile);

        return theme;
    }    
    
    private String themePath;
    public String getThemePath() {
        return themePath;
    }
    
    // Get the path of the file in the bundle that contains this
    // theme's Info.plist information.
    private String getInfoPath() {
        return PathUtils.combine(getThemePath(), "info.plist");
    }

    // Returns null when the directory has no readable info.plist.
    public TTRTheme initWithContentsOfDirectory(String themePath) {
        super.init();
        this.themePath = themePath;
        NSDictionary d = NSDictionary.dictionaryWithContentsOfFile(getInfoPath());
        return d == null ? null : this;
    }
    
    private String backgroundPath() {
        // The default theme is loaded again on every call. If it fails to load, there is no
        // fallback, but this theme's own background is still found.
        TTRTheme defaultTheme = TTRTheme.defaultTheme();
        
        NSFileManager fileManager = NSFileManager.defaultManager();
        String defaultBgPath = defaultTheme == null ? null : defaultTheme.getThemePath();
        String bgPath = getThemePath();
        String bgHiresPath = PathUtils.combine(getThemePath(), HIRES_PATH);
        String result = PathUtils.combine(bgHiresPath, "background.jpg");
        
        // Test to see if the theme has a resolution-specific background, and if not,
        // whether there is a universal one within that theme.
        // If neither exists, fall back to the default theme's background.
        if (!fileManager.fileExistsAtPath(result)) {
            result = PathUtils.combine(bgPath, "background.jpg");
            if (!fileManager.fileExistsAtPath(result)) {
                // This last path is returned without an existence check. A missing file fails when
                // opened, and the caller then returns null.
                result = defaultBgPath == null ? null : PathUtils.combine(defaultBgPath, "background.jpg"); 
            }
        }
        
        return result;
    }
    
    /**
     * Gets the bitmap background.
     *
     * @return the bitmap background
     */
    public Bitmap defaultBackgroundWithSettings() {
        // Returns null when there is no default theme, the file cannot be opened, or decoding
        // fails. The stream is closed in every case.
        InputStream artwork = null;
        Bitmap bgImage = null;
            try
            {
            String bgPath = backgroundPath();
            if (bgPath == null) {
                return null;
            }
                artwork = new FileInputStream(bgPath);
                bgImage = BitmapFactory.decodeStream(artwork);
                if (bgImage != null) {
                    return bgImage;
                }
            }
            catch (IOException e)
            {
            }
            finally
            {
                if (artwork != null)
                {
                    try
                    {
                        artwork.close();
                    }
                    catch (IOException e) {}
                }
            }
        return null;
    }
    
}
