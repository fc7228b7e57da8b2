import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends an SMS.
 */
public class SmsSender {
  /**
   * Sends the given message.
   *
   * @param recipient recipient number
   * @param message   message text
   */
  public final void send(String recipient, String message) {
    // The worker thread gets this call's values, so a second send cannot change them.
    final String to = "sms://" + recipient, body = message;
    // Sending runs on its own thread, so send returns at once and the result arrives later through
    // showSendResult.
    Thread t = new Thread() {
      public final void run() {
        sendNow(to, body);
      }
    };
    t.start();
  }

  private void sendNow(String url, String text) {
    MessageConnection connection = null;
    try {
      // fails when the wireless messaging API is not available
      Class.forName("javax.wireless.messaging.Message");

      connection = (MessageConnection) Connector.open(url);
      TextMessage message = (TextMessage) connection.newMessage("text"); //MessageConnection.TEXT_MESSAGE
      message.setPayloadText(text);
      connection.send(message);

      connection.close();

      ((AddFriendsPanel) GameScreen.currentScreen).showSendResult(true);
    } catch (Exception ex) {
      // Any exception, including a missing messaging API or a refused connection, is reported as a
      // failed send.
      try {
        if (connection != null) connection.close();
      } catch (Exception e) {}
      ((AddFriendsPanel) GameScreen.currentScreen).showSendResult(false);
    }
  }
}
