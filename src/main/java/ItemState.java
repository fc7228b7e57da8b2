import javax.microedition.lcdui.Image;

    /**
     * Class is used to store the state of an item.
     */
public final class ItemState{
	
	/**
	* The image object used to store the image of the element.
	*/
	public Image image;
	
    /**
    * The label object used to store the label of the element.
    */
    public String label;
	
    /**
    * The value associated with the element.
    */
    public String value;
	
    /**
    * True once an image has been set on the element through setImage.
    * The default value of the flag is <i>false</i>.
    */
    public boolean imageSet = false;
	
	public double valueX;

	public double valueY = 0;
	
	public double valueZ = 0;
	
	public double valueW = 0;

	/**
	 * Guards the busy flag.
	 */
	private Object lock = new Object();
	/**
	 * Indicates that the item is busy.
	 */
 public boolean busy = false;
 
	/**
	 * A new item shows blankTileIcon, has value and label "0", and is not busy.
	 */
	public ItemState() {
		reset();
	}
 
	 /**
	  * Called to set all state to default values
	  */
	 private void reset() {
		image = MIDlet.blankTileIcon;
		
		valueW = valueZ = valueY = valueX = 0;
		
		 value = "0";
		 label = "0";
		 // imageSet stays false for the placeholder, so only setImage marks an image as set.
		 imageSet = false;
		 busy = false;
	 }

	 /**
	  * Marks the item as busy.
	  *
	  */
	 public final void setBusy() {
		 // Only setBusy and clearBusy take the lock. Direct writes to the public busy field do
		 // not.
		 synchronized (lock) {
			busy = true;	 
		}
	 }
	 /**
	  * Clears the busy mark.
	  *
	  */
	 public final void clearBusy() {
		 synchronized (lock) {
			busy = false;	 
		}
	 }

    /**
    * Used to set the image stored by this class.
    * 
    * @param image the image element to be stored. Can be <i>null</i>.
    */
	 public final void setImage(Image image) {
		this.image = image;
		// Passing null still marks the image as set.
		imageSet = true;
	}

	 /**
	  * Returns the value and the label, ie. { "value", "label" }
	  * 
	  * @return
	  */
	 public final String[] getValues() {
		 // Returns a new array on each call, with the value first.
		 return new String[]{value, label};
	 }
 
}
