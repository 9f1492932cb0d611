// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.util.Iterator;

/** Reads the rows of a table one after the other. */
public interface DataRowReader extends Iterator<DataRow> {
}
