package biz.zenlafen.pma.core;

/**
 * Told when the client data (clusters, dimensions, questions, option sets) has been stored.
 */
public interface ClientDataListener {
    void onSuccess();
}
