// Stands in for Umeng share's UMWeb (not served): a shared web link with title, description and thumbnail.
package com.umeng.socialize.media;

public class UMWeb {
    private final String url, title, description;
    private final UMImage thumb;

    public UMWeb(String url, String title, String description, UMImage thumb) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.thumb = thumb;
    }
}
