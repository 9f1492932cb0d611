package eu.obsavo.datahandler.hive;

/**
 * A file format for the tables the plug-in creates, of Hive ({@link FileFormatHive}) or Impala
 * ({@link FileFormatImpala}). toString is the label shown to the user; for a concrete format it is
 * the keyword of "STORED AS". Parameters store a format as toString + getPostfix, which tells the
 * two kinds apart.
 */
public interface ObsavoFileFormat {

    String name();

    /**
     * The format the server uses when the statement names none.
     */
    boolean isDefault();

    /**
     * The format given by input and output format class names.
     */
    boolean isCustomFormat();

    /**
     * "HIVE" or "IMPALA".
     */
    String getPostfix();
}
