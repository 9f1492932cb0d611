// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import java.util.List;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

/** Suggests values for a parameter of an operator. */
public interface SuggestionProvider<T> {

	List<T> getSuggestions(Operator op, ProgressListener pl);

	ResourceAction getAction();
}
