/*
 * Stand-in for the runtime platform's deployment store: its UOID and connection parameters.
 */
package oracle.wh.runtime.platform.adapter;

import java.util.HashMap;
import java.util.Map;

public class Store {
  public Store(String uoid, String netServiceName, String host, String port, String service,
               String schema, String password) {
    m_uoid = uoid;
    m_parameters.put("NetServiceName", netServiceName);
    m_parameters.put("Host", host);
    m_parameters.put("Port", port);
    m_parameters.put("Service", service);
    m_parameters.put("Schema", schema);
    m_parameters.put("Password", password);
  }

  public String getUoid() { return m_uoid; }

  public String getParameter(String name) { return m_parameters.get(name); }

  private String m_uoid;
  private Map<String, String> m_parameters = new HashMap<>();
}
