/*
 * Holds one advert's id, title, client number, URL and image name, set through setters and read
 * through getters; the fields are package-private, so code in the same package can also read them
 * directly.
 */
package com.lanlano.biola.skrin_ad;

public class Advert {
    int advert_id;
    String advert_title;
    int advert_client;
    String advert_url;
    String advert_image;


    /**
     * setRef writes the same field that getId returns.
     */
    public void setRef(int id)
    {
        advert_id = id;
    }
    public void setTitle(String title)
    {
        advert_title = title;
    }
    public void setAdvertClient(int client)
    {
        advert_client = client;
    }
    public void setadvertURL(String url)
    {
         advert_url = url;
    }
    public void setAdvertImage(String image)
    {
        advert_image = image;
    }

    public int getId()
    {
        return advert_id;
    }
    public String getTitle()
    {
        return  advert_title;
    }
    public String getadvertImage()
    {
        return advert_image;
    }
    public String getadvertURL()
    {
        return advert_url;
    }
}
