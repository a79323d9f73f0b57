package abbi.io.abbisdk;

/**
 * Owner a campaign view reports to (SynoTorView.listener).
 */
public interface ViewListener {
}
