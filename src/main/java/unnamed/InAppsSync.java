package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clase para realizar la sincronización de inApps desde el servidor.
 */
public class InAppsSync {
    /**
     * Returns an unstarted thread; the caller must start it. The handler receives what=1 on
     * success and 0 on a status other than "ok" or a parse or database error. It also receives 0,
     * the Message default, when the response is one character or shorter.
     */
    public static Thread createInAppsThread(final Context appContext, final String url, final Handler handler) {

        // Creo un Thread para no ocupar el hilo principal
        return new Thread() {

            @Override
            public void run() {

                // The database is opened on this worker thread and closed just before the result
                // is posted.
                GuideDatabase db = new GuideDatabase(appContext);
                db.open();

                Message msg = new Message();
                msg.setTarget(handler);

                String responseString = NetworkUtils.httpGet(url);
                if (responseString.length() > 1) {
                    try {
                        JSONObject responseObject = new JSONObject(responseString);
                        JSONObject response = responseObject.getJSONObject("response");
                        // Only a status of "ok" reports what=1; any other leaves 0, with nothing
                        // written.
                        if (response.getString("status").equals("ok")) {

                            JSONArray inapps = response.getJSONArray("inapps");
                            // Rows with an empty status are deleted only when the server sent at
                            // least one inapp, so an empty list keeps the existing rows.
                            if (inapps.length() > 0) {
                                // Borro los que no tienen estado
                                String sql = "DELETE FROM inapps WHERE status=''";
                                db.execute(sql);
                            }
                            for (int i = 0; i < inapps.length(); i++) {
                                JSONObject inapp = inapps.getJSONObject(i);
                                // getString throws on a missing key. That aborts the rest of the
                                // loop, keeps rows already inserted, and reports what=0.
                                ImageLoader.getInstance().preload(inapp.getString("imgurl"));

                                // INSERT OR IGNORE leaves an existing row untouched when a unique
                                // key conflicts, so its stored values are not refreshed.
                                final String _SQL = "INSERT OR IGNORE INTO inapps (id,title,username,user_bio,numpois,imgurl,avatar,description,is_free,pid,poi_list)" +
                                        " VALUES (" +
                                        db.sqlEscape(inapp.getString("id")) +
                                        "," + db.sqlEscape(inapp.getString("title")) +
                                        "," + db.sqlEscape(inapp.getString("userName")) +
                                        "," + db.sqlEscape(inapp.getString("userBio")) +
                                        "," + db.sqlEscape(inapp.getString("numpois")) +
                                        "," + db.sqlEscape(inapp.getString("imgurl")) +
                                        "," + db.sqlEscape(inapp.getString("avatar")) +
                                        "," + db.sqlEscape(inapp.getString("desc")) +
                                        "," + db.sqlEscape(inapp.getString("free")) +
                                        "," + db.sqlEscape(inapp.getString("product_identifier")) +
                                        "," + db.sqlEscape(inapp.getString("poi_list")) +
                                        ");";
                                db.execute(_SQL);
                            }
                            msg.what = 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = 0;
                    }
                }
                db.close();
                // Delivered on the handler's thread, not on this worker.
                msg.sendToTarget();
            }

        };
    }
}
