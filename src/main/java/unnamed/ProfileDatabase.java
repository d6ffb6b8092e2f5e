/*
 * Holds Profile objects in memory and stores the whole list in one file with Java serialization.
 * Call open before saveProfile, because open replaces the whole list with the file's contents and
 * would drop profiles saved before it. saveProfile only marks the list changed; flush writes
 * everything at once.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The Shuttle profiles kept on this phone, newest first, in the file "profiles.db" of the app's
 * files directory. Saved profiles reach the file on flush() or close();
 * an instance that saved nothing leaves the file alone.
 */
public class ProfileDatabase {

    private final File file;
    private ArrayList<Profile> profiles = new ArrayList<Profile>();
    private boolean changed;

    public ProfileDatabase(Context context) {
        file = new File(context.getFilesDir(), "profiles.db");
    }

    @SuppressWarnings("unchecked")
    public void open() {
        if (!file.exists()) {
            return;
        }
        // Any read failure, including a file written for a different Profile class shape, is only
        // logged and leaves the list as it was.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            profiles = (ArrayList<Profile>) in.readObject();
        } catch (Exception ex) {
            Logger.logDebug("ProfileDatabase open error: " + ex.getLocalizedMessage());
        }
    }

    public boolean hasProfiles() {
        return !profiles.isEmpty();
    }

    public Profile getFirstProfile() {
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    public void saveProfile(Profile profile) {
        // Inserting at index 0 keeps the newest first for getFirstProfile; the same profile saved
        // twice appears twice.
        profiles.add(0, profile);
        changed = true;
    }

    public void flush() {
        if (!changed) {
            return;
        }
        // The flag is cleared before writing, so a write that fails is only logged and is not
        // tried again until another profile is saved.
        changed = false;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(profiles);
        } catch (Exception ex) {
            Logger.logDebug("ProfileDatabase flush error: " + ex.getLocalizedMessage());
        }
    }

    public void close() {
        flush();
    }
}
