package eid;

/**
 * The operation object of the eID card handler. The eID card has no server session of its own
 * to hold: its state is read through {@link EidCardHelper}.
 */
public class EidCardListAdapter {
}
