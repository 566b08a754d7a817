/*
 * ORMLite row of the communes table; saveFromCommuneApi upserts rows by _id, and getCommuneId
 * looks one up by its libelle.
 */
package net.syvonia.monvote.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "communes")
public class Commune {
    @DatabaseField(id = true)
    private String _id;
    @DatabaseField
    private String libelle;

    public Commune() {
    }

    public Commune(String _id, String libelle) {
        this._id = _id;
        this.libelle = libelle;
    }

    public String get_id() {
        return _id;
    }

    public String getLibelle() {
        return libelle;
    }
}
