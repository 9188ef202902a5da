/*
 * Keeps an ordered list of jobs in memory and mirrors it to one file by Java serialization. The
 * constructor loads any saved list and falls back to an empty one when the file is absent or
 * unreadable, and each add or remove rewrites the whole file. getBon only looks at the head, so a
 * job stays first until removeBon or removeAllBon takes it out. The mutators and getters are
 * synchronized on the queue.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Vector;

public final class ReceiptQueue implements Serializable {
    protected Vector queBonVector = new Vector();
    protected static final long serialVersionUID = 2872825453895697865L;
    protected String file_path;

    public ReceiptQueue(String file_path) {
        this.file_path = file_path;
        // file_path is set first because readFile opens it.
        queBonVector = readFile();
    }

    public final synchronized void addBon(Object s) {
        queBonVector.add(s);
        writeToFile();
    }

    /**
     * idx follows Vector.add(int, Object): 0 puts the job at the head, and an index above the size
     * throws before the file is written.
     */
    public final synchronized void addBon(Object s, int idx) {
        queBonVector.add(idx, s);
        writeToFile();
    }

    /**
     * Removal matches by equals, so for a ReceiptJob the first job with the same key and role
     * goes; the file is rewritten even when nothing matched.
     */
    public final synchronized void removeBon(Object s) {
        queBonVector.remove(s);
        writeToFile();
    }

    public final synchronized void removeAllBon() {
        queBonVector.removeAllElements();
        writeToFile();
    }

    public final synchronized Object getBon() {
        if (queBonVector.size() > 0) {
            Object b = queBonVector.get(0);
            return b;
        }
        return null;
    }

    /**
     * a method to clean up bons from en masse , if they match a certain filter
     */
    public final synchronized void cleanupSpecificBons(BonFilter bonFilter) {
        Vector toRemove = new Vector();
        for (Object B : queBonVector) {
            // Every queued element has to be a ReceiptJob, because the check casts it.
            if (BonFilter.containsSpecialCommand(B)) {
                toRemove.add(B);
            }
        }

        //us separate loops to avoid java.util.ConcurrentModificationException

        for (Object B : toRemove) {
            queBonVector.remove(B);
        }

        // The purge reaches the file with one write after all removals rather than one per
        // removal.
        syncMemoryQueueToDisk();
    }

    public final synchronized int getQueBoonSize() {
        return queBonVector.size();
    }

    public final void syncMemoryQueueToDisk() {
        writeToFile();
    }

    /**
     * Overwrites the file with the whole vector each time; on failure the error is printed and the
     * in-memory queue is left as it is.
     */
    private void writeToFile() {
        try (FileOutputStream fos = new FileOutputStream(file_path)) {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(queBonVector);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any read failure, a missing file included, yields a fresh empty vector, so a damaged file
     * starts the queue empty.
     */
    private Vector readFile() {
        try (FileInputStream fis = new FileInputStream(file_path)) {
            BufferedInputStream bis = new BufferedInputStream(fis);
            ObjectInputStream in = new ObjectInputStream(bis);
            Object v = in.readObject();
            in.close();
            return (Vector) v;
        } catch (FileNotFoundException e) {
            // no saved queue yet
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Vector();
    }
}
