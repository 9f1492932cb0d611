// Stand-in for the host application: checks an input; null when valid, else the error text to show.
package com.solrevex.gui.tools.dialogs;

public interface InputValidator<T> {

	String validateInput(T input);
}
