package eu.obsavo.datahandler.hive;

import java.util.ArrayList;
import java.util.List;

/**
 * File formats of Hive tables. The concrete ones are named as in "STORED AS"; CUSTOM (given by input
 * and output format classes) comes last, so the ordinals of the others are the same in the lists
 * with and without it.
 */
public enum FileFormatHive implements ObsavoFileFormat {
    DEFAULT("Default format"),
    TEXTFILE,
    SEQUENCEFILE,
    RCFILE,
    ORC,
    PARQUET,
    CUSTOM("Custom format");

    private final String label;

    FileFormatHive() {
        this.label = null;
    }

    FileFormatHive(String label) {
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
        return this == CUSTOM;
    }

    @Override
    public String getPostfix() {
        return "HIVE";
    }

    /**
     * The labels in ordinal order, CUSTOM only when asked for.
     */
    public static String[] getAllFileFormatsAsString(boolean includeCustom) {
        List<String> formats = new ArrayList<>();
        for (FileFormatHive format : values()) {
            if (includeCustom || format != CUSTOM) {
                formats.add(format.toString());
            }
        }
        return formats.toArray(new String[0]);
    }

    /**
     * The format with the given label or name, in any letter case (the server reports "textfile" and
     * so on). Null or an unknown text gives DEFAULT.
     */
    public static FileFormatHive getFromString(String format) {
        for (FileFormatHive fileFormat : values()) {
            if (fileFormat.toString().equalsIgnoreCase(format) || fileFormat.name().equalsIgnoreCase(format)) {
                return fileFormat;
            }
        }
        return DEFAULT;
    }
}
