// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.nio;

/** The wizard importing CSV files; the stand-in has no wizard GUI (only the type is referenced). */
public class CSVImportWizard {
}
