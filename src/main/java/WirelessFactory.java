/**
 * Returns a new SmsSender only when the wireless messaging Message class loads; any failure to
 * load or create the sender gives null.
 */
public final class WirelessFactory
{
  public static SmsSender createSender()
  {
    
    try
    {
      if (Class.forName("javax.wireless.messaging.Message") == null)
      {
        return null;
      }
    }
    catch (Exception e)
    {
      return null;
    }
    try
    {
      // loaded by name so the messaging API stays optional
      Class senderClass = Class.forName("SmsSender");
      return (SmsSender)senderClass.newInstance();
    }
    catch (Exception e)
    {
    }
    return null;
  }
}
