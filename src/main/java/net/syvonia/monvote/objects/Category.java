/*
 * ORMLite row of the categories table: a string _id key and a libelle column.
 */
package net.syvonia.monvote.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "categories")
public class Category {
    @DatabaseField(id = true)
    private String _id;
    @DatabaseField
    private String libelle;

    public Category() {
    }
}
