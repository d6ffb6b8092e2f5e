/*
 * Pushes the owning reader's stored profile into a controller on a background thread. It sets the
 * reader's profileLoaded flag only when that load returns without throwing.
 */
package unnamed;

import android.os.AsyncTask;

class ProfileLoadTask extends AsyncTask {

    final ShuttleReader owner;
    ProfileLoadTask(ShuttleReader reader)
    {
        owner = reader;
    }
    protected Long loadProfileInBackground(ShuttleController... shuttleControllers)
    {
        // A null controller skips loading, and any exception is logged and swallowed, leaving
        // profileLoaded unchanged.
        if(shuttleControllers[0] != null) {
            try {
                Logger.logDebug("Loading profile in background");
                shuttleControllers[0].loadProfile(owner.profile);
                owner.profileLoaded = true;
            }
            catch (Exception ex)
            {
                Logger.logDebug("Loading profile failed: " + ex.getLocalizedMessage());
            }
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return this.loadProfileInBackground((ShuttleController[])params);
    }
}
