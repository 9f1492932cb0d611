// Stand-in for the host application: something Observers can register with.
package com.solrevex.tools;

public interface Observable<A> {

	void addObserver(Observer<A> observer, boolean onEDT);

	void addObserverAsFirst(Observer<A> observer, boolean onEDT);

	void removeObserver(Observer<A> observer);
}
