/*
 * Receives Firebase Cloud Messaging messages, lets the base service handle each one, then prints a
 * fixed line to standard output.
 */
package app.analytics;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMes extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        System.out.println("Now message recieved ");
    }
}
