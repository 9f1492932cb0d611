package eu.obsavo.io;

/**
 * One column of a parsed text file: its name, the type it is imported as and its role.
 *
 */
public class ObsavoAttribute {

    /**
     * Name of the column.
     */
    private String name;

    /**
     * Type the column is imported as. New columns are nominal.
     */
    private ObsavoDataType type = ObsavoDataType.STRING;

    /**
     * Role of the column; "attribute" is the plain role of a regular column.
     */
    private String role = "attribute";

    /**
     * Empty constructor
     */
    public ObsavoAttribute() {

    }

    /**
     * Copy constructor
     *
     * @param attribute attribute to copy
     */
    public ObsavoAttribute(ObsavoAttribute attribute) {
        name = attribute.name;
        type = attribute.type;
        role = attribute.role;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ObsavoDataType getType() {
        return type;
    }

    public void setType(ObsavoDataType type) {
        this.type = type;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
