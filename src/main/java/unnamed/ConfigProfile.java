/*
 * Holds compatibility levels for three reader kinds and moves them between a server JSON response,
 * SharedPreferences and a ProfileDatabase. The JSON constructor reads the three *_profile objects,
 * and the Context constructor reloads the values that saveProfiles stored. A level of 3 means
 * unsupported, while 0 or 2 means compatibility mode. Only level 2 makes the walker and shuttle
 * config settings persist. The walker string lives in preferences; the shuttle string is parsed
 * into a Profile row in the database and read back as JSON with the same keys.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ConfigProfile {

    /**
     * Static, so it is shared by all instances; only the first Context-built profile in the
     * process logs from its constructor.
     */
    private static boolean profileLoaded = false;
    /**
     * Every level defaults to 0, which counts as supported and as compatibility mode.
     */
    private int ramblerCompatibility = 0;
    private int walkerCompatibility = 0;
    private int shuttleCompatibility = 0;
    private String walkerConfigSettings;
    private String shuttleConfigSettings;

    public ConfigProfile(JSONObject jsonObject) {

        // optJSONObject gives null for a missing or non-object entry, so that reader keeps its
        // defaults.
        JSONObject ramblerJson = jsonObject.optJSONObject("rambler_profile");
        JSONObject walkerJson = jsonObject.optJSONObject("walker_profile");
        JSONObject shuttleJson = jsonObject.optJSONObject("shuttle_profile");

        if (ramblerJson != null) {
            ramblerCompatibility = ramblerJson.optInt("compatibility", 0);
        }

        if (walkerJson != null) {
            walkerCompatibility = walkerJson.optInt("compatibility", 0);
            // optString gives "" when config_settings is missing, so the saved settings string is
            // empty rather than null.
            walkerConfigSettings = walkerJson.optString("config_settings");
        }

        if (shuttleJson != null) {
            shuttleCompatibility = shuttleJson.optInt("compatibility", 0);
            shuttleConfigSettings = shuttleJson.optString("config_settings");
        }
    }

    public ConfigProfile(Context aContext) {

        loadProfiles(aContext);

        if (!profileLoaded) {
            profileLoaded = true;
            Logger.logDebug("*** ConfigProfile Loaded ***");
            Logger.logDebug("ramblerCompatibility: " + ramblerCompatibility);
            Logger.logDebug("walkerCompatibility: " + walkerCompatibility);
            Logger.logDebug("shuttleCompatibility: " + shuttleCompatibility);
        }
    }

    // A compatibility value of 3 marks the reader as unsupported.
    public boolean isWalkerSupported() {

        return walkerCompatibility != 3;
    }

    public boolean isShuttleSupported() {

        return shuttleCompatibility != 3;
    }

    /**
     * By level: 0 and 2 give true; 1 and 3 give false.
     */
    public boolean isWalkerCompatibilityMode() {

        return walkerCompatibility == 2 ||
            walkerCompatibility == 0;
    }

    public boolean isShuttleCompatibilityMode() {

        return shuttleCompatibility == 2 ||
            shuttleCompatibility == 0;
    }

    public void saveProfiles(Context aContext) {
        Logger.logDebug("ConfigProfile saving profiles");

        SharedPreferences.Editor prefSave =
                aContext.getSharedPreferences(
                        "com.cardflight.sdk", Context.MODE_PRIVATE).edit();

        prefSave.putInt("rambler_compatibility", ramblerCompatibility);
        prefSave.putInt("walker_compatibility", walkerCompatibility);
        // Walker settings are written only at level 2; at other levels any earlier stored value is
        // left as it was.
        if (walkerCompatibility == 2) {
            prefSave.putString("walker_config_settings", walkerConfigSettings);
        }
        prefSave.putInt("shuttle_compatibility", shuttleCompatibility);
        // apply writes to disk asynchronously, and the database save below does not wait for it.
        prefSave.apply();

        // Shuttle settings are kept in the profile database rather than the preferences.
        if (shuttleCompatibility == 2) {
            // A null or empty settings string skips the database, so no Profile built from nothing
            // is stored.
            if (shuttleConfigSettings != null && !shuttleConfigSettings.isEmpty()) {
                // The helper is opened before saveProfile and closed straight after it.
                ProfileDatabase dbHelper = new ProfileDatabase(aContext);
                dbHelper.open();
                dbHelper.saveProfile(buildConfigSettings());
                dbHelper.close();
            }
        }
    }

    private void loadProfiles(Context aContext) {

        SharedPreferences sharedPreferences = aContext.getSharedPreferences(
                "com.cardflight.sdk", Context.MODE_PRIVATE);
        // Missing keys read as 0, so a fresh install counts as compatibility mode with every
        // reader supported.
        ramblerCompatibility = sharedPreferences.getInt("rambler_compatibility", 0);
        walkerCompatibility = sharedPreferences.getInt("walker_compatibility", 0);
        shuttleCompatibility = sharedPreferences.getInt("shuttle_compatibility", 0);

        Logger.logDebug("*** ConfigProfile Loaded ***");
        Logger.logDebug("ramblerCompatibility: " + ramblerCompatibility);
        Logger.logDebug("walkerCompatibility: " + walkerCompatibility);
        Logger.logDebug("shuttleCompatibility: " + shuttleCompatibility);

        // Below level 2, walkerConfigSettings stays null after a load.
        if (walkerCompatibility == 2) {
            walkerConfigSettings = sharedPreferences.getString("walker_config_settings", "");
        }

        if (shuttleCompatibility == 2) {
            // At level 2 the shuttle string is rebuilt from the first stored database profile; any
            // other level sets it to "".
            shuttleConfigSettings = serializeSettings(aContext);
        } else {
            shuttleConfigSettings = "";
        }
    }

    /**
     * Reads the same keys that serializeSettings writes. Missing int keys read as 0, a missing
     * double as NaN and missing short keys as null. Any exception, such as invalid JSON, is only
     * logged, and the Profile is returned with the fields set before the failure.
     */
    private Profile buildConfigSettings() {
        Profile settings = new Profile();
        try {
            JSONObject jsonObject = new JSONObject(shuttleConfigSettings);

            settings.setDirectionOutputWave(parseShort(jsonObject.opt("direction_output_wave")));
            settings.setInputFrequency(jsonObject.optInt("input_frequency"));
            settings.setOutputFrequency(jsonObject.optInt("output_frequency"));
            settings.setRecordBufferSize(jsonObject.optInt("record_buffer_size"));
            settings.setReadBufferSize(jsonObject.optInt("read_buffer_size"));
            settings.setWaveDirection(jsonObject.optInt("wave_direction"));
            settings.setSecondaryHigh(parseShort(jsonObject.opt("__high")));
            settings.setSecondaryLow(parseShort(jsonObject.opt("__low")));
            settings.setHigh(parseShort(jsonObject.opt("_high")));
            settings.setLow(parseShort(jsonObject.opt("_low")));
            settings.setHighThreshold(parseShort(jsonObject.opt("high_threshold")));
            settings.setLowThreshold(parseShort(jsonObject.opt("low_threshold")));
            settings.setDeviceApmBase(jsonObject.optDouble("device_apm_base"));
            settings.setMin(parseShort(jsonObject.opt("min")));
            settings.setMax(parseShort(jsonObject.opt("max")));
            settings.setBaudRate(jsonObject.optInt("baud_rate"));
            settings.setPreambleFactor(parseShort(jsonObject.opt("preamble_factor")));
            // The int is narrowed to a byte, which keeps only the low 8 bits, so 300 becomes 44.
            settings.setShuttleChannel((byte) jsonObject.optInt("shuttle_channel"));
            settings.setHeadsetForcePlug(parseShort(jsonObject.opt("headset_force_plug")));
            settings.setUseVoiceRecognition(parseShort(jsonObject.opt("use_voice_recognizition")));
            settings.setVolumeLevelAdjust(parseShort(jsonObject.opt("volumeLevelAdjust")));

        } catch (Exception ex) {
            Logger.logDebug("ConfigProfile error: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }

        return settings;
    }

    /**
     * Returns "" when the database holds no profiles or building the JSON throws.
     */
    private String serializeSettings(Context aContext) {

        String serializedProfile = "";
        ProfileDatabase dbHelper = new ProfileDatabase(aContext);
        dbHelper.open();
        JSONObject profile = new JSONObject();
        if (dbHelper.hasProfiles()) {
            Profile currentProfile = dbHelper.getFirstProfile();
            try {
                profile.put("direction_output_wave", currentProfile.getDirectionOutputWave());
                profile.put("input_frequency", currentProfile.getInputFrequency());
                profile.put("output_frequency", currentProfile.getOutputFrequency());
                profile.put("record_buffer_size", currentProfile.getRecordBufferSize());
                profile.put("read_buffer_size", currentProfile.getReadBufferSize());
                profile.put("wave_direction", currentProfile.getWaveDirection());
                profile.put("_low", currentProfile.getLow());
                profile.put("_high", currentProfile.getHigh());
                profile.put("__low", currentProfile.getSecondaryLow());
                profile.put("__high", currentProfile.getSecondaryHigh());
                profile.put("high_threshold", currentProfile.getHighThreshold());
                profile.put("low_threshold", currentProfile.getLowThreshold());
                profile.put("device_apm_base", currentProfile.getDeviceApmBase());
                profile.put("min", currentProfile.getMin());
                profile.put("max", currentProfile.getMax());
                profile.put("baud_rate", currentProfile.getBaudRate());
                profile.put("preamble_factor", currentProfile.getPreambleFactor());
                profile.put("shuttle_channel", currentProfile.getShuttleChannel());
                profile.put("headset_force_plug", currentProfile.getHeadsetForcePlug());
                profile.put("use_voice_recognizition", currentProfile.getUseVoiceRecognition());
                profile.put("volumeLevelAdjust", currentProfile.getVolumeLevelAdjust());

                serializedProfile = profile.toString();
            } catch (Exception ex) {
                Logger.logDebug("ConfigProfile error: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }

        return serializedProfile;
    }

    /**
     * Converts a Short, any other Number or a numeric string to Short. Strings go through double,
     * so "12.7" gives 12. Narrowing wraps, so 40000 becomes -25536. Null, other types and
     * unparsable strings give null.
     */
    private Short parseShort(Object object) {
        Short val = null;
        try {
            if (object instanceof Short) {
                val =  (Short)object;
            } else if (object instanceof Number) {
                val =  ((Number)object).shortValue();
            } else if (object instanceof String) {
                Double dbl = Double.parseDouble((String) object);
                val =  dbl.shortValue();
            }
        } catch (Exception ex) {
        }

        return val;
    }
}
