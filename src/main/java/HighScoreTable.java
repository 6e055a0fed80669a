/*
 * Loads the five-row high-score table from its record store and keeps it in two parallel arrays.
 * add writes the whole table back whenever it inserts a row, and close must be called to release
 * the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The top five in record store "s": one record of five names and scores. */
final class HighScoreTable {
    final String[] names = new String[5];
    final int[] scores = new int[5];
    /**
     * First row holding the current player's name, or -1; it is found once when the table loads,
     * and add does not update it.
     */
    int currentIndex = -1;
    private RecordStore store;

    HighScoreTable() {
        try {
            store = RecordStore.openRecordStore("s", true);
            if (store.getNumRecords() > 0) {
                final DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < names.length; i++) {
                    names[i] = input.readUTF();
                    scores[i] = input.readInt();
                }
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        // Rows that a failed or missing read left null become "----" with score 0, so every row
        // can be written with writeUTF.
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                names[i] = "----";
            } else if (currentIndex < 0 && names[i].equals(GameMidlet.playerName)) {
                currentIndex = i;
            }
        }
    }

    /** Enters a score that beats a row of the table, the rows below it moving down. */
    void add(final String name, final int score) {
        int row = 0;
        // Ties go below existing rows: with scores 9, 7, 7, 3, 0, a new 7 stops at row 3, the 3
        // moves down and the 0 drops off; a score that beats no row is not stored.
        while (row < scores.length && score <= scores[row]) {
            row++;
        }
        if (row == scores.length) {
            return;
        }
        for (int i = scores.length - 1; i > row; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[row] = name;
        scores[row] = score;
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream output = new DataOutputStream(bytes);
            for (int i = 0; i < names.length; i++) {
                output.writeUTF(names[i]);
                output.writeInt(scores[i]);
            }
            GameMidlet.putRecord(store, bytes.toByteArray());
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }

    void close() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
