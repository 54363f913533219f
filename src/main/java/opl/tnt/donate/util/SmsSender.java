package opl.tnt.donate.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class SmsSender {

    private static final String TAG = "SmsSender";

    private static final String SMS_PREDICTIONS_NUMBER = "898882"; // TTC
    private static final String NEXTBUS_PREDICTIONS_NUMBER = "41411";

    /**
     * Send a SMS for Predictions.
     *
     * @param context the context
     * @param message SMS message to be sent.
     */
    public static void sendSmsForPredictions(Context context, final String message) {
        sendSmsForPredictions(context, "ttc", message);
    }

    /**
     * Send a SMS for Predictions.
     *
     * @param context the context
     * @param agency  The agency
     * @param message SMS message to be sent.
     */
    private static void sendSmsForPredictions(Context context, final String agency, final String message) {

        // TTC requests go to its own short code with the body unchanged. Other agencies go to the
        // NextBus number with the agency prefixed, e.g. "sf 1234".
        if (agency.equalsIgnoreCase("ttc")) {
            sendSms(context, SMS_PREDICTIONS_NUMBER, message);
        } else {
            sendSms(context, NEXTBUS_PREDICTIONS_NUMBER,
                    String.format("%s %s", agency, message));
        }
    }

    /**
     * Construct an SMS Intent, paste the number & message stored in numberToCall
     * & body respectively.
     */
    private static void sendSms(final Context context, final String numberToCall, final String body) {
        // This opens the messaging app prefilled, and the user still has to send the message. With
        // no app to handle it, the error is logged and nothing is thrown.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("sms:" + numberToCall));
        sendIntent.putExtra("sms_body", body);
        try {
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Unable to find activity.");
        }
    }
}
