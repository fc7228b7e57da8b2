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
    * The latitude of the element, as text.
    */
    public String latitude;
	
    /**
    * The longitude of the element, as text.
    */
    public String longitude;
	
    /**
    * True once an image has been set on the element through setImage.
    * The default value of the flag is <i>false</i>.
    */
    public boolean imageSet = false;
	
	public double east;

	public double west = 0;
	
	public double south = 0;
	
	public double north = 0;

	/**
	 * Guards the busy flag.
	 */
	private Object lock = new Object();
	/**
	 * Indicates that the item is busy.
	 */
 public boolean busy = false;
 
	/**
	 * A new item shows blankTileIcon, has longitude and latitude "0", and is not busy.
	 */
	public ItemState() {
		reset();
	}
 
	 /**
	  * Called to set all state to default values
	  */
	 private void reset() {
		image = MIDlet.blankTileIcon;
		
		north = south = west = east = 0;
		
		 longitude = "0";
		 latitude = "0";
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
	  * Returns the longitude and the latitude, ie. { "longitude", "latitude" }
	  * 
	  * @return
	  */
	 public final String[] getValues() {
		 // Returns a new array on each call, with the longitude first.
		 return new String[]{longitude, latitude};
	 }
 
}
