/*
 * Exports the user's favourite stops to a document the user picks, and imports them back from one,
 * through the system document picker. The static methods start the pick with a request code. The
 * activity's result is then passed to handleWriteFavouritesRequest or handleReadFavouritesRequest,
 * which do the file I/O through the held activity and end by showing a toast through
 * handleBackupFavouritesResult or handleImportFavouritesResult. Export writes the string from
 * FavouritePreferencesManager unchanged; import splits each line on Util.DELIM into a Stop and
 * inserts it through Util.dh.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import opl.textc.R;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.FavouritePreferencesManager;
import opl.tnt.donate.util.Util;

public class BackupFavouritesManager {

    /**
     * Given to startActivityForResult so the returned result can be matched to the write or the
     * read pick; the handle methods do not check these codes themselves.
     */
    public static final int WRITE_FAVOURITES_REQUEST_CODE = 482;
    public static final int READ_FAVOURITES_REQUEST_CODE = 483;

    private static final String DEFAULT_FAVOURITES_FILENAME = "transit-now-legacy-favourites.csv";
    private static final String TAG = "BackupFavouritesManager";

    /**
     * Supplies the content resolver, string resources and toast context for all the instance
     * methods.
     */
    private final Activity activity;

    public BackupFavouritesManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens a file chooser to pick the favourites file.
     */
    public static void askUserToImportFavourites(Activity activity) {
        // OPEN_DOCUMENT with OPENABLE limits picks to documents that openInputStream can read, and
        // the open type lets a .csv saved under any MIME type be chosen.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        Intent chooser = Intent.createChooser(intent, "Select " + DEFAULT_FAVOURITES_FILENAME);
        activity.startActivityForResult(chooser, READ_FAVOURITES_REQUEST_CODE);
    }

    public static void requestFileForBackup(Activity activity) {
        // CREATE_DOCUMENT lets the user choose where to save; EXTRA_TITLE only suggests the file
        // name, which the user may change.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, DEFAULT_FAVOURITES_FILENAME);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, WRITE_FAVOURITES_REQUEST_CODE);
    }

    public void handleWriteFavouritesRequest(int resultCode, Intent result) {
        // Result codes other than OK and CANCELED fall through with no toast.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // An OK result with no URI ends silently, with no toast.
                if (result == null || result.getData() == null) {
                    return;
                }
                String favouritesAsString = FavouritePreferencesManager.getFavsAsString(activity);
                // A null or blank favourites string gives the no-favourites result rather than an
                // empty file, and nothing is written to the document the user just created.
                if (favouritesAsString == null || favouritesAsString.trim().isEmpty()) {
                    handleBackupFavouritesResult(new ResultMessage(Result.USER_HAS_NO_FAVOURITES));
                    return;
                }
                boolean written = writeInFile(result.getData(), favouritesAsString);
                handleBackupFavouritesResult(new ResultMessage(written ? Result.SUCCESS : Result.UNKNOWN_ERROR));
                return;
            case Activity.RESULT_CANCELED:
                String message = activity.getString(R.string.error_user_did_not_save_file);
                // Cancel maps to FILE_NOT_FOUND, and like every result other than the success
                // kinds it shows the shared backup-failed toast.
                handleBackupFavouritesResult(new ResultMessage(Result.FILE_NOT_FOUND, message));
        }
    }

    public void handleReadFavouritesRequest(int resultCode, Intent result) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (result == null || result.getData() == null) {
                    return;
                }
                // The catch takes any exception, so a failed open or a runtime error from parsing
                // a line ends in the none-imported toast; an IOException from reading lines is
                // handled inside importFavourites instead.
                try {
                    InputStream inputStream = activity.getContentResolver().openInputStream(result.getData());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    ResultMessage message = importFavourites(bufferedReader);
                    handleImportFavouritesResult(message);
                    return;
                } catch (Exception e) {
                    CrashReporter.report(e);
                    String message = activity.getString(R.string.error_invalid_file_format);
                    handleImportFavouritesResult(new ResultMessage(Result.UNKNOWN_ERROR, message));
                    return;
                }
            case Activity.RESULT_CANCELED:
                String message = activity.getString(R.string.error_canceled_read_favourites_selection);
                handleImportFavouritesResult(new ResultMessage(Result.UNKNOWN_ERROR, message));
                return;
        }
    }

    /**
     * Reads every line before inserting any, so if Stop.arrayToStop throws on one line the
     * exception leaves this method and nothing from the file is inserted. Inserts then go one at a
     * time; a failing insert shows an "Already have" toast and the loop goes on. The success count
     * is of parsed lines, so a file of 5 lines with 2 already saved still reports 5. The reader is
     * closed on every path.
     */
    private ResultMessage importFavourites(BufferedReader bufferedReader) {
        ArrayList<Stop> stops = new ArrayList<>();
        try {
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null)
                stops.add(Stop.arrayToStop(readLine.split(Util.DELIM)));

            for (Stop stop : stops) {
                try {
                    Util.dh.insertFavStop(stop);
                } catch (Exception e) {
                    Toast.makeText(activity, "Already have " + stop.getRouteTag() + " " + stop.getName() + ", skipping...", Toast.LENGTH_SHORT).show();
                }
            }
            Toast.makeText(activity, "Successfully loaded " + stops.size() + " stops from " + DEFAULT_FAVOURITES_FILENAME, Toast.LENGTH_SHORT).show();
            return new ResultMessage(Result.SUCCESS);
        } catch (IOException e) {
            CrashReporter.report(e);
            return new ResultMessage(Result.UNKNOWN_ERROR, e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Unable to close buffered reader.");
                }
            }
        }
    }

    /**
     * Only SUCCESS counts as imported; every other result, whatever its message, shows the
     * none-imported toast with the file name.
     */
    private void handleImportFavouritesResult(ResultMessage resultMessage) {
        if (resultMessage.getResult() == Result.SUCCESS) {
            Toast.makeText(activity, activity.getString(R.string.dialog_imported_favourites), Toast.LENGTH_LONG).show();
        } else {
            String message = activity.getString(R.string.dialog_import_favourites_none_imported, DEFAULT_FAVOURITES_FILENAME);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The toast is chosen by result kind alone: SUCCESS_SAVE_LEGACY and SUCCESS each have their
     * own text, all other kinds share the failure text, and the message field is not shown.
     */
    private void handleBackupFavouritesResult(ResultMessage resultMessage) {
        if (resultMessage.getResult() == Result.SUCCESS_SAVE_LEGACY) {
            String message = activity.getString(R.string.favourites_backup_success_legacy_toast, DEFAULT_FAVOURITES_FILENAME);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (resultMessage.getResult() == Result.SUCCESS) {
            String message = activity.getString(R.string.favourites_backup_success_toast);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            return;
        }
        String message = activity.getString(R.string.dialog_backup_favourites_none_imported, DEFAULT_FAVOURITES_FILENAME);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * An IOException is reported and gives false. The writer is closed on every path.
     */
    private boolean writeInFile(Uri uri, String data) {
        BufferedWriter bufferedWriter = null;
        try {
            OutputStream outputStream = activity.getContentResolver().openOutputStream(uri);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            bufferedWriter.write(data);
            // Flushing here means a write failure surfaces in the catch and gives false; a failure
            // later in close is only logged, and the true result stands.
            bufferedWriter.flush();
            return true;
        } catch (IOException e) {
            CrashReporter.report(e);
            return false;
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "Unable to close buffered writer.");
                }
            }
        }
    }

    enum Result {
        FILE_NOT_FOUND,

        SUCCESS_SAVE_LEGACY,

        /**
         * User saved to their requested file
         */
        SUCCESS,

        EXTERNAL_STORAGE_NOT_READABLE,

        EXTERNAL_STORAGE_NOT_WRITABLE,

        USER_HAS_NO_FAVOURITES,

        UNKNOWN_ERROR
    }

    /**
     * Pairs a Result with an optional text; the one-argument constructor leaves message null.
     */
    static class ResultMessage {
        String message;
        Result result;

        ResultMessage(Result result, String message) {
            this.message = message;
            this.result = result;
        }

        ResultMessage(Result result) {
            this.result = result;
        }

        public String getMessage() {
            return message;
        }

        public Result getResult() {
            return result;
        }
    }
}
