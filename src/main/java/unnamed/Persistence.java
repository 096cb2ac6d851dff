/*
 * Stores the game's serialized state as the only record of the store named STORE_NAME, creating
 * the store on the first save; nothing here reads it back.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the game's state packet in a MIDP record store: one record, replaced on each save.
 */
final class Persistence {
    static final String STORE_NAME = "satranc";
    private final ChessGame game;

    Persistence(final ChessGame game) {
        this.game = game;
    }

    void save() {
        final byte[] state = this.game.serialize();
        try {
            final RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // An empty store gets the state added; later saves overwrite record 1, the id MIDP
                // gives a store's first record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(state, 0, state.length);
                }
                else {
                    store.setRecord(1, state, 0, state.length);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException ex) {
            // A failed save is only printed, so play goes on unsaved.
            System.out.println("kay\u0131t hatas\u0131: " + ex);
        }
    }
}
