/*
 * Stand-in for the runtime platform's connection factory: connects to the database stand-in that
 * listens under the net service name, or else under host, port and service.
 */
package oracle.wh.runtime.platform.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import database.Database;

public class DatabaseConnectionFactory {
  public static Connection open(String netServiceName, String host, String port, String service,
                                String schema, String role, String password, String component,
                                Properties properties)
    throws SQLException {
    String _address = Database.address(netServiceName, host, port, service);
    Database _database = Database.reach(_address);
    if (_database == null) {
      throw new SQLException("no database listens at " + _address);
    }
    return _database.connect(schema, password);
  }
}
