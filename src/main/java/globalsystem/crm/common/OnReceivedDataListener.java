/*
 * Callback that gsbSocket calls after each read, passing that read's byte count, the running total
 * and the expected message size.
 */
package globalsystem.crm.common;

public abstract interface OnReceivedDataListener {
  public abstract void OnReceivedData(int bytes_leidos, long bytes_acumulados, long total_bytes);
}
