/*
 * Screen where the user types a stop name and code and inserts them as a new stop, with a toast
 * reporting the outcome.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import opl.textc.R;
import opl.tnt.donate.util.Util;

public class NewStop extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_stop);
    }

    public void addStop(View view) {

        EditText name = (EditText) findViewById(R.id.new_stop_add_name);
        String stopName = name.getText().toString();

        EditText code = (EditText) findViewById(R.id.new_stop_add_code);
        String stopCode = code.getText().toString();

        String statusString = "";
        try {
            // The typed name is the stop's id, so only a repeated name is refused.
            long status = Util.dh.insertStop(stopName, stopName, stopCode);
            // A return of -1 keeps this error text, any other value replaces it with the success
            // text, and an exception gives the duplicate-name message.
            statusString = "ERROR: Could not insert " + stopName + " with code " + stopCode;
            if (status != -1) {
                statusString = "Successfully inserted " + stopName + " with code " + stopCode;
            }
        } catch (Exception e) {
            statusString = "ERROR (Duplicate name): Could not insert " + stopName + " with code " + stopCode;
        }

        Toast.makeText(getApplicationContext(), statusString,
                Toast.LENGTH_SHORT).show();
    }

}
