/*
 * Runs a controller's config load off the main thread. The background step sets the path and
 * starts loading on the first controller passed to execute. The post-execute step, back on the
 * main thread, calls finishConfigLoad on the owning reader's controller.
 */
package unnamed;

import android.os.AsyncTask;

class ConfigLoadTask extends AsyncTask{
    final ShuttleReader owner;
    final String configPath;
      ConfigLoadTask(ShuttleReader reader, String path)
      {
          this.owner = reader;
          this.configPath = path;
      }

    protected Long loadConfigInBackground(ShuttleController... shuttleControllers) {
        Logger.logDebug("Loading config in background");
        ShuttleController controller = shuttleControllers[0];
           controller.setConfigPath(this.configPath);
          controller.startConfigLoad(true);
        // The result is always null, so onConfigLoaded receives null.
        return null;
    }

    protected void onConfigLoaded(Long result)
    {
        this.owner.controller.finishConfigLoad();
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // The raw parameter array is cast to ShuttleController[], so callers must pass exactly
        // that array type to execute.
        return this.loadConfigInBackground((ShuttleController[])params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        this.onConfigLoaded((Long) result);
    }
}
