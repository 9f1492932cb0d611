// Stand-in for the host application: receives the updates of an Observable.
package com.solrevex.tools;

public interface Observer<A> {

	void update(Observable<A> observable, A arg);
}
