/*
 * ORMLite row of the lieux table. MultiTool.saveFromLieuxApi fills it, upserting each place by _id
 * and storing an empty description.
 */
package net.syvonia.monvote.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A voting place of a commune; latitude and longitude are decimal strings.
 */
@DatabaseTable(tableName = "lieux")
public class Lieu {
    @DatabaseField(id = true)
    private String _id;
    @DatabaseField
    private String libelle;
    @DatabaseField
    private String description;
    @DatabaseField
    private String longitude;
    @DatabaseField
    private String latitude;
    /**
     * Id of the commune the place belongs to, copied from the reply's _commune field.
     */
    @DatabaseField
    private String _commune;

    public Lieu() {
    }

    public Lieu(String _id, String libelle, String description, String longitude, String latitude,
                String _commune) {
        this._id = _id;
        this.libelle = libelle;
        this.description = description;
        this.longitude = longitude;
        this.latitude = latitude;
        this._commune = _commune;
    }

    public String getLibelle() {
        return libelle;
    }

    /**
     * The coordinates are returned as the stored strings, not parsed.
     */
    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
