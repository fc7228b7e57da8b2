import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends an SMS.
 */
public class SmsSender {
  private String url;
  private String text;

  /**
   * Sends the given message.
   *
   * @param recipient recipient number
   * @param message   message text
   */
  public final void send(String recipient, String message) {
    // The worker thread reads these fields when it runs, not when send is called.
    url = "sms://" + recipient;
    text = message;
    // Sending runs on its own thread, so send returns at once and the result arrives later through
    // showSendResult.
    Thread t = new Thread() {
      public final void run() {
        sendNow();
      }
    };
    t.start();
  }

  private void sendNow() {
    try {
      // fails when the wireless messaging API is not available
      Class.forName("javax.wireless.messaging.Message");

      MessageConnection connection = (MessageConnection) Connector.open(url);
      TextMessage message = (TextMessage) connection.newMessage("text"); //MessageConnection.TEXT_MESSAGE
      message.setPayloadText(text);
      connection.send(message);

      connection.close();

      ((AddFriendsPanel) GameScreen.currentScreen).showSendResult(true);
    } catch (Exception ex) {
      // Any exception, including a missing messaging API or a refused connection, is reported as a
      // failed send.
      ((AddFriendsPanel) GameScreen.currentScreen).showSendResult(false);
    }
  }
}
