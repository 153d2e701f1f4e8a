/*
 * Manages on-disk copies of bundled content under the app's files directory. unpackDefault walks
 * the default asset folder recursively through unpackAssetPath, copies each leaf file with
 * copyAsset, and records a preference flag so later calls skip the work. migrateVersions turns a
 * layout with numbered vN subfolders per entry into a single src folder per entry; when that
 * fails, it resets the entry's preferences and falls back to the default selection. Reading goes
 * through findManifest and resolveFile, whose file names the subclass supplies, and deleteVersion
 * removes an entry's whole folder.
 */
package se.prirevo.engine.prirevo;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import se.prirevo.engine.utils.PreferenceUtils;
import se.prirevo.engine.utils.PrireVoHelper;
import se.prirevo.engine.utils.PrireVoLog;

/**
 * Copies bundled assets into files/prirevo/<version>/ and opens them from there. Subclasses
 * decide how names map to files and which file is the manifest.
 */
public abstract class AssetUnpacker
{
    /**
     * The flag is written only after every file has been copied, so a failed unpack throws and the
     * next call starts over.
     */
    public static void unpackDefault(Context context)
    {
        if (PreferenceUtils.getBoolean(context, "isDefaultUnpacked", false))
        {
            return;
        }

        PrireVoLog.info("Unpacking default...");
        if (!unpackAssets(context, "default"))
        {
            throw new RuntimeException("Failed to unpack Default PrireVo.");
        }

        PrireVoLog.info("default unpacked.");
        PreferenceUtils.putBoolean(context, "isDefaultUnpacked", true);
    }

    /**
     * Looks in the version's src folder, not its top folder; when the manifest is absent it logs
     * and returns null.
     */
    private File findManifest(Context context, String version)
    {
        File srcDir = getSourceDir(context, version);
        File manifest = new File(srcDir, getManifestName());
        if (!manifest.exists())
        {
            PrireVoLog.error("Failed to locate PrireVo Manifest for " + version);
            return null;
        }
        return manifest;
    }

    public static File getPrirevoDir(Context context, String version)
    {
        return new File(context.getFilesDir(), "prirevo/" + version + "/");
    }

    public static File getSourceDir(Context context, String version)
    {
        return new File(getPrirevoDir(context, version), "src/");
    }

    /**
     * Clears the preference stored under the version name. If that version is the selected one,
     * default is selected instead, because each caller then deletes that version's vN folder.
     */
    private static void resetAndMigrate(Context context, String version)
    {
        PreferenceUtils.remove(context, version);

        if (PrireVoHelper.isSelectedPrireVo(context, version))
        {
            PrireVoHelper.selectPrireVo(context, "default", "default", true);
        }
    }

    /**
     * Starts the recursive walk with no parent path, so the version name itself is the top of the
     * asset path.
     */
    private static boolean unpackAssets(Context context, String version)
    {
        return unpackAssetPath(context, null, version);
    }

    /**
     * Returns null instead of throwing when there is no manifest, so callers must check.
     */
    public InputStream openAsset(Context context, String version) throws FileNotFoundException
    {
        File manifest = findManifest(context, version);
        return manifest == null ? null : new FileInputStream(findManifest(context, version));
    }

    /**
     * Maps a requested name to the file under dir that openFile opens.
     */
    abstract protected File resolveFile(File dir, String name);

    abstract protected String getManifestName();

    /**
     * This method is for upgrading from several files/PrireVo to only one per PrireVo.
     */
    public static void migrateVersions(Context context)
    {
        // Matches folder names such as v12: a v followed only by digits.
        final Pattern p = Pattern.compile("v\\d+");
        File filesDir = new File(context.getFilesDir(), "prirevo/");

        if (!filesDir.exists())
        {
            return;
        }

        File[] files = filesDir.listFiles();
        if (files == null || files.length == 0)
        {
            return;
        }

        File[] listFiles = filesDir.listFiles();
        // Each directory directly under prirevo/ is one entry, and its vN subfolders are examined.
        for (File dir : listFiles)
        {
            if (dir.isDirectory())
            {
                File[] subVersions = dir.listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() && p.matcher(pathname.getName()).matches();
                    }
                });

                /**
                 * Keep the latest version directory.
                 */
                int maxVersion = -1;
                int maxVersionIndex = 0;
                // Trace for v1, v3, v2 in listing order: v1 becomes the max; v3 replaces it and v1
                // is deleted; v2 is not above 3 and is deleted, leaving only v3.
                for (int i = 0; i < subVersions.length; i++)
                {
                    int v = Integer.parseInt(subVersions[i].getName().substring(1));
                    if (v == -1 || v <= maxVersion)
                    {
                        deleteRecursive(subVersions[i]);
                        continue;
                    }

                    if (maxVersion != -1)
                    {
                        deleteRecursive(subVersions[maxVersionIndex]);
                    }
                    maxVersion = v;
                    maxVersionIndex = i;
                }

                // Migrate existing versions.
                if (maxVersion > -1)
                {
                    File[] versionFiles = subVersions[maxVersionIndex].listFiles();

                    if (versionFiles == null || versionFiles.length == 0)
                    {
                        resetAndMigrate(context, dir.getName());
                        deleteRecursive(subVersions[maxVersionIndex]);
                        continue;
                    }

                    // src is created beside the vN folder inside the entry folder, which is where
                    // getSourceDir looks.
                    File destination = new File(subVersions[maxVersionIndex].getParent(), "src");
                    // mkdirs also returns false when src already exists, so an entry that already
                    // has src is reset and its vN folder is dropped.
                    if (!destination.mkdirs())
                    {
                        resetAndMigrate(context, dir.getName());
                        deleteRecursive(subVersions[maxVersionIndex]);
                        continue;
                    }

                    // Files are copied, not moved; the originals go away with the vN folder below.
                    // A subfolder cannot be opened as a stream, so it fails like any other copy
                    // error. After a failure the loop stops and preferences are reset, but the vN
                    // folder is still deleted.
                    for (File file : versionFiles)
                    {
                        if (!moveFile(file, destination))
                        {
                            resetAndMigrate(context, dir.getName());
                            break;
                        }
                    }

                    // Clean.
                    deleteRecursive(subVersions[maxVersionIndex]);
                }
            }
        }
    }

    /**
     * Returns null, not an exception, when the resolved file is missing.
     */
    public InputStream openFile(File dir, String name) throws FileNotFoundException
    {
        File input = resolveFile(dir, name);
        if (!input.exists())
        {
            return null;
        }

        return new FileInputStream(input);
    }

    public static void deleteVersion(Context context, String version)
    {
        File dir = getPrirevoDir(context, version);
        if (!dir.exists())
        {
            return;
        }
        deleteRecursive(dir);
    }

    /**
     * Copies assets/<version>/<fileName> to files/prirevo/<version>/<fileName>, creating the
     * folder if needed.
     */
    private static boolean copyAsset(Context context, String version, String fileName)
    {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try
        {
            // The asset is opened first, so a missing asset fails before any folder or file is
            // created.
            inputStream = new BufferedInputStream(context.getAssets().open(version + "/" + fileName));

            File outputDir = new File(context.getFilesDir(), "prirevo/" + version);
            // Called once per file, so nested paths get their folders here. The mkdirs result is
            // ignored; a folder that cannot be made shows up as the output stream failing.
            outputDir.mkdirs();
            File outputFile = new File(outputDir, fileName);

            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            byte[] bytes = new byte[8192];
            int data;
            while ((data = inputStream.read(bytes, 0, bytes.length)) != -1)
            {
                outputStream.write(bytes, 0, data);
                outputStream.flush();
            }

            // The streams are closed in finally after this; a close error is only logged and
            // leaves the true result unchanged.
            return true;
        }
        catch (IOException e)
        {
            PrireVoLog.error("Failed to copy file " + version + "/" + fileName, e);
            return false;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    PrireVoLog.error("Failed to close inputStream.", e);
                }
            }
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    PrireVoLog.error("Failed to close outputStream.", e);
                }
            }
        }
    }

    /**
     * AssetManager.list returns the children of a folder and nothing for a file, which is how
     * folders and files are told apart here. Trace: path null with fileName default lists default;
     * a child a.png recurses with path default and, having no children, is copied to
     * prirevo/default/a.png. The first failure stops the walk with false and leaves files already
     * copied in place.
     */
    private static boolean unpackAssetPath(Context context, String path, String fileName)
    {
        try
        {
            String fullPath = TextUtils.isEmpty(path) ? fileName : path + "/" + fileName;
            String[] contents = context.getAssets().list(fullPath);
            if (contents != null && contents.length != 0)
            {
                for (String subPath : contents)
                {
                    if (!unpackAssetPath(context, fullPath, subPath))
                    {
                        return false;
                    }
                }
            }
            else if (!copyAsset(context, path, fileName))
            {
                return false;
            }

            return true;
        }
        catch (IOException e)
        {
            PrireVoLog.error("Failed to unpack asset folder: " + path, e);
            return false;
        }
    }

    /**
     * Children go first because File.delete will not remove a folder that still has entries; the
     * delete results are ignored.
     */
    private static void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Copies oldFile under the same name into newDir, replacing any file there; the source is left
     * for the caller to delete.
     */
    private static boolean moveFile(File oldFile, File newDir)
    {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try
        {
            fileInputStream = new FileInputStream(oldFile);
            fileOutputStream = new FileOutputStream(new File(newDir, oldFile.getName()));
            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = fileInputStream.read(buffer)) != -1)
            {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

            return true;
        }
        catch (IOException e)
        {
            PrireVoLog.error("Failed to move file: " + oldFile.getAbsolutePath(), e);
            return false;
        }
        finally
        {
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
