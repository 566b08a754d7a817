package net.syvonia.monvote.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A news post of the feed; pubDate is kept as "yyyy-MM-dd HH:mm:ss", so ordering by it is
 * ordering by date.
 */
@DatabaseTable(tableName = "posts")
public class Post {
    /**
     * The feed's own id is the key, so VolleyRequest counts a post as new only on its first
     * arrival.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String link;
    /**
     * A post whose feed entry has no pubDate is stored with an empty string here.
     */
    @DatabaseField
    private String pubDate;
    @DatabaseField
    private String excerpt;

    public Post() {
    }

    public Post(String id, String title, String link, String pubDate, String excerpt) {
        this.id = id;
        this.title = title;
        this.link = link;
        this.pubDate = pubDate;
        this.excerpt = excerpt;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getPubDate() {
        return pubDate;
    }
}
