/*
 * Maps a fixed set of generated image names to files in the application's data directory. It
 * handles them as two sets, portrait and landscape, each holding a background plus out and over
 * images for three buttons. The constructor resolves the directory once and builds every path.
 * getFilePath turns a Filename constant into one of those paths, and getImage loads a file as a
 * Drawable. The two existence checks report whether a full set is present, and
 * deleteAllLocaleFiles removes the button images but leaves both backgrounds. Nothing in this
 * class writes the files.
 */
package com.belvirix.graphics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.logging.Logger;

public class RedrawFileManager
{
    private final static Logger logger =
        Logger.getLogger(RedrawFileManager.class.getName());

    /**
     * Absolute paths fixed once in the constructor. Each is the data directory followed by a bare
     * name with no file extension, so every file lives directly in that directory.
     */
    private final String portraitBackground;
    private final String portraitBackupOut;
    private final String portraitBackupOver;

    private final String portraitFileBrowserOut;
    private final String portraitFileBrowserOver;

    private final String portraitProcessKillerOut;
    private final String portraitProcessKillerOver;

    private final String landscapeBackground;
    private final String landscapeBackupOut;
    private final String landscapeBackupOver;

    private final String landscapeFileBrowserOut;
    private final String landscapeFileBrowserOver;

    private final String landscapeProcessKillerOut;
    private final String landscapeProcessKillerOver;

    /**
     * Keys accepted by getFilePath, one per path field. getFilePath compares constants by identity
     * in a fixed chain, so a constant added here also needs a branch there, or getFilePath returns
     * null for it.
     */
    public enum Filename
    {
        portraitBackground,
        portraitBackupOut,
        portraitBackupOver,
        portraitFileBrowserOut,
        portraitFileBrowserOver,
        portraitProcessKillerOut,
        portraitProcessKillerOver,

        landscapeBackground,
        landscapeBackupOut,
        landscapeBackupOver,
        landscapeFileBrowserOut,
        /**
         * getFilePath maps this constant to the landscapeFileBrowserOver path, so callers must use
         * this exact spelling to reach that file.
         */
        landscapeFileBroswerOver,
        landscapeProcessKillerOut,
        landscapeProcessKillerOver
    }

    /**
     * Looks up this package's ApplicationInfo to find dataDir. NameNotFoundException propagates if
     * the package manager does not know the package name. All fourteen paths are built here and
     * never reassigned.
     */
    public RedrawFileManager(Context context)
        throws PackageManager.NameNotFoundException
    {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo infoPack = pm.getApplicationInfo(context.getPackageName(),
            0);

        // The trailing slash is required because each name is appended directly, giving dataDir +
        // "/portraitBackground" and so on.
        String path = infoPack.dataDir + "/";

        portraitBackground = path + "portraitBackground";
        portraitBackupOut = path + "portraitBackupOut";
        portraitBackupOver = path + "portraitBackupOver";
        portraitFileBrowserOut = path + "portraitFileBrowserOut";
        portraitFileBrowserOver = path + "portraitFileBrowserOver";
        portraitProcessKillerOut = path + "portraitProcessKillerOut";
        portraitProcessKillerOver = path + "portraitProcessKillerOver";

        landscapeBackground = path + "landscapeBackground";
        landscapeBackupOut = path + "landscapeBackupOut";
        landscapeBackupOver = path + "landscapeBackupOver";
        landscapeFileBrowserOut = path + "landscapeFileBrowserOut";
        landscapeFileBrowserOver = path + "landscapeFileBrowserOver";
        landscapeProcessKillerOut = path + "landscapeProcessKillerOut";
        landscapeProcessKillerOver = path + "landscapeProcessKillerOver";
    }

    /**
     * Loads whatever image file is at path, which is normally a value from getFilePath. The result
     * may be null when no decodable image is found there, so callers should check the existence
     * methods first or handle null.
     */
    public Drawable getImage(String path)
    {
        return Drawable.createFromPath(path);
    }

    /**
     * Tests the constants in declaration order and returns the first matching path. A null
     * argument matches no branch, and the chain then yields null.
     */
    public String getFilePath(Filename filename)
    {
        String ret = null;

        ret = filename == Filename.portraitBackground ? portraitBackground :
            filename == Filename.portraitBackupOut ? portraitBackupOut :
            filename == Filename.portraitBackupOver ? portraitBackupOver :
            filename == Filename.portraitFileBrowserOut ?
                portraitFileBrowserOut :
            filename == Filename.portraitFileBrowserOver ?
                portraitFileBrowserOver :
            filename == Filename.portraitProcessKillerOut ?
                portraitProcessKillerOut :
            filename == Filename.portraitProcessKillerOver ?
                portraitProcessKillerOver :
            filename == Filename.landscapeBackground ? landscapeBackground :
            filename == Filename.landscapeBackupOut ? landscapeBackupOut :
            filename == Filename.landscapeBackupOver ? landscapeBackupOver :
            filename == Filename.landscapeFileBrowserOut ?
                landscapeFileBrowserOut :
            filename == Filename.landscapeFileBroswerOver ?
                landscapeFileBrowserOver :
            filename == Filename.landscapeProcessKillerOut ?
                landscapeProcessKillerOut :
            filename == Filename.landscapeProcessKillerOver ?
                landscapeProcessKillerOver : null;

        return ret;
    }

    /**
     * Returns true only if all seven portrait files exist: the background plus out and over images
     * for three buttons. The nested checks stop at the first missing file. File.exists can throw
     * SecurityException, which is passed on to the caller.
     */
    public boolean doAllPortraitFilesExist()
        throws SecurityException
    {
        boolean ret;

        // Each level runs only when the file before it exists, so a missing background skips every
        // other check.
        File portraitBackgroundFile = new File(portraitBackground);
        if (!portraitBackgroundFile.exists())
        {
            ret = false;
        }
        else
        {
            File portraitBackupOutFile = new File(portraitBackupOut);
            if (!portraitBackupOutFile.exists())
            {
                ret = false;
            }
            else
            {
                File portraitBackupOverFile = new File(portraitBackupOver);
                if (!portraitBackupOverFile.exists())
                {
                    ret = false;
                }
                else
                {
                    File portraitFileBrowserOutFile =
                        new File(portraitFileBrowserOut);
                    if (!portraitFileBrowserOutFile.exists())
                    {
                        ret = false;
                    }
                    else
                    {
                        File portraitFileBrowserOverFile =
                            new File(portraitFileBrowserOver);
                        if (!portraitFileBrowserOverFile.exists())
                        {
                            ret = false;
                        }
                        else
                        {
                            // Here the process-killer over image is checked before the out image,
                            // the reverse of the landscape method; the order does not change the
                            // result.
                            File portraitProcessKillerOverFile =
                                new File(portraitProcessKillerOver);
                            if (!portraitProcessKillerOverFile.exists())
                            {
                                ret = false;
                            }
                            else
                            {
                                File portraitProcessKillerOutFile =
                                    new File(portraitProcessKillerOut);
                                // The result of the last check becomes the return value directly,
                                // so true means all seven checks passed.
                                ret = portraitProcessKillerOutFile.exists();
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Same rule for the landscape set: all seven files must exist for true, and the first missing
     * file ends the checks.
     */
    public boolean doAllLandscapeFilesExist()
        throws SecurityException
    {
        boolean ret;

        File landscapeBackgroundFile = new File(landscapeBackground);
        if (!landscapeBackgroundFile.exists())
        {
            ret = false;
        }
        else
        {
            File landscapeBackupOutFile = new File(landscapeBackupOut);
            if (!landscapeBackupOutFile.exists())
            {
                ret = false;
            }
            else
            {
                File landscapeBackupOverFile = new File(landscapeBackupOver);
                if (!landscapeBackupOverFile.exists())
                {
                    ret = false;
                }
                else
                {
                    File landscapeFileBrowserOutFile =
                        new File(landscapeFileBrowserOut);
                    if (!landscapeFileBrowserOutFile.exists())
                    {
                        ret = false;
                    }
                    else
                    {
                        File landscapeFileBrowserOverFile =
                            new File(landscapeFileBrowserOver);
                        if (!landscapeFileBrowserOverFile.exists())
                        {
                            ret = false;
                        }
                        else
                        {
                            File landscapeProcessKillerOutFile =
                                new File(landscapeProcessKillerOut);
                            if (!landscapeProcessKillerOutFile.exists())
                            {
                                ret = false;
                            }
                            else
                            {
                                File landscapeProcessKillerOverFile =
                                    new File(landscapeProcessKillerOver);
                                ret = landscapeProcessKillerOverFile.exists();
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Deletes the twelve button images for both orientations. The two background files are not
     * touched, so a caller still finds the backgrounds after this call. Each file is checked with
     * exists before delete, so absent files are skipped, and the return value of delete is
     * ignored.
     */
    public void deleteAllLocaleFiles()
        throws SecurityException
    {
        // FINEST is the lowest java.util.logging level, so this message is dropped under the
        // default logging configuration, which shows INFO and above.
        logger.finest("Deleting all locale files");

        File portraitBackupOutFile = new File(portraitBackupOut);
        if (portraitBackupOutFile.exists())
        {
            portraitBackupOutFile.delete();
        }

        File portraitBackupOverFile = new File(portraitBackupOver);
        if (portraitBackupOverFile.exists())
        {
            portraitBackupOverFile.delete();
        }

        File portraitFileBrowserOutFile = new File(portraitFileBrowserOut);
        if (portraitFileBrowserOutFile.exists())
        {
            portraitFileBrowserOutFile.delete();
        }

        File portraitFileBrowserOverFile = new File(portraitFileBrowserOver);
        if (portraitFileBrowserOverFile.exists())
        {
            portraitFileBrowserOverFile.delete();
        }

        File portraitProcessKillerOutFile =
            new File(portraitProcessKillerOut);
        if (portraitProcessKillerOutFile.exists())
        {
            portraitProcessKillerOutFile.delete();
        }

        File portraitProcessKillerOverFile =
            new File(portraitProcessKillerOver);
        if (portraitProcessKillerOverFile.exists())
        {
            portraitProcessKillerOverFile.delete();
        }

        // The landscape button images follow the same check-then-delete pattern. Afterwards both
        // existence methods return false, because no set is complete without its button images.
        File landscapeBackupOutFile = new File(landscapeBackupOut);
        if (landscapeBackupOutFile.exists())
        {
            landscapeBackupOutFile.delete();
        }

        File landscapeBackupOverFile = new File(landscapeBackupOver);
        if (landscapeBackupOverFile.exists())
        {
            landscapeBackupOverFile.delete();
        }

        File landscapeFileBrowserOutFile = new File(landscapeFileBrowserOut);
        if (landscapeFileBrowserOutFile.exists())
        {
            landscapeFileBrowserOutFile.delete();
        }

        File landscapeFileBrowserOverFile = new File(landscapeFileBrowserOver);
        if (landscapeFileBrowserOverFile.exists())
        {
            landscapeFileBrowserOverFile.delete();
        }

        File landscapeProcessKillerOutFile =
            new File(landscapeProcessKillerOut);
        if (landscapeProcessKillerOutFile.exists())
        {
            landscapeProcessKillerOutFile.delete();
        }

        File landscapeProcessKillerOverFile =
            new File(landscapeProcessKillerOver);
        if (landscapeProcessKillerOverFile.exists())
        {
            landscapeProcessKillerOverFile.delete();
        }
    }
}
