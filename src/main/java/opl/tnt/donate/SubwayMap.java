/*
 * Opens a map PDF that ships as an asset, then closes at once. The asset is copied into the cache
 * directory under the name from getVersionedCacheFileName, and other cached files with the same
 * prefix and extension are deleted. The copy goes to a PDF viewer through a FileProvider content
 * URI. When no viewer is installed, a fixed web URL opens in the browser instead.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SubwayMap extends Activity {
    private static final String TAG = "SubwayMap";
    private static final String PDF_FILENAME = "TTC_SubwayStreetcarMap.pdf";
    private static final String TTC_MAP_CACHE_FILE_PREFIX = "TTC_SubwayStreetcarMap";
    private static final String PDF_EXTENSION = ".pdf";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            openPdfFromAssets(PDF_FILENAME);
        } catch (Exception e) {
            Log.e(TAG, "Unable to load subway map.", e);
        }
        // Runs whether or not opening worked, so this screen never shows content of its own;
        // errors are only logged.
        finish();
    }

    private void openPdfFromAssets(String assetName) throws IOException {
        File pdfFile = copyPdfAssetToCache(assetName);
        // FileProvider needs this authority to match a declared provider that shares the cache
        // directory; otherwise getUriForFile throws and onCreate logs it.
        Uri pdfUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pdfFile);
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");
        // Grants the viewer read access to this content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        try {
            startActivity(intent);
            Log.d(TAG, "Opened PDF in external viewer");
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No application found to open PDF, using browser fallback", e);
            // This fallback has no handler of its own; if nothing opens it, onCreate's catch logs
            // the error.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse("https://cdn.ttc.ca/-/media/Project/TTC/DevProto/Images/Home/Routes-and-Schedules/Landing-page-pdfs/TTC_SubwayStreetcarLightrailMap.pdf?rev=822bb060129a41f0a04bcc9d6bb5e452&hash=182C208B558C2A98E75491B508F2DF7B"));
            startActivity(browserIntent);
        }
    }
    
    /**
     * Copies an asset into the app's cache directory unless a copy already exists.
     * 
     * @param assetName Name of asset to copy
     * @return file of the cached copy
     */
    private File copyPdfAssetToCache(String assetName) throws IOException {
        File destinationFile = new File(getCacheDir(), getVersionedCacheFileName(assetName));
        // Cleanup runs before the existence check, so only the current copy is kept.
        deleteOldCachedTtcMaps(destinationFile.getName());
        if (!destinationFile.exists()) {
            try (InputStream from = getAssets().open(assetName);
                 FileOutputStream to = new FileOutputStream(destinationFile, false)) {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((len = from.read(buf, 0, buf.length)) > 0) {
                    to.write(buf, 0, len);
                }
            } catch (IOException e) {
                // A partial copy is removed, so the next open copies the asset again.
                destinationFile.delete();
                throw e;
            }
        }
        return destinationFile;
    }

    /**
     * Only PDF_FILENAME maps to a different cache name; other assets keep their own. Changing the
     * returned name makes the next open copy the asset again, and the old copy is then deleted
     * because it shares the prefix and extension.
     */
    private String getVersionedCacheFileName(String assetName) {
        if (!PDF_FILENAME.equals(assetName)) {
            return assetName;
        }
        return "TTC_SubwayStreetcarMap_569.pdf";
    }

    /**
     * Deletes plain files whose names start with TTC_MAP_CACHE_FILE_PREFIX and end with
     * PDF_EXTENSION, except keepFileName. For example, "TTC_SubwayStreetcarMap.pdf" would be
     * deleted. listFiles returns null when the directory cannot be listed, and a failed delete
     * only logs a warning.
     */
    private void deleteOldCachedTtcMaps(String keepFileName) {
        File cacheDir = getCacheDir();
        File[] cachedFiles = cacheDir.listFiles();
        if (cachedFiles == null) {
            return;
        }
        for (File cachedFile : cachedFiles) {
            String cachedFileName = cachedFile.getName();
            if (cachedFile.isFile()
                    && !keepFileName.equals(cachedFileName)
                    && cachedFileName.startsWith(TTC_MAP_CACHE_FILE_PREFIX)
                    && cachedFileName.endsWith(PDF_EXTENSION)
                    && !cachedFile.delete()) {
                Log.w(TAG, "Unable to delete old cached TTC map: " + cachedFileName);
            }
        }
    }
}
