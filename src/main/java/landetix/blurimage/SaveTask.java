package landetix.blurimage;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Records a tile use. The arguments are the screen name, the tile label and the time in
 * milliseconds; the time is stored in the default prefs under "screen_label".
 */
public class SaveTask extends AsyncTask<String, Void, Void> {

    private Context context;

    public SaveTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... params) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(params[0] + "_" + params[1], params[2]).commit();
        return null;
    }
}
