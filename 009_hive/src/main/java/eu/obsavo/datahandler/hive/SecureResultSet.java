/*
 * Wraps a JDBC result set so that every ResultSet method goes through one private helper, run. run
 * swaps the thread's context class loader for the stored one and calls the wrapped method, either
 * directly or inside the ugi's doAs when a ugi is set. It then puts the previous loader back,
 * whether the call returned or threw. Each override is a one-line lambda handed to run, and
 * methods without a result return null from that lambda. run also turns the checked exceptions of
 * doAs into SQLException where it can, so callers see only what a ResultSet declares, plus
 * unchecked exceptions.
 */
package eu.obsavo.datahandler.hive;

import eu.obsavo.security.UgiWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A result set that runs every call of the wrapped one as the given Kerberos user (if any) and with
 * the given class loader as context class loader, as the driver that made the result set needs when
 * it fetches more rows from the server.
 */
public class SecureResultSet implements ResultSet {

	/**
	 * Null: the calls run as the current user.
	 */
	private final UgiWrapper ugi;
	/**
	 * Installed as the thread's context class loader for the length of every delegated call. A
	 * null value is installed too, so the call then runs with no context class loader rather than
	 * the caller's.
	 */
	private final ClassLoader classLoader;
	/**
	 * The driver's result set that receives every call. Nothing checks it for null: a null one is
	 * accepted by the constructor and fails only at its first delegated call.
	 */
	private final ResultSet resultSet;

	/**
	 * Stores all three values as given, with no checks and no calls on the result set. Building
	 * the wrapper therefore does no work as the user or under the loader.
	 */
	public SecureResultSet(UgiWrapper ugi, ClassLoader classLoader, ResultSet resultSet) {
		this.ugi = ugi;
		this.classLoader = classLoader;
		this.resultSet = resultSet;
	}

	/**
	 * The wrapped result set.
	 */
	public ResultSet getResultSet() {
		// Calls made directly on the returned result set bypass run. They run as the current user,
		// with whatever context class loader the thread has at that moment.
		return resultSet;
	}

	/**
	 * Like Callable, but declaring only SQLException. Each delegating lambda can call a ResultSet
	 * method without a try block, and the overrides that call run need to handle nothing broader
	 * than SQLException.
	 */
	private interface Call<T> {
		T call() throws SQLException;
	}

	/**
	 * Runs one delegated call. The order matters: the loader is swapped before the call and
	 * restored in finally, so it is restored on return and on every exception. Example: with
	 * loader A on the thread and B stored, the wrapped method sees B, and the thread sees A again
	 * afterwards, even when the method throws.
	 */
	private <T> T run(Call<T> call) throws SQLException {
		// The thread is read once and reused, so the restore in finally changes the same thread
		// whose loader was swapped here.
		final Thread thread = Thread.currentThread();
		// Saved before the swap so finally can put back exactly what the caller had, which may
		// itself be null.
		final ClassLoader contextClassLoader = thread.getContextClassLoader();
		// The swap happens before the ugi check, so the loader applies on both paths, including
		// inside doAs.
		thread.setContextClassLoader(classLoader);
		try {
			// Without a ugi, an SQLException from the call propagates unchanged and none of the
			// catches below touch it. With one, the cast gives the method reference the
			// PrivilegedExceptionAction type, whose run may throw checked exceptions, so the
			// SQLException of Call.call is allowed to leave it.
			return ugi == null ? call.call() : ugi.doAs((PrivilegedExceptionAction<T>) call::call);
		} catch (UndeclaredThrowableException e) {
			// the user's doAs wraps checked exceptions other than IOException and InterruptedException
			if (e.getCause() instanceof SQLException) {
				// Unwrapping makes both paths throw the same exception. A failing next() with a
				// ugi set reaches the caller as the driver's own SQLException, not as the wrapper
				// around it.
				throw (SQLException) e.getCause();
			}
			// Any other cause is rethrown still wrapped. The wrapper is unchecked, so the declared
			// throws clauses of ResultSet still hold.
			throw e;
		} catch (IOException e) {
			// Among checked exceptions, ResultSet methods may throw only SQLException, so the
			// IOException from doAs becomes the cause of a new one and keeps its stack trace.
			throw new SQLException(e);
		} catch (InterruptedException e) {
			// Sets the interrupt status again, so code further up the thread still sees the
			// interrupt even though it only receives an SQLException.
			Thread.currentThread().interrupt();
			// The InterruptedException stays attached as the cause.
			throw new SQLException(e);
		} finally {
			// Restores the saved loader. Without this step, a thread that read from the result set
			// would keep the stored loader for unrelated work after the call.
			thread.setContextClassLoader(contextClassLoader);
		}
	}

	/**
	 * Every override below follows the same pattern: the lambda calls the same method, with the
	 * same arguments, on the wrapped result set, and run adds the loader and user switch. The
	 * lambda captures the arguments, so they reach the wrapped method unchanged.
	 */
	@Override public boolean next() throws SQLException { return run(() -> resultSet.next()); }
	/**
	 * Methods with no result return null from the lambda only because Call must return a value,
	 * and run's result is then dropped. Closing goes through run like every other call.
	 */
	@Override public void close() throws SQLException { run(() -> { resultSet.close(); return null; }); }
	/**
	 * Answers about the wrapped result set's last read, whether that read went through this
	 * wrapper or through getResultSet.
	 */
	@Override public boolean wasNull() throws SQLException { return run(() -> resultSet.wasNull()); }
	@Override public String getString(int columnIndex) throws SQLException { return run(() -> resultSet.getString(columnIndex)); }
	@Override public boolean getBoolean(int columnIndex) throws SQLException { return run(() -> resultSet.getBoolean(columnIndex)); }
	@Override public byte getByte(int columnIndex) throws SQLException { return run(() -> resultSet.getByte(columnIndex)); }
	@Override public short getShort(int columnIndex) throws SQLException { return run(() -> resultSet.getShort(columnIndex)); }
	@Override public int getInt(int columnIndex) throws SQLException { return run(() -> resultSet.getInt(columnIndex)); }
	@Override public long getLong(int columnIndex) throws SQLException { return run(() -> resultSet.getLong(columnIndex)); }
	@Override public float getFloat(int columnIndex) throws SQLException { return run(() -> resultSet.getFloat(columnIndex)); }
	@Override public double getDouble(int columnIndex) throws SQLException { return run(() -> resultSet.getDouble(columnIndex)); }
	/**
	 * Both the column-index and the column-label forms with an explicit scale are passed on as
	 * they are, scale included.
	 */
	@Override public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return run(() -> resultSet.getBigDecimal(columnIndex, scale)); }
	@Override public byte[] getBytes(int columnIndex) throws SQLException { return run(() -> resultSet.getBytes(columnIndex)); }
	@Override public Date getDate(int columnIndex) throws SQLException { return run(() -> resultSet.getDate(columnIndex)); }
	@Override public Time getTime(int columnIndex) throws SQLException { return run(() -> resultSet.getTime(columnIndex)); }
	@Override public Timestamp getTimestamp(int columnIndex) throws SQLException { return run(() -> resultSet.getTimestamp(columnIndex)); }
	/**
	 * Returned streams are the driver's own objects, not wrapped. Reading from them later happens
	 * outside run, without the user or loader switch; only the call that obtains them is switched.
	 */
	@Override public InputStream getAsciiStream(int columnIndex) throws SQLException { return run(() -> resultSet.getAsciiStream(columnIndex)); }
	@Override public InputStream getUnicodeStream(int columnIndex) throws SQLException { return run(() -> resultSet.getUnicodeStream(columnIndex)); }
	@Override public InputStream getBinaryStream(int columnIndex) throws SQLException { return run(() -> resultSet.getBinaryStream(columnIndex)); }
	@Override public String getString(String columnLabel) throws SQLException { return run(() -> resultSet.getString(columnLabel)); }
	@Override public boolean getBoolean(String columnLabel) throws SQLException { return run(() -> resultSet.getBoolean(columnLabel)); }
	@Override public byte getByte(String columnLabel) throws SQLException { return run(() -> resultSet.getByte(columnLabel)); }
	@Override public short getShort(String columnLabel) throws SQLException { return run(() -> resultSet.getShort(columnLabel)); }
	@Override public int getInt(String columnLabel) throws SQLException { return run(() -> resultSet.getInt(columnLabel)); }
	@Override public long getLong(String columnLabel) throws SQLException { return run(() -> resultSet.getLong(columnLabel)); }
	@Override public float getFloat(String columnLabel) throws SQLException { return run(() -> resultSet.getFloat(columnLabel)); }
	@Override public double getDouble(String columnLabel) throws SQLException { return run(() -> resultSet.getDouble(columnLabel)); }
	@Override public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return run(() -> resultSet.getBigDecimal(columnLabel, scale)); }
	@Override public byte[] getBytes(String columnLabel) throws SQLException { return run(() -> resultSet.getBytes(columnLabel)); }
	@Override public Date getDate(String columnLabel) throws SQLException { return run(() -> resultSet.getDate(columnLabel)); }
	@Override public Time getTime(String columnLabel) throws SQLException { return run(() -> resultSet.getTime(columnLabel)); }
	@Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return run(() -> resultSet.getTimestamp(columnLabel)); }
	@Override public InputStream getAsciiStream(String columnLabel) throws SQLException { return run(() -> resultSet.getAsciiStream(columnLabel)); }
	@Override public InputStream getUnicodeStream(String columnLabel) throws SQLException { return run(() -> resultSet.getUnicodeStream(columnLabel)); }
	@Override public InputStream getBinaryStream(String columnLabel) throws SQLException { return run(() -> resultSet.getBinaryStream(columnLabel)); }
	@Override public SQLWarning getWarnings() throws SQLException { return run(() -> resultSet.getWarnings()); }
	@Override public void clearWarnings() throws SQLException { run(() -> { resultSet.clearWarnings(); return null; }); }
	@Override public String getCursorName() throws SQLException { return run(() -> resultSet.getCursorName()); }
	/**
	 * The metadata object is returned unwrapped, so calls on it run outside run.
	 */
	@Override public ResultSetMetaData getMetaData() throws SQLException { return run(() -> resultSet.getMetaData()); }
	@Override public Object getObject(int columnIndex) throws SQLException { return run(() -> resultSet.getObject(columnIndex)); }
	@Override public Object getObject(String columnLabel) throws SQLException { return run(() -> resultSet.getObject(columnLabel)); }
	@Override public int findColumn(String columnLabel) throws SQLException { return run(() -> resultSet.findColumn(columnLabel)); }
	@Override public Reader getCharacterStream(int columnIndex) throws SQLException { return run(() -> resultSet.getCharacterStream(columnIndex)); }
	@Override public Reader getCharacterStream(String columnLabel) throws SQLException { return run(() -> resultSet.getCharacterStream(columnLabel)); }
	@Override public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return run(() -> resultSet.getBigDecimal(columnIndex)); }
	@Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return run(() -> resultSet.getBigDecimal(columnLabel)); }
	@Override public boolean isBeforeFirst() throws SQLException { return run(() -> resultSet.isBeforeFirst()); }
	@Override public boolean isAfterLast() throws SQLException { return run(() -> resultSet.isAfterLast()); }
	@Override public boolean isFirst() throws SQLException { return run(() -> resultSet.isFirst()); }
	@Override public boolean isLast() throws SQLException { return run(() -> resultSet.isLast()); }
	/**
	 * Cursor moves such as beforeFirst, absolute or previous are passed on as they are. Whether
	 * they succeed depends on the wrapped result set's type, which getType below reads from it.
	 */
	@Override public void beforeFirst() throws SQLException { run(() -> { resultSet.beforeFirst(); return null; }); }
	@Override public void afterLast() throws SQLException { run(() -> { resultSet.afterLast(); return null; }); }
	@Override public boolean first() throws SQLException { return run(() -> resultSet.first()); }
	@Override public boolean last() throws SQLException { return run(() -> resultSet.last()); }
	@Override public int getRow() throws SQLException { return run(() -> resultSet.getRow()); }
	@Override public boolean absolute(int row) throws SQLException { return run(() -> resultSet.absolute(row)); }
	@Override public boolean relative(int rows) throws SQLException { return run(() -> resultSet.relative(rows)); }
	@Override public boolean previous() throws SQLException { return run(() -> resultSet.previous()); }
	/**
	 * The fetch settings are stored on the wrapped result set, and the rows it then fetches are
	 * fetched inside run on later next() calls.
	 */
	@Override public void setFetchDirection(int direction) throws SQLException { run(() -> { resultSet.setFetchDirection(direction); return null; }); }
	@Override public int getFetchDirection() throws SQLException { return run(() -> resultSet.getFetchDirection()); }
	@Override public void setFetchSize(int rows) throws SQLException { run(() -> { resultSet.setFetchSize(rows); return null; }); }
	@Override public int getFetchSize() throws SQLException { return run(() -> resultSet.getFetchSize()); }
	@Override public int getType() throws SQLException { return run(() -> resultSet.getType()); }
	@Override public int getConcurrency() throws SQLException { return run(() -> resultSet.getConcurrency()); }
	@Override public boolean rowUpdated() throws SQLException { return run(() -> resultSet.rowUpdated()); }
	@Override public boolean rowInserted() throws SQLException { return run(() -> resultSet.rowInserted()); }
	@Override public boolean rowDeleted() throws SQLException { return run(() -> resultSet.rowDeleted()); }
	/**
	 * Update methods pass their values on unchanged. Whether the wrapped result set accepts them
	 * is shown by its getConcurrency, which is also read through run.
	 */
	@Override public void updateNull(int columnIndex) throws SQLException { run(() -> { resultSet.updateNull(columnIndex); return null; }); }
	@Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { run(() -> { resultSet.updateBoolean(columnIndex, x); return null; }); }
	@Override public void updateByte(int columnIndex, byte x) throws SQLException { run(() -> { resultSet.updateByte(columnIndex, x); return null; }); }
	@Override public void updateShort(int columnIndex, short x) throws SQLException { run(() -> { resultSet.updateShort(columnIndex, x); return null; }); }
	@Override public void updateInt(int columnIndex, int x) throws SQLException { run(() -> { resultSet.updateInt(columnIndex, x); return null; }); }
	@Override public void updateLong(int columnIndex, long x) throws SQLException { run(() -> { resultSet.updateLong(columnIndex, x); return null; }); }
	@Override public void updateFloat(int columnIndex, float x) throws SQLException { run(() -> { resultSet.updateFloat(columnIndex, x); return null; }); }
	@Override public void updateDouble(int columnIndex, double x) throws SQLException { run(() -> { resultSet.updateDouble(columnIndex, x); return null; }); }
	@Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { run(() -> { resultSet.updateBigDecimal(columnIndex, x); return null; }); }
	@Override public void updateString(int columnIndex, String x) throws SQLException { run(() -> { resultSet.updateString(columnIndex, x); return null; }); }
	@Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { run(() -> { resultSet.updateBytes(columnIndex, x); return null; }); }
	@Override public void updateDate(int columnIndex, Date x) throws SQLException { run(() -> { resultSet.updateDate(columnIndex, x); return null; }); }
	@Override public void updateTime(int columnIndex, Time x) throws SQLException { run(() -> { resultSet.updateTime(columnIndex, x); return null; }); }
	@Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { run(() -> { resultSet.updateTimestamp(columnIndex, x); return null; }); }
	/**
	 * The int-length stream updates here, the long-length ones further down and the ones without a
	 * length are separate ResultSet overloads. Each goes to the matching overload of the wrapped
	 * result set.
	 */
	@Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { run(() -> { resultSet.updateAsciiStream(columnIndex, x, length); return null; }); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { run(() -> { resultSet.updateBinaryStream(columnIndex, x, length); return null; }); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { run(() -> { resultSet.updateCharacterStream(columnIndex, x, length); return null; }); }
	@Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { run(() -> { resultSet.updateObject(columnIndex, x, scaleOrLength); return null; }); }
	@Override public void updateObject(int columnIndex, Object x) throws SQLException { run(() -> { resultSet.updateObject(columnIndex, x); return null; }); }
	@Override public void updateNull(String columnLabel) throws SQLException { run(() -> { resultSet.updateNull(columnLabel); return null; }); }
	@Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { run(() -> { resultSet.updateBoolean(columnLabel, x); return null; }); }
	@Override public void updateByte(String columnLabel, byte x) throws SQLException { run(() -> { resultSet.updateByte(columnLabel, x); return null; }); }
	@Override public void updateShort(String columnLabel, short x) throws SQLException { run(() -> { resultSet.updateShort(columnLabel, x); return null; }); }
	@Override public void updateInt(String columnLabel, int x) throws SQLException { run(() -> { resultSet.updateInt(columnLabel, x); return null; }); }
	@Override public void updateLong(String columnLabel, long x) throws SQLException { run(() -> { resultSet.updateLong(columnLabel, x); return null; }); }
	@Override public void updateFloat(String columnLabel, float x) throws SQLException { run(() -> { resultSet.updateFloat(columnLabel, x); return null; }); }
	@Override public void updateDouble(String columnLabel, double x) throws SQLException { run(() -> { resultSet.updateDouble(columnLabel, x); return null; }); }
	@Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { run(() -> { resultSet.updateBigDecimal(columnLabel, x); return null; }); }
	@Override public void updateString(String columnLabel, String x) throws SQLException { run(() -> { resultSet.updateString(columnLabel, x); return null; }); }
	@Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { run(() -> { resultSet.updateBytes(columnLabel, x); return null; }); }
	@Override public void updateDate(String columnLabel, Date x) throws SQLException { run(() -> { resultSet.updateDate(columnLabel, x); return null; }); }
	@Override public void updateTime(String columnLabel, Time x) throws SQLException { run(() -> { resultSet.updateTime(columnLabel, x); return null; }); }
	@Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { run(() -> { resultSet.updateTimestamp(columnLabel, x); return null; }); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { run(() -> { resultSet.updateAsciiStream(columnLabel, x, length); return null; }); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { run(() -> { resultSet.updateBinaryStream(columnLabel, x, length); return null; }); }
	@Override public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { run(() -> { resultSet.updateCharacterStream(columnLabel, x, length); return null; }); }
	@Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { run(() -> { resultSet.updateObject(columnLabel, x, scaleOrLength); return null; }); }
	@Override public void updateObject(String columnLabel, Object x) throws SQLException { run(() -> { resultSet.updateObject(columnLabel, x); return null; }); }
	/**
	 * Row changes, and moves to and from the insert row, run as the user and under the loader,
	 * like reads.
	 */
	@Override public void insertRow() throws SQLException { run(() -> { resultSet.insertRow(); return null; }); }
	@Override public void updateRow() throws SQLException { run(() -> { resultSet.updateRow(); return null; }); }
	@Override public void deleteRow() throws SQLException { run(() -> { resultSet.deleteRow(); return null; }); }
	@Override public void refreshRow() throws SQLException { run(() -> { resultSet.refreshRow(); return null; }); }
	@Override public void cancelRowUpdates() throws SQLException { run(() -> { resultSet.cancelRowUpdates(); return null; }); }
	@Override public void moveToInsertRow() throws SQLException { run(() -> { resultSet.moveToInsertRow(); return null; }); }
	@Override public void moveToCurrentRow() throws SQLException { run(() -> { resultSet.moveToCurrentRow(); return null; }); }
	/**
	 * Returns the wrapped result set's statement as it is, not a wrapper around it, so calls made
	 * through that statement run outside run.
	 */
	@Override public Statement getStatement() throws SQLException { return run(() -> resultSet.getStatement()); }
	@Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return run(() -> resultSet.getObject(columnIndex, map)); }
	@Override public Ref getRef(int columnIndex) throws SQLException { return run(() -> resultSet.getRef(columnIndex)); }
	/**
	 * Blob, Clob, Ref and Array values come back unwrapped. Their own methods and streams run
	 * outside run.
	 */
	@Override public Blob getBlob(int columnIndex) throws SQLException { return run(() -> resultSet.getBlob(columnIndex)); }
	@Override public Clob getClob(int columnIndex) throws SQLException { return run(() -> resultSet.getClob(columnIndex)); }
	@Override public Array getArray(int columnIndex) throws SQLException { return run(() -> resultSet.getArray(columnIndex)); }
	@Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return run(() -> resultSet.getObject(columnLabel, map)); }
	@Override public Ref getRef(String columnLabel) throws SQLException { return run(() -> resultSet.getRef(columnLabel)); }
	@Override public Blob getBlob(String columnLabel) throws SQLException { return run(() -> resultSet.getBlob(columnLabel)); }
	@Override public Clob getClob(String columnLabel) throws SQLException { return run(() -> resultSet.getClob(columnLabel)); }
	@Override public Array getArray(String columnLabel) throws SQLException { return run(() -> resultSet.getArray(columnLabel)); }
	/**
	 * The Calendar variants pass the caller's Calendar object itself to the wrapped result set.
	 */
	@Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { return run(() -> resultSet.getDate(columnIndex, cal)); }
	@Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { return run(() -> resultSet.getDate(columnLabel, cal)); }
	@Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { return run(() -> resultSet.getTime(columnIndex, cal)); }
	@Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { return run(() -> resultSet.getTime(columnLabel, cal)); }
	@Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return run(() -> resultSet.getTimestamp(columnIndex, cal)); }
	@Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return run(() -> resultSet.getTimestamp(columnLabel, cal)); }
	@Override public URL getURL(int columnIndex) throws SQLException { return run(() -> resultSet.getURL(columnIndex)); }
	@Override public URL getURL(String columnLabel) throws SQLException { return run(() -> resultSet.getURL(columnLabel)); }
	@Override public void updateRef(int columnIndex, Ref x) throws SQLException { run(() -> { resultSet.updateRef(columnIndex, x); return null; }); }
	@Override public void updateRef(String columnLabel, Ref x) throws SQLException { run(() -> { resultSet.updateRef(columnLabel, x); return null; }); }
	@Override public void updateBlob(int columnIndex, Blob x) throws SQLException { run(() -> { resultSet.updateBlob(columnIndex, x); return null; }); }
	@Override public void updateBlob(String columnLabel, Blob x) throws SQLException { run(() -> { resultSet.updateBlob(columnLabel, x); return null; }); }
	@Override public void updateClob(int columnIndex, Clob x) throws SQLException { run(() -> { resultSet.updateClob(columnIndex, x); return null; }); }
	@Override public void updateClob(String columnLabel, Clob x) throws SQLException { run(() -> { resultSet.updateClob(columnLabel, x); return null; }); }
	@Override public void updateArray(int columnIndex, Array x) throws SQLException { run(() -> { resultSet.updateArray(columnIndex, x); return null; }); }
	@Override public void updateArray(String columnLabel, Array x) throws SQLException { run(() -> { resultSet.updateArray(columnLabel, x); return null; }); }
	/**
	 * RowId values are returned as the driver makes them; only the call that produces them is
	 * switched.
	 */
	@Override public RowId getRowId(int columnIndex) throws SQLException { return run(() -> resultSet.getRowId(columnIndex)); }
	@Override public RowId getRowId(String columnLabel) throws SQLException { return run(() -> resultSet.getRowId(columnLabel)); }
	@Override public void updateRowId(int columnIndex, RowId x) throws SQLException { run(() -> { resultSet.updateRowId(columnIndex, x); return null; }); }
	@Override public void updateRowId(String columnLabel, RowId x) throws SQLException { run(() -> { resultSet.updateRowId(columnLabel, x); return null; }); }
	@Override public int getHoldability() throws SQLException { return run(() -> resultSet.getHoldability()); }
	/**
	 * Asks the wrapped result set, so it also answers true after that result set was closed
	 * through getResultSet.
	 */
	@Override public boolean isClosed() throws SQLException { return run(() -> resultSet.isClosed()); }
	@Override public void updateNString(int columnIndex, String x) throws SQLException { run(() -> { resultSet.updateNString(columnIndex, x); return null; }); }
	@Override public void updateNString(String columnLabel, String x) throws SQLException { run(() -> { resultSet.updateNString(columnLabel, x); return null; }); }
	@Override public void updateNClob(int columnIndex, NClob x) throws SQLException { run(() -> { resultSet.updateNClob(columnIndex, x); return null; }); }
	@Override public void updateNClob(String columnLabel, NClob x) throws SQLException { run(() -> { resultSet.updateNClob(columnLabel, x); return null; }); }
	@Override public NClob getNClob(int columnIndex) throws SQLException { return run(() -> resultSet.getNClob(columnIndex)); }
	@Override public NClob getNClob(String columnLabel) throws SQLException { return run(() -> resultSet.getNClob(columnLabel)); }
	@Override public SQLXML getSQLXML(int columnIndex) throws SQLException { return run(() -> resultSet.getSQLXML(columnIndex)); }
	@Override public SQLXML getSQLXML(String columnLabel) throws SQLException { return run(() -> resultSet.getSQLXML(columnLabel)); }
	@Override public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { run(() -> { resultSet.updateSQLXML(columnIndex, x); return null; }); }
	@Override public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { run(() -> { resultSet.updateSQLXML(columnLabel, x); return null; }); }
	@Override public String getNString(int columnIndex) throws SQLException { return run(() -> resultSet.getNString(columnIndex)); }
	@Override public String getNString(String columnLabel) throws SQLException { return run(() -> resultSet.getNString(columnLabel)); }
	@Override public Reader getNCharacterStream(int columnIndex) throws SQLException { return run(() -> resultSet.getNCharacterStream(columnIndex)); }
	@Override public Reader getNCharacterStream(String columnLabel) throws SQLException { return run(() -> resultSet.getNCharacterStream(columnLabel)); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { run(() -> { resultSet.updateNCharacterStream(columnIndex, x, length); return null; }); }
	@Override public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { run(() -> { resultSet.updateNCharacterStream(columnLabel, x, length); return null; }); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { run(() -> { resultSet.updateAsciiStream(columnIndex, x, length); return null; }); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { run(() -> { resultSet.updateBinaryStream(columnIndex, x, length); return null; }); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { run(() -> { resultSet.updateCharacterStream(columnIndex, x, length); return null; }); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { run(() -> { resultSet.updateAsciiStream(columnLabel, x, length); return null; }); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { run(() -> { resultSet.updateBinaryStream(columnLabel, x, length); return null; }); }
	@Override public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { run(() -> { resultSet.updateCharacterStream(columnLabel, x, length); return null; }); }
	@Override public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { run(() -> { resultSet.updateBlob(columnIndex, x, length); return null; }); }
	@Override public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { run(() -> { resultSet.updateBlob(columnLabel, x, length); return null; }); }
	@Override public void updateClob(int columnIndex, Reader x, long length) throws SQLException { run(() -> { resultSet.updateClob(columnIndex, x, length); return null; }); }
	@Override public void updateClob(String columnLabel, Reader x, long length) throws SQLException { run(() -> { resultSet.updateClob(columnLabel, x, length); return null; }); }
	@Override public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { run(() -> { resultSet.updateNClob(columnIndex, x, length); return null; }); }
	@Override public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { run(() -> { resultSet.updateNClob(columnLabel, x, length); return null; }); }
	/**
	 * The overloads without a length, from here down, pass only the column and the stream or
	 * reader.
	 */
	@Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { run(() -> { resultSet.updateNCharacterStream(columnIndex, x); return null; }); }
	@Override public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { run(() -> { resultSet.updateNCharacterStream(columnLabel, x); return null; }); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { run(() -> { resultSet.updateAsciiStream(columnIndex, x); return null; }); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { run(() -> { resultSet.updateBinaryStream(columnIndex, x); return null; }); }
	@Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { run(() -> { resultSet.updateCharacterStream(columnIndex, x); return null; }); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { run(() -> { resultSet.updateAsciiStream(columnLabel, x); return null; }); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { run(() -> { resultSet.updateBinaryStream(columnLabel, x); return null; }); }
	@Override public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { run(() -> { resultSet.updateCharacterStream(columnLabel, x); return null; }); }
	@Override public void updateBlob(int columnIndex, InputStream x) throws SQLException { run(() -> { resultSet.updateBlob(columnIndex, x); return null; }); }
	@Override public void updateBlob(String columnLabel, InputStream x) throws SQLException { run(() -> { resultSet.updateBlob(columnLabel, x); return null; }); }
	@Override public void updateClob(int columnIndex, Reader x) throws SQLException { run(() -> { resultSet.updateClob(columnIndex, x); return null; }); }
	@Override public void updateClob(String columnLabel, Reader x) throws SQLException { run(() -> { resultSet.updateClob(columnLabel, x); return null; }); }
	@Override public void updateNClob(int columnIndex, Reader x) throws SQLException { run(() -> { resultSet.updateNClob(columnIndex, x); return null; }); }
	@Override public void updateNClob(String columnLabel, Reader x) throws SQLException { run(() -> { resultSet.updateNClob(columnLabel, x); return null; }); }
	/**
	 * The typed getObject forms pass the requested class to the wrapped result set, which does any
	 * conversion.
	 */
	@Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return run(() -> resultSet.getObject(columnIndex, type)); }
	@Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return run(() -> resultSet.getObject(columnLabel, type)); }
	/**
	 * unwrap and isWrapperFor both go to the wrapped result set. They answer about it and whatever
	 * it wraps, and this wrapper's own class is not checked by them.
	 */
	@Override public <T> T unwrap(Class<T> iface) throws SQLException { return run(() -> resultSet.unwrap(iface)); }
	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return run(() -> resultSet.isWrapperFor(iface)); }
}
