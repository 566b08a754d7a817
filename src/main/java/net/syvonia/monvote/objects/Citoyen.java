/*
 * ORMLite row of the citoyens table, keyed by the backend's _id string. MultiTool's saveUser
 * empties the table before each insert, so it keeps one row, the phone's user.
 */
package net.syvonia.monvote.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The phone's user, as the citoyen API gives it; commune and etape hold ids.
 */
@DatabaseTable(tableName = "citoyens")
public class Citoyen {
    @DatabaseField(id = true)
    private String _id;
    @DatabaseField
    private String nom;
    @DatabaseField
    private String prenoms;
    @DatabaseField
    private String telephone;
    @DatabaseField
    public String email;
    /**
     * MultiTool reads these public fields directly in getCommuneId and getEtapeId.
     */
    @DatabaseField
    public String commune;
    @DatabaseField
    public String etape;

    /**
     * No-argument constructor that ORMLite needs to build rows read from the table.
     */
    public Citoyen() {
    }

    public Citoyen(String _id, String nom, String prenoms, String telephone, String email,
                   String commune, String etape) {
        this._id = _id;
        this.nom = nom;
        this.prenoms = prenoms;
        this.telephone = telephone;
        this.email = email;
        this.commune = commune;
        this.etape = etape;
    }

    public String getCitoyenId() {
        return _id;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenoms() {
        return prenoms;
    }

    public String getPhone() {
        return telephone;
    }
}
