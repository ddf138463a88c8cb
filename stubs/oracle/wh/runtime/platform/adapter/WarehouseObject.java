/*
 * Stand-in for the runtime platform's deployed object: its name and the store it is deployed to.
 */
package oracle.wh.runtime.platform.adapter;

public class WarehouseObject {
  public WarehouseObject(String name, Store store) {
    m_name = name;
    m_store = store;
  }

  public String getName() { return m_name; }

  public Store getStore() { return m_store; }

  private String m_name;
  private Store m_store;
}
