/*
 * Checks how HiveTableExtendedMetaData parses DESCRIBE FORMATTED rows of three cells. Column rows
 * come first, then the partition columns; sections start with "#" rows and key–value rows whose
 * first cell is empty. Roles, binominal values and the table comment come from Java-escaped
 * comment text, and the table type decides view and external flags. Undescribed and unknown
 * objects are created from a name only.
 */
package eu.obsavo.datahandler.hive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.operator.ports.metadata.MetaDataInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Table meta data read from DESCRIBE FORMATTED as HiveServer2 2.3 returns it (cells padded to 20 characters, comments Java-escaped). */
class HiveTableExtendedMetaDataTest {

	/**
	 * First two cells are always padded; a null third cell stays null, like the missing cells of
	 * section headers.
	 */
	private static String[] row(String a, String b, String c) {
		return new String[]{pad(a), pad(b), c == null ? null : pad(c)};
	}

	private static String pad(String s) {
		// Left-justified to 20 characters, so the parser has to trim every cell; "id" becomes "id"
		// followed by 18 spaces.
		return s == null ? null : String.format("%-20s", s);
	}

	@Test
	void partitionedExternalTable() {
		List<String[]> rows = new ArrayList<>();
		rows.add(row("# col_name", "data_type", "comment"));
		rows.add(row("", null, null));
		// The Java literal gives the text role:\"id\" with backslashes, as Hive returns it; the
		// role read back is plain id.
		rows.add(row("id", "int", "role:\\\"id\\\""));
		rows.add(row("flag", "string", "binominal:\\\"no\\\",\\\"yes\\\""));
		rows.add(row("", null, null));
		rows.add(row("# Partition Information", null, null));
		rows.add(row("# col_name", "data_type", "comment"));
		rows.add(row("", null, null));
		// A column of the partition section: it is appended after the regular columns and marked
		// as a partition key.
		rows.add(row("day", "string", ""));
		rows.add(row("", null, null));
		rows.add(row("# Detailed Table Information", null, null));
		rows.add(row("Database:", "default", null));
		// getDirectory strips scheme and authority from the location, giving /data/t1.
		rows.add(row("Location:", "hdfs://localhost:9000/data/t1", null));
		rows.add(row("Table Type:", "EXTERNAL_TABLE", null));
		rows.add(row("Table Parameters:", "", null));
		// Table parameters sit in the second and third cells with an empty first one; the comment
		// is unescaped to sales by "day", and transient_lastDdlTime becomes the last modified
		// time.
		rows.add(row("", "comment", "sales by \\\"day\\\""));
		rows.add(row("", "transient_lastDdlTime", "1700000000"));
		rows.add(row("", null, null));
		rows.add(row("# Storage Information", null, null));
		// TextInputFormat is reported as the file format TEXTFILE.
		rows.add(row("InputFormat:", "org.apache.hadoop.mapred.TextInputFormat", null));
		rows.add(row("Storage Desc Params:", "", null));
		rows.add(row("", "field.delim", ","));

		HiveTableExtendedMetaData md = HiveTableExtendedMetaData.createHiveTableExtendedMetaData("t1", rows, false);

		assertEquals(List.of("id", "flag", "day"), md.getColumnList().stream().map(HiveTableExtendedMetaData.StorageDescriptor.Columns.Column::getName).collect(Collectors.toList()));
		assertEquals("id", HiveUtils.getRoleFromComment(md.getColumnList().get(0).getComment()));
		HiveTableExtendedMetaData.StorageDescriptor.Columns.Column flag = md.getColumnList().get(1);
		assertTrue(flag.isBinominal());
		// The positive value is the second binominal value listed in the comment, "yes".
		assertEquals("yes", flag.getPositiveBinominalValue());
		assertTrue(md.getColumnList().get(2).isPartitionKey());
		assertEquals(List.of("day"), md.getPartitionKeys());
		assertEquals(MetaDataInfo.YES, md.isPartitioned());
		assertEquals(MetaDataInfo.YES, md.isExternal());
		assertEquals(MetaDataInfo.NO, md.isView());
		assertEquals("/data/t1", md.getDirectory());
		assertEquals("TEXTFILE", md.getFormattedFileFormat());
		assertEquals(",", md.getFieldSeparator());
		// No null string is given in the storage parameters, so the default \N is reported.
		assertEquals("\\N", md.getNullString());
		assertEquals("sales by \"day\"", md.getTableComment());
		assertEquals(1700000000L, md.getLastModifiedTime());
		assertTrue(md.isDescribed());
	}

	@Test
	void viewWithoutColumnsAndUndescribedObjects() {
		List<String[]> rows = new ArrayList<>();
		rows.add(row("# col_name", "data_type", "comment"));
		rows.add(row("a", "double", ""));
		rows.add(row("# Detailed Table Information", null, null));
		rows.add(row("Table Type:", "VIRTUAL_VIEW", null));
		rows.add(row("# View Information", null, null));
		rows.add(row("View Original Text:", "select a from t", null));

		HiveTableExtendedMetaData view = HiveTableExtendedMetaData.createHiveTableExtendedMetaData("v", rows, true);
		assertEquals(MetaDataInfo.YES, view.isView());
		assertEquals("view", view.getTypeString());
		// Although row "a" is present, the view reports no columns.
		assertEquals(0, view.getColumnCount());
		assertEquals("select a from t", view.getViewOriginalText());
		// Without a Location row the location stays null.
		assertEquals(null, view.getLocation());

		// Built from the name alone: not described, and whether it is a view is UNKNOWN.
		HiveTableExtendedMetaData listed = HiveTableExtendedMetaData.createUndescribedHiveTableExtendedMetaData("x");
		assertFalse(listed.isDescribed());
		assertEquals(MetaDataInfo.UNKNOWN, listed.isView());
		assertEquals(MetaDataInfo.YES, HiveTableExtendedMetaData.createUnkownHiveTableExtendedMetaData("y").isUnknown());
	}
}
