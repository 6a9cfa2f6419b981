/*
 * Applies a remote configuration payload to the SyncPrefs singleton, at most once per configured
 * interval. The sequence is init, which stores the context, then scheduleSyncIfDue, which checks
 * the elapsed time, then syncRemoteConfig, which runs the feature and environment checks, fetches,
 * parses and writes each known section. Settings are written one by one as they are parsed, so a
 * failure partway leaves the earlier writes in place and sends the error to
 * GdidLoader.reportError.
 */
package com.baidu.xclient.gdid;

import android.content.Context;
import android.util.Base64;

import com.baidu.mshield.core.env.EnvChecker;
import com.baidu.xclient.gdid.constants.TimeConstants;
import com.baidu.xclient.gdid.fetch.GdidFetcher;
import com.baidu.xclient.gdid.util.GdidLoader;

import json.JsonPayload;

public class GdidSyncer {
    public static volatile GdidSyncer sInstance;
    public Context appContext;

    public static GdidSyncer getInstance() {
        if (sInstance == null) {
            synchronized (GdidSyncer.class) {
                if (sInstance == null) {
                    sInstance = new GdidSyncer();
                }
            }
        }
        return sInstance;
    }

    /**
     * Must run before syncRemoteConfig, which reads appContext.
     */
    public void init(Context context) {
        appContext = context;
        scheduleSyncIfDue();
    }

    public void scheduleSyncIfDue() {
        long lastCheck = SyncPrefs.getInstance().getLastSyncTime();
        long interval = SyncPrefs.getInstance().getSyncInterval();
        long now = System.currentTimeMillis();

        // Example: with lastCheck 1000, interval 500 and now 1400, the elapsed 400 is less than
        // 500, so nothing is fetched.
        if (now - lastCheck < interval) {
            return;
        }
        syncRemoteConfig();
    }

    public final void syncRemoteConfig() {
        try {
            if (!GdidLoader.isEnabled(appContext)) {
                return;
            }
            if (!EnvChecker.isReady(appContext)) {
                return;
            }

            GdidFetcher fetcher = new GdidFetcher(appContext, null);
            String raw = fetcher.fetchRemote();
            // A null response returns without updating the check time, so the next due check tries
            // again. An empty string still records the time but applies nothing.
            if (raw == null) {
                return;
            }

            SyncPrefs.getInstance().setLastCheckTime(System.currentTimeMillis());

            if ("".equals(raw)) {
                return;
            }

            JsonPayload root = new JsonPayload(raw);
            // The value for key "1" falls back to 1 when absent and is stored as the sync mode.
            int enabled = root.getInt(1, "1");
            SyncPrefs.getInstance().setSyncMode(enabled);

            JsonPayload section2 = root.getObject("2");
            if (section2 != null) {
                long intervalMillis = section2.getLong(0, "j");
                // Negative values are ignored. Otherwise the stored value is j times MULTIPLIER,
                // so for example j = 5 stores 5 × MULTIPLIER.
                if (intervalMillis >= 0) {
                    SyncPrefs.getInstance().setMinInterval(intervalMillis * TimeConstants.MULTIPLIER);
                }
                int m_flag = section2.getInt(-1, "m");
                // For m, e, i and w, -1 (absent) leaves the setting unchanged, and any other value
                // except 1, such as 2, turns it off.
                if (m_flag != -1) {
                    if (m_flag == 1) {
                        SyncPrefs.getInstance().setOptionM(true);
                    } else {
                        SyncPrefs.getInstance().setOptionM(false);
                    }
                }

                int e_flag = section2.getInt(-1, "e");
                if (e_flag != -1) {
                    if (e_flag == 1) {
                        SyncPrefs.getInstance().setOptionE(true);
                    } else {
                        SyncPrefs.getInstance().setOptionE(false);
                    }
                }

                int d_flag = section2.getInt(-1, "d");
                // For d, o, a, t, n, h, f and aa, only 1 and 0 change the setting, and any other
                // value, such as 2, leaves it as it was.
                if (d_flag == 1) {
                    SyncPrefs.getInstance().setOptionD(true);
                } else if (d_flag == 0) {
                    SyncPrefs.getInstance().setOptionD(false);
                }

                int i_flag = section2.getInt(-1, "i");
                if (i_flag != -1) {
                    if (i_flag == 1) {
                        SyncPrefs.getInstance().setOptionI(true);
                    } else {
                        SyncPrefs.getInstance().setOptionI(false);
                    }
                }

                int w_flag = section2.getInt(-1, "w");
                if (w_flag != -1) {
                    if (w_flag == 1) {
                        SyncPrefs.getInstance().setOptionW(true);
                    } else {
                        SyncPrefs.getInstance().setOptionW(false);
                    }
                }
                String p_flag = section2.getString("p", "-1");
                // The "-1" fallback means an absent "p" keeps the stored package name.
                if (!p_flag.equals("-1")) {
                    SyncPrefs.getInstance().setPackageName(p_flag);
                }

                String section2Json = section2.toString();
                byte[] section2Bytes = section2Json.getBytes();
                // The whole section 2 object is stored as Base64 without padding, using the
                // platform default charset for the bytes.
                String encoded = Base64.encodeToString(section2Bytes, Base64.NO_PADDING);
                SyncPrefs.getInstance().setEncodedConfig(encoded);

                int o_flag = section2.getInt(-1, "o");
                if (o_flag == 1) {
                    SyncPrefs.getInstance().setOptionO(true);
                } else if (o_flag == 0) {
                    SyncPrefs.getInstance().setOptionO(false);
                }

                // a 功能开关
                int a_flag = section2.getInt(-1, "a");
                if (a_flag == 1) {
                    SyncPrefs.getInstance().setOptionA(true);
                } else if (a_flag == 0) {
                    SyncPrefs.getInstance().setOptionA(false);
                }

                // t 功能开关
                int t_flag = section2.getInt(-1, "t");
                if (t_flag == 1) {
                    SyncPrefs.getInstance().setOptionT(true);
                } else if (t_flag == 0) {
                    SyncPrefs.getInstance().setOptionT(false);
                }

                // n 功能开关
                int n_flag = section2.getInt(-1, "n");
                if (n_flag == 1) {
                    SyncPrefs.getInstance().setOptionN(true);
                } else if (n_flag == 0) {
                    SyncPrefs.getInstance().setOptionN(false);
                }

                // h 功能开关
                int h_flag = section2.getInt(-1, "h");
                if (h_flag == 1) {
                    SyncPrefs.getInstance().setOptionH(true);
                } else if (h_flag == 0) {
                    SyncPrefs.getInstance().setOptionH(false);
                }

                int f_flag = section2.getInt(-1, "f");
                if (f_flag == 1) {
                    SyncPrefs.getInstance().setOptionF(true);
                } else if (f_flag == 0) {
                    SyncPrefs.getInstance().setOptionF(false);
                }

                // aa 功能开关
                int aa_flag = section2.getInt(-1, "aa");
                if (aa_flag == 1) {
                    SyncPrefs.getInstance().setOptionAa(true);
                } else if (aa_flag == 0) {
                    SyncPrefs.getInstance().setOptionAa(false);
                }
            }

            JsonPayload section6 = root.getObject("6");
            if (section6 != null) {
                // Each delay is stored unconditionally, so a missing key overwrites the stored
                // value with 0 × MULTIPLIER, which is 0.
                long shortDelay = section6.getInt(0, "1") * TimeConstants.MULTIPLIER;
                SyncPrefs.getInstance().setDelayA(shortDelay);
                long longDelay = section6.getInt(0, "2") * TimeConstants.MULTIPLIER;
                SyncPrefs.getInstance().setDelayB(longDelay);

                long uploadDelay = section6.getInt(0, "4") * TimeConstants.MULTIPLIER;
                SyncPrefs.getInstance().setDelayC(uploadDelay);
            }

            JsonPayload section7 = root.getObject("7");
            if (section7 != null) {
                // The level values are also written unconditionally, and absent keys store -1.
                int levelS = section7.getInt(-1, "s");
                SyncPrefs.getInstance().setLevelS(levelS);

                int levelD = section7.getInt(-1, "d");
                SyncPrefs.getInstance().setLevelD(levelD);

                int levelJ = section7.getInt(-1, "j");
                SyncPrefs.getInstance().setLevelJ(levelJ);

                int levelC = section7.getInt(-1, "c");
                SyncPrefs.getInstance().setLevelC(levelC);

                int levelO = section7.getInt(-1, "o");
                SyncPrefs.getInstance().setLevelO(levelO);
            }

            // fields 3, 4 and 8 are only stored when the version tag changes
            String versionTag = root.getString("5", "");
            String storedTag = SyncPrefs.getInstance().getVersionTag();
            // Sections 2, 6 and 7 are already saved before this check. When "5" is absent, versionTag
            // is "", and a stored tag of "" skips fields 3, 4 and 8.
            if (storedTag.equals(versionTag)) {
                return;
            }
            // The new tag is saved first. Missing fields 3, 4 and 8 are then stored as "".
            SyncPrefs.getInstance().setVersionTag(versionTag);
            String f3 = root.getString("3", "");
            String f4 = root.getString("4", "");
            String f8 = root.getString("8", "");
            SyncPrefs.getInstance().setFieldThree(f3);
            SyncPrefs.getInstance().setFieldFour(f4);
            SyncPrefs.getInstance().setFieldEight(f8);

        } catch (Throwable err) {
            // Any parse or storage failure ends the sync here, and the settings already written
            // stay as they are.
            GdidLoader.reportError(err);
        }
    }
}
