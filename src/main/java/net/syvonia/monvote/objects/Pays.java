/*
 * ORMLite row of the pays table: a string _id key and one libelle column.
 */
package net.syvonia.monvote.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "pays")
public class Pays {
    @DatabaseField(id = true)
    private String _id;
    @DatabaseField
    private String libelle;

    public Pays() {
    }
}
