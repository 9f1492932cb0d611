// Stand-in for the host application: a repository entry that holds data (not a folder).
package com.solrevex.repository;

public interface DataEntry extends Entry {
}
