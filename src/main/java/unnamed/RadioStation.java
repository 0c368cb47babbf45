package unnamed;

/**
 * One entry of the stations JSON, read by Gson. type: 0 a radio stream, 1 another app whose url
 * is its package id, 2 a recording; favourite: 0 or 1.
 */
public class RadioStation {
    public String name;
    public String url;
    public String logo;
    public String category;
    public int type;
    public int favourite;

    public RadioStation() {
    }

    public String getCategory() {
        return category;
    }
}
