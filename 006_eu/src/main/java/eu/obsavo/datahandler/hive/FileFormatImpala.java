package eu.obsavo.datahandler.hive;

/**
 * File formats of Impala tables: the two Impala writes, named as in "STORED AS".
 */
public enum FileFormatImpala implements ObsavoFileFormat {
    DEFAULT("Default format"),
    TEXTFILE,
    PARQUET;

    private final String label;

    FileFormatImpala() {
        this.label = null;
    }

    FileFormatImpala(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label == null ? name() : label;
    }

    @Override
    public boolean isDefault() {
        return this == DEFAULT;
    }

    @Override
    public boolean isCustomFormat() {
        return false;
    }

    @Override
    public String getPostfix() {
        return "IMPALA";
    }

    /**
     * The labels in ordinal order.
     */
    public static String[] getAllFileFormatsAsString() {
        FileFormatImpala[] formats = values();
        String[] labels = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            labels[i] = formats[i].toString();
        }
        return labels;
    }

    /**
     * The format with the given label or name, in any letter case. Null or an unknown text gives
     * DEFAULT.
     */
    public static FileFormatImpala getFromString(String format) {
        for (FileFormatImpala fileFormat : values()) {
            if (fileFormat.toString().equalsIgnoreCase(format) || fileFormat.name().equalsIgnoreCase(format)) {
                return fileFormat;
            }
        }
        return DEFAULT;
    }
}
