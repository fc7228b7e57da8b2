/**
 * Plain holder pairing a download panel with a label and sort key.
 */
public final class Record
{
    public GeoDownloadPanel target;
    public String label;
    public int sortKey;

}
