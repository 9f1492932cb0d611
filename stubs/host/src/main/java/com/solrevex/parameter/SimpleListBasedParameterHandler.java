// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A parameter handler over the list of types its subclass gives. */
public abstract class SimpleListBasedParameterHandler extends AbstractParameterHandler {
}
