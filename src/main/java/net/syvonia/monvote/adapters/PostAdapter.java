/*
 * Backs a list of posts with the platform's two-line row layout: the base adapter inflates or
 * reuses each row, then its first line gets the post's title and its second the stored date
 * string.
 */
package net.syvonia.monvote.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.syvonia.monvote.objects.Post;

/**
 * A row per post, with its title and its date.
 */
public class PostAdapter extends ArrayAdapter<Post> {

    public PostAdapter(Context context, List<Post> posts) {
        // Passing text1 lets the base adapter bind the post's toString() there first; getView then
        // overwrites it with the title.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, posts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Post post = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(post.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(post.getPubDate());
        return row;
    }
}
