// Stand-in for the host application: told when a connection repository connects or loses its connection.
package com.solrevex.repository;

public interface ConnectionListener {

	void connectionEstablished(ConnectionRepository repository);

	void connectionLost(ConnectionRepository repository);
}
