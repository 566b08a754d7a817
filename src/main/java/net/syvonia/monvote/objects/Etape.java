package net.syvonia.monvote.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A stage of the voting process, as the taches API gives it.
 */
@DatabaseTable(tableName = "etapes")
public class Etape {
    @DatabaseField(id = true)
    private String _id;
    @DatabaseField
    private String libelle;
    @DatabaseField
    private String description;

    public Etape() {
    }

    /**
     * There are no getters. MultiTool stores missing libelle and description values as empty
     * strings.
     */
    public Etape(String _id, String libelle, String description) {
        this._id = _id;
        this.libelle = libelle;
        this.description = description;
    }
}
