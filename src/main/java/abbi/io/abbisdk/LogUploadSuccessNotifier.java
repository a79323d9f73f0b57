/*
 * Shows a short toast confirming the log upload; LogUploadTask posts it to the main looper.
 */
package abbi.io.abbisdk;

import android.widget.Toast;

public class LogUploadSuccessNotifier implements Runnable {
    @Override
    public void run() {
        Toast.makeText(ApplicationHolder.getApplication(), "Logs file was sent successfully", Toast.LENGTH_SHORT).show();
    }
}
