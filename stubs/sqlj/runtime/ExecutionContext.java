/*
 * Stand-in for the SQLJ runtime's execution context. Its OracleContext prepares each statement on
 * the context's connection with the SQL text as given and passes execute, close, commit and
 * rollback to the JDBC objects. Nothing is cached, so every statement is new.
 */
package sqlj.runtime;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import sqlj.runtime.ref.DefaultContext;

public class ExecutionContext {
  public OracleContext getOracleContext() { return m_oracleContext; }

  public static OracleContext raiseNullExecCtx() throws SQLException {
    throw new SQLException("the execution context is null");
  }

  public static class OracleContext {
    public OraclePreparedStatement prepareOracleStatement(DefaultContext ctx, String key, String sql)
      throws SQLException {
      OraclePreparedStatement _statement = (OraclePreparedStatement)ctx.getConnection().prepareStatement(sql);
      m_statement = _statement;
      return _statement;
    }

    public OraclePreparedStatement prepareOracleBatchableStatement(DefaultContext ctx, String key, String sql)
      throws SQLException {
      return prepareOracleStatement(ctx, key, sql);
    }

    public OracleCallableStatement prepareOracleCall(DefaultContext ctx, String key, String sql)
      throws SQLException {
      OracleCallableStatement _statement = (OracleCallableStatement)ctx.getConnection().prepareCall(sql);
      m_statement = _statement;
      return _statement;
    }

    public boolean isNew() { return true; }

    public OracleResultSet oracleExecuteQuery() throws SQLException {
      return (OracleResultSet)m_statement.executeQuery();
    }

    public int oracleExecuteUpdate() throws SQLException { return m_statement.executeUpdate(); }

    public int oracleExecuteBatchableUpdate() throws SQLException { return oracleExecuteUpdate(); }

    public void oracleClose() throws SQLException {
      if (m_statement != null) {
        m_statement.close();
      }
      m_statement = null;
    }

    /** The statement now belongs to the iterator that closes it. */
    public void oracleCloseQuery() { m_statement = null; }

    public void oracleCommit(DefaultContext ctx) throws SQLException { ctx.getConnection().commit(); }

    public void oracleRollback(DefaultContext ctx) throws SQLException { ctx.getConnection().rollback(); }

    private PreparedStatement m_statement = null;
  }

  private OracleContext m_oracleContext = new OracleContext();
}
