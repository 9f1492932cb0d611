// Stand-in for the host application: visits the elements of a structure (e.g. the operators of a process).
package com.solrevex.tools.patterns;

public interface Visitor<T> {

	void visit(T element);
}
