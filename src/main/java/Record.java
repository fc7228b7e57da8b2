/**
 * Plain holder pairing a download panel with a URL and kind.
 */
public final class Record
{
    public GeoDownloadPanel target;
    public String url;
    public int kind;

}
