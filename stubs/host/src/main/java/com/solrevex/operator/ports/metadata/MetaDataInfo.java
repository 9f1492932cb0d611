// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

/** A three-valued answer about meta data. */
public enum MetaDataInfo {
	YES, NO, UNKNOWN
}
