package eu.obsavo.datahandler.hive;

/**
 * The SASL quality of protection a Kerberos connection asks HiveServer2 for ("sasl.qop" in the
 * connection string). The id is the value the URL and the connection files carry.
 */
public enum SaslQoPLevel {
    AUTH("auth", "Authentication"),
    AUTH_INT("auth-int", "Authentication and integrity"),
    AUTH_CONF("auth-conf", "Authentication, integrity and confidentiality");

    private final String id;
    private final String displayableName;

    SaslQoPLevel(String id, String displayableName) {
        this.id = id;
        this.displayableName = displayableName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayableName() {
        return displayableName;
    }

    /**
     * The server's default: authentication only.
     */
    public static SaslQoPLevel getDefaultLevel() {
        return AUTH;
    }

    /**
     * The level with the given id, null for an unknown one.
     */
    public static SaslQoPLevel getFromId(String id) {
        for (SaslQoPLevel level : values()) {
            if (level.id.equals(id)) {
                return level;
            }
        }
        return null;
    }

    /**
     * The level with the given label, null for an unknown one.
     */
    public static SaslQoPLevel getFromDisplayableName(String displayableName) {
        for (SaslQoPLevel level : values()) {
            if (level.displayableName.equals(displayableName)) {
                return level;
            }
        }
        return null;
    }
}
